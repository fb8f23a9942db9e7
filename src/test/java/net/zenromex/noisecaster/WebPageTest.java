/*
 * Requests pages with a browser's Accept header and checks the HTML root page, a stream linked
 * from it and missing files.
 */
package net.zenromex.noisecaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WebPageTest
{
	private static final String[] BROWSER = { "Accept: text/html,*/*;q=0.8", "Accept-Language: en" };

	@Test
	void theRootPageLinksEveryColorAndEncoderAndShowsTheLog() throws Exception
	{
		TestServer.start();
		// Printing a non-ASCII line first lets the page check that the log reaches it as UTF-8.
		System.out.println("Ger\u00e4usch");
		String page;
		try (TestServer.Response response = TestServer.get("/", BROWSER))
		{
			assertEquals("HTTP/1.1 200 OK", response.statusLine);
			assertEquals("text/html;charset=UTF-8", response.headers.get("content-type"));
			page = response.text();
		}
		for (String color : NoiseCaster.noiseGeneratorFactories.keySet())
		{
			for (String encoder : NoiseCaster.encoderFactories.keySet())
			{
				// Every color and encoder pair must be linked, with the ampersand escaped in the
				// attribute.
				assertTrue(page.contains("href=\"/noise/?color=" + color + "&amp;encoder=" + encoder + "\""), color + " " + encoder);
			}
		}
		// (?s) lets the dot match line breaks, so the listening line may sit anywhere inside the
		// pre block.
		assertTrue(page.matches("(?s).*<pre>.*Server listening on port " + NoiseCaster.port + ".*</pre>.*"));
		assertTrue(page.contains("Ger\u00e4usch"), "the log is sent as UTF-8");

		try (TestServer.Response response = TestServer.get("/noise/?color=brown&encoder=ogg", BROWSER))
		{
			assertEquals("audio/ogg", response.headers.get("content-type"));
			assertEquals("OggS", new String(response.read(4)));
		}
	}

	@Test
	void aMissingFileGets404() throws Exception
	{
		// Both an HTML and a non-HTML path must get 404.
		for (String path : new String[] { "/nothing.html", "/nothing.png" })
		{
			try (TestServer.Response response = TestServer.get(path, BROWSER))
			{
				assertEquals("HTTP/1.1 404 NOT FOUND", response.statusLine, path);
			}
		}
	}
}
