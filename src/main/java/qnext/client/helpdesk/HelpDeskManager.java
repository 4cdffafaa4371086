package qnext.client.helpdesk;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;
import java.util.logging.Level;

import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.implement.HTTPHelpDeskListener;
import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeEvent;

/**
 * Manages active help desk sessions.
 */
public final class HelpDeskManager implements HTTPHelpDeskListener {
	/**
	 * Keyed by the account name from nameFor, not by uid. All access is synchronized on this map.
	 */
	private final Hashtable<String,HelpDeskStatus> sessions = new Hashtable<String,HelpDeskStatus>();
	
	private String nameTemplate;
	private QnextServerCore context;
	
	/**
	 * Create a help desk manager.
	 * 
	 * @param context active client
	 */
	public HelpDeskManager(QnextServerCore context) {
		this.context = context;
		
		nameTemplate = context.skin.findStringTableEntry("helpdesk.name.template");
		
		// Without a help desk service no listener is added, so the account callbacks never arrive.
		if (context.getHelpDesk() != null) {
			DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Adding Help Desk account listener: " + this);
			
			context.getHelpDesk().addAccountListener(this);
		}
	}
	
	/**
	 * Build help desk account name for user.
	 * 
	 * @param uid UID of remote client
	 * @return help desk account name
	 */
	public String nameFor(int uid) {
		// With a template of "help%1", uid 42 gives "help42".
		return Toolbox.replaceAll(nameTemplate,"%1",Integer.toString(uid));
	}
	
	/* (non-Javadoc)
	 * @see qnext.client.implement.HTTPHelpDeskListener#accountCreated(java.lang.String)
	 */
	public void accountCreated(String name) {
		// Only logs. It does not change the session state.
		HelpDeskStatus status;
		
		synchronized (sessions) {
			status = sessions.get(name);
			
			if (status != null) {
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account created: " + name);
			}
		}
	}

	/* (non-Javadoc)
	 * @see qnext.client.implement.HTTPHelpDeskListener#accountRemoved(java.lang.String)
	 */
	public void accountRemoved(String name) {
		HelpDeskStatus status;
		
		synchronized (sessions) {
			status = sessions.get(name);
			
			if (status != null) {
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account removed: " + name);
				
				// Re-enters the lock already held on sessions and derives the name again from the
				// uid.
				destroySession(status.getUid());
			}
		}
	}

	/* (non-Javadoc)
	 * @see qnext.client.implement.HTTPHelpDeskListener#accountConnected(java.lang.String)
	 */
	public void accountConnected(String name) {
		HelpDeskStatus status;
		
		synchronized (sessions) {
			status = sessions.get(name);
			
			if (status != null) {
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account connected: " + name);
				
				status.setState(3);
			}
			
			// The notification is posted for every connect, including names with no tracked
			// session.
			NodeEvent e = new NodeEvent(null,0);
			
			e.setNotificationType(NodeEvent.NOTIFY_INFO);
			e.setMessage(Toolbox.replaceAll(context.skin.findStringTableEntry("mypc.event.connect"),"%1",name));
			e.setImage(Skin.findImage("Image.Notify.Event.MyPC"));
			
			context.nodeEventMonitor.refreshEvent(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see qnext.client.implement.HTTPHelpDeskListener#accountDisconnected(java.lang.String)
	 */
	public void accountDisconnected(String name) {
		HelpDeskStatus status;
		
		synchronized (sessions) {
			status = sessions.get(name);
			
			if (status != null) {
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account disconnected: " + name);
			}
			
			NodeEvent e = new NodeEvent(null,0);
			
			e.setNotificationType(NodeEvent.NOTIFY_INFO);
			e.setMessage(Toolbox.replaceAll(context.skin.findStringTableEntry("mypc.event.disconnect"),"%1",name));
			e.setImage(Skin.findImage("Image.Notify.Event.MyPC"));
			
			context.nodeEventMonitor.refreshEvent(e);
		}
	}

	/**
	 * Destroy existing sesson for user.
	 * 
	 * @param uid UID of remote user
	 */
	public void destroySession(int uid) {
		synchronized (sessions) {
			String name = nameFor(uid);
			HelpDeskStatus status = sessions.get(name);
			
			// Destroying a session that is not present does nothing.
			if (status != null) {
				sessions.remove(name);
				
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk session destroyed: " + name);
			}
		}
	}
	
	/**
	 * Get or create session for user.
	 * 
	 * @param uid UID of remote user
	 * @return help desk status for remote user
	 */
	public HelpDeskStatus getOrCreateSession(int uid,boolean control) {
		// control is only logged. An existing session is returned unchanged whatever control says.
		HelpDeskStatus status = null;
		
		synchronized (sessions) {
			// Lookup and insert happen under one lock, so two callers cannot create two entries
			// for the same uid.
			status = getSession(uid);
			
			if (status == null) {
				String name = nameFor(uid);
				
				status = new HelpDeskStatus(uid,name);
				sessions.put(name,status);
				
				DebugLoggers.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk session created: " + name + ", control=" + control);
			}
		}
		
		return status;
	}
	
	/**
	 * Get existing sesson for user.
	 * 
	 * @param uid UID of remote user
	 * @return help desk status for remote user
	 */
	public HelpDeskStatus getSession(int uid) {
		synchronized (sessions) {
			return sessions.get(nameFor(uid));
		}
	}
}
