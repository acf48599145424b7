package com.tangosol.coherence.component.application.console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A cluster node run as users run it: the console main in a process of its own, on this
 * test's class path, with a copy of the shipped operational configuration that names its own
 * ports, group and cluster name. Its log lines are kept for the test to wait on.
 */
public class Node
        implements AutoCloseable
    {
    /**
    * Write a configuration for one cluster: free ports, a 239.x group of its own and the name.
    * Each replacement is "text=replacement" applied to the shipped file.
    */
    public static File config(String sCluster, String... asReplace)
            throws IOException
        {
        String sXml;
        try (InputStream in = Node.class.getClassLoader().getResourceAsStream("operational-config.xml"))
            {
            // The configuration must be on the test class path.
            sXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Each search ends with '<', so only a whole element value is replaced. For example,
        // <port>31318< does not match 313180.
        sXml = sXml.replace("<cluster-name>local<", "<cluster-name>" + sCluster + "<")
                   .replace("<port>31318<", "<port>" + freePort() + "<")
                   .replace("<port>31317<", "<port>" + freePort() + "<")
                   .replace("239.192.31.17", "239.192." + rnd.nextInt(1, 255) + "." + rnd.nextInt(1, 255));
        // The caller's replacements are applied after the ports, group and name are set.
        return write(sXml, sCluster, asReplace);
        }

    /**
    * The operational configuration that this process has loaded (it keeps the first one it
    * loads, whatever a later test names), for the nodes that it is a client of; a new one
    * when it has loaded none.
    */
    public static File clientConfig(String sCluster)
            throws IOException
        {
        // The property is set only when none is named, so the configuration this JVM loads first
        // stays in force.
        if (System.getProperty(Coherence.CONFIG_PROPERTY) == null)
            {
            System.setProperty(Coherence.CONFIG_PROPERTY, config(sCluster).getPath());
            }
        // The configuration is written from what was actually loaded, not from the file the
        // property names.
        return write(Coherence.getOperationalConfig().toString(), sCluster);
        }

    /**
    * A configuration with the ports and group of that one, and the replacements applied
    * (e.g. another cluster name on the same group and port).
    */
    public static File config(File fileBase, String... asReplace)
            throws IOException
        {
        return write(new String(Files.readAllBytes(fileBase.toPath()), StandardCharsets.UTF_8), "node", asReplace);
        }

    private static File write(String sXml, String sPrefix, String... asReplace)
            throws IOException
        {
        for (String s : asReplace)
            {
            // Splits at the first '=', so the replacement may contain '=' but the search text may
            // not. An entry without '=' throws.
            int of = s.indexOf('=');
            sXml = sXml.replace(s.substring(0, of), s.substring(of + 1));
            }
        File file = File.createTempFile(sPrefix, ".xml");
        // Each temporary file lasts until the test JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), sXml.getBytes(StandardCharsets.UTF_8));
        return file;
        }

    static int freePort()
            throws IOException
        {
        // Port 0 lets the system choose a free UDP port. The socket is closed before the number is
        // used.
        try (DatagramSocket socket = new DatagramSocket(0))
            {
            return socket.getLocalPort();
            }
        }

    /**
    * Start a node with that configuration.
    */
    public Node(File fileConfig)
            throws IOException
        {
        // The node runs on the same Java installation and class path as the tests.
        String sJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging standard error puts it in the kept log. The output is drained in readLog, so the
        // child never blocks on a full pipe.
        m_process = new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + fileConfig,
                "-cp", System.getProperty("java.class.path"), Coherence.class.getName())
                .redirectErrorStream(true).start();
        Thread thread = new Thread(this::readLog, "log of node");
        // As a daemon, the log thread never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        }

    private void readLog()
        {
        try (java.io.BufferedReader in = new java.io.BufferedReader(
                new java.io.InputStreamReader(m_process.getInputStream(), StandardCharsets.UTF_8)))
            {
            for (String s; (s = in.readLine()) != null; )
                {
                synchronized (m_listLines)
                    {
                    m_listLines.add(s);
                    // This wakes any await so it can look at the new line.
                    m_listLines.notifyAll();
                    }
                }
            }
        catch (IOException e)
            {
            // the process is gone
            }
        }

    /**
    * Wait for a log line that matches the regular expression and return it.
    */
    public String await(String sRegex, long cMillis)
            throws InterruptedException
        {
        Pattern pattern = Pattern.compile(sRegex);
        long    ldtEnd  = System.currentTimeMillis() + cMillis;
        synchronized (m_listLines)
            {
            while (true)
                {
                // Every wake scans all lines, so a line logged before await was called is also
                // found.
                for (String s : m_listLines)
                    {
                    if (pattern.matcher(s).find())
                        {
                        return s;
                        }
                    }
                long cWait = ldtEnd - System.currentTimeMillis();
                if (cWait <= 0)
                    {
                    throw new AssertionError("no log line matched " + sRegex + " in:\n" + String.join("\n", m_listLines));
                    }
                // wait releases the lock and can return early. The loop works out the time left
                // again each round.
                m_listLines.wait(cWait);
                }
            }
        }

    /**
    * End the node's standard input and return its exit code.
    */
    public int endInput(long cMillis)
            throws IOException, InterruptedException
        {
        // Closing standard input gives the console main its end of input, which makes the node
        // leave and exit.
        m_process.getOutputStream().close();
        return waitFor(cMillis);
        }

    public int waitFor(long cMillis)
            throws InterruptedException
        {
        if (!m_process.waitFor(cMillis, TimeUnit.MILLISECONDS))
            {
            throw new AssertionError("the node did not exit:\n" + String.join("\n", m_listLines));
            }
        return m_process.exitValue();
        }

    /**
    * The log lines so far.
    */
    public String log()
        {
        synchronized (m_listLines)
            {
            return String.join("\n", m_listLines);
            }
        }

    public Process process()
        {
        return m_process;
        }

    public void close()
        {
        // Called even after a normal exit, so a node that never exited is not left running.
        m_process.destroyForcibly();
        }

    private final Process      m_process;
    private final List<String> m_listLines = new ArrayList<>();
    }
