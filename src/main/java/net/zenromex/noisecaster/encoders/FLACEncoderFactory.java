/*
 * Registers the FLAC encoder under key "flac" with a null description; each instance resolves the
 * flac executable through the shared cache.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;

public class FLACEncoderFactory extends ExternalEncoderFactory 
{
    public FLACEncoderFactory()
    {
        super("FLAC", "flac", null);
    }

    @Override
    public Encoder getEncoderInstance() throws IOException
    {
        return new FLACEncoder();
    }

}
