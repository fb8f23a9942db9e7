/*
 * Abstract base for encoders that take PCM written to getOutputStream and yield encoded bytes on
 * getInputStream. Callers set the input format, then call init and begin, which do nothing here;
 * flushError is a no-op hook for error output.
 */
package net.zenromex.noisecaster.encoders;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

public abstract class Encoder implements Closeable 
{
    protected AudioFormat audioFormat;
    
    /**
     * Shared across all encoders; ExternalEncoder's search-path setup fills them in, and appRoot
     * is the base for the paths it logs.
     */
    static String sourceDir;
	static String sourceParentDir; 
	static String cwd; 
	static String root;
    static Path appRoot;
    
    protected String mimeType;
        
    public Encoder(String mimeType)
    {
        this.mimeType = mimeType;
    }
    
    public void setInputAudioFormat(AudioFormat audioFormat)
    {
        this.audioFormat = audioFormat;
    }
    
    public abstract InputStream getInputStream();
    public abstract OutputStream getOutputStream();
    
    public void init() throws IOException
    {
        
    }
    
    public void begin() throws IOException
    {
        
    }
    
    public String getMIMEType()
    {
        return mimeType;
    }
    public void flushError(boolean printToStdErr) 
    {
        
    }
    
}
