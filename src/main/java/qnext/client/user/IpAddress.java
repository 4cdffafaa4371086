/*
 * Parses and checks address strings of the form host-port. The constructor splits at the first
 * dash and parses the port, printing errors instead of throwing.
 */
package qnext.client.user;

import java.util.StringTokenizer;

public class IpAddress
{
	private String address;
	private String host;
	private int port;
	
	public IpAddress (String Address)
	{
		address = Address;
		int dash = address.indexOf("-");
		// A missing or leading dash is only reported here; with no dash at all, the substring call
		// below throws and is caught, leaving host null and port 0.
		if (dash <= 0)
		{
			System.err.println("Error in IP format: " + address);
		}
		try
		{
			host = address.substring(0, dash);
			String portString = address.substring(dash+ 1);
			port = Integer.parseInt(portString);
		}
		catch (Throwable T)
		{
			System.err.println("Error in IP format: " + address);
			T.printStackTrace();
		}
	}
	
	public static boolean isValidAddress (String Address)
	{
		String addressCopy;
		if (Address.startsWith(":"))
			addressCopy = Address.substring(1);
		else
			addressCopy = Address;
		if (addressCopy.startsWith("0.0.0.0"))
		{
			int colonIndex = addressCopy.indexOf(":");
			if (colonIndex < 0)
				return false;
			if (addressCopy.charAt(colonIndex + 1) != '0')
				return false;
		}
		StringTokenizer tokens = new StringTokenizer (addressCopy, ":", false);
		if (tokens.countTokens() <= 2)
			return true;
		return addressCopy.indexOf("0.0.0.0") < 0;
	}
	
	public String getAddress ()
	{
		return address;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}

	public String toString()
	{
		return host + ":" + port;
	}
}
