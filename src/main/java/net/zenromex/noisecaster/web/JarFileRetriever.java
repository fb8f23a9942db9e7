/*
 * Reads web assets packaged with the running code, which must be a zip archive such as a jar. The
 * constructor checks that the location of the code holding WebFiles opens as a zip and keeps its
 * URL. getBytes loads from the class path under "/web", while getBytesAsZip scans the archive's
 * entries under the prefix.
 */
package net.zenromex.noisecaster.web;

import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class JarFileRetriever implements FileRetriever {
    private final String prefix;
    private final URL jar;

    public JarFileRetriever(String prefix) throws IOException {
        this.prefix = prefix;
        final CodeSource src = WebFiles.class.getProtectionDomain().getCodeSource();
        // Throws if the code location can't be opened as a zip
        new ZipFile(URLDecoder.decode(src.getLocation().getFile())).close();

        jar = src.getLocation();
    }


    private static HashMap<String, byte[]> getAllFiles(CodeSource src, String prefix) {
        HashMap<String, byte[]> result = new HashMap<String, byte[]>();

        try {
            // The first pass records each entry's declared size, keyed by its full entry name.
            final ZipFile zf = new ZipFile(URLDecoder.decode(src.getLocation().getFile()));
            final HashMap<String, Integer> sizes = new HashMap<String, Integer>();

            Enumeration<? extends ZipEntry> e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                sizes.put(ze.getName(), (int) ze.getSize());
            }
            zf.close();

            final URL jar = src.getLocation();
            final ZipInputStream zis = new ZipInputStream(jar.openStream());

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) continue;
                // This is a plain string prefix test: with prefix "web", "web/index.html" becomes
                // key "/index.html".
                if (!ze.getName().startsWith(prefix)) continue;
                String key = ze.getName().substring(prefix.length());
                // Reads only the current entry's data, up to its end, from the shared stream.
                result.put(key, ByteStreams.toByteArray(zis));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null rather than a partial map.
            result = null;
        }

        return result;
    }

    /**
     * Rescans the archive from the start on every call and returns the first match; no match or a
     * read error ends in FileNotFoundException without a message.
     */
    public byte[] getBytesAsZip(String path) throws FileNotFoundException {
        try (final ZipInputStream zis = new ZipInputStream(jar.openStream())) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) continue;
                if (!ze.getName().startsWith(prefix)) continue;
                String key = ze.getName().substring(prefix.length());
                if (path.equals(key)) {
                    return ByteStreams.toByteArray(zis);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new FileNotFoundException();
    }

    public byte[] getBytes(String path) throws FileNotFoundException {
        // A missing resource yields a null stream, which makes the copy throw; that ends in
        // FileNotFoundException carrying the path.
        try (InputStream in = getClass().getResourceAsStream("/web" + path)) {
            return ByteStreams.toByteArray(in);
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new FileNotFoundException(path);
    }
}
