/*
 * Runs each test against a fresh RedirectServer that stores its data in a new temporary directory,
 * and drives it through Redirect clients pointed at the server's URL. The single test is one
 * ordered scenario, and each step relies on state left by the steps before it. Registration yields
 * the uids used later. Logon yields the session and private ids that the storage call needs. Bob's
 * stored contact list must name alice before her state change is posted, because the event is
 * expected on bob's poll.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerEventStateChange;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.server.storage.Configuration;
import qnext.client.server.storage.EmailAccount;
import qnext.client.server.storage.Header;
import qnext.client.server.storage.Node;
import qnext.client.server.storage.Order;
import qnext.client.server.storage.QnextContainer;
import qnext.protocol.AccountSearchRequest;
import qnext.protocol.DataRecord;
import qnext.protocol.ErrorCodes;
import standin.redirect.RedirectServer;

/**
 * Drives the client's own Redirect against the stand-in redirect server: account creation, logon,
 * the refusals of a wrong password, a taken name and an unknown uid, contact sync, a state change
 * reaching a contact's poll, and search by name.
 */
public class RedirectServerTest {
	private RedirectServer server;
	private File data;
	private String url;

	@Before
	public void start() throws Exception {
		// A new temporary directory per test keeps stored accounts from one run out of the next.
		data = Files.createTempDirectory("standin").toFile();
		server = new RedirectServer(0, data);
		server.start();
		// The port comes from getPort() after start, not from the 0 passed to the constructor.
		url = "http://localhost:" + server.getPort() + "/app/redirect";
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Each call gives a separate client with its own session, such as the throwaway one used for
	 * the taken-name check.
	 */
	private Redirect client() {
		Redirect r = new Redirect();
		r.setServer(url);
		return r;
	}

	@Test
	public void stateChangeReachesContactsPollAndSearchFindsUser() throws Exception {
		Redirect alice = client();
		Redirect bob = client();
		ServerResponse ra = alice.accountRegister("alice", "pw-a");
		ServerResponse rb = bob.accountRegister("bob", "pw-b");
		// Code 1 is success throughout, and a successful registration returns the new uid as an
		// Integer.
		assertEquals(1, ra.getErrorCode());
		assertEquals(1, rb.getErrorCode());
		int aliceUid = (Integer) ra.getServerData();
		int bobUid = (Integer) rb.getServerData();

		assertEquals(ErrorCodes.INVALID_PASSWORD, alice.accountLogin(aliceUid, "wrong", 0, new ArrayList<String>(), 0, false).getErrorCode());
		// a taken name and an unknown uid get the table's codes, which the dialogs show and refuse
		assertEquals(ErrorCodes.USERNAME_EXISTS_AT_IP, client().accountRegister("Alice", "pw-c").getErrorCode());
		assertEquals(1, alice.accountLogin(aliceUid, "pw-a", 0, new ArrayList<String>(), 0, true).getErrorCode());
		assertEquals(1, bob.accountLogin(bobUid, "pw-b", 0, new ArrayList<String>(), 0, true).getErrorCode());
		assertEquals("alice", bob.userName(aliceUid).getServerData());
		// No account 9999 exists in the fresh data directory.
		assertEquals(ErrorCodes.UNKNOWN_USER, bob.userName(9999).getErrorCode());

		// bob lists alice as a contact
		QnextContainer contacts = new QnextContainer();
		// Alice's node carries her uid, which ties bob's stored list to her account.
		Node group = new Node("Friends", -103);
		contacts.getContacts().addChild(group);
		group.addChild(new Node("alice", aliceUid));
		// Only the contacts tree matters here; the orders and lists are empty.
		Configuration config = new Configuration(new Header(), new Order(new String[0]), new Order(new String[0]), contacts,
				new ArrayList<String>(), new ArrayList<EmailAccount>());
		// This uses the session and private id from bob's logon above, so it must come after it.
		assertEquals(1, bob.setServerStorageData(bobUid, bob.getSessionId(), bob.getPrivateId(), config).getErrorCode());

		final LinkedBlockingQueue<ServerEvent> events = new LinkedBlockingQueue<ServerEvent>();
		// Only events of type 1 with a nonzero uid are queued; all others are dropped.
		ServerEventListener listener = new ServerEventListener() {
			public void processEvent(ServerEvent event) {
				if (event.getType() == 1 && event.getUID() != 0) {
					events.add(event);
				}
			}
		};
		bob.addServerEventListener(listener);
		try {
			alice.postClientEvent(new qnext.client.internal.ClientEvent(aliceUid, 0, 0,
					new qnext.client.internal.ClientEventStateChange(2, "away")));
			ServerEvent got = null;
			// Other queued events, such as earlier state changes, are skipped until one carries
			// state 2. Each poll waits up to 25 seconds and a null ends the loop, so a missing
			// event fails the assertNotNull.
			for (ServerEvent e = events.poll(25, TimeUnit.SECONDS); e != null; e = events.poll(25, TimeUnit.SECONDS)) {
				if (((ServerEventStateChange) e.getData()).getState() == 2) {
					got = e;
					break;
				}
			}
			assertNotNull("alice's state change reached bob's poll", got);
			assertEquals(aliceUid, got.getUID());
			assertEquals("away", ((ServerEventStateChange) got.getData()).getMsg());
		} finally {
			// Removing the listener in finally detaches it even when an assertion above fails.
			bob.removeServerEventListener(listener);
		}

		// The upper-case prefix "ALI" must match the lower-case "alice", and must match bob not at
		// all.
		ServerResponse found = bob.userSearch(new AccountSearchRequest[] { new AccountSearchRequest("ALI", 2, 0, 1) }, true);
		assertEquals(1, found.getErrorCode());
		DataRecord[] users = (DataRecord[]) found.getServerData();
		assertEquals(1, users.length);
		// Value1 holds the uid as text and value2 the user name.
		assertEquals(String.valueOf(aliceUid), users[0].getValue1());
		assertEquals("alice", users[0].getValue2());

		alice.accountLogout(aliceUid, alice.getSessionId(), alice.getPrivateId());
		bob.accountLogout(bobUid, bob.getSessionId(), bob.getPrivateId());
	}
}
