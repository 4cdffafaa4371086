/*
 * Collects node events in a shared synchronized list and drives an EventPopup from Swing timers.
 * Each queued or removed event starts a one-shot timer tagged add or remove. When that timer
 * fires, actionPerformed shows, refreshes or hides the popup depending on whether it is showing
 * and whether events remain. Showing or refreshing restarts a batch timer; if it expires after 8
 * seconds, the popup is hidden and all events are cleared.
 */
package qnext.client.user;

import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Timer;

import qnext.client.server.QnextServerCore;

public class NodeEventDispatcher implements ActionListener
{
    protected final static boolean DEBUG = false;

	private final static String ADD_EVENT_KEY = "Event.Add";
	private final static String REMOVE_EVENT_KEY = "Event.Remove";

	private final static int ADD_DELAY = 1000;
	private final static int REMOVE_DELAY = 300;

    /**
     * prod - 1s
     */
	private final static int FLUSH_DELAY = 1000;
	private final static int BATCH_TIMEOUT = 8000;

	private EventPopup popup;
	/**
	 * Maps each pending one-shot timer to its key; the batch timer is never put here, so its
	 * lookup yields null.
	 */
	private Hashtable<Timer, String> pendingTimers;
	private final List<NodeEvent> events;
	private Timer batchTimer = null;
	
    protected NodeEventDispatcher (QnextServerCore Core)
    {
		pendingTimers = new Hashtable<Timer, String>();
		events = Collections.synchronizedList(new ArrayList<NodeEvent>());
		popup = new EventPopup(Core, events);
    }
    private void stopBatchTimer ()
    {
    	if (batchTimer != null)
    	{
    		batchTimer.stop();
    		batchTimer = null;
    	}
    }
    
    private void startBatchTimer ()
    {
    	stopBatchTimer();
    	batchTimer = new Timer(BATCH_TIMEOUT, this);
    	batchTimer.setRepeats(false);
    	batchTimer.start();
    }
    
	/**
	 * Runs for every timer on the Swing event thread, locking events so the size checks and clear
	 * stay consistent with adds from other threads.
	 */
	@Override
	public void actionPerformed(ActionEvent Event)
	{
		synchronized (events)
		{
            String key;

            Timer timer = (Timer)Event.getSource();

			key = pendingTimers.get(timer);
			pendingTimers.remove(timer);

            // Checked before the key is used, because the batch timer has no key.
            if (timer == batchTimer)
            {
                popup.hide();
                events.clear();
                stopBatchTimer();
            }
            else if (key.equals(ADD_EVENT_KEY) || key.equals(REMOVE_EVENT_KEY))
            {
                // A remove timer never opens the popup; only an add timer with events pending
                // does.
                if (!popup.isShowing() && (events.size() > 0) && key.equals(ADD_EVENT_KEY))
                {
                    startBatchTimer();
                    popup.show(false);
                }
                else if (popup.isShowing() && (events.size() == 0))
                {
                    popup.hide();
                    events.clear();
                }
                else if (popup.isShowing())
                {
                    startBatchTimer();
                    popup.refresh();
                }
            }
		}
	}
	private void scheduleTimer (int Delay, String Key)
	{
		Timer timer = new Timer(Delay, this);
		pendingTimers.put(timer, Key);

		timer.setRepeats(false);
		timer.start();
	}
	/**
	 * Stops any batch timer on the event thread first, so it cannot clear the list after this
	 * event is added. The add timer runs after ADD_DELAY when the popup is hidden, else after
	 * FLUSH_DELAY to refresh it (both 1000 ms).
	 */
	protected void queueEvent (NodeEvent Event)
	{
		Toolbox.invokeAndWait(new Runnable()
			{
				@Override
				public void run ()
				{
					if (batchTimer != null)
						stopBatchTimer();
				}
			});
		events.add(Event);
		if (!popup.isShowing())
			scheduleTimer(ADD_DELAY, ADD_EVENT_KEY);
		else
			scheduleTimer(FLUSH_DELAY, ADD_EVENT_KEY);
	}

	/**
	 * After 300 ms the popup is hidden if the list is now empty, otherwise refreshed.
	 */
	protected void removeEvent (NodeEvent Event)
	{
		events.remove(Event);
		scheduleTimer(REMOVE_DELAY, REMOVE_EVENT_KEY);
	}
}
