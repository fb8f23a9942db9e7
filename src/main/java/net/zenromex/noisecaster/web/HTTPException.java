package net.zenromex.noisecaster.web;

/**
 * Exception answered with its HTTP status code and message
 */
public class HTTPException extends Exception {
    private final int statusCode;

    public HTTPException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
