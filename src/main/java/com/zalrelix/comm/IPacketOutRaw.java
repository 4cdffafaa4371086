package com.zalrelix.comm;

/**
 * A packet carrying unformatted bytes to send over a network
 */

public interface IPacketOutRaw extends IPacketOut
{

	/**
	 * @return the content of the packet
	 */
	byte[] getData();
}
