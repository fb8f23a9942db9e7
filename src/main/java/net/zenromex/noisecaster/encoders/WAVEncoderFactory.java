/*
 * Registers the WAV encoder under key "wav" and describes its raw bitrate from
 * NoiseAndWebStreamer.AUDIO_FORMAT.
 */
package net.zenromex.noisecaster.encoders;

import java.io.IOException;

import net.zenromex.noisecaster.NoiseAndWebStreamer;

public class WAVEncoderFactory extends EncoderFactory 
{
    public WAVEncoderFactory() 
    {
        // Multiplies channels, bits and rate, divides by 1000 and truncates: a 2-channel, 16-bit,
        // 44100 Hz format gives 1411.2, shown as "1411 kbps".
        super("WAV/PCM", "wav", String.valueOf((int) ((NoiseAndWebStreamer.AUDIO_FORMAT.getChannels() * 
                          NoiseAndWebStreamer.AUDIO_FORMAT.getSampleSizeInBits() *
                          NoiseAndWebStreamer.AUDIO_FORMAT.getSampleRate()) / 1000) + " kbps"));
    }

    @Override
    protected Encoder getEncoderInstance() throws IOException
    {
        return new WAVEncoder();
    }

}
