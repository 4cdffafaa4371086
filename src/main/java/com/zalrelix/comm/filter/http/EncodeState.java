/*
 * Holds the encoding progress of one response: a state code from the constants below, a dirty flag
 * and a mark. The state starts at START and the mark at -1. The flag can be set but never cleared
 * here, and setState accepts any int.
 */
package com.zalrelix.comm.filter.http;

import com.zalrelix.comm.http.HttpResponse;

public class EncodeState {

    /**
     * NONE is -1, but a new state starts at START.
     */
    static final int NONE = -1;
    static final int START = 0;
    static final int HEADERS = 1;
    static final int BODY = 2;
    static final int CHUNK = 3;
    static final int DONE = 4;
    static final int ERROR = 5;
    static final int CLOSED = 6;

    private int state = START;
    private final HttpResponse message;
    private boolean dirty = false;
    private int mark = -1;

    EncodeState(HttpResponse message) {
        this.message = message;
    }

    void markDirty() {
        this.dirty = true;
    }

    boolean isDirty() {
        return dirty;
    }

    public HttpResponse getMessage() {
        return message;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }


}
