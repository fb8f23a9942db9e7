/*
 * Runs NoiseProducer.main and checks the played file: it must hold 2,000,000 frames of 4 bytes,
 * 8,000,000 bytes, of which fewer than one in a hundred may be zero, so silence fails.
 */
package net.zenromex.noisecaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Runs on the sound card's stand-in, stubs/asound.conf, which the build names in ALSA_CONFIG_PATH.
 */
class NoiseProducerTest
{
	@Test
	void mainPlays2000000FramesOfNoise() throws Exception
	{
		Path played = Paths.get("noiseproducer.raw");
		Files.deleteIfExists(played);

		NoiseProducer.main(new String[0]);

		byte[] bytes = Files.readAllBytes(played);
		assertEquals(2000000 * 4, bytes.length);
		int zeros = 0;
		for (byte b : bytes)
		{
			zeros += b == 0 ? 1 : 0;
		}
		assertTrue(zeros < bytes.length / 100, zeros + " zero bytes");
	}
}
