package com.zalrelix.comm.util.json;

/**
 * Exception on failure to obtain field in object.
 * */
public class JSONException extends Exception
{
	/**
	 * name is the message text, not a field name.
	 */
	public JSONException(String name)
	{
		super(name);
	}

	public JSONException(String name, Throwable cause)
	{
		super(name, cause);
	}

	public JSONException(Throwable cause)
	{
		super(cause);
	}
}
