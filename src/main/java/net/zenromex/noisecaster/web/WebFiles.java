/*
 * Serves web assets by name, choosing a MIME type from the file extension. Names whose type starts
 * with "text/" are rendered as Pebble templates, with the NoiseCaster under the context key
 * "NoiseCaster", and returned as UTF-8. Every other name, including unknown extensions, is
 * returned as raw bytes. Template sources are read through the same getBytes as raw files, so both
 * come from one retriever, picked once and shared by all instances.
 */
package net.zenromex.noisecaster.web;

import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.LoaderException;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.loader.Loader;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.Map;

import net.zenromex.noisecaster.NoiseCaster;

public class WebFiles {
    private NoiseCaster noiseCaster;
    private static FileRetriever fileRetriever = null;
    private static Map<String, String> mimeTypes = new HashMap<String, String>();
    private PebbleEngine engine;
    private Map<String, Object> context;

    static {
        // Keys are lowercase and matched exactly, so "INDEX.HTML" finds no type.
        mimeTypes.put("txt", "text/plain;charset=UTF-8");
        mimeTypes.put("html", "text/html;charset=UTF-8");
        mimeTypes.put("log", "text/plain;charset=UTF-8");
        mimeTypes.put("css", "text/css");
        mimeTypes.put("js", "text/javascript");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("eot", "application/vnd.ms-fontobject");
        mimeTypes.put("ttf", "application/octet-stream");
        mimeTypes.put("svg", "image/svg+xml");
        mimeTypes.put("woff", "application/font-woff");

    }

    public WebFiles(NoiseCaster noiseCaster) {
        this.noiseCaster = noiseCaster;
        this.context = new HashMap<>();
        context.put("NoiseCaster", noiseCaster);
        // The loader ignores charset, prefix and suffix, passing each template name unchanged to
        // getBytes and decoding it as UTF-8.
        engine = new PebbleEngine(new Loader() {
            @Override
            public Reader getReader(String s) throws LoaderException {
                try {
                    return new InputStreamReader(new ByteArrayInputStream(getBytes(s)), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new LoaderException(e,"Couldn't load input template");
                }
            }

            @Override
            public void setCharset(String s) {
            }

            @Override
            public void setPrefix(String s) {
            }

            @Override
            public void setSuffix(String s) {

            }
        });
    }

    public WebFile getFile(String name) throws IOException {
        final String extension = getFileExtension(name);
        final String mimeType = mimeTypes.get(extension);
        final byte[] bytes;

        // The css and js types also begin with "text/", so stylesheets and scripts are rendered as
        // templates too; an unknown extension gives a null type and raw bytes.
        if (mimeType != null && mimeType.startsWith("text/")) {
            try {
                PebbleTemplate compiledTemplate = engine.getTemplate(name);
                Writer writer = new StringWriter();
                compiledTemplate.evaluate(writer, context);

                bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (PebbleException e) {
                // A missing file is rethrown as the bare FileNotFoundException, so callers can
                // tell it apart from a template error.
                if (e.getCause() instanceof FileNotFoundException) {
                    throw (FileNotFoundException) e.getCause();
                }
                throw new IOException("Couldn't process template", e);
            }
        } else {
            bytes = getBytes(name);
        }

        return new WebFile(bytes, mimeType);
    }

    private byte[] getBytes(String name) throws IOException {
        if (fileRetriever == null) {
            final CodeSource src = WebFiles.class.getProtectionDomain().getCodeSource();

            // If it doesn't end with a slash our path refers to a jar
            final boolean shouldUseJarFileRetriever = !src.getLocation().toString().endsWith("/");

            // A jar location URL ends in the jar's file name, while a class folder URL ends with
            // "/"; the jar retriever's constructor throws IOException if that file is not a zip.
            fileRetriever = shouldUseJarFileRetriever ? new JarFileRetriever("web") : new FolderFileRetriever("web");
        }

        return fileRetriever.getBytes(name);
    }

    private static String getFileExtension(String name) {
        try {
            int i = name.lastIndexOf(".");
            // E.g. "a.b.js" gives "js"; "README" gives "", and so does ".htaccess", whose only dot
            // is at index 0.
            if (i <= 0) return "";
            return name.substring(i + 1);
        } catch (Exception e) {
            return "";
        }
    }
}
