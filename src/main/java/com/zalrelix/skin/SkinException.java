package com.zalrelix.skin;

/**
 * Thrown when a Skinning exception appears.
 */
public class SkinException extends Exception
{
	/**
	 * getMessage returns this field, not the one in Exception, so a null message comes back as
	 * null.
	 */
	private String message = "";

	/**
	 * Primary constructor for the exception.
	 */
	public SkinException(String message)
		{ this.message = message; }

	/**
	 * Returns the message bound to this
	 * exception instance.
	 */
	@Override
	public String getMessage()
		{ return message; }
}
