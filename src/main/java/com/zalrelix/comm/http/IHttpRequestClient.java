/*
 * Adds no members to IHttpRequestSet; FactoryHttp.createRequest returns requests as this type.
 */
package com.zalrelix.comm.http;

public interface IHttpRequestClient extends IHttpRequestSet {

}
