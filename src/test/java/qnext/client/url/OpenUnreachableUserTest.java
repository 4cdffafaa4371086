package qnext.client.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import qnext.client.redirect.Redirect;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;
import standin.redirect.RedirectServer;

/**
 * File > Open of qn://9999/files, a user the stand-in server doesn't know (it answers him offline,
 * with no address): the connection ends with the error the Open dialog shows, instead of waiting
 * for good.
 */
public class OpenUnreachableUserTest {

	@Test(timeout = 30000)
	public void urlOfAUserWhoCantBeReachedEndsWithAnError() throws Exception {
		File data = Files.createTempDirectory("standin").toFile();
		RedirectServer server = new RedirectServer(0, data);
		server.start();
		try {
			Redirect redirect = new Redirect();
			redirect.setServer("http://localhost:" + server.getPort() + "/app/redirect");
			// The server data of the register answer is the new uid, which the login call takes.
			int uid = (Integer) redirect.accountRegister("alice", "pw").getServerData();
			assertEquals(1, redirect.accountLogin(uid, "pw", 0, new ArrayList<String>(), 0, false).getErrorCode());

			QnextServerCore core = EngineFixture.newCore(null);
			core.serverLayer = redirect;
			core.urlHandler = new QNURLConnector(core);
			// add throws once the four slots are full, so more than four error callbacks would
			// fail inside the listener.
			final BlockingQueue<Integer> errors = new ArrayBlockingQueue<Integer>(4);
			core.urlHandler.open("qn://9999/files", new QNURLConnector.ConnectionListener() {
				public void connectionStatus(QNURL url, int status) {
				}

				public void connectionComplete(QNURL url) {
				}

				public void connectionError(QNURL url, int error) {
					errors.add(error);
				}
			});

			// poll returns null after 20 seconds with no error, which the next line reports; the
			// 30 second test timeout leaves room for the setup above.
			Integer error = errors.poll(20, TimeUnit.SECONDS);
			assertNotNull("still connecting to a user who can't be reached", error);
			assertEquals(QNURL.ERROR_UNABLE_TO_RESOLVE, error.intValue());
		} finally {
			server.stop();
		}
	}
}
