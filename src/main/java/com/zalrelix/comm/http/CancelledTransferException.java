package com.zalrelix.comm.http;

import java.io.IOException;

/**
 * The exception that is thrown when the transfer has been cancelled.
 */
public class CancelledTransferException extends IOException {

	/**
	 * Being an IOException, code catching IOException also receives cancellations.
	 */
	public CancelledTransferException() {
	}

	public CancelledTransferException(String s) {
		super(s);
	}
}
