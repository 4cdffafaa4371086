package qnext.client.zone;

import java.lang.reflect.Field;

import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.user.PeerThreadList;

/**
 * Test helper: a server core with only the parts the zone, web server and game
 * jobs read (accounts, the service lists, the program jar, the base strings,
 * the shipped skin, the write throttles), made without starting the program.
 */
public final class EngineFixture {

	private EngineFixture() {
	}

	public static QnextServerCore newCore(String jarPath) throws Exception {
		loadBaseStrings();
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
		QnextServerCore core = (QnextServerCore) unsafe.allocateInstance(QnextServerCore.class);
		set(core, "accountManager", new PeerThreadList(core));
		set(core, "services", new ServiceManager());
		set(core, "clients", new ServiceManager());
		set(core, "debugTokens", new java.util.ArrayList<String>());
		set(core, "jarPath", jarPath == null ? "" : jarPath);
		set(core, "installPath", "");
		core.skin = shippedSkin();
		for (String route : new String[] { "internetThrottle", "lanThrottle", "proxyThrottle", "localhostThrottle" })
			set(core, route, unthrottled());
		return core;
	}

	private static qnext.client.server.ThrottledWriter throttle;

	/** One writer without a byte limit for every route of every core (each writer is a thread). */
	private static synchronized qnext.client.server.ThrottledWriter unthrottled() {
		if (throttle == null)
			throttle = new qnext.client.server.ThrottledWriter(new ThreadGroup("test"), "test throttle", false, 1024 * 1024);
		return throttle;
	}

	/**
	 * The base string table, as the Qnext constructor loads it (once per JVM) from the install
	 * directory's language/ folder.
	 */
	private static synchronized void loadBaseStrings() throws Exception {
		Field strings = qnext.client.Qnext.class.getDeclaredField("strings");
		strings.setAccessible(true);
		if (strings.get(null) == null)
			strings.set(null, new com.zalrelix.skin.SkinLanguage().loadLanguage("base", null));
	}

	private static com.zalrelix.skin.Skin skin;

	/** The shipped skin of the install directory, read once, as the start-up reads it. */
	private static synchronized com.zalrelix.skin.Skin shippedSkin() throws Exception {
		if (skin == null)
			skin = new com.zalrelix.skin.Skin(null, "skins/brockton.jar", false, false);
		return skin;
	}

	public static void set(Object target, String name, Object value) throws Exception {
		Class<?> c = target.getClass();
		while (c != null) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object allocate(Class<?> type) throws Exception {
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return ((sun.misc.Unsafe) f.get(null)).allocateInstance(type);
	}

	/**
	 * A peer thread of the core on one end of a socket, as the port listener
	 * hands a connection to the program.
	 */
	public static qnext.client.server.PeerThread newThread(QnextServerCore core, java.net.Socket socket, int uid) throws Exception {
		Object listeners = allocate(qnext.client.server.PeerListenerManager.class);
		set(listeners, "client", core);
		Object zones = allocate(qnext.client.server.ZoneManager.class);
		set(zones, "owner", listeners);
		Object zoneNode = allocate(qnext.client.server.ZoneNode.class);
		set(zoneNode, "parent", zones);
		Object manager = allocate(qnext.client.server.ThreadManager.class);
		set(manager, "server", zoneNode);
		qnext.client.server.PeerThread thread = (qnext.client.server.PeerThread) allocate(qnext.client.server.PeerThread.class);
		set(thread, "owner", manager);
		set(thread, "uid", uid);
		qnext.client.server.PeerSocket peerSocket = new qnext.client.server.PeerSocket(socket);
		set(thread, "socket", peerSocket);
		set(thread, "protocolStream", new qnext.client.server.PeerChannel(peerSocket, thread));
		return thread;
	}
}
