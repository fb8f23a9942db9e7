/*
 * Looks up a resource's bytes by path; absence raises FileNotFoundException.
 */
package net.zenromex.noisecaster.web;

import java.io.FileNotFoundException;

public interface FileRetriever {
    byte[] getBytes(String path) throws FileNotFoundException;
}
