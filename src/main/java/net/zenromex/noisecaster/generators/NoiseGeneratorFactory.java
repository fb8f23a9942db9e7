package net.zenromex.noisecaster.generators;

/**
 * Interface for all factories which create noise generator classes
 */
public interface NoiseGeneratorFactory {

    /**
     * Gets the name of the noise type.
     *
     * @return The noise type name
     */
    String getName();

    /**
     * Gets a new noise generator.
     *
     * @return The new noise generator
     */
    NoiseGenerator getGenerator();
}
