/*
 * Unchecked exception that can carry an integer error code; the code stays -1 when a constructor
 * without one is used.
 */
package com.solvifen.swiss.error;

public class SwissException extends RuntimeException {
    private int errorCode = -1;

    public SwissException(String message, Throwable cause) {
        super(message,cause);
    }

    public SwissException(int code, String msg, Throwable e) {
        super(msg,e);
        setErrorCode(code);
    }

    public SwissException(int code, String msg) {
        super(msg);
        setErrorCode(code);
    }

    public SwissException(String msg) {
        super(msg);
    }

    /**
     * The code is prefixed only when positive, so the default -1 leaves the message unchanged.
     */
    private String formatMessage(String msg) {
        if (errorCode > 0) {
            msg = "error code:" + errorCode + " " + msg;
        }
        return msg;
    }

    private void setErrorCode(int code) {
        this.errorCode = code;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
