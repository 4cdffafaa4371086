/*
 * Holds eighteen strings in fixed positions. The constructor sets all of them at once, and each
 * has one getter to read it back. Only the second can be replaced afterwards, through setValue2.
 * The class implements Serializable and its instance fields are all Strings, so Java serialization
 * can write a record as a whole.
 */
package qnext.protocol;

import java.io.Serializable;

public class DataRecord
implements Serializable {
    /**
     * A one-character string. Callers that split on it with String.split must escape it, because a
     * bare | means alternation in a regular expression.
     */
    public static final String SEPARATOR = "|";
    /**
     * Equals the number of value fields and of constructor parameters, so keep all three in step
     * when adding or removing a field.
     */
    public static final int FIELD_COUNT = 18;
    private String value1;
    private String value2;
    private String value3;
    private String value4;
    private String value5;
    private String value6;
    private String value7;
    private String value8;
    private String value9;
    private String value10;
    private String value11;
    private String value12;
    private String value13;
    private String value14;
    private String value15;
    private String value16;
    private String value17;
    private String value18;

    /**
     * Arguments map by position: the nth parameter lands in valueN. Nulls are stored as given, and
     * the matching getter then returns null.
     */
    public DataRecord(String value1, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11, String value12, String value13, String value14, String value15, String value16, String value17, String value18) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.value11 = value11;
        this.value12 = value12;
        this.value13 = value13;
        this.value14 = value14;
        this.value15 = value15;
        this.value16 = value16;
        this.value17 = value17;
        this.value18 = value18;
    }

    public String getValue1() {
        return this.value1;
    }

    public String getValue18() {
        return this.value18;
    }

    /**
     * The only setter, so every other field keeps its constructor value for the life of the
     * object.
     */
    public void setValue2(String v) {
        this.value2 = v;
    }

    public String getValue3() {
        return this.value3;
    }

    public String getValue4() {
        return this.value4;
    }

    public String getValue5() {
        return this.value5;
    }

    public String getValue6() {
        return this.value6;
    }

    public String getValue7() {
        return this.value7;
    }

    public String getValue8() {
        return this.value8;
    }

    public String getValue9() {
        return this.value9;
    }

    public String getValue10() {
        return this.value10;
    }

    public String getValue11() {
        return this.value11;
    }

    public String getValue12() {
        return this.value12;
    }

    public String getValue13() {
        return this.value13;
    }

    public String getValue14() {
        return this.value14;
    }

    public String getValue15() {
        return this.value15;
    }

    public String getValue16() {
        return this.value16;
    }

    public String getValue17() {
        return this.value17;
    }

    /**
     * The getters are not in numeric order; getValue2 sits here, after getValue17.
     */
    public String getValue2() {
        return this.value2;
    }
}
