/*
 * Common parent for factories whose encoders run external executables; it passes name, key and
 * description through unchanged.
 */
package net.zenromex.noisecaster.encoders;

public abstract class ExternalEncoderFactory extends EncoderFactory
{
    public ExternalEncoderFactory(String name, String key, String description)
    {
        super(name, key, description);
    }
}
