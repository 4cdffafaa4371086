/*
 * Mutable bean describing a URL entry: a numeric id, a code, a destination, a description and an
 * oem id, all nullable. It is built either empty and then filled with setters, or all at once
 * through the five-argument constructor. It is printed with toString and compared with isEqual,
 * which checks every field.
 */
package qnext.client.redirect.messages;

public class UrlTo {

    private Integer urlId;
    private String urlCode;
    private String urlDestination;
    private String urlDescription;
    private Integer oemId;

    public UrlTo() {
        super();
    }

    /**
     * Stores the arguments as given; no value is checked, so nulls pass straight through.
     */
    public UrlTo(final Integer urlId, final String urlCode, final String urlDestination, final String urlDescription, final Integer oemId) {
        this.urlId = urlId;
        this.urlCode = urlCode;
        this.urlDestination = urlDestination;
        this.urlDescription= urlDescription;

        this.oemId = oemId;
    }

    public Integer getUrlId() {
        return urlId;
    }

    public void setUrlId(Integer urlId) {
        this.urlId = urlId;
    }

    public String getUrlCode() {
        return urlCode;
    }

    public void setUrlCode(String urlCode) {
        this.urlCode = urlCode;
    }

    public String getUrlDestination() {
        return urlDestination;
    }

    public void setUrlDestination(String urlDestination) {
        this.urlDestination = urlDestination;
    }

    public String getUrlDescription() {
        return urlDescription;
    }

    public void setUrlDescription(final String urlDescription) {
        this.urlDescription = urlDescription;
    }

    public Integer getOemId() {
        return oemId;
    }

    public void setOemId(final Integer oemId) {
        this.oemId = oemId;
    }

    /**
     * Strings are quoted, numbers are not, and nulls print as null, e.g. UrlTo{urlId=5,
     * urlCode='home', urlDestination='null', urlDescription='start', oemId=2}.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UrlTo");
        sb.append("{urlId=").append(urlId);
        sb.append(", urlCode='").append(urlCode).append('\'');
        sb.append(", urlDestination='").append(urlDestination).append('\'');
        sb.append(", urlDescription='").append(urlDescription).append('\'');
        sb.append(", oemId=").append(oemId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns false at the first differing field, checked in the order oemId, code, description,
     * destination, then id, and two nulls count as equal. The runtime classes must match exactly.
     * Since this is not an override of equals, collections keep using identity.
     */
    public boolean isEqual(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UrlTo urlTo = (UrlTo) o;

        if (oemId != null ? !oemId.equals(urlTo.oemId) : urlTo.oemId != null) {
            return false;
        }
        if (urlCode != null ? !urlCode.equals(urlTo.urlCode) : urlTo.urlCode != null) {
            return false;
        }
        if (urlDescription != null ? !urlDescription.equals(urlTo.urlDescription) : urlTo.urlDescription != null) {
            return false;
        }
        if (urlDestination != null ? !urlDestination.equals(urlTo.urlDestination) : urlTo.urlDestination != null) {
            return false;
        }
        if (urlId != null ? !urlId.equals(urlTo.urlId) : urlTo.urlId != null) {
            return false;
        }

        return true;
    }
}
