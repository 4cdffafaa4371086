package qnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.utility.LockObject;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.internal.ServerResponse;
import qnext.client.portmapping.ProxySettings;
import qnext.client.redirect.Redirect;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.Order;
import qnext.client.server.storage.QnextContainer;
import qnext.client.user.Account;
import qnext.client.user.NodeTreeManager;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerThreadList;
import qnext.client.zone.EngineFixture;
import qnext.services.DefaultServer;
import standin.redirect.RedirectServer;

/**
 * The program's start with an account whose password was saved: Qnext.main, against the stand-in
 * redirect server, logs on by itself and shows the main window with the account's contact groups.
 * The program runs in its own JVM (this class's main), in the install directory, with a fresh
 * user.home, because it installs a security manager, holds qnext.lock and exits the JVM on failure.
 */
public class SavedPasswordStartsMainWindowTest {

	private static final String MAIN_UP = "MAIN ";

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void savedPasswordLogsOnByItselfAndShowsTheContactGroups() throws Exception {
		File data = scratch.newFolder("standin");
		File home = scratch.newFolder("home");
		RedirectServer server = new RedirectServer(0, data);
		server.start();
		Process program = null;
		try {
			String url = "http://localhost:" + server.getPort() + "/app/redirect";
			Redirect carol = new Redirect();
			carol.setServer(url);
			ServerResponse made = carol.accountRegister("carol", "pw-carol-1");
			assertEquals(1, made.getErrorCode());
			int carolUid = (Integer) made.getServerData();
			Redirect dave = new Redirect();
			dave.setServer(url);
			int daveUid = (Integer) dave.accountRegister("dave", "pw-dave-1").getServerData();

			// carol's contact list on the server: dave in her group "Friends"
			assertEquals(1, carol.accountLogin(carolUid, "pw-carol-1", 0, new ArrayList<String>(), 0, true).getErrorCode());
			QnextContainer contacts = new QnextContainer();
			Node group = new Node("Friends", -103);
			contacts.getContacts().addChild(group);
			group.addChild(new Node("dave", daveUid));
			Header header = new Header();
			header.setInitEIMRequired(false); // the first-run accounts window was done with
			assertEquals(1, carol.setServerStorageData(carolUid, carol.getSessionId(), carol.getPrivateId(),
					new Configuration(header, new Order(new String[0]), new Order(new String[0]), contacts,
							new ArrayList<String>(), new ArrayList<EmailAccount>())).getErrorCode());
			carol.accountLogout(carolUid, carol.getSessionId(), carol.getPrivateId());

			ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Djava.security.manager=allow", "--add-exports", "java.desktop/sun.awt.shell=ALL-UNNAMED",
					"-Duser.home=" + home.getAbsolutePath(), "-Dqnext.server=" + url,
					"-cp", System.getProperty("java.class.path"), getClass().getName(),
					String.valueOf(carolUid), "carol", "pw-carol-1", String.valueOf(daveUid));
			builder.redirectErrorStream(true);
			program = builder.start();

			final BufferedReader output = new BufferedReader(new InputStreamReader(program.getInputStream()));
			final String[] seen = new String[1];
			Thread reader = new Thread() {
				public void run() {
					try {
						for (String line = output.readLine(); line != null; line = output.readLine())
							if (line.startsWith(MAIN_UP))
								seen[0] = line;
					} catch (Exception ignored) {
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			program.waitFor(150, TimeUnit.SECONDS);
			reader.join(5000);

			assertTrue("main window came up: " + seen[0], seen[0] != null);
			assertTrue(seen[0], seen[0].contains("Friends"));
			assertTrue(seen[0], seen[0].contains("dave"));
		} finally {
			if (program != null)
				program.destroyForcibly();
			server.stop();
		}
	}

	/**
	 * The program's side: writes config.xml and proxy.xml as the program writes them (the account
	 * current, its password saved, the connection set up), then runs Qnext.main and prints the
	 * main window's contact tree once it shows the account's groups.
	 */
	public static void main(String[] args) throws Exception {
		PrintStream out = System.out;
		int uid = Integer.parseInt(args[0]);

		// The saved password is encrypted with the client key, which asks the security manager;
		// the program installs its own over this one.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
		});
		new File(QnextServerCore.getAppDataDirectory()).mkdirs();
		// as the Qnext constructor sets it without a staging property; a password saved under the
		// other setting is not read back
		QnextServerCore.setProduction(true);

		QnextServerCore core = EngineFixture.newCore(null);
		EngineFixture.set(core, "configLock", new LockObject());
		EngineFixture.set(core, "skinName", "brockton");
		EngineFixture.set(core, "httpApplications", new ServiceManager());
		EngineFixture.set(core, "liveZonePanels", new ServiceManager());
		EngineFixture.set(core, "nodeMenus", new ServiceManager());
		core.getServices().add(new DefaultServer());

		PeerThreadList accounts = core.getAccountManager();
		Account account = new Account(accounts);
		account.setUid(uid);
		account.setName(args[1]);
		account.setPassword(args[2]);
		account.setPasswordSaved(true);
		account.setActive(true);
		account.setEimEnabled(false);
		NodeTreeManager peers = account.getPeers();
		PeerNode friends = new PeerNode(peers, "Friends", -103, 38);
		friends.setKnownPeer(true);
		peers.addChild(peers.getFriendsNode(), friends);
		PeerNodeClient dave = new PeerNodeClient(peers, "dave", Integer.parseInt(args[3]), 22);
		dave.setKnownPeer(true);
		peers.addChild(friends, dave);
		// as after a logon: this account is the current one (select would also start its listeners),
		// and the window whose always-on-top state the current account saves is there
		java.lang.reflect.Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		core.qnextApp = (Qnext) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Qnext.class);
		EngineFixture.set(core.qnextApp, "appContext", core);
		EngineFixture.set(accounts, "currentIndex", accounts.addEntry(account));
		EngineFixture.set(accounts, "currentId", uid);
		core.writeConfigFile();

		ProxySettings proxy = ProxySettings.getInstance();
		proxy.setConfigured(false);
		proxy.setTcp(freePort());
		proxy.setUdp(freePort());
		proxy.saveSettings(core, null);

		Qnext.main(new String[0]);

		for (int i = 0; i < 240; i++) {
			Thread.sleep(500);
			final String[] tree = new String[1];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Frame frame : Frame.getFrames())
						if (frame instanceof Qnext && frame.isVisible() && ((Qnext) frame).getUserTree() != null) {
							TreeModel model = ((Qnext) frame).getUserTree().getModel();
							TreeSet<String> names = new TreeSet<String>();
							if (model != null)
								collect(model, model.getRoot(), names);
							tree[0] = frame.getTitle() + " " + names;
						}
				}
			});
			if (tree[0] != null && tree[0].contains("Friends")) {
				out.println(MAIN_UP + tree[0]);
				out.flush();
				break;
			}
		}
		Runtime.getRuntime().halt(0);
	}

	private static void collect(TreeModel model, Object node, TreeSet<String> names) {
		names.add(String.valueOf(node));
		for (int i = 0; i < model.getChildCount(node); i++)
			collect(model, model.getChild(node, i), names);
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
