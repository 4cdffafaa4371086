package qnext.client.search;

import java.io.Serializable;

/**
 The answer to a SearchRequest, sent back along the path the request came by.  It names
 the search by owner and search id, carries the line separated list of matching zones and
 the counters of what was searched.  A closed response is the last one for its request.
 */
public class SearchResponse implements Serializable {

  private int ownerUID = 0;
  private int searchID = 0;
  private boolean closed = false;
  private String zoneList = "";
  protected int peersSearched = 0;
  protected int zonesSearched = 0;
  protected int servicesSearched = 0;

  /**
   Create a response to the given request.
   */
  public SearchResponse(SearchRequest request, boolean closed) {
    ownerUID = request.getOwnerUID();
    searchID = request.getSearchID();
    this.closed = closed;
  }

  public int getOwnerUID() {
    return ownerUID;
  }

  public int getSearchID() {
    return searchID;
  }

  public boolean isClosed() {
    return closed;
  }

  public String getZoneList() {
    return zoneList;
  }

  public void setZoneList(String zoneList) {
    this.zoneList = (zoneList == null ? "" : zoneList);
  }

  /**
   Counts one more peer searched.
   */
  public void incrementPeer() {
    peersSearched++;
  }
}
