package qnext.protocol;

import java.io.Serializable;

/**
 * One criterion of an account search: the value, the field it is matched against, the match mode
 * (1 = exact) and the operator joining it to the previous criterion (2 = OR, else AND).
 */
public class AccountSearchRequest
implements Serializable {
    private String value;
    private int fieldId;
    private int matchMode;
    private int operator;

    public AccountSearchRequest(String value, int fieldId, int matchMode, int operator) {
        this.value = value;
        this.fieldId = fieldId;
        this.matchMode = matchMode;
        this.operator = operator;
    }

    public String getValue() {
        return this.value;
    }

    public int getFieldId() {
        return this.fieldId;
    }

    public int getMatchMode() {
        return this.matchMode;
    }

    public int getOperator() {
        return this.operator;
    }
}
