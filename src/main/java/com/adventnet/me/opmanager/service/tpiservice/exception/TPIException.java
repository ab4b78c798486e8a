package com.adventnet.me.opmanager.service.tpiservice.exception;

/**
 * A failure of a third-party integration: its message, an identifier of its kind and, where a
 * server answered, the HTTP status code (0 otherwise).
 */
public class TPIException extends Exception {

    private final String errorIdentifier;
    private final int errorCode;

    public TPIException(String message, String errorIdentifier) {
        this(message, errorIdentifier, 0);
    }

    public TPIException(String message, String errorIdentifier, int errorCode) {
        super(message);
        this.errorIdentifier = errorIdentifier;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorIdentifier() {
        return errorIdentifier;
    }
}
