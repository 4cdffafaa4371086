package qnext.client.implement;

/**
 * The result is an int code rather than a pass/fail boolean, so callers must compare it against
 * codes.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface HTTPAuthenticate
{
    /**
     * Verify that the user of the specified identifier and request are valid for this
     * peer.
     *
     * @param identifier  The service identifier being requested by the user.
     * @param key  The key passed via the web request.
     * @return A code describing the result of the authentication.
     */

    public int serverAuthenticationRequest(String identifier, String key);
}
