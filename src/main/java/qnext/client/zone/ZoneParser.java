/*
 * Handles zone messages arriving on a peer connection. parseData lets the PeerData base consume
 * input first, then passes received class blobs to the zone extension and routes PeerWrapper
 * messages by ID through dispatchMessage2. The routed handlers answer zone requests with zone XML
 * built from the current account's zone and its services, apply a received zone description to the
 * zone extension, check clients, and stream class or resource bytes back as ExternalClassWrapper
 * replies. Replies go out through the inherited peerThread and its outbox.
 */
package qnext.client.zone;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.ClassExtractor;

import java.util.StringTokenizer;
import java.util.logging.Level;

import qnext.client.ExternalClassLoader;
import qnext.client.PeerConstants;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerService;
import qnext.client.logging.DebugLoggers;
import qnext.client.logging.DebugStrings;
import qnext.client.logging.LogCategory;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.server.parser.PeerData;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.services.support.ClientServices;
import qnext.services.support.ExtensionMenuLoader;
import qnext.services.support.ServiceFormatter;

public class ZoneParser extends PeerData
{

	// member data
	private ZoneClientExtension zone = null;

	// accessors
	public ZoneClientExtension getZone()	{ return zone; }
	public void setZone(ZoneClientExtension z)	{ zone = z; }

	@Override
	public String getName()
	{
		return "PeerLink Zone Parser";
	}

	// data handling
	@Override
	public boolean parseData(Object o)
	{
		// The base class gets the first chance; only data it does not consume reaches the
		// zone-specific handling below.
		if (super.parseData(o))
			return true;

		// Any exception from the zone or the dispatch handlers is printed and becomes a false
		// result instead of propagating to the caller.
		try
		{
			if (o instanceof ExternalClassWrapper)
			{
				ExternalClassWrapper pc = (ExternalClassWrapper)o;
				// A received class blob goes straight to the zone extension, and its answer
				// becomes the parse result.
				return zone.loadExternalClass(pc);
			}
			else if (o instanceof PeerWrapper)
				return dispatchMessage2((PeerWrapper)o);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean dispatchMessage2(PeerWrapper pw)
	{
		// The string payload is decoded once and shared by the handlers that take text; the
		// profile and description handlers read the wrapper again themselves.
		String s = pw.getStringData(peerThread.outbox);
		// Unlisted message IDs fall through to false.
		switch (pw.getMessageID())
		{
			// The peer asks for a zone by uid, and the answer goes out as a BZI_ZONE_DESCRIPTION
			// message.
			case PeerConstants.BZI_ZONE_PROFILE:		// client->server request
				return handleZoneRequest(pw);

			case PeerConstants.BZI_ZONE_DESCRIPTION:		// server->client response
				// This message is reported as handled even when updateZoneFromXml fails and
				// disconnects.
				updateZoneFromXml(pw);
				return true;

			case PeerConstants.BZI_CLIENT_TRANSFER:
				// Payload is a client identification; on success the reply is a BZI_CLIENT_CLASS
				// message, which lands in handleClientEvent on the other side.
				return handleClientCheck(s);

			case PeerConstants.BZI_CLIENT_CLASS:
				return handleClientEvent(s);

			case PeerConstants.BZI_LOAD_CLASS:
				return sendCode(s);

			case PeerConstants.BZI_LOAD_RESOURCE:
				return sendResource(s);
		}
		return false;
	}

	/*
	 * Strip base server path, if it appears at the beginning, and return a path relative
	 * to the installation directory.
	 */
	private String stripBasePath(ExternalClassLoader ecl)
	{
		// Example: with install path /opt/app/ and jar path /opt/app/clients/x.jar the result is
		// clients/x.jar; a jar outside the install path is returned unchanged, since only a plain
		// prefix match is done.
		String jarPath = ecl.getJarPath();

		String installPath = this.getServerCore().getInstallPath();
		if (jarPath.startsWith(installPath))
			jarPath = jarPath.substring(installPath.length());

		return jarPath;
	}

	/*
	 * The key used to store a client code blob from the server
	 */
	private String codeTableKey(String jarPath, String jarVersion)
	{
		// Example: class name com/q/Foo with jar version 3 gives CodeTable:Server:com/q/Foo:3, so
		// a new jar version never reads an entry stored for an older one.
		return "CodeTable:Server:"+jarPath+":"+jarVersion;
	}

	private boolean sendCode(String s)
	{
		try
		{
			// Expects exactly two form-feed separated tokens, the client identification and the
			// class name; anything else returns false without a reply.
			StringTokenizer st = new StringTokenizer(s, "\f");
			if (st.countTokens() != 2)
				return false;

			String clientName = st.nextToken();
			String className = st.nextToken();

			// if codebase is specified as server local, the data should be pulled from our local server disk
			boolean local = className.startsWith("codebase://");
			if (local)
				className = className.substring("codebase://".length());

			// The client's class loader is cast to ExternalClassLoader, and its jar path and
			// version label the reply; an unknown client makes this line throw, which the outer
			// catch turns into false.
			ClassLoader cl = ((PeerClient)getServerCore().getClients().findByIdentification(clientName)).getClass().getClassLoader();
			String jarPath = stripBasePath((ExternalClassLoader) cl);
			String jarVersion = ((ExternalClassLoader)cl).getJarVersion();

			// try the local first
			byte[] content = null;
			String digest = null;
			if (local)
			{
				try
				{
					// look in local cache for it first
					if (!getServerCore().hasDebugToken("codebase"))
					{
						content = getServerCore().getMainCache().getAsset(codeTableKey(className, jarVersion));
						if (content != null && getServerCore().hasDebugToken("codestream"))
							System.out.println("Found cached server local codebase: "+className);
					}

					// didn't find anything cached
					if (content == null)
					{
						// pull from a local file
						ClassExtractor xc = new ClassExtractor(((ExternalClassLoader)cl).getJarPath());
						// Extraction uses the loader's full jar path, not the stripped one sent in
						// the reply.
						content = xc.getBlob();

						// replace the cached version with what we just found (unless the codebase debug token is set)
						if (!getServerCore().hasDebugToken("codebase"))
						{
							if (getServerCore().hasDebugToken("codestream"))
								System.out.println("Storing cached server local codebase: "+className);
							// Stored under the same key read above, so the next request for this
							// class name and jar version is served from the cache.
							getServerCore().getMainCache().putAsset(codeTableKey(className, jarVersion), content, -1);
						}
					}
					// Local codebase replies send the word codebase in the digest slot; any
					// failure in this block leaves content null and falls through to the class
					// loader read.
					digest = "codebase";
				}
				catch (Exception e)
				{
				}
			}

			// otherwise read it from the class loader
			if (content == null)
			{
				// Reached when the request is not local or the local path produced nothing; reads
				// the single class and its SHA1-Digest manifest attribute, and a failure leaves
				// both null.
				try
				{
					content = ((ExternalClassLoader)cl).readClassBytes(className, true);
					digest = ((ExternalClassLoader)cl).getManifestAttribute(className, true, "SHA1-Digest");
				}
				catch (Throwable t)
				{
				}
			}

			if (getServerCore().hasDebugToken("codestream"))
				System.out.println("Sending streamed code: "+className);
			// The reply is sent even when every read failed, so a well-formed request still gets
			// an answer, with null content and digest in that case.
			ExternalClassWrapper ecw = new ExternalClassWrapper(jarPath, jarVersion, clientName, digest, className, content);
			peerThread.send(ecw);
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	private boolean sendResource(String s)
	{
		try
		{
			// Same two-token format as sendCode: client identification, then a resource name
			// relative to the client's package.
			StringTokenizer st = new StringTokenizer(s, "\f");
			if (st.countTokens() != 2)
				return false;

			String clientName = st.nextToken();
			String name = st.nextToken();

			PeerClient pc = (PeerClient)getServerCore().getClients().findByIdentification(clientName);
			ClassLoader cl = pc.getClass().getClassLoader();
			String jarPath = stripBasePath((ExternalClassLoader) cl);
			String jarVersion = ((ExternalClassLoader)cl).getJarVersion();

			// make fully qualified name
			String className = pc.getClass().getName().replace('.', '/');	// com/q/XxClient
			className = className.substring(0, className.lastIndexOf('/')); // com/q
			// Example: client class com.q.XxClient and name icon.png resolve to com/q/icon.png.
			className += '/'+name;

			// resolve the resource compared to the loaded class, first looking in the class loader
			byte[] content = null;
			String digest = null;
			try
			{
				// A failed read leaves content and digest null, and the reply below is still sent.
				content = ((ExternalClassLoader)cl).readClassBytes(className, false);
				digest = ((ExternalClassLoader)cl).getManifestAttribute(className, false, "SHA1-Digest");
			}
			catch (Throwable t)
			{
			}

			if (getServerCore().hasDebugToken("codestream"))
				System.out.println("Sending streamed resource: "+className);
			// The reply names the resource by the short name the peer asked for, not the qualified
			// path used for the lookup.
			ExternalClassWrapper ecw = new ExternalClassWrapper(jarPath, jarVersion, clientName, digest, name, content);
			peerThread.send(ecw);
			return true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return false;
	}

	private boolean handleClientEvent(String s)
	{
		StringTokenizer st = new StringTokenizer(s, "\f");
		if (st.countTokens() != 2)
		{
			// A payload that is not exactly name and source ends the zone connection with
			// ERROR_INVALID_CLIENT.
			zone.disconnect(ZoneClientExtension.ERROR_INVALID_CLIENT);
			return false;
		}

		String clientName = st.nextToken();
		String source = st.nextToken();

		// Payload comes from handleClientCheck as the client name and its class name; the zone
		// extension loads that class for the client.
		return zone.loadServiceClass(clientName, source);
	}

	private boolean handleClientCheck(String clientName)
	{
		// look up the client and, if it passes the check, answer with its class name
		PeerClient pc1 = (PeerClient)getServerCore().getClients().findByIdentification(clientName);
		// An unknown client returns false and sends no reply.
		if (pc1 == null)
			return false;
		// Errors as well as exceptions thrown by the validity check count as a failed check.
		try
		{
			if (!ClientServices.isClientValid(pc1))
				return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		catch (Error e)
		{
			e.printStackTrace();
			return false;
		}

		// The reply payload is the client name and class name joined by a form feed, the format
		// handleClientEvent splits.
		peerThread.send(new PeerWrapper(PeerConstants.BZI_CLIENT_CLASS, clientName+"\f"+ pc1.getClass().getName(), peerThread.outbox));
		return true;
	}

	private boolean updateZoneFromXml(PeerWrapper pw)
	{
		// The name is read before and after parseZone so a rename can be detected; a missing zone
		// info counts as an empty name.
		String oldName = zone.getZoneInfo() != null ? zone.getZoneInfo().getName() : "";

		ZoneXmlHandler handler = new ZoneXmlHandler();
		if (!handler.parseZone(pw.getStringData(peerThread.outbox), zone.getZoneInfo()))
		{
			DebugLoggers.getLogger(LogCategory.ZONE).log(Level.WARNING,
															"Zone XML Corrupted \t" +
															DebugStrings.describeZoneInfo(zone.getZoneInfo()));
			// Corrupt XML is logged with the current zone description and closes the zone
			// connection before any services are built.
			zone.disconnect(ZoneClientExtension.ERROR_ZONE_XML_CORRUPTED);
			return false;
		}

		String newName = zone.getZoneInfo() != null ? zone.getZoneInfo().getName() : "";

		// if zone name changed, update
		try
		{
			// A rename updates the zone label and, when the zone component is shown in the live
			// content, its displayed name; exceptions here are ignored so service construction
			// below still runs.
			if (!oldName.equals(newName))
			{
				zone.setZoneLabel(newName, true);
				if (zone.getClientContext().getLiveContent().indexOfComponent(
					ExtensionMenuLoader.getZoneComponent(zone)) >= 0)
					zone.getClientContext().getLiveContent().updateName(zone, newName);
				DebugLoggers.getLogger(LogCategory.ZONE).log(
					Level.INFO,
					"Zone name updated \t" + DebugStrings.describeZoneInfo(zone.getZoneInfo()));
			}
		}
		catch (Exception e)
		{
		}

		// with all data collected, can now construct services
		zone.constructServices();
		return true;
	}

	public static String buildZoneXml(QnextServerCore server, int zuid, boolean text)
	{
		// Only zones of the current account are searched; an unknown uid yields null, which
		// sendZoneXml treats as failure.
		Zone zi = server.getAccountManager().getCurrentEntry().getZones().findById(zuid);
		if (zi == null)
			return null;

		StringBuffer sb = new StringBuffer(4096);
		sb.append("<zone>");
		// Text values are XML-encoded, while the uid, hash and boolean flag are appended as they
		// are.
		sb.append("<name>" + Utility.xmlEncode(zi.getName()) + "</name>");
		sb.append("<uid>" + zi.getUid() + "</uid>");
		sb.append("<hash>" + zi.getHash() + "</hash>");
		sb.append("<web>" + zi.supportsHttp() + "</web>");
		sb.append("<description>" + Utility.xmlEncode(zi.getInfo().getDescription()) + "</description>");
		sb.append("<services>");
		for (int i=0; i<zi.getServiceCount(); i++)
		{
			// service up
			ServiceInstance si = zi.getServiceAt(i);
			sb.append("<service>");
			sb.append("<anchor>");
			sb.append("<x>" + si.getAnchor().x + "</x>");
			sb.append("<y>" + si.getAnchor().y + "</y>");
			sb.append("<w>" + si.getAnchor().width + "</w>");
			sb.append("<h>" + si.getAnchor().height + "</h>");
			sb.append("</anchor>");
			sb.append("<width>" + si.getWidth() + "</width>");
			sb.append("<height>" + si.getHeight() + "</height>");
			sb.append("<top>" + si.getTop() + "</top>");
			sb.append("<left>" + si.getLeft() + "</left>");
			sb.append("<name>" + Utility.xmlEncode(si.getName()) + "</name>");
			// Passing text as true omits each service's data element.
			if (!text)
				sb.append("<data>" + Utility.xmlEncode(si.getData()) + "</data>");
			sb.append("<uid>" + si.getLocalID() + "</uid>");
			// A service that createService cannot supply gets no jar, client or synopsis elements.
			PeerService ps = server.createService(si.getName());
			if (ps != null)
			{
				ExternalClassLoader ecl = (ExternalClassLoader) ps.getClass().getClassLoader();

				// The jar element carries the loader's jar version, not its path.
				sb.append("<jar>" + ecl.getJarVersion() + "</jar>");

				sb.append("<client>");
				sb.append("<name>" + Utility.xmlEncode(ServiceFormatter.getServiceName(ps)) + "</name>");
				sb.append("<version>"+Utility.xmlEncode(ServiceFormatter.getServiceVersion(ps))+"</version>");
				sb.append("</client>");

				sb.append("<synopsis>");
				sb.append("<server>" + Utility.xmlEncode(si.getPeerService().getName()) + "</server>");
				// The synopsis client is looked up by the service name from ServiceFormatter.
				PeerClient client = (PeerClient)server.getClients().findByIdentification(ServiceFormatter.getServiceName(ps));
				sb.append("<client>" + Utility.xmlEncode(client.getName()) + "</client>");
				sb.append("</synopsis>");
			}

			// end this service
			sb.append("</service>");
		}

		// end zone xml
		sb.append("</services>");
		sb.append("</zone>");

		return sb.toString();
	}

	public static boolean sendZoneXml(QnextServerCore server, PeerThread pt, int zuid, boolean text, int messageId)
	{
		try
		{
			String xml = buildZoneXml(server, zuid, text);
			if (xml == null)
				return false;

			// Only connections that are not the main pipe are registered on the zone with
			// addThread before the send.
			if (!pt.isMainPipe())
			{
				Zone zi = server.getAccountManager().getCurrentEntry().getZones().findById(zuid);
				if (zi == null)
					return false;
				zi.addThread(pt);
			}

			pt.send(new PeerWrapper(messageId, xml, pt.outbox));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private boolean handleZoneRequest(PeerWrapper pw)
	{
		int zuid;
		try
		{
			// The payload must be a decimal uid, for example 42; anything else is printed and
			// returns false with no reply.
			zuid = Integer.parseInt(pw.getStringData(peerThread.outbox));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return sendZoneXml(getServerCore(), peerThread, zuid, false, PeerConstants.BZI_ZONE_DESCRIPTION);
	}
}
