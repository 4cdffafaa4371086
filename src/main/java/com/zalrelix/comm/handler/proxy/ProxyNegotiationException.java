/*
 * Signals a failure while negotiating with a proxy; both constructors pass the message and
 * optional cause to ProxyIoException.
 */
package com.zalrelix.comm.handler.proxy;

import com.zalrelix.comm.common.support.ProxyIoException;

/**
 * 描述： 代理协商时发生异常
 *
 */
public class ProxyNegotiationException extends ProxyIoException {

    public ProxyNegotiationException( String str )
    {
        super( str );
    }

    public ProxyNegotiationException( String str, Throwable nested )
    {
        super( str, nested );
    }

}
