/*
 * Writes an HTTP/1.1 response to a stream as a status line, header lines, then optionally a
 * length-prefixed body. The overloads that take a body write status, headers, a Content-Length
 * from the body bytes, the blank line and the body, in that order. The overloads without a body
 * stop after the headers, so the caller must end the header block with sendNewline before sending
 * content with sendString or sendBytes. Strings are encoded with the platform default charset.
 */
package net.zenromex.noisecaster.web;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

public class HTTPResponse {
    public static final String NL = "\r\n";
    private DataOutputStream dataOutputStream;

    public HTTPResponse(OutputStream outputStream) {
        this.dataOutputStream = new DataOutputStream(outputStream);
    }

    public DataOutputStream getDataOutputStream() {
        return dataOutputStream;
    }

    public void sendResponse(int statusCode, String responseBody) throws IOException {
        sendResponse(statusCode, null, responseBody);
    }

    /**
     * Each value under a name becomes its own header line, so two values write two lines; a value
     * holding CR or LF throws at that point, after earlier lines have already been written.
     */
    public void sendResponseWithMultipleValues(int statusCode, Map<String, List<String>> headers) throws IOException, InvalidParameterException {
        sendStatus(statusCode);

        if (headers != null) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                String k = h.getKey();

                for (String s : h.getValue()) {
                    if (s.contains("\r") || s.contains("\n")) {
                        throw new InvalidParameterException("Header [" + k + ":" + s + "] is in an invalid format");
                    }

                    sendHeader(k, s);
                }
            }
        }
    }

    public void sendResponse(int statusCode, Map<String, String> headers) throws IOException, InvalidParameterException {
        sendStatus(statusCode);

        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                String k = h.getKey();
                String v = h.getValue();
                // Checks both name and value for CR or LF; a null value passes the check and is
                // written as the text "null".
                if (k.contains("\r") || k.contains("\n")
                        || (v != null && (v.contains("\r") || v.contains("\n")))) {
                    throw new InvalidParameterException("Header [" + k + ":" + v + "] is in an invalid format");
                }

                sendHeader(k, v);
            }
        }
    }

    public void sendResponseWithMultipleValues(int statusCode, Map<String, List<String>> headers, String responseBody) throws IOException, InvalidParameterException {
        // Content-Length counts the bytes produced by getBytes, so non-ASCII text is measured in
        // encoded bytes, not characters.
        sendResponseWithMultipleValues(statusCode, headers, responseBody.getBytes());
    }

    public void sendResponseWithMultipleValues(int statusCode, Map<String, List<String>> headers, byte[] responseBody) throws IOException, InvalidParameterException {
        sendResponseWithMultipleValues(statusCode, headers);
        sendHeader("Content-Length", String.valueOf(responseBody.length));
        sendNewline();
        dataOutputStream.write(responseBody);
    }

    public void sendResponse(int statusCode, Map<String, String> headers, String responseBody) throws IOException, InvalidParameterException {
        sendResponse(statusCode, headers, responseBody.getBytes());
    }

    public void sendResponse(int statusCode, Map<String, String> headers, byte[] responseBody) throws IOException, InvalidParameterException {
        sendResponse(statusCode, headers);
        sendHeader("Content-Length", String.valueOf(responseBody.length));
        sendNewline();
        dataOutputStream.write(responseBody);
    }

    public void sendHeader(String key, String value) throws IOException {
        // Names beginning "icy" get no space after the colon, e.g. "icy-name:x", while other names
        // get ": ".
        if (key.startsWith("icy")) {
            write(key + ":" + value + NL);
        } else {
            write(key + ": " + value + NL);
        }
    }

    public void sendStatus(HTTPStatus status) throws IOException {
        sendStatus(status.getCode());
    }

    public void sendStatus(int statusCode) throws IOException {
        // E.g. 404 writes "HTTP/1.1 404 NOT FOUND"; a code not registered in HTTPStatus gets the
        // text "null".
        write("HTTP/1.1 " + statusCode + " " + HTTPStatus.get(statusCode) + NL);
    }

    public void close() throws IOException {
        dataOutputStream.close();
    }

    public void sendString(String string) throws IOException {
        write(string);
    }

    public void sendBytes(byte[] bytes) throws IOException {
        dataOutputStream.write(bytes);
    }

    public void sendNewline() throws IOException {
        write(NL);
    }

    private void write(String string) throws IOException {
        dataOutputStream.write(string.getBytes());
    }
}
