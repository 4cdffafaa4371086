package qnext.peernode.message.external;

import qnext.services.api.ExternalFileHandler;

/**
 * The file handler an ExternalClient hands out for its contacts. Files go through the File
 * Transfer plug-in; this keeps only whether the account's connection still serves them.
 */
public final class ExternalClientFileHandler implements ExternalFileHandler {
	private ExternalClient client;
	private boolean closed = false;

	protected ExternalClientFileHandler(ExternalClient client) {
		this.client = client;
	}

	/**
	 * Called when the account disconnects.
	 */
	protected void close() {
		closed = true;
	}
}
