/*
 * Checks that the zone XML made by ZoneParser.buildZoneXml parses back through ZoneXmlHandler into
 * a Zone with the same fields and service, that the text form has no service data, and that an
 * unknown uid gives no XML. Each test builds its own core from EngineFixture and puts the zone in
 * the current account's zone list, where the builder looks it up by uid.
 */
package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.Test;

import qnext.client.server.QnextServerCore;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;

public class ZoneXmlTest {

	@Test
	public void hostZoneXmlIsReadBackByTheClient() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		Zone zone = new Zone(core);
		zone.setUid(7);
		// The name, the description and the service data carry &, <, > and quotes, so the round
		// trip passes only if the builder escapes them and the handler unescapes them.
		zone.setName("Music & <more>");
		zone.setHash("abc123");
		zone.getInfo().setDescription("Songs \"live\"");
		ServiceInstance service = new ServiceInstance(core, zone);
		service.setName("PLJBSRV");
		service.setAnchor(new Rectangle(1, 2, 30, 40));
		service.setWidth(300);
		service.setHeight(200);
		service.setTop(5);
		service.setLeft(6);
		service.setData("list=<a&b>");
		service.setLocalID(3);
		zone.addService(service);
		core.getAccountManager().getCurrentEntry().getZones().addZone(zone);

		String xml = ZoneParser.buildZoneXml(core, 7, false);

		Zone read = new Zone(core);
		assertTrue(new ZoneXmlHandler().parseZone(xml, read));
		assertEquals("Music & <more>", read.getName());
		assertEquals(7, read.getUid());
		assertEquals("abc123", read.getHash());
		assertEquals("Songs \"live\"", read.getInfo().getDescription());
		assertEquals(1, read.getServiceCount());
		ServiceInstance readService = read.getServiceAt(0);
		assertEquals("PLJBSRV", readService.getName());
		assertEquals(new Rectangle(1, 2, 30, 40), readService.getAnchor());
		assertEquals(300, readService.getWidth());
		assertEquals(200, readService.getHeight());
		assertEquals(5, readService.getTop());
		assertEquals(6, readService.getLeft());
		assertEquals("list=<a&b>", readService.getData());
		assertEquals(3, readService.getLocalID());
	}

	@Test
	public void textZoneXmlLeavesOutServiceDataAndUnknownZonesGiveNone() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		Zone zone = new Zone(core);
		zone.setUid(9);
		ServiceInstance service = new ServiceInstance(core, zone);
		service.setName("PLFTSRV");
		service.setData("secret");
		zone.addService(service);
		core.getAccountManager().getCurrentEntry().getZones().addZone(zone);

		// With the flag true there is no <data> element, even though the service has data.
		String xml = ZoneParser.buildZoneXml(core, 9, true);
		assertTrue(xml.indexOf("<data>") < 0);
		// Uid 10 was never added, so the builder returns null rather than an empty document.
		assertNull(ZoneParser.buildZoneXml(core, 10, false));
	}
}
