package com.zalrelix.comm.handler.dispatch;

import com.zalrelix.comm.common.ISession;

public interface TypedHandler<E> {

    /**
     * Ignores the message; registering it avoids DispatchException for that type.
     */
    public final static TypedHandler NO_OP = new TypedHandler() {
        public void handle(ISession aSession, Object aMessage) {
            // Do nothing
        }
    };

    void handle(ISession aSession, E aMessage) throws Exception;

}
