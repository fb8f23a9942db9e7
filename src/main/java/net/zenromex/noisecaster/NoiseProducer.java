/*
 * Generates stereo noise as 16-bit signed little-endian PCM frames: each call pulls one value per
 * channel from the generator, runs it through that channel's IIR filter when there is one, scales
 * it by volume and packs it into four bytes. Both filters are built from the same coefficients but
 * keep separate state, and with null coefficients samples pass through unfiltered. main plays
 * brown noise through a system audio line to demonstrate it.
 */
package net.zenromex.noisecaster;

import biz.source_code.dsp.filter.IirFilter;
import biz.source_code.dsp.filter.IirFilterCoefficients;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.zenromex.noisecaster.generators.BrownNoiseGeneratorFactory;
import net.zenromex.noisecaster.generators.NoiseGenerator;

public class NoiseProducer
{
    public static final int SAMPLE_RATE = 44100;

    private NoiseGenerator noiseGenerator;

    private IirFilter       leftFilter;

    private IirFilter       rightFilter;

    /**
     * Holds one frame, left then right, and is reused by every call, so the next call overwrites
     * the array it returned; callers must copy or consume it first.
     */
    private byte[]          bytes       = new byte[4];

    public NoiseProducer(NoiseGenerator noiseGenerator, IirFilterCoefficients filterCoefficients)
    {
        this.noiseGenerator = noiseGenerator;
        
        if (filterCoefficients != null) {
            this.leftFilter = new IirFilter(filterCoefficients);
            this.rightFilter = new IirFilter(filterCoefficients);
        }
    }

    public byte[] getNextSample(double volume)
    {
        double sample = noiseGenerator.getNext();
        
        if (leftFilter != null) 
        {
            sample = leftFilter.step(sample);
        }
        
        // Scale and truncate to integer, then split the low 16 bits into two little-endian bytes
        int value = (int) (sample * volume);
        // Negative values stay two's complement, so -2 gives bytes 0xFE, 0xFF. Only the low 16
        // bits are kept, so 70000 (0x11170) becomes bytes 0x70, 0x11.
        bytes[0] = (byte) (value & 0x000000FF);
        bytes[1] = (byte) ((value & 0x0000FF00) >> 8);

        sample = noiseGenerator.getNext();
        if (rightFilter != null) 
        {
            sample = rightFilter.step(sample);
        }
        value = (int) (sample * volume);
        bytes[2] = (byte) (value & 0x000000FF);
        bytes[3] = (byte) ((value & 0x0000FF00) >> 8);
        
        return bytes;
    }
    
    public byte[] getNextSample()
    {
        return getNextSample(1d);
    }

    public static void main(String[] args)
    {
        try
        {
            // 44100 Hz, 16-bit, two channels, signed, little-endian matches the byte layout
            // getNextSample produces.
            final AudioFormat af = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
            SourceDataLine line = AudioSystem.getSourceDataLine(af);
            line.open(af);
            line.start();

            NoiseProducer producer = new NoiseProducer(new BrownNoiseGeneratorFactory().getGenerator(), null);

            // 2,000,000 frames at 44100 Hz is about 45.4 seconds of audio; drain then waits for
            // the buffered data to play before the line is closed.
            for (int x = 0; x < 2000000; x++)
            {
                byte[] bytes = producer.getNextSample();

                line.write(bytes, 0, bytes.length);

            }

            line.drain();
            line.close();

        }
        catch (LineUnavailableException e)
        {

            e.printStackTrace();
        }
    }

}
