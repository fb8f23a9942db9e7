package net.zenromex.noisecaster;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Bytes written to the output stream are read back from the input stream. Writes never block: the
 * buffer grows to hold everything not yet read. Reads block until data arrives or the buffer is
 * closed.
 */
public class CircularBuffer
{
	/**
	 * Starts at 65536 bytes; a write that would not fit the unread bytes at least doubles it.
	 */
	private byte[] buffer = new byte[1 << 16];

	/** Index of the next byte to read */
	private int readPosition = 0;

	/** Number of bytes written and not yet read */
	private int count = 0;

	private boolean closed = false;

	private final InputStream inputStream = new InputStream()
	{
		@Override
		public int read() throws IOException
		{
			byte[] b = new byte[1];
			// The byte is returned as 0 to 255 so that it can never be mistaken for the
			// end-of-stream -1.
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			synchronized (CircularBuffer.this)
			{
				// This is a loop because wait can wake with nothing to read, or another reader can
				// take the bytes first.
				while (count == 0 && !closed)
				{
					try
					{
						CircularBuffer.this.wait();
					}
					catch (InterruptedException e)
					{
						throw new InterruptedIOException();
					}
				}
				// After close, the bytes still unread are read first; -1 comes only once the
				// buffer is empty.
				if (count == 0)
				{
					return -1;
				}

				// A read returns what is there, up to len, and does not wait to fill b.
				int n = Math.min(len, count);
				for (int i = 0; i < n; i++)
				{
					b[off + i] = buffer[(readPosition + i) % buffer.length];
				}
				readPosition = (readPosition + n) % buffer.length;
				count -= n;
				return n;
			}
		}

		@Override
		public int available()
		{
			synchronized (CircularBuffer.this)
			{
				return count;
			}
		}
	};

	private final OutputStream outputStream = new OutputStream()
	{
		@Override
		public void write(int b)
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
			synchronized (CircularBuffer.this)
			{
				if (count + len > buffer.length)
				{
					// Unread bytes are copied to the start in read order, so the modulo indexing
					// holds for the new length. A full 65536 plus a 10-byte write gives 131072.
					byte[] grown = new byte[Math.max(buffer.length * 2, count + len)];
					for (int i = 0; i < count; i++)
					{
						grown[i] = buffer[(readPosition + i) % buffer.length];
					}
					buffer = grown;
					readPosition = 0;
				}

				for (int i = 0; i < len; i++)
				{
					buffer[(readPosition + count + i) % buffer.length] = b[off + i];
				}
				count += len;
				// Wakes every reader blocked in read.
				CircularBuffer.this.notifyAll();
			}
		}
	};

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	public synchronized void close()
	{
		closed = true;
		// Wakes blocked readers so that they return -1 once the buffer is empty.
		notifyAll();
	}
}
