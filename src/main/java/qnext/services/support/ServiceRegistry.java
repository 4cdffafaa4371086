package qnext.services.support;

/**
 * Loading of the plug-in registry. The plug-ins are found and loaded by the
 * server core itself, so nothing more is loaded here.
 */
public final class ServiceRegistry {

	private ServiceRegistry() {
	}

	public static void load(boolean debug) {
	}
}
