/*
 * Registry of status codes and reason texts; each constant's constructor adds its pair to the
 * shared map that get reads.
 */
package net.zenromex.noisecaster.web;

import java.util.HashMap;
import java.util.Map;

public class HTTPStatus {
    /**
     * This must stay above the constants: static fields initialize in textual order, and the
     * constructors write into this map.
     */
    private static Map<Integer, String> codes = new HashMap<>();

    public static HTTPStatus OK = new HTTPStatus(200, "OK");
    public static HTTPStatus BAD_REQUEST = new HTTPStatus(400, "BAD REQUEST");
    public static HTTPStatus NOT_FOUND = new HTTPStatus(404, "NOT FOUND");

    private final int code;
    private String string;


    private HTTPStatus(int code, String string) {
        this.code = code;
        this.string = string;
        codes.put(code, string);
    }

    public static String get(int key) {
        return codes.get(key);
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }
}
