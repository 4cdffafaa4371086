package qnext.client.search;

import java.io.Serializable;

import qnext.client.server.PeerThread;

/**
  Searchrequest is used in private and remote serch operations.  The search is originated
 and owned in the SearchObject.  The serialized version of this SearchRequest is sent
 to and accepted by peers, which create a searchrequest to process and may propogate
 it further.
 The purpose of this class is to process requests including: propogate, the
 originating request, the user UID and thread connection information.
 Only when a request is closed (both closed and local closed) is it responsed back.
 */
public class SearchRequest implements Serializable {
  protected boolean propogate = false;
  protected String searchString = "";
  protected int ownerUID = 0;
  protected int searchID = 0;
  protected int[] pathUID = null;

  /** * Transient information  ***/
  protected transient long eventStart = 0;
  protected transient long eventEnd = 0;
  private transient String localZoneList = "";
  private transient String remoteZoneList = "";
  protected transient boolean purgeable = false;
  private transient int propogateCount = 0;

  /**
   The two closed flags must both be set before the remote response is sent back
   through the PeerThread.
   */

  private transient boolean closed = false;
  private transient boolean localClosed = false;
  private transient boolean responseSent = false;
  private transient PeerThread pipe = null;
  protected transient int peersSearched = 0;
  protected transient int zonesSearched = 0;
  protected transient int servicesSearched = 0;

  /**
   Create a serach request in original form given the search object that has
   the front end of the serach.
   */
  public SearchRequest(SearchObject st_, int ownerUID_) {
    // Only remote searches are marked for peers to forward further.
    propogate = (st_.getSearchType() == SearchObject.TYPE_REMOTE);
    searchString = st_.getSearchText();
    searchID = st_.getSearchID();
    ownerUID = ownerUID_;
    // The path starts with the originator, so the owner is always its first entry.
    pathUID = new int[1];
    pathUID[0] = ownerUID;
    eventStart = System.currentTimeMillis();
  }

  /**
   Construct this serach requesst off another seach request, extending its path.
   */
  public SearchRequest(SearchRequest sr_, int pathUID_) {
    propogate = sr_.propogate;
    searchString = sr_.searchString;
    searchID = sr_.searchID;
    ownerUID = sr_.ownerUID;
    // Copies the sender's path and appends the new uid, e.g. [5, 9] plus 12 gives [5, 9, 12]; the
    // sender's array is left unchanged.
    pathUID = new int[sr_.pathUID.length + 1];
    System.arraycopy(sr_.pathUID, 0, pathUID, 0, sr_.pathUID.length);
    pathUID[sr_.pathUID.length] = pathUID_;
    eventStart = System.currentTimeMillis();
  }

  /**
   Resets the transient values to their defaults.
   */
  public void initializeTransients() {
    // Deserialization does not run field initializers, so transient fields arrive as zero, false
    // or null, leaving the zone lists null rather than empty; this restores the intended defaults
    // on a received request.
    eventStart = 0;
    eventEnd = 0;
    localZoneList = "";
    remoteZoneList = "";
    purgeable = false;
    propogateCount = 0;
    closed = false;
    localClosed = false;
    responseSent = false;
    pipe = null;
    peersSearched = 0;
    zonesSearched = 0;
    servicesSearched = 0;
  }

  /**
   Adds a local zone to the set of zones that matched a search request.
   @param zoneMatch the name of the zone the matched the request
   */
  protected void addLocalZone(String zoneMatch) {
    if (zoneMatch == null) {
      return;
    }
    // Each match is newline-terminated, e.g. "a" then "b" gives "a\nb\n".
    localZoneList += zoneMatch + "\n";
  }

  /**
   Adds a remote zone list the list of remote zones for a search request.
   @param zoneList_ the list of remote zones.
   */
  protected void addRemoteZoneList(String zoneList_) {
    if (zoneList_ == null) {
      return;
    }
    // Appended as is; no separator is added between lists.
    remoteZoneList += zoneList_;
  }

  /**
   Gets a linefeed seperated string of local zones which respond to this
   search operation.
   @return the line separated zone list
   */
  protected String getLocalZoneList() {
    return localZoneList;
  }

  /**
   Gets the remote zones which respond to this search operation.
   @return the remote zone list
   */
  protected String getRemoteZoneList() {
    return remoteZoneList;
  }

  /**
   Sends the remote response to whoever sent this search request here.
   */
  protected void sendRemoteResponse() {
    // Both close setters can reach here, so this flag keeps the response to at most one send.
    if (responseSent) {
      return;
    }
    eventEnd = System.currentTimeMillis();
    // A request with no pipe has no peer to answer; it is still marked as sent.
    if (getPipe() == null) {
      // Nothing to respond to;
    }
    else {
      if (getPipe().getEngine().hasDebugToken("search")) {
        System.out.println("Remote search ID: " + getSearchID() + " has completed ");
      }
      SearchResponse searchResponse = new SearchResponse(this, true);
      searchResponse.peersSearched = peersSearched;
      searchResponse.zonesSearched = zonesSearched;
      searchResponse.servicesSearched = servicesSearched;

      // Local matches come first, followed by the remote lists.
      searchResponse.setZoneList(localZoneList + remoteZoneList);
      getPipe().send(searchResponse);
    }
    responseSent = true;
  }

  /**
   Should we propogate this search request.
   @return the value of the property.
   */
  public boolean getPropogate() {
    return propogate;
  }

  /**
   Gets the search specified by the person searching.
   @return the raw search string.
   */
  public String getSearchSpecification() {
    return searchString;
  }

  /**
   Gets the unique user id which requested the original search.
   @return the user id of the person.
   */
  public int getOwnerUID() {
    return ownerUID;
  }

  /**
   Gets the unbique search object ID for this search.
   @return the search object ID.
   */
  public int getSearchID() {
    return searchID;
  }

  /**
   Gets the unique path to this search object.
   @return the array of user id's.
   */
  public int[] getSearchPath() {
    // Returns the stored array itself, so changes made by the caller alter this request's path.
    return pathUID;
  }

  /**
   Gets the peer thread that created this request.
   @return the peer thread of the propogate.
   */
  public PeerThread getPipe() {
    return pipe;
  }

  /**
   Sets the root connection PeerThread.
   @param thread the peer thread that intiates this search.
   */
  public void setPipe(PeerThread thread) {
    pipe = thread;
  }

  /**
   Search the current request chain. Returns true, if this UID is already in
   the request.
   @param uid the user id to find.
   */
  public boolean pathContains(int uid) {
    // Linear scan over the path; the first match returns true.
    for (int i = 0; i < pathUID.length; i++) {
      if (pathUID[i] == uid) {
        return true;
      }
    }
    return false;
  }

  /**
   This counts the number of requests that have been propogated off this request.
   @return the number of recipients.
   */
  public int getPropogateCount() {
    return propogateCount;
  }

  /**
   Sets the propogate count.
   @param v the nvalue to set the propogateCount.
   */
  public void setPropogateCount(int v) {
    propogateCount = v;
  }

  /**
   The overall closed state is giving be both parts, closed and local closed.
   @return true if this search is closed.
   */
  public boolean isClosed() {
    // Both the remote and the local side must be closed; either alone is not enough.
    return (closed && localClosed);
  }

  /**
   Sets the request closed and that will kick off the event of sending back
   the remote response back.
   @param c if this request is closed.
   */
  public synchronized void setClosed(boolean c) {
    // Synchronized like setLocalClosed, so each flag change and its check run under this request's
    // lock.
    closed = c;
    if (isClosed()) {
      sendRemoteResponse();
    }
  }

  /**
   Sets the local part of request closed.
   @param c local closed flag.
   */
  public synchronized void setLocalClosed(boolean c) {
    localClosed = c;
    if (isClosed()) {
      sendRemoteResponse();
    }
  }
}
