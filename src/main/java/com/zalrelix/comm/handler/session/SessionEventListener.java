/*
 * Callbacks for one session's lifecycle and traffic, matching MINA IoHandler events but without an
 * IoSession parameter; SessionEventAdapter supplies no-op defaults.
 */
package com.zalrelix.comm.handler.session;

import org.apache.mina.common.IdleStatus;

public interface SessionEventListener {
    public void sessionCreated() throws Exception;

    public void sessionClosed() throws Exception;

    public void sessionOpened() throws Exception;

    public void sessionIdle(IdleStatus status) throws Exception;

    public void exceptionCaught(Throwable cause) throws Exception;

    public void messageReceived(Object message) throws Exception;

    public void messageSent(Object message) throws Exception;

}
