/*
 * Carries an int error code and an optional message for a result. The code starts at 1 unless a
 * constructor or setter replaces it, and the message starts as null.
 */
package qnext.client.redirect.resource;

public class MessageReturn {
    private int errorCode = 1;
    private String errorString = null;

    public MessageReturn() {
    }

    public MessageReturn(int errorCode) {
        this.errorCode = errorCode;
    }

    public MessageReturn(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }



}
