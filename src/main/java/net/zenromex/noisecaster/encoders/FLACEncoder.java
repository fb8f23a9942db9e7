package net.zenromex.noisecaster.encoders;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

class FLACEncoder extends ExternalEncoder
{
    public FLACEncoder() throws IOException
    {
        super("audio/flac", "flac");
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
        // The banner starts with a line of equals signs, so the tool name is on the second line.
        return scanner.nextLine().startsWith("=================")
                && scanner.nextLine().startsWith("flac - Command-line FLAC encoder/decoder");
    }

    @Override
    protected List<String> getEncoderArguments()
    {
        return Arrays.asList("--stdout",
        // Without padding, flac holds its header until the first frames, so it writes nothing before input.
        "--no-padding",
        "--force-raw-format",
        "--endian=little",
        "--bps=" + audioFormat.getSampleSizeInBits(),
        "--channels=" + audioFormat.getChannels(),
        "--sample-rate=" + audioFormat.getSampleRate(),
        "--sign=signed",
        "-");
    }
}
