package qnext.client.update;

/**
 * The UpdateEntry class represents a single auto-update download operation.
 * User interface thread code references this entry for UI table updates, while
 * the asynchronous threaded download informs this class as to the progress
 * and state of the download, unpacking and installation.
 */

public class UpdateEntry {
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_TRANSFERRING = 1;
	protected static final int STATE_COMPLETE = 2;
	protected static final int STATE_FAILED = 3;
	protected static final int STATE_VERIFYING = 4;
	protected static final int STATE_EXTRACTING = 5;
	protected static final int STATE_UNPACKING = 6;
	protected static final int STATE_INSTALLED = 7;
	protected static final int STATE_INVALID = 8;
	protected static final int STATE_WRITE_ERROR = 9;
	protected static final int STATE_TOO_LARGE = 10;
	private ComponentInfo versionInfo;
	private int state = STATE_IDLE;
	private VersionDialog owner = null;
	private int progress = 0;
	private long bytesDone = 0;

	/**
	 * Creates an UpdateEntry with an owner and the related ComponentInfo
	 * relevant to this download transaction.
	 * 
	 * @param owner VersionDialog owner.
	 * @param info ComponentInfo structure.
	 */

	public UpdateEntry(VersionDialog owner, ComponentInfo info) {
		this.owner = owner;
		versionInfo = info;
	}

	/**
	 * @return Returns the associated ComponentInfo.
	 */

	public ComponentInfo getInfo() {
		return versionInfo;
	}

	/**
	 * Notifies the owner that the property has changed.
	 */

	public void notifyOwner() {
		if (owner != null)
			owner.repaintEntry(this);
	}

	/**
	 * @return Returns the percentage progress of this download.
	 */

	public int getProgress() {
		return progress;
	}

	/**
	 * Set the number of bytes received through any number of receive operations
	 * into the version event.
	 * 
	 * @param done Number of bytes received.
	 */

	public void setBytesDone(long done) {
		bytesDone = done;
		int percentProgress = 0;

		if (bytesDone != 0 && versionInfo.getSize() != 0)
			percentProgress = (int) (((double) bytesDone / versionInfo.getSize()) * 100);

		if (percentProgress != progress) {
			progress = percentProgress;
			notifyOwner();
		}
	}

	/**
	 * Change the transfer state of this version event.
	 * 
	 * @param state The state value.
	 */

	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			notifyOwner();
		}
	}

	/**
	 * @return The state value of this transfer.
	 */

	public int getState() {
		return state;
	}

}
