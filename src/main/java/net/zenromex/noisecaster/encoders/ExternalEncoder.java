/*
 * Runs an external command-line encoder as a child process and exposes its pipes as the encoder's
 * streams: PCM written to getOutputStream goes to the child's stdin, and encoded bytes come back
 * on getInputStream from its stdout. The constructor resolves the executable once per name and
 * caches it in a shared static map. init then starts the process, and it needs the input format
 * set first because subclasses build their arguments from it. Candidates come from the system path
 * and a lazily built directory list, and each is accepted only if running it with --help prints a
 * banner that the subclass's isExpectedProcess recognizes.
 */
package net.zenromex.noisecaster.encoders;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import net.zenromex.noisecaster.NoiseCaster;

abstract class ExternalEncoder extends Encoder
{
    /**
     * The child process and its three pipe wrappers all stay null until init runs.
     */
    Process                  p        = null;
    BufferedInputStream      pIn;
    BufferedOutputStream     pOut;
    DataInputStream          pError;

    @SuppressWarnings("unused")
    private int              bitrate  = 256;

    protected String         encoderPath;

    /**
     * Built lazily by buildSearchPath on the first getProcessPath call; constructors make that
     * call inside the encoderPaths lock, so the build happens under it. Some entries are
     * directories relative to root.
     */
    private static List<String> searchPath;
    
    /**
     * Maps executable name to resolved path, is shared by all subclasses and is guarded by its own
     * monitor. A failed lookup throws before put, so nothing is cached and the next construction
     * searches again.
     */
    private final static Map<String, String> encoderPaths = new HashMap<String, String>(); 

    protected ExternalEncoder(String mimeType, String executableName) throws IOException
    {
        super(mimeType);

        synchronized (encoderPaths)
        {
            encoderPath = encoderPaths.get(executableName);
            
            if (encoderPath == null)
            {
                encoderPath = getProcessPath(executableName);
                encoderPaths.put(executableName, encoderPath);
            }
        }
    }
    
    @Override
    public void init() throws IOException
    {
        // audioFormat must already be set, because getEncoderArguments reads it while the command
        // line is built.
        p = getProcess(encoderPath);
        pIn = new BufferedInputStream(p.getInputStream());
        pOut = new BufferedOutputStream(p.getOutputStream());
        pError = new DataInputStream(p.getErrorStream());
    }
    
    @Override
    public void flushError(boolean printToStdErr)
    {
        try
        {
            if (printToStdErr)
            {
                // Reads only what available() reports at this moment and decodes it with the
                // platform default charset; an empty stderr prints nothing.
                int available = pError.available();
                if (available > 0) 
                {
                    byte[] bytes = new byte[available];
                    pError.read(bytes);
                    String error = new String(bytes);
                    
                    System.err.println(error);
                }
            }
            else
            {
                // Discarding byte by byte until available() reports zero keeps the child's stderr
                // pipe from filling up, which could stall the encoder.
                while (pError.available() > 0)
                {
                    pError.read();
                }
            }
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private Process getProcess(String path) throws IOException
    {
        List<String> encoderArguments = getEncoderArguments();
        
        List<String> encoderParts = new ArrayList<String>(encoderArguments.size());
        
        // Each list element becomes one argv entry with no shell splitting, so "-b 256" reaches
        // the encoder as a single word that contains a space.
        encoderParts.add(encoderPath);
        encoderParts.addAll(encoderArguments);
                
        ProcessBuilder pBuilder = new ProcessBuilder(encoderParts);

        return pBuilder.start();
    }

    @Override
    public void close() throws IOException
    {
        if (p != null)
        {
            // Kills the encoder forcibly; if init never ran, p is null and nothing happens.
            p.destroyForcibly();
        }
    }

    @Override
    public InputStream getInputStream()
    {
        return pIn;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return pOut;
    }

    protected abstract List<String> getEncoderArguments();

    protected abstract boolean isExpectedProcess(Scanner scanner);

    /**
     * Appends suffix to each entry, makes the result absolute, puts prefix before it and delimiter
     * after it, then strips the last delimiter, so the collection must not be empty. Example:
     * ["/a", "/b"], prefix "  ", suffix "lame" and a newline delimiter give "  /a/lame" and "
     * /b/lame" on two lines.
     */
    private static String explode(Collection<String> searchPath, String prefix, String suffix, String delimiter)
    {
        StringBuilder sb = new StringBuilder();

        for (String s : searchPath)
        {
            String pathname = s + "/" + suffix;
            sb.append(prefix).append(new File(pathname).getAbsolutePath()).append(delimiter);
        }

        sb.delete(sb.length() - delimiter.length(), sb.length());

        return sb.toString();
    }

    /**
     * Try to find a file, either directly at the file name, or
     * relative to any of the paths provided.
     */
    private String findFile(Collection<String> searchPaths, String name)
    {
        // A bare name is launched as is, so the OS resolves it on PATH; isFile false keeps a
        // launch failure here silent.
        boolean systemPath = tryPath(name, false);
        
        if (systemPath)
        {
            return name;
        }
        
        // Look directly
        for (String string : searchPaths)
        {
            // An entry may already be a full executable path, such as the one from
            // getSystemPathedExe; a directory fails the regular-file test and falls through to
            // entry/name.
            if ( tryFile(string) )
            {
                return string;
            }
            
            String pathname = string + "/" + name;
            if (tryFile(pathname))
            {
                return pathname;
            }
        }        
        
        return null;
    }

    private boolean tryFile(String pathname)
    {
        File file = new File(pathname);
        
        // Only existing regular files are probed, so directories and missing paths return false
        // without launching anything.
        if ( file.exists() && file.isFile() )
        {
            if (tryPath(pathname, true))
            {
                return true;
            }
        }

        return false;
    }
    
    private boolean tryPath(String pathname, boolean isFile)
    {
        try
        {
            ProcessBuilder pBuilder = new ProcessBuilder(pathname, "--help");
            // Merging stderr into stdout lets isExpectedProcess see the banner whichever stream
            // the tool prints it on.
            pBuilder.redirectErrorStream(true);
            Process process = pBuilder.start();
            Scanner scanner = new Scanner(process.getInputStream());
            boolean expected = isExpectedProcess(scanner);
            // Also closes the probe's streams.
            process.destroy();

            if (expected)
            {
                return true;
            }
            else
            {
                System.err.println("Found " + pathname + ", but it didn't produce the expected output");
            }
        }
        catch (Exception e)
        {
            // Any failure, including a launch error or nextLine finding no output, yields false; a
            // message is printed only for files known to exist, so probes of bare names fail
            // quietly.
            if (isFile)
            {
                System.err.println("Found " + pathname + ", but it couldn't be used: " + e.getMessage());
            }
        }

        return false;
    }
    
    private static void buildSearchPath()
    {
        try
        {
            searchPath = new ArrayList<String>();
            
            // The directory holding the jar or class output, taken from EncoderFactory's code
            // source; its parent becomes sourceParentDir.
            sourceDir = new File(EncoderFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            sourceParentDir = new File(sourceDir).getParent();
            cwd = new File("").getAbsolutePath();
                        
            // Inside a macOS .app bundle, root is three levels above sourceParentDir: for
            // /X/N.app/Contents/Java it is /X. Otherwise root is the working directory.
            if (sourceParentDir.contains(".app/"))
            {
                root = new File(sourceParentDir).toPath().getParent().getParent().getParent().toString();
                searchPath.addAll(Arrays.asList(new String[]
                        {
                         cwd + "/MacOS",
                        }));
            }
            else
            {
                root = cwd;
            }

            appRoot = new File(root).getAbsoluteFile().toPath();
            
            // The entries starting with a slash, other than the jar's directory, are relative to
            // root; getProcessPath prefixes them.
            searchPath.addAll(Arrays.asList(new String[]
                    {
                     "/lib/",
                    sourceParentDir + "/", 
                    cwd + "/", 
                    }));
            
            if (NoiseCaster.IS_WIN)
                searchPath.add("/libwin/");
            
            if (NoiseCaster.IS_MAC)
                searchPath.add("/libmac/");
        }
        catch (Exception ex)
        {
            // A failure here leaves searchPath non-null but possibly partial, and later calls do
            // not rebuild it.
            ex.printStackTrace();
        }
    }

    String getProcessPath(String name) throws FileNotFoundException
    {
        if (searchPath == null) buildSearchPath();
        
        // Only the name checked inside directories gets .exe; the system-path probe below uses the
        // bare name.
        String exeName = NoiseCaster.IS_WIN ? name + ".exe" : name;

        List<String> searchPaths = new ArrayList<String>();
        
        
        // A hit on the system path is tried first, either as a full path or as the bare name.
        String systemPathedExe = getSystemPathedExe(name);
        if (systemPathedExe != null) 
        {
            searchPaths.add(systemPathedExe);
        }
        
        
        for (String path : new ArrayList<String>(searchPath))
        {
            // Example: with root /app, "/lib/" becomes /app/lib/, while cwd and sourceParentDir
            // stay unprefixed.
            String prefix = path.startsWith(root) || path.equals(sourceParentDir + "/") ? "" : root;

            searchPaths.add(new File(prefix + path + "/").getAbsolutePath());
            // Each entry yields two candidates, the directory itself and a subdirectory named
            // after the tool, e.g. /app/lib and /app/lib/lame.
            searchPaths.add(new File(prefix + path + "/" + name + "/").getAbsolutePath());
        }
        
        // findFile tries exeName alone first, then each candidate as a file and as a directory
        // containing exeName; the first match wins.
        String result = findFile(searchPaths, exeName);
        if (result == null)
        {
            System.err.println("Can't find " + name + ". Tried the Env PATH and these paths: "
                    + NoiseCaster.NEW_LINE
                    + explode(searchPaths, "    ", exeName, NoiseCaster.NEW_LINE));
            
            throw new FileNotFoundException();
        }
        
        // The log shows the path relative to appRoot where possible.
        System.out.println("Found " + name + " at: " + getRootedPath(result));
        return result;
    }

    private String getRootedPath(String result)
    {
        try
        {
            File file = new File(result);
            
            // Paths under appRoot, and relative ones, are shown relative to appRoot; relativizing
            // a relative path against the absolute appRoot throws, which leads to the catch.
            if (result.startsWith(appRoot.toString()) || ! result.equals(file.getAbsolutePath()) )
            {
                return appRoot.relativize(file.toPath()).toString();
            }
            
            return result;
        }
        catch (Exception e)
        {
            // For example, a bare "lame" found on PATH ends up here and is shown as whatever
            // getSystemPathedExe resolves it to, or unchanged.
            String systemPathedExe = getSystemPathedExe(result);
            
            if (systemPathedExe != null)
                return  systemPathedExe;
            
            return result;
        }
    }
    
    private static String getSystemPathedExe(String exeName)
    {
        // Each probe launches the candidate with no arguments and reads stdout, then stderr, to
        // end of stream; a successful start counts as found, whatever the exit status.
        if (NoiseCaster.IS_MAC)
        {
            // Check /usr/local/bin first, then go to the system path.
            
            try
            {
                String macPath = "/usr/local/bin/" + exeName;
                
                ProcessBuilder pBuilder = new ProcessBuilder(macPath);
                Process process = pBuilder.start();
                ByteStreams.toByteArray(process.getInputStream());
                ByteStreams.toByteArray(process.getErrorStream());
                
                return macPath;
            }
            catch (Exception e)
            {
            }
        }
        
        try
        {
            ProcessBuilder pBuilder = new ProcessBuilder(exeName);
            
            Process process = pBuilder.start();
            ByteStreams.toByteArray(process.getInputStream());
            ByteStreams.toByteArray(process.getErrorStream());
            
            return exeName;
        }
        catch (Exception e)
        {
            try
            {
                // When the bare name cannot be started, which supplies a path; an empty first
                // line, no output (NoSuchElementException) or any failure to run which gives null.
                ProcessBuilder pBuilder = new ProcessBuilder("which", exeName);
                Process whichProcess = pBuilder.start();
                String which = new Scanner(whichProcess.getInputStream()).nextLine();
                whichProcess.destroy();
                
                if (which.equals("")) 
                    return null;
                
                return which;
            }
            catch (NoSuchElementException e1)
            {
            }
            catch (Exception e1)
            {
            }
            
            return null;
        }
    }

}
