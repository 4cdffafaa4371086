package qnext.gui.contacts;

import static org.junit.Assert.assertEquals;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.utility.LockObject;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import qnext.client.internal.LoginResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.portmapping.ProxyRequirementTester;
import qnext.client.portmapping.UpnpManager;
import qnext.client.redirect.Redirect;
import qnext.client.server.EventPump;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ReconnectTimer;
import qnext.client.server.ServerEventDispatcher;
import qnext.client.server.ServiceManager;
import qnext.client.user.Account;
import qnext.client.user.PeerThreadList;
import qnext.client.zone.EngineFixture;
import qnext.gui.contacts.MainWindowFixture.Step;
import qnext.services.DefaultServer;
import standin.redirect.RedirectServer;

/**
 * Test helper: the main window's core (MainWindowFixture) talking to the stand-in redirect server,
 * with a scratch user home, and with the parts the start-up adds that the account, contact and
 * connection jobs reach: the delayed config save, the port policy's finished proxy test.
 */
public final class StandinFixture {

	public final File data;
	public final RedirectServer server;
	public final String url;
	public final MainWindowFixture window;
	public final QnextServerCore core;
	private final String savedHome;
	private boolean polling;

	public StandinFixture(File scratch) throws Exception {
		File home = new File(scratch, "home");
		data = new File(scratch, "standin");
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getAbsolutePath());
		new File(QnextServerCore.getAppDataDirectory()).mkdirs();
		server = new RedirectServer(0, data);
		server.start();
		url = "http://localhost:" + server.getPort() + "/app/redirect";
		window = (MainWindowFixture) MainWindowFixture.onSwing(new Step() {
			public Object run() throws Exception {
				return new MainWindowFixture();
			}
		});
		core = window.core;
		EngineFixture.set(core, "configLock", new LockObject());
		EngineFixture.set(core, "skinName", "brockton");
		EngineFixture.set(core, "httpApplications", new ServiceManager());
		EngineFixture.set(core, "liveZonePanels", new ServiceManager());
		core.getServices().add(new DefaultServer());
		Constructor<ReconnectTimer> timer = ReconnectTimer.class.getDeclaredConstructor(QnextServerCore.class);
		timer.setAccessible(true);
		EngineFixture.set(core, "reconnectTimer", timer.newInstance(core));
		EngineFixture.set(core, "configSyncManager", new qnext.client.server.ConfigSyncManager(core));
		// the start-up's proxy requirement test, finished: no proxy needed
		ProxyRequirementTester tested = (ProxyRequirementTester) EngineFixture.allocate(ProxyRequirementTester.class);
		EngineFixture.set(tested, "finished", true);
		UpnpManager policy = (UpnpManager) EngineFixture.allocate(UpnpManager.class);
		EngineFixture.set(policy, "portAcquirer", tested);
		EngineFixture.set(policy, "tcpPort", UpnpManager.PORT_RANGE_START);
		EngineFixture.set(core, "networkPolicy", policy);
		core.serverLayer = client();
	}

	public Redirect client() {
		Redirect r = new Redirect();
		r.setServer(url);
		return r;
	}

	/** An account made on the stand-in by another client; answers its uid. */
	public int register(String name, String password) {
		ServerResponse made = client().accountRegister(name, password);
		assertEquals(1, made.getErrorCode());
		return (Integer) made.getServerData();
	}

	/**
	 * Logs the core's server layer on as the logon dialog does and makes the account the current
	 * one, shown in the main window's contact list.
	 */
	public Account logOn(int uid, String name, String password) throws Exception {
		return logOn(uid, name, password, false);
	}

	/**
	 * As logOn; with polling, as the logon dialog logs on, the server's events are polled and
	 * handed to the core's dispatcher, the listener createServerLayer gives the server layer.
	 */
	public Account logOn(int uid, String name, String password, boolean polling) throws Exception {
		if (polling) {
			Constructor<ServerEventDispatcher> events = ServerEventDispatcher.class.getDeclaredConstructor(QnextServerCore.class);
			events.setAccessible(true);
			EngineFixture.set(core, "serverEventDispatcher", events.newInstance(core));
			core.serverLayer.addServerEventListener(core.getServerEventDispatcher());
			this.polling = true;
		}
		ServerResponse r = core.serverLayer.accountLogin(uid, password, 0, new ArrayList<String>(), 0, polling);
		assertEquals(1, r.getErrorCode());
		LoginResponse login = (LoginResponse) r.getServerData();
		PeerThreadList accounts = core.getAccountManager();
		final Account account = new Account(accounts);
		account.setUid(uid);
		account.setName(name);
		account.setPassword(password);
		account.setSessionId(login.sessionID);
		account.setPrivateId(login.privateID);
		account.setValidated(true);
		EngineFixture.set(accounts, "currentIndex", accounts.addEntry(account));
		EngineFixture.set(accounts, "currentId", uid);
		MainWindowFixture.onSwing(new Step() {
			public Object run() {
				window.tree.setTreeModel(account.getPeers().getTreeModel());
				return null;
			}
		});
		return account;
	}

	/**
	 * What the start-up adds once the account is logged on: the account marked active as the
	 * logon marks it, the main window's account panel (Qnext.initializeSkinComponents), the
	 * started event pump that posts client events to the server and the started flag
	 * (QnextServerCore.initializeServer).
	 */
	public AccountController startUp() throws Exception {
		core.getAccountManager().getCurrentEntry().setActive(true);
		AccountController panel = (AccountController) MainWindowFixture.onSwing(new Step() {
			public Object run() {
				return new AccountController(core, window.main.getSkinContentPane());
			}
		});
		EngineFixture.set(core.qnextApp, "accountPanel", panel);
		Constructor<EventPump> pump = EventPump.class.getDeclaredConstructor(QnextServerCore.class);
		pump.setAccessible(true);
		EventPump events = pump.newInstance(core);
		events.start();
		EngineFixture.set(core, "eventPump", events);
		EngineFixture.set(core, "started", true);
		return panel;
	}

	/**
	 * Shows the main window and waits until it is the active window, as it is when the user works
	 * in the program: dialogs opened from it take it as their parent.
	 */
	public void activate() throws Exception {
		MainWindowFixture.onSwing(new Step() {
			public Object run() {
				window.main.setSize(260, 520);
				window.main.getSkinContentPane().resizeComponents();
				window.main.setVisible(true);
				window.main.toFront();
				window.main.requestFocus();
				return null;
			}
		});
		await(new Step() {
			public Object run() {
				return java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == window.main;
			}
		});
	}

	/** The visible skin dialog that holds the named component, or null. */
	public static SkinDialog visibleDialogWith(final String component) throws Exception {
		return (SkinDialog) MainWindowFixture.onSwing(new Step() {
			public Object run() {
				for (Window w : Window.getWindows())
					if (w instanceof SkinDialog && w.isVisible()
							&& ((SkinDialog) w).getSkinContentPane().findComponent(component) != null)
						return w;
				return null;
			}
		});
	}

	/** Waits up to 20 s for a visible skin dialog with the named component. */
	public static SkinDialog awaitDialogWith(String component) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			SkinDialog d = visibleDialogWith(component);
			if (d != null)
				return d;
		}
		throw new AssertionError("no dialog with " + component);
	}

	/** Waits up to 20 s for the label to show text containing the given text; answers what it shows. */
	public static String awaitLabel(final InstanceLabel label, String text) throws Exception {
		Step read = new Step() {
			public Object run() {
				return label.getText();
			}
		};
		String shown = "";
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shown = (String) MainWindowFixture.onSwing(read);
			if (shown != null && shown.contains(text))
				return shown;
		}
		return shown;
	}

	/** Waits up to 20 s for the check to answer true. */
	public static boolean await(Step check) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (Boolean.TRUE.equals(MainWindowFixture.onSwing(check)))
				return true;
		return Boolean.TRUE.equals(MainWindowFixture.onSwing(check));
	}

	public void close() throws Exception {
		try {
			MainWindowFixture.onSwing(new Step() {
				public Object run() {
					window.main.dispose();
					return null;
				}
			});
			// a config save still pending writes into the scratch home, not the user's
			Field saver = QnextServerCore.class.getDeclaredField("reconnectTimer");
			saver.setAccessible(true);
			final Object reconnectTimer = saver.get(core);
			final Field pending = ReconnectTimer.class.getDeclaredField("timer");
			pending.setAccessible(true);
			await(new Step() {
				public Object run() throws Exception {
					return pending.get(reconnectTimer) == null;
				}
			});
		} finally {
			if (polling) {
				Account account = core.getAccountManager().getCurrentEntry();
				core.serverLayer.accountLogout(account.getUid(), account.getSessionId(), account.getPrivateId());
				core.serverLayer.removeServerEventListener(core.getServerEventDispatcher());
			}
			server.stop();
			System.setProperty("user.home", savedHome);
		}
	}
}
