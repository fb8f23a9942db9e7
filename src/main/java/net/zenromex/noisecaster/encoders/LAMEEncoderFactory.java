/*
 * Registers the MP3 encoder under key "mp3", described as "256 kbps" from BITRATE, the same
 * constant LAMEEncoder passes to lame.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;

public class LAMEEncoderFactory extends ExternalEncoderFactory 
{
    public static final String BITRATE = "256";

    public LAMEEncoderFactory()
    {
        super("MP3", "mp3", BITRATE + " kbps");
    }

    @Override
    public Encoder getEncoderInstance() throws IOException
    {
        return new LAMEEncoder();
    }
    
}
