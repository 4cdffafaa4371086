/*
 * Synchronized list of banned peers keyed by UID. Each lookup-then-modify sequence holds the
 * list's own lock, so addBan stores a UID at most once.
 */
package qnext.client.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerBanList
{
	private final List <PeerEntry> bans = Collections.synchronizedList(new ArrayList());

	/**
	 * Loops until findBan returns null, removing every entry with this UID.
	 */
	public void removeBan (int UID)
	{
		synchronized(bans)
		{
			PeerEntry ban = findBan(UID);
			while (ban != null)
			{
				bans.remove(ban);
				ban = findBan(UID);
			}
		}
	}
	
	/**
	 * Returns the existing entry unchanged if the UID is already banned; Name and BanTime are then
	 * ignored.
	 */
	public PeerEntry addBan (String Name, int UID, long BanTime)
	{
		synchronized(bans)
		{
			PeerEntry ban = findBan(UID);
			if (ban == null)
			{
				ban = new PeerEntry(Name, UID, BanTime);
				bans.add(ban);
			}
			return ban;
		}
	}

	public PeerEntry addBanNow (String Name, int UID)
	{
		return addBan(Name, UID, System.currentTimeMillis());
	}
	
	public PeerEntry[] getBans ()
	{
		return bans.toArray(new PeerEntry[0]);
	}
	
	/**
	 * Index must be below getBanCount.
	 */
	public PeerEntry getBanAt (int Index)
	{
		return bans.get(Index);
	}

	public int getBanCount()
	{
		return bans.size();
	}

	public PeerEntry findBan (int UID)
	{
		synchronized(bans)
		{
			for (int index = 0; index < bans.size(); index++)
			{
				PeerEntry ban = bans.get(index);
				if (ban.getUID() == UID)
					return ban;
			}
			return null;
		}
	}
}
