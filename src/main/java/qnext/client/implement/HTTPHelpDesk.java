package qnext.client.implement;

import java.net.Socket;

/**
 * Each peer client implements this HTTPHelpDesk class to interact with the
 * server when account creation and connection is required.
 *
 */

@SuppressWarnings({"UnusedDeclaration"})
public interface HTTPHelpDesk
{
    // The error codes are negative and distinct. Give any new code its own unused negative value
    // so it can't be mistaken for these three.
    public static final int ERROR_SERVICE_NOT_STARTED = -1;
    public static final int ERROR_HELPDESK_NOT_AVAILABLE = -2;
    public static final int ERROR_ACCOUNT_EXISTS = -3;

    public int registerTemporaryAccount(String username, String password, boolean secure);
    public boolean accountExists(String username);
    public boolean disconnectAccount(String username);
    // Both calls report their outcome as a boolean rather than throwing.
    public boolean addAccountListener(HTTPHelpDeskListener l);
    public boolean removeAccountListener(HTTPHelpDeskListener l);
    public boolean isHelpDeskEnabled();
    public boolean isWebAccessEnabled();
    public boolean attachAccountSocket(String username, int type, Socket socket);
}
