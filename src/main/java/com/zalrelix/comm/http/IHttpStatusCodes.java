package com.zalrelix.comm.http;

/**
 * Base of IHttpResponse for the HTTP status code constants; the program reads none of them, so
 * none is declared.
 */
public interface IHttpStatusCodes
{
}
