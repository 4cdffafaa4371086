/*
 * Sends one resource packet to the redirect server as a raw HTTP POST. All packet metadata travels
 * in a query string that the constructor builds once. execute performs the post and maps the
 * outcome onto a ServerResponse.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.logging.Logger;

import qnext.client.internal.ServerResponse;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.net.HttpFetcher;
import qnext.client.redirect.Redirect;
import qnext.protocol.ErrorCodes;

/**
 * ProvideResPacket - sends a resource packet to the redirect server
 * 
 */
public class ProvideResPacket implements RedirectTask {
	
	Logger logger = DebugLoggers.getLogger(LogCategory.REDIRECT);
	private String requestUrl="";
	private byte[] packet = null;
	
	public ProvideResPacket(Redirect d,URL redirectUrl, Integer oemId, Integer uid,
			Integer sid, Integer pid, Integer destUid, String resUuid,
			String mimeType, byte[] packet, Integer packetId,
			Boolean lastPacket, Integer errorCode, Long size) {
		// oemId, destUid, lastPacket, errorCode, packetId and size are dereferenced with toString
		// and must be non-null. uid, sid, pid, resUuid and mimeType are concatenated directly and
		// appear as the text null when absent.
		requestUrl = requestUrl +  redirectUrl + "/json/provide_res_packet";
		requestUrl = requestUrl +"?oemId="+oemId.toString();
		requestUrl = requestUrl +"&uid="+uid;
		requestUrl = requestUrl +"&sid="+sid;
		requestUrl = requestUrl +"&pid="+pid;
		requestUrl = requestUrl +"&resUuid="+resUuid;
		requestUrl = requestUrl +"&destUid="+destUid.toString();
		requestUrl = requestUrl +"&mimeType="+mimeType;
		requestUrl = requestUrl +"&lastPacket="+lastPacket.toString();
		requestUrl = requestUrl +"&errorCode="+errorCode.toString();
		requestUrl = requestUrl +"&packetId="+packetId.toString();
		requestUrl = requestUrl +"&size="+size.toString();
		
		this.packet = packet;
	}
	
	
	/**
	 * Any exception from the post collapses to COMM_GENERAL. Success means only that postBytes
	 * returned without throwing.
	 */
	private int sendPacket()
	{
		try{
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.postBytes(requestUrl, packet);
		}catch (Exception e){
			return ErrorCodes.COMM_GENERAL;
		}
		return ErrorCodes.OPERATION_COMPLETED;
	}
	
	@Override
	public ServerResponse execute() {
		int result = sendPacket();
		// On failure the response carries only the error code and no server data.
		if ( result != ErrorCodes.OPERATION_COMPLETED){
			ServerResponse sr = new ServerResponse();
			sr.setErrorCode(result);
			return sr;
		}		
		ServerResponse ss = new ServerResponse();
		ss.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		ss.setServerData(true);
		return ss;
		
	}

}
