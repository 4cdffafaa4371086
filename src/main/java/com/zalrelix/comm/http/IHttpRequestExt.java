/*
 * Declares a request interface that extends IHttpRequest and adds no members of its own.
 */
package com.zalrelix.comm.http;

public interface IHttpRequestExt extends com.zalrelix.comm.http.IHttpRequest {

}
