package qnext.client.search;

import com.zalrelix.sax.Utility;

import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.url.QNURL;
import qnext.client.zone.ZoneClientExtension;

/**
 A zone found by a search.
 */

public class SharedZone {
  private SearchObject searchObject = null;
  private String owner = "Unknown";
  private int peerId = 0;
  private String zoneName = null;
  private String zoneDescription = "";
  private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
  private boolean valid = false;

  /**
   Construct a shared zone givne the string description. The Format of this string is
   owner/peerId/zoneName/zoneDescription
   */
  public SharedZone(SearchObject search_, String t_) {
    searchObject = search_;
    // Expects exactly four '/'-separated fields, e.g. "u1/42/music/songs" gives peer 42 and zone
    // "music". A '/' inside a field, or an empty field, which the tokenizer skips, changes the
    // count and leaves the zone invalid.
    StringTokenizer s = new StringTokenizer(t_, "/");
    if (s.countTokens() == 4) {
      try {
        // Fields are set in order, so a bad peer id can leave owner set while valid stays false
        // and zoneName stays null.
        owner = s.nextToken();
        peerId = Integer.parseInt(s.nextToken());
        zoneName = s.nextToken();
        zoneDescription = Utility.xmlDecode(s.nextToken());
        valid = true;
      }
      catch (Exception e) {
        // A malformed description leaves the zone invalid.
      }
    }
  }

  /**
   Gets the string for this shared zone.
   @return the zone name and its owner.
   */
  @Override
  public String toString() {
    return "'" + zoneName + "' shared by " + owner;
  }

  /**
   Gets the tree node represeting the shared zone.
   @return the tree node for the shared zone.
   */
  public DefaultMutableTreeNode getTreeNode() {
    return treeNode;
  }

  public String getConnectURL() {
    // The search text travels with the zone URL as an encoded query parameter.
    return ZoneClientExtension.buildURL(peerId, zoneName) + "?search=" + QNURL.paramEncode(searchObject.getSearchText());
  }

  /**
   Gets the owner of this shared zone.
   @return the user id owner.
   */
  public String getOwner() {
    return owner;
  }

  /**
   Get the description for this shared zone.
   @return the zone description.
   */
  public String getDescription() {
    return zoneDescription;
  }

  /**
   The peerId id were this zone is located.
   @return the unique peer id
   */
  public int getPeerId() {
    return peerId;
  }

  /**
   Gets the name of the shared zone.
   @return the zone name
   */
  public String getName() {
    return zoneName;
  }

  /**
   Gets the serach object that this shared zone is found on.
   @return the search object this zone was found.
   */
  public SearchObject getSearchObject() {
    return searchObject;
  }

  /**
   Returns true if the zone description form the search response was correctly formated.
   @return true if zone information is ok.
   */
  public boolean isValid() {
    return valid;
  }
}
