package qnext.client.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;

/**
 * Opening a qn:// URL (File > Open, a link on the live desktop): the program's URL handler refuses
 * each malformed form with its message, before any connection is tried.
 */
public class QNURLTest {

	private static String refusal(QNURLConnector handler, String url) {
		try {
			handler.open(url, null);
		} catch (QNURLException e) {
			return e.getMessage();
		}
		fail(url + " was accepted");
		return null;
	}

	@Test
	public void malformedUrlsRefusedWithTheirMessages() throws Exception {
		QnextServerCore core = EngineFixture.newCore(null);
		// the core's own handler, as QnextServerCore makes it
		core.urlHandler = new QNURLConnector(core);

		assertEquals("No protocol in 12345/lobby", refusal(core.urlHandler, "12345/lobby"));
		assertEquals("Unknown protocol in http://12345/lobby", refusal(core.urlHandler, "http://12345/lobby"));
		assertEquals("No host in qn://12345", refusal(core.urlHandler, "qn://12345"));
		assertEquals("Invalid user id in qn://bob/lobby", refusal(core.urlHandler, "qn://bob/lobby"));
		assertEquals("Invalid user id in qn://0/lobby", refusal(core.urlHandler, "qn://0/lobby"));
		// a parameter without a name refuses the whole URL, named without its parameters
		assertEquals("Invalid user id in qn://12345/lobby", refusal(core.urlHandler, "qn://12345/lobby?=x"));
	}
}
