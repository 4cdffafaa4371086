/*
 * Starts a JDK HttpServer on a free localhost port that serves a fixed UTF-8 page. It then calls
 * the private fetchRemote through reflection and compares the bytes in the returned object's
 * content field with the page.
 */
package qnext.client.user;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A web share's frame page fetched from the frames server, as it is served on.
 */
public class WebContentHandlerTest {

	@Test
	public void fetchedFrameKeepsItsLines() throws Exception {
		// The newlines, the // line and the é are what the comparison guards: a lost line break or
		// a re-encoding changes the decoded string.
		final byte[] page = "<script>\n// a note\nshow('café');\n</script>\n".getBytes("utf-8");
		HttpServer frames = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		frames.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				// The length is given up front, so the body goes out with a fixed Content-Length.
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		frames.start();
		try {
			Method fetch = WebContentHandler.class.getDeclaredMethod("fetchRemote", String.class);
			fetch.setAccessible(true);
			Object cached = fetch.invoke(new WebContentHandler(null, null), "http://localhost:" + frames.getAddress().getPort() + "/news.html");
			Field content = cached.getClass().getDeclaredField("content");
			content.setAccessible(true);
			assertEquals(new String(page, "utf-8"), new String((byte[]) content.get(cached), "utf-8"));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			frames.stop(0);
		}
	}
}
