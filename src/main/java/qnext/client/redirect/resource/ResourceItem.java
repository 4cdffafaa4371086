/*
 * Describes one resource transfer request: which resource, who asked, which zone, byte range,
 * progress and timing. A new item gets a random UUID request id, the current time as its start,
 * status 200, size 0, from byte 0 and to byte -1. Equality and hash code use only the request id,
 * so a copy equals its source. Ordering is by start time.
 */
package qnext.client.redirect.resource;

import java.util.Date;
import java.util.UUID;

public class ResourceItem implements Comparable {

    /**
     * Assigned only in the constructors and has no setter, so it identifies the item for its
     * lifetime. equals, hashCode and the dialog's row matching all rely on it.
     */
    private String requestID;
    private String resID;
    private Date startTime;
    private Date finishTime;
    /**
     * Boxed and starting at 0, unlike totalSent, which is a primitive long.
     */
    private Long size = new Long(0);
    private boolean download;
    private String serverRequestUUID;
    private int requestorUID;
    private int zoneID;
    private boolean recurseProperties;
    private String mimeType;
    private String resTransformProps;
    private String resPropsFilter;

    /**
     * Set to 200 by the main constructor and copied as is by the copy constructor.
     */
    private int status;
    private int fromByte = 0;
    private int toByte = -1;
    private long totalSent = 0;

    public ResourceItem(String resID, boolean isDownload) {
        // A random UUID, so two items for the same resource id still have distinct request ids.
        requestID = UUID.randomUUID().toString();
        this.resID = resID;
        startTime = new Date();
        download = isDownload;
        status = 200;
    }

    public long getTotalSent() {
        return totalSent;
    }

    public void setTotalSent(long totalSent) {
        this.totalSent = totalSent;
    }

    public int getFromByte() {
        return fromByte;
    }

    public void setFromByte(int fromByte) {
        this.fromByte = fromByte;
    }

    public int getToByte() {
        return toByte;
    }

    public void setToByte(int toByte) {
        this.toByte = toByte;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Copies every field except fromByte, toByte and totalSent, which keep their initial values of
     * 0, -1 and 0 in the copy.
     */
    public ResourceItem(ResourceItem that) {

        requestID = that.requestID;
        resID = that.resID;
        // The Date objects are shared rather than cloned, so mutating one through setTime shows in
        // both items.
        startTime = that.startTime;
        finishTime = that.finishTime;
        size = that.size;
        download = that.download;
        serverRequestUUID = that.serverRequestUUID;
        requestorUID = that.requestorUID;
        zoneID = that.zoneID;
        recurseProperties = that.recurseProperties;
        mimeType = that.mimeType;
        resTransformProps = that.resTransformProps;
        resPropsFilter = that.resPropsFilter;
        status = that.status;
    }

    public String getResPropsFilter() {
        return resPropsFilter;
    }

    public void setResPropsFilter(String resPropsFilter) {
        this.resPropsFilter = resPropsFilter;
    }

    public String getResTransformProps() {
        return resTransformProps;
    }

    public void setResTransformProps(String resTransformProps) {
        this.resTransformProps = resTransformProps;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isRecurseProperties() {
        return recurseProperties;
    }

    public void setRecurseProperties(boolean recurseProperties) {
        this.recurseProperties = recurseProperties;
    }

    public int getZoneID() {
        return zoneID;
    }

    public void setZoneID(int zoneID) {
        this.zoneID = zoneID;
    }

    public int getRequestorUID() {
        return requestorUID;
    }

    public void setRequestorUID(int requestorUID) {
        this.requestorUID = requestorUID;
    }

    public String getServerRequestUUID() {
        return serverRequestUUID;
    }

    public void setServerRequestUUID(String serverRequestUUID) {
        this.serverRequestUUID = serverRequestUUID;
    }

    public String getRequestID() {
        return requestID;
    }


    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getResID() {
        return resID;
    }

    public void setResID(String resID) {
        this.resID = resID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Orders by start time, and the argument must be a ResourceItem. A null argument, or an item
     * with no start time, sorts before items that have one. Otherwise the result is the
     * millisecond difference, clamped to the int range: starts of 5000 and 3500 give 1500.
     */
    public int compareTo(Object other) {
        if (null == other) {
            return 1;
        }
        ResourceItem that = (ResourceItem) other;
        if ((that.getStartTime() == null) && (this.getStartTime() == null)){
            return 0;

        }
        if ((that.getStartTime() == null) && (this.getStartTime() != null)) {
            return 1;
        }
        if ((that.getStartTime() != null) && (this.getStartTime() == null)) {
            return -1;
        }
        long delta = this.getStartTime().getTime() - that.getStartTime().getTime();
        return delta > Integer.MAX_VALUE ? Integer.MAX_VALUE : (delta < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) delta);
    }


    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    @Override
    public String toString() {
        // Lists every field, including those the copy constructor leaves at their defaults.
        return "ResourceItem{" +
                "requestID='" + requestID + '\'' +
                ", resID='" + resID + '\'' +
                ", startTime=" + startTime +
                ", finishTime=" + finishTime +
                ", size=" + size +
                ", isDownload=" + download +
                ", serverRequestUUID='" + serverRequestUUID + '\'' +
                ", requestorUID=" + requestorUID +
                ", zoneID=" + zoneID +
                ", recurseProperties=" + recurseProperties +
                ", mimeType='" + mimeType + '\'' +
                ", resTransformProps='" + resTransformProps + '\'' +
                ", resPropsFilter='" + resPropsFilter + '\'' +
                ", status=" + status +
                ", fromByte=" + fromByte +
                ", toByte=" + toByte +
                ", totalSent=" + totalSent +
                '}';
    }

    @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses getClass rather than instanceof, so an instance of a subclass never equals a
            // plain ResourceItem.
            if (o == null || getClass() != o.getClass()) return false;

            final ResourceItem that = (ResourceItem) o;

            // Two items whose request ids are both null count as equal.
            if (requestID != null ? !requestID.equals(that.requestID) : that.requestID != null) return false;

            return true;
        }

    /**
     * Uses only requestID, matching equals. A null requestID gives 0.
     */
    @Override
        public int hashCode() {

            int result;
            result = (requestID != null ? requestID.hashCode() : 0);
            return result;
        }

}
