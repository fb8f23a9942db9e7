/*
 * Starts the noise server: main routes standard output and error through multiplexing streams that
 * also feed an appended log file and, when a display is available, a log window. It then registers
 * the encoder and noise-generator factories and probes App Nap support on Mac OS. Finally it
 * starts a non-daemon thread whose run method accepts connections and hands each socket to a
 * NoiseAndWebStreamer on a bounded pool. The static factory maps and flags are shared with every
 * streamer, so they must be filled before that thread starts.
 */
package net.zenromex.noisecaster;

import ca.weblite.objc.NSProcessInfoUtils;
import ca.weblite.objc.Proxy;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.zenromex.noisecaster.encoders.AACEncoderFactory;
import net.zenromex.noisecaster.encoders.EncoderFactory;
import net.zenromex.noisecaster.encoders.FLACEncoderFactory;
import net.zenromex.noisecaster.encoders.LAMEEncoderFactory;
import net.zenromex.noisecaster.encoders.OggVorbisEncoderFactory;
import net.zenromex.noisecaster.encoders.WAVEncoderFactory;
import net.zenromex.noisecaster.generators.BrownNoiseGeneratorFactory;
import net.zenromex.noisecaster.generators.NoiseGeneratorFactory;
import net.zenromex.noisecaster.generators.WhiteNoiseGeneratorFactory;
import net.zenromex.noisecaster.util.EnumerationIterator;

/**
 * 
 * NoiseCaster class that listens on a socket and spawns instances of the
 * NoiseAndWebStreamer class to output noise to connected clients.  This class 
 * allocates a thread pool and manages connections.
 * 
 * 
 */
public class NoiseCaster implements Runnable
{
	public static final String NOISECASTER_LOG_FILE_NAME = "noisecaster.log";
	
	/** Version of this software */
	public static String VERSION = "0.12";

	/** True for debugging output */
	public static boolean DEBUG = false;
	
	public static String NEW_LINE;
	
	/** set to true if running on Mac OS, false otherwise */
	public static boolean IS_MAC = false;
	
	/** set to true if running on Windows, false otherwise */
	public static boolean IS_WIN = false;
	
	/** set to true if AppNap is disabled by NoiseCaster */
	public static boolean APP_NAP = false;

	/** Server port to listen on */
	public static int port = 8001;
	
	/**
	 * Holds only the encoders whose isReady check passed, keyed by lower-cased key; streamers look
	 * up the requested encoder here.
	 */
	public static HashMap<String, EncoderFactory> encoderFactories;
	/**
	 * Keyed by lower-cased name, so the streamer's lower-cased color parameter matches regardless
	 * of case.
	 */
	public static Map<String, NoiseGeneratorFactory> noiseGeneratorFactories;

	static
	{
		// Filled once at class load, before main runs, so platform flags are already set when main
		// checks IS_MAC.
		NoiseCaster.NEW_LINE = System.getProperty("line.separator");
		
		String osName = System.getProperty("os.name").toLowerCase();
		NoiseCaster.IS_MAC = (osName.startsWith("mac os x"));
		NoiseCaster.IS_WIN = (osName.startsWith("win"));
	}

	public static void main(String[] args)
	{	
		MultiplexedPrintStream multiplexedStdOut = new MultiplexedPrintStream(System.out);
	    MultiplexedPrintStream multiplexedStdErr = new MultiplexedPrintStream(System.err);

	    // Replaced before anything is printed, so every later message goes through these wrappers
	    // and reaches the log sinks added below.
	    System.setOut(multiplexedStdOut);
	    System.setErr(multiplexedStdErr);
	    
	    try 
		{
	    	// The file is opened in append mode, so the log grows across runs; if it cannot be
	    	// opened, output still reaches the console.
	    	PrintStream logPrintStream = new PrintStream(new FileOutputStream(NOISECASTER_LOG_FILE_NAME, true));
	    	
		    multiplexedStdOut.add(logPrintStream);
		    multiplexedStdErr.add(logPrintStream);
		} 
		catch (FileNotFoundException e) 
		{
			System.err.println("Could not create " + NOISECASTER_LOG_FILE_NAME);
			e.printStackTrace();
		}
	    
	    List<String> argList = Arrays.stream(args).collect(Collectors.toList());
	    // The window is shown only when a display exists and no --headless argument was given.
	    if(!GraphicsEnvironment.isHeadless() && !argList.contains("--headless"))
	    {
		    setSwingToNativeLAF();
		    
		    Image img = null;
		    {
		    	try
		    	{
					ClassLoader cldr = NoiseCaster.class.getClassLoader();
					// The icon is optional: a missing resource or read failure leaves img null,
					// and the window is still shown.
					URL url = cldr.getResource("assets/icon very small.png");
					if(url != null)
					{
						img = ImageIO.read(url);
					}
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		    
		    LogWindow logWindow = new LogWindow();
		    // Closing the log window exits the whole process, including active streams.
		    logWindow.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		    logWindow.setTitle("NoiseCaster");
		    logWindow.setIconImage(img);
		    logWindow.setVisible(true);
		    
		    multiplexedStdOut.add(logWindow.getLogPrinter());
		    multiplexedStdErr.add(logWindow.getErrPrinter());
	    }
	    
		System.out.println("NoiseCaster version " 			+ NoiseCaster.VERSION);
		System.out.println("http://noisecaster.example ");
		System.out.println("Java version " 					+ System.getProperty("java.version"));
		System.out.println();
		
		encoderFactories = new HashMap<>();
		// A HashMap does not keep this list order, so the streamer's default encoder, the first
		// value the map iterates, depends on hashing rather than on position here.
		List<EncoderFactory> eFactories = Arrays.asList(
				new OggVorbisEncoderFactory(),
				new LAMEEncoderFactory(),
				new WAVEncoderFactory(),
				new FLACEncoderFactory(),
				new AACEncoderFactory());

	    for(EncoderFactory factory : eFactories)
	    {
	    	// Encoders that are not ready are skipped, so asking for one yields an unknown-encoder
	    	// 404 from the streamer.
	    	if(factory.isReady())
	    	{
				encoderFactories.put(factory.getKey().toLowerCase(), factory);
	    	}
	    }
	    
	    noiseGeneratorFactories = new HashMap<>();
	    List<NoiseGeneratorFactory> ngFactories = Arrays.asList(
	    		new WhiteNoiseGeneratorFactory(),
	    		new BrownNoiseGeneratorFactory());

	    for(NoiseGeneratorFactory factory : ngFactories)
	    {
	    	noiseGeneratorFactories.put(factory.getName().toLowerCase(), factory);
	    }
	    
	    if(IS_MAC)
	    {
	    	System.out.println("Mac OS detected");
	    	try
	    	{
				// Begins and immediately ends an activity only to test that the native call works;
				// APP_NAP is set only if neither call throws, and streamers then hold an activity
				// for each stream.
				Proxy proxy = NSProcessInfoUtils.beginActivityWithOptions("NoiseCaster does real-time audio processing");
				NSProcessInfoUtils.endActivity(proxy);
				APP_NAP  = true;
				System.out.println("AppNap will be disabled when streaming");
	    	} 
	    	catch(Throwable ex)
	    	{
	    		System.err.println("Won't be able not disable AppNapp when streaming: " + ex.getMessage());
	    	}
	    }
	    
	    Thread thread = new Thread(new NoiseCaster(), "NoiseCaster");
	    thread.setDaemon(false);
	    // The thread is non-daemon, so the JVM keeps serving after main returns.
	    thread.start();
	}
	
	/**
	 * Listens on the server port and hands each resulting connection to a
	 * thread pool.
	 */
	public void run()
	{
		ThreadPoolExecutor executor = null;
		ServerSocket serverSocket = null;
		try
		{
					// New connections queue once 10 threads are busy, and more threads start only
					// when the 200-slot queue is full. Past 20 busy threads and a full queue,
					// execute throws RejectedExecutionException, and that connection is closed.
					executor = new ThreadPoolExecutor(10, 20, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(200));
					// Overrides the five-second keep-alive given to the constructor, and together
					// with the next line lets even core threads end after ten idle seconds.
					executor.setKeepAliveTime(10, TimeUnit.SECONDS);
					executor.allowCoreThreadTimeOut(true);
					serverSocket = new ServerSocket(port);
					System.out.println("Server listening on port "+port+"...");

				    printServiceAddresses();
					System.out.println();
					
					// Loops until accept throws; that exception skips the shutdown message and
					// goes to the catch, which prints without a trailing newline.
					while(serverSocket.isBound())
					{
						Socket socket = serverSocket.accept();
						try
						{
							executor.execute(new NoiseAndWebStreamer(this, socket));
						}
						catch(RejectedExecutionException ex)
						{
							// A rejected connection is closed at once, so the client sees an
							// immediate disconnect instead of waiting.
							socket.close();
						}
					}
				    System.out.println("Server shutting down.");
		}
		catch(Exception ex)
		{
			System.err.print("Server error: " + ex.toString());
		}
		finally
		{
			if(executor != null)
			{
				executor.shutdown();
			}
			try
			{
				if(serverSocket != null)
				{
					serverSocket.close();
				}
			}
			catch(IOException ex)
			{
			}
		}
	}
	
	private static void setSwingToNativeLAF()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{
			//don't do anything
			//the other LookAndFeels should still work
		}
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
		System.setProperty("javax.swing.adjustPopupLocationToFit", "false");
	}
	
	private static void printServiceAddresses()
	{
		try
		{
			// Lists a URL for each non-loopback IPv4 address on every interface, for clients on
			// the local network to open.
			for(NetworkInterface networkInterface : new EnumerationIterator<NetworkInterface>(NetworkInterface.getNetworkInterfaces()))
			{
				for(InetAddress inetAddress : new EnumerationIterator<InetAddress>(networkInterface.getInetAddresses()))
				{
					if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
					{
						System.out.println("  http://" + inetAddress.getHostAddress() + ":" + port);
					}
				}
			}
		}
		catch(SocketException e)
		{
			e.printStackTrace();
		}
	}

	public String getLogContents()
	{
		try
		{
			// Returns the whole appended log file as one string in the default charset, or a fixed
			// message if it cannot be read.
			return new String(Files.readAllBytes(Paths.get(NOISECASTER_LOG_FILE_NAME)));
		}
		catch(IOException e)
		{
			return "Cannot load " + NOISECASTER_LOG_FILE_NAME;
		}
    }
}
