/*
 * Maps a positional array of account fields onto the parameters of "/json/red_update_account". The
 * password is sent only as CryptUtil's MD5 base16 form. The plain password is kept so that
 * validate can reject characters that are not printable ASCII. Any parsed response is turned into
 * a successful true result.
 */
package qnext.client.redirect.request;

import com.zalrelix.commonutil.security.CryptUtil;
import com.zalrelix.utility.StringUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.protocol.ErrorCodes;

public class UpdateAccountRequest extends JsonRequest implements RedirectTask {
    private String password;
 
    public UpdateAccountRequest(Redirect r, RedirectSession session, URL url, Integer UID, Integer SID, Integer PID,
    		String[] fields) {
        super(r, session, url, "/json/red_update_account");
  
        if (UID != null) {
            this.addParam("uid", UID.toString()); 
        }
        
        if (SID != null) {
            this.addParam("sid", SID.toString()); 
        }

        if (PID != null) {
            this.addParam("pid", PID.toString()); 
        }

        // fields must have at least 18 entries (indices 0 to 17), otherwise an
        // ArrayIndexOutOfBoundsException is thrown. Cell comes from index 16 and fax from index
        // 15.
        addParam("username", fields[0]);
        // The plain password is kept only for validate; a null password sends no password
        // parameter.
        password = fields[1];
        if(password != null) {
        	addParam("password", CryptUtil.encryptMD5Base16(password));
        }     
        addParam("firstname", fields[2]);
        addParam("lastname", fields[3]);
        addParam("middlename", fields[4]);
        addParam("email", fields[5]);
        addParam("country", fields[8]);
        addParam("city", fields[9]);
        addParam("state", fields[10]);
        addParam("address", fields[11]);
        addParam("code", fields[12]);
        addParam("home", fields[13]);
        addParam("business", fields[14]);
        addParam("cell", fields[16]);
        addParam("fax", fields[15]);
        addParam("shareemail", fields[17]);
        Boolean isMale = null;
        // Index 6: "1" gives ismale=true, any other non-empty value gives false, and null or empty
        // leaves the parameter out.
        if(fields[6] != null && fields[6].length() > 0) {
        	if(fields[6].equals("1")) {
        	  isMale = new Boolean(true);
        	} else {
        	  isMale = new Boolean(false);
        	}	
        }
        if(isMale != null) {
        	addParam("ismale", isMale.toString());
        }
        // Index 7 in "yyyy.MM.dd" form is sent as epoch milliseconds in the default time zone. For
        // example, "1980.01.15" becomes the milliseconds at local midnight on that day. Text that
        // cannot be parsed leaves the parameter out.
        Date birthdate = parseBirthdate(fields[7]);
        if(birthdate != null) {
        	Long l = new Long(birthdate.getTime());
        	addParam("birthdate", l.toString());
        }        
        // Index 17 is sent twice: raw as shareemail, and as "true" only when it equals "1". A null
        // value there throws NullPointerException.
        Boolean isEmailShared = new Boolean(fields[17].equals("1"));
        addParam("isemailshared", isEmailShared.toString());
    }
    
    @Override
    protected int validate() {
    	// A password that is not printable ASCII fails with INVALID_PASSWORD before anything is
    	// sent.
    	if(!StringUtils.isAsciiPrintable(password))
    	{
    		return ErrorCodes.INVALID_PASSWORD;
    	}
	    return ErrorCodes.OPERATION_COMPLETED;	    	
    }
    
    Date parseBirthdate(String strdate) {
      SimpleDateFormat formatter ; 
      Date date = null ; 
  
      formatter = new SimpleDateFormat("yyyy.MM.dd");
      try {
	      // parse reads from the start of the string, and any failure, including a null string, is
	      // swallowed so the method returns null.
	      date = formatter.parse(strdate);   
      }
      catch(Exception e) {
        //Ignore, return null
      }
    	return date;
    }
      
    @Override
    protected ServerResponse onParsed(Map data) throws Exception {
        ServerResponse sr = new ServerResponse();
        sr.setErrorCode(ErrorCodes.OPERATION_COMPLETED);
        // The response content is ignored.
        sr.setServerData(new Boolean(true));
        
        return sr;
    }

}
