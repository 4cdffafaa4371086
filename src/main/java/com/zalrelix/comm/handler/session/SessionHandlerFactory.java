/*
 * Creates a SessionEventListener for the given IoSession.
 */
package com.zalrelix.comm.handler.session;

import org.apache.mina.common.IoSession;

public interface SessionHandlerFactory {
    SessionEventListener createHandler(IoSession session);
}
