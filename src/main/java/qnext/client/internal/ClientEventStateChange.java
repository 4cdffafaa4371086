/*
 * Pairs an integer state code with a message string for a state-change event. Both values are set
 * once in the constructor and only read afterwards.
 */
package qnext.client.internal;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientEventStateChange
{
    // Private data variables.

    private int state = -1;
    private String message = null;

    // Class constructor.

    public ClientEventStateChange(int state, String message)
    {
        this.state = state;
        this.message = message;
    }

    // Retrieve the class variables.

    public int getState()
    {
        return(state);
    }

    public String getMessage()
    {
        return(message);
    }
}
