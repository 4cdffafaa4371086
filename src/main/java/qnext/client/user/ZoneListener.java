package qnext.client.user;

/**
 * Told how many sessions a zone has whenever that count changes.
 */
public interface ZoneListener
{
	public void broadcast(Zone zone, int sessionCount);
}
