/*
 * Builds a request to the "/json/shutdown_self" endpoint, carrying oemid and uid when they are
 * given. The password is held back until validate runs, which then adds it only as an MD5 hex
 * digest. Any parsed response is turned into a successful true result.
 */
package qnext.client.redirect.request;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class ShutdownSelfRequest extends JsonRequest implements RedirectTask {

  String password = ""; //$NON-NLS-1$
  
  public ShutdownSelfRequest(Redirect redirect, 
        RedirectSession session, 
        URL url,
        Integer oemid,
        Integer uid,
        String password) {
        super(redirect, session, url, 
            "/json/shutdown_self"); //$NON-NLS-1$

        if (oemid != null) {
            addParam("oemid", oemid.toString());
        }
        
        if (uid != null) {
            addParam("uid", uid.toString());
        }    
        
        this.password = password;       
    }

  @SuppressWarnings("nls")
  String md5(String str) throws Exception {
      // Hashes the UTF-8 bytes of str. BigInteger(1, ...) treats the digest as positive, and %032x
      // pads it to 32 lowercase hex digits, so a digest whose first byte is 0x0f still prints a
      // leading "0f".
      MessageDigest md5 = MessageDigest.getInstance("MD5"); 
    byte[] bytes = str.getBytes("utf8");
    md5.update(bytes, 0, bytes.length); 
    return String.format("%032x", new BigInteger(1, md5.digest())); 
  }
    
  @SuppressWarnings("nls")
  @Override
  protected int validate() {
    try {
      // A null password makes getBytes throw, which is caught below and gives CLIENT_GENERAL.
      String hashedPassword = md5(password);
      
      if (hashedPassword != null) {
        addParam("password", hashedPassword);
      }

      return ErrorCodes.OPERATION_COMPLETED;              
    } 
    catch (Exception e) {
      // Hashing failures are only logged; the caller sees CLIENT_GENERAL.
      log.warning("exception creating MD5 representation of password!" + e.getMessage());
    }      
    return ErrorCodes.CLIENT_GENERAL; 
  }

  @Override
  protected ServerResponse onParsed(Map data) throws Exception {
      ServerResponse sr = new ServerResponse();
      sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
      // The response content is ignored; reaching onParsed is treated as success.
      sr.setServerData(Boolean.valueOf(true));
      return sr;
  }
}
