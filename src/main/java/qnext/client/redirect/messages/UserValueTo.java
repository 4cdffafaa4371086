/*
 * Holds one keyed binary value belonging to a user: the owning user id, the value's own id, a
 * string key and a byte array. It is filled by constructor or setters. isEqual compares two of
 * these and checks the array's contents rather than its reference.
 */
package qnext.client.redirect.messages;

import java.util.Arrays;

public class UserValueTo {

    private Integer masterUserId;
    private Integer userValueId;
    private String dataKey;
    /**
     * The array is stored by reference, and getDataValue returns that same reference, so writes to
     * it by any holder show up here.
     */
    private byte[] dataValue;


    public UserValueTo() {
        super();
    }

    public UserValueTo(Integer masterUserId, Integer userValueId, String dataKey, byte[] dataValue) {
        this.masterUserId = masterUserId;
        this.userValueId = userValueId;
        this.dataKey = dataKey;
        this.dataValue = dataValue;
    }

    public Integer getMasterUserId() {
        return masterUserId;
    }

    public void setMasterUserId(Integer masterUserId) {
        this.masterUserId = masterUserId;
    }

    public Integer getUserValueId() {
        return userValueId;
    }

    public void setUserValueId(Integer userValueId) {
        this.userValueId = userValueId;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public byte[] getDataValue() {
        return dataValue;
    }

    public void setDataValue(byte[] dataValue) {
        this.dataValue = dataValue;
    }

    public boolean isEqual(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UserValueTo that = (UserValueTo) o;

        if (dataKey != null ? !dataKey.equals(that.dataKey) : that.dataKey != null) return false;
        // Arrays.equals compares the length and each byte, and treats two null arrays as equal, so
        // separate arrays holding the same bytes match.
        if (!Arrays.equals(dataValue, that.dataValue)) return false;
        if (masterUserId != null ? !masterUserId.equals(that.masterUserId) : that.masterUserId != null) return false;
        if (userValueId != null ? !userValueId.equals(that.userValueId) : that.userValueId != null) return false;

        return true;
    }

    /**
     * Appends nothing, so the result is the same for every instance and no field, including the
     * byte array, is printed.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("");
        return sb.toString();
    }
}
