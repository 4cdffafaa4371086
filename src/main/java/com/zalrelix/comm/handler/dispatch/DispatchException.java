package com.zalrelix.comm.handler.dispatch;

/**
 * The exception that is thrown when dispatching fails. e.g. no handler
 * bound to the message type.
 */
public class DispatchException extends RuntimeException {
    private static final long serialVersionUID = 3257290227428047158L;

    /**
     * Unchecked, so it passes through code without throws clauses; messageReceived uses the
     * message-only constructor.
     */
    public DispatchException() {
    }

    public DispatchException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

    public DispatchException(String aMessage) {
        super(aMessage);
    }

    public DispatchException(Throwable aCause) {
        super(aCause);
    }
}
