package net.zenromex.noisecaster.generators;

/**
 * Factory for creating white noise generators
 */
public class WhiteNoiseGeneratorFactory implements NoiseGeneratorFactory {

    /**
     * Gets the name of the noise type.
     *
     * @return The noise type name
     */
    public String getName() {
        // This name is the label this noise type is listed under, so changing it changes what
        // users see.
        return "White";
    }

    /**
     * Gets a new noise generator.
     *
     * @return The new noise generator
     */
    public NoiseGenerator getGenerator() {
        // Each call builds a fresh generator with its own Random.
        return new WhiteNoiseGenerator();
    }
}
