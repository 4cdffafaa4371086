/*
 * Builds the login call to the redirect server's "/json/red_account_login" path and turns the
 * decoded reply into a LoginResponse wrapped in a ServerResponse. The constructor queues the query
 * parameters: the hashed password, the connectivity levels, the user value keys and the reported
 * address. It also keeps uid and uvKeys, which onParsed reads back later: uvKeys sets the order of
 * the returned user values, and uid is written into the remote pnode lines. onParsed copies the
 * session, private and avatar data into the fields that the getters serve. It then builds a
 * Configuration through buildConfiguration and buildContainer and hands it to the Redirect before
 * returning.
 */
package qnext.client.redirect.request;

import com.zalrelix.commonutil.security.CryptUtil;
import com.zalrelix.utility.NetworkHosts;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.PeerConstants;
import qnext.client.internal.LoginResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.BeanMapper;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.server.storage.EmailEntry;
import qnext.client.server.storage.EmailGroup;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.NodeBan;
import qnext.client.server.storage.Order;
import qnext.client.server.storage.QnextContainer;
import qnext.protocol.ErrorCodes;

/**
 *  Class which encapsulates a redirect server login request.
 */
public class AccountLoginRequest extends JsonRequest implements RedirectTask
{

    /**
     * Set only by the constructor; buildConfiguration embeds it in each remote pnode line, so a
     * null here appears there as "uid=null".
     */
    protected Integer uid;
    /**
     * sessionId, privateId and avatarHash stay null until onParsed copies them from the reply, so
     * their getters only carry data after a successful parse.
     */
    protected Integer sessionId;
    protected Integer privateId;
    /**
     * Starts at 0 and keeps that value when the reply carries no "userSessionId".
     */
    protected Integer userSessionId = 0;
    /**
     * The Redirect passed to the constructor; onParsed pushes the built configuration into it,
     * including a null one.
     */
    protected Redirect redirect3;
    /**
     * Keeps the clear-text password; only its MD5 base-16 hash is sent, as the "password"
     * parameter.
     */
    protected String password;
    protected String avatarHash;
    /**
     * Keys whose values onParsed returns, in this order; onParsed iterates over it, so it must be
     * non-null by the time the reply is parsed.
     */
    protected ArrayList<String> uvKeys = null;
    
    public Integer getUserSessionId(){
        return userSessionId;
    }

    public Integer getUid()
    {
        return uid;
    }

    public Integer getSessionId()
    {
        return sessionId;
    }

    public Integer getPrivateId()
    {
        return privateId;
    }

    public String getAvatarHash(){
        return avatarHash;
    }



    public AccountLoginRequest( Redirect redirect, RedirectSession connectionPool, URL url, Integer oemId, Integer uid,
            String password, Integer port, int connectLevel, ArrayList uvKeys )
    {
        super( redirect, connectionPool, url, "/json/red_account_login" );
        // Only the exact value "true" for the qnext.server.forceLogin system property adds
        // forceLogin=true; any other value, or an unset property, adds nothing.
        String forceLogin = System.getProperty( "qnext.server.forceLogin" );
        if ( forceLogin != null && forceLogin.equals( "true" ) )
        {
            addParam( "forceLogin", "true" );
        }
        // Each optional argument is sent only when non-null; a null oemId also suppresses the
        // "reportedip" parameter further down.
        if ( oemId != null )
        {
            addParam( "oemid", oemId.toString() );
        }
        if ( uid != null )
        {
            addParam( "uid", uid.toString() );
        }
        if ( password != null )
        {
            
            this.password = password;
            addParam( "password", CryptUtil.encryptMD5Base16( password ) );
            
        }
        if ( port != null )
        {
            addParam( "port", port.toString() );
        }
        this.redirect3 = redirect;

        // addParam drops null values, so osname is left out when the os.name property is missing.
        addParam( "osname", System.getProperty( "os.name" ) );
        // The keys are passed to join with a ";" separator, and the false flag stores the result
        // without URL encoding at this point.
        putParam( "uvkeys", join( uvKeys, ";", false ), false);
        String reportedIp = "127.0.0.1";
        // Any failure while resolving the local address is swallowed, which leaves the loopback
        // default in place.
        try
        {
            reportedIp = new NetworkHosts().localHost().getHostAddress();
        }
        catch ( Throwable ignore )
        {
        }
        if ( oemId != null )
        {
            addParam( "reportedip", reportedIp );
        }
        // connectivity flags: 1 = no inbound, 2 = outbound restricted, 4 = no outbound
        String connectLevelIn = "CONNECT_IN_FULL";
        String connectLevelOut = "CONNECT_OUT_FULL";
        // Example: connectLevel 6 sets bit 2, which gives CONNECT_OUT_RESTRICTED, and then bit 4
        // overrides it to CONNECT_OUT_NONE; bit 1 is clear, so inbound stays CONNECT_IN_FULL.
        // connectLevel 0 sends both FULL values.
        if ( ( connectLevel & 1 ) > 0 )
        {
            connectLevelIn = "CONNECT_IN_NONE";
        }
        if ( ( connectLevel & 2 ) > 0 )
        {
            connectLevelOut = "CONNECT_OUT_RESTRICTED";
        }
        // Checked after bit 2 so that "no outbound" wins when both outbound bits are set.
        if ( ( connectLevel & 4 ) > 0 )
        {
            connectLevelOut = "CONNECT_OUT_NONE";
        }
        addParam( "conlevelin", connectLevelIn );
        addParam( "conlevelout", connectLevelOut );
        this.uvKeys = uvKeys;
        this.uid = uid;
    }
    
    /**
     * Find a specific container group.
     * 
     * @param groups
     * @param groupName
     * @return the group map, or null if not found
     */
    Map findGroup( List groups, String groupName )
    {
        // Returns the first map whose "groupName" equals groupName exactly. Null entries and
        // entries without a name are skipped, and an empty list or no match gives null.
        for ( Map m : (List<Map>) groups )
        {
            if ( m != null )
            {
                String mGroupName = (String) m.get( "groupName" );
                if ( mGroupName != null )
                {
                    if ( mGroupName.equals( groupName ) )
                    {
                        return m;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Marker group for banned users: bans are read from the group with exactly this name, and
     * every group whose name starts with it is kept out of the contact tree.
     */
    protected static final String BAN_GROUP_NAME = "@!QNBAN!@";
    
    /**
     * Build the contact container.
     * @param container
     * @return the container, or null if there is no container data
     */
    QnextContainer buildContainer( Map container )
    {

        // Returns null both for a missing container and for one without a "groups" list;
        // buildConfiguration treats either case as having no contacts.
        if ( container == null )
        {
            return null;
        }

        QnextContainer result = new QnextContainer();
        List groups = (List) container.get( "groups" );

        if ( groups == null )
        {
            return null;
        }

        // do the bans first
        Map bans = findGroup( groups, BAN_GROUP_NAME );
        if ( bans != null )
        {
            // Only the first group with exactly the ban name is read. An entry becomes a NodeBan
            // only when it has a uid, a userName and contactType "QNEXT"; the Long uid is narrowed
            // with intValue.
            List contacts = (List) bans.get( "contacts" );
            if ( contacts != null )
            {
                
                for ( Map m : (List<Map>) contacts )
                {
                    
                    Long uid = (Long) m.get( "uid" );
                    String userName = (String) m.get( "userName" );
                    String contactType = (String) m.get( "contactType" );

                    if ( uid != null && userName != null && contactType != null && contactType.equals( "QNEXT" ) )
                    {
                        String info = (String) m.get( "info" );
                        Long addedAt = (Long) m.get( "addedAt" );
                        // A missing "addedAt" timestamp falls back to the current time in
                        // milliseconds.
                        long addedAtLong = addedAt == null ? new Date().getTime() : addedAt.longValue();
                        int uidInt = uid.intValue();
                        NodeBan ban = new NodeBan(userName, uidInt, addedAtLong, info );
                        result.getBans().addChild( ban );
                    }
                }
            }
        }

        // then the rest
        for ( Map groupMap : (List<Map>) groups )
        {
            // Groups without a name are skipped entirely.
            if ( groupMap == null || groupMap.get( "groupName" ) == null )
            {
                continue;
            }

            String groupName = (String) groupMap.get( "groupName" );
            List contacts = (List) groupMap.get( "contacts" );

            // Any named group with a non-null contact list gets a group node, even when the list
            // is empty or no entry passes the filter. Empty groups therefore stay in the tree and
            // make the container count as non-empty in buildConfiguration.
            if ( !groupName.startsWith( BAN_GROUP_NAME ) && contacts != null )
            {

                Node containerGroupNode = new Node();
                containerGroupNode.setName( groupName );
                // group nodes carry a fixed UID
                containerGroupNode.setUID( PeerConstants.UID_PEER_GROUP );
                result.getContacts().addChild( containerGroupNode );

                for ( Map contactMap : (List<Map>) contacts )
                {
                    Long uid = (Long) contactMap.get( "uid" );
                    String userName = (String) contactMap.get( "userName" );
                    String contactType = (String) contactMap.get( "contactType" );

                    // Same filter as for bans: contacts that are not of type QNEXT, or that lack a
                    // uid or userName, are dropped.
                    if ( uid != null && userName != null && contactType != null && contactType.equals( "QNEXT" ) )
                    {
                        Node containerRefNode = new Node();
                        containerRefNode.setUID( uid.intValue() );
                        containerRefNode.setName( userName );
                        containerGroupNode.addChild( containerRefNode );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Convert a redirect server response into a Configuration bean.
     * 
     * @param configMap
     * @param containerMap
     * @param accountStatus
     * @param accountMessage
     * @return the configuration, or null if there are no contacts
     */
    Configuration buildConfiguration( Object configMap, Object containerMap, int accountStatus, String accountMessage )
    {
        
        // Returns null as soon as configMap is null, before the container is looked at.
        if ( configMap == null )
        {
            return null;
        }
        Map root = (Map) configMap;
        BeanMapper mapper = new BeanMapper();
        
        // header
        Object h = root.get( "header" );
        // A missing or unconvertible header is replaced with a fresh Header, so the account status
        // is always recorded.
        Header header = (Header) mapper.convert( Header.class, h );
        if ( header == null )
        {
            header = new Header();
        }
        // A null message leaves whatever account message the converted header already held.
        if ( accountMessage != null )
        {
            header.setAccountMessage( accountMessage );
        }
        header.setAccountStatus( accountStatus );

        // group order
        Map orderWrapper = (Map) root.get( "groupOrder" );
        // The group order is read from root.groupOrder.list, and the container order below from
        // containerOrder.list in the same way. A missing wrapper or list becomes an Order over an
        // empty array rather than null.
        List groupOrderList = orderWrapper != null ? (List) orderWrapper.get( "list" ) : null;
        String[] groupOrderStringArray = groupOrderList != null ? (String[]) mapper.convert( String[].class, groupOrderList )
                : null;
        if ( groupOrderStringArray == null )
        {
            groupOrderStringArray = new String[0];
        }
        Order o = new Order( groupOrderStringArray );

        // container order
        Map orderWrapper2 = (Map) root.get( "containerOrder" );
        List containerOrderList = orderWrapper2 != null ? (List) orderWrapper2.get( "list" ) : null;
        String[] containerOrderStringArray = containerOrderList != null ? (String[]) mapper.convert( String[].class,
                containerOrderList ) : null;
        if ( containerOrderStringArray == null )
        {
            containerOrderStringArray = new String[0];
        }
        Order oContainer = new Order( containerOrderStringArray );

        // email
        ArrayList<EmailAccount> ea = new ArrayList<EmailAccount>();
        List eas = (List) root.get( "emailAccounts" );
        // The null check in the loop condition turns a missing "emailAccounts" entry into an empty
        // account list.
        for ( int i = 0; eas != null && i < eas.size(); i++ )
        {
            Map accountMap = (Map) eas.get( i );
            EmailAccount emailAccount = (EmailAccount) mapper.convert( EmailAccount.class, accountMap );

            // Visible, hidden and group entries are converted one by one and written into the
            // account's own lists at the same index, so position i in the reply lands at position
            // i in the account.
            List entries = (List) accountMap.get( "visible" );
            if ( entries != null )
            {
                for ( int ii = 0; ii < entries.size(); ii++ )
                {
                    Map data = (Map) entries.get( ii );
                    EmailEntry entry = (EmailEntry) mapper.convert( EmailEntry.class, data );
                    emailAccount.getVisible().set( ii, entry );
                }
            }

            entries = (List) accountMap.get( "hidden" );
            if ( entries != null )
            {
                for ( int ii = 0; ii < entries.size(); ii++ )
                {
                    Map data = (Map) entries.get( ii );
                    EmailEntry entry = (EmailEntry) mapper.convert( EmailEntry.class, data );
                    emailAccount.getHidden().set( ii, entry );
                }
            }

            List groups = (List) accountMap.get( "groups" );
            if ( groups != null )
            {
                for ( int ii = 0; ii < groups.size(); ii++ )
                {
                    Map data = (Map) groups.get( ii );
                    EmailGroup entry = (EmailGroup) mapper.convert( EmailGroup.class, data );
                    // Group members are copied the same way, each by index into the EmailGroup's
                    // member list.
                    ArrayList members = (ArrayList) data.get( "members" );
                    if ( members != null )
                    {
                        for ( int j = 0; j < members.size(); j++ )
                        {
                            String s = (String) members.get( j );
                            entry.getMembers().set( j, s );
                        }
                    }
                    emailAccount.getGroups().set( ii, entry );
                }
            }
            ea.add( emailAccount );
        }

        // remote pnodes
        ArrayList<String> remotePnodeData = new ArrayList<String>();
        // Each of the three services adds three "name.key=value" lines, and only when both its
        // data string and its version are present. Example: with uid 42 and Instant Message
        // version 3, the lines are "Instant Message.uid=42", "Instant Message.version=3" and
        // "Instant Message.data=" followed by the data.
        String remoteImData = (String) root.get( "pnode.Instant Message.data" );
        Long remoteImVersion = (Long) root.get( "pnode.Instant Message.version" );
        if ( remoteImData != null && remoteImVersion != null )
        {
            remotePnodeData.add( "Instant Message.uid=" + uid );
            remotePnodeData.add( "Instant Message.version=" + remoteImVersion );
            remotePnodeData.add( "Instant Message.data=" + remoteImData );
        }
        String remoteFtData = (String) root.get( "pnode.File Transfer.data" );
        Long remoteFtVersion = (Long) root.get( "pnode.File Transfer.version" );
        if ( remoteFtData != null && remoteFtVersion != null )
        {
            remotePnodeData.add( "File Transfer.uid=" + uid );
            remotePnodeData.add( "File Transfer.version=" + remoteFtVersion );
            remotePnodeData.add( "File Transfer.data=" + remoteFtData );
        }
        String remoteVcData = (String) root.get( "pnode.Video Conference.data" );
        Long remoteVcVersion = (Long) root.get( "pnode.Video Conference.version" );
        if ( remoteVcData != null && remoteVcVersion != null )
        {
            remotePnodeData.add( "Video Conference.uid=" + uid );
            remotePnodeData.add( "Video Conference.version=" + remoteVcVersion );
            remotePnodeData.add( "Video Conference.data=" + remoteVcData );
        }
        
        // The container is built last and decides the result: with no contacts and no bans, the
        // header, orders, email and pnode data assembled above are discarded and null is returned.
        // Example: a single group {"groupName":"Friends","contacts":[]} yields one group node, so
        // a Configuration is still returned.
        QnextContainer serverContainer = buildContainer( (Map) containerMap );
        if ( serverContainer == null
                || ( serverContainer.getContacts().getChildCount() <= 0 && serverContainer.getBans().getChildCount() <= 0 ) )
        {
            // no contacts, don't set anything
            return null;
        }
        else
        {
            Configuration newConfig = new Configuration(
                    header,o, oContainer, serverContainer, remotePnodeData, ea );
            return newConfig;
        }        
    }

    
    
    /**
     * Build the login response from the parsed server reply.
     * 
     * @param map
     * @return the server response
     * @throws Exception
     */
    @Override
    protected ServerResponse onParsed( Map map ) throws Exception
    {

        LoginResponse result = new LoginResponse();
        // sessionId and privateId are required: unboxing a missing value throws out of onParsed.
        // avatarHash may be null.
        result.sessionID = ((Long)map.get( "sessionId" )).intValue();
        result.privateID = ((Long)map.get( "privateId" )).intValue();
        result.avatarHash = (String)map.get( "avatarHash" );
        Long userSessionId = (Long)map.get( "userSessionId" );
        if ( userSessionId != null )
            this.userSessionId = userSessionId.intValue();
        // The "uidList" entries are passed to join with a ":" separator to form localUsers.
        result.localUsers = join( (List) map.get( "uidList" ), ":", false );
        
        HashMap<String,String> vs = new HashMap<String, String>();
        // "userValues" must be present; a later pair with the same dataKey overwrites an earlier
        // one.
        for ( Map vPair : (List<Map>) map.get( "userValues" ) )
        {
            vs.put( (String) vPair.get( "dataKey" ), (String) vPair.get( "dataValueHex" ) );
        }
        ArrayList uvValues = new ArrayList();
        // Values follow the order of the uvKeys given to the constructor, and a key the server did
        // not return gives a null entry. Example: keys [a, b] with only a returned give [hex value
        // of a, null].
        for ( String key : this.uvKeys )
        {
            uvValues.add( vs.get( key ) );
        }
        result.values = uvValues;

        this.sessionId = result.sessionID;
        this.privateId = result.privateID;
        this.avatarHash = result.avatarHash;

        String message = (String)map.get("statusMessage");
        result.statusMessage = message;
        Long statusLong = (Long)map.get("state");
        // When "state" is absent, result.state keeps its prior value, which is then passed to
        // buildConfiguration as the account status.
        Integer status = statusLong == null ? null: statusLong.intValue();
        if ( status != null )
        {
            result.state = status.intValue();
        }
        result.configurationData = buildConfiguration( map.get( "configValues" ), map.get( "contactList" ), result.state, message );
        // The Redirect receives the configuration even when buildConfiguration returned null.
        this.redirect3.setServerConfig( result.configurationData );
        
        ServerResponse response = new ServerResponse();
        response.setErrorCode( ErrorCodes.OPERATION_COMPLETED );
        response.setServerData( result );
        return response;
    }

}
