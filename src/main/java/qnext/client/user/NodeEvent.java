package qnext.client.user;

import javax.swing.ImageIcon;

import qnext.client.implement.PeerNodeMenu;

/**
 * Event queued on a peer node. A null handler is allowed; such an event carries only a
 * notification type.
 */
public final class NodeEvent {
  public static final int NOTIFY_NONE    = 0; // no notify is necessary
  public static final int NOTIFY_ONLINE  = 1;
  public static final int NOTIFY_INFO    = 2;
  
  // handler for the event
  private PeerNodeMenu handler;
  // optional data to include with the event
  private Object data;
  // unique ID to distinguish between all events
  private int uid = 0;
  // need to make sure the events aren't fired twice
  private boolean processed = false;
  protected int    eventLevel = 0;
  private   int    flags = 0;
  private   boolean eventProcessed = false;
  private String message; // message to display to the user
  // used if this doesn't point to an actual handler
  private int notificationType = NOTIFY_NONE;
  private ImageIcon image = null;
  private boolean globalEventProcessed = false;
  
  /**
   * data and message may be null; uid is stored as given and never checked for uniqueness.
   */
  public NodeEvent( PeerNodeMenu handler, Object data, int uid, String message ) {
    this.handler = handler;
    this.data = data;
    this.uid = uid;
    this.message = message;
  }

  public NodeEvent( PeerNodeMenu handler, Object data, int uid ) {
    this( handler, data, uid, null );
  }

  public NodeEvent( PeerNodeMenu handler, int uid ) {
    this( handler, null, uid, null );
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append( "NodeEvent: \n" );
    buf.append( "\tUID : " + uid + "\n" );
    // Calls getName() on the handler when one is set; a null handler prints as null.
    buf.append( "\t" + "Handler: " + ( handler == null ? null : handler.getName() ) + "\n" );
    // Prints eventProcessed, which is a separate flag from the one set by setProcessed.
    buf.append( "\t" + "Processed: " + eventProcessed + "\n" );
    buf.append( "\t" + "Data: " + data + "\n" );
    buf.append( "\t" + "Message: " + message );
    return buf.toString();
  }

  /**
   * Any type other than NOTIFY_NONE counts, including values outside the three constants.
   */
  public boolean isNotification() {
    return notificationType != NOTIFY_NONE;
  }

  public int getNotificationType() {
    return notificationType;
  }
  public void setNotificationType( int type ) {
    notificationType = type;
  }

  public PeerNodeMenu getHandler() {
    return handler;
  }

  public void setMessage( String message ) {
    this.message = message;
  }
  
  public String getMessage() {
    return message;
  }

  /**
   * gets the optional object passed into this event
   */
  public Object getData() {
    return data;
  }
  
  /**
   * returns the unique ID of this event - must be unique to a node event
   */
  public int getUID() {
    return uid;
  }
  
  /**
   * Independent of eventProcessed and globalEventProcessed; setting one leaves the others
   * unchanged.
   */
  public void setProcessed( boolean processed ) {
    this.processed = processed;
  }
  
  public boolean getProcessed() {
    return processed;
  }

  protected void setEventProcessed( boolean processed ) {
    this.eventProcessed = processed;
  }
  
  public boolean getEventProcessed() {
    return eventProcessed;
  }

  protected int getFlags() {
    return flags ;
  }

  protected void setFlags( int flags ) {
    this.flags = flags;
  }
  
  protected void setGlobalEventProcessed( boolean processed ) {
    this.globalEventProcessed = processed;
  }
  
  public boolean getGlobalEventProcessed() {
    return globalEventProcessed;
  }
  public ImageIcon getImage() {
    return image;
  }
  public void setImage( ImageIcon image ) {
    this.image = image;
  }

  
} // end NodeEvent class
