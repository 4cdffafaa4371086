/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package com.zalrelix.comm.http;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException() { }

	public HttpException(String problem) {
		super(problem);
	}
}
