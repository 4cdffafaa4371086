/*
 * Parses a delimited string of name-value pairs, by default name=value pairs joined by &, into a
 * map read through get and size. Each parse call clears the previous contents first, and null or
 * empty input leaves the map empty.
 */
package qnext.protocol;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ParameterMap {
    private HashMap<String, String> map = null;
    private String[] delimiters = new String[]{"&", "="};

    public ParameterMap() {
        this.map = new HashMap();
    }

    public ParameterMap(String pairDelimiter, String valueDelimiter) {
        // Only this constructor changes the delimiters; the String constructor always parses with
        // & and =.
        this.delimiters[0] = pairDelimiter;
        this.delimiters[1] = valueDelimiter;
        this.map = new HashMap();
    }

    public ParameterMap(String parameters) throws IllegalArgumentException, NoSuchElementException {
        this.map = new HashMap();
        this.parse(parameters);
    }

    public void parse(String parameters) throws IllegalArgumentException, NoSuchElementException {
        this.map.clear();
        if (parameters == null || parameters.length() == 0) {
            return;
        }
        // StringTokenizer treats every character of the pair delimiter as a separator and skips
        // empty tokens. So a=1&&b=2 yields two pairs, while input made only of delimiters, such as
        // &&, yields none and is rejected below.
        StringTokenizer tokenizer = new StringTokenizer(parameters, this.delimiters[0]);
        int count = tokenizer.countTokens();
        if (count < 1) {
            throw new IllegalArgumentException("Illegal parameter count");
        }
        for (int i = 0; i < count; ++i) {
            String nvp = tokenizer.nextToken();
            // Splits on the first value delimiter only, so a=b=c gives name a and value b=c. A
            // repeated name overwrites the earlier value.
            int index = nvp.indexOf(this.delimiters[1]);
            if (index <= -1) {
                throw new IllegalArgumentException("Illegal parameter count");
            }
            String name = nvp.substring(0, index);
            String value = nvp.substring(index + this.delimiters[1].length());
            this.map.put(name, value);
        }
    }

    private void dumpParams() {
        Object[] list = this.map.keySet().toArray();
        for (int i = 0; i < list.length; ++i) {
            String key = (String)list[i];
            String value = this.map.get(key);
            System.err.println("key[i]=" + key + " value=" + value);
        }
    }

    public String get(String name) {
        return this.map.get(name);
    }

    public int size() {
        return this.map.size();
    }
}
