/*
 * Uploads a user's avatar image. The constructor sets the identity query parameters and renders
 * the Swing icon into PNG bytes that become the request body. The server's reply is turned into a
 * plain success response without reading any of its fields.
 */
package qnext.client.redirect.request;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class AvatarUpload extends JsonRequest implements RedirectTask {

	public AvatarUpload(Redirect d, RedirectSession s,URL redirectUrl, Integer oemId, Integer uid
			,Integer sid, Integer pid, Icon avatar) {
		super(d, s, redirectUrl, "/avatar/put");
		
		if( uid != null)
			addParam("uid", uid.toString());
		
		if( sid != null)
			addParam("sid", sid.toString());

		if( pid != null)
			addParam("pid", pid.toString());
		
        // The service marker depends on pid, not on any service argument, so it is only added when
        // a pid is supplied.
        if( pid != null)
			addParam("service", "qnext");

        if( pid != null && uid != null)
			addParam("login", uid.toString());

	
		byte[] bytes = toPngBytes(avatar);
		// When rendering fails, toPngBytes returns null and the request keeps no body rather than
		// failing construction.
		if(bytes != null) {
			super.setBody(bytes);
		}
		
	}

	
	/**
	 * Any failure is swallowed and yields null, such as a null icon or a zero width or height
	 * rejected by the BufferedImage constructor.
	 */
	private byte[] toPngBytes(Icon icon) {

		ByteArrayOutputStream pngStream = null;
		
		try {
			
			// create in memory image of icon
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
			// The image is TYPE_INT_RGB with no alpha channel, so transparent icon pixels keep the
			// image's initial black.
			Graphics2D g = image.createGraphics();
	
			// draw icon to bitmap
			icon.paintIcon(null,g,0,0);
			g.dispose();
			
			// write to memory in png format
			pngStream = new ByteArrayOutputStream();
			ImageIO.write(image, "png", pngStream);
			
			// return bytes
			byte[] pngBytes = pngStream.toByteArray();
			pngStream.close();
			
			return pngBytes;
			
		} catch(Throwable e) {			
		}
		
		return null;

	}


	@Override
	protected ServerResponse onParsed(Map data) throws Exception {

		ServerResponse sr = new ServerResponse();
		sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
		sr.setServerData(true);

        return sr;        
		
	}
	
	
}
