/*
 * Exercises the audio stream through raw HTTP requests: each encoder's content type and leading
 * bytes, the default encoder, ICY metadata blocks, the effect of color, volume and filter queries
 * on decoded WAV samples, and the answers to bad requests. Sample checks read a WAV stream with
 * rampsecs=0, skip its header and first frames, and compare means and mean steps of 16-bit
 * samples.
 */
package net.zenromex.noisecaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.zenromex.noisecaster.encoders.EncoderFactory;

class NoiseAndWebStreamerTest
{
	@ParameterizedTest
	@CsvSource({ "wav, audio/x-wav", "ogg, audio/ogg", "mp3, audio/mpeg", "flac, audio/flac", "aac, audio/aac" })
	void eachEncoderStreamsItsFormat(String encoder, String contentType) throws Exception
	{
		try (TestServer.Response response = TestServer.get("/?color=white&encoder=" + encoder, "Icy-MetaData: 0"))
		{
			assertEquals("HTTP/1.1 200 OK", response.statusLine);
			assertEquals(contentType, response.headers.get("content-type"));
			assertEquals("NoiseCaster by Sam Example", response.headers.get("icy-name"));

			// Twelve bytes cover the longest check: RIFF, a 4-byte size, then WAVE.
			byte[] start = response.read(12);
			String text = new String(start, StandardCharsets.ISO_8859_1);
			switch (encoder)
			{
				case "wav":
					assertTrue(text.startsWith("RIFF") && text.endsWith("WAVE"), text);
					break;
				case "ogg":
					assertTrue(text.startsWith("OggS"), text);
					break;
				case "mp3":
					// An MP3 stream starts either with an ID3 tag or with a frame sync, 0xFF and
					// then a byte whose top three bits are set.
					assertTrue(text.startsWith("ID3") || (start[0] == (byte) 0xFF && (start[1] & 0xE0) == 0xE0), text);
					break;
				case "flac":
					assertTrue(text.startsWith("fLaC"), text);
					break;
				default:
					// For aac: 0xFF, then a byte whose top four bits are set and whose two bits
					// under mask 0x06 are zero, as an ADTS header begins.
					assertTrue(start[0] == (byte) 0xFF && (start[1] & 0xF6) == 0xF0, text);
			}
		}
	}

	@Test
	void theDefaultEncoderIsFoundByItsKey() throws Exception
	{
		TestServer.start();
		// As where lame is missing: the first factory's name then differs from its key.
		EncoderFactory mp3 = NoiseCaster.encoderFactories.remove("mp3");
		// With no encoder in the query, the server must still find a factory and answer 200 while
		// mp3 is missing; the finally block puts it back for other tests.
		try (TestServer.Response response = TestServer.get("/", "Icy-MetaData: 1"))
		{
			assertEquals("HTTP/1.1 200 OK", response.statusLine);
		}
		finally
		{
			NoiseCaster.encoderFactories.put("mp3", mp3);
		}
	}

	@Test
	void brownNoiseMovesInSmallStepsWhiteNoiseDoesNot() throws Exception
	{
		short[] brown = samples("color=brown");
		short[] white = samples("color=white");

		// The brown generator steps at most Short.MAX_VALUE / 32 per sample, so its mean step
		// stays under twice that, while white samples jump across the range.
		assertTrue(meanStep(brown) < 2 * Short.MAX_VALUE / 32.0, "brown step " + meanStep(brown));
		assertTrue(meanStep(white) > Short.MAX_VALUE / 4.0, "white step " + meanStep(white));
	}

	@Test
	void metadataFollowsEvery8192AudioBytes() throws Exception
	{
		try (TestServer.Response response = TestServer.get("/?encoder=wav&color=brown", "Icy-MetaData: 1"))
		{
			// icy-metaint is the number of audio bytes between metadata blocks.
			assertEquals("8192", response.headers.get("icy-metaint"));
			for (int block = 0; block < 2; block++)
			{
				response.read(8192);
				// The length byte counts 16-byte units; the title is padded with NULs, which are
				// removed before comparing.
				int length = response.read(1)[0] * 16;
				String title = new String(response.read(length), StandardCharsets.ISO_8859_1);
				assertEquals("StreamTitle='Brown noise';", title.replace("\0", ""));
			}
		}
	}

	@Test
	void volumeAndCutoffsShapeTheSamples() throws Exception
	{
		short[] plain = samples("color=white");
		assertTrue(mean(plain) > 14000, "white noise lies above zero: " + mean(plain));
		assertTrue(Arrays.stream(toInts(plain)).max().getAsInt() > Short.MAX_VALUE / 2);

		// At volume 0.25 every sample must lie in 0 to Short.MAX_VALUE / 4, which is 8191, plus
		// one for rounding.
		short[] quiet = samples("color=white&volume=0.25");
		assertTrue(Arrays.stream(toInts(quiet)).allMatch(s -> s >= 0 && s <= Short.MAX_VALUE / 4 + 1));

		// A low-pass keeps the level and smooths the steps.
		short[] lowPassed = samples("color=white&highcut=200");
		assertTrue(Math.abs(mean(lowPassed) - mean(plain)) < 2000, "low-pass mean " + mean(lowPassed));
		assertTrue(meanStep(lowPassed) < meanStep(plain) / 10, "low-pass step " + meanStep(lowPassed));

		// A high-pass takes the level away and keeps the steps.
		short[] highPassed = samples("color=white&lowcut=2000");
		assertTrue(Math.abs(mean(highPassed)) < 1000, "high-pass mean " + mean(highPassed));
		assertTrue(meanStep(highPassed) > meanStep(plain) / 2, "high-pass step " + meanStep(highPassed));

		// Cuts at 200 and 400 Hz: the low cut removes the level, the high cut smooths the steps.
		short[] bandPassed = samples("color=white&lowcut=200&highcut=400");
		assertTrue(Math.abs(mean(bandPassed)) < 1000, "band-pass mean " + mean(bandPassed));
		assertTrue(meanStep(bandPassed) < meanStep(plain) / 10, "band-pass step " + meanStep(bandPassed));
	}

	@Test
	void errorsAreAnsweredWithTheirStatus() throws Exception
	{
		// Unknown color and encoder get 404 with the message as body, a POST gets 405, and a line
		// that is no request gets no status line at all.
		try (TestServer.Response response = TestServer.get("/?color=pink", "Icy-MetaData: 1"))
		{
			assertEquals("HTTP/1.1 404 NOT FOUND", response.statusLine);
			assertEquals("unknown noise color: [pink]", response.text());
		}
		try (TestServer.Response response = TestServer.get("/?encoder=wma", "Accept: */*"))
		{
			assertEquals("HTTP/1.1 404 NOT FOUND", response.statusLine);
			assertEquals("unknown encoder: [wma]", response.text());
		}
		try (TestServer.Response response = TestServer.request("POST / HTTP/1.1", "Icy-MetaData: 1"))
		{
			assertTrue(response.statusLine.startsWith("HTTP/1.1 405"), response.statusLine);
		}
		try (TestServer.Response response = TestServer.request("HELLO"))
		{
			assertEquals(null, response.statusLine);
		}
	}

	@Test
	void playersWithoutIcyMetaDataGetTheStream() throws Exception
	{
		// With no Icy-MetaData header the stream is plain audio, so the WAV header comes first.
		try (TestServer.Response response = TestServer.get("/?encoder=wav", "Accept: */*"))
		{
			assertEquals("audio/x-wav", response.headers.get("content-type"));
			assertArrayEquals("RIFF".getBytes(StandardCharsets.US_ASCII), response.read(4));
		}
	}

	/** Samples of a WAV stream at full volume from its start, both channels interleaved */
	private static short[] samples(String query) throws Exception
	{
		try (TestServer.Response response = TestServer.get("/?encoder=wav&rampsecs=0&" + query, "Accept: */*"))
		{
			assertEquals("HTTP/1.1 200 OK", response.statusLine);
			// The 44-byte WAV header.
			response.read(44);
			// The first frames let the filters settle.
			response.read(4 * 2000);
			// 8000 stereo frames of 4 bytes each give 16000 little-endian shorts.
			short[] samples = new short[2 * 8000];
			ByteBuffer.wrap(response.read(4 * 8000)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			return samples;
		}
	}

	private static int[] toInts(short[] samples)
	{
		int[] ints = new int[samples.length];
		for (int i = 0; i < samples.length; i++)
		{
			ints[i] = samples[i];
		}
		return ints;
	}

	private static double mean(short[] samples)
	{
		return Arrays.stream(toInts(samples)).average().getAsDouble();
	}

	/** Mean size of the step from one sample to the next in the same channel */
	private static double meanStep(short[] samples)
	{
		double sum = 0;
		// Starting at 2 and looking back 2 pairs each sample with the previous one of its channel;
		// the sum is divided by the number of pairs, length minus 2.
		for (int i = 2; i < samples.length; i++)
		{
			sum += Math.abs(samples[i] - samples[i - 2]);
		}
		return sum / (samples.length - 2);
	}
}
