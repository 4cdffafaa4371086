package qnext.client.zone;

import java.lang.reflect.Field;

import qnext.client.server.QnextServerCore;
import qnext.client.server.ServiceManager;
import qnext.client.user.PeerThreadList;

/**
 * Test helper: a server core with only the parts the zone, web server and game
 * jobs read (accounts, the service lists, the program jar), made without
 * starting the program.
 */
public final class EngineFixture {

	private EngineFixture() {
	}

	public static QnextServerCore newCore(String jarPath) throws Exception {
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
		return core;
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
		set(core, "localhostThrottle", new qnext.client.server.ThrottledWriter(new ThreadGroup("test"), "test", false, 1024 * 1024));
		return thread;
	}
}
