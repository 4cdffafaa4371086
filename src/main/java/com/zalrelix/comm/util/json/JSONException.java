package com.zalrelix.comm.util.json;

/**
 * Exception on failure to obtain field in object.
 * */
public class JSONException extends Exception
{
	/**
	 * The message text, not a field name.
	 */
	public JSONException(String message)
	{
		super(message);
	}

	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public JSONException(Throwable cause)
	{
		super(cause);
	}
}
