package com.zalrelix.comm;

import org.apache.mina.common.ByteBuffer;

/**
 * create complete IPacketIn from supplied bytebuffer data.
 */
public interface IDecoderPacket
{
	/**
	 * @param dataBuffer
	 *            raw bytebuffer
	 * @return non-null value representing a complete message <br/>
	 *         <br/>
	 *         null indicates the buffer does not yet hold data to form a complete message
	 * @throws Exception
	 *             data is invalid for the packet format
	 */
	IPacketIn receiveData( ByteBuffer dataBuffer ) throws Exception;
}
