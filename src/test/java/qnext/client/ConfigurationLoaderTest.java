/*
 * Round-trips config.xml. Before each test user.home is pointed at a temporary folder, so the app
 * data directory starts fresh. Each test fills a core built by newCore, writes the file, loads it
 * into a second core and compares what comes back. The cases are a fresh install, an account with
 * a contact group, a contact and a zone shared with that contact, and the close choice from the
 * options.
 */
package qnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.utility.LockObject;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.user.Account;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerThreadList;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.client.zone.EngineFixture;
import qnext.services.DefaultServer;

/**
 * config.xml as the start-up writes it (QnextServerCore.writeConfigFile) and reads it back
 * (ConfigurationLoader.load), in a scratch user home.
 */
public class ConfigurationLoaderTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * The user.home value from before the test, put back by restoreHome.
	 */
	private String savedHome;

	@Before
	public void useScratchHome() {
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getAbsolutePath());
		// getAppDataDirectory is read after user.home changes, so the folder is created inside the
		// scratch home.
		new File(QnextServerCore.getAppDataDirectory()).mkdirs();
	}

	@After
	public void restoreHome() {
		// @After runs even when a test fails, so later tests in the same JVM never see the scratch
		// path.
		System.setProperty("user.home", savedHome);
	}

	/**
	 * Builds a core without starting it, sets its lock, skin name and three service managers by
	 * field name, and adds a DefaultServer. The zone test names its service DEFAULTSERVER and
	 * expects a main service back after loading.
	 */
	private static QnextServerCore newCore() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		EngineFixture.set(core, "configLock", new LockObject());
		EngineFixture.set(core, "skinName", "brockton");
		EngineFixture.set(core, "httpApplications", new ServiceManager());
		EngineFixture.set(core, "liveZonePanels", new ServiceManager());
		EngineFixture.set(core, "nodeMenus", new ServiceManager());
		core.getServices().add(new DefaultServer());
		return core;
	}

	private static String configPath() {
		return QnextServerCore.getAppDataDirectory() + "config.xml";
	}

	@Test
	public void freshInstallWritesAConfigThatLoads() throws Exception {
		// The scratch home starts empty, so the loader cannot read an earlier config by mistake.
		assertTrue(!new File(configPath()).exists());
		newCore().writeConfigFile();
		assertTrue(new File(configPath()).exists());

		// A second core, so nothing read back can come from the writer's memory.
		QnextServerCore reader = newCore();
		ConfigurationLoader loader = new ConfigurationLoader();
		assertTrue(loader.load(configPath(), reader));
		assertTrue(!loader.isVersionOutdated());
		// Only the blank entry the account manager starts with.
		assertEquals(1, reader.getAccountManager().getCount());
	}

	@Test
	public void accountWithContactsGroupsAndZonesReadsBack() throws Exception {
		QnextServerCore core = newCore();
		PeerThreadList accounts = core.getAccountManager();
		Account account = new Account(accounts);
		account.setUid(1001);
		account.setName("alice");
		accounts.addEntry(account);

		NodeTreeManager peers = account.getPeers();
		PeerNode group = new PeerNode(peers, "Work", -103, 38);
		group.setKnownPeer(true);
		// The group goes under the friends node and bob under the group: the tree that findGroup
		// and findChild walk after loading.
		peers.addChild(peers.getFriendsNode(), group);
		PeerNodeClient bob = new PeerNodeClient(peers, "bob", 2002, 22);
		bob.setKnownPeer(true);
		peers.addChild(group, bob);

		Zone zone = new Zone(core);
		// The zone id comes from the account's own zone list, and findById on the loaded account
		// must find it under the same id.
		zone.setUid(account.getZones().allocateId());
		zone.setName("Photos");
		ServiceInstance service = new ServiceInstance(core, zone);
		service.setName("DEFAULTSERVER");
		zone.addService(service);
		account.getZones().addZone(zone);
		// Shares the zone with bob, so the written file also holds a contact's zone share.
		bob.zones.shareZone(zone.getUid(), false);

		core.writeConfigFile();

		QnextServerCore reader = newCore();
		assertTrue(new ConfigurationLoader().load(configPath(), reader));
		Account back = reader.getAccountManager().findEntryById(1001);
		assertNotNull(back);
		assertEquals("alice", back.getName());

		PeerNode work = back.getPeers().getFriendsNode().findGroup("Work");
		assertNotNull(work);
		PeerNode bobBack = work.findChild(2002);
		assertNotNull(bobBack);
		assertEquals("bob", bobBack.getName());

		Zone zoneBack = back.getZones().findById(zone.getUid());
		assertNotNull(zoneBack);
		assertEquals("Photos", zoneBack.getName());
		assertNotNull(zoneBack.getMainService(reader, false));
		// An id one past the zone's must find nothing, so findById matches exact ids rather than
		// returning any zone.
		assertNull(back.getZones().findById(zone.getUid() + 1));
	}

	@Test
	public void closeChoiceOfTheOptionsReadsBack() throws Exception {
		QnextServerCore core = newCore();
		PeerThreadList accounts = core.getAccountManager();
		Account account = new Account(accounts);
		account.setUid(1002);
		account.setName("carol");
		accounts.addEntry(account);
		// Options > "Always close at once", as SettingsDialog keeps it
		account.settings.setMode(0);
		// Mode 0 with forced set is the pair that must come back unchanged from the loaded
		// account.
		account.settings.setForced(true);

		core.writeConfigFile();

		QnextServerCore reader = newCore();
		assertTrue(new ConfigurationLoader().load(configPath(), reader));
		Account back = reader.getAccountManager().findEntryById(1002);
		assertEquals(0, back.settings.getMode());
		assertTrue(back.settings.isForced());
	}
}
