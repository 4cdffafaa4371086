package com.zalrelix.service.resource;

/**
 * ResourceException is thrown in response to various resource like errors.
 * <br>
 */
public class ResourceException extends Exception
{
	/**
	 * Carries no message or cause, so callers learn only that a failure occurred.
	 */
	public ResourceException()
	{
	}
}
