package com.zalrelix.comm;

public interface IPropertiesConnection
{
	/**
	 * 
	 * @return dns or dotted host format
	 */
	String getHostName();
	
	int getPort();
	
	/**
	 * 
	 * @return HTTP, SOCKs, or null connection proxy
	 */
	ProxyEx getProxy();
	
	int getTimeOutMs();
	
	IPropertiesConnection clone();
}
