/*
 * Parses an HTTP request head from a stream into method, raw URI and headers, and decodes the
 * URI's query string on demand. process reads the request line, then header lines up to the first
 * blank line. Header names are lowercased, and a repeated header keeps every value in arrival
 * order. Query parameters are parsed on the first getQueryParams call and then cached.
 */
package net.zenromex.noisecaster.web;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zenromex.noisecaster.EarlyDisconnectException;

public class HTTPRequest {
    private HTTPMethod method;
    private Map<String, List<String>> headers;
    private Map<String, List<String>> params;
    private String uri;

    private HTTPRequest(Map<String, List<String>> headers, HTTPMethod method, String uri) {
        this.headers = headers;
        this.method = method;
        this.uri = uri;
    }

    /**
     * If the stream ends before the blank line, this raises EarlyDisconnectException; a malformed
     * request line or header, or a method outside HTTPMethod, raises InvalidConnectionException.
     */
    public static HTTPRequest process(InputStream inputStream) throws InvalidConnectionException, EarlyDisconnectException {
        try {
            Scanner scanner = new Scanner(inputStream);
            // E.g. "GET /a?x=1 HTTP/1.1" gives method "GET" and URI "/a?x=1"; the version text
            // must be present but is not kept.
            Pattern request = Pattern.compile("(\\w*) (\\S*) HTTP.*$");
            // Without a space after the colon, the name runs to the last colon, so "X:a:b" gives
            // name "X:a" and value "b".
            Pattern header = Pattern.compile("(\\S*): ?(.*)$");

            // Parse HTTP request
            String line = scanner.nextLine();
            Matcher matcher = request.matcher(line);
            if (!matcher.matches()) {
                throw new InvalidConnectionException("Not a valid HTTP connection");
            }

            // An unknown or lowercase method makes valueOf throw IllegalArgumentException.
            HTTPMethod method = HTTPMethod.valueOf(matcher.group(1));
            String path = matcher.group(2);

            Map<String, List<String>> headers = new HashMap<String, List<String>>();

            // Parse headers
            while(true) {
                line = scanner.nextLine();

                // Scanner strips the line terminator, so the blank line that ends the headers
                // arrives as an empty string.
                if (line.length() == 0) {
                    break;
                }

                matcher = header.matcher(line);
                if (!matcher.matches()) {
                    throw new InvalidConnectionException("Invalid HTTP header format");
                }

                // Because names are lowercased, lookups through getHeaders must use lowercase
                // names such as "content-length".
                String k = matcher.group(1).toLowerCase();
                String v = matcher.group(2);

                if (!headers.containsKey(k)) {
                    headers.put(k, new ArrayList<String>(1));
                }

                headers.get(k).add(v);
            }

            return new HTTPRequest(headers, method, path);
        } catch (NoSuchElementException ex) {
            throw new EarlyDisconnectException(ex);
        } catch (IllegalArgumentException ex) {
            throw new InvalidConnectionException("Unknown HTTP method");
        }
    }

    public HTTPMethod getMethod() {
        return method;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * E.g. "/p?a=1&a=2&b" gives a=[1,2] and b=[""]; only the text up to a second "=" is kept, so
     * "k=x=y" gives k=[x]. A URI without "?" yields an empty map.
     */
    public Map<String, List<String>> getQueryParams() {
        if (params == null) {
            try {
                params = new HashMap<String, List<String>>();

                String[] urlParts = uri.split("\\?");
                if (urlParts.length > 1) {
                    String query = urlParts[1];

                    for (String param : query.split("&")) {
                        String pair[] = param.split("=");
                        String key = URLDecoder.decode(pair[0], "UTF-8");
                        String value = "";
                        if (pair.length > 1) {
                            value = URLDecoder.decode(pair[1], "UTF-8");
                        }

                        List<String> values = params.get(key);
                        if (values == null) {
                            values = new ArrayList<String>();
                            params.put(key, values);
                        }
                        values.add(value);
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is always supported by the platform, so this is not expected to run.
                throw new AssertionError(ex);
            }
        }
        return params;
    }

    public String getUri() {
        return uri;
    }
}
