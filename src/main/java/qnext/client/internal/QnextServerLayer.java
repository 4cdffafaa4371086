package qnext.client.internal;

import java.util.ArrayList;
import java.util.List;

import qnext.client.server.storage.Configuration;
import qnext.protocol.AccountSearchRequest;

/**
 * Controlled access to the Qnext Server.  This interface is
 * NOT meant for external use.  This is what we use to do internal
 * communication with the Qnext Server with classes internal to
 * the client SDK.
 */

public interface QnextServerLayer
{

    /**
     * The length of the username field used by the server.
     */

    public static final int LENGTH_USERNAME = 50;

    /**
     * The length of the password field used by the server.
     */

    public static final int LENGTH_PASSWORD = 50;

    /**
     * The length of the first name field used by the server.
     */

    public static final int LENGTH_FIRSTNAME = 64;

    /**
     * The length of the last name field used by the server.
     */

    public static final int LENGTH_LASTNAME = 64;

    /**
     * The length of the middle name field used by the server.
     */

    public static final int LENGTH_MIDDLENAME = 64;

    /**
     * The length of the email field used by the server.
     */

    public static final int LENGTH_EMAIL = 255;

    /**
     * The length of the country field used by the server.
     */

    public static final int LENGTH_COUNTRY = 64;

    /**
     * The length of the city field used by the server.
     */

    public static final int LENGTH_CITY = 64;

    /**
     * The length of the state field used by the server.
     */

    public static final int LENGTH_STATE = 64;

    /**
     * The length of the address field used by the server.
     */

    public static final int LENGTH_ADDRESS = 255;

    /**
     * The length of the code field used by the server.
     */

    public static final int LENGTH_CODE = 32;

    /**
     * The length of the home phone number field used by the server.
     */

    public static final int LENGTH_HOME = 64;

    /**
     * The length of the business phone number field used by the server.
     */

    public static final int LENGTH_BUSINESS = 64;

    /**
     * The length of the fax phone number field used by the server.
     */

    public static final int LENGTH_FAX = 64;

    /**
     * The length of the cell phone number field used by the server.
     */

    public static final int LENGTH_CELL = 64;

    /**
     * The following are used with the accountUpdate() request to
     * let the server know what is being updated.
     */

    public static final int UPDATE_USERNAME    = 0;
    /**
     * UPDATE_ codes run 0 to 17 without gaps and are the accountValues indexes for accountUpdate. Text
     * fields with a LENGTH_ constant are limited by it on the server, for example 255 characters
     * for UPDATE_EMAIL or UPDATE_ADDRESS.
     */
    public static final int UPDATE_PASSWORD    = 1;
    public static final int UPDATE_FIRSTNAME   = 2;
    public static final int UPDATE_LASTNAME    = 3;
    public static final int UPDATE_MIDDLENAME  = 4;
    public static final int UPDATE_EMAIL       = 5;
    /**
     * Gender, birthdate and share-email have no matching LENGTH_ constant.
     */
    public static final int UPDATE_GENDER      = 6;
    public static final int UPDATE_BIRTHDATE   = 7;
    public static final int UPDATE_COUNTRY     = 8;
    public static final int UPDATE_CITY        = 9;
    public static final int UPDATE_STATE       = 10;
    public static final int UPDATE_ADDRESS     = 11;
    public static final int UPDATE_CODE        = 12;
    public static final int UPDATE_HOME        = 13;
    public static final int UPDATE_BUSINESS    = 14;
    public static final int UPDATE_FAX         = 15;
    public static final int UPDATE_CELL        = 16;
    /**
     * This is the last code, and UPDATE_COUNT must stay exactly one above it.
     */
    public static final int UPDATE_SHAREEMAIL  = 17;

    /**
     * One past the highest code, 17 + 1 = 18, so it can size an array indexed by field id or bound
     * a loop over all fields. Adding an UPDATE_ code means raising this value too.
     */
    public static final int UPDATE_COUNT       = 18;

    /**
     * Use these with the submitFeedback() method to let
     * the server know what type of feedback we are submitting.
     */

    public static final int FEEDBACK_BUG = 1;
    /**
     * Feedback types start at 1, not 0 as the UPDATE_ codes do, so 0 is not a valid type for
     * submitFeedback.
     */
    public static final int FEEDBACK_COMMENT = 2;
    public static final int FEEDBACK_REQUEST = 3;

    /**
     * The triggers that email notifications use for various events.
     */

    public static final String EMAIL_TRIGGER_CHAT = "CLIENT_EMAIL_CHAT";
    /**
     * The string value is what names the trigger. Keep the text unchanged even when renaming the
     * constant.
     */
    public static final String EMAIL_TRIGGER_INVITE = "CLIENT_EMAIL_INVITE";

    /**
     * The levels define the access level of the proxies.
     */

    public static final int PROXY_NORMAL = 0;
    /**
     * The normal (0) and super (1) levels are the two proxy list kinds.
     */
    public static final int PROXY_SUPER = 1;

    /**
     * Set the active server.
     *
     * @param server  The URL of the server or IP address.
     */

    public void setServer(String server);

    /**
     * Read the active server.
     *
     * @return The URL of the server.
     */

    public String getServer();

    /**
     * Set the resource manager. This is used to locate resources for the client.
     *
     * @param manager  The resource manager object.
     */

    public void setResourceManager(ResourceManager manager);

    /**
     * Set the OEM that will provide the services to the end use peers.
     *
     * @param oemID  The OEM definition.
     */

    public void setOemID(int oemID);

    /**
     * Gets the OEM that is providing the services to the end use peers.
     *
     * @return  The OEM definition.
     */

    public int getOemID();

    /**
     * Enables/disables debug statements.
     *
     * @param debug  Whether debug messages are printed or not.
     */

    public void setDebug(boolean debug);

    /**
     * Whether we are operating in offline mode or online mode.
     *
     * @return  True if in offline mode.  False otherwise.
     */

    public boolean isOffline();

    /**
     * Retrieve a set of class definitions for the client that are
     * missing.
     *
     * @param jar  The jar the class CRCs are wanted for.
     *
     * @param version  The version of the jar.
     *
     * @return  A ServerResponse containing the result.
     */

    public ServerResponse getClassCRCBlock(String jar, String version);

    /**
     * Let the server know that we are now logged into the server and we are active.
     *
     * @param uid  The UID of the user.
     *
     * @param password  The password of the user.
     *
     * @param connectLevel  The connect flags of the client.
     *
     * @param uvKeys  The keys of the user values to return.
     *
     * @param port  The TCP port of the client.
     *
     * @param startedFromMainClass  True if the callback thread and resource provider should start.
     *
     * @return  A ServerResponse containing the session information for the user.
     */

    public ServerResponse accountLogin(int uid, String password, int connectLevel, ArrayList<String> uvKeys, int port, boolean startedFromMainClass);

    /**
     * Let the server know that the user has logged out.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The session ID of the user.
     *
     * @param privateId  The private session ID.
     *
     * @return  A ServerResponse containing the result.
     */

    public ServerResponse accountLogout(int uid, int sessionId, int privateId);

    /**
     * Registers a new username.
     *
     * @param loginName  The new username of the user being registered.
     *
     * @param password  The password of the user.
     *
     * @return The ServerResponse object for validating the results of the call.
     */

    public ServerResponse accountRegister(String loginName, String password);

    /**
     * Registers a new child account.
     *
     * @param childUserName  The name of the child to be registered.
     *
     * @param childEmail  The email of the child.
     *
     * @param parentUserId  The UID of the parent user.
     *
     * @param md5Password  The password in MD5 format.
     *
     * @return The ServerResponse object for validating the results of the call.
     */

    public ServerResponse childAccountRegister(String childUserName, String childEmail, int parentUserId, String md5Password);

    /**
     * Verifies a UID and sessionID.
     *
     * @param uid  The UID of the user.
     *
     * @param reportedIp  The address reported for the user.
     *
     * @param sessionId  The session ID of the user.
     *
     * @return  A ServerResponse with the result of the validation.
     */

    public ServerResponse userValidate(int uid, String reportedIp, int sessionId);

    /**
     * Check a list of UIDs for redirection.
     *
     * @param uids  The list of UID's to be checked for redirection.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse userRedirect(ArrayList<Integer> uids);

    /**
     * Set the proxies used for peer to peer communication.
     *
     * @param uid  The UID we are passing to the server.
     *
     * @param sessionId  The sessionId.
     *
     * @param privateId  The private session ID.
     *
     * @param proxies  The list of proxy values we are passing to the server.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse proxySet(int uid, int sessionId, int privateId, List proxies);

    /**
     * Retrieve the name of the user by UID.
     *
     * @param uid  The UID to perform the find with.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse userName(int uid);

    /**
     * Get the list of versions.
     *
     * @return  A ServerResponse with the list of versions.
     */

    public ServerResponse versionList();

    /**
     * Request to download a binary object from the server.
     *
     * @param uri  The uri of the binary object.
     *
     * @param reporter  The listener for the download.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse updateRequest(String uri, URLByteListener reporter);

    /**
     * Search for a user in the system based on account attributes.
     *
     * @param searchRequests  The definition of the search terms.
     *
     * @param partialSearch  True if it should find a matching record and False if it should
     *                        find an exact record.
     *
     * @return  A ServerResponse with the results.
     */

    public ServerResponse userSearch(AccountSearchRequest[] searchRequests, boolean partialSearch);

    /**
     * Update a single piece of information relating to the account.
     *
     * @param uid  The UID of the account that should be updated.
     *
     * @param sessionId  The sessionId of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param accountValues  The account values, indexed by the UPDATE_ definitions.
     *
     * @return  A ServerResponse with the result of the update.
     */

    public ServerResponse accountUpdate(int uid, int sessionId, int privateId, String[] accountValues);

    /**
     * Submit feedback to the server.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The sessionId of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param environment  The system information of the client.
     *
     * @param feedback  The body of the feedback.
     *
     * @param debugText  The debug log text.
     *
     * @param type  The type of the feedback being submitted, one of the FEEDBACK_ definitions.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse submitFeedback(int uid, int sessionId, int privateId, String environment, String feedback, String debugText, int type);

    /**
     * Validate the use of a web session.
     *
     * @param webKey  The web key.
     *
     * @param oemId  The OEM ID.
     *
     * @param uid  The UID.
     *
     * @param userSessionId  The web user session ID.
     *
     * @return  A ServerResponse with the result of the validation.
     */
    public ServerResponse webSessionValidate(String webKey, int oemId, int uid, int userSessionId);

    /**
     * Retrieve the URL list.
     *
     * @return  A ServerResponse with the list.
     */

    public ServerResponse urlList();

    /**
     * Ask the server whether a proxy is required.
     *
     * @param port  The port to test.
     *
     * @param expectedId  The ID expected back through the port.
     *
     * @return  A ServerResponse with the result.
     */
    public ServerResponse proxyRequired(int port, String expectedId);

    /**
     * Sets the values for the user account.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The session ID of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param keys  The names of the values.
     *
     * @param values  The values being saved to the server.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse setUserValues(int uid, int sessionId, int privateId, ArrayList<String> keys, ArrayList<String> values);

    /**
     * Sets the server data for the user to be stored and retrieved later.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The user session ID.
     *
     * @param privateId  The private session ID.
     *
     * @param configuration  The configuration data.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse setServerStorageData(int uid, int sessionId, int privateId, Configuration configuration);

    /**
     * Sends an email from one user to another.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The sessionId of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param userName  The name of the originator.
     *
     * @param userAddress  The email address of the originator.
     *
     * @param friendName  The name of the contact we are sending this information to.
     *
     * @param friendAddress  The email address of the contact.
     *
     * @param message  The body of the email.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse tellFriend(int uid, int sessionId, int privateId, String userName, String userAddress, String friendName, String friendAddress, String message);

    /**
     * Send the email for a zone invitation.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The sessionId of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param name  The name of the invited contact.
     *
     * @param email  The email address of the invited contact.
     *
     * @param message  The message to be added to the email.
     *
     * @param zoneUrl  The Url of the zone.
     *
     * @param zone  The name of the zone.
     *
     * @param service  The name of the service.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse sendZoneInvite(int uid, int sessionId, int privateId, String name, String email, String message, String zoneUrl, String zone, String service);

    /**
     * Send a chat email.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The sessionId of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param fromName  The name of the originator.
     *
     * @param toEmail  The email address of the receiver.
     *
     * @param body  The body of the email.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse sendEmailChat(int uid, int sessionId, int privateId, String fromName, String toEmail,  String body);

    /**
     * Retrieve the contacts of an email account.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The sessionId of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param service  The email service to query.
     *
     * @param login  The login for the query.
     *
     * @param password  The password for the query.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse retrieveEmailContacts(int uid, int sessionId, int privateId, String service, String login, String password);

    /**
     * Request proxies from the server.
     *
     * @param uid  The UID of the user.
     *
     * @param sessionId  The session ID of the user.
     *
     * @param privateId  The private session ID.
     *
     * @param count  The number of proxies requested.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse getProxies(int uid, int sessionId, int privateId, int count);

    /**
     * Set the callback that receives advertisements.
     *
     * @param advertiseCallback  The callback to use.
     */

    public void setAdvertisementCallback(AdvertiseCallback advertiseCallback);

    /**
     * Register resources with the server.
     *
     * @param uid  The requester's UID.
     *
     * @param sessionId  The user session ID.
     *
     * @param type  The resource type.
     *
     * @param data  The list of resource descriptors.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse registerResource(int uid, int sessionId, int type, String password, List<ResourceDescriptor> data);

    /**
     * Find the owner of a resource.
     *
     * @param uid  The requester's UID.
     *
     * @param sessionId  The user session ID.
     *
     * @param type  The resource type.
     *
     * @param globalId  The global resource ID.
     *
     * @param limit  The number of resource to return.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse locateResource(int uid, int sessionId, int type, String password, int globalId, int limit);

    /**
     * Remove resources from the server.
     *
     * @param uid  The requester's UID.
     *
     * @param sessionId  The user session ID.
     *
     * @param type  The resource type.
     *
     * @param resources  The list of resources to be removed.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse unregisterResource(int uid, int sessionId, int type, String password, List<Integer> resources);

    /**
     * Search for resources.
     *
     * @param uid  The requester's UID.
     *
     * @param sessionId  The user session ID.
     *
     * @param type  The resource type.
     *
     * @param resourceSearch  The set of search terms along with a search method.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse searchResource(int uid, int sessionId, int type, String password, ResourceSearchDescriptor resourceSearch);


    /**
     * Add a server event listener.
     *
     * @param listener  The listener to add.
     *
     * @return  The result of the operation.
     */

    public boolean addServerEventListener(ServerEventListener listener);

    /**
     * Remove a listener that was previously added.
     *
     * @param listener  The listener to remove.
     *
     * @return  The result of the operation.
     */

    public boolean removeServerEventListener(ServerEventListener listener);

    /**
     * Post a ClientEvent.
     *
     * @param clientEvent  The event to post.
     */

    public void postClientEvent(ClientEvent clientEvent);

    /**
     * Request a shutdown.
     *
     * @param uid  The UID of the user.
     *
     * @param securityKey  The security key of the request.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse shutdownSelf(int uid, String securityKey);

    /**
     * Retrieve the translated languages.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse getTranslatedLanguages();

    /**
     * Get a language set for a given language.
     *
     * @param country  The country of the language to retrieve.
     *
     * @param language  The language to retrieve.
     *
     * @return  A ServerResponse with the result.
     */

    public ServerResponse getLangauge(String country, String language);

    /**
     * Get the avatar for a given user.
     *
     * @param targetUID  The target UID.
     *
     * @return  Returns the avatar for this UID.
     */

    public ServerResponse getAvatar(Integer targetUID);

}
