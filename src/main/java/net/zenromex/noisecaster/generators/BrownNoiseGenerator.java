package net.zenromex.noisecaster.generators;

import java.util.Random;

/**
 * Generates brown noise (integrated white noise, a random walk)
 */
class BrownNoiseGenerator implements NoiseGenerator {

    /** Largest step from one value to the next */
    private static final double MAX_STEP = Short.MAX_VALUE / 32.0;

    private Random random;

    /**
     * Starts at zero, the middle of the range.
     */
    private double value = 0;

    /**
     * Instantiates a brown noise generator.
     */
    public BrownNoiseGenerator() {
        random = new Random();
    }

    /**
     * Gets the next sample value, between -Short.MAX_VALUE and Short.MAX_VALUE.
     *
     * @return The next sample value
     */
    public double getNext() {
        // Uniform in [-MAX_STEP, MAX_STEP), about ±1024, so the mean step size is about 512.
        double step = (random.nextDouble() * 2 - 1) * MAX_STEP;

        // A step that would leave the 16-bit range is taken the other way.
        if (Math.abs(value + step) > Short.MAX_VALUE) {
            // The flipped step always lands in range, since the value was in range and the step is
            // under 1024.
            step = -step;
        }
        value += step;
        return value;
    }
}
