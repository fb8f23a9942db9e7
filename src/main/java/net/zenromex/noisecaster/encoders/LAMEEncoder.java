/*
 * Encodes MP3 through the lame executable, which it identifies by a --help banner starting with
 * "LAME ", and keeps the base flushError, which can print stderr.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

class LAMEEncoder extends ExternalEncoder
{
    public LAMEEncoder() throws IOException
    {
        super("audio/mpeg", "lame");
    }

    @Override
    protected boolean isExpectedProcess(Scanner scanner)
    {        
        return scanner.nextLine().startsWith("LAME ");
    }

    @Override
    protected List<String> getEncoderArguments()
    {
        // Passes the sample rate (e.g. "-s44100.0") and bitrate but no channel count or sample
        // size, unlike the AAC and Ogg encoders; the two "-" are input and output.
        return Arrays.asList("-r", "-s" + audioFormat.getSampleRate(),
                "--signed",
                "--little-endian",
                "-b " + LAMEEncoderFactory.BITRATE,
                "-",
                "-"
                );
    }
    
}
