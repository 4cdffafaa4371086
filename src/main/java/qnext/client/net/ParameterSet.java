/*
 * Holds string parameters grouped into named sections and converts them to and from one text form:
 * the version id, then for each section "?name" followed by "&key=value" pairs with URL-encoded
 * values. encrypt turns that text into Blowfish ECB bytes under a caller-supplied key.
 * decryptAndParse reverses it and replaces all current contents. makeKeyBytes builds such a key
 * from the decimal digits of a numeric id. Sections and parameters come out in Hashtable order,
 * not insertion order.
 */
package qnext.client.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ParameterSet {
	/**
	 * Must lead every query string; parseQueryString compares it ignoring case.
	 */
	static String versionId = "QNPQB1";

	protected Hashtable<String, Hashtable<String, String>> params = new Hashtable<String, Hashtable<String, String>>();
	
	/**
	 * Example: userId 12345, bitSize 60 rounds up to 64 bits, so byteSize is 8. 8/5 is 1, plus 1
	 * for the remainder, so 2 copies give 1234512345, cut to 12345123. Digits and a leading '-'
	 * are ASCII, so the array is exactly byteSize bytes; bitSize 0 gives an empty array.
	 */
	public byte[] makeKeyBytes(long userId, int bitSize) {
		//build key from the decimal digits of the id, truncate or extend it to the requested length (in bits)
		String userStr = String.valueOf(userId);										

		// normalize bit size to 8 bit (1 byte) boundaries
		if (bitSize % 8 != 0) { 
			bitSize = bitSize + (8 - (bitSize % 8)); 
		}

		int byteSize = bitSize / 8;
		int timesToRepeat = byteSize / userStr.length();
		if (byteSize % userStr.length()!= 0) { timesToRepeat++; }
		
		StringBuffer rawKey = new StringBuffer(byteSize);
		for (int j = 0; j < timesToRepeat; j += 1) {
			rawKey.append(userStr);
		}
		userStr = rawKey.substring(0, byteSize);
		
		byte[] userKeyBytes;
		try {
			userKeyBytes = userStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
		return userKeyBytes;
	}
	
	/**
	 * Keeps an existing section's parameters; returns the total number of sections.
	 */
	public int addSection(String section) {
		if (params.get(section) == null) {
			Hashtable<String, String> paramSet = new Hashtable<String, String>();
			params.put(section, paramSet);
		}
		return params.size();
	}
	
	public int setParam(String section, String parameter, String value) {
		Hashtable<String, String> paramSet = params.get(section);
		// Creates the section on demand, so callers need not call addSection first.
		if (paramSet == null) {
			paramSet = new Hashtable<String, String>();
			params.put(section, paramSet);
		}
		// Remove then put has the same effect as put alone; a null value throws
		// NullPointerException from Hashtable.
		if (paramSet.containsKey(parameter))
			paramSet.remove(parameter);
		paramSet.put(parameter, value);
		return params.size();
	}
	
	public boolean hasSection(String section) {
		return params.containsKey(section);
	}
	
	public boolean hasParam(String section, String parameter) {
		if (!hasSection(section))
			return false;
		return params.get(section).containsKey(parameter);
	}
	
	public String getParam(String section, String parameter) {
		if (!hasParam(section,parameter))
			return null;
		return params.get(section).get(parameter);
	}
	
	public ArrayList getSections() {
		ArrayList sections = new ArrayList();
		for (Enumeration s = params.keys(); s.hasMoreElements(); ) {
			sections.add(s.nextElement());
		}
		return sections;
	}
	
	/**
	 * Returns null for an unknown section but an empty list for an empty one.
	 */
	public ArrayList<String> getParamNames(String section) {
		ArrayList paramNames = new ArrayList();
		if (!hasSection(section))
			return null;
		for (Enumeration p = params.get(section).keys(); p.hasMoreElements(); ) {
			paramNames.add(p.nextElement());
		}
		return paramNames;
	}
	
	public String toQueryString() {
		StringBuffer qs = new StringBuffer();
		qs.append(versionId);
		ArrayList sections = getSections();
		for (int n = 0; n < sections.size(); n++) {
			String section = (String)sections.get(n);
			if (section == null)
				continue;
			if (params.get(section) == null)
				continue;
			qs.append("?");
			qs.append(section);
			ArrayList pnames = getParamNames(section);
			for (int m = 0; m < pnames.size(); m++) {
				String pname = (String)pnames.get(m);
				if (pname == null)
					continue;
				String pval = getParam(section, pname);
				if (pval == null)
					continue;
				// Names are appended unencoded, so they must not contain ?, & or = to parse back.
				// Values go through URLEncoder, which turns a space into +. Example: section user
				// with id=7 yields versionId?user&id=7.
				qs.append("&");
				qs.append(pname);
				qs.append("=");
				String qval = pval;
				try {
					qval = URLEncoder.encode(pval, "utf8");
				} catch (UnsupportedEncodingException e) {}
				qs.append(qval);
			}
		}
		return qs.toString();
	}
	
	public int parseQueryString(String data) throws Exception {
		// Clears current contents first, so an exception leaves only the sections parsed before
		// it.
		params.clear();
		String[] sections = data.split("\\?");
		if (sections.length < 1)
			throw new Exception("badly formatted data");
		if (!sections[0].equalsIgnoreCase(this.versionId))
			throw new Exception("invalid version id");
		for (int i = 1; i <= sections.length-1; i++) {
			// This local array shadows the params field inside the loop; addSection and setParam
			// still write the field, and the final return reads it.
			String[] params = sections[i].split("&");
			if (params.length < 1) 
				throw new Exception("invalid question format");
			String section = params[0];
			// A section with no pairs still becomes an empty section.
			if (params.length == 1) {
				addSection(section);
				continue;
			}
			for (int j = 1; j <  params.length; j++) {
				// Limit 2 keeps any further '=' in the value; a decode failure keeps the raw text.
				String[] data0 = params[j].split("=", 2);
				if (data0.length != 2)
					throw new Exception("invalid parameter format");
				String qvalue = data0[1];
				try {
					qvalue = URLDecoder.decode(data0[1], "utf8");
				} catch (Exception e) {}
				setParam(section, data0[0], qvalue);
			}
		}
		return params.size();
	}
	
	public byte[] encrypt(byte[] keyBytes) throws Exception {
		try {
			String qstring = toQueryString();
			byte[] binStr = qstring.getBytes("UTF-8");
			SecretKeySpec key = new SecretKeySpec(keyBytes, "Blowfish");
			// PKCS5 padding fills whole 8-byte blocks, so a 13-byte query yields 16 bytes.
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(binStr);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public int decryptAndParse(byte[] data, byte[] keyBytes) throws Exception {
		try {
			SecretKeySpec key = new SecretKeySpec(keyBytes, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// A wrong key makes doFinal throw on bad padding or yields text that fails the version
			// check.
			byte[] dec = cipher.doFinal(data);
			return parseQueryString(new String(dec, "UTF-8"));
		} catch (Exception ex) {
			throw ex;
		}
	}			
}
