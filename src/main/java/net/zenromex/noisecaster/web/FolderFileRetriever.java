/*
 * Reads web assets from a folder on disk whose prefix is resolved against the working directory,
 * and refuses any path that normalizes to a location outside that folder.
 */
package net.zenromex.noisecaster.web;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

public class FolderFileRetriever implements FileRetriever {
    private String prefix;

    public FolderFileRetriever(String prefix) {
        this.prefix = prefix;
    }


    /**
     * Loads each regular file directly inside the folder, skipping subfolders, keyed as "/" plus
     * its name; any failure, such as a missing folder, yields null.
     */
    private static HashMap<String, byte[]> getAllFiles(String prefix) {
        HashMap<String, byte[]> result = new HashMap<String, byte[]>();

        try {
            final File folder = new File(prefix);

            for (final File file : folder.listFiles()) {
                if (file.isFile()) {
                    final Path path = file.toPath();

                    final byte[] bytes = Files.readAllBytes(path);

                    final String name = "/" + file.getName();
                    result.put(name, bytes);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public byte[] getBytes(String path) throws FileNotFoundException {
        Path base = Paths.get(prefix).toAbsolutePath().normalize();
        Path file = Paths.get(prefix, path);

        // E.g. prefix "web" and path "/../x" normalize to "x", which lies outside "web", so this
        // throws before any read.
        if (!file.toAbsolutePath().normalize().startsWith(base)) {
            throw new FileNotFoundException(file.toString());
        }

        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new FileNotFoundException(file.toString());
        }
    }

}
