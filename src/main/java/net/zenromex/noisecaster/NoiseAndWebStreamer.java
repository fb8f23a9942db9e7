package net.zenromex.noisecaster;

import biz.source_code.dsp.filter.FilterPassType;
import biz.source_code.dsp.filter.IirFilterCoefficients;
import biz.source_code.dsp.filter.IirFilterDesignExstrom;

import ca.weblite.objc.NSProcessInfoUtils;
import ca.weblite.objc.Proxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sound.sampled.AudioFormat;

import net.zenromex.noisecaster.encoders.Encoder;
import net.zenromex.noisecaster.encoders.EncoderFactory;
import net.zenromex.noisecaster.generators.NoiseGenerator;
import net.zenromex.noisecaster.generators.NoiseGeneratorFactory;
import net.zenromex.noisecaster.util.CodeTimer;
import net.zenromex.noisecaster.web.HTTPException;
import net.zenromex.noisecaster.web.HTTPMethod;
import net.zenromex.noisecaster.web.HTTPRequest;
import net.zenromex.noisecaster.web.HTTPResponse;
import net.zenromex.noisecaster.web.HTTPStatus;
import net.zenromex.noisecaster.web.InvalidConnectionException;
import net.zenromex.noisecaster.web.WebFile;
import net.zenromex.noisecaster.web.WebFiles;

/**
 * Streams audio of a specified type in response to an HTTP request to the contained Socket
 * 
 */
public class NoiseAndWebStreamer implements Runnable
{
	
	public static NoiseAndWebStreamer GC_STREAMER = null;

	/** The format to use for all operations */
	public static final AudioFormat AUDIO_FORMAT = new AudioFormat(44100, 16, 2, true, false);

	/** The icyCast meta data period */
	public static final int METADATA_PERIOD = 8192;

	public static final boolean ENABLE_METADATA = true;

	public static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d, yyyy");
	public static final DateFormat LOG_TIME_FORMAT = new SimpleDateFormat("hh:mm a");

	/** Number of samples produced per batch (a tenth of a second) */
	public static final int SAMPLE_BATCH_SIZE = (int) (AUDIO_FORMAT.getSampleRate() / 10);

	/** Names for CodeTimer */
	private static final String PRODUCE_SAMPLES_AND_WRITE = "Produce samples and write";
	private static final String FLUSH_TO_ENCODER = "Flush to encoder";
	private static final String COPY_FROM_ENCODER_TO_OUTPUT = "Copy from encoder to output";
	private static final String FLUSH_OUTPUT = "Flush output";
	private static final String GARBAGE_COLLECT = "Garbage collect";
	private static final String SLEEP = "Sleep";

	/** Count of bytes sent since the last meta data block */
	private int bytesSinceMetadata = 0;

	/** Will metadata be sent? */
	private boolean sendMetaData;

	/** Seconds over which to ramp-up the volume of noise */
	private double rampSecs = 0.01;

	/** Master gain which is aplied to all noise output */
	private double volume = 1.0;

	/** CutBelow (Hz), non-positive for disabled */
	private double cutBelow = -1.0;

	/** CutAbove (Hz), non-positive for disabled */
	private double cutAbove = -1.0;

	/** Milliseconds of lag ahead the real time to maintain */
	private double bufferLength = 3000;

	private boolean disableExplicitGC = false;

	/** User specified encoder name */
	private String encoderName = NoiseCaster.encoderFactories.values().iterator().next().getKey().toLowerCase();

	/** For logging */
	private static Instant lastLogDate = Instant.MIN;

	/** The socket to spew audio through */
	private Socket socket;

	DataOutputStream dbg = null;

	WebFiles webFiles;

	/**
	 * Serves either a noise stream or a web file to the given socket.
	 * 
	 * @param noiseCaster
	 *            The server the web files belong to
	 * @param newSocket
	 *            The socket to stream through
	 */
	public NoiseAndWebStreamer(NoiseCaster noiseCaster, Socket newSocket)
	{
		socket = newSocket;
		webFiles = new WebFiles(noiseCaster);
	}

	/**
	 * Handles a single request on the socket.
	 */
	@Override
	public void run()
	{
		String socketAddress = socket.getInetAddress().getHostAddress();

		try
		{
			if (NoiseCaster.DEBUG)
			{
				File dbgFile = new File(System.currentTimeMillis() + "debug.dat");
				log("opened " + dbgFile.getAbsolutePath() + " for debug");
				dbg = new DataOutputStream(new FileOutputStream(dbgFile));
			}

			HTTPRequest request = null;

			// Built before parsing so every error branch below can still write a status.
			HTTPResponse response = new HTTPResponse(socket.getOutputStream());
			try
			{
				request = HTTPRequest.process(socket.getInputStream());
				// Only GET is served; any other method gets 405.
				if (request.getMethod() != HTTPMethod.GET)
				{
					response.sendResponse(405, "Unsupported Method " + request.getMethod());
					log(socketAddress + " sent unsupported method " + request.getMethod());
				}
				else
				{
					if (!isShoutcastClient(request))
					{
						sendFile(request, response);

					}
					else
					{
						log(socketAddress + " connected");
						sendStream(response, request);
					}
				}
			}
			catch (EarlyDisconnectException ex)
			{
				// A null request means the failure came during parsing, and nothing is logged.
				if (request != null)
				{
					log(socketAddress + " appears to have disconnected early");
				}
			}
			catch (SocketException ex)
			{
				log(socketAddress + " disconnected");
			}
			catch (HTTPException ex)
			{
				try
				{
					// Sending the error status can itself fail if the client has already left.
					response.sendResponse(ex.getStatusCode(), ex.getMessage());
				}
				catch (SocketException sex)
				{
					log(socketAddress + " disconnected");
				}
			}
			catch (InvalidConnectionException ex)
			{
				log(socketAddress + " appears to have disconnected early");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				response.sendResponse(500, "Server error. \r\n");
			}
			finally
			{
				response.close();
				if (dbg != null)
				{
					dbg.close();
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	private void sendFile(HTTPRequest request, HTTPResponse response) throws IOException
	{
		String uri = request.getUri();
		if (Objects.equals(uri, "/"))
		{
			// The site root is served as /index.html.
			uri = "/index.html";
		}

		WebFile file;
		try
		{
			file = webFiles.getFile(uri);
		}
		catch (FileNotFoundException e)
		{
			file = null;
		}

		// A FileNotFoundException and a null result are both answered with 404.
		if (file == null)
		{
			response.sendStatus(HTTPStatus.NOT_FOUND);
			response.sendNewline();
			response.sendString("404 File not found.");
		}
		else
		{
			response.sendStatus(HTTPStatus.OK);
			response.sendHeader("Content-Length", String.valueOf(file.getBytes().length));
			if (file.getMimeType() != null)
			{
				response.sendHeader("Content-Type", file.getMimeType());
			}
			response.sendNewline();
			response.sendBytes(file.getBytes());
		}

		response.close();
	}

	/**
	 * Stream audio through the socket member
	 * 
	 * @param response
	 *            Response for data output
	 * @param request
	 *            Request holding the stream options
	 */
	private void sendStream(HTTPResponse response, HTTPRequest request) throws Exception
	{
		// Kept outside the try so the finally block can end the activity.
		Proxy napProxy = null;
        Encoder encoder = null;
        
		try
		{
			if(NoiseCaster.APP_NAP)
			{
				napProxy = NSProcessInfoUtils.beginActivityWithOptions("NoiseCaster does real-time audio processing");
			}
			
			DataOutputStream dos = response.getDataOutputStream();
			
			Map<String, List<String>> reqHeaders = request.getHeaders();
			Map<String, List<String>> queryParams = request.getQueryParams();
			
			List<String> metaRequest = reqHeaders.get("icy-metadata");
			// Only the first header value is checked, and only an exact "1" enables metadata.
			sendMetaData = (metaRequest != null && metaRequest.get(0).equals("1"));

			// Options read only the first value. An unparsable value is ignored and the field
			// keeps its current value.
			if(queryParams.containsKey("rampsecs"))
			{
				try
				{
					rampSecs = Double.parseDouble(queryParams.get("rampsecs").get(0));
				}
				catch (Exception e)
				{
				}
		    }
			
			if (queryParams.containsKey("volume"))
			{
				try
				{
					volume = Double.parseDouble(queryParams.get("volume").get(0));
				}
				catch (Exception e)
				{
				}
		    }

			if (queryParams.containsKey("lowcut"))
			{
				try
				{
					cutBelow = Double.parseDouble(queryParams.get("lowcut").get(0));
				}
				catch (Exception e)
				{
				}
		    }
			
			if (queryParams.containsKey("highcut"))
			{
				try
				{
					cutAbove = Double.parseDouble(queryParams.get("highcut").get(0));
				}
				catch (Exception e)
				{
				}
		    }
			
			if (queryParams.containsKey("bufferlength"))
			{
				try
				{
					// Parsed as an integer, so a value like "2500.5" is rejected and the 3000 ms
					// default stays.
					bufferLength = Integer.parseInt(queryParams.get("bufferlength").get(0));
				}
				catch (Exception e)
				{
				}
		    }

			if (queryParams.containsKey("disableExplicitGC"))
			{
				try
				{
					// Any value other than "true", ignoring case, turns this off.
					disableExplicitGC = Boolean.parseBoolean(queryParams.get("disableExplicitGC").get(0));
				}
				catch (Exception e)
				{
				}
		    }
			
			if (queryParams.containsKey("encoder"))
			{
				try
				{
					encoderName = queryParams.get("encoder").get(0).toLowerCase();
				}
				catch (Exception e)
				{
				}
				
			}
			
			// Both cutoffs give a bandpass, one gives a highpass or lowpass, and neither leaves
			// the filter null. Cutoffs are divided by the frame rate, so 4410 Hz becomes 0.1.
			IirFilterCoefficients filterCoefficients = null;
			if (cutBelow > 0 && cutAbove > 0)
			{
				filterCoefficients = IirFilterDesignExstrom.design(FilterPassType.bandpass, 1, cutBelow / AUDIO_FORMAT.getFrameRate(), cutAbove / AUDIO_FORMAT.getFrameRate());
			}
			else if (cutBelow > 0)
			{
				filterCoefficients = IirFilterDesignExstrom.design(FilterPassType.highpass, 1, cutBelow / AUDIO_FORMAT.getFrameRate(), 0);
			}
			else if (cutAbove > 0)
			{
				filterCoefficients = IirFilterDesignExstrom.design(FilterPassType.lowpass, 1, cutAbove / AUDIO_FORMAT.getFrameRate(), 0);
			}
			
			// Without a color parameter, the default is whatever name the factory map's iterator
			// yields first.
			String noiseColor = queryParams.containsKey("color")
					? queryParams.get("color").get(0).toLowerCase()
					: NoiseCaster.noiseGeneratorFactories.values().iterator().next().getName().toLowerCase();
			NoiseGeneratorFactory noiseGenFactory = NoiseCaster.noiseGeneratorFactories.get(noiseColor);
			// An unknown color or encoder becomes a 404 through HTTPException.
			NoiseGenerator noiseGen = noiseGenFactory == null ? null : noiseGenFactory.getGenerator();
			if (noiseGen == null)
			{
				throw new HTTPException("unknown noise color: [" + noiseColor + "]", HTTPStatus.NOT_FOUND.getCode());
			}
			NoiseProducer producer = new NoiseProducer(noiseGen, filterCoefficients);

			EncoderFactory encoderFactory = NoiseCaster.encoderFactories.get(encoderName);
			if (encoderFactory == null)
			{
				throw new HTTPException("unknown encoder: [" + encoderName + "]", HTTPStatus.NOT_FOUND.getCode());
			}
			encoder = encoderFactory.getEncoder(AUDIO_FORMAT);
			encoder.init();

			InputStream pIn = encoder.getInputStream();
			OutputStream pOut = encoder.getOutputStream();

			// Do the init part of the test
			encoder.flushError(true);
			// The encoder gets 100 ms to settle. Any output before input was written makes this
			// stream fail with a 500 from run().
			Thread.sleep(100);
			if (pIn.available() > 0)
			{
				throw new Exception("Unexpected output from encoder.");
			}

			// One third of the buffer, so 3000 ms gives 1000. It is passed to CodeTimer along with
			// a logging callback.
			int jitterThreshold = (int) (bufferLength / 3);
			CodeTimer codeTimer = new CodeTimer(jitterThreshold, s -> {
				NoiseAndWebStreamer.log(s);
			});

			// Send SHOUTcast data header
			{
				// Headers go out only after the color, encoder and encoder checks pass. Until then
				// an HTTPException can still become a proper error status in run().
				response.sendStatus(HTTPStatus.OK);
				response.sendHeader("icy-bitrate", "256");
				response.sendHeader("icy-description", "NoiseCaster by Sam Example");
				response.sendHeader("icy-genre", "Utility");
				response.sendHeader("icy-name", "NoiseCaster by Sam Example");
				response.sendHeader("icy-public", "0");
				response.sendHeader("icy-url", "http://www.noisecaster.example");
				response.sendHeader("Server", "NoiseCaster 1.0.0");
				response.sendHeader("Content-Type", encoder.getMIMEType());
				if (NoiseAndWebStreamer.ENABLE_METADATA && sendMetaData)
				{
					// Tells the client to expect a metadata block after every 8192 audio bytes.
					response.sendHeader("icy-metaint", String.valueOf(NoiseAndWebStreamer.METADATA_PERIOD));
				}

				response.sendNewline();
			}

			// Send the real data
			encoder.begin();
			long startTime = System.currentTimeMillis();
			long samplesSent = 0;
			double vol;
			// A zero rampSecs skips ramping and so avoids dividing by zero at the ramp step.
			boolean ramping = rampSecs != 0;
			byte[] sample;
			byte[] metaDataBlob = getPaddedMetaData(noiseColor);
			// The loop has no normal exit. It ends by an exception, such as a SocketException when
			// the client leaves.
			while (true)
			{
				encoder.flushError(true);

				codeTimer.start(PRODUCE_SAMPLES_AND_WRITE);
				for (int x = 0; x < NoiseAndWebStreamer.SAMPLE_BATCH_SIZE; x++)
				{
					if (ramping)
					{
						// Ramp is the fraction of rampSecs elapsed, capped at 1. With rampSecs
						// 0.01, full volume comes after 441 frames; frame 220 plays at about 0.499
						// of volume.
						double ramp = Math.min((double) samplesSent / AUDIO_FORMAT.getFrameRate() / rampSecs, 1);
						vol = volume * ramp;
						// Once full volume is reached the ramp stays off for the rest of the
						// stream.
						if (ramp == 1.0)
						{
							ramping = false;
						}
					}
					else
					{
						vol = volume;
					}
					sample = producer.getNextSample(vol);
					// Each getNextSample call counts as one frame, which is what the frame-rate
					// timing below assumes.
					++samplesSent;
					pOut.write(sample);
				}
				codeTimer.start(FLUSH_TO_ENCODER);
				pOut.flush();
				codeTimer.start(COPY_FROM_ENCODER_TO_OUTPUT);
				copyStream(pIn, dos, metaDataBlob);
				codeTimer.start(FLUSH_OUTPUT);
				dos.flush();

				// Check how far ahead or behind real time we are
				double secondsSent = (double) samplesSent / AUDIO_FORMAT.getFrameRate();
				double secondsSinceStart = (System.currentTimeMillis() - startTime) / 1000.0;

				// And sleep if we're ahead of real-time
				long sleepTime = (long) (((secondsSent - secondsSinceStart) * 1000) - bufferLength);
				// Sleeps of 100 ms or less are skipped and the next batch is produced at once.
				if (sleepTime > 100)
				{
					// If enabled, explicitly run the garbage collector to
					// avoid the JVM GC threads from running at the same time
					// causing jitter. This is only done when there is
					// enough sleep time to accommodate potential GC lag
					if (!disableExplicitGC)
					{
						long gcStart = System.currentTimeMillis();
						codeTimer.start(GARBAGE_COLLECT);
						System.gc();
						long gcDuration = System.currentTimeMillis() - gcStart;
						// Time spent in GC comes out of the sleep. If 100 ms or less remains,
						// continue starts the next batch without sleeping.
						sleepTime -= gcDuration;
						if (sleepTime <= 100)
						{
							// No more time to sleep, so don't if we are out of
							// time
							continue;
						}
					}

					codeTimer.start(SLEEP);
					Thread.sleep(sleepTime);
					codeTimer.stop();
				}
			}
		}
		finally
		{
			// The encoder is closed even after a disconnect. Errors from close are only printed,
			// so the activity below is still ended.
			try
			{
				if(encoder != null)
				{
					encoder.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			if (NoiseCaster.APP_NAP && napProxy != null)
			{
				NSProcessInfoUtils.endActivity(napProxy);
			}
		}
	}

	/**
	 * Builds an ICY metadata block: one length byte in 16-byte units, the text, then zero padding.
	 * For example, "white" gives a 26-byte title, length byte 2, and a 33-byte blob.
	 */
	private static byte[] getPaddedMetaData(String noiseColor)
	{
		String metaData = "StreamTitle='" + noiseColor.substring(0, 1).toUpperCase() + noiseColor.substring(1) + " noise';";
		// Encoded with the platform default charset.
		byte[] metaDataBytes = metaData.getBytes();
		int metaDataLength = (int) Math.ceil(metaDataBytes.length / 16.0);
		byte[] metaDataBlob = new byte[1 + metaDataBytes.length + (metaDataLength * 16 - metaDataBytes.length)];
		metaDataBlob[0] = (byte) metaDataLength;
		System.arraycopy(metaDataBytes, 0, metaDataBlob, 1, metaDataBytes.length);

		for (int i = 0; i < (metaDataLength * 16 - metaDataBytes.length); i++)
		{
			metaDataBlob[1 + metaDataBytes.length + i] = 0x00;
		}

		return metaDataBlob;
	}

	/**
	 * Looks at the HTTP headers of the request and decides whether it comes from
	 * an actual player or simply an internet browser.
	 * 
	 * @return <code>true</code> if the stream should be started,
	 *         <code>false</code> if a web file should be served instead.
	 * @throws EarlyDisconnectException
	 */
	private boolean isShoutcastClient(HTTPRequest request) throws EarlyDisconnectException
	{
		boolean isBrowser;
		Map<String, List<String>> headers = request.getHeaders();

		// Shoutcast clients always send this header. People just have to go
		// requesting
		// things directly to get around this.
		if (headers.containsKey("icy-metadata"))
		{
			return true;
		}

		// Without an Accept header the request is served as a web file.
		List<String> accept = headers.get("accept");
		if (accept == null)
		{
			return false;
		}

		String acceptValue = accept.get(0);

		// Clients that send an accept-language header or a specific accept
		// header are treated as browsers.
		isBrowser = headers.containsKey("accept-language") || !acceptValue.equals("*/*");

		// Browsers only get the stream when they request a /noise/ link
		if (isBrowser)
		{
			// Browsers get the stream only for URIs under /noise/.
			if (request.getUri().startsWith("/noise/"))
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Logs a message, printing the date first whenever a new day has begun.
	 */
	private static synchronized void log(String string)
	{
		// Instant truncation uses UTC day boundaries. Since lastLogDate starts at Instant.MIN, the
		// first call always prints the date line.
		Instant now = Instant.now();
		if (now.truncatedTo(ChronoUnit.DAYS).isAfter(lastLogDate.truncatedTo(ChronoUnit.DAYS)))
		{
			System.out.println("--" + LOG_DATE_FORMAT.format(Date.from(now)) + "--");
			lastLogDate = now;
		}

		System.out.println(LOG_TIME_FORMAT.format(Date.from(now)) + " " + string);
	}

	/**
	 * Writes only while DEBUG is on; dbg is opened in run() only in that case.
	 */
	private void log()
	{
		if (NoiseCaster.DEBUG)
		{
			try
			{
				dbg.writeLong(System.currentTimeMillis());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void log(long x, long y)
	{
		if (NoiseCaster.DEBUG)
		{
			try
			{
				dbg.writeLong(x);
				dbg.writeLong(y);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the available contents of the InputStream to the OutputStream,
	 * inserting the meta data block every METADATA_PERIOD bytes when meta
	 * data is being sent.
	 * 
	 * @param input
	 *            Source
	 * @param output
	 *            Destination
	 * @param metaDataBlob
	 *            Padded meta data block to insert
	 * @throws IOException
	 *             If there was a problem reading or writing.
	 */
	public void copyStream(InputStream input, OutputStream output, byte[] metaDataBlob) throws IOException
	{
		// The buffer is capped at the bytes left before the next metadata point, so one read never
		// crosses it. For example, at 8000 bytes since the last block only 192 bytes are read.
		// Without metadata the cap is 1024.
		byte[] buffer = new byte[Math.min(1024, sendMetaData ? NoiseAndWebStreamer.METADATA_PERIOD - bytesSinceMetadata : Integer.MAX_VALUE)];
		int bytesRead;

		// Returns without writing when the encoder has nothing ready yet.
		if (input.available() < 1)
		{
			return;
		}

		bytesRead = input.read(buffer);
		output.write(buffer, 0, bytesRead);

		if (sendMetaData)
		{
			bytesSinceMetadata += bytesRead;
		}

		// This only becomes true while metadata is on, because the counter advances only then. The
		// block is written after exactly METADATA_PERIOD audio bytes, matching the icy-metaint
		// header.
		if (bytesSinceMetadata == NoiseAndWebStreamer.METADATA_PERIOD)
		{
			output.write(metaDataBlob);
			bytesSinceMetadata = 0;
		}

		// Keep copying while more output is available
		if (input.available() > 0)
		{
			// Recurses until the encoder reports nothing more available. Output produced later is
			// picked up on the next batch.
			copyStream(input, output, metaDataBlob);
		}
	}

	/**
	 * Line terminators are dropped and the input stream is closed when done.
	 */
	public String streamToString(InputStream in) throws IOException
	{
		StringBuilder out = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));

		for (String line = br.readLine(); line != null; line = br.readLine())
		{
			out.append(line);
		}
		br.close();
		return out.toString();
	}
}
