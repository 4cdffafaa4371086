package com.zalrelix.comm;

/**
 * Receives progress events of a transfer.
 */
public interface IListenerTransfer
{
	
	/**
	 * @param eventProgress
	 *            the current state of the transfer.
	 */
	boolean transferProgress( final EventTransferProgress eventProgress );
	
}
