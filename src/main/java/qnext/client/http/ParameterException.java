package qnext.client.http;

/**
 * Thrown when a request parameter is missing, empty or not of the type asked for.
 */
public class ParameterException extends Exception
{
	public ParameterException(String message)
	{ super(message); }
}
