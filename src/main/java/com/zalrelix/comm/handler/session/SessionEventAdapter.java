/*
 * Default SessionEventListener tied to one IoSession. Every callback does nothing except
 * sessionCreated, which passes the session to SessionHelper.applyNioOption, so subclasses override
 * only the events they need.
 */
package com.zalrelix.comm.handler.session;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IdleStatus;
import com.zalrelix.comm.util.SessionHelper;

public class SessionEventAdapter implements SessionEventListener {
    private final IoSession session;

    /**
     * A null session is rejected here, so getSession never returns null.
     */
    public SessionEventAdapter(IoSession session) {
        if (session == null) {
            throw new NullPointerException("session");
        }
        this.session = session;
    }

    /**
     * Gives subclasses the session this listener was built for.
     */
    protected IoSession getSession(){
        return this.session;
    }

    @Override
    public void exceptionCaught(Throwable cause) throws Exception {

    }

    @Override
    public void messageReceived(Object message) throws Exception {

    }

    @Override
    public void messageSent(Object message) throws Exception {

    }

    @Override
    public void sessionOpened() throws Exception {

    }

    @Override
    public void sessionCreated() throws Exception {
        SessionHelper.applyNioOption(getSession());
    }

    @Override
    public void sessionIdle(IdleStatus status) throws Exception {

    }

    @Override
    public void sessionClosed() throws Exception {

    }
}
