package net.zenromex.noisecaster.generators;

/**
 * Interface for all noise generator classes
 */
public interface NoiseGenerator {

    /**
     * Gets the next sample value.
     *
     * @return The next sample value
     */
    double getNext();
}
