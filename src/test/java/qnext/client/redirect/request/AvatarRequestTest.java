package qnext.client.redirect.request;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

/**
 * A contact with no picture: the server answers the avatar request with an error, which is no
 * image, so the request fails instead of handing back a broken picture.
 */
public class AvatarRequestTest {

	@Test
	public void answerThatIsNoImageIsAnError() throws Exception {
		AvatarRequest request = new AvatarRequest(null, null, new URL("http://localhost/"), 1, 2, 3, 4);
		assertEquals(-3001, request.handleResponse("{\"errorCode\":-1}".getBytes("utf8")).getErrorCode());
	}
}
