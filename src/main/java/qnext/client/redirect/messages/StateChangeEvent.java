/*
 * Event carrying a client's state change: a numeric uid, a nullable state code and a status
 * message, tagged at construction with event type 8 through the inherited setter.
 */
package qnext.client.redirect.messages;

public class StateChangeEvent extends BaseEvent {
    private int uid;

    private Integer clientState;
    private String clientStatusMessage;

    public StateChangeEvent(final int uid, final Integer clientState, final String clientStatusMessage) {
        this.uid = uid;
        this.clientState = clientState;
        this.clientStatusMessage = clientStatusMessage;
        // The type is set after the fields, so every instance built this way reports 8; none of
        // the setters here touch it.
        super.setEventType(8);
    }

    public int getUid () {
         return this.uid;
     }

    public void setUid ( final int uid){
        this.uid = uid;
    }

    public Integer getClientState () {
        return clientState;
    }

    public void setClientState ( final Integer clientState){
        this.clientState = clientState;
    }

    public String getClientStatusMessage () {
        return clientStatusMessage;
    }

    public void setClientStatusMessage ( final String clientStatusMessage){
        this.clientStatusMessage = clientStatusMessage;
    }

    /**
     * Only uid is printed, e.g. StateChangeEvent {uid:42}; the state and the message are left out.
     */
    public String toString () {
        final StringBuilder sb = new StringBuilder();
        sb.append("StateChangeEvent ");
        sb.append("{");
        sb.append("uid:").append(this.uid);
        sb.append("}");
        return sb.toString();
    }
}
