/*
 * Mutable holder with public fields; the arrays stay null until assigned.
 */
package qnext.protocol;

public class Request {
    public int version = 1;
    public int[] ids = null;
    public String label = null;
    public String[] keys = null;
    public DataRecord[] records = null;
}
