/*
 * Fills an existing Zone from its XML description. parseZone hands the UTF-8 bytes to a
 * tag-indexed Parser that reports back to this handler. startElement opens a ServiceInstance for a
 * zone, services, service path and opens an anchor rectangle; characters copies text into
 * whichever object the current tag path selects. endElement adds the finished service to the zone
 * and gives the rectangle to the service. The three current fields carry state between these
 * callbacks, so one handler holds one parse's progress.
 */
package qnext.client.zone;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.awt.Rectangle;
import java.io.IOException;

import org.xml.sax.SAXException;

import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;

public class ZoneXmlHandler extends SAXHandler {
	private Zone currentZone = null;
	private ServiceInstance currentService = null;
	private Rectangle currentRect = null;
	
    /**
     * Each TAG_ value is the index of its name in TAG_NAMES, so the two must stay in step; e.g.
     * TAG_SERVICE = 4 selects "service".
     */
    private static final int TAG_NAME = 0;
    private static final int TAG_UID = 1;
    private static final int TAG_ZONE = 2;
    private static final int TAG_SERVICES = 3;
    private static final int TAG_SERVICE = 4;
    private static final int TAG_ANCHOR = 5;
    private static final int TAG_DATA = 6;
    private static final int TAG_WIDTH = 7;
    private static final int TAG_HEIGHT = 8;
    private static final int TAG_CLIENT = 9;
    private static final int TAG_VERSION = 10;
    private static final int TAG_X = 11;
    private static final int TAG_Y = 12;
    private static final int TAG_W = 13;
    private static final int TAG_H = 14;
    private static final int TAG_TOP = 15;
    private static final int TAG_LEFT = 16;
    private static final int TAG_DESCRIPTION = 17;
    private static final int TAG_SYNOPSIS = 18;
    private static final int TAG_SERVER = 19;
    private static final int TAG_JAR = 20;
    private static final int TAG_HASH = 21;
    private static final int TAG_WEB = 22;
    
    private String[] TAG_NAMES = { "name", "uid", "zone", "services", "service", 
            "anchor", "data", "width", "height", "client", "version",
            "x", "y", "w", "h", "top", "left", "description", "synopsis",
            "server", "jar", "hash", "web"
    };

	
	public ZoneXmlHandler() {
	}
	
	/**
	 * Returns true whatever happens. SAX and IO errors are only printed and can leave the zone
	 * partly filled, while a NumberFormatException from a numeric field is not caught and
	 * propagates.
	 */
	public boolean parseZone(String xml, Zone into) {
		try {
			currentZone = into;
			Parser parser = new Parser(this, TAG_NAMES);
			parser.parse(xml.getBytes("utf-8"));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public void startElement(int tag) throws SAXException {
		switch (tag) {
		case TAG_SERVICE:
			// Only a service element reached through the zone and services tags starts a new
			// instance, tied to currentZone.
			if (tokenPath(new int[] { TAG_ZONE, TAG_SERVICES, TAG_SERVICE })) {
				currentService = new ServiceInstance(null, currentZone);
			}
			break;
		case TAG_ANCHOR:
			// Every anchor starts at x 0, y 0, 100 wide and 100 high, so any of x, y, w or h it
			// lacks keeps that default.
			currentRect = new Rectangle(0, 0, 100, 100);
			break;
		}
	}
	
	@Override
	public void endElement(int tag) throws SAXException {
		switch (tag) {
		case TAG_SERVICE:
			if (tokenPath(new int[] { TAG_ZONE, TAG_SERVICES, TAG_SERVICE })) {
				currentZone.addService(currentService);
				currentService = null;
			}
			break;
		case TAG_ANCHOR:
			// The rectangle, with whatever x, y, w and h characters wrote into it, goes to the
			// service being built.
			currentService.setAnchor(currentRect);
			currentRect = null;
			break;
		}			
	}

	@Override
	public void characters(String value) throws SAXException{
		// Zone-level paths are tested first, then the service paths. The name, client and uid tags
		// mean different things at each depth, so each test names its full path.
		if (tokenPath(new int[] { TAG_ZONE, TAG_NAME })) {
			currentZone.setName(value);
		} else if (tokenPath (new int[] {TAG_ZONE, TAG_UID})) {
			// The uid text is trimmed and parsed as a decimal int; non-numeric text throws.
			currentZone.setUid(new Integer(value.trim()).intValue());
		} else if (tokenPath (new int[] {TAG_ZONE, TAG_WEB})) {
			currentZone.setHidden(parseBoolean(value));
		} else if (tokenPath (new int[] {TAG_ZONE, TAG_HASH})) {
			currentZone.setHash(value.trim());
		} else if (tokenPath(new int[] {TAG_ZONE, TAG_DESCRIPTION})) {
			 currentZone.getInfo().setDescription(value);
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_SYNOPSIS, TAG_CLIENT })) {
			currentService.setClientKey(value);
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_SYNOPSIS, TAG_SERVER })) {
			currentService.setClientType(value);
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_NAME })) {
			currentService.setName(value);
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_WIDTH })) {
			// Size and position values are trimmed, parsed as decimal and passed as Integer
			// objects.
			currentService.setWidth(new Integer(value.trim()));
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_HEIGHT })) {
			currentService.setHeight(new Integer(value.trim()));
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_TOP })) {
			currentService.setTop(new Integer(value.trim()));
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_LEFT })) {
			currentService.setLeft(new Integer(value.trim()));
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_X })) {
			// The anchor coordinates overwrite the defaults set in startElement, unboxed into the
			// rectangle's int fields.
			currentRect.x = new Integer(value.trim());
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_Y })) {
			currentRect.y = new Integer(value.trim());
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_W })) {
			currentRect.width = new Integer(value.trim());
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_ANCHOR, TAG_H })) {
			currentRect.height = new Integer(value.trim());
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_DATA })) {
			currentService.setData(value);
		} else if (tokenPath(new int[] { TAG_SERVICES, TAG_SERVICE, TAG_JAR })) {
			currentService.setJarVersion(value);
		} else if (tokenPath(new int[]{TAG_SERVICES,TAG_SERVICE,TAG_CLIENT,TAG_NAME})){
			currentService.setClientName(value);
		} else if (tokenPath(new int[]{TAG_SERVICES,TAG_SERVICE,TAG_CLIENT,TAG_VERSION})){
			currentService.setClientVersion(value);
		} else if (tokenPath(new int[] {TAG_SERVICES,TAG_SERVICE,TAG_UID})){
			currentService.setLocalID(new Integer(value.trim()));
		}
	}

}
