/*
 * Stands in for the server layer when the client runs offline, answering each server call locally
 * without any network traffic. The only shared state is userId: accountLogin sets it,
 * accountLogout clears it, and userValidate and userRedirect compare incoming uids against it.
 * Because of that, a user is only recognised as "self" after login and before logout. Calls that
 * need the server answer COMM_GENERAL with an explanatory message. Most other calls answer
 * OPERATION_COMPLETED with empty, fixed or placeholder data. getAvatar and the search, locate,
 * unregister and shutdown calls return null instead of a ServerResponse.
 */
package qnext.client.redirect;

import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qnext.client.internal.AdvertiseCallback;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.LoginResponse;
import qnext.client.internal.PeerResponse;
import qnext.client.internal.PublicZoneItem;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.QnextServerLayer;
import qnext.client.internal.ResourceDescriptor;
import qnext.client.internal.ResourceManager;
import qnext.client.internal.ResourceSearchDescriptor;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.portmapping.UpnpManager;
import qnext.client.server.storage.Configuration;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;
import qnext.protocol.ErrorMessages;

public class RedirectOffline implements QnextServerLayer {
	/**
	 * Only stored by setServer and returned by getServer; no other method in this class reads it.
	 */
	private String server = ""; //$NON-NLS-1$
	/**
	 * Uid of the locally logged-in user, with 0 meaning nobody is logged in.
	 */
	private int userId = 0;

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#setServer(java.lang.String)
	 */
	@Override
	public void setServer(String server) {
		this.server = server;

	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#getServer()
	 */
	@Override
	public String getServer() {
		return server;
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#setResourceManager(qnext.client.internal.ResourceManager)
	 */
	@Override
	public void setResourceManager(ResourceManager resourceManager) {
		
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#setDebug(boolean)
	 */
	@Override
	public void setDebug(boolean debug) {
		
	}
	
	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#setOemID(int)
	 */
	@Override
	public void setOemID(int oemID) {
		
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#getOemID()
	 */
	@Override
	public int getOemID() {
		// Always 0, because setOemID discards the value it is given.
		return 0;
	}
	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#acceptBlock(byte[], java.lang.String)
	 */
	public void acceptBlock(byte[] content, String href) {
		// Not used for Offline mode
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#isOffline()
	 */
	@Override
	public boolean isOffline() {
		// Always true, which lets callers detect that they are using this local layer.
		return true;
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#setAdvertisementCallback(qnext.client.internal.AdvertiseCallback)
	 */
	@Override
	public void setAdvertisementCallback(AdvertiseCallback a) {
		// Delivers a null advertisement to the callback at once. Passing a null callback throws
		// NullPointerException.
		a.setAdvertisment(null);
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#getClassCRCBlock(java.lang.String, java.lang.String)
	 */
	@Override
	public ServerResponse getClassCRCBlock(String jar, String version) {
	  // Computes the CRC block locally from the jar file; the version argument is ignored.
	  ServerResponse sr = new ServerResponse(); 
	  
	  try{
	    // Resolves a relative jar path against the working directory before the CRC is taken, so
	    // "lib/a.jar" becomes an absolute path under that directory.
	    File jarFile = new File(jar);
	    jar = jarFile.getAbsolutePath();    
	  
	    String crc = Toolbox.generateCRCPackage(jar);	  
	    // On success the generated string becomes the server data.
	    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
      sr.setServerData(crc);	    	    
	  }catch(Exception e){
	    // Any exception, such as an unreadable jar, gives CLIENT_GENERAL with the looked-up
	    // message and no server data.
	    sr.setErrorCode(ErrorCodes.CLIENT_GENERAL);
	    sr.setErrorString(ErrorMessages.lookupMessage(ErrorCodes.CLIENT_GENERAL));
	  }
	  

		return sr;
	}

	@Override
	public ServerResponse accountLogin(int uid, String password, int connectLevel, ArrayList uvKeys, int port, boolean startedFromMainClass) {
		// Login never fails and ignores the password, connect level and port. It only records uid
		// so that later userValidate and userRedirect calls can recognise this user.
		userId = uid;

		LoginResponse res = new LoginResponse();
		// Fixed private and session ids of 1; userRedirect sends the same session id back for the
		// local user.
		res.privateID = 1;
		res.sessionID = 1;
		res.values = new ArrayList();
		// Adds one null per requested key so that values lines up index for index with uvKeys. For
		// example, 3 keys give [null, null, null]. A null uvKeys throws NullPointerException.
		for (int i = 0; i < uvKeys.size(); i++) res.values.add(null);
		
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(res);
		
		return sr;
	}

	@Override
	public ServerResponse accountLogout(int uid, int sessionId, int privateId) {
		// Clears the recorded user, so userValidate returns false for the old uid from now on.
		userId = 0;
		
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		
		return sr;
	}

	@Override
	public ServerResponse accountRegister(String username, String password) {
		ServerResponse sr = new ServerResponse();
    	// Registration is not possible offline: the response is COMM_GENERAL with a message and no
    	// data.
    	sr.setErrorCode(ErrorCodes.COMM_GENERAL);
    	sr.setErrorString("Unable to create an account while offline"); 
        
    	return sr;
	}
	
	@Override
	public ServerResponse childAccountRegister(String username, String accountName, int customDomainId, String parentUsername) {
	  ServerResponse sr = new ServerResponse();
	  sr.setErrorCode(ErrorCodes.COMM_GENERAL);
	  sr.setErrorString("Unable to create a child account while offline"); 
	        
	  return sr;
	}

	@Override
	public ServerResponse userValidate(int uid, String reportedIp, int sessionId) {
		boolean out = false;
		// A uid of 0 or less is never valid. Because && short-circuits, reportedIp is only
		// dereferenced when uid equals userId. For example, after accountLogin(42, ...),
		// userValidate(42, loopbackKey, s) gives true, and userValidate(7, ...) gives false
		// without touching reportedIp.
		if (uid > 0) {
			out = (uid == userId) && (reportedIp.equals((UpnpManager.getDefaultLoopbackKey())));
		}
		
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// The error code is OPERATION_COMPLETED even when validation fails; the outcome is carried
		// only in the Boolean data.
		sr.setServerData(Boolean.valueOf(out));
		
		return sr;
	}

	@Override
	public ServerResponse userRedirect(ArrayList uidList) {
		// Builds a pulse response holding one PeerResponse per requested uid, in list order.
		PulseResponse pr = new PulseResponse();
		pr.message = PulseResponse.PULSE_NONE;
		pr.params = null;
		pr.nextPulse = 5400;
		
		// Each list element must be an Integer, otherwise the cast below throws
		// ClassCastException.
		pr.peers = new PeerResponse[uidList.size()];
		for (int i = 0; i < pr.peers.length; i++) {
			PeerResponse peer = new PeerResponse();
			peer.sessionID = 0;
			peer.UID = ((Integer) uidList.get(i)).intValue();
			// Every peer other than the local user gets session 0 and a zero address pair.
			peer.ipList = "0.0.0.0-0:0.0.0.0-0"; //$NON-NLS-1$
			peer.attributes = 0;
			
			// While logged out userId is 0, so a uid of 0 in the list would also take this branch.
			if (peer.UID == userId) {
				// We are talking to ourselves...
				peer.sessionID = 1; // Just sending our own SessionID back
				// Uses the loopback key twice, joined by a colon, in the same two-part shape as
				// the placeholder address pair.
				peer.ipList = UpnpManager.getDefaultLoopbackKey() + ":" + UpnpManager.getDefaultLoopbackKey(); //$NON-NLS-1$
			}
			
			pr.peers[i] = peer;
		}
		
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(pr);
		
		return sr;
	}
	
	@Override
	public ServerResponse proxySet(int uid, int sessionId, int privateId, List proxies) {
	  //this mehtod is basically a NOOP, but we need to send back a valid response
    ServerResponse sr = new ServerResponse();
    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    // The proxy list is ignored and success is reported.
    sr.setServerData(Boolean.valueOf(true));
    
    return sr;	  
	}

	/* (non-Javadoc)
	 * @see qnext.client.internal.QnextServerLayer#userName(int)
	 */
	@Override
	public ServerResponse userName(int uid) {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// Every uid gets the same fixed name.
		sr.setServerData("Unknown");
		
		return sr;
	}

	@Override
	public ServerResponse versionList() {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// An empty list: no versions are known offline.
		sr.setServerData(new ArrayList());
		return sr;
	}

	@Override
	public ServerResponse updateRequest(String reference, URLByteListener listener) {
		ServerResponse sr = new ServerResponse();
    	// Updates cannot run offline, and the listener is never called.
    	sr.setErrorCode(ErrorCodes.COMM_GENERAL);
    	sr.setErrorString("Unable to update a file version while offline"); 
        
    	return sr;
	}

	@Override
	public ServerResponse userSearch(AccountSearchRequest[] request, boolean includeOfflineUsers) {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// Returns an empty array rather than null, so callers can iterate over the result without
		// a null check.
		sr.setServerData(new DataRecord[0]);
		return sr;
	}

	@Override
	public ServerResponse accountUpdate(int uid, int sessionId, int privateId, String[] accountValues) {
		ServerResponse sr = new ServerResponse();
    	// Account changes are rejected offline with COMM_GENERAL.
    	sr.setErrorCode(ErrorCodes.COMM_GENERAL);
    	sr.setErrorString("Unable to update an account while offline"); 
        
    	return sr;
	}

	@Override
	public ServerResponse submitFeedback(int uid, int sessionId, int privateId, String environment, String feedback, String debugText, int type) {
		ServerResponse sr = new ServerResponse();
    	// Feedback is rejected offline with COMM_GENERAL.
    	sr.setErrorCode(ErrorCodes.COMM_GENERAL);
    	sr.setErrorString("Unable to submit feedback while offline"); 
        
    	return sr;
	}

	@Override
	public ServerResponse webSessionValidate(String webKey, int oemId, int uid, int userSessionId) {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// Web sessions never validate offline.
		sr.setServerData(Boolean.valueOf(false));
		
		return sr;
	}

	@SuppressWarnings("nls")
	@Override
	public ServerResponse getProxies(int uid, int sessionId, int privateId, int count) {
		ServerResponse sr = new ServerResponse();
    	// No proxies can be obtained offline.
    	sr.setErrorCode(ErrorCodes.COMM_GENERAL);
    	sr.setErrorString("Unable to acquire proxies while offline"); 
        
    	return sr;
	}

	@Override
	public ServerResponse tellFriend(int uid, int sessionId, int privateId, String userName, String userAddress, String friendName, String friendAddress, String message) {
		ServerResponse sr = new ServerResponse();
		// Reports success without sending anything.
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(Boolean.valueOf(true));
		
		return sr;
	}

	@Override
	public ServerResponse proxyRequired(int port, String expectedId) {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		// Always answers true, whatever port and id are passed.
		sr.setServerData(Boolean.valueOf(true));
		
		return sr;
	}

	/**
	 * Accepts the items and reports success without storing them.
	 */
	public ServerResponse setPublicZoneItems(int oemId, int uid, int sessionId, PublicZoneItem[] items) {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(Boolean.valueOf(true));
		
		return sr;
	}

	@SuppressWarnings("nls")
	@Override
	public ServerResponse urlList() {
		// Returns a fixed list of "CODE=url" strings in the same format that UrlListRequest
		// produces. Unlike that class, it contains no URLUP entry.
		ArrayList ret = new ArrayList();
		
		ret.add("URLSC=http://www.vendor.example");
		ret.add("URLDC=http://www.vendor.example");
		ret.add("URLSU=http://www.vendor.example/update.html");
		ret.add("URLQC=http://www.vendor.example");
		ret.add("URLRM=http://www.vendor.example");
		ret.add("URLQN=http://www.vendor.example");
		ret.add("URLSA=http://www.vendor.example/ad.html");
		ret.add("URLUK=http://www.vendor.example");
		
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(ret);
		
		return sr;
	}

	@SuppressWarnings("nls")
	public ServerResponse queryUserValues(int user, int customerid, int companyid, ArrayList data) {
		ServerResponse sr = new ServerResponse();
    	// Querying user values fails offline.
    	sr.setErrorCode(ErrorCodes.COMM_GENERAL);
    	sr.setErrorString("Unable to query user values while offline"); 
        
    	return sr;
	}

	@Override
	public ServerResponse setUserValues(int uid, int sessionId, int privateId, ArrayList keys, ArrayList values) {
		ServerResponse sr = new ServerResponse();
		// The keys and values are discarded, yet success is reported.
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		
		return sr;
	}

	@Override
	public ServerResponse setServerStorageData(int uid, int sessionId, int privateId, Configuration configuration) {
		ServerResponse sr = new ServerResponse();
		// The configuration is discarded, yet success is reported.
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		
		return sr;
	}
	
  @Override
  public ServerResponse getAvatar(Integer uid) {
    // Returns null instead of a response object, so callers must check for null.
    return null;
  }
	
	// ****************************************************************************
	// Email Contacts Retrieval
	// ****************************************************************************
	@Override
	public ServerResponse retrieveEmailContacts(int uid, int sessionId, int privateId, String service, String login, String password) {
  	ServerResponse sr = new ServerResponse();
    	sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    	// An empty contact array, not null.
    	sr.setServerData(new DataRecord[0]);
        
    	return sr;
	}

	// ****************************************************************************
	// Resource manager stuff
	// ****************************************************************************
	@Override
  public ServerResponse registerResource(int uid, int sessionId, int type, String password, List<ResourceDescriptor> descriptor) {
		ServerResponse sr = new ServerResponse();
	    	// Resource registration is rejected with COMM_GENERAL and a message.
	    	sr.setErrorCode(ErrorCodes.COMM_GENERAL);
	    	sr.setErrorString("Unable to register a music resource"); 
	        
	    	return sr;
	}

	@Override
  public ServerResponse searchResource(int uid, int sessionId, int type, String password, ResourceSearchDescriptor descriptor) {
    // Returns null, like locateResource, unregisterResource and shutdownSelf.
    return null;
  }

	@Override
  public ServerResponse locateResource(int uid, int sessionId, int type, String password, int resourceId, int subId) {
    return null;
  }

	@Override
  public ServerResponse unregisterResource(int uid, int sessionId, int type, String password, List<Integer> ids) {
    return null;
  }

	@Override
  public boolean addServerEventListener(ServerEventListener serverEventListener) {
    // Listeners are not stored; add and remove both report true, and no server events are ever
    // delivered.
    return true;
  }

  @Override
  public boolean removeServerEventListener(ServerEventListener serverEventListener) {
    return true;
  }

  @Override
  public void postClientEvent(ClientEvent clientEvent) {
    
  }

  @Override
  public ServerResponse shutdownSelf(int uid, String securityKey) {
    return null;
  }

  @Override
  public ServerResponse sendZoneInvite(int uid, int sessionId, int privateId,
      String name, String email, String message, String zoneUrl,
      String zone, String service) {
    ServerResponse sr = new ServerResponse();
    // Reports success without sending the invite.
    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    sr.setServerData(Boolean.valueOf(true));
    
    return sr;  
  }

  @Override
  public ServerResponse sendEmailChat(int uid, int sessionId, int privateId,
      String senderName, String senderEmail, String body) {
    ServerResponse sr = new ServerResponse();
    // Reports success without sending the message.
    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    sr.setServerData(Boolean.valueOf(true));
    
    return sr;  
  }

  @SuppressWarnings("nls")
  @Override
  public ServerResponse getTranslatedLanguages() {
    ServerResponse sr = new ServerResponse();
    
    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    // Zero rows in the same [n][2] shape that TranslatedLanguagesRequest returns.
    String [][] lang = new String[0][2];
    sr.setServerData(lang);
    
    return sr;
  }

  @SuppressWarnings("nls")
  @Override
  public ServerResponse getLangauge(String country, String language) {
    ServerResponse sr = new ServerResponse();
    
    sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
    // An empty translation array for any country and language.
    String [] lang = new String[0];
    sr.setServerData(lang);
    
    return sr;
  }
}
