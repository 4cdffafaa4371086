/*
 * Defines the callback that processes one received message of type E for its session; NO_OP
 * accepts any message and discards it.
 */
package com.zalrelix.comm.handler.dispatch;

import org.apache.mina.common.IoSession;

public interface TypedHandler<E> {

    public final static TypedHandler NO_OP = new TypedHandler() {
        public void handle(IoSession aSession, Object aMessage) {
            // Do nothing
        }
    };

    void handle(IoSession aSession, E aMessage) throws Exception;

}
