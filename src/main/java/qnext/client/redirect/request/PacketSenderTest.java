/*
 * Load driver that starts seven background tasks, each sending 1000 provide-resource packet
 * requests through one shared Redirect and printing, for each packet, whether the call succeeded.
 */
package qnext.client.redirect.request;

import com.zalrelix.utility.BackgroundTask;

import java.net.URL;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;

public class PacketSenderTest {

	Redirect redirect = null;
	URL url = null;
	
	private void provideResource() {
		BackgroundTask task = new BackgroundTask("provideResourceBackground",
				false) {
			public void performTask() {
								
				
				// Each pass sends a newly allocated, zero-filled 32768-byte buffer with j as its
				// index. An error code of 1 is printed as success, and any other code as an error.
				for (int j=0;j<1000;j++) {
					
					byte [] buf = new byte[32768];							
					ProvideResPacketRequest req = new ProvideResPacketRequest(
							redirect, url, 1000, 2,
							123, 456, -1, "abcd", "image/jpeg", buf, j, false,
							200, new Long(32768));

					ServerResponse response = req.execute();
					if (response.getErrorCode() == 1)
						System.out.println("success sending packet "+j);
					else
						System.out.println("ERROR "+response.getErrorCode()+" sending packet "+j);
				}

			}
		};

		task.start();
	}		
	
	public void start4() {
		String host = "http://localhost:8080/qnext/redirect";
		
		redirect = new Redirect();
		redirect.setServer(host);
		
		// A malformed host string is ignored, leaving url null for every request.
		url = null;
		try {
			url = new URL(host);
		} catch (Exception e) {
		}
		
	
		provideResource();
		provideResource();
		provideResource();
		provideResource();
		provideResource();
		provideResource();
		provideResource();
	}


	public static final void main(String[] args) {		
		PacketSenderTest stp1 = new PacketSenderTest();
		stp1.start4();

	}	
}
