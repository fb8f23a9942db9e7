/*
 * Produces a WAV stream without an external process: begin writes a RIFF/WAVE header into a
 * circular buffer, and PCM written to getOutputStream follows it, so readers of getInputStream get
 * the header and then the samples.
 */
package net.zenromex.noisecaster.encoders;

import com.google.common.base.Charsets;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zenromex.noisecaster.CircularBuffer;

class WAVEncoder extends Encoder
{
    CircularBuffer circularBuffer = new CircularBuffer();
    
    public WAVEncoder() throws IOException 
    {
        super("audio/x-wav");
    }

    @Override
    public void begin() throws IOException 
    {
        // Needs audioFormat set first; the wrapper is never closed, so later writes keep going
        // into the same buffer.
        LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(circularBuffer.getOutputStream());
        
        dos.write("RIFF".getBytes(Charsets.US_ASCII));
        // The RIFF and data sizes are set to Integer.MAX_VALUE because no total length is known;
        // the header comes to 44 bytes in all.
        dos.writeInt(Integer.MAX_VALUE);
        dos.write("WAVE".getBytes(Charsets.US_ASCII));
        dos.write("fmt ".getBytes(Charsets.US_ASCII));
        dos.writeInt(16);               // Sub-chunk size
        dos.writeShort(1);             // Audio Format (1 = PCM)
        dos.writeShort(audioFormat.getChannels());
        dos.writeInt((int) audioFormat.getFrameRate());
        
        // For 44100 frames/s, 2 channels and 16 bits, the byte rate is 44100*2*16/8 = 176400, and
        // the block align on the next line is 2*16/8 = 4.
        dos.writeInt((int) audioFormat.getFrameRate() * audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8 );
        dos.writeShort(audioFormat.getChannels() * audioFormat.getSampleSizeInBits() / 8);
        dos.writeShort(audioFormat.getSampleSizeInBits());        
        dos.write("data".getBytes(Charsets.US_ASCII));
        dos.writeInt(Integer.MAX_VALUE);
    }

    @Override
    public void close() throws IOException 
    {
        circularBuffer.close();
        
        System.gc();
    }

    @Override
    public InputStream getInputStream() 
    {
        return circularBuffer.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() 
    {
        return circularBuffer.getOutputStream();
    }
    
    
}
