package net.zenromex.noisecaster.encoders;

import java.io.IOException;

public class LAMEEncoderFactory extends ExternalEncoderFactory 
{
    public static final String BITRATE = "256";

    public LAMEEncoderFactory()
    {
        // The description text repeats BITRATE and must be kept in step with it.
        super("MP3", "mp3", "256 kbps");
    }

    @Override
    public Encoder getEncoderInstance() throws IOException
    {
        return new LAMEEncoder();
    }
    
}
