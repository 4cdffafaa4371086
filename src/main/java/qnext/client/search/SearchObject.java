package qnext.client.search;

import com.zalrelix.utility.Toolbox;

import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.tree.DefaultMutableTreeNode;

/**
  The Search object is for the search panel.  This class represents in general
 a single search request.
 The search has a container object for the search givn by the SearchWindow class.
 Individual search results (SharedZone) have a reference to their search
 container (this getSearchObject()).
 */

public class SearchObject {
  public static final int TYPE_LOCAL = 0;
  public static final int TYPE_ZONE = 1;
  public static final int TYPE_REMOTE = 2;
  private String searchText = "";
  private int searchType = TYPE_LOCAL;
  private int searchID = 0;
  protected long startTime = 0;
  protected long endTime = 0;
  protected String startTimeText = "";

  // Present counts of different categories.
  protected int peersSearched = 0;
  protected int zonesSearched = 0;
  protected int servicesSearched = 0;
  protected int propogateCount = 0;  // Number of zones added to the tree
  protected SearchRequest request = null;

  // The search object is the user object of its own tree node.
  private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
  private SearchWindow manager = null;

  /**
   Construct a new search object.
   @param suid the search ID
   @param m the manager of the serach object
   */
  public SearchObject(int suid, SearchWindow m) {
    searchID = suid;
    manager = m;
  }

  /**
   Gets the tree node of this search.
   @return the tree node for the tree interface
   */
  public DefaultMutableTreeNode getTreeNode() {
    return treeNode;
  }

  /**
   Gets the string for the search results.
   @return the label for the tree interface
   */
  @Override
  public String toString() {
    String result = Toolbox.replaceAll(
        manager.getClient().skin.findStringTableEntry("search.results.for"),
        "%1",
        searchText);
    if (isComplete()) {
      return result + manager.getClient().skin.findStringTableEntry("search.complete");
    }
    return result + "...";
  }

  /**
   * Fills "%1" with the start time text and "%2", "%3" and "%4" with the peer, zone and service
   * counts, in that order.
   */
  public String getStartedMessage() {
    return Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(Toolbox.replaceAll(manager.getClient().skin.findStringTableEntry("search.started"),
        "%1",
        startTimeText),
        "%2",
        Integer.toString(peersSearched)),
        "%3",
        Integer.toString(zonesSearched)),
        "%4",
        Integer.toString(servicesSearched));
  }

  /**
   Reset the search count for the serach object
   */
  private void resetCounts() {
    peersSearched = 0;
    zonesSearched = 0;
    servicesSearched = 0;
    propogateCount = 0;
  }

  /**
   * This gets called to start the search.
   * @param type_ SearchWindow's search type
   * @param search_string the string to do the search on.
   */
  protected void start(int type_, String search_string) {
    searchText = search_string;
    searchType = type_;
    // Counts are cleared so a restarted search does not carry over earlier totals.
    resetCounts();
    // The formatted text is for display; startTime keeps the same moment in milliseconds.
    startTimeText = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(Calendar.getInstance().getTime());
    startTime = System.currentTimeMillis();
  }

  /**
   Gets the Search ID of the search object
   @return the search unique ID
   */
  public int getSearchID() {
    return searchID;
  }

  /**
   Gets the serach type of the search object.  There are three possible
   values: TYPE_LOCAL, TYPE_ZONE and TYPE_REMOTE.
   @return the search type
   */
  public int getSearchType() {
    return searchType;
  }

  /**
   Gets the string requested for the search.
   @return the search string
   */
  public String getSearchText() {
    return searchText;
  }

  /**
   Returns true if the search object is stopped or complete.
   @return if the serach is ncomplete
   */
  public boolean isComplete() {
    // With no request attached, a search always reads as running.
    if (request == null)return false;
    return request.isClosed();
  }

  /**
   Set the search object is complete.
   */
  public void setComplete(boolean b) {
    // Computed before the flags change, because setting them alters isComplete; endTime and the
    // refresh happen only on the running-to-complete transition.
    boolean changed = !isComplete() && b;
    if (changed) {
      endTime = System.currentTimeMillis();
    }
    // request must already be set here. Whichever setter runs second sends the response once both
    // flags are true.
    request.setLocalClosed(b);
    request.setClosed(b);
    if (changed) {
      manager.refresh();
    }
  }
}
