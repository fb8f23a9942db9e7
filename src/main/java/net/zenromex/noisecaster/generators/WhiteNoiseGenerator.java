package net.zenromex.noisecaster.generators;

import java.util.Random;

/**
 * Generates white noise (randomly distributed)
 */
class WhiteNoiseGenerator implements NoiseGenerator {

    private Random random;

    /**
     * Instantiates a white noise generator.
     */
    public WhiteNoiseGenerator() {
        random = new Random();
    }

    /**
     * Gets the next sample value, between 0 and Short.MAX_VALUE.
     *
     * @return The next sample value
     */
    public double getNext() {
        // nextDouble is in [0, 1), so the result is at least 0 and always below Short.MAX_VALUE,
        // never negative.
        return random.nextDouble() * Short.MAX_VALUE;
    }
}
