package net.zenromex.noisecaster.generators;

/**
 * Factory for creating brown noise generators
 */
public class BrownNoiseGeneratorFactory implements NoiseGeneratorFactory {

    /**
     * Gets the name of the noise type.
     *
     * @return The noise type name
     */
    public String getName() {
        // This name is the label this noise type is listed under, so changing it changes what
        // users see.
        return "Brown";
    }

    /**
     * Gets a new noise generator.
     *
     * @return The new noise generator
     */
    public NoiseGenerator getGenerator() {
        // Each call builds a fresh generator, so callers never share generator state.
        return new BrownNoiseGenerator();
    }
}
