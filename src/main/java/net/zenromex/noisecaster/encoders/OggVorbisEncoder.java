/*
 * Encodes Ogg/Vorbis through oggenc, recognized by its --help banner, with arguments built from
 * the input audio format and OggVorbisEncoderFactory.BITRATE.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

class OggVorbisEncoder extends ExternalEncoder
{
    public OggVorbisEncoder() throws IOException
    {
        super("audio/ogg", "oggenc");     
    }
  
    @Override
    public void flushError(boolean printToStdErr)
    {
        // Always discard the encoder's error output instead of printing it
        super.flushError(false);
    }
    
    @Override
    protected boolean isExpectedProcess(Scanner scanner)
    {
        return scanner.nextLine().startsWith("oggenc from vorbis-tools ");
    }

    @Override
    protected List<String> getEncoderArguments()
    {
        // Each flag and its value form a single argument with a space, e.g. "-B 16" and "-R
        // 44100.0" for 16-bit 44100 Hz input; audioFormat must be set before init.
        return Arrays.asList("-r",
                             "-B " + audioFormat.getSampleSizeInBits(),
                             "-C " + audioFormat.getChannels(),
                             "-R " + audioFormat.getSampleRate(),
                             "-b " + OggVorbisEncoderFactory.BITRATE,
                             "-");
    }
    
}
