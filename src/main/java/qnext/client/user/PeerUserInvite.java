package qnext.client.user;

/**
 * An invitation to a zone: its key and the time it was sent.
 */
public class PeerUserInvite
{
	private final String id;
	private long time;

	public PeerUserInvite(String id, long time)
	{
		this.id = id;
		this.time = time;
	}
	public String getId()
	{
		return id;
	}
	public long getTime()
	{
		return time;
	}
	public void setTime(long time)
	{
		this.time = time;
	}
}
