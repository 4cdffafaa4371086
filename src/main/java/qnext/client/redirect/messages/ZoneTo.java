/*
 * Plain mutable bean for one zone: source and target uids, a service id, a name, a description and
 * a zone id.
 */
package qnext.client.redirect.messages;

/**
 * No constructor is declared, so instances start with every field null and are filled only through
 * setters. With no isEqual or toString here, comparison falls back to identity.
 */
public class ZoneTo {
    private Integer fromUid;
    private Integer toUid;
    private String serviceId;
    private String name;
    private String desc;
    private Integer zoneId;

    public Integer getZoneId() {
          return zoneId;
      }
      public void setZoneId(Integer zoneId) {
        this.zoneId = zoneId;
    }

    public Integer getFromUid() {
        return fromUid;
    }

    public void setFromUid(Integer fromUid) {
        this.fromUid = fromUid;
    }

    public Integer getToUid() {
        return toUid;
    }

    public void setToUid(Integer toUid) {
        this.toUid = toUid;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
