package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentOut;
import com.zalrelix.comm.util.NameValuePair;

import java.net.URL;
import java.util.ArrayList;

/**
 * Encapsulates response headers and content storage for the http response object
 */
public final class HttpResponse extends HttpMessage implements IHttpResponseClient, IHttpResponseSet
{
	/** Hold http response code  */
	private int statusCode;

	/** Hold http reason phrase */
	private String statusMessage;

	/** Hold http content encoding target */
	private String encoding;

	/** Hold chunaked flag for parsing. */
	private boolean chunked;
	/**
	 * Kept apart from the message headers, so getHeader and toString do not see these.
	 */
	private ArrayList<NameValuePair> extraHeaders = new ArrayList<NameValuePair>();
	/**
	 * Request messag that created that response
	 */
	private final HttpRequest request;
	/**
	 * Create new response object
	 * @param request
	 */
	public HttpResponse(final HttpRequest request)
	{
		this.request = request;
	}//
	public URL getUrl()
	{
		// request must be non-null: URL, content and redirect checks all dereference it.
		return this.request.getUrl();
	}// getUrl
	@Override
	public int getStatusCode()
	{
		return this.statusCode;
	}

	@Override
	public void setStatusCode(final int statusCode)
	{
		this.statusCode = statusCode;
	}

	@Override
	public String getStatusMessage()
	{
		return this.statusMessage;
	}

	@Override
	public void setStatusMessage(final String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	@Override
	public boolean isChunked()
	{
		return this.chunked;
	}

	@Override
	public void setChunked(final boolean chunked)
	{
		this.chunked = chunked;
	}
	@Override
	public String getRedirectLocation()
	{
		return getHeader("Location");
	}
	@Override
	public String getEncoding()
	{
		return this.encoding;
	}

	@Override
	public void setEncoding(final String encoding)
	{
		this.encoding = encoding;
	}



	/**
	 * Content of the http response
	 */
	@Override
	public IHttpContentIn getContentIn()
	{
		// The content streams belong to the request; the response holds none of its own.
		return this.request.getContentIn();
	}// getContentIn


	/** Response content out, may be used for streaming */
	@Override
	public IHttpContentOut getContentOut()
	{
		return this.request.getContentOut();
	}// getContentOut
	/**
	 * Corresponding request for his message
	 */
	public com.zalrelix.comm.http.HttpRequest getRequest()
	{
		return this.request;
	}
	public ArrayList<NameValuePair> getExtraHeaders(){
		return this.extraHeaders;
	}
	@Override
	public boolean isRedirect()
	{
		// Only 301, 302 and 307 count, and only when the request follows redirects.
		return this.request.isFollowRedirects() &&
				(getStatusCode()==301 ||  getStatusCode()==302 || getStatusCode()==307);
	}
	public void addExtraHeader(final NameValuePair pair){
		this.extraHeaders.add(pair);
	}
	@Override
	public String toString()
	{
		final StringBuilder b = new StringBuilder();
		// Prints "null" if no reason phrase was set.
		b.append(this.statusCode).append(' ').append(this.statusMessage).append('\n');
		b.append("\tchunked=").append(this.chunked);
		b.append('\n').append(super.toString());
		return b.toString();
	}// toString
}// class HttpResponse
