/*
 * Encodes AAC through the faac executable as an ExternalEncoder, recognizing it by the first line
 * of its --help output and building its command line from the input audio format and
 * AACEncoderFactory.BITRATE.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

class AACEncoder extends ExternalEncoder
{
    public AACEncoder() throws IOException
    {
        super("audio/aac", "faac");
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
        // Reads only one line; if the probe prints nothing, nextLine throws, and tryPath treats
        // that as not found.
        return scanner.nextLine().startsWith("Freeware Advanced Audio Coder");
    }

    @Override
    protected List<String> getEncoderArguments()
    {
        // Each flag and its value form one argument containing a space, and getSampleRate is a
        // float, so 44100 Hz is passed as "-R 44100.0"; audioFormat must be set before init.
        return Arrays.asList("-o-", 
                             "-P", 
                             "-B " + audioFormat.getSampleSizeInBits(),
                             "-C " + audioFormat.getChannels(),
                             "-R " + audioFormat.getSampleRate(),
                             "-b " + AACEncoderFactory.BITRATE,
                             "-X",
                             "-");
    }
    
}
