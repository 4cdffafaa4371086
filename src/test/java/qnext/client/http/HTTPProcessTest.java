/*
 * Writes, once for the class, a one-entry jar holding a small GIF at qnext/resources/favicon.gif,
 * and opens a connected pair of loopback sockets. Each test makes a core from that jar and a
 * PeerThread on the served socket, feeds an HTTPProcess its request lines one at a time, and reads
 * the reply from the browser socket. The reply is read only after the blank line that ends the
 * headers.
 */
package qnext.client.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;

/**
 * The web server on the peer port, answering a browser on a local socket.
 */
public class HTTPProcessTest {

	/**
	 * Ten bytes written into the jar and expected back unchanged as the response body.
	 */
	private static final byte[] FAVICON = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0 };

	private static File jar;
	private static Socket browser;
	/**
	 * Both tests share this socket pair, so each test reads its whole reply before the next test
	 * writes.
	 */
	private static Socket served;

	@BeforeClass
	public static void setUp() throws Exception {
		// The program runs its web server under its own security manager.
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission perm) {
				}
			});
		}
		jar = File.createTempFile("qnext", ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("qnext/resources/favicon.gif"));
		out.write(FAVICON);
		out.closeEntry();
		out.close();
		// Port 0 picks any free port, with a backlog of 1 on loopback; the listener is closed once
		// its single connection is accepted.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		browser = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		served = listener.accept();
		listener.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		browser.close();
		served.close();
		jar.delete();
	}

	private static HTTPProcess newProcess() throws Exception {
		QnextServerCore core = EngineFixture.newCore(jar.getPath());
		PeerThread thread = EngineFixture.newThread(core, served, 0);
		return new HTTPProcess(thread, 0, null);
	}

	/** Reads the status line and headers, then the body of the length they give. */
	private static String[] readResponse(ByteArrayOutputStream body) throws Exception {
		InputStream in = browser.getInputStream();
		StringBuilder head = new StringBuilder();
		// Reads one byte at a time until the blank line, taking each byte as one char, so the head
		// is treated as ASCII; end of stream stops the loop early.
		while (head.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0)
				break;
			head.append((char) c);
		}
		String[] lines = head.toString().split("\r\n");
		int length = 0;
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(lines[i].substring(15).trim());
		}
		// At end of stream read() returns -1, which write stores as the byte 0xFF.
		for (int i = 0; i < length; i++)
			body.write(in.read());
		return lines;
	}

	@Test
	public void getFaviconAnswersTheIconFromTheProgramJar() throws Exception {
		HTTPProcess process = newProcess();
		assertTrue(process.processLine("GET /favicon.ico HTTP/1.1"));
		assertTrue(process.processLine("Host: localhost"));
		// The result on the final blank line is not checked for the favicon; the not-found test
		// below requires false.
		process.processLine("");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] head = readResponse(body);
		assertTrue(head[0], head[0].startsWith("HTTP/1.1 200"));
		assertArrayEquals(FAVICON, body.toByteArray());
		process.close();
	}

	@Test
	public void unknownPathAnswersNotFoundAndCloses() throws Exception {
		HTTPProcess process = newProcess();
		assertTrue(process.processLine("GET /nothing/here HTTP/1.1"));
		assertTrue(process.processLine("Host: localhost"));
		// After the not-found answer, the blank line must return false, alongside the Connection:
		// Close header checked below.
		assertEquals(false, process.processLine(""));
		String[] head = readResponse(new ByteArrayOutputStream());
		assertTrue(head[0], head[0].startsWith("HTTP/1.1 404"));
		boolean close = false;
		for (int i = 1; i < head.length; i++)
			close |= head[i].equalsIgnoreCase("Connection: Close");
		assertTrue(close);
		process.close();
	}
}
