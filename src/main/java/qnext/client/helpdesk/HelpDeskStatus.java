package qnext.client.helpdesk;

/**
 * Represents a current HelpDesk invitation to a user.
 * Contains the uid which this invitation was
 * directed to and the current state of the invitation.
 */
public final class HelpDeskStatus {

	public static final int STATE_IDLE = 0;
	public static final int STATE_OFFERED = 1;
	public static final int STATE_ACCEPTED = 2;
	public static final int STATE_DECLINED = 3;
	
	private int state = STATE_IDLE;
	private int uid;
	private String label;
	
		
    protected HelpDeskStatus(int uid, String label) {
        this.uid = uid;
        this.label = label;
	}

    
    public int getState(){
    	return state;
    }
    
    protected void setState(int state){
    	this.state = state;
    }
    
    public String getLabel(){
    	return label;
    }
    
    protected void setLabel(String label){
    	this.label = label;
    }
    
    public int getUid(){
        return uid;
    }
}
