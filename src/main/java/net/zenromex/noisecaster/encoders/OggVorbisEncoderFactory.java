package net.zenromex.noisecaster.encoders;

import java.io.IOException;

public class OggVorbisEncoderFactory extends ExternalEncoderFactory
{
    public static final String BITRATE = "192";

    public OggVorbisEncoderFactory()
    {
        // The description text repeats BITRATE and must be kept in step with it.
        super("Ogg/Vorbis", "ogg", "192 kbps");
    }

    @Override
    public Encoder getEncoderInstance() throws IOException
    {    
        return new OggVorbisEncoder();
    }

}
