/*
 * Builds and parses the client side of a SOCKS handshake as byte buffers; the caller sends the
 * bytes and supplies each reply as a stream. createRequest fixes the target from the connection's
 * host and port and returns the first request, and each later reply goes to readResponse, which
 * returns the next bytes to send or null. The SOCKS5 path steps through SocksState: greeting,
 * optional username/password exchange, connect request, then eNegotiateOk. The SOCKS4 path sends
 * one request and checks one 8-byte reply. Refusals and malformed replies are thrown as
 * SocketException or UnknownHostException.
 */
package com.zalrelix.comm.handler.proxy.negotiate;

import com.zalrelix.comm.IPropertiesConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocksHandshaker {
    /**
     * AUTH_FAILED, AUTH_NONE and authUserPassMethod are results of writeAuthentication, not bytes
     * sent to the proxy; readMethodSelection branches on them.
     */
    private static int AUTH_FAILED = 0;
    private static int AUTH_NONE = 1;
    private int authUserPassMethod = 2;
    private static final int VERSION_4 = 4;
    private static final int VERSION_5 = 5;
    private static final int REPLY_SUCCEEDED = 0;
    private static final int CMD_CONNECT = 1;
    private static final int AUTH_PASSWORD = 2;
    /**
     * Compared with a signed reply byte: the method value 0xFF reads as -1 and so matches.
     */
    private static final int NO_ACCEPTABLE_METHODS = -1;
    private static final int ATYP_IPV4 = 1;
    private static final int CMD_BIND = 2;
    private static final int ATYP_DOMAIN = 3;
    private static final int CMD_CONNECT_REQUEST = 1;
    private static final int CMD_UDP_ASSOCIATE = 3;
    private static final int ATYP_IPV6 = 4;
    private static final int SOCKS_RESERVED = 0;
    private static final int REPLY_GENERAL_FAILURE = 1;
    private static final int REPLY_NOT_ALLOWED = 2;
    private static final int REPLY_NETWORK_UNREACHABLE = 3;
    private static final int REPLY_HOST_UNREACHABLE = 4;
    private static final int REPLY_CONNECTION_REFUSED = 5;
    private static final int REPLY_TTL_EXPIRED = 6;
    private static final int REPLY_CMD_UNSUPPORTED = 7;
    private static final int REPLY_ATYP_UNSUPPORTED = 8;


    /**
     * Chooses the SOCKS4 path in createRequest and readResponse; it starts false, so SOCKS5 is
     * used unless it changes.
     */
    private boolean useSocks4 = false;

    /**
     * Decides which reply readSocksReply expects next; each request builder sets it to the stage
     * it has just asked for.
     */
    private SocksState state;
    private final IPropertiesConnection connection;
    /**
     * Built once by createRequest; if the host name cannot be resolved there, it stays unresolved
     * and the connect request carries the name for the proxy to resolve.
     */
    private InetSocketAddress targetAddress;

    public enum SocksState{
        eUnknown,
        eProtoVersionRequested,
        eAuthenticateRequested,
        eWriteConnectRequested,
        eNegotiateOk;

        /**
         * Returns a copy of the constants, so callers cannot alter the shared array.
         */
        public static SocksState[] copyValues() {
            return values().clone();
        }
    }

    public SocksHandshaker(IPropertiesConnection connection)
    {
        this.connection = connection;
        this.state = SocksState.eUnknown;
    }

    /**
     * Call this first: it fixes targetAddress and returns the opening request, after which
     * readResponse handles each reply.
     */
    public ByteArrayOutputStream createRequest() throws IOException {
        if (null == targetAddress)
        {
            // InetSocketAddress tries to resolve the host here and, on failure, marks the address
            // unresolved instead of throwing.
            targetAddress = new InetSocketAddress(this.connection.getHostName(),this.connection.getPort());
        }
        if (useSocks4) {
            return buildSocks4Request();
        } else {
            return buildSocks5Greeting();
        }

    }

    /**
     * Returns the next bytes to send, or null when there is nothing to send; getState reporting
     * eNegotiateOk means the handshake is over.
     */
    public ByteArrayOutputStream readResponse(InputStream in) throws IOException {
        if (useSocks4) {
            return  readSocks4Reply(in);
        } else {
            return readSocksReply(in);
        }
    }

    /**
     * A SOCKS4 reply is 8 bytes: version (0 or 4 accepted), status, then port and address, which
     * are ignored; only status 90 succeeds and every other status throws.
     */
    private ByteArrayOutputStream readSocks4Reply(InputStream in) throws IOException {
        byte[] data = new byte[8];
        int n = this.readFully(in, data);
        SocketException ex = null;
        if (n != 8)
            throw new SocketException("Reply from SOCKS server has bad length: " + n);
        if (data[0] != 0 && data[0] != VERSION_4)
            throw new SocketException("Reply from SOCKS server has bad version");

        switch (data[1]) {
            case 90:
                this.state = SocksState.eNegotiateOk;
                break;
            case 92:
                ex = new SocketException("SOCKS server couldn't reach destination");
                break;
            case 91:
                ex = new SocketException("SOCKS request rejected");
                break;
            case 93:
                ex = new SocketException("SOCKS authentication failed");
                break;
            default:
                ex = new SocketException("Reply from SOCKS server contains bad status");
                break;
        }
        if (ex != null) {
            throw ex;
        }
        return null;
    }

    /**
     * Null when the proxy has no credentials configured.
     */
    private String getProxyUsername()
    {
        PasswordAuthentication auth = this.connection.getProxy().getAuth();
        String user = null;
        if( null != auth )
        {
            user = auth.getUserName();
        }
        return user;
    }

    private ByteArrayOutputStream buildSocks4Request() throws IOException {
        String ProxyUsername = this.getProxyUsername();

        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        sb.write(VERSION_4);
        sb.write(CMD_CONNECT);
        sb.write((targetAddress.getPort() >> 8) & 0xff);
        sb.write((targetAddress.getPort() >> 0) & 0xff);
        // Expects a resolved IPv4 target, since this layout has room for exactly four address
        // bytes.
        sb.write(targetAddress.getAddress().getAddress());


        try {
            // Expects getProxyUsername to return a user name.
            sb.write(ProxyUsername.getBytes("ISO-8859-1"));

        } catch (UnsupportedEncodingException ex) {
            assert false;
        }
        sb.write(0);
        sb.flush();
        // SOCKS4 replies are not dispatched on state, but this still records that the request was
        // built.
        state = SocksState.eProtoVersionRequested;

        return sb;
    }

    /**
     * Offers two methods, 0 (no authentication) and 2 (username/password), giving the bytes 5, 2,
     * 0, 2; the proxy picks one in its reply.
     */
    private ByteArrayOutputStream buildSocks5Greeting()
    {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        sb.write(VERSION_5);
        sb.write(2);

        sb.write(0);    // 'NO AUTHENTICATION REQUIRED'

        sb.write(AUTH_PASSWORD);    // USERNAME/PASSWORD

        this.state = SocksState.eProtoVersionRequested;
        return sb;
    }

    /**
     * Reads the 2-byte choice [version, method]. Method 0 goes straight to the connect request,
     * method 2 returns the credentials to send and moves to eAuthenticateRequested, and 0xFF or
     * any other method throws.
     */
    private ByteArrayOutputStream readMethodSelection(InputStream in) throws IOException
    {
        byte[] data = new byte[2];

        int n =  this.readFully( in, data );
        // 地址已解析时不校验回复的版本
        if (!(n == 2 && data[0] == VERSION_5) && targetAddress.isUnresolved() ) {
            throw new UnknownHostException(targetAddress.toString());
        }

        if (data[1] == NO_ACCEPTABLE_METHODS) {
            throw new SocketException("SOCKS : No acceptable methods");
        }

        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        int i = this.writeAuthentication(data[1], sb);

        if (i == SocksHandshaker.AUTH_FAILED) {
            throw new SocketException("SOCKS : authentication failed");
        } else if (i == SocksHandshaker.AUTH_NONE)
        {
            return this.buildConnectRequest();
        } else {
            state = SocksState.eAuthenticateRequested;
            return sb;
        }
    }

    /**
     * The reply is [version, status]; only status 0 continues, and the connect request is then
     * returned from the same call.
     */
    private ByteArrayOutputStream readAuthReply(InputStream in) throws IOException
    {
        byte data[] = new byte[2];
        int n = this.readFully( in, data);
        if (n != 2 || data[1] != REPLY_SUCCEEDED)
            throw new SocketException("Authentication fails");
        return buildConnectRequest();
    }

    /**
     * Dispatches on state; once the connect reply is read, state becomes eNegotiateOk and null is
     * returned because nothing is left to send.
     */
    private ByteArrayOutputStream readSocksReply(InputStream in) throws IOException
    {
        ByteArrayOutputStream result = null;
        switch (state)
        {
            case eProtoVersionRequested:
                result = readMethodSelection(in);
                break;
            case eAuthenticateRequested:
                result = readAuthReply(in);
                break;
            case eWriteConnectRequested:
                this.readConnectReply(in);
                state = SocksState.eNegotiateOk;
                break;
            default:
                throw new SocketException("Unknown proxy State");
        }
        return result;
    }

    public SocksState getState()
    {
        return state;
    }

    /**
     * Writes nothing for method 0. For method 2 it writes version 1, user length, user, password
     * length, password, all in ISO-8859-1; user "ab" with password "xyz" gives 1, 2, a, b, 3, x,
     * y, z. A missing or empty user name also sends an empty password.
     */
    private int writeAuthentication(byte method, OutputStream o) throws IOException
    {
        if(method == 0)
            return AUTH_NONE;

        if(method == AUTH_PASSWORD)
        {
            PasswordAuthentication auth = this.connection.getProxy().getAuth();
            String username = null!=auth? auth.getUserName():null;
            char[] pass     = null!=auth? auth.getPassword():null;
            o.write(1);
            if((null != username) && (username.length() > 0)) {
                byte[] bytes = username.getBytes("ISO-8859-1");
                o.write(bytes.length);
                try {
                    o.write(bytes);
                } catch (UnsupportedEncodingException ex) {
                    assert false;    // impossible
                }
            } else {
                o.write(0);
            }
            if((null != username) && (username.length() > 0) && pass != null && pass.length > 0) {
                byte[] bytes = (new String(pass)).getBytes("ISO-8859-1");
                o.write(bytes.length);
                try {
                    o.write(bytes);
                } catch (UnsupportedEncodingException ex) {
                    assert false;
                }
            } else {
                o.write(0);
            }
            o.flush();
            return authUserPassMethod;
        }
        return AUTH_FAILED;
    }

    /**
     * Reads the 4-byte head [version, reply, reserved, address type]. On reply 0 the bound address
     * and port that follow are read and discarded, so the stream ends up past the whole reply;
     * reply codes 1 to 8 throw with a matching message.
     */
    private boolean readConnectReply(InputStream in) throws IOException
    {
        byte[] data = new byte[4];
        int j = 4;

        int n = readFully(in, data);
        if (n != j)
            throw new SocketException("Reply from SOCKS server has bad length");

        SocketException ex = null;
        switch (data[1]) {
            case REPLY_SUCCEEDED:
                switch (data[3]) {
                    case ATYP_IPV4:
                        byte[] addr = new byte[4];

                        n =  readFully(in, addr);
                        if (n != 4)
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        byte[] port = new byte[2];
                        n = readFully(in ,port);
                        if (n != 2)
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        break;
                    // A domain is a length byte followed by that many bytes; end of stream on the
                    // length byte gives -1 and is rejected.
                    case ATYP_DOMAIN:
                        int len = in.read();
                        if (len < 0)
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        byte[] host = new byte[len];
                        n =  this.readFully(in, host);

                        if (n != len)
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        port= new byte[2];
                        n = readFully(in, port);
                        if (n != 2)
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        break;
                    // An IPv6 address is a fixed 16 bytes, with no length byte.
                    case ATYP_IPV6:
                          len = 16;
                          host = new byte[len];
                        n =  this.readFully(in, host);

                        if (n != len)
                            throw new SocketException("Reply from SOCKS server badly formatted");
                         port= new byte[2];
                         n =  this.readFully(in, port);
                        if (n != 2)
                            throw new SocketException("Reply from SOCKS server badly formatted");


                        break;
                    default:
                        ex = new SocketException("Reply from SOCKS server contains wrong code");
                        break;
                }
                break;
            case REPLY_GENERAL_FAILURE:
                ex = new SocketException("SOCKS server general failure");
                break;
            case REPLY_NOT_ALLOWED:
                ex = new SocketException("SOCKS: Connection not allowed by ruleset");
                break;
            case REPLY_NETWORK_UNREACHABLE:
                ex = new SocketException("SOCKS: Network unreachable");
                break;
            case REPLY_HOST_UNREACHABLE:
                ex = new SocketException("SOCKS: Host unreachable");
                break;
            case REPLY_CONNECTION_REFUSED:
                ex = new SocketException("SOCKS: Connection refused");
                break;
            case REPLY_TTL_EXPIRED:
                ex = new SocketException("SOCKS: TTL expired");
                break;
            case REPLY_CMD_UNSUPPORTED:
                ex = new SocketException("SOCKS: Command not supported");
                break;
            case REPLY_ATYP_UNSUPPORTED:
                ex = new SocketException("SOCKS: address type not supported");
                break;
        }
        if (ex != null) {
            throw ex;
        }
        return true;
    }

    private ByteArrayOutputStream buildConnectRequest() throws IOException
    {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();

        sb.write(VERSION_5);
        sb.write(CMD_CONNECT_REQUEST);
        sb.write(SOCKS_RESERVED);

        if (this.targetAddress.isUnresolved()) {
            sb.write(ATYP_DOMAIN);
            sb.write(this.targetAddress.getHostName().length());
            try {
                sb.write(this.targetAddress.getHostName().getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException ex) {
                assert false;    // impossible
            }
            sb.write((this.targetAddress.getPort() >> 8) & 0xff);
            sb.write((this.targetAddress.getPort() >> 0) & 0xff);
        } else if (this.targetAddress.getAddress() instanceof Inet6Address) {
            sb.write(ATYP_IPV6);
            sb.write(this.targetAddress.getAddress().getAddress());

            sb.write((this.targetAddress.getPort() >> 8) & 0xff);
            sb.write((this.targetAddress.getPort() >> 0) & 0xff);
        } else {
            sb.write(ATYP_IPV4);
            sb.write(this.targetAddress.getAddress().getAddress());
            sb.write((this.targetAddress.getPort() >> 8) & 0xff);
            sb.write((this.targetAddress.getPort() >> 0) & 0xff);
        }

        sb.flush();

        // readSocksReply now expects the connect reply.
        state = SocksState.eWriteConnectRequested;
        return sb;
    }

    /**
     * Returns how many bytes arrived, which is below data.length when the stream ends or the read
     * limit is reached first; callers check it against the length they need.
     */
    private int readFully(InputStream in,byte[] data) throws IOException
    {
        int dlen = data.length;
        int n = 0;
        int off = 0;
        int i = 0;

        // 最多读取13次
        while (n < dlen && i < 13)
        {
            // Reads into the unfilled tail of data, starting at index n, because off stays 0.
            int count = in.read(data, off + n, dlen - n);
            if (count < 0)
                break;    // 流已结束
            n += count;
            i++;
        }
        return n;

    }
}
