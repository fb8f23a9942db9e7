/*
 * Starts the server at most once per JVM and speaks raw HTTP to it. start takes a free port by
 * binding port 0 briefly, runs the headless main, then polls with plain connections until one is
 * accepted. request and get write a request line and headers, and Response reads the status line
 * and headers, leaving the body to each test.
 */
package net.zenromex.noisecaster;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts NoiseCaster once for all tests, headless on a free port, and sends it raw HTTP requests.
 */
class TestServer
{
	private static boolean started = false;

	static synchronized void start() throws Exception
	{
		if (started)
		{
			return;
		}
		try (ServerSocket free = new ServerSocket(0))
		{
			NoiseCaster.port = free.getLocalPort();
		}
		NoiseCaster.main(new String[] { "--headless" });
		// Up to 102 tries, 100 ms apart, about ten seconds, before the last failure is thrown.
		for (int tries = 0;; tries++)
		{
			// The probe leaves without a request, which the server drops silently.
			try (Socket probe = new Socket("localhost", NoiseCaster.port))
			{
				break;
			}
			catch (IOException e)
			{
				if (tries > 100)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
		started = true;
	}

	/** Sends the request line and headers; the response's status line and headers are read. */
	static Response request(String requestLine, String... headers) throws Exception
	{
		start();
		Socket socket = new Socket("localhost", NoiseCaster.port);
		// A 20-second read timeout keeps a stalled response from hanging a test.
		socket.setSoTimeout(20000);
		StringBuilder request = new StringBuilder(requestLine + "\r\n");
		for (String header : headers)
		{
			request.append(header).append("\r\n");
		}
		// The blank line ends the headers; no body is sent.
		socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
		return new Response(socket);
	}

	static Response get(String path, String... headers) throws Exception
	{
		return request("GET " + path + " HTTP/1.1", headers);
	}

	static class Response implements Closeable
	{
		final Socket socket;
		final InputStream body;
		String statusLine;
		final Map<String, String> headers = new HashMap<>();

		Response(Socket socket) throws IOException
		{
			this.socket = socket;
			body = new BufferedInputStream(socket.getInputStream());
			statusLine = readLine();
			// A connection closed without a response leaves statusLine null and no headers.
			if (statusLine == null)
			{
				return;
			}
			for (String line = readLine(); line != null && !line.isEmpty(); line = readLine())
			{
				int colon = line.indexOf(':');
				// Names are lowercased, so tests look them up in lower case; a repeated header
				// keeps its last value.
				headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
			}
		}

		/** A line without its CRLF, or null at the end of the stream */
		private String readLine() throws IOException
		{
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			// A line ends at LF, and every CR is dropped wherever it appears.
			for (int b = body.read(); b != '\n'; b = body.read())
			{
				if (b < 0)
				{
					return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
				}
				if (b != '\r')
				{
					line.write(b);
				}
			}
			return line.toString(StandardCharsets.UTF_8);
		}

		byte[] read(int length) throws IOException
		{
			// readNBytes blocks until it has length bytes or the stream ends, so fewer bytes means
			// the stream ended early.
			byte[] bytes = body.readNBytes(length);
			if (bytes.length < length)
			{
				throw new IOException("Stream ended after " + bytes.length + " bytes");
			}
			return bytes;
		}

		String text() throws IOException
		{
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}

		@Override
		public void close() throws IOException
		{
			socket.close();
		}
	}
}
