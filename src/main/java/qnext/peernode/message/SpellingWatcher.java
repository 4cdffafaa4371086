package qnext.peernode.message;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

/**
 * Daemon thread that spell-checks once edits pause for WATCH_TIME. Each markPending restarts the
 * wait.
 */
public class SpellingWatcher extends Thread
{
	// Time, in milliseconds, after the last entry at which point a spell check is performed
	private static final long		WATCH_TIME = 1000;

	private     boolean		    pending = false;
	private 	long			pendingTime = 0;
	private 	boolean			abort = false;
	/**
	 * The range to check. It is merged across repeated markPending calls.
	 */
	private 	int				adjustFrom = 0;
	private 	int				adjustTo = 0;
	private 	boolean			checking = false;
	private	    InstantMessageDocument parent;

	// Construction
	public SpellingWatcher(InstantMessageCenter center, InstantMessageDocument parent)
	{
		super(MessageNode.threadGroup, "IM SpellCheck: " + center.getUID());
		setDaemon(true);

		this.parent = parent;
	}

    protected boolean isPending()
    {
        return pending;
    }

	protected void clearPending()
	{
	    Skin.validateThread();
	    pending = false;
	}

	/**
	 * No wakeup is sent while checking is set. The run loop reads abort and pending again after
	 * each check.
	 */
	private void trigger()
	{
		// Notify the thread if not spell checking at this time
		if (checking == false)
			synchronized (this)
			{
				// Wake up the spell checker
				notifyAll();
			}
	}

	// Marks a spell check as coming due
	protected void markPending(int adjustFrom, int adjustTo)
	{
		Skin.validateThread();

		// If not yet marked...
		if (pending == false)
		{
			this.adjustFrom = adjustFrom;
			this.adjustTo = adjustTo;
		}
		else
		{
			this.adjustFrom = Math.min(this.adjustFrom, adjustFrom);
			this.adjustTo = Math.max(this.adjustTo, adjustTo);
		}

		// Mark the pending flag
		pending = true;
		// Moving pendingTime on every call delays the check to WATCH_TIME after the last edit.
		// Edits at 0 and 600 ms give a check at 1600 ms or later.
		pendingTime = System.currentTimeMillis();

		// Trigger the spell thread if not currently spell checking
		trigger();
	}

	// Closes this service
	protected void close()
	{
		Skin.validateThread();

		// Signal the service to close
		abort = true;

		// Trigger the spell thread if not currently spell checking
		trigger();
	}

	private void runCheck()
	{
		// Perform spell checking on the Swing thread!
		Runnable onSwing = new Runnable()
		{
			public void run()
			{
				// Perform the spell check
				checking = true;
				parent.adjustForColors(true, false, adjustFrom, adjustTo);
				checking = false;
			}
		};
		// Blocks this thread until the check finishes on the Swing thread, so checks never
		// overlap.
		Toolbox.invokeAndWait(onSwing);
	}

	public void run()
	{
		// Run until closed
		while (abort == false)
		{
			// Wait for either a spell check event or an abort event.  If a spell check update
			// event is pending, use a wait expiration to fire the spell check.
			synchronized (this)
			{
				try
				{
					// Wait depending upon whether an update is pending
					if (pending == false)
						wait();
					else
						wait(WATCH_TIME);
				}
				catch (Exception e)
				{
				}
			}

			// If a spell check is pending
			if (pending && abort == false)
			{
				// An early wakeup leaves delta below WATCH_TIME, so the loop simply waits again.
				// pending is cleared only by clearPending, so until then the check repeats every
				// WATCH_TIME.
				long delta = System.currentTimeMillis() - pendingTime;

				// If enough time has elapsed for WATCH_TIME milliseconds, then it apparently
				// was an elapsed time and not anything else that triggered the wakeup.
				if (delta >= WATCH_TIME)
					runCheck();
			}
		}
	}
}
