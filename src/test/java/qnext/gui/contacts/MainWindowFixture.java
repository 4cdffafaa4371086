package qnext.gui.contacts;

import java.awt.Insets;

import com.zalrelix.sax.Parser;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;

import qnext.client.Qnext;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.NodeTreeManager;
import qnext.client.server.ServerBridge;
import qnext.client.server.ServiceManager;
import qnext.client.zone.EngineFixture;
import qnext.peernode.message.MessageNode;
import qnext.services.api.PeerMenuAPI;

/**
 * Test helper: a server core with the shipped skin and the main window's contact list, built the
 * way Qnext.initializeSkinComponents builds them, without starting the program. Run on the Swing
 * thread, in the install directory.
 */
public final class MainWindowFixture {

	public final QnextServerCore core;
	public final SkinApplication main;
	public final ContactTree tree;

	public MainWindowFixture() throws Exception {
		// the program's core installs its own security manager; a permissive one stands in
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(java.security.Permission perm) {
				}
			});
		}
		core = EngineFixture.newCore(null);
		// the program's frame, which the skin measures its texts in, is the main window here
		core.serverBridge = new ServerBridge(core) {
			public javax.swing.JFrame getApplicationFrame() {
				return main;
			}
		};
		EngineFixture.set(core, "nodeMenus", new ServiceManager());
		EngineFixture.set(core, "contactIcons", new ContactIcons());
		EngineFixture.set(core, "peerEventHandler", new qnext.client.events.PeerEventHandler());
		EngineFixture.set(core, "persistStore", new qnext.client.server.CookieStore(core));
		EngineFixture.set(core, "subscriberList", new qnext.services.peernode.ClientSubscriberList());
		EngineFixture.set(core, "contactWindowManager", new qnext.services.cpanel.ContactWindowManager(core));
		EngineFixture.set(core, "themesMenuHandler", new qnext.services.menu.ThemesMenuHandler(core));
		core.setSkinName("brockton");
		Skin.setLog(java.util.logging.Logger.getLogger("skin"));
		Skin.initComponentOrientation(java.util.Locale.ENGLISH);
		Parser.addInclude(core.getLayoutJarPath(), "inc");
		core.skin = new Skin(core.serverBridge, "skins/brockton.jar", false, false);
		core.setTheme(null, null);
		core.getContactIcons().loadImages();
		// as QnextServerCore.initializeServer: emoticons, the shipped dictionary, the user's words
		EngineFixture.set(core, "emoticonManager", new qnext.services.emoticon.EmoticonManager(core.skin.getFocusColor()));
		core.loadDictionary();
		core.userDictionary = new com.zalrelix.spellchecker.UserDictionary();

		// the main window: the skin's MAIN frame, standing for the program's own frame
		core.nativeLink = new com.zalrelix.dependent.NativeLink(new ThreadGroup("test"), true);
		Qnext app = (Qnext) EngineFixture.allocate(Qnext.class);
		// its window state taken from a plain frame, so the program's dialogs can take it as owner
		javax.swing.JFrame plain = new javax.swing.JFrame();
		for (Class<?> c = javax.swing.JFrame.class; c != Object.class; c = c.getSuperclass())
			for (java.lang.reflect.Field field : c.getDeclaredFields())
				if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(app, field.get(plain));
				}
		EngineFixture.set(app, "weakThis", new java.lang.ref.WeakReference<Qnext>(app));
		core.qnextApp = app;
		main = new SkinApplication();
		// made displayable first, as the program's frame is, so labels can measure their text
		main.pack();
		main.initializeSkin(core.skin, new ApplicationCallback() {
			public void parseAction(InstanceQuery query, String[] tokens, int count) {
			}
		}, "MAIN", false, false);
		EngineFixture.set(app, "contentPane", main.getSkinContentPane());

		InstanceTree t = (InstanceTree) main.getSkinContentPane().findComponent("MAIN.friends.tree", InstanceTree.class);
		ComponentTree template = (ComponentTree) t.getComponentTemplate();
		FrameTree frame = (FrameTree) t.getFrameComponent();
		Insets insets = frame.getBorderInsets(core.skin, template);
		tree = new ContactTree(core, main, template, frame, insets);
		InstanceScrollPane scrollPane = (InstanceScrollPane) t.getParent().getParent();
		scrollPane.setViewportView(tree.getBaseComponent());
		EngineFixture.set(app, "userTree", tree);
		tree.applyToModels(new AccountController(core, main.getSkinContentPane()).getSearchBox());
		tree.setTreeModel(core.getAccountManager().getCurrentEntry().getPeers().getTreeModel());
	}

	/** A known contact in the Friends group, as Add friend leaves him. */
	public PeerNodeClient friend(String name, int uid) {
		NodeTreeManager peers = core.getAccountManager().getCurrentEntry().getPeers();
		PeerNodeClient node = new PeerNodeClient(peers, name, uid, 22);
		node.setKnownPeer(true);
		peers.addChild(peers.getFriendsNode(), node);
		return node;
	}

	/**
	 * The IM module, created as QnextServerCore.loadServices creates it and initialized as the
	 * start-up's node-menu loop does.
	 */
	public MessageNode startMessaging() {
		MessageNode im = new MessageNode();
		im.setAPI(new PeerMenuAPI(core));
		core.getNodeMenus().add(im);
		im.initialize();
		return im;
	}

	/**
	 * The program's bridge, its restart (which ends the JVM) counted instead; its frame, which the
	 * skin measures its texts in, is the main window.
	 */
	public static class RestartCounter extends ServerBridge {
		public int restarts;
		private final javax.swing.JFrame main;

		public RestartCounter(QnextServerCore core, javax.swing.JFrame main) {
			super(core);
			this.main = main;
		}

		public javax.swing.JFrame getApplicationFrame() {
			return main;
		}

		public void applicationRestart() {
			restarts++;
		}
	}

	public interface Step {
		Object run() throws Exception;
	}

	/** Runs a step on the Swing thread, as the program runs its window code, and returns its result. */
	public static Object onSwing(final Step step) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = step.run();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw failure[0];
		return result[0];
	}
}
