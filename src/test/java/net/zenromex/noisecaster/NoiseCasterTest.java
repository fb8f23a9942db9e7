/*
 * Tests the running server as a whole: printed output from any thread reaching the log file, a
 * connection past the full queue being closed while the server keeps answering, and a headless
 * launch from another working folder finding flac placed next to the class folder when PATH holds
 * no encoder.
 */
package net.zenromex.noisecaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

		// The marker must be followed by the line separator, so a println from another thread
		// reaches the file whole.
		String log = new String(Files.readAllBytes(Paths.get(NoiseCaster.NOISECASTER_LOG_FILE_NAME)));
		assertTrue(log.contains("Server listening on port " + NoiseCaster.port + "..."));
		assertTrue(log.contains(marker + System.lineSeparator()));
	}

	@Test
	void aConnectionPastTheFullPoolIsClosedAndTheServerGoesOn() throws Exception
	{
		TestServer.start();
		List<Socket> idle = new ArrayList<>();
		try
		{
			// 20 threads wait for requests that never come, and 200 connections wait in the queue.
			for (int i = 0; i <= 220; i++)
			{
				idle.add(new Socket("localhost", NoiseCaster.port));
			}
			// Index 220 is the 221st connection, one past those, so the server closes it and read
			// returns -1 before the 10-second timeout.
			Socket rejected = idle.get(220);
			rejected.setSoTimeout(10000);
			assertEquals(-1, rejected.getInputStream().read());
		}
		finally
		{
			for (Socket socket : idle)
			{
				socket.close();
			}
		}
		// Once the idle sockets are closed, a normal request is still answered.
		try (TestServer.Response response = TestServer.get("/nothing.txt"))
		{
			assertEquals("HTTP/1.1 404 NOT FOUND", response.statusLine);
		}
	}

	@Test
	void anEncoderBesideTheClassesIsFoundFromAnotherFolder(@TempDir Path temp) throws Exception
	{
		// Installed in a folder whose name URLs escape, started from another folder, and with no
		// encoder on the PATH.
		Path install = Files.createDirectory(temp.resolve("install dir"));
		Path classes = Paths.get(NoiseCaster.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Files.walk lists each folder before its contents, so copying a folder first creates it
		// empty and its files are then copied into it.
		try (Stream<Path> files = Files.walk(classes))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Files.copy(file, install.resolve("classes").resolve(classes.relativize(file).toString()));
			}
		}
		// The first executable flac on the test's own PATH is copied beside the class folder with
		// its attributes, keeping it executable.
		Path flac = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
				.map(folder -> Paths.get(folder, "flac")).filter(Files::isExecutable).findFirst().get();
		Files.copy(flac, install.resolve("flac"), StandardCopyOption.COPY_ATTRIBUTES);
		Path work = Files.createDirectory(temp.resolve("work"));

		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", install.resolve("classes") + File.pathSeparator + System.getProperty("java.class.path"),
				NoiseCaster.class.getName(), "--headless");
		// PATH holds only the empty work folder, so flac can be found only beside the classes.
		builder.directory(work.toFile()).redirectErrorStream(true).environment().put("PATH", work.toString());
		Process process = builder.start();
		try (Scanner output = new Scanner(process.getInputStream()))
		{
			String line = output.nextLine();
			// Lines are skipped until the first that mentions flac.
			while (!line.contains("flac"))
			{
				line = output.nextLine();
			}
			assertEquals("Found flac at: " + install.resolve("flac"), line);
		}
		finally
		{
			// Kills the child server, even when an assertion failed, and waits until it has
			// exited.
			process.destroyForcibly().waitFor();
		}
	}
}
