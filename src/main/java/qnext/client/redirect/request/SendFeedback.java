/*
 * Submits user feedback with identity, environment text and a feedback type as parameters. Any
 * debug text is attached as a zip archive in the request body, and the parsed reply is reported as
 * success.
 */
package qnext.client.redirect.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class SendFeedback extends JsonRequest implements RedirectTask {

	public SendFeedback(Redirect d, RedirectSession s,URL r, Integer oemId, Integer uid, Integer sid, Integer pid, String environment, String feedback, String debugText, Integer type) {
		super(d, s, r, "/json/red_send_feedback");
		if (oemId != null)
			addParam("oemid", oemId.toString());

		if (uid != null)
			addParam("uid", uid.toString());
		
		
		if( sid != null)
			addParam("sid", sid.toString());

		if( pid != null)
			addParam("pid", pid.toString());

		// environment and feedback go through putParam with false, unlike the short identity
		// values added with addParam.
		if ( environment != null)
			putParam("environment", environment, false);
		if  ( feedback != null)
			putParam("feedback", feedback, false);
		if (type != null)
			addParam("type", type.toString());

		// debug text is sent zipped as the request body
		if( debugText != null && debugText.length() > 0) {
			try {
				ByteArrayOutputStream archiveBuffer = new ByteArrayOutputStream();
				ZipOutputStream archive = new ZipOutputStream(archiveBuffer);
				// The archive holds a single entry named feedback_debug.txt, with the debug text
				// encoded as UTF-8.
				archive.putNextEntry(new ZipEntry("feedback_debug.txt"));
				archive.write(debugText.getBytes("utf-8"));
				// Closing before reading the buffer is required, because close writes the end of
				// the entry and the archive's central directory; reading earlier gives an
				// incomplete zip.
				archive.close();
				byte[] archiveData = archiveBuffer.toByteArray();
				super.setBody(archiveData);
			} catch(IOException e) {
				// fail silently
			}
		}
	}

	@Override
	protected ServerResponse onParsed(Map data) throws Exception {
		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(true);
		return sr;

	}

}
