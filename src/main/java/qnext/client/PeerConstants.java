/*
 * Collects named constants: feature switches, server host names, file and jar manifest attribute
 * names, debug tokens, negative user and protocol identifiers, zone identifiers, connection
 * message ids, bit flags and limits. Apart from DEBUG_TOKEN_LIST, every field is a compile-time
 * constant. A few are derived from others, such as PEERLINK_UDPPORT, MAX_TOTAL_SEARCH and the
 * handshake strings, so changing the base value moves them too. The compiler copies such constants
 * into each class that reads them, so a changed value reaches only the classes recompiled
 * afterwards.
 */
package qnext.client;

public class PeerConstants
{
	// default options
	public static final boolean BETA = true;
	public static final boolean SECURITY_DISABLED = false;
	public static final boolean ECHO_SYS_DEBUG = true;
    public static final boolean ECHO_ERR_DEBUG = true;
	public static final int SOCKETS_SAFE_TIMEOUT = 5000;
	public static final boolean ENCRYPT_STREAM = false;
	/**
	 * Audio is ranked one step above video, 7 against 6.
	 */
	public static final int REALTIME_AUDIO_PRIORITY = 7;
	public static final int REALTIME_VIDEO_PRIORITY = 6;
	public static final boolean USE_UDP_TCP_BRIDGE = false;
    public static final String REDIRECT_SERVER = "https://redirect.peerhub.example/hub/redirect";
	public static final String STAGING_SERVER = 
		"https://redirect2.stagehub.example/hub/redirect";
	public static final String REDIRECT_DNS_SERVER = "peerhub.example";
	public static final String STAGING_DNS_SERVER = "stagehub.example";

	// Tabbed view
	public static final String GROUP_GENERAL_DISPLAY = "contacts.general";
	public static final String GROUP_GENERAL = "General";
	public static final String HTTP_WRAPPER = "QNLIVE.HTTP_WRAPPER";
	public static final String HTTP_JAVA_WRAPPER = "QNLIVE.JAVA_HTTP_WRAPPER";
	public static final String LIVE_DESKTOP = "QNLIVE.DESKTOP";
	public static final String LIVE_WELCOME = "QNLIVE.WELCOME";
	public static final String LIVE_CONTENT = "QNLIVE.CONTENT";
	public static final String LIVE_README = "QNLIVE.README";
	
	// Node Names
	public static final String PEERNODE_VIDEO = "Video Conference";
	public static final String PEERNODE_TRANSFER = "File Transfer";
	public static final String PEERNODE_MESSAGE = "Instant Message";
	public static final String PEERNODE_GAME = "Game Event";
	public static final String PEERNODE_HELPDESK = "HelpDesk Event";
	
	// Client Option(s)
	public static final String COMMON_DIALOG_JAR = "services/commondialogs.jar";
	/**
	 * The resource path uses '/' separators, the form that jar entry and class loader resource
	 * names take, unlike the dotted package prefixes ExternalClassLoader matches.
	 */
	public static final String COMMON_DIALOG_RESOURCE = "com/zalrelix/common/dialog";

	// Server Option(s)
	/**
	 * <p> configuration version check </p>
	 */	
	public static final int CONFIG_VERSION = 1001;
	/**
	 * <p> number of sequential pulse failures before
	 * the global pulse method catches an exception.</p>
	 */
	public static final int PULSE_FAIL_COUNT = 20;
	/**
	 * <p> Default OEM id </p>
	 */
	public static final int DEFAULT_OEM = 1000;
	/**
	 * <p> Connection listening server backlog </p>
	 */
	public static final int BACKLOG = 100;
	/**
	 * <p> Default skin used if failed to obtain from peer zone </p>
	 */
	public static final String DEFAULT_SKIN = "brockton";
	/**
	 * <p> Name of server jar file </p>
	 */
	public static final String MAIN_JAR = "qnext.jar";
	/**
	 * <p> Resources emoticon path </p>
	 */
	public static final String EMOTICON_PATH = "resources/emoticons/";
	/**
	 * <p> Name of emoticon jar file </p>
	 */
	public static final String EMOTICON_JAR = "emoticon.jar";
	/**
	 * <p> Resources theme </p>
	 */
	public static final String THEME_PATH = "resources/themes/";
	/**
	 * <p> Resources theme jar name </p>
	 */
	public static final String THEME_JAR = "theme";
	/**
	 * <p> Resources theme static tag </p>
	 */
	public static final String THEME_TAG = "theme.static";

	// Global HTTP cache options
	public static final long CACHE_LIMIT = (long)800 * 1048576;
	/**
	 * 86400000 is 24 * 60 * 60 * 1000, one day in milliseconds. 30 * 86400000 = 2,592,000,000
	 * exceeds Integer.MAX_VALUE of 2,147,483,647, so the long cast on the first factor is
	 * required; as an int product it would wrap to -1,702,967,296. The CACHE_LIMIT product above,
	 * 800 * 1048576 = 838,860,800, would fit an int either way.
	 */
	public static final long CACHE_EXPIRE = (long)30 * 86400000;
	/**
	 * 180 * 86400000 = 15,552,000,000, six times CACHE_EXPIRE, which is again representable only
	 * because the first factor is cast to long.
	 */
	public static final long COVER_CACHE_EXPIRE = (long)180 * 86400000;

	// MIME Encoding Types
    public static final String UTF_8 = "utf-8";
    public static final String UTF_16 = "utf-16";
    public static final String ISO_8859_1 = "iso-8859-1";
	/**
	 * Java charset lookup ignores case, so "UTF-16" names the same charset as UTF_16 above; this
	 * value is also appended to both handshake strings further down.
	 */
	public static final String BASE_ENCODING = "UTF-16";
	
	// Collection Set Names
	public static final String ACCOUNT_SET_FRIENDS = "Account.Friends";
	public static final String ACCOUNT_SET_BANS = "Account.Bans";

	// Special Files
	public static final String CONFIG_FILE = "config.xml";
	/**
	 * Both derived file names keep CONFIG_FILE's base name with a .bak or .new suffix.
	 */
	public static final String CONFIG_BACKUP = "config.xml.bak";
	public static final String CONFIG_TEMP = "config.xml.new";
	public static final String SECURITY_FILE = "security.xml";
	public static final String PROXY_FILE = "proxy.xml";
	public static final String REDETECT_FILE = "redetect";

	// Jar Manifests
	public static final String JAR_VERSION = "Jar-Version";
	public static final String JAR_UNPACK = "Unpack-Directory";
	public static final String JAR_UPDATE = "Update-Modified";
	public static final String JAR_REDETECT = "Redetect";
	public static final String JAR_UPDATE_ONLY = "Update-Only";
	/**
	 * Matches the standard Main-Class attribute that java.util.jar defines as
	 * Attributes.Name.MAIN_CLASS.
	 */
	public static final String JAR_MAIN_CLASS = "Main-Class";					
	public static final String JAR_ENCODE_CONTROL = "Encode-Control";
	public static final String JAR_IGNORE_SIZE = "Ignore-Size";
	/**
	 * ExternalClassLoader reads this main attribute, along with JAR_VERSION, and splits it on
	 * commas into extra package prefixes whose classes it then defines from its own jar.
	 */
	public static final String JAR_PACKAGE_INCLUDE = "Package-Include";

	// IP Array Indexes
	public static final int REPORTED_IP_INDEX = 0;
	/**
	 * These index a two-element IP array: slot 0 for the reported address and slot 1 for the
	 * detected one.
	 */
	public static final int DETECTED_IP_INDEX = 1;

	// Debug Tokens
	public static final String ACCOUNT_DEBUG_TOKEN = "account";
	public static final String SPELL_DEBUG_TOKEN = "spell";
	public static final String UDP_DEBUG_TOKEN = "udp";
	public static final String BROADCAST_DEBUG_TOKEN = "broadcast";
	public static final String SEARCH_DEBUG_TOKEN = "search";
	public static final String AUDIO_DEBUG_TOKEN = "audio";
	public static final String SERVER_LOG_TOKEN = "log";
	public static final String HTTP_DEBUG_TOKEN = "http";
	public static final String CACHE_DEBUG_TOKEN = "cache";
	public static final String THREADPOOL_DEBUG_TOKEN = "threadpool";
	public static final String PORT_DEBUG_TOKEN = "port";
	public static final String FTAPI_DEBUG_TOKEN = "ftapi";
	/**
	 * When the host has this token, ExternalClassLoader.markServerVersion prints each jar's
	 * server-version and full-permission state.
	 */
	public static final String SECURITY_DEBUG_TOKEN = "security";
	public static final String URL_DEBUG_TOKEN = "url";
	public static final String PROTOCOL_DEBUG_TOKEN = "protocol";

	// Additional Client Debug Tokens
	public static final String SERVICE_DEBUG_TOKEN = "service";
	/**
	 * DEBUG_TOKEN_LIST below holds all twenty token constants of this class, these five included,
	 * so a loop over it covers every token; a new token reaches such loops only if it is also
	 * added to the list.
	 */
	public static final String STREAMING_DEBUG_TOKEN = "streaming";
	public static final String CRC_DEBUG_TOKEN = "crc";
	public static final String CODEBASE_DEBUG_TOKEN = "codebase";
	public static final String CODESTREAM_DEBUG_TOKEN = "codestream";

	// Server Debug Tokens
	public static final String[] DEBUG_TOKEN_LIST = { ACCOUNT_DEBUG_TOKEN, SPELL_DEBUG_TOKEN, UDP_DEBUG_TOKEN, BROADCAST_DEBUG_TOKEN, SEARCH_DEBUG_TOKEN, 
		AUDIO_DEBUG_TOKEN, SERVER_LOG_TOKEN, HTTP_DEBUG_TOKEN, CACHE_DEBUG_TOKEN, THREADPOOL_DEBUG_TOKEN, PORT_DEBUG_TOKEN, SERVICE_DEBUG_TOKEN, STREAMING_DEBUG_TOKEN, 
		CRC_DEBUG_TOKEN, FTAPI_DEBUG_TOKEN, CODEBASE_DEBUG_TOKEN, CODESTREAM_DEBUG_TOKEN, SECURITY_DEBUG_TOKEN, URL_DEBUG_TOKEN, PROTOCOL_DEBUG_TOKEN };

	// skin frame preload
	public static final boolean SKINFRAME_PRELOAD = false;

	public static final int LISTENER_SLICE = 600;
	
	// User Zone Identifiers
	public static final int UID_WORLD = -100;
	/**
	 * User zone identifiers run consecutively from -100 down to -111, above the protocol
	 * identifiers that start at -200.
	 */
	public static final int UID_BROWSER_ALL = -101;
	public static final int UID_PEER_ALL = -102;
	public static final int UID_PEER_GROUP = -103;
	public static final int UID_PEER_ONLINE = -104;
	public static final int UID_PEER_ANONYMOUS = -105;
	public static final int UID_PEER_KNOWN = -106;
	public static final int UID_PROTOCOLS = -107;
	public static final int UID_PROXIES = -108;
	public static final int UID_LIMBO = -109;
	public static final int UID_QNEXT = -110;
	public static final int UID_EMAILS = -111;

	// User List versions
	public static final int USERLIST_VERSION = 101;
	public static final int BANLIST_VERSION = 101;
	public static final int USERLIST_FIRSTGROUP_VERSION = 100;
	
	// Protocol identifiers
	public static final int UID_PROTOCOL_BASE = -200;
	/**
	 * Protocol identifiers descend in separate bands, -200, -1000, -99000 and -100000, none
	 * overlapping the -100 to -111 user zone range.
	 */
	public static final int UID_PROTOCOL_USERBASE = -1000;
	public static final int UID_PROTOCOL_EMAIL_ACCOUNT = -99000;
	public static final int UID_PROTOCOL_EMAIL = -100000;

	// Zone Identifiers
	public static final int ZONEID_LIMBO = 0;
	public static final int ZONEID_KNOWNPEERS = 1;
	public static final int ZONEID_UNKNOWNPEERS = 2;
	/**
	 * ZONEID_USER equals USER_ZONE_ID_START, both 100, which leaves ids 3 to 99 unassigned in this
	 * class between the fixed zones and user zones.
	 */
	public static final int ZONEID_USER = 100;

	// Standard Ports
	public static final int WEB_PORT_CLEAR = 80;
	public static final int WEB_PORT_SSL = 443;
	public static final int PEERLINK_PORT = 5235;
	/**
	 * Derived as 5235 + 2 = 5237, so moving PEERLINK_PORT moves the UDP port with it.
	 */
	public static final int PEERLINK_UDPPORT = PEERLINK_PORT + 2;

	// UDP/Streaming Settings
	public static final int UDP_RECEIVE_TIMEOUT = 3500;
	public static final int TRIGGER_TIMEOUT = 7000;
	public static final int INITIATE_TIMEOUT = 12000;
	public static final boolean USER_LAYOUT_GRID = false;
	public static final int VIDEO_PORTBLOCK = 4;

	// ping and initiate port options
	public static final int PING_RESOLUTION = 5000;
	public static final int PING_ITERATE = 12;
	public static final int PONG_TOLERANCE = 180000;
	public static final int INITIATE_RESOLUTION = 300;
	public static final int INITIATE_ITERATE = 60;

	public static final int REFRESH_IP_RESOLUTION = 5400;

	// Interaction options
	public static final int MAX_SYSTEM_DATA_LENGTH = 2048;
	public static final int CONNECT_ATTEMPTS = 3;
	public static final int DUPCONNECT_ATTEMPTS = 3;
	// Access bits
	public static final int ACCESSIBLE_VERSION = 1;
	/**
	 * Each access value is a distinct power of two from 1 through 32, so states combine with |;
	 * e.g. ACCESSIBLE_VERSION | ACCESSIBLE_LOGON is 5.
	 */
	public static final int ACCESSIBLE_CONNECTION = 2;
	public static final int ACCESSIBLE_LOGON = 4;
	public static final int ACCESSIBLE_GENERAL = 8;
	public static final int ACCESSIBLE_CONNECTING = 16;
	public static final int ACCESSIBLE_VERSION_DONE = 32;
	/**
	 * 0xFFFFFFFF is the int -1 with all 32 bits set, so ANDing it with any combination of the bits
	 * above returns that combination unchanged.
	 */
	public static final int ACCESSIBLE_ALL = 0xFFFFFFFF;

	public static final int USER_ZONE_ID_START = 100;
	public static final int ERROR_ZONE_ID_START = 10000;

	// Search options
	public static final int MAX_SEARCH_HITS = 30;
	public static final int MAX_PROPOGATE_SEARCH = 75;
	/**
	 * 75 * 3 = 225, so raising the propagation limit raises the total limit threefold.
	 */
	public static final int MAX_TOTAL_SEARCH = MAX_PROPOGATE_SEARCH * 3;
	public static final long SEARCH_TIMEOUT_MAX = 60000;
	/**
	 * 60000 / 3 = 20000, so the minimum follows any change to the maximum.
	 */
	public static final long SEARCH_TIMEOUT_MIN = SEARCH_TIMEOUT_MAX / 3;
	public static final long SEARCH_TIMEOUT_DEC = 6000;
	public static final int SEARCH_MAX_DEPTH = 5;

	// Default Encryption settings
	public static final int ENCRYPT_STRENGTH = 192;
	
	// Miscellaneous Constants
	public static final String RAW_LOCAL_HOST = "127.0.0.1";
	public static final int MAX_NONPERSIST_CONNECTS = 12;
	public static final int MAX_ZONENAME_LENGTH = 32;

	// overall runtime protocol
	public static final int PEER_WRAP_VERSION = 1001;

	// BeginConnect handshake strings

	public static final String BCS_INITIATOR = "QN-I:" + BASE_ENCODING;
	/**
	 * Both resolve at compile time to "QN-I:UTF-16" and "QN-R:UTF-16", differ only in the letter
	 * before the colon, and both change with BASE_ENCODING.
	 */
	public static final String BCS_RESPONDER = "QN-R:" + BASE_ENCODING;

	// PeerConnection message types
	public static final int BCI_LOW = 0;		// Lowest message id
	/**
	 * Message ids 0 through 44 are assigned without gaps below; BCI_LOW and BCI_INITIATOR both
	 * equal 0, so the lowest id is itself a message.
	 */
	public static final int BCI_INITIATOR = 0;
	public static final int BCI_RESPONDER = 1;
	public static final int BCI_PING = 2;
	public static final int BCI_PONG = 3;
	public static final int BCI_IDENTIFY = 4;
	public static final int BCI_REQUEST_NAME = 5;
	public static final int BCI_NAME = 6;
	public static final int BCI_ZONES = 7;
	public static final int BCI_PROXY_REQUEST = 8;
	public static final int BCI_PROXY_RESPONSE = 9;
	public static final int BCI_PROXY_CONNECT = 10;
	public static final int BCI_CONNECT_REQUEST = 11;
	public static final int BCI_CONNECT_RESPONSE = 12;
	public static final int BCI_PROXY_SERVER = 13;
	public static final int BCI_PROXY_CLIENT = 14;
	public static final int BCI_ZONE_TRANSFER = 15;
	public static final int BCI_SERVICE_TRANSFER = 16;
	public static final int BCI_RESYNC = 17;
	public static final int BCI_CONNECT_FAILURE = 18;
	public static final int BCI_UDP_TRANSFER = 19;
	public static final int BCI_HTTP_TRANSFER = 20;

	public static final int BCI_KEY_INITIATE = 21;
	public static final int BCI_KEY_EXCHANGE = 22;
	public static final int BCI_PROXY_DENIED = 23;
	public static final int BCI_NEW_PEER = 24;
	public static final int BCI_NEW_PEER_PROXY = 25;
	public static final int BCI_ZONE_SYNOPSIS = 26;
	public static final int BCI_ZONE_SYNOPSIS_DATA = 27;
	public static final int BCI_ZONE_LIST_CHANGE = 28;

	public static final int BCI_USER_STATE = 29;
	public static final int BCI_LOCAL_PROXY = 30;
	public static final int BCI_ECHO_IN_VISITORS = 31;

	public static final int BCI_USER_SYNOPSIS = 32; // send login status
	public static final int BCI_USER_SYNOPSIS_DATA = 33; // send to one visitor
	public static final int BCI_ZONE_POPULATION = 34; // send population count

	public static final int BCI_PROXY_MESSAGE = 35; // forced proxy message
	public static final int BCI_PROXY_MESSAGE_FAILED = 36; // unsend proxy message
	public static final int BCI_PROXY_MESSAGE_DISPATCHED = 37; // did send proxy
																// message

	public static final int BCI_PROXY_MESSAGE_REQUEST = 38; // Special request
															// for public key
															// over proxy

	public static final int BCI_PROXY_REFRESH_IP = 39; // found the correct ip
														// to reach user
	public static final int BCI_PROXY_MESSAGE_REVERSE = 40; // partner may be
															// reacheable
															// through reverse
															// connect
	
	public static final int BCI_PROXY_IPSET = 41; // save this ipset

	public static final int BCI_UID_BANNED = 42; // the remote source had banned
													// the uid

	public static final int BCI_PROXY_ON_DEMAND_FAILED = 43;
	public static final int BCI_KNOWN_PROXY_ON_DEMAND_FAILED = 44;
	
	/**
	 * Ids 45 to 99 remain free within the BCI_LOW to BCI_HIGH range.
	 */
	public static final int BCI_HIGH = 99; // Max message id
	
	/**
	 * BZI ids 101 to 106 lie above BCI_HIGH, so a comparison with 99 separates them from every BCI
	 * message id.
	 */
	public static final int BZI_ZONE_PROFILE = 101;
	public static final int BZI_ZONE_DESCRIPTION = 102;
	public static final int BZI_CLIENT_TRANSFER = 103;
	public static final int BZI_CLIENT_CLASS = 104;
	public static final int BZI_LOAD_CLASS = 105;
	public static final int BZI_LOAD_RESOURCE = 106;
	
	// Sounds
	public static final String SOUND_NOTIFY = "notify";
	public static final String SOUND_ERROR = "error";
	public static final String SOUND_QUESTION = "question";

	// System Options
	public static final boolean SORT_MASTER_NODES = true;
	public static final String PERFORM = "perform";
	public static final String PROPERTIES = "properties";
	public static final String SHOW = "show";

	public static final String EMPTY_IP = "0.0.0.0";
	/**
	 * NULL_IP is EMPTY_IP with "-0" appended; OFFLINE_IP is NULL_IP twice joined by a colon, and
	 * PROXY_OFFLINE_IP is OFFLINE_IP with a leading colon.
	 */
	public static final String NULL_IP = "0.0.0.0-0";
	public static final String OFFLINE_IP = "0.0.0.0-0:0.0.0.0-0";
	public static final String PROXY_OFFLINE_IP = ":0.0.0.0-0:0.0.0.0-0";

	// peer client URLs
	public static final String URL_SKIN_CHOOSER = "URLSC";
	public static final String URL_DICTIONARY = "URLDC";
	public static final String URL_SERVER_NEWS = "URLSU";
	public static final String URL_CONTENTS = "URLQC";
	public static final String URL_README = "URLRM";
	public static final String URL_QNEXT = "URLQN";
	public static final String URL_AD = "URLSA";
	public static final String URL_UNKNOWN = "URLUK";
	public static final String URL_UPDATE = "URLUP";
	public static final String URL_FIREWALL = "URLFW";
	public static final String URL_WELCOME = "URLWL";
	public static final String URL_PUBLIC = "URLPB";
	public static final String URL_PASSWORD = "URLPW";
	public static final String URL_PRIVACY = "URLPR";
	public static final String URL_BRAND_TOP = "URLBT";
	public static final String URL_BRAND_BOTTOM = "URLBB";

	public static final int CONNECT_PROXY_REQUIRED = 1;
    /**
     * 2 | 4 = 6 masks the two restricting bits, so flags & CONNECT_OUT_CAPABILITIES gives FULL
     * (0), RESTRICTED (2), NONE (4) or 6 when both are set. CONNECT_PROXY_REQUIRED (1) lies
     * outside the mask and can be set alongside them.
     */
    public static final int CONNECT_OUT_CAPABILITIES = 2 | 4;
    public static final int CONNECT_OUT_FULL = 0;
    public static final int CONNECT_OUT_RESTRICTED = 2;
    public static final int CONNECT_OUT_NONE = 4;
    public static final int MAX_PEER_PROXIES = 20;
    public static final int FLASH_TIME = 1500;
    public static final int EVENT_FLASH_TIME = 660;

	// self protocols
	public static final int QNEXT_PROTOCOL_ID = 0;
	public static final int EMAIL_PROTOCOL_ID = 446;
	public static final int UNKNOWN_PROTOCOL_ID = 500;

	// animation options
	public static final boolean ANIMATE_COMPONENTS = true;
	public static final String LAYOUT_PATH = "resources/layouts";
	public static final String LAYOUT_CORE = "layout_core.jar";
	
	// Service identifiers
	public static final String SID_PHOTO = "PLPHTSRV";
	public static final String SID_MUSIC = "PLJBSRV";
	public static final String SID_FILE = "PLFTSRV";	
	public static final String SID_CHESS = "PLCHESSSRV";
	public static final String SID_CHECKERS = "PLCHECKSRV";
	public static final String SID_BACKGAMMON = "PLBACKGAMMONSRV";
	public static final String SID_POKER = "PLPOKERSRV";
	public static final String SID_GO = "PLGOSRV";

	// Client identifiers
	public static final String CID_PHOTO = "PLPHTCLNT";
	/**
	 * The client identifiers mirror the service identifiers above with CLNT in place of SRV, e.g.
	 * SID_MUSIC "PLJBSRV" and CID_MUSIC "PLJBCLNT".
	 */
	public static final String CID_MUSIC = "PLJBCLNT";
	public static final String CID_FILE = "PLFTCLNT";
	public static final String CID_CHESS = "PLCHESSCLNT";
	public static final String CID_CHECKERS = "PLCHECKCLNT";
	public static final String CID_BACKGAMMON = "PLBACKGAMMONCLNT";
	public static final String CID_POKER = "PLPOKERCLNT";
	public static final String CID_GO = "PLGOCLNT";

	public static final String DEFAULT_SUBSKIN = "deep space";

	public static final String VISITOR_GROUP = "EIM_Visitors_";

	public static final int MAX_GROUP_NAME = 50;
	/**
	 * MAX_NODE_NAME matches MAX_ZONENAME_LENGTH at 32, while group names may run to 50.
	 */
	public static final int MAX_NODE_NAME = 32;
}
