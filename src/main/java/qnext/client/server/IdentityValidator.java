package qnext.client.server;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.protocol.ErrorCodes;

/**
 * Validates a user id, address and session id against the cache, the local user, the peer tree and
 * then the server. Every success is cached.
 */
public class IdentityValidator
{
	private QnextServerCore client = null;
	private Hashtable<Integer, ValidationData> validations =  new Hashtable<Integer, ValidationData>();
	
	// Cached user address and session ID
	private class ValidationData
	{
		private String userName = "";
		private int sessionId = 0;
		
		public ValidationData(String userName, int sessionId)
        {
	        this.userName  = userName;
	        this.sessionId = sessionId;
        }	
	};
	

	public IdentityValidator(QnextServerCore client)
	{
		this.client = client;
	}

	/**
	 * @param userID
	 * @param userAddress
	 * @param sessionID
	 * 
	 * Store a validated identity in the local cache.
	 */
	protected synchronized void storeValidation(int userID, String userAddress, int sessionID)
	{
		validations.put(Integer.valueOf(userID), new ValidationData(userAddress, sessionID));			
	}

	/**
	 * A connect signal carries the peer's current session ID, so a cached validation under another
	 * session ID is dropped.
	 */
	public synchronized void recordConnectSignal(int userID, String ipList, int sessionID)
	{
		ValidationData mapping = validations.get(Integer.valueOf(userID));
		if (mapping != null && mapping.sessionId != sessionID)
			validations.remove(Integer.valueOf(userID));
	}

	/**
	 * @param client
	 * @param sessionID
	 * 
	 * Checks to see if a node's session ID matches what's being
	 * passed in from the server.
	 */
	private boolean sessionMatches(PeerNodeClient client, int sessionID)
	{
		// A node session ID of zero never matches, even when zero is passed in.
		if(client.getSessionID() == 0)
			return false;
		return client.getSessionID() == sessionID;
	}

	/**
	 * @param userID
	 * @param userAddress
	 * @param sessionID
	 * @return
	 * 
	 * Check a user ID, address and session ID against the local cache,
	 * the peer tree and finally the server. Update local cache
	 * on successful hit.
	 */
	public synchronized boolean validateIdentity(int userID, String userAddress, int sessionID)
	{
		// Compare local version against remote
		ValidationData mapping = validations.get(Integer.valueOf(userID));
		if (mapping != null)
		{
			// Any mismatch with the cached entry evicts it and falls through to full validation,
			// not to failure. The address comparison is case-sensitive.
			if (userAddress.compareTo(mapping.userName) != 0 || sessionID != mapping.sessionId)
			{
				validations.remove(Integer.valueOf(userID));
			}
			else
			{
				return true;
			}
		}

		// The local user's own identity is always valid
		if (userID == client.getAccountManager().getCurrentId() && userAddress.equals(client.getAccountManager().getCurrentEntry().getName()) &&
		    sessionID == client.getAccountManager().getCurrentEntry().getSessionId())
		{
			validations.put(Integer.valueOf(userID), new ValidationData(userAddress, sessionID));
			return true;
		}
		
		/**
		 * First check the known peer node's session ID, refreshing its IP
		 * if it does not match.
		 */
		boolean isValidated = false;
		PeerNode clientNode = client.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(userID);
		if (clientNode != null && clientNode.isPeerClient())
		{
			// Node's session ID matches
			if (sessionMatches((PeerNodeClient) clientNode, sessionID))
			{
				validations.put(Integer.valueOf(userID), new ValidationData(userAddress, sessionID));
				return true;
			}
			
			
			// Try to fix up old session ID though
			if(((PeerNodeClient) clientNode).refreshIP(client) == false)
			{
				Logger logger = DebugLoggers.getLogger(LogCategory.CONNECT);
				logger.log(Level.WARNING, "Redirect error during IP refresh: " + DebugStrings.describeNode(clientNode));

				return false;
			}
			
			// Re-test for validity
			 isValidated = sessionMatches((PeerNodeClient) clientNode, sessionID); 
		}
		
		// The method is synchronized, so this server call blocks all other validations until it
		// returns.
		if(!isValidated)
		{
			// Ask the server if the fields are valid in the first place
			ServerResponse response = client.serverLayer.userValidate(userID, userAddress, sessionID);
			// Only error code 1 counts as an answer, and the server data must then be a Boolean.
			if (response.getErrorCode() != ErrorCodes.OPERATION_COMPLETED)
			{
				Logger logger = DebugLoggers.getLogger(LogCategory.CONNECT);
				logger.log(Level.WARNING, "Redirect error: " + response.getErrorString());

				return false;
			}
			isValidated = ((Boolean) response.getServerData()).booleanValue();
		}
		
		if (!isValidated)
		{
			Logger logger = DebugLoggers.getLogger(LogCategory.CONNECT);
			logger.log(Level.WARNING, "Server reports invalid identity data: " + DebugStrings.describeUid(userID) + " " + DebugStrings.describeIp(userAddress + " SID(" + sessionID + ")"));

			return false;
		}
		
		// Cache result
		validations.put(Integer.valueOf(userID), new ValidationData(userAddress, sessionID));
		return true;
	}
}
