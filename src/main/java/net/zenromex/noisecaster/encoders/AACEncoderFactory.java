/*
 * Registers the ADTS/AAC encoder under key "aac", with a "152 kbps" description built from BITRATE
 * when the factory is constructed.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;

public class AACEncoderFactory extends ExternalEncoderFactory
{
    /**
     * Not final, so a later change reaches the arguments of new encoders but not descriptions
     * already built.
     */
    public static String BITRATE = "152";

    public AACEncoderFactory()
    {
        super("ADTS/AAC", "aac", BITRATE + " kbps");
    }

    @Override
    public Encoder getEncoderInstance() throws IOException
    {
        return new AACEncoder();
    }

}
