/*
 * Joins HttpExchange2 and IHttpMessageSet into one type with no members; HttpResponse implements
 * it.
 */
package com.zalrelix.comm.http;

public interface IHttpResponseSet extends HttpExchange2, IHttpMessageSet
{
}
