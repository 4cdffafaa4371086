package qnext.services.api;

/**
 * Represents a pending file that has been recognized as a valid
 * file selected for invitation.
 */
public interface ExternalFileInvitation {
	/**
	 * Returns the size of the file transfer.
	 * @return		The size of the file transfer in bytes.
	 */
	public long getSize();

	/**
	 * Returns the name of the file. This will be used when saving the file on
	 * the peer.
	 * @return		The name of the file.
	 */
	public String getName();

	/**
	 * Indicates that this file can be sent to more than one peer.
	 * @return		True if multiple send.
	 */
	public boolean isMultipleSend();

	/**
	 * Attaches the object that shows the progress of selected transactions.
	 * @param invite		The file event.
	 */
	void setFileEvent(Object invite);
}
