package net.zenromex.noisecaster.web;

/**
 * A web file's contents and MIME type; the type is null for an unknown extension.
 */
public class WebFile {
    private final byte[] bytes;
    private final String mimeType;

    public WebFile(byte[] bytes, String mimeType) {
        this.bytes = bytes;
        this.mimeType = mimeType;
    }

    public byte[] getBytes() {
        // The array itself is returned, not a copy.
        return bytes;
    }

    public String getMimeType() {
        return mimeType;
    }
}
