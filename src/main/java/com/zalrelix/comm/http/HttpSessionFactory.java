package com.zalrelix.comm.http;

import com.zalrelix.comm.Peer;

/**
 * Supplies one handler per remote peer. releaseSession is the callback for when that peer's
 * session ends.
 */
public interface HttpSessionFactory {

	/**
	 * @param connection
	 *            the remote side of the connection
	 * @return service that shall answer messages on the given connection
	 */
	public abstract HttpResponseHandler createSession(Peer connection);

	/**
	 * Callback that remove the session from the record
	 * 
	 * @param peer
	 *            the remote side whose session is released
	 */
	public abstract void releaseSession(Peer peer);

}
