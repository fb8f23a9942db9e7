/*
 * A PrintStream that passes every byte written, and every flush, first to the stream it wraps and
 * then to each added stream in the order added; synchronized methods let one write reach all
 * streams before the next starts.
 */
package net.zenromex.noisecaster;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes everything printed to the original stream and to every stream added.
 */
public class MultiplexedPrintStream extends PrintStream
{
	/**
	 * Copy-on-write, so add can run while a write is iterating over a snapshot of the list.
	 */
	private final List<PrintStream> streams = new CopyOnWriteArrayList<>();

	public MultiplexedPrintStream(PrintStream original)
	{
		super(original, true);
	}

	public void add(PrintStream stream)
	{
		streams.add(stream);
	}

	@Override
	public synchronized void write(int b)
	{
		super.write(b);
		for (PrintStream stream : streams)
		{
			stream.write(b);
		}
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len)
	{
		super.write(buf, off, len);
		for (PrintStream stream : streams)
		{
			stream.write(buf, off, len);
		}
	}

	@Override
	public synchronized void flush()
	{
		super.flush();
		for (PrintStream stream : streams)
		{
			stream.flush();
		}
	}
}
