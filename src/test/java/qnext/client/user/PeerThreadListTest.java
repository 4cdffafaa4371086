/*
 * Drives PeerThreadList directly. A new list holds one blank entry at index 0, added accounts take
 * the next index, and select moves the current entry only for an index in range. The third test
 * gives a fixture core a skin with a theme manager and an event handler before it selects accounts
 * on it.
 */
package qnext.client.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zalrelix.skin.Skin;
import com.zalrelix.skin.theme.ThemeManager;

import qnext.client.events.PeerEventHandler;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;

/**
 * The account manager: the blank entry it starts with, adding, selecting, finding and removing
 * accounts.
 */
public class PeerThreadListTest {

	@Test
	public void addFindAndRemoveAccount() {
		PeerThreadList accounts = new PeerThreadList(null);
		assertEquals(1, accounts.getCount());
		assertFalse(accounts.hasPrevious());

		Account account = new Account(accounts);
		account.setUid(4711);
		// With the blank entry at 0, the first added account gets index 1.
		assertEquals(1, accounts.addEntry(account));
		assertSame(account, accounts.findEntryById(4711));
		assertSame(account, accounts.getEntry(1));

		assertTrue(accounts.removeEntry(account));
		assertNull(accounts.findEntryById(4711));
		// Removing the account leaves only the blank entry, so the count is back to 1.
		assertEquals(1, accounts.getCount());
	}

	@Test
	public void selectOutOfRangeKeepsCurrentEntry() {
		PeerThreadList accounts = new PeerThreadList(null);
		Account first = accounts.getCurrentEntry();
		// 3 and -1 both fall outside the only index, 0, so each select fails and the current entry
		// and its id 0 stay.
		assertFalse(accounts.select(3));
		assertFalse(accounts.select(-1));
		assertSame(first, accounts.getCurrentEntry());
		assertEquals(0, accounts.getCurrentId());
	}

	@Test
	public void selectMakesTheAddedAccountCurrent() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		Skin skin = (Skin) EngineFixture.allocate(Skin.class);
		EngineFixture.set(skin, "themeManager", new ThemeManager(skin));
		core.skin = skin;
		EngineFixture.set(core, "peerEventHandler", new PeerEventHandler());
		PeerThreadList accounts = core.getAccountManager();

		Account account = new Account(accounts);
		account.setUid(4711);
		int index = accounts.addEntry(account);
		// Selecting index 1 makes hasPrevious true, where the fresh list in the first test gave
		// false.
		assertTrue(accounts.select(index));
		assertSame(account, accounts.getCurrentEntry());
		assertEquals(4711, accounts.getCurrentId());
		assertTrue(accounts.hasPrevious());

		// Index 0 is selected back first, so the account is no longer current when it is removed.
		assertTrue(accounts.select(0));
		assertTrue(accounts.removeEntry(account));
		assertNull(accounts.findEntryById(4711));
		assertFalse(accounts.hasPrevious());
	}
}
