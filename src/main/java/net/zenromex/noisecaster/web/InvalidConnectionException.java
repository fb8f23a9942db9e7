package net.zenromex.noisecaster.web;

/**
 * Exception for invalid HTTP request data
 */
public class InvalidConnectionException extends Exception {

    /**
     * Instantiates an invalid connection exception.
     *
     * @param message The message
     */
    public InvalidConnectionException(String message) {
        // Passes the message on as the exception's detail text.
        super(message);
    }
}
