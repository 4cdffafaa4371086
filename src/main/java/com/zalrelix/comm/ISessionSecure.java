package com.zalrelix.comm;

import java.io.IOException;

public interface ISessionSecure
{
	/**
	 * Begin the SSL handshake on the connected session.
	 *
	 * @throws java.io.IOException
	 */
	public void startHandshake() throws IOException;
}
