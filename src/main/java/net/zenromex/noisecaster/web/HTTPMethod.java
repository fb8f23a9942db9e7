package net.zenromex.noisecaster.web;

/**
 * HTTP session request methods
 */
public enum HTTPMethod {
    /**
     * Request methods are matched against these names exactly and case-sensitively.
     */
    GET, HEAD, POST, PUT, DELETE, TRACE, OPTIONS, CONNECT, PATCH
}
