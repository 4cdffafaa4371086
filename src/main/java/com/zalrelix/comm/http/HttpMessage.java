package com.zalrelix.comm.http;

import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds data about a HTTP/1.1 message. It contains the headers in
 * addition to the response line (which is different for requests
 * and responses).
 */
public abstract class HttpMessage implements IPacketOut, IPacketIn, IHttpMessageSet
{
    /** ASCII Charset name */
    public final static String ASCII_CHARSET = "US-ASCII";

    /** Snail support prop.
     *
     *  If this tag is set to a coef != 1, tx timeout will grow by specified coef. */
    private final static double timeoutCoef =
        CommLogger.getLogger().getTag("HttpClientExecuteTimeOutCoef", 1.0);

    /** Header fields */
    private final List<NameValuePair> headers = new LinkedList<NameValuePair>();

    /** Header fields - cookies*/
    private final Map<String,Cookie> cookies = new LinkedHashMap<String,Cookie>();

    /** Execute timeout in milliseconds */
    private int timeout = DEFAULT_EXECUTE_TIME_OUT;

    /** Content length */
    protected int contentLength = -1;
    
    /** Time when execute() method was called.
     * This field is used as a base for header deadline evaluation.
     * Execute gives this message [x] ms to execute, and at the end of this timeout
     * socket read() call is prevented to hang more.
     * This is a prevention method to stuck HTTP connection with non reachable remote server
     * that closes socket connection without notifying error.
     * Without such prevention, there is no way Send identify that http server can never return message.
     * Note: in case of http streaming request, this timeout set the initial streaming request timeout,
     * that will be compensated latter by streaming keepalive service. */
    private AtomicLong startTime = new AtomicLong();

    /** Mark if message processing was terminated prior to reply */
    private boolean expired = false;

    /**
     * from request deadline, subtract elapsed time to give remaining read timeout.
     * Throws if less than a second remains.
     */
    public int getRemainingTime() throws SocketTimeoutException
    {
        // A start of 0 means resetStartTime was never called. Elapsed then equals the whole epoch
        // time, so any positive timeout throws.
        final long start = this.startTime.get();
        if (start==0)
            CommLogger.getLogger().traceWarn("HTTPCln", "Start time is not init",true);
        final long current = System.currentTimeMillis();
        final long elapsed = current-start;
        // The timeout is scaled by the coefficient; for example, 30000 with a coefficient of 1.5
        // gives 45000.
        final int maxTimeout = scaleTimeout(getTimeout());
        // A scaled timeout of zero or less means no deadline, and Integer.MAX_VALUE is returned.
        if (maxTimeout>0) {
            final long left = maxTimeout - elapsed;
            // Less than a second left counts as expired, so callers never get a sub-second read
            // timeout. For example, a timeout of 30000 with 29500 elapsed leaves 500 and throws.
            if (left>=1000 && elapsed<=Integer.MAX_VALUE)
                return (int)left;
            throw new SocketTimeoutException("Execution time expired: left="+elapsed+", start="+start+", current="+current+", timeout="+maxTimeout+']');
        }// if
        // support live sessions
        return Integer.MAX_VALUE;
    }// getRemainingTime
    public void resetStartTime ()
    {
        // Must be called before getRemainingTime, or the deadline is measured from zero.
        this.startTime.set(System.currentTimeMillis());
    }// resetStartTime

    /**
     * Returns the execute timeout of the message. The value is used as a time base
     * for the operation. In fact, operation livetime can vary depending on the
     * value of this timeout. Timeout is changed for slow connection to avoid huge timeouts
     * and extending execute session. Note that in case client sets its timeout to enormous value
     * it will be possible to score Socket exception.
     *
     * @return receiving timeout in milliseconds
     */
    public int getTimeout() {

        return this.timeout;
    }// getTimeout

    /**
     * Sets the execute timeout of the message. This represents the livetime of the
     * operation which is the maximum time between initiating a message send and the
     * reception of the reply.
     * This operation introduces a compromise between the worst case with lost connection
     * and compilation of the timeot leased by remote operation.
     * If used for streaming this parameter may eve4ntually go down to Socket Read timeout leaving out
     * RTT brdige time to receive keepalive msg from server via streaming session.
     *
     * @param timeout
     *            the timeout value to be used in milliseconds
     */
    public void setTimeout(final int timeout) {

        this.timeout = timeout;
    }// setTimeout
    /**
     * Check if execution expired by timeout.
     * This flag is to be set by listener to avoid data corruption on late reply.
     */
    public boolean isExpired ()
    {
        return this.expired;
    }/// boolean isExpired ()
    void markExpired()
    {
        this.expired = true;
    }// markExpired
    /**
     * Until we don't try to support keep alive in any strict way
     * It is fine just string comparison Connection: close
     * If you want it as a separate flag instead of header property -
     * Please override
     */
    public final boolean isConnectionClose()
    {
        final String closeHeader = getHeader("Connection");
        // The header name is matched ignoring case, but the value must be exactly "close"; "Close"
        // or "keep-alive, close" do not count.
        return (null != closeHeader) && "close".equals(closeHeader);
    }// isConnectionClose
    /**
     * Return a Collection of Cookies as RFC 2965 cookies
     *
     * @return a collection of RFC 2965-format cookies
     */
    public Collection<Cookie> getCookies() {

        // This is a live view of the map, so later addCookie calls show through it.
        return this.cookies.values();
    }

    /**
     * Sets the Cookies explicitly
     *
     * @param cookies
     *            cookies to set
     * @throws NullPointerException if cookies is null
     */
    public void setCookies(final Collection<Cookie> cookies) throws NullPointerException {

        if (null==cookies)
            throw new NullPointerException("cookies");

        // remove any existing Cookies since we are change them
        removeHeader("Cookie");

        // The new cookies are stored only in the map; no "Cookie" header is rebuilt here.
        this.cookies.clear();
        // set the new cookies
        for (final Cookie cookie : cookies) {
            addCookie(cookie);
        }
    }// setCookies

    /**
     * Adds Cookies explicitly
     *
     * @param cookies a collection of cookies to add to this message
     * @throws NullPointerException if cookies is null
     */
    public void addCookies(final Collection<Cookie> cookies)
    {
        if (null==cookies)
            throw new NullPointerException("cookies");

        for (final Cookie cookie : cookies)
        {
            addCookie(cookie);
        }
    }// addCookie
    /**
     * @param cookie
     * @throws NullPointerException if cookie is null
     */
    public void addCookie(final Cookie cookie)
    {
        // Keyed by name only. A same-named cookie replaces the earlier one but keeps its original
        // position in the map.
        if (null==cookie)
            throw new NullPointerException("cookies");
        // follow RFC 2965, 3.3 Cookies
        // cookies that are within the same scope (port) and have the same name should replace each other
        // presently, we ignore port - - -this might need to be integrated
        // maybe create a key based on <name>:<port> ???
        this.cookies.put(cookie.getName(), cookie);
    }// addCookie

    /**
     * Returns a {@link List} of {@link NameValuePair}s describing the headers
     * of this HTTP message.
     * The returned list is the message's own header list.
     * Multiple headers with same name are persisted in this list.
     *
     * @return a List of name-value header pairs
     */
    public List<NameValuePair> getHeaders()
    {
        // This is the internal list, so callers' changes alter the message directly.
        return this.headers;
    }// getHeaders

    /**
     * Adds a {@link NameValuePair header} to the message.
     *
     * @param header header to add
     * @throws NullPointerException if header is null
     */
    public void addHeader(final NameValuePair header) {

        if (null==header)
            throw new NullPointerException("header");

        // Duplicates are allowed and insertion order is kept.
        this.headers.add(header);

    }// addHeader
    /**
     * Adds a {@link NameValuePair header} to the message.
     *
     * @param name name of the header
     * @param value value of the header
     */
    public void addHeader(final String name, final String value)
    {
        addHeader(new NameValuePair(name, value));
    }// addHeader
    /**
     * Add list of headers to the message
     *
     * @param h the headers to add
     */
    public void addHeaders(final List<NameValuePair> h)
    {
        // Throws NullPointerException if h is null.
        for (final NameValuePair pair :h)
        {
            addHeader(pair);
        }// for
    }// addHeaders

    /**
     * Removes all headers with the specified name, ignoring case.
     *
     * @param name header to remove
     * @throws NullPointerException if name is null
     */
    public void removeHeader(final String name) throws NullPointerException {

        if (null==name)
            throw new NullPointerException("name");

        final Iterator<NameValuePair> i = this.headers.iterator();
        while (i.hasNext())
        {
            // Throws NullPointerException if a stored header has a null name.
            if (i.next().getName().equalsIgnoreCase(name))
            {
                i.remove();
            }
        }
    }// removeHeader

    /**
     * Sets a list of {@link NameValuePair headers} to the HttpMessage. This
     * method does not add to the list of headers already set on the message,
     * but clears it out and replaces it with the specified list of headers.
     *
     * @param h list of headers to set
     * @throws NullPointerException if list or header contained in the list is null
     */
    public void setHeaders(final List<NameValuePair> h) {

        if (null==h)
        {
            throw new NullPointerException("list");
        }// if

        this.headers.clear();
        // Cookies are cleared too, although the new list is not parsed for cookies.
        this.cookies.clear();
        for (final NameValuePair pair : h)
        {
            addHeader(pair);
        }// for
    }// setHeaders

    /**
     * Sets a {@link NameValuePair header} to the message. Any previously set
     * headers with the same name are removed.
     *
     * @param name header to add
     * @param value value of the header
     * @throws NullPointerException if name or value of the header is null
     */
    public void setHeader(final String name, final String value) {

        if (null==name)
            throw new NullPointerException("name");
        if (null==value)
            throw new NullPointerException("value");

        removeHeader(name); //we need to clean before set new data
        // The cookie map is cleared only for the exact case "Cookie", while removeHeader above
        // ignores case.
        if (name.equals("Cookie"))
            this.cookies.clear();
        
        addHeader(name, value);
    }// setHeader

    /**
     * Returns the value of the header specified by name.
     *
     * In this implementation, this is equivalent to calling the
     * getHeaderValues method, and then choosing the first string in the
     * returned array.
     *
     * @param name name of the header
     * @return value of the header
     * @throws NullPointerException if name is null
     */
    public String getHeader(final String name) throws NullPointerException
    {
        if (name == null)
            throw new NullPointerException("name");

        String ret = null;
        for (final NameValuePair pair : this.headers)
        {
            // The first match in insertion order wins, ignoring case.
            if (pair.getName().equalsIgnoreCase(name))
            {
                ret = pair.getValue();
                break;
            }// if
        }// for
        return ret;
    }// getHeader

    /**
     * Returns a String array of all values for headers with name
     *
     * @param name name of the header
     * @return String array of values
     * @throws NullPointerException if name is null
     */
    public String[] getHeaderValues(final String name)
    {
        if (name == null)
            throw new NullPointerException("name");

        final List<String> ret = new ArrayList<String>(2);
        for (final NameValuePair pair : this.headers)
        {
            if (pair.getName().equalsIgnoreCase(name))
                ret.add(pair.getValue());
        }// for
        return ret.toArray(new String[ret.size()]);
    }// getHeaderValues
    /**
     * Returns content length of the message
     *
     * @return integer content length value
     */
    public long getContentLength ()
    {
        // Stored as int and widened to long; -1 unless set.
        return this.contentLength;
    }// getContentLength
    /**
     * set content length of the message
     */
    public void setContentLength (final int contentLength)
    {
        this.contentLength = contentLength;
    }// setContentLength
    /**
     * Scale timeout using coef. due to connection latency.
     * @param guiTimeout the originally sheduled timeout
     * @return timeout scaled by the configured coefficient.
     */
    private static int scaleTimeout (final int guiTimeout)
    {
        // Exact comparison skips the multiply. Otherwise the cast truncates; for example, 1.5 *
        // 1001 gives 1501.
        if (timeoutCoef==1.)
            return guiTimeout;

        return (int)(timeoutCoef*guiTimeout);
    }// scaleTimeout

    /**
     * Returns a String representation of the header of the HTTP message.
     */
    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();

        // headers
        builder.append("headers:");
        for (final NameValuePair pair : this.headers)
        {
            builder.append("\n").append(pair.toString());
        }
        // cookies
        if ((null != this.cookies) && (this.cookies.size()>0)) {
            builder.append("\ncookies:");
            final Iterator<Cookie> it = this.cookies.values().iterator();
            while (it.hasNext())
            {
                final Cookie cookie = it.next();
                builder.append("\n\t").append(cookie);
            }
        }
        return builder.toString();
    }// toString
}//class
