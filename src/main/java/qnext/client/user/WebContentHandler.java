package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

import qnext.client.http.HTTPConnect;
import qnext.client.http.MimeTypes;
import qnext.client.implement.HTTPService;
import qnext.client.server.QnextServerCore;
import qnext.gui.contacts.PeerDescriptionLookup;

/**
 * This allows a remote user access to local servers and files in the HTTP web share environment.
 */
public class WebContentHandler {
	// This is the connection timeout for any sort of HTTP service (in milliseconds).
	private static final int CONNECT_TIMEOUT = 10000;
	
	// This is the root directory for all iframe pages.
	private static final String PRIMARY_FRAMES_BASE = "http://res.primary-host.example/ws/frames/";
	/**
	 * isProduction selects the primary base; any other build fetches frames from the secondary
	 * base.
	 */
	private static final String SECONDARY_FRAMES_BASE = "http://res.secondary-host.example/ws/frames/";
	
	// These are the system pages and files that are handled directly.
	private static final String ZONE_PAGE = "/zone.html";
	/**
	 * The zone page and avatar must match exactly, the load prefix is a prefix match, and any
	 * other path is served from the jar.
	 */
	private static final String AVATAR_PATH = "/avatar.png";
	private static final String SERVER_LOAD_PREFIX = "/server.load.";

	// These are alternative page tokens that are substituted when loading page content.
	private static final String USERNAME_TOKEN = "[%%USERNAME%%]";
	/**
	 * These tokens are replaced with XML-encoded values, and only in resources served as
	 * text/html.
	 */
	private static final String SERVICE_NAME_TOKEN = "[%%SERVICE_NAME%%]";
	private static final String ZONE_NAME_TOKEN = "[%%ZONE_NAME%%]";
	
	// This is the directory for local web content files.
	private static final String WEB_CONTENT_DIR = "qnext/resources/web/content";
	
	// This is a reference to the main application.
	private QnextServerCore server;
	
	// This is a reference to the zone this web content manager is working with.
	private Zone zone;
	
	// These are cached content items, indexed by requested file name.
	private static Hashtable<String,CachedContent> frameCache = new Hashtable<String,CachedContent>();
	/**
	 * The cache is static, so it is shared by every handler and keyed only by file name. Nothing
	 * here expires entries, and the stored timestamp is sent as the file time.
	 */
	private class CachedContent {
		byte[] content;
		long timestamp;
		public CachedContent( byte[] content, long timestamp ) {
			this.content = content;
			this.timestamp = timestamp;
		}
	}
	
	/**
	 * This creates a new WebContentHandler for the given zone.
	 */
	public WebContentHandler( QnextServerCore server, Zone zone ) {
		this.server = server;
		this.zone = zone;
	}
	
	/**
	 * This method writes a zone.html page (if possible)
	 */
	private boolean writeZonePage( List services, HTTPConnect conn ) {
		// Only proceed with this zone page if the zone is set as a webshare.
		if ( !this.zone.isWebshare() ) {
			// A zone that is not a webshare gets the unavailable page through the normal content
			// path.
			return handleRequest(services,conn,"/unavailable.html");
		}
		
		// Write out the first part of this HTML file.
		conn.response.out("<html>");
		conn.response.out("<head>");
		conn.response.out("<title>" + Utility.xmlEncode(this.zone.getName()) + "</title>");
		conn.response.out("</head>");
		conn.response.out("<body style=\"padding: 0; margin: 0;\">");
		
		// Write out all of the browser services.  Each service gets a special anchor.
		synchronized ( services ) {
			// The services list is locked while it is iterated, so code that locks the same list
			// waits. Anchor values are written as percentages.
			for ( int i=0 ; i < services.size() ; i++ ) {
				ServiceInstance inst = (ServiceInstance)services.get(i);

				// Only select instances that support web browsing (support level bit 1).
				if (( ((HTTPService)inst.getPeerService()).getSupportLevel() & 1 ) != 0 ) {
					// Create the iframe reference for this internal web browser.
					String srcURL = conn.request.getURLProtocol() + "://" + conn.request.getHost() + "/";
					srcURL += this.server.getAccountManager().getCurrentId() + "/" + inst.getHash() + "/";

					// Now write the actual iFrame HTML code.
					String output = "<iframe ";
					output += "style=\"position: absolute; top: " + inst.getAnchor().y + "%; ";
					output += "left: " + inst.getAnchor().x + "%; ";
					output += "height: " + inst.getAnchor().height + "%; ";
					output += "width: " + inst.getAnchor().width + "%;\" ";
					output += "border=\"0\" frameborder=\"0\" ";
					output += "src=\"" + srcURL + "\">";
					output += "</iframe>";
					
					// Write this iframe reference to the stream.
					conn.response.out(output);
				}
			}
		}
		
		// Write out the last part of this HTML file.
		conn.response.out("</body>");
		conn.response.out("</html>");
		conn.response.commit();
		return true;
	}
	
	/**
	 * This handles browser avatar requests.
	 */
	private boolean sendAvatar( HTTPConnect conn, String requestPath ) throws Exception {
		// Retrieve the avatar file from the directory.
		String localPath = this.server.getUserDirectory() + "avatar.png";
		File avatarFile = new File(localPath);

		// Verify this avatar file and force the copy if necessary...
		if ( !avatarFile.exists() ) {
			// A missing avatar is generated before the read; if the file still cannot be read, the
			// method returns false.
			PeerDescriptionLookup.updateWebAvatar(this.server);
		}
		
		byte[] content = FileTools.readFile(localPath);
		if ( content != null ) {
			long fileTime = avatarFile.lastModified();
			String mimeType = MimeTypes.getMimeType(requestPath);
			conn.response.send(content,mimeType,fileTime,true);
			return true;
		}
		return false;
	}
	
	private boolean sendResource( HTTPConnect conn, String requestPath, byte[] content, long fileTime ) throws Exception {
		// Write out this local file.
		String mimeType = MimeTypes.getMimeType(requestPath);

		// Replace field tokens in HTML pages.
		if ( "text/html".equals(mimeType) ) {
			// HTML is decoded as UTF-8, its tokens are replaced and it is written as text; other
			// types are sent as raw bytes with their file time.
			String htmlData = new String(content,"utf-8");
			htmlData = Toolbox.replaceAll(htmlData,USERNAME_TOKEN,Utility.xmlEncode(this.server.getAccountManager().getCurrentEntry().getName()));
			htmlData = Toolbox.replaceAll(htmlData,SERVICE_NAME_TOKEN,Utility.xmlEncode(this.zone.getMainService(this.server,true).getPeerService().getName()));
			htmlData = Toolbox.replaceAll(htmlData,ZONE_NAME_TOKEN,Utility.xmlEncode(this.zone.getName()));
			conn.response.out(htmlData);
			conn.response.commit();
		} else {
			conn.response.send(content,mimeType,fileTime,true);
		}
		return true;
	}
	
	private boolean sendContentFile( HTTPConnect conn, String requestPath, boolean compressed ) throws Exception {
		// Load the resource from the local jar file.
		String fileName = WEB_CONTENT_DIR + requestPath;
		byte[] content = FileTools.extractFile(this.server.getJarPath(),fileName);
		// The gzip header is added only when content was found and the caller asked for it;
		// handleRequest always passes false.
		if ( ( content != null ) && ( compressed ) ) {
			// Advertise the fact that this file is compressed...
			conn.response.addHeader("Content-Encoding","gzip");
		}
		
		// Return whether writing this file succeeded.
		return (( content == null ) ? false : this.sendResource(conn,requestPath,content,FileTools.getFileTime(this.server.getJarPath(),fileName)));
	}
	
	private CachedContent fetchRemote( String queryURL ) {
		try {
			URL fullURL = new URL(queryURL);
			URLConnection connection = fullURL.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			// URLConnection.getContentType can return null; the resulting exception is caught
			// below and the method returns null.
			if ( connection.getContentType().trim().toLowerCase().startsWith("text/html") ) {
				// Try to load this page.
				StringBuffer data = new StringBuffer();
				// readLine drops line terminators, so each line gets a newline back. The page is
				// read and re-encoded as UTF-8, the charset sendResource decodes it with.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
				while ( true ) {
					String line = reader.readLine();
					if ( line == null ) {
						break;
					}
					data.append(line).append('\n');
				}
				reader.close();
				byte[] content = data.toString().getBytes("utf-8");
				return new CachedContent(content,System.currentTimeMillis());

			} else {
				// This isn't an HTML file so read the content without parsing it.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				InputStream input = connection.getInputStream();
				byte[] buffer = new byte[4096];
				while ( true ) {
					int count = input.read(buffer);
					if ( count < 0 ) {
						break;
					}
					output.write(buffer,0,count);
				}
				input.close();
				byte[] content = output.toByteArray();
				// An empty non-HTML body counts as a failure, while an empty HTML page is still
				// cached and served.
				return (( content.length > 0 ) ? new CachedContent(content,System.currentTimeMillis()) : null );
			}
		} catch ( Exception exc ) {
			exc.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A cached entry is served whenever one exists. A new fetch is stored only if the cache flag
	 * and the connection both allow it.
	 */
	private boolean sendFrame( HTTPConnect conn, String fileName, String params, boolean cache ) throws Exception {
		// Allow the output to be permanently cached as well.
		cache = (cache ? conn.getAllowCache() : cache);
		
		// Execute this request as promised.
		CachedContent output = frameCache.get(fileName);
		if ( output == null ) {
			// Generate the query URL for this page and any parameters.
			String queryURL = ( QnextServerCore.isProduction() ? PRIMARY_FRAMES_BASE : SECONDARY_FRAMES_BASE );
			// Parameters are part of the fetched URL but not of the cache key, which is why
			// handleRequest allows caching only when there are no parameters.
			queryURL += fileName + params;

			// Try to get this resource remotely...
			output = this.fetchRemote(queryURL);
			if ( output == null ) {
				// We weren't able to make a connection, so we'll just abort sending this page.
				return false;
			}
			
			// If we successfully buffered this remote page then store it.
			if ( cache ) {
				frameCache.put(fileName,output);
			}
		}
		return this.sendResource(conn,fileName,output.content,output.timestamp);
	}
	
	/**
	 * This is the main protocol handler.
	 */
	protected boolean handleRequest( List services, HTTPConnect conn, String requestPath ) {
		try {
			// This method pre-handles all of the system pages.
			if ( requestPath.equals(ZONE_PAGE) ) {
				return this.writeZonePage(services,conn);
				
			} else if ( requestPath.equals(AVATAR_PATH) ) {
				return this.sendAvatar(conn,requestPath);
				
			} else if ( requestPath.startsWith(SERVER_LOAD_PREFIX) ) {
				// The prefix is stripped; for example, "/server.load.news.html" fetches
				// "news.html".
				return this.sendFrame(conn,requestPath.substring(SERVER_LOAD_PREFIX.length()),conn.getParamString(),(conn.getParamString().length()==0));
				
			} else {
				return this.sendContentFile(conn,requestPath,false);
			}
			
		} catch ( Throwable exc ) {
			// Only handle the exception here.  There's nothing else to be done.
			return false;
		}
	}
}
