package net.zenromex.noisecaster.encoders;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Makes encoders of one kind. The key names the encoder in the stream's query, the name and
 * description are shown on the web page.
 */
public abstract class EncoderFactory
{
    private final String name;
    private final String key;
    private final String description;

    public EncoderFactory(String name, String key, String description)
    {
        this.name = name;
        this.key = key;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public String getKey()
    {
        return key;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * An IOException here means the encoder can't be made, which isReady reports as not ready.
     */
    protected abstract Encoder getEncoderInstance() throws IOException;

    public Encoder getEncoder(AudioFormat audioFormat) throws IOException
    {
        Encoder encoder = getEncoderInstance();
        // The format is set before the encoder is handed out.
        encoder.setInputAudioFormat(audioFormat);
        return encoder;
    }

    /**
     * An external encoder can't be made when its program is not found.
     */
    public boolean isReady()
    {
        try
        {
            // The instance is only a probe and is dropped.
            getEncoderInstance();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
