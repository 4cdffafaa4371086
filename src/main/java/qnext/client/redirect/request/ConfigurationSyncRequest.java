/*
 * Pushes the sections of the local configuration that differ from the cached server copy, then
 * updates that cached copy. execute asks localConfig.compare for a bitmask of differing sections.
 * Each flagged section adds one entry to three parallel lists, which are sent together by a single
 * SetUserValuesRequest; a failure is returned at once. The cached server configuration is then
 * merged, contacts are synced through ContactSyncRequest when flagged, and localConfig is finally
 * recorded as the server copy. The lists are never cleared, so a second execute call would send
 * the first call's entries again.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.json.JsonEncoder;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.server.storage.Configuration;
import qnext.protocol.ErrorCodes;

public class ConfigurationSyncRequest implements RedirectTask {

  private Configuration localConfig;
  private int uid; 
  private int sid; 
  private int pid; 
  private int oemid; 
  Redirect redirect;
  RedirectSession session; 
  URL url; 
  /**
   * names, values and integers are parallel lists: the same index describes one setting's name,
   * value and timestamp.
   */
  List<String> names = new ArrayList<String>();
  List<String> values = new ArrayList<String>();
  List<Integer> integers = new ArrayList<Integer>();
  JsonEncoder formatter = new JsonEncoder(false,""); //$NON-NLS-1$

  public ConfigurationSyncRequest (Redirect redirect,
      RedirectSession session,
      URL url,
      Integer oemid,      
      Integer UID,
      Integer SID,
      Integer PID,     
      Configuration localConfig) {  
    this.uid = UID.intValue(); 
    this.sid = SID.intValue(); 
    this.pid = PID.intValue(); 
    this.oemid = oemid.intValue();
    this.session = session;
    this.redirect = redirect;
    this.localConfig = localConfig;
    this.url = url;
  }

  @SuppressWarnings("nls")
  private void addConfigParam(String item, Object value, Integer timestamp, boolean valueIsADate) {
    // Every name gets the "configuration." prefix, for example "configuration.header".
    names.add("configuration." + item);
    
    // When valueIsADate is true (every caller except addPeerNode), the value is JSON-encoded.
    // Otherwise it must already be a String, or the cast throws ClassCastException.
    if (valueIsADate) {
      values.add(formatter.encode(value));
    } else {
      values.add((String) value);
    }
    integers.add(timestamp);
  }
  
  /**
   * Splits each "name=value" string at its first '='. For example, "File Transfer.data=a=b" maps
   * "File Transfer.data" to "a=b". An item without '=' makes substring(0, -1) throw. A repeated
   * name keeps its last value.
   */
  public Map parseQueryParams(List list) {
    Map map = new HashMap();
    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      String item = (String) iterator.next();
      int index = item.indexOf("=");
      String name = item.substring(0, index);
      String value = item.substring(index + 1, item.length());
      map.put(name, value);
    }    
    return map;
  }
  
  @SuppressWarnings("nls")
  private void addPeerNode(Map map, String peerNodeName) {
    // A peer node with no ".data" entry is skipped entirely.
    Object value = map.get(peerNodeName + ".data");

    if (value == null) {
      return;
    }
    
    Object timestamp = map.get(peerNodeName + ".version");
    
    // A missing version defaults to 0; a version that is not numeric throws NumberFormatException.
    if (timestamp == null) {
      timestamp = "0";
    }
    
    Integer timestampInt = Integer.parseInt((String)timestamp);
    
    // The resulting name is, for example, "configuration.pnode.Instant Message", and its value is
    // sent as-is.
    addConfigParam("pnode." + peerNodeName, value, timestampInt, false);
  }
  
  @SuppressWarnings("nls")
  @Override
  public ServerResponse execute() {
    // This may be null; compare receives it unchanged, and the merge step below is skipped in that
    // case.
    Configuration serverConfig = this.redirect.getServerConfig();
    //  1 - header
    //  2 - groupOrder
    //  4 - containerOrder
    //  8 - qnextContainer
    // 16 - peerNodeNenuData
    // 32 - emailAccounts
    
    int result = this.localConfig.compare(serverConfig);
    
    // Sections are checked in the order header, containerOrder, groupOrder, peer nodes,
    // emailAccounts, which fixes their order in the sent lists. Bit 8 (contacts) is handled
    // separately below.
    if ((result & 1) > 0) {
      addConfigParam("header", this.localConfig.getHeader(), new Integer(0), true);
    }
    
    if ((result & 4) > 0) {
      addConfigParam("containerOrder", this.localConfig.getContainerOrder(), new Integer(0), true);
    }
    
    if ((result & 2) > 0) {
      addConfigParam("groupOrder", this.localConfig.getGroupOrder(), new Integer(0), true);
    }
    
    if ((result & 0x10) > 0) {
      Map map = parseQueryParams(this.localConfig.getPeerNodeNenuData());
      addPeerNode(map, "Instant Message");
      addPeerNode(map, "File Transfer");
      addPeerNode(map, "Video Conference");
    }
    
    if ((result & 0x20) > 0) {
      addConfigParam("emailAccounts", this.localConfig.getEmailAccounts(), new Integer(0), true);
    }
    
    // Nothing is sent when no flagged section produced an entry. A failed send returns before the
    // cached server configuration is touched.
    if (names.size() > 0) {
      SetUserValuesRequest request = new SetUserValuesRequest(
          this.redirect,
          this.session, 
          this.url, 
          new Integer(this.uid), 
          new Integer(this.sid), 
          new Integer(this.pid), 
          names, 
          values, 
          integers);
      
      ServerResponse sr = request.execute();
    
      if (sr.getErrorCode() != ErrorCodes.OPERATION_COMPLETED) {
        return sr;
      }
    }

    // Caches the local sections, but keeps the server's qnextContainer because contacts have not
    // been synced yet. If the contact sync below fails, this merged copy stays cached.
    if (serverConfig != null) {
      Configuration mergedConfig = new Configuration(
          this.localConfig.getHeader(),
          this.localConfig.getGroupOrder(),
          this.localConfig.getContainerOrder(),
           serverConfig.getQnextContainer(),
          this.localConfig.getPeerNodeNenuData(),
          this.localConfig.getEmailAccounts());
      
      this.redirect.setServerConfig(mergedConfig);
    }
    
    // Contact differences go through their own request. Only a successful contact sync lets
    // localConfig replace the cached server copy.
    if ((result & 8) > 0) {
    	ContactSyncRequest csr = new ContactSyncRequest(this.redirect, this.session, this.url,
    		new Integer(this.uid), new Integer(this.sid), new Integer(this.pid), this.localConfig.getQnextContainer());
        ServerResponse sr = csr.execute();
        if(sr.getErrorCode() == ErrorCodes.OPERATION_COMPLETED) {
          this.redirect.setServerConfig(this.localConfig);
        }
        return sr;
    }
    else {
      // No contact difference, so localConfig becomes the cached server copy directly.
      this.redirect.setServerConfig(this.localConfig);
    }
    return new ServerResponse(ErrorCodes.OPERATION_COMPLETED);
  }
}
