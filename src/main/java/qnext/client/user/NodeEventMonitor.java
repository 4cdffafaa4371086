package qnext.client.user;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import javax.swing.ImageIcon;

import qnext.client.izones.GamePackage;
import qnext.client.server.QnextServerCore;

/**
 * The NodeEventMonitor class monitors system node events and dispatches them to
 * the correct handlers in a responsive and user-friendly manner.
 */
public class NodeEventMonitor implements NodeEventQueue.QueueListener {
	/**
	 * A constant that is always true, so eventRemoved always updates the state action and the
	 * tray.
	 */
	private static final boolean ENABLED = true;

	// These are the presently support node event types.
	public static final int TYPE_NONE = 0;
	/**
	 * getEventType returns these codes; TYPE_NONE is returned only for a null event.
	 */
	public static final int TYPE_GENERIC = 1;
	public static final int TYPE_INSTANT_MESSAGE = 2;
	public static final int TYPE_FILE_TRANSFER = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_AUDIO = 5;
	public static final int TYPE_GAME = 6;
	public static final int TYPE_HELPDESK = 7;
	public static final int TYPE_ONLINE = 8;
	
	// This is a reference to the QnextServerCore.
	private QnextServerCore app;

	// This is an array of currently active events.
	private ArrayList<NodeEvent> events = new ArrayList<NodeEvent>();
	
	// This is a reference to the current event.
	private NodeEvent currentEvent = null;
	
	// This is a reference to the currently active event dispatcher.
	private NodeEventDispatcher dispatcher;
	
	// ====================================================================
	// NodeEventMonitor creator and primary methods:
	// ====================================================================
	
	/**
	 * This creates the global event monitor.
	 * @param app This is the central QnextServerCore object.
	 */
	public NodeEventMonitor( QnextServerCore app ) {
		// The dispatcher is created before registering with the queue, so a callback that arrives
		// right away finds it in place.
		this.app = app;
		this.dispatcher = new NodeEventDispatcher(app);
		NodeEventQueue.setListener(this);
	}

	/**
	 * This passes a given node event to the dispatcher again.
	 * @param event This is the event to refresh.
	 *  NOTE: This method is synchronized!
	 */
	public synchronized void refreshEvent( NodeEvent event ) {
		// This goes straight to the dispatcher; it does not change eventLevel or the monitored
		// list.
		this.dispatcher.queueEvent(event);
	}
	
	/**
	 * This clears a given node event from the dispatcher.
	 * NOTE: This method is synchronized!
	 */
	public synchronized void clearEvent( NodeEvent event ) {
		this.dispatcher.removeEvent(event);
	}
	
	// ====================================================================
	// NodeEventMonitor reference management methods:
	// ====================================================================
	
	/**
	 * This method is called when an event has been added; it's used to manage
	 * system tray notification behavior and other important stuff...
	 * NOTE: This method depends on NodeEventQueue and is synchronized!
	 */
	public synchronized void eventAdded( NodeEvent event ) {
		// Increment the event reference count.
		event.eventLevel++;

		// Check the reference count against the monitored events.
		if ( this.events.contains(event) ) {
			// eventLevel is a reference count. The first add takes it to 1 and lists the event;
			// later adds only raise it. For example, two adds and one remove leave it at 1, and
			// the event stays listed.
			if ( event.eventLevel < 2 ) {
				System.err.println("ERROR: Updating an existing node event with reference count<2");
			}
		} else {
			// A new event must arrive at 0. Any other count is only reported, and because the
			// count is not 1 the event is neither listed nor dispatched.
			if ( event.eventLevel != 1 ) {
				System.err.println("ERROR: Adding a new node event with reference count==" + event.eventLevel);
			}
		}
		
		// If this is the first reference to this event then proceed.
		if ( event.eventLevel == 1 ) {
			// Add the event to this monitor.
			this.events.add(event);

			// Make sure to send the in-event state.
			if ( this.getEventCount() == 1 ) {
				// Only the change from zero to one event sets the current event, posts the state
				// action and starts the flash; later events never replace the current one here.
				this.currentEvent = event;
				
				// Post a StateAction for event detection.
				this.app.skin.performStateAction("NodeEventMonitor=true");
				
				// Start the system tray flashing.
				this.app.nativeLink.startSystemTrayFlash(this.getCurrentEventType(),this.getCurrentText());
			}
	
			// Process this new event...
			this.dispatcher.queueEvent(event);
		}
	}
	
	/**
	 * This method is called when an event has been deleted; it's used to manage
	 * system tray notification behavior and other important stuff...
	 * NOTE: This method depends on NodeEventQueue and is synchronized!
	 */
	public synchronized void eventRemoved( NodeEvent event ) {
		// Decrement the event reference count.
		event.eventLevel--;
		
		// Warn if this event isn't monitored.
		if ( !this.events.contains(event) ) {
			// This only warns; the count has already been decremented above.
			System.err.println("ERROR: Attempt to remove a nonexisting node event from the global monitor");
		}

		// The event leaves the list before the dispatcher call, so it is dropped here even if the
		// dispatcher throws.
		try {
			if ( event.eventLevel == 0 ) {
				this.events.remove(event);
				this.dispatcher.removeEvent(event);
			}
		} catch ( Exception exc ) {
			// Just ignore the event if the dispatcher has been killed.
		}
	
		// Only update the event state while the monitor is enabled.
		if ( this.ENABLED ) {
			// Now update the event state as necessary. 
			if ( this.getEventCount() == 0 ) {
				// This was the last event, so trigger the state change and stop the
				// system tray event notification.
				this.currentEvent = null;
				// currentEvent is cleared first so that getCurrentText returns the no-events
				// string for the tray.
				this.app.skin.performStateAction("NodeEventMonitor=false");
				this.app.nativeLink.endSystemTrayFlash(this.getCurrentText());
			} else {
				// There are additional events to view!
				if ( event.eventLevel == 0 ) {
					// Was this the current event?
					if ( this.currentEvent == event ) {
						// The current event moves on only once its count reaches 0; a partial
						// release keeps it current.
						this.currentEvent = this.nextUnprocessedEvent();
						this.app.nativeLink.updateSystemTrayFlash(this.getCurrentEventType(),this.getCurrentText());
					}
				}
			}
		}
	}
	
	// ====================================================================
	// NodeEventMonitor monitor methods:
	// ====================================================================
	
	/**
	 * This returns the number of node events posted to this monitor.
	 * NOTE: This method is synchronized!
	 */
	public synchronized int getEventCount() {
		// This counts distinct events, not the sum of their reference counts.
		return this.events.size();
	}

	/**
	 * This helps to format a node event message for display.
	 */
	private String formatEvent( NodeEvent event, String rootXML ) {
		// The string-table default is used when the UID is not among the account's peers.
		String peerName = this.app.skin.findStringTableEntry("event.unknown");
		PeerNode source = this.app.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(event.getUID());
		if ( source != null ) {
			peerName = source.getName();
		}
		
		String eventName = "";
		if ( event.getHandler() != null ) {
			eventName = event.getHandler().getEventName(event.getUID(),event);
		}
		
		// "%1" becomes the handler's event name (empty when there is no handler) and "%2" becomes
		// the peer name.
		String eventText = this.app.skin.findStringTableEntry(rootXML);
		eventText = Toolbox.replaceAll(eventText,"%1",eventName);
		eventText = Toolbox.replaceAll(eventText,"%2",peerName);
		
		return eventText;
	}
	
	/**
	 * This formats an incoming node event to text.  If the contained handler
	 * is valid then it will be used in the message otherwise an optional
	 * replacement string will be displayed.
	 */
	public String getEventText( NodeEvent event ) {
		String eventText;
		
		// Set the prefix text for this event (2 is hidden, 1 is an online notice).
		if ( event.getNotificationType() == NodeEvent.NOTIFY_INFO ) {
			eventText = "";
			
		} else if ( event.getNotificationType() == NodeEvent.NOTIFY_ONLINE ) {
			eventText = this.formatEvent(event,"event.online.rich");
			
		} else {
			eventText = this.formatEvent(event,"event.incoming.rich");
		}
		
		// Add the event message (if there is one).
		if ( event.getMessage() != null ) {
			eventText += event.getMessage();
		}
		
		return eventText;
	}
	
	/**
	 * This formats an incoming node event to text.  If the contained handler
	 * is valid then it will be used in the message otherwise an optional
	 * replacement string will be displayed.
	 */
	public String getIncomingText( NodeEvent event ) {
		return this.formatEvent(event,"event.incoming");
	}
	
	/**
	 * This returns the message text associated with the currently active
	 * event in the global monitor.
	 */
	public String getCurrentText() {
		// getCurrentEventType returns TYPE_NONE only for a null current event, so both tests
		// express the same condition.
		if (( this.getCurrentEventType() == TYPE_NONE ) || ( this.currentEvent == null )) {
			return this.app.skin.findStringTableEntry("event.no.qnext.events");
		} else {
			return this.getIncomingText(this.currentEvent);
		}
	}

	/**
	 * This displays a given event to the user.  It is assumed that this
	 * method is called in response to the user's wish to immediately
	 * display a given event.
	 * NOTE: This method is synchronized!
	 */
	public synchronized void displayEvent( NodeEvent event, int selectedTrayEvent ) {
		// Null events and events from peers not in the account are ignored, and the current event
		// stays unchanged.
		if ( event == null ) {
			return;
		}
		
		PeerNode source = this.app.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(event.getUID());
		if ( source == null ) {
			return;
		}
		
		// Reset the system tray for call and game events.
		int eventType = this.getCurrentEventType();
		// This checks the current event's type, which can differ from the event being displayed.
		if (( eventType == TYPE_VIDEO ) || ( eventType == TYPE_AUDIO ) || ( eventType == TYPE_GAME )) {
			this.app.nativeLink.initializeSystemTray(selectedTrayEvent,4,0,null,"");
		}
		
		// Now display this event!
		this.app.notifyNodeEvent(source,event);
		
		// If this was the current event, move on to the next one.
		if ( event == this.currentEvent ) {
			// Advancing marks the next event as processed and makes it current.
			this.currentEvent = this.nextUnprocessedEvent();
			this.app.nativeLink.updateSystemTrayFlash(this.getCurrentEventType(),this.getCurrentText());
		}
	}

	/**
	 * This displays the current node event to the user.  It is assumed that this
	 * method is called when the user wants to view the currently active node event.
	 * NOTE: This method is synchronized!
	 */
	public synchronized void displayCurrentEvent( int selectedTrayEvent ) {
		this.displayEvent(this.currentEvent,selectedTrayEvent);
	}
	
	/**
	 * This returns the event type from the given event.
	 */
	public int getEventType( NodeEvent event ) {
		// An event that is not an online notice and has no handler is reported as TYPE_GENERIC.
		if ( event == null ) {
			return TYPE_NONE;
		} else if ( event.getNotificationType() == NodeEvent.NOTIFY_ONLINE ) {
			return TYPE_ONLINE;
		} else if ( event.getHandler() == null ) {
			return TYPE_GENERIC;
		} else if ( event.getHandler().getName().equalsIgnoreCase("Game Event") ) {
			return TYPE_GAME;
		} else if ( event.getHandler().getName().equalsIgnoreCase("HelpDesk Event") ) {
			return TYPE_HELPDESK;
		} else if ( event.getHandler().getName().equalsIgnoreCase("Instant Message") ) {
			return TYPE_INSTANT_MESSAGE;
		} else if ( event.getHandler().getName().equalsIgnoreCase("File Transfer") ) {
			return TYPE_FILE_TRANSFER;
		} else if ( event.getHandler().getName().equalsIgnoreCase("Video Conference") ) {
			// A video conference whose command is neither audio nor video falls through to
			// TYPE_GENERIC.
			if ( event.getHandler().getPerformCommand(event.getUID(),event).equalsIgnoreCase("perform.audio") ) {
				return TYPE_AUDIO;
			} else if ( event.getHandler().getPerformCommand(event.getUID(),event).equalsIgnoreCase("perform.video") ) {
				return TYPE_VIDEO;
			}
		}
		return TYPE_GENERIC;		
	}
	
	/**
	 * This returns the event type of the currently active event.
	 * NOTE: This method is synchronized!
	 */
	public synchronized int getCurrentEventType() {
		return this.getEventType(this.currentEvent);
	}
	
	/**
	 * This returns true if the input event requires an alert to be fired off.  This
	 * happens for online notifications and when a file offer is received.
	 */
	public boolean isAlertEvent( NodeEvent event ) {
		// Unlike getEventType, a missing handler is allowed here.
		if ( 	( event != null) && (
				( event.getNotificationType() == NodeEvent.NOTIFY_ONLINE ) ||
				(( event.getHandler() != null ) && ( event.getHandler().getName().equalsIgnoreCase("File Transfer") )) ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * This returns the image for this event's handler.
	 */
	public ImageIcon getEventIcon( NodeEvent event ) {
		// An image set on the event always wins over the handler-based icons.
		if (( event != null ) && ( event.getImage() != null )) {
			return event.getImage();
		} else if (( event != null ) && ( event.getHandler() != null )) {
			if ( event.getHandler().getName().equalsIgnoreCase("Game Event") ) {
				// Game data that is not a GamePackage, or has an unlisted id, gets the generic
				// games icon.
				if ( event.getData() instanceof GamePackage ) {
					GamePackage data = (GamePackage)event.getData();
					if ( data.id.equals("PLCHESSSRV") ) {
						return Skin.findImage("Image.Notify.Event.Chess");
					} else if ( data.id.equals("PLCHECKSRV") ) {
						return Skin.findImage("Image.Notify.Event.Checkers");
					} else if ( data.id.equals("PLBACKGAMMONSRV") ) {
						return Skin.findImage("Image.Notify.Event.Backgammon");
					} else if ( data.id.equals("PLGOSRV") ) {
						return Skin.findImage("Image.Notify.Event.Go");
					} else if ( data.id.equals("PLPOKERSRV") ) {
						return Skin.findImage("Image.Notify.Event.Poker");
					}
				}
				return Skin.findImage("Image.Notify.Event.Games");
			} else if ( event.getHandler().getName().equalsIgnoreCase("HelpDesk Event") ) {
				return Skin.findImage("Image.Notify.Event.MyPC");
			} else if ( event.getHandler().getName().equalsIgnoreCase("Instant Message") ) {
				return Skin.findImage("Image.Notify.Event.IM");
			} else if ( event.getHandler().getName().equalsIgnoreCase("File Transfer") ) {
				return Skin.findImage("Image.Notify.Event.Files");
			} else if ( event.getHandler().getName().equalsIgnoreCase("Video Conference") ) {
				if ( event.getHandler().getPerformCommand(event.getUID(),event).equalsIgnoreCase("perform.video") ) {
					return Skin.findImage("Image.Notify.Event.Video");
				} else if ( event.getHandler().getPerformCommand(event.getUID(),event).equalsIgnoreCase("perform.audio") ) {
					return Skin.findImage("Image.Notify.Event.Audio");
				}
			}
		}
		// Null events, unknown handlers and unmatched video commands all get this default icon.
		return Skin.findImage("Image.Notify.Event.Qnext");
	}
	
	/**
	 * This returns the next unprocessed event in this monitor.  It is possible
	 * to properly process events with this method as long as only one event is
	 * being detected at any one time.  Under ideal conditions, the logic
	 * followed by this method is adequate to maintain properly dispatched
	 * events to the user.
	 * NOTE: This method is synchronized!
	 */
	public synchronized NodeEvent nextUnprocessedEvent() {
		// This works round-robin over the list. It takes the first event whose processed flag is
		// clear, sets the flag and makes that event current. If every event is flagged, all flags
		// are cleared and the search restarts at the head. For example, with A and B both flagged
		// it returns A.
		NodeEvent tempEvent = null;
		for ( int i=0 ; i < this.getEventCount() ; i++ ) {
			tempEvent = this.events.get(i);
			if ( !tempEvent.getGlobalEventProcessed() ) {
				break;
			}
		}
		
		// tempEvent is null only when the list is empty. The recursion below ends because after
		// the flags are cleared the first event is unflagged.
		if ( tempEvent == null ) {
			// There are no more events to check!
			return null;
		} else if ( tempEvent.getGlobalEventProcessed() ) {
			// Reset the global event processed flags for each event.
			for ( int i=0 ; i < this.getEventCount() ; i++ ) {
				this.events.get(i).setGlobalEventProcessed(false);
			}
			// Return the next unprocessed event.
			return this.nextUnprocessedEvent();
		} else {
			this.currentEvent = tempEvent;
			this.currentEvent.setGlobalEventProcessed(true);
			return this.currentEvent;
		}
	}
}
