package net.zenromex.noisecaster.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Lets an Enumeration be walked in a for-each loop, once.
 */
public class EnumerationIterator<T> implements Iterable<T> {
    private final Enumeration<T> enumeration;

    public EnumerationIterator(Enumeration<T> enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public Iterator<T> iterator() {
        // Every call gives an iterator over the same enumeration, so a second loop finds nothing
        // left.
        return enumeration.asIterator();
    }
}
