package net.zenromex.noisecaster;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class NoiseCasterTest
{
	@Test
	void whatIsPrintedReachesTheLogFile() throws Exception
	{
		TestServer.start();
		String marker = "printed from another thread " + System.nanoTime();
		Thread thread = new Thread(() -> System.err.println(marker));
		thread.start();
		thread.join();

		String log = new String(Files.readAllBytes(Paths.get(NoiseCaster.NOISECASTER_LOG_FILE_NAME)));
		assertTrue(log.contains("Server listening on port " + NoiseCaster.port + "..."));
		assertTrue(log.contains(marker + System.lineSeparator()));
	}
}
