/*
 * Reads the client's XML configuration file and builds the account data model from it. load reads
 * the file, removes control characters and U+FFFD, re-encodes the text as UTF-8 and hands the
 * bytes to a Parser along with tokenNames; the parser then calls startElement, characters and
 * endElement as it walks the elements. startElement creates the object an element stands for,
 * characters writes values into whichever object the enclosing element path selects, and
 * endElement attaches the finished object to its owner and clears the field. All three callbacks
 * share the instance fields below, so each object can only be filled while its element is open,
 * and a too-old version aborts the parse through a SAXException.
 */
package qnext.client;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;
import com.zalrelix.utility.FileTools;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.xml.sax.SAXException;

import qnext.protocol.DataRecord;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.LogCategory;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.implement.PeerService;
import qnext.client.contacts.EmailAccountDialog;
import qnext.client.contacts.EmailContactSync;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerEntry;
import qnext.client.user.Zone;
import qnext.client.user.EmailPeerNode;
import qnext.client.user.Account;
import qnext.client.user.ServiceInstance;
import qnext.client.user.PeerThreadList;
import qnext.client.user.AccountSource;

/**
 *  
 *  Data model loader for config.xml
 */

public class ConfigurationLoader extends SAXHandler {
    
	/**
	 * Stack of parent nodes for the account being read. A new list is made when accounts/account
	 * opens. known, anonymous and known/group push onto it, and their ends pop it. The last entry
	 * is the parent a closing peer or known group is attached to. It is set to null when the
	 * account closes.
	 */
	private ArrayList<PeerNode> peerNodes=null;
		
    /**
     * Account manager taken from serverCore in load. Each finished Account is added here, and
     * qnext/accounts/active sets its selection.
     */
    private PeerThreadList registry=null;
    /**
     * Account built between the start and end of accounts/account. Most characters branches write
     * into it, so values at those paths outside an open account would dereference null.
     */
    private Account root=null;
    /**
     * Peer or group node currently being filled. At the end of a peer or known group it is
     * replaced by the parent from peerNodes, so later name or zone values go to the container
     * again.
     */
    private PeerNode pnode=null;
    /**
     * Zone created only for account/zones/zone. It is kept through its services and invitations
     * and dropped at its end.
     */
    private Zone zone=null;
    /**
     * Service created for zone/services/service and bound to the open zone when it is constructed.
     */
    private ServiceInstance service=null;
    private QnextServerCore serverCore=null;
    /**
     * Anchor rectangle of the open service. It starts at 0,0,100,100, the anchor children
     * overwrite single fields, and it is handed to the service when the anchor ends.
     */
    private Rectangle anchor=null;
    /**
     * true between the start and end of peers. It decides whether a closing peer is attached to a
     * parent node.
     */
    private boolean inPeers=false;
    /**
     * true between the start and end of banned. While set, every closing peer is also recorded as
     * a ban.
     */
    private boolean inBanned=false;
    /**
     * Menu name and data waiting to be applied. applyMenuData uses them only once both are
     * non-null, and then clears them.
     */
    private String pendingMenuKey=null;
    private String pendingMenuData=null;    
    /**
     * Rectangle for the open bounds element. It starts at -1,-1 with zero size, so any of x, y, w
     * or h that is missing keeps that value.
     */
    private Rectangle bounds=null;
    
    /**
     * Email account created for emails/account. It receives that account's settings, groups and
     * found-contact lists until the element ends.
     */
    private AccountSource group=null;
    /**
     * Email node created for emails/account/group/node. Its email and zone children fill it.
     */
    private EmailPeerNode emailPeerNode=null;
    /**
     * Contacts collected from visible/node in the current emails account. The list is applied and
     * emptied when that account ends.
     */
    private List<DataRecord> visibleEmails=new ArrayList<DataRecord>();             
    /**
     * Contacts collected from hidden/node in the current emails account. Like visibleEmails, it is
     * emptied at the end of each emails account.
     */
    private List<DataRecord> hiddenEmails=new ArrayList<DataRecord>();             
    /**
     * Username and email of the visible or hidden node being read. Both go back to empty after
     * every node element ends.
     */
    private String nodeEmail=""; 
    private String nodeName="";
    /**
     * Time and reason of the ban being read. They are used when the enclosing peer ends under
     * banned, then reset to 0 and null.
     */
    private long banTime=0; 
    private String banReason=null;    

    /**
     * Version read from qnext/version. It stays at 1000 when that element is absent, so
     * checkVersion compares 1000 in that case.
     */
    private int version=1000;
    /**
     * Set by checkVersion just before it throws. load uses it to skip printing the stack trace for
     * that case.
     */
    private boolean outOfDate=false;
    
    /**
     * Name and data of the open http/application. They are stored on the account only if both were
     * read.
     */
    private String key=null;
    private String data=null;
    
    /**
     * Name and data of the open extension/live. Like key and data, the pair is applied only when
     * both are present.
     */
    private String appkey=null;
    private String appdata=null;    
    
    /**
     * Fields of the open external/mapping. The client child fills communityPath, subscriber fills
     * serverPath, egroup fills serverProtected and zone fills serverPort.
     */
    private String communityPath;
    private String serverPath;
    private int serverPort;
    private boolean serverProtected;
    
    /**
     * Code and time of the invitation being read. They are added to the open zone when the invite
     * ends.
     */
    private String redirInviteCode;
    private long redirInviteTime;
    
    /** whether or not a qnext token was seen for this version of the document */
    private boolean qnextToken = false;
    
    /** Inverse of the production flag read from the configuration file */
    private boolean isProduction = false;

    /**
     * Element codes compared in the callbacks and in tokenPath. Each value is also the index of
     * that element's name in tokenNames.
     */
    private static final int QNEXT  = 0;
    private static final int SERVER = 1;
    private static final int ACCOUNTS = 2;
    private static final int ACCOUNT = 3;
    private static final int NAME = 4;
    private static final int UID = 5;
    private static final int PEERS = 6;
    private static final int GROUP = 7;
    private static final int PEER = 8;
    private static final int ACTIVE = 9;
    private static final int ZONES = 10;
    private static final int ZONE = 11;
    private static final int SERVICES = 12;
    private static final int SERVICE = 13;
    private static final int ANCHOR = 14;
    private static final int DATA = 15;
    private static final int WIDTH = 16;
    private static final int HEIGHT = 17;
    private static final int PROXY_USE = 18;
    private static final int PROXY_ACT = 19;
    private static final int KNOWN = 20;
    private static final int ANONYMOUS = 21;
    private static final int VALIDATED = 22;
    private static final int X = 23;
    private static final int Y = 24;
    private static final int W = 25;
    private static final int H = 26;
    private static final int TOP = 27;
    private static final int LEFT = 28;
    private static final int FORMAT = 29;
    private static final int DETECTION = 30;
    private static final int TRIGGER = 31;
    private static final int START = 32;
    private static final int VALUE = 33;
    private static final int LENGTH = 34;
    private static final int END = 35;
    private static final int PLAY = 36;
    private static final int STREAM = 37;
    private static final int BUFFER = 38;
    private static final int BANNED = 39;
    private static final int DND = 40;
    private static final int TCP = 41;
    private static final int MENU_NODE = 42;
    private static final int SKIN = 43;
    private static final int PROXY = 44;
    private static final int HOST = 45;
    private static final int PORT = 46;
    private static final int AUTHENTICATE = 47;
    private static final int USERNAME = 48;
    private static final int PASSWORD = 49;
    private static final int BOUNDS = 50;
    private static final int MAIN = 51;
    private static final int LIVE = 52;
    private static final int LAYOUT = 53;
    private static final int ALWAYS_ON_TOP = 54;
    private static final int ADVERTISEMENT = 55;
    private static final int CONTENT = 56;
    private static final int DESCRIPTION = 57;
    private static final int KEYWORDS = 58;
    private static final int OSKIN = 59;
    private static final int SKIN_TEST = 60;
    private static final int UDP = 61;
    private static final int DEBUG = 62;   
    private static final int TOKEN = 63;
    private static final int HTTP = 64;
    private static final int APPLICATION = 65;
    private static final int SDATA = 66;
    private static final int DICTIONARY = 67;
    private static final int LNETMASK = 68;
    private static final int ENETMASK = 69;
    private static final int OEM = 70;
    private static final int OPTIONS = 71;
    private static final int CLOSE = 72;
    private static final int SHOW = 73;
    private static final int ACTION = 74;
    private static final int WARN = 75;
    private static final int NODE = 76;
    private static final int BANDWIDTH = 77;
    private static final int THROTTLE = 78;
    private static final int BPS = 79;
    private static final int LOCAL = 80;
    private static final int EXTERNAL = 81;
    private static final int VERSION = 82;
    private static final int STATE = 83;
    private static final int SOCKS = 84;
    private static final int WIZARD = 85;
    private static final int STATUS = 86;
    private static final int MESSAGE = 87;
    private static final int AVAILABLE = 88;
    private static final int AWAY = 89;
    private static final int NA = 90;
    private static final int BUSY = 91;
    private static final int BRB = 92;
    private static final int LINK = 93;
    private static final int HILITE = 94;
    private static final int SORT = 95;
    private static final int IDLE = 96;
    private static final int EXTENSION = 97;
    private static final int CONTACTS = 98;
    private static final int DISPLAY = 99;
    private static final int ZONE_UID = 100;
    private static final int COLLAPSE = 101;
    private static final int HASH = 102;
    private static final int EMAIL = 103;
    private static final int MAPPING = 104;
    private static final int CLIENT = 105;
    private static final int SUBSCRIBER = 106;
    private static final int INVITATIONS = 107;
    private static final int INVITE = 108;
    private static final int ID = 109;
    private static final int TIME = 110;
    private static final int GUIDE = 111;
    private static final int WEBSHARE = 112;
    private static final int THEME = 113;
    private static final int FILE = 114;
    private static final int MODE = 115;
    private static final int STATIC = 116;
    private static final int EMOTICONS = 117;
    private static final int HISTORY = 118;
    private static final int DETAILS = 119;
    private static final int OFFLINE = 120;
    private static final int NONIM = 121;
    private static final int BAN = 122;
    private static final int PROTOCOL = 123;
    private static final int REASON = 124;
    private static final int GROUPS = 125;
    private static final int SPLITTER = 126;
    private static final int EMPTY = 127;
    private static final int PRODUCTION = 128;
    private static final int SUBSKIN = 129;
    private static final int CONTAINERS = 130;
    private static final int TOOLTIPS = 131;
    private static final int EGROUP = 132;
    private static final int EIM = 133;
    private static final int QAP = 134;
    private static final int EUP = 135;
    private static final int NOTIFY = 136;
    private static final int EMAILS = 137;
    private static final int AUTOSYNC = 138;
    private static final int NEW_VISIBLE = 139;
    private static final int HIDDEN = 140;
    private static final int VISIBLE = 141;
    private static final int FORCED = 142;
    
    /**
     * Handed to the Parser in load together with this handler.
     */
    private String[] tokenNames={"qnext"  
                          ,"server" 
                          ,"accounts" 
                          ,"account" 
                          ,"name" 
                          ,"uid" 
                          ,"peers" 
                          ,"group" 
                          ,"peer" 
                          ,"active" 
                          ,"zones" 
                          ,"zone" 
                          ,"services" 
                          ,"service" 
                          ,"anchor" 
                          ,"data" 
                          ,"width" 
                          ,"height" 
                          ,"proxyuse" 
                          ,"proxyact" 
                          ,"known" 
                          ,"anonymous" 
                          ,"validated" 
                          ,"x" 
                          ,"y" 
                          ,"w" 
                          ,"h" 
                          ,"top" 
                          ,"left" 
                          ,"format" 
                          ,"detection" 
                          ,"trigger" 
                          ,"start" 
                          ,"value" 
                          ,"length" 
                          ,"end" 
                          ,"play" 
                          ,"stream" 
                          ,"buffer" 
                          ,"banned" 
                          ,"dnd" 
                          ,"tcp" 
                          ,"menunode" 
                          ,"skin" 
                          ,"proxy" 
                          ,"host" 
                          ,"port" 
                          ,"authenticate" 
                          ,"username" 
                          ,"password" 
                          ,"bounds" 
                          ,"main" 
                          ,"live" 
                          ,"layout" 
                          ,"alwaysontop" 
                          ,"advertisement" 
                          ,"content" 
                          ,"description" 
                          ,"keywords" 
                          ,"oskin" 
                          ,"skintest" 
                          ,"udp" 
                          ,"debug" 
                          ,"token" 
                          ,"http" 
                          ,"application" 
                          ,"sdata" 
                          ,"dictionary" 
                          ,"lnetmask" 
                          ,"enetmask" 
                          ,"oem" 
                          ,"options" 
                          ,"close" 
                          ,"show" 
                          ,"action" 
                          ,"warn" 
                          ,"node" 
                          ,"bandwidth" 
                          ,"throttle" 
                          ,"bps" 
                          ,"local" 
                          ,"external" 
                          ,"version" 
                          ,"state" 
                          ,"socks" 
                          ,"wizard" 
                          ,"status" 
                          ,"message" 
                          ,"available" 
                          ,"away" 
                          ,"na" 
                          ,"busy" 
                          ,"brb" 
                          ,"link" 
                          ,"hilite" 
                          ,"sort" 
                          ,"idle" 
                          ,"extension" 
                          ,"contacts" 
                          ,"display" 
                          ,"zoneuid" 
                          ,"collapse" 
                          ,"hash" 
                          ,"email" 
                          ,"mapping" 
                          ,"client" 
                          ,"subscriber" 
                          ,"invitations" 
                          ,"invite" 
                          ,"id" 
                          ,"time" 
                          ,"guide" 
                          ,"webshare" 
                          ,"theme" 
                          ,"file" 
                          ,"mode" 
                          ,"static" 
                          ,"emoticons" 
                          ,"history" 
                          ,"details" 
                          ,"offline" 
                          ,"nonim" 
                          ,"ban" 
                          ,"protocol" 
                          ,"reason" 
                          ,"groups" 
                          ,"splitter" 
                          ,"empty" 
                          ,"production" 
                          ,"subskin" 
                          ,"containers" 
                          ,"tooltips" 
                          ,"egroup" 
                          ,"eim" 
                          ,"qap" 
                          ,"eup" 
                          ,"notify" 
                          ,"emails" 
                          ,"autosync" 
                          ,"newVisible" 
                          ,"hidden" 
                          ,"visible"
                          ,"forced"
                          };


    /**
     * Creates the parser, sets up the parsing table, and then starts
     * the parsing.
     * 
     * @param filename filename of config file
     * @param serverCore reference to the QnextServerCore.
     * 
     * @return true if successfully loaded, false otherwise.
     */
    public boolean load(String filename, QnextServerCore serverCore) {
    	
    	// Start time for the elapsed-time message logged in the finally block.
    	long bt=System.currentTimeMillis();
    	
        try {            
            // The parser is given this handler and the name table. It calls back into
            // startElement, characters and endElement.
            Parser parser = new Parser(this,tokenNames);
            
            // Both fields must be set before parsing, because startElement and characters build
            // objects from serverCore and registry.
            this.serverCore=serverCore;
            this.registry=serverCore.getAccountManager();
    
            // The whole file is read into memory and decoded as UTF-8. Byte sequences that are not
            // valid UTF-8 come out as U+FFFD.
            String text = new String(FileTools.readFile(filename),"utf-8");
            // \p{Cntrl} matches code points 0 to 31 and 127, which includes tab, CR and LF. For
            // example, "<a>\n\t<b>" becomes "<a><b>", so line breaks inside values are removed
            // too.
            text = text.replaceAll("\\p{Cntrl}","");
			                        
            // strip U+FFFD replacement characters left by broken encodings
			byte[] replacementChar = { (byte) 0xEF, (byte) 0xBF, (byte) 0xBD };
    		// UTF-8 is a standard charset of every Java runtime, so this call decodes the three
    		// bytes without throwing.
    		try	{			    
    			text = text.replace(new String(replacementChar,"utf-8"),"");
    		} catch (UnsupportedEncodingException e) {
    			//Should not happen
    		}
            
            // The parser gets the cleaned text re-encoded as UTF-8, not the raw bytes of the file.
            byte[] stream=text.getBytes("utf-8");
            
            // Parsing runs synchronously through the callbacks. A SAXException from checkVersion
            // stops it at the version or oem element.
            parser.parse(stream);

        } catch(IOException ex) {
        			// A read or parse I/O failure makes load report false after printing the
        			// trace.
        			ex.printStackTrace();
        			return false;
        } catch(SAXException ex) {
        	// An outdated version is reported only through the false result and isVersionOutdated,
        	// with no stack trace. Any other SAXException is printed.
        	if (!isVersionOutdated()) {
    			ex.printStackTrace();           		
        	}
        	
        	// Accounts whose element closed before the exception were already added to registry,
        	// so a false result can leave part of the model loaded.
        	return false;
        } finally {
        	// This runs on success and on failure, before either return takes effect, so the
        	// warning and timing are always logged. A parse aborted before the root element also
        	// logs the missing-token warning.
        	if(!qnextToken) {
        		DebugLoggers.getLogger( LogCategory.GENERAL ).log( Level.WARNING,
        				"Configuration file did not contain a qnext token" );
        	}
        	
        	// et minus bt gives the wall-clock milliseconds spent reading, cleaning and parsing.
        	long et=System.currentTimeMillis();
        	DebugLoggers.getLogger( LogCategory.GENERAL ).log( Level.INFO,
        		"Parsing configuration XML required: "+(et-bt)+" ms" );
        }
        // true only when parse returned normally. A NumberFormatException from a bad numeric value
        // is not caught here and leaves load after the finally block runs.
        return true;
    }   
    
    /**
	 * @return Returns the versionOutdated.
	 */
	public boolean isVersionOutdated() {
		// Becomes true only in checkVersion, right before the exception that ends the parse.
		return outOfDate;
	}

    /**
     * This is called when the parse reaches a valid opening token.
     * Makes a note of certain tokens in order to provide context for
     * the correct way to process subsequent data values.
     * 
     * @param code indicating type of token it was.
     */
    @Override
    public void startElement( int code ) throws SAXException {   
        // Only elements that need a new object, a flag or a reset act here. All other codes fall
        // through to default.
        switch( code ){

        case QNEXT:
            // Lets load warn in its finally block when the root element never appeared.
            qnextToken = true;
            break;
            
        case ACCOUNT:            	            	
            // Each account gets a new Account and a new parent stack. An account under emails
            // instead creates an email account on root, so emails must sit inside an open
            // accounts/account.
            if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT } ) ) {
                root=new Account(registry);                                                                
                peerNodes=new ArrayList<PeerNode>();
            } else if ( tokenPath( new int[]{ EMAILS, ACCOUNT } ) ) {
            	group=root.getEmailAccounts().createAccount("","");
            }
            break;
            
        case PEERS:
            // Cleared again at the end of peers.
            inPeers=true;
            break;
        case ZONE:            	
            if ( tokenPath( new int[]{ ACCOUNT, ZONES, ZONE } ) ) {
                // A zone element under a peer, mapping or group does not create a Zone. Those zone
                // elements only carry ids read in characters.
                zone=new Zone(serverCore);
            }
            break;
        case SERVICE:            	
            if ( tokenPath( new int[]{ ZONE, SERVICES, SERVICE } ) ) {
                // The service gets the zone that is open at this moment. That is why services are
                // read inside their zone.
                service=new ServiceInstance(serverCore,zone);
            }
            break;
        case ANCHOR:                
            // Defaults apply whenever an anchor element lacks some of its x, y, w or h children.
            anchor=new Rectangle(0,0,100,100);
            break;
            
        case GROUP:     
            
            // -103 is the UID that marks a group node
            if ( tokenPath( new int[]{ KNOWN, GROUP } ) ) {
            	// Pushed onto peerNodes, so peers inside this group take it as their parent when
            	// they end.
            	pnode=new PeerNode(root.getPeers(), "", PeerConstants.UID_PEER_GROUP, 6);
            	peerNodes.add(pnode);
            } else if ( tokenPath( new int[]{ EMAILS, ACCOUNT, GROUP } ) ) {
            	// An email group is not pushed. Its members are attached to it directly when each
            	// node element starts.
            	pnode=new PeerNode(root.getPeers(), "", PeerConstants.UID_PEER_GROUP, 6);
            }
            
            break;
            
        case PEER:
            // Every peer starts as a PeerNodeClient. The pending menu pair is cleared so menu
            // values from an earlier peer cannot be applied to this one.
            pnode=new PeerNodeClient(root.getPeers(), "", 0, 22);
            pendingMenuKey=null;
            pendingMenuData=null;
            break;

        case KNOWN:            	
            // Pushes the account's friends node as the parent for the known entries that follow.
            peerNodes.add(root.getPeers().getFriendsNode());
            break;
            
        case ANONYMOUS:            	
            // Pushes the anonymous node, the node that anonymous zone ids are written to.
            peerNodes.add(root.getPeers().getAnonymousNode());
            break;
            
        case BANNED:            	
            // Cleared again at the end of banned.
            inBanned=true;
            break;
            
        case BOUNDS:
            // Every bounds element starts from the same defaults, whether it sits under main,
            // collapse or zone.
            bounds=new Rectangle(-1,-1,0,0);
            break;
            
        case LIVE:
            if ( tokenPath( new int[]{ EXTENSION, LIVE } ) ) {
                // Resets the pair so a live element with only a name or only data is not mixed
                // with values from an earlier one.
                appkey=null;
                appdata=null;    
            }
            break;

        case APPLICATION:
        	if ( tokenPath( new int[]{ HTTP, APPLICATION } ) ) {
                // Resets the pair for the same reason as the extension pair above.
                key=null;
                data=null;    
            }            
            break;

        case NODE:
            if ( tokenPath( new int[]{ EMAILS, ACCOUNT, GROUP, NODE } ) ) {
            	// The node is created static and attached at once to pnode. On this path pnode is
            	// the group opened by emails/account/group.
            	emailPeerNode=new EmailPeerNode(root.getPeers(), "", PeerNode.ALLOWPEERZONESHARE);
            	emailPeerNode.setStatic(true);
            	root.getPeers().addChild(pnode, emailPeerNode);
            }
            break;

        case EMOTICONS:
        	if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, EMOTICONS } ) ) {
        		// The emoticon list is reset before its file is read, so values from an earlier
        		// account do not carry over.
        		root.getEmoticons().markInitialized();
        	}        	
            break;            
            
        default:
            break;
        }
    }
    

    /**
     * This is called when the parse reaches the end of a valid
     * closing tag.  Makes a note of certain tags in order to properly
     * assign data to their rightful place in the data model.
     * 
     * @param code indicating type of token it was.
     */
    @Override
    public void endElement( int code ) throws SAXException {        
        // Completes or attaches the object built since the matching start. Codes with no entry
        // leave state unchanged.
        switch( code ){       			
        
        case ACCOUNT:
            if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT } ) ) {
				// The account is registered only once all its children have been read.
				registry.addEntry(root);
	            
	            //Reset
	            root=null;
	            // Clearing root and peerNodes means values outside an account no longer reach the
	            // finished Account.
	            peerNodes=null;				
			} else if ( tokenPath( new int[]{ EMAILS, ACCOUNT } ) ) {
				// Order matters: the general group is ensured first, then the found-item lists are
				// attached, and only then are contacts synced against visibleEmails. The two lists are
				// emptied afterwards so the next emails account starts with none.
				EmailContactSync.ensureGeneralGroup(root,group);
				group.setVisibleFromList(visibleEmails); 
	            group.setHiddenFromList(hiddenEmails);
				EmailContactSync.syncGroupContacts( root, group, visibleEmails );
	            
	            // Clears group so a later emails/account starts with a new one.
	            group=null;            
	            visibleEmails.clear();  
	            hiddenEmails.clear();
			}
            
            break;
        case PEERS:
            // Peers after this point are no longer attached to a parent.
            inPeers=false;
            break;
        case ZONE:
        	if ( tokenPath( new int[]{ ZONES, ZONE } ) ) {        		
	            // A zone is added to the account only if getMainService finds a main service.
	            // Zones without one are discarded when zone is cleared.
	            if(zone.getMainService(serverCore,false)!=null) {	            	
					root.getZones().addZone(zone);
	            }
	            
	            zone=null;
        	}
            
            break;
        case SERVICE:
        	if ( tokenPath( new int[]{ ZONE, SERVICES, SERVICE } ) ) {
		        // The peer service is created from the name read at services/service/name.
		        PeerService peerService=serverCore.createService(service.getName());   
		        
		        service.setPeerService(peerService);
		        
		        zone.addService(service);
		        service=null;
        	}
            
            break;
        case ANCHOR:                
            // service is used here, so an anchor must be nested inside an open service.
            service.setAnchor(anchor);
            anchor=null;
            break;
            
        case GROUP:  
            if ( tokenPath( new int[]{ KNOWN, GROUP } ) ) {
            	// Pops this group and takes the new top as its parent. For example, with the stack
            	// [anonymous, friends, groupX], groupX is removed, added under friends, and pnode
            	// becomes friends.
            	peerNodes.remove(peerNodes.size()-1);                       
            	
            	PeerNode parent=peerNodes.get(peerNodes.size()-1);
            	
            	root.getPeers().addChild(parent,pnode);
            	
            	pnode=parent;
            } else if ( tokenPath( new int[]{ EMAILS, ACCOUNT, GROUP } ) ) {
            	// A group whose name already exists in this email account is not added again. A
            	// group named General gets BLOCKDELETE OR-ed in, so its other attribute bits stay
            	// set.
            	if(group.findGroup(pnode.getName())==null) {
            		if(pnode.getName().equals("General")) {
            			pnode.setAttributes(pnode.getAttributes()|PeerNode.BLOCKDELETE);
            		}	            			            		
            		
            		root.getPeers().addChild(group, pnode);
            	}            		            	            	
            }
            	
            
            break;
            
        case PEER: 
            // The new parent is the stack top. Only a peer whose parent carries the group UID,
            // which means inside known/group, is added to the tree.
            if(inPeers) {  
                PeerNode parent=peerNodes.get(peerNodes.size()-1);
                
                if(parent.getUID()==PeerConstants.UID_PEER_GROUP) {
                	if(pnode.isEmailClient()) {
                		// For an email client peer, the UID is looked up by its unique tag.
                		int uid=root.getPeers().getEmailClientUid(((EmailPeerNode)pnode).getUniqueTag());
                		
                		// A result of 0 leaves the UID as read.
                		if(uid!=0)
                			pnode.changeUID(uid);
                	}
                	
                	// Email client peers are never attached here, even when a UID was found.
                	if(!pnode.isEmailClient()) {
                		root.getPeers().addChild(parent,pnode);                		                	
                	}	            	            	
                }
                
                // Puts the container back as the current node, so the group's own children after
                // this peer update the group.
                pnode=parent;
            }
            
            // Banned entries use pnode's name and UID as they are at this point. banTime and
            // banReason are reset afterwards so a later peer without time or reason does not
            // inherit them.
            if(inBanned) {
                // A banned entry is created for every peer that ends under banned, whether or not
                // inPeers is set.
                PeerEntry ban=root.getBanned().addBan(pnode.getName(),pnode.getUID(),banTime);
                if(banReason!=null) ban.setReason(banReason);
                
                banTime=0;
                banReason=null;
            }
            
            break;
            
        case KNOWN:
            // Pops the friends node and makes the entry beneath it the current node. That entry is
            // the anonymous node when known sits inside anonymous.
            peerNodes.remove(peerNodes.size()-1);
            pnode=peerNodes.get(peerNodes.size()-1);
            break;
            
        case ANONYMOUS:
            // Leaves the stack empty. Any later known element must have its own parent pushed
            // first.
            peerNodes.clear();
            break;
            
        case BANNED:
            // Peers after this point are no longer recorded as bans.
            inBanned=false;
            break;
            
        case BOUNDS:
        	// main and collapse bounds both go to slot 0 and zone bounds to slot 1, so whichever
        	// of main or collapse ends later wins. Bounds under any other element are discarded.
        	if ( tokenPath( new int[]{ MAIN, BOUNDS } ) ) {
	            root.setBounds(bounds,0);
        	} else if ( tokenPath( new int[]{ COLLAPSE, BOUNDS } ) ) {
	            root.setBounds(bounds,0);
        	} else if ( tokenPath( new int[]{ ZONE, BOUNDS } ) ) {
	            root.setBounds(bounds,1);
        	}
        	
            // Cleared for all bounds elements, stored or not.
            bounds=null;
            break;
            
        case LIVE:
        	if ( tokenPath( new int[]{ EXTENSION, LIVE } ) ) {
	            // Both name and data must have been read, or the pair is dropped.
	            if ( appdata != null && appkey != null ) {
	                root.setExtensionData(appkey,appdata);
	            }
	            
	            // Cleared whether or not the pair was stored, so the next live element starts
	            // empty.
	            appdata=null;
	            appkey=null;
        	}            
        	
            break;

        case APPLICATION:
        	if ( tokenPath( new int[]{ HTTP, APPLICATION } ) ) {
	            // Both name and data must have been read, or the pair is dropped.
	            if ( data != null && key != null ) {
	                root.putApplicationData(key,data);
	            }
	            
	            // Cleared whether or not the pair was stored, so the next application element
	            // starts empty.
	            data=null;
	            key=null;
        	}
        	
            break;

        case NODE:
        	if ( tokenPath( new int[]{ EMAILS, ACCOUNT, VISIBLE, NODE } ) ) {
        		// The name goes in the second of the 18 fields and the email in the sixth. All
        		// other fields are empty strings.
        		visibleEmails.add(new DataRecord("", nodeName, "", "", "", nodeEmail, "", "", "", "", "", "", "", "", "", "", "", ""));
        	} else if ( tokenPath( new int[]{ EMAILS, ACCOUNT, HIDDEN, NODE } ) ) {
        		// Built the same way as a visible contact, but stored in the hidden list.
        		hiddenEmails.add(new DataRecord("", nodeName, "", "", "", nodeEmail, "", "", "", "", "", "", "", "", "", "", "", ""));
        	}
        	
            // Reset after every node, including group nodes, so one node's values do not carry
            // into the next.
            nodeName="";
            nodeEmail="";
        	
            break;
                       
        case INVITE:
            if(tokenPath(new int[]{INVITATIONS,INVITE})) {
            	// The invite goes to the zone that is still open. Only the code is reset, so an
            	// invite with no time child reuses the previous time.
            	zone.getInvitations().addInvite(redirInviteCode,redirInviteTime);
                
	            redirInviteCode=null;
            }
            
            break;
            
        case MAPPING:
            if(tokenPath(new int[]{EXTERNAL,MAPPING})) {
            	// The mapping is added with the four collected values. serverPort is not reset, so
            	// a mapping with no zone child keeps the previous port.
            	root.getExternalMaps().addMapping(communityPath, serverPath, serverProtected, serverPort);
            	
            	communityPath=null;
            	serverPath=null;
            	serverProtected=false;
            }
            
            break;
            
        default:
            break;
        } 
    } 

    /**
     * Checks if the version of the configuration file is supported.
     * Sets outOfDate to true and then throws SAXException if config
     * file too old.
     */
    public void checkVersion() throws SAXException {
        // Runs after both qnext/version and qnext/oem. If oem comes before version, the default
        // 1000 is compared.
        if(version < PeerConstants.CONFIG_VERSION) {
        	outOfDate=true;
        	// The exception propagates out of characters and stops the parse. load then sees
        	// outOfDate and returns false without a trace.
        	throw new SAXException("config.xml version out of date. A new config.xml will be generated...");
        }
    }
    
    private void applyMenuData(boolean peer) {    	
    	// Called after each of the name and data values. It only acts once both are set, so their
    	// order in the file does not matter. For example, name "Chat" alone does nothing; the
    	// following data then applies to a menu named "chat".
    	if(pendingMenuKey!=null && pendingMenuData!=null) {    		
    		// The menus come from serverCore and are searched in order by case-insensitive name.
    		// Only the first match is used.
    		ServiceManager sm=serverCore.getNodeMenus();
    		
    		for (int i=0;i<sm.size();i++) {
    			PeerNodeMenu menu=(PeerNodeMenu)sm.get(i);    			
    			
    			if(menu.getName().equalsIgnoreCase(pendingMenuKey)) {
					try {
						// true applies the data to the current peer's UID. false applies it to the
						// account's UID.
						if(peer)
							menu.setNodeData(pnode.getUID(), pendingMenuData);
						else
							menu.setConfigurationData(root.getUid(),pendingMenuData);
					} catch(Exception ex) {
						// A failure inside a menu is printed and does not stop the parse.
						ex.printStackTrace();
					}
					
					break;
				}            		    			
    		}
    		
        	// The pair is cleared even when no menu matched, so it is not applied to the next
        	// node.
        	pendingMenuKey=null;
        	pendingMenuData=null;
    	}
    }

    /**
     * Assigns value of data to proper data model variable depending
     * on token that it is currently nested within.
     * 
     * @param data character value of data between open and close token
     */
    @Override
    public void characters( String data ) throws SAXException { 
        // Each branch tests one element path and returns, so the first matching test wins. The
        // version is checked at once, so an outdated file stops before any later element is
        // applied.
        if ( tokenPath( new int[]{ QNEXT, VERSION } ) ) {            
            // Non-numeric text here or in any parseInt below throws NumberFormatException, which
            // is not caught in load.
            version=Integer.parseInt(data.trim());            
            checkVersion();			            
            return;
        }
         
        if ( tokenPath( new int[]{ QNEXT, OEM } ) ) {
        	// The OEM id is set before checkVersion runs again.
        	serverCore.setOemId(Integer.parseInt(data.trim()));       
        	checkVersion();
            return;
        }
        
        if ( tokenPath( new int[]{ QNEXT, PRODUCTION } ) ) {        	
        	// Only used by the password branch, so the production element must come before any
        	// account password.
        	this.isProduction = !parseBoolean(data);        	
            return;
        }

        if ( tokenPath( new int[]{ QNEXT, SKIN } ) ) {        	
        	// The value is stored untrimmed.
        	serverCore.setSkinName(data);
            return;
        }

        if ( tokenPath( new int[]{ QNEXT, SKIN_TEST } ) ) {        	
            serverCore.setLanguageToken(data);
            return;
        }

        if ( tokenPath( new int[]{ QNEXT, BANDWIDTH, LOCAL, THROTTLE } ) ) {        	
            // Throttle 1 takes the local settings, 2 the external settings and 3 the proxy
            // settings.
            serverCore.getThrottle(1).setThrottled(parseBoolean(data));
            return;
        }

        if ( tokenPath( new int[]{ QNEXT, BANDWIDTH, LOCAL, BPS } ) ) {        	
            serverCore.getThrottle(1).setBytesPerSecond(Integer.parseInt(data.trim()));
            return;
        } 
        
        if ( tokenPath( new int[]{ QNEXT, BANDWIDTH, EXTERNAL, THROTTLE } ) ) {        	
            serverCore.getThrottle(2).setThrottled(parseBoolean(data));
            return;
        }

        if ( tokenPath( new int[]{ QNEXT, BANDWIDTH, EXTERNAL, BPS } ) ) {        	
            serverCore.getThrottle(2).setBytesPerSecond(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ QNEXT, BANDWIDTH, PROXY, THROTTLE } ) ) {        	
            serverCore.getThrottle(3).setThrottled(parseBoolean(data));
            return;
        }

        if ( tokenPath( new int[]{ QNEXT, BANDWIDTH, PROXY, BPS } ) ) {        	
            serverCore.getThrottle(3).setBytesPerSecond(Integer.parseInt(data.trim()));
            return;
        } 
        
        if ( tokenPath( new int[]{ QNEXT, DEBUG, TOKEN } ) ) {        	
            // Each token element adds one debug token, so repeated elements accumulate.
            serverCore.addDebugToken(data);
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, SUBSKIN } ) ) {            	
            root.setSubskin(data.trim());
            return;
        }
               
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, EXTERNAL, MAPPING, CLIENT } ) ) {            	
        	// Stored until mapping ends, when all four mapping values are passed on together.
        	communityPath=data;
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, EXTERNAL, MAPPING, SUBSCRIBER } ) ) {            	
        	serverPath=data;
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, EXTERNAL, MAPPING, EGROUP } ) ) {            	
        	serverProtected=parseBoolean(data);
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, EXTERNAL, MAPPING, ZONE } ) ) {            	
        	serverPort=Integer.parseInt(data.trim());
            return;
        }

        if ( tokenPath( new int[]{ ZONE, INVITATIONS, INVITE, ID } ) ) { 
        	// The code waits for the invite's end, where it is added to the open zone with the
        	// stored time.
        	redirInviteCode=data;
            return;
        }
        
        if ( tokenPath( new int[]{ ZONE, INVITATIONS, INVITE, TIME } ) ) { 
        	redirInviteTime=Long.parseLong(data.trim());
            return;
        }
    
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, NAME } ) ) {
            // Unlike subskin, the account name is not trimmed.
            root.setName(data);
            return;
        }

        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, PASSWORD } ) ) {   
        	// The password is kept only if isProduction equals QnextServerCore.isProduction(). For
        	// example, a file value of true stores false, so the password loads only when the core
        	// reports false. Without a production element, the field is also false.
        	if(QnextServerCore.isProduction()==isProduction) {
        		root.setEncryptedPassword(data);
        	}
            return;
        }         
        
        if ( tokenPath( new int[]{ BOUNDS, X } ) ) {            	
            // Writes into the rectangle made when the enclosing bounds element started, whether
            // that is under main, collapse or zone.
            bounds.x=Integer.parseInt(data.trim());
            return;        
        }
                
        if ( tokenPath( new int[]{ BOUNDS, Y } ) ) {            
            bounds.y=Integer.parseInt(data.trim());
            return;
        }
        
        if ( tokenPath( new int[]{ BOUNDS, W } ) ) {            
            bounds.width=Integer.parseInt(data.trim());
            return;        
        }
        
        if ( tokenPath( new int[]{ BOUNDS, H } ) ) {            
            bounds.height=Integer.parseInt(data.trim());            
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, ZONE_UID } ) ) {            	
        	// Sets the next zone id the account's zone list will use.
        	root.getZones().setNextId(Integer.parseInt(data.trim()));
        	return;
        }
                
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, EIM } ) ) {   
        	root.setEimEnabled(parseBoolean(data));
            return;
        }  
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, SUBSCRIBER, QAP } ) ) {   
        	root.setQuickAccessPanel(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, SUBSCRIBER, EUP } ) ) {   
        	root.setEupEnabled(parseBoolean(data));
            return;
        }  

        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, THEME, NAME } ) ) {            	
        	root.getThemeSettings().setName(data);                   
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, THEME, STATIC, FILE } ) ) { 
        	root.getThemeSettings().setBackgroundImage(data);                            
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, THEME, STATIC, MODE } ) ) { 
        	root.getThemeSettings().setBackgroundMode(Integer.parseInt(data.trim()));                            
            return;
        }
               
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, EMOTICONS, FILE } ) ) {   
        	// Each file element adds one emoticon to the account's list.
        	root.getEmoticons().addEmoticon(data); 
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, MAIN, ALWAYS_ON_TOP } ) ) {   
        	root.setAlwaysOnTop(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, MAIN, STATE } ) ) {   
        	root.setActive(parseBoolean(data));
            return;
        }               
        
        if ( tokenPath( new int[]{ MENU_NODE, NAME } ) ) {            	
        	// Pairs under menunode use the current peer's UID, so they belong inside a peer.
        	pendingMenuKey=data;
        	
        	applyMenuData(true);
            return;
        } 
        
        if ( tokenPath( new int[]{ MENU_NODE, DATA } ) ) {            	
        	pendingMenuData=data;
        	
        	applyMenuData(true);
            return;
        } 
        
        // Pairs under account/node are stored against the account's UID.
        if ( tokenPath( new int[]{ ACCOUNT, NODE, NAME } ) ) {            	
        	pendingMenuKey=data;
        	
        	applyMenuData(false);
            return;
        } 
        
        if ( tokenPath( new int[]{ ACCOUNT, NODE, DATA } ) ) {            	
        	pendingMenuData=data;
        	
        	applyMenuData(false);
            return;
        }          
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, UID } ) ) {
            // Done before values that depend on root.getUid only if this element comes first in
            // the file.
            root.setUid(Integer.parseInt( data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, UID } ) ) {
            root.setUid(Integer.parseInt( data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, VALIDATED } ) ) {
            root.setValidated(parseBoolean(data));
            return;            	
        }
        
        if ( tokenPath( new int[]{ QNEXT, ACCOUNTS, ACTIVE } ) ) {            	
        	// The selection index is set on the account manager, not on any single account.
        	registry.setSelection(Integer.parseInt(data.trim()));
            return;
        }
        
        if (tokenPath( new int[]{ PEER, NAME } ) 
         || tokenPath( new int[]{ GROUP, NAME } ) ) {            	
        	// The same branch names a peer or a group, because both are held in pnode.
        	pnode.setName(data);
            return;
        }        
                
        if ( tokenPath( new int[]{ PEER, UID } ) ) {            	
        	pnode.setUID(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ BANNED, PEER, TIME } ) ) {            	
        	// Kept until the enclosing peer ends, when the ban is created.
        	banTime=Long.parseLong(data.trim());
            return;
        }        
        
        if ( tokenPath( new int[]{ BANNED, PEER, REASON } ) ) {            	
        	banReason=data.trim();
            return;
        }
        
        if ( tokenPath( new int[]{ PEER, ZONE, UID } )
          || tokenPath( new int[]{ KNOWN, GROUP, ZONE, UID } )) {            	
        	// The zone is shared with the current peer or known group, passing false as the second
        	// argument.
        	pnode.zones.shareZone(Integer.parseInt(data.trim()),false);            
            return;
        }         
			                
        if ( tokenPath( new int[]{ PEERS, ANONYMOUS, KNOWN, ZONE, UID } ) ) { 
        	// Zone ids under anonymous/known go to the friends node, the same node the known
        	// element pushed.
        	root.getPeers().getFriendsNode().zones.shareZone(Integer.parseInt(data.trim()),false);        	
            return;
        }
        
        if ( tokenPath( new int[]{ PEERS, GROUPS, NAME } ) ) {            	
            // Each name adds one group path to the account.
            root.getGroups().addPath(data.trim());
            return;
        }
        
        if ( tokenPath( new int[]{ PEERS, CONTAINERS, NAME } ) ) {            	
            // Each name adds one container name to the account.
            root.getContainers().addName(data.trim());
            return;
        }        
        
        if ( tokenPath( new int[]{ PEERS, ANONYMOUS, ZONE, UID } ) ) {            	
            // Zone ids directly under anonymous go to the anonymous node, the node the anonymous
            // element pushed.
            root.getPeers().getAnonymousNode().zones.shareZone(Integer.parseInt(data.trim()),false);      
            return;
        }        
                
        if ( tokenPath( new int[]{ ZONES, ZONE, NAME } ) ) {       
        	// Name and hash are trimmed, and uid is parsed as an int.
        	zone.setName(data.trim());
            return;
        }  

        if ( tokenPath( new int[]{ ZONES, ZONE, UID } ) ) {           
        	zone.setUid(Integer.parseInt(data.trim())); 
        	return;
        }

        if ( tokenPath( new int[]{ ZONES, ZONE, HASH } ) ) {       
        	zone.setHash(data.trim());
            return;
        }        
        
        if ( tokenPath( new int[]{ ZONES, ZONE, WEBSHARE } ) ) {        	        	
        	zone.setWebshare(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ZONES, ZONE, WIZARD } ) ) {        	        	
        	zone.setWizard(parseBoolean(data));
            return;
        }        
         
        if ( tokenPath( new int[]{ ZONES, ZONE, ADVERTISEMENT, ACTIVE } ) ) {       
        	// Advertisement values go to the zone's info object, not to the zone itself.
        	zone.getInfo().setActive(parseBoolean(data));
            return;
        }
               
        if ( tokenPath( new int[]{ ZONES, ZONE, ADVERTISEMENT, CONTENT } ) ) {       
        	zone.getInfo().setContent(parseBoolean(data));
            return;
        }        
        
        if ( tokenPath( new int[]{ ZONES, ZONE, ADVERTISEMENT, DESCRIPTION } ) ) {       
        	zone.getInfo().setDescription(data);
            return;
        }
        
        if ( tokenPath( new int[]{ ZONES, ZONE, ADVERTISEMENT, KEYWORDS } ) ) {       
        	zone.getInfo().setKeywords(data);
            return;
        }                
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, NAME } ) ) {                	
        	// This name is what createService receives when the service ends.
        	service.setName(data);
            return;
        }        
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, WIDTH } ) ) {             	
        	service.setWidth(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, HEIGHT } ) ) {             	
        	service.setHeight(Integer.parseInt(data.trim()));
            return;
        }               
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, TOP } ) ) { 
        	service.setTop(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, LEFT } ) ) { 
        	service.setLeft(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, ANCHOR, X } ) ) { 
            // Overwrites one field of the anchor defaults set at anchor start.
            anchor.x=Integer.parseInt(data.trim());            
            return;
        }
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, ANCHOR, Y } ) ) {           
            anchor.y=Integer.parseInt(data.trim());            
            return;
        }  
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, ANCHOR, W } ) ) {           
            anchor.width=Integer.parseInt(data.trim());            
            return;
        } 
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, ANCHOR, H } ) ) {           
            anchor.height=Integer.parseInt(data.trim());            
            return;
        }    
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, DATA } ) ) {            	
        	// data and sdata are separate values: data fills the service's data and sdata its
        	// server data.
        	service.setData(data);
            return;
        }
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, SDATA } ) ) {            	
        	service.setServerData(data);
            return;
        }
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, UID } ) ) {            	
        	service.setLocalID(Integer.parseInt(data.trim()));
            return;
        }        
        
        if ( tokenPath( new int[]{ SERVICES, SERVICE, HASH } ) ) {            	
        	service.setHash(data.trim());
            return;
        }
        
        if ( tokenPath( new int[]{ HTTP, APPLICATION, NAME } ) ) {
            key=data;
            return;
        }
        
        if ( tokenPath( new int[]{ HTTP, APPLICATION, DATA } ) ) {
            // The parameter has the same name as the field, so the field must be written through
            // this.
            this.data=data;
            return;
        }
        
        if ( tokenPath( new int[]{ EXTENSION, LIVE, NAME } ) ) {
            appkey=data;
            return;
        }
        
        if ( tokenPath( new int[]{ EXTENSION, LIVE, DATA } ) ) {
            appdata=data;
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, DETAILS } ) ) {   
        	// true selects display mode 0 and false selects 1. format/mode writes the same setting
        	// directly, so the element that comes later wins.
        	root.settings.setDisplayMode(parseBoolean(data)?0:1);
            return;
        } 
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, FORMAT, MODE } ) ) {    
        	root.settings.setDisplayMode(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, EMAILS } ) ) {   
        	root.settings.setShowEmails(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, OFFLINE } ) ) {   
        	root.settings.setShowOffline(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, CONTAINERS } ) ) {   
        	root.settings.setShowContainers(parseBoolean(data));
            return;
        }        
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, TOOLTIPS } ) ) {   
        	// The stored flag is the inverse of the element: a value of true leaves tooltips
        	// enabled.
        	root.settings.setTooltipsDisabled(!parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, EMPTY } ) ) {   
        	root.settings.setShowEmptyGroups(parseBoolean(data));
            return;
        }
                
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CONTACTS, SORT, MODE } ) ) {            	
        	// The tokenNames array must stay in step with these codes: each name sits at the index
        	// equal to its constant, from "qnext" at 0 to "forced" at 142. A new token needs its
        	// constant and its name added at the same position.
        	root.settings.setSortOrder(Integer.parseInt(data.trim()));
            return;
        }
               
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CLOSE, SHOW } ) ) {            	
        	root.settings.setShowOnClose(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CLOSE, ACTION } ) ) {           
        	// Close options are applied directly to the account settings, with no pending state.
        	root.settings.setCloseAction(Integer.parseInt(data.trim()));
            return;
        }
              
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CLOSE, WARN } ) ) {        	        	
        	root.settings.setWarningEnabled(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CLOSE, MODE } ) ) {
        	root.settings.setMode(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, OPTIONS, CLOSE, FORCED } ) ) {
        	root.settings.setForced(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, STATUS } ) ) {             	
        	// State values are applied to the account as soon as each is read.
        	root.setStatus(Integer.parseInt(data.trim()));
            return;
        }
                
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, LINK } ) ) {        	        	
			root.setLinked(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, HILITE } ) ) {        	        	
        	root.setHighlighted(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, SORT } ) ) {        	        	
        	root.setSorted(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, NOTIFY } ) ) {        	        	
        	root.setNotifyEnabled(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, IDLE } ) ) {        	        	
        	root.setIdleTime(Integer.parseInt(data.trim()));
            return;
        }               
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, MESSAGE, AVAILABLE } ) ) {        	        	
        	// available and history both set the status message, so the later one in the file
        	// wins.
        	root.setStatusMessage(data.trim());
            return;
        }
        
        if ( tokenPath( new int[]{ ACCOUNTS, ACCOUNT, STATE, MESSAGE, HISTORY } ) ) {        	        	
        	root.setStatusMessage(data.trim());
            return;
        }        
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, USERNAME } ) ) {
            // The trimmed user name serves as both the user name and the display name of the
            // email group.
            group.setUsername(data.trim());
            group.setName(data.trim());
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, PASSWORD } ) ) {
            // The password is stored trimmed.
            group.setPassword(data.trim());
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, PROTOCOL } ) ) {
            group.setProtocol(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, AUTOSYNC } ) ) {
            group.setAutoSync(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, NEW_VISIBLE } ) ) {
            // Email account flags are set on group as soon as each is read.
            group.setNewVisible(parseBoolean(data));
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, VISIBLE, NODE, USERNAME } ) ) {
            // Held until the node ends, when a contact record is built from it.
            nodeName=data.trim();
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, VISIBLE, NODE, EMAIL } ) ) {
            nodeEmail=data.trim();
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, HIDDEN, NODE, USERNAME } ) ) {
            nodeName=data.trim();
            return;
        } 
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, HIDDEN, NODE, EMAIL } ) ) {
            nodeEmail=data.trim();
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, GROUP, ZONE } ) ) {        	
        	// The zone id is added to the email group node held in pnode.
        	pnode.zones.addZone(Integer.parseInt(data.trim()));
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, GROUP, NODE, EMAIL } ) ) {
        	// The contact is looked up in visibleEmails, which is filled as visible nodes end. Visible
        	// nodes therefore have to come before group nodes in the same emails account, or no
        	// name or unique tag is set here.
        	DataRecord r=EmailContactSync.findContact(visibleEmails, data.trim());
        	
        	if(r!=null) {
        		emailPeerNode.setName(EmailAccountDialog.displayName(r));
        		// The unique tag is taken from the matched record's sixth value.
        		emailPeerNode.setUniqueTag(r.getValue6());
        	}
            return;
        }
        
        if ( tokenPath( new int[]{ EMAILS, ACCOUNT, GROUP, NODE, ZONE } ) ) {        	
        	// The zone id is added to the email node created at this node's start.
        	emailPeerNode.zones.addZone(Integer.parseInt(data.trim()));
            return;
        }          
        
    } 

}
