/*
 * A loopback HttpServer answers the redirect's login, poll and logout paths. The first poll
 * returns one instant-message event. Later polls wait 200 ms and return an empty object, or a
 * close reply once logout has been called. The first test builds the engine's dispatcher by
 * reflection and has the core create the server layer. It then logs on and checks the ids the
 * reply set, the query that was sent, the event that reached the test listener and the
 * dispatcher's pending list. Its final logout makes the next poll end with close. The second test
 * swaps the login handler for one that returns an error code.
 */
package qnext.client.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import qnext.client.internal.LoginResponse;
import qnext.client.internal.QnextServerLayer;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventInstantMessage;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.server.ServerEventDispatcher;
import qnext.client.zone.EngineFixture;

/**
 * Logs Redirect on against a local HTTP server, made by the engine as the program makes it, and
 * checks that an event from the long poll reaches the engine's ServerEventDispatcher, then logs off.
 */
public class RedirectLogonTest {

	private HttpServer server;
	/**
	 * Handlers use offer, which drops an entry when the queue is full, so a server thread never
	 * blocks here.
	 */
	private final BlockingQueue<String> loginQueries = new ArrayBlockingQueue<String>(4);
	/**
	 * Counts poll requests so that only the first one carries the event.
	 */
	private final AtomicInteger polls = new AtomicInteger();
	/**
	 * Set by the logout handler and read by the poll handler on another server thread, so polling
	 * ends once logout is called.
	 */
	private final AtomicBoolean loggedOut = new AtomicBoolean();
	private final BlockingQueue<ServerEvent> events = new ArrayBlockingQueue<ServerEvent>(16);
	/**
	 * Kept so that stopServer can remove the dispatcher as a listener after the test.
	 */
	private ServerEventListener engineListener;
	private final ServerEventListener listener = new ServerEventListener() {
		public void processEvent(ServerEvent event) {
			events.offer(event);
		}
	};

	/**
	 * The length passed to sendResponseHeaders is the UTF-8 byte count, not the character count.
	 * Closing the body stream completes the exchange.
	 */
	private static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes("utf-8");
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=test; Path=/");
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which the tests read back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/app/redirect/json/red_account_login", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				loginQueries.offer(exchange.getRequestURI().getRawQuery());
				reply(exchange, "{\"sessionId\":5,\"privateId\":6,\"userSessionId\":7,\"avatarHash\":\"\","
						+ "\"uidList\":[42],\"userValues\":[],\"state\":1,\"statusMessage\":\"here\"}");
			}
		});
		server.createContext("/app/redirect/json/red_poll", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (polls.incrementAndGet() == 1) {
					reply(exchange, "{\"events\":[{\"type\":2,\"uid\":9,\"userName\":\"bob\",\"imType\":1,"
							+ "\"msg\":\"hi there\",\"time\":1000}]}");
				} else if (loggedOut.get()) {
					reply(exchange, "{\"close\":1}");
				} else {
					// The delay keeps the client from polling in a tight loop. loggedOut is
					// checked again after it, so a logout made during the wait still ends this
					// poll with close.
					try {
						Thread.sleep(200);
					} catch (InterruptedException ignored) {
					}
					reply(exchange, loggedOut.get() ? "{\"close\":1}" : "{}");
				}
			}
		});
		server.createContext("/app/redirect/json/red_account_logout", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				loggedOut.set(true);
				reply(exchange, "{}");
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// The listeners are removed through a new Redirect. This relies on them being held across
		// instances; otherwise they would carry over into later tests.
		new Redirect().removeServerEventListener(listener);
		if (engineListener != null) {
			new Redirect().removeServerEventListener(engineListener);
		}
		server.stop(0);
	}

	@Test
	public void logonThenPolledMessageReachesDispatcher() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		// The constructor is not public, so it is opened by reflection.
		Constructor<ServerEventDispatcher> c = ServerEventDispatcher.class.getDeclaredConstructor(QnextServerCore.class);
		c.setAccessible(true);
		ServerEventDispatcher dispatcher = c.newInstance(core);
		engineListener = dispatcher;
		// The core holds the same dispatcher whose pending list is read after the event arrives.
		EngineFixture.set(core, "serverEventDispatcher", dispatcher);
		EngineFixture.set(core, "redirectName", "Redirect");
		QnextServerLayer layer = core.createServerLayer("http://127.0.0.1:" + server.getAddress().getPort() + "/app/redirect");
		assertTrue(layer instanceof Redirect);
		Redirect redirect = (Redirect) layer;
		redirect.addServerEventListener(listener);

		ServerResponse response = redirect.accountLogin(42, "secret", 0, new ArrayList<String>(), 5000, true);

		// 1 is the success code; the logout below is checked against it too.
		assertEquals(1, response.getErrorCode());
		LoginResponse login = (LoginResponse) response.getServerData();
		// 5 and 6 are the sessionId and privateId values from the login handler's reply.
		assertEquals(5, login.sessionID);
		assertEquals(6, login.privateID);
		assertEquals(Integer.valueOf(42), redirect.getUserId());
		assertEquals(5, redirect.getSessionId());
		assertEquals(6, redirect.getPrivateId());

		// The handler runs on a server thread, so the test waits for the recorded query instead of
		// reading it directly.
		String query = loginQueries.poll(5, TimeUnit.SECONDS);
		assertNotNull(query);
		assertTrue(query, query.contains("uid=42"));
		assertTrue("password is sent hashed: " + query, !query.contains("secret"));

		// The event arrives from the poll thread, so the test waits up to 15 seconds for it.
		ServerEvent event = events.poll(15, TimeUnit.SECONDS);
		assertNotNull("no server event from the poll", event);
		assertEquals(ServerEvent.SERVER_EVENT_INSTANT_MESSAGE, event.getType());
		assertEquals(9, event.getUID());
		assertEquals("bob", event.getName());
		assertEquals("hi there", ((ServerEventInstantMessage) event.getData()).getMsg());
		// the engine is not started, so the dispatcher holds the event until it starts
		Field pending = ServerEventDispatcher.class.getDeclaredField("pendingEvents");
		pending.setAccessible(true);
		List<?> queued = (List<?>) pending.get(dispatcher);
		// The list is locked while it is read because the poll thread may add to it at the same
		// time.
		synchronized (queued) {
			assertEquals(1, queued.size());
			assertEquals(9, ((ServerEvent) queued.get(0)).getUID());
		}

		// This call sets loggedOut, so the next poll returns close and polling stops.
		ServerResponse logout = redirect.accountLogout(42, 5, 6);
		assertEquals(1, logout.getErrorCode());
	}

	@Test
	public void serverErrorCodeIsReturnedNotParsed() throws Exception {
		// @Before creates a new server for each test, so this replacement affects this test only.
		server.removeContext("/app/redirect/json/red_account_login");
		server.createContext("/app/redirect/json/red_account_login", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, "{\"errorCode\":-2003,\"errorString\":\"bad password\"}");
			}
		});
		Redirect redirect = new Redirect();
		redirect.setServer("http://127.0.0.1:" + server.getAddress().getPort() + "/app/redirect");

		ServerResponse response = redirect.accountLogin(42, "wrong", 0, new ArrayList<String>(), 5000, true);

		// The server's error code is returned as it was sent, and a failed login leaves no user id
		// on the Redirect.
		assertEquals(-2003, response.getErrorCode());
		assertEquals(null, redirect.getUserId());
	}
}
