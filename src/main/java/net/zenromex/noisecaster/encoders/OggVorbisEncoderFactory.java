/*
 * Registers the Ogg/Vorbis encoder under key "ogg" with a "192 kbps" description; each call builds
 * a fresh OggVorbisEncoder, whose constructor throws if oggenc cannot be found.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;

public class OggVorbisEncoderFactory extends ExternalEncoderFactory
{
    public static final String BITRATE = "192";

    public OggVorbisEncoderFactory()
    {
        super("Ogg/Vorbis", "ogg", BITRATE + " kbps");
    }

    @Override
    public Encoder getEncoderInstance() throws IOException
    {    
        return new OggVorbisEncoder();
    }

}
