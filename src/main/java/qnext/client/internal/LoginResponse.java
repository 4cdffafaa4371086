/*
 * Holds a login reply in public fields: session and private IDs, an avatar hash, local users,
 * requested values, child and parent peer entries, stored configuration, a status message and a
 * state.
 */
package qnext.client.internal;

import java.io.Serializable;
import java.util.ArrayList;

import qnext.client.server.storage.Configuration;

// Holds a LoginRequest protocol response.

@SuppressWarnings("UnusedDeclaration")
public class LoginResponse implements Serializable
{
    // Data contained in the response.

    public int sessionID = 0;
    public int privateID = 0;
    public String avatarHash = null;
    public String localUsers = "";
    public ArrayList<String> values = null;
    public ArrayList<PeerResponse> children = null;

    public PeerResponse parent = null;

    public Configuration configurationData = null;

    public String statusMessage;
    /**
     * Because state is a boxed Integer, it stays null unless it is set, unlike the int fields,
     * which default to 0.
     */
    public Integer state;
}
