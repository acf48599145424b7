/*
 * Each scenario runs as two separate JVMs started through Proc, which launches PeerProcess with a
 * role (accept or connect), a port, three timing values and, for a connector, a job name. A daemon
 * thread collects each process's output lines. The test waits for expected lines with await,
 * writes commands to the acceptor's stdin with send, and ends processes with finish or stop. Each
 * test stops its acceptor in finally, so a failed assertion does not leave it running.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of the Peer, each with an AcceptingPeer and a ConnectingPeer in two processes on
 * 127.0.0.1 (PeerProcess), on a free port.
 */
public class PeerJobsTest
    {
    @Test
    public void connectingPeerOpensAndAcceptingPeerSeesItOpened()
            throws Exception
        {
        int  nPort    = freePort();
        // The last two timing arguments are zero here and in every test except the ping test,
        // which passes 300 and 200.
        Proc acceptor = Proc.accept(nPort, 2000, 0, 0);
        try
            {
            // Waiting for the ready line before starting a connector keeps it from trying to
            // connect before the acceptor is listening.
            acceptor.await("acceptor ready");
            Proc connector = Proc.connect(nPort, 2000, 0, 0, "open");
            connector.await("connector opened: SocketConnection");
            acceptor.await("acceptor event: ConnectionEvent{OPENED");
            connector.finish("connector stopped: SERVICE_STOPPED");
            }
        finally
            {
            acceptor.stop();
            }
        }

    @Test
    public void channelCarriesMessagesAndRequestsAndIsAcceptedByUri()
            throws Exception
        {
        int  nPort    = freePort();
        Proc acceptor = Proc.accept(nPort, 2000, 0, 0);
        try
            {
            acceptor.await("acceptor ready");
            Proc connector = Proc.connect(nPort, 2000, 0, 0, "channel");
            // await searches every line seen so far, so this sequence checks that each line
            // appears, not the order in which lines were printed.
            acceptor.await("acceptor received on channel 1: hello one way");
            connector.await("connector response: echo: ping-pong");
            acceptor.await("acceptor accepted channel:2#Echo as channel 2");
            connector.await("connector received on channel 2: hello over the accepted channel");
            connector.finish("connector got a note on the accepted channel: true");
            }
        finally
            {
            acceptor.stop();
            }
        }

    @Test
    public void pingsKeepIdleConnectionOpenAndSilentPeerIsClosedAtPingTimeout()
            throws Exception
        {
        int  nPort    = freePort();
        Proc acceptor = Proc.accept(nPort, 2000, 300, 200);
        try
            {
            acceptor.await("acceptor ready");
            Proc   idle  = Proc.connect(nPort, 2000, 300, 200, "idle");
            String sLine = idle.await("connector connection open after 1800 ms idle: true");
            // The number after the last space on the line must be at least 6, which is one per 300
            // ms interval over the 1800 ms idle period.
            int    cMsg  = Integer.parseInt(sLine.substring(sLine.lastIndexOf(' ') + 1));
            assertTrue(sLine, cMsg >= 6);
            idle.finish("connector stopped: SERVICE_STOPPED");

            // the acceptor's service thread is then blocked: it stops answering pings
            Proc freeze = Proc.connect(nPort, 2000, 300, 200, "freeze");
            freeze.await("did not receive a response to a ping within 200 millis");
            sLine = freeze.await("closed by the ping timeout: true after ");
            // The regex pulls out the millisecond count that follows " after ", and the close must
            // come within 2000 ms.
            long cMillis = Long.parseLong(sLine.replaceAll(".* after (\\d+) ms .*", "$1"));
            assertTrue(sLine, cMillis < 2000);
            freeze.finish("connector stopped: SERVICE_STOPPED");
            }
        finally
            {
            acceptor.stop();
            }
        }

    @Test
    public void closingChannelAndConnectionAndShutdownAreSeenByTheOtherSide()
            throws Exception
        {
        int  nPort    = freePort();
        Proc acceptor = Proc.accept(nPort, 2000, 0, 0);
        try
            {
            acceptor.await("acceptor ready");
            Proc connector = Proc.connect(nPort, 2000, 0, 0, "close");
            connector.await("connector closed channel 1: open=false");
            acceptor.await("acceptor channel closed: 1");
            connector.await("connector closed the connection: open=false");
            acceptor.await("acceptor event: ConnectionEvent{CLOSED");
            connector.finish("connector stopped: SERVICE_STOPPED");

            Proc waiting = Proc.connect(nPort, 2000, 0, 0, "shutdown");
            waiting.await("connector opened: SocketConnection");
            // Writes the command line to the acceptor's stdin; the acceptor must then report that
            // it stopped, and the waiting connector must see its connection close.
            acceptor.send("shutdown");
            acceptor.await("acceptor stopped: SERVICE_STOPPED");
            waiting.await("connector event: ConnectionEvent{CLOSED");
            waiting.finish("connector waits for the acceptor to go: true");
            }
        finally
            {
            acceptor.stop();
            }
        }

    @Test
    public void refusedConnectionAndLateResponseFailWithTheirExceptions()
            throws Exception
        {
        int  nPort   = freePort();
        // Nothing listens on the port yet, so the connector's open fails, and the process prints
        // the ConnectionException and ends.
        Proc refused = Proc.connect(nPort, 2000, 0, 0, "open");
        refused.finish("connector failed: com.tangosol.net.messaging.ConnectionException: could not connect to /127.0.0.1:"
            + nPort + " caused by java.net.ConnectException");

        // The same port is then used by an acceptor with a 1000 ms request timeout, the value the
        // late request's failure text must name.
        Proc acceptor = Proc.accept(nPort, 1000, 0, 0);
        try
            {
            acceptor.await("acceptor ready");
            Proc   connector = Proc.connect(nPort, 1000, 0, 0, "timeout");
            String sLine     = connector.await("connector request failed after ");
            assertTrue(sLine, sLine.contains("com.tangosol.net.RequestTimeoutException: request timed out after 1000 millis"));
            connector.finish("connector stopped: SERVICE_STOPPED");
            }
        finally
            {
            acceptor.stop();
            }
        }

    // ---- helpers ----

    static int freePort()
            throws IOException
        {
        // Binding port 0 lets the system pick a free port; closing the socket releases it so a
        // child process can bind it. The port could be taken again before the child binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
            {
            return socket.getLocalPort();
            }
        }

    /**
     * A PeerProcess and the lines it prints.
     */
    static class Proc
        {
        static Proc accept(int nPort, long cRequest, long cInterval, long cTimeout)
                throws IOException
            {
            return new Proc("accept", "" + nPort, "" + cRequest, "" + cInterval, "" + cTimeout);
            }

        static Proc connect(int nPort, long cRequest, long cInterval, long cTimeout, String sJob)
                throws IOException
            {
            return new Proc("connect", "" + nPort, "" + cRequest, "" + cInterval, "" + cTimeout, sJob);
            }

        Proc(String... asArg)
                throws IOException
            {
            // Builds a command that runs PeerProcess's main in a new JVM, using the same java
            // executable and class path as this test.
            List<String> listCmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), PeerProcess.class.getName()));
            listCmd.addAll(Arrays.asList(asArg));
            // stderr is merged into stdout, so exceptions printed by the child also reach
            // m_listLine and appear in await's failure message.
            m_process = new ProcessBuilder(listCmd).redirectErrorStream(true).start();

            // The reader drains output continuously, so the child never blocks on a full pipe and
            // lines arrive while the test waits. It ends at end of stream, or silently on an
            // IOException.
            Thread thread = new Thread(() ->
                {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(m_process.getInputStream())))
                    {
                    for (String sLine = in.readLine(); sLine != null; sLine = in.readLine())
                        {
                        synchronized (m_listLine)
                            {
                            m_listLine.add(sLine);
                            // notifyAll wakes any await blocked on the list, so it can rescan with
                            // the new line.
                            m_listLine.notifyAll();
                            }
                        }
                    }
                catch (IOException e)
                    {
                    }
                });
            thread.setDaemon(true);
            thread.start();
            }

        /**
         * Wait up to 15 seconds for a line that contains the text and return it.
         */
        String await(String sText)
                throws InterruptedException
            {
            long ldtEnd = System.currentTimeMillis() + 15000L;
            synchronized (m_listLine)
                {
                while (true)
                    {
                    // The whole list is rescanned on each pass, so a line printed before await was
                    // called still matches, and two awaits can return the same line.
                    for (String sLine : m_listLine)
                        {
                        if (sLine.contains(sText))
                            {
                            return sLine;
                            }
                        }
                    long cWait = ldtEnd - System.currentTimeMillis();
                    if (cWait <= 0L)
                        {
                        // fail throws an AssertionError, which is the only way this loop ends
                        // without a match.
                        fail("no line with \"" + sText + "\" in:\n" + String.join("\n", m_listLine));
                        }
                    // wait releases the lock so the reader thread can add lines; each wakeup
                    // rescans and recomputes the remaining time against the same deadline.
                    m_listLine.wait(cWait);
                    }
                }
            }

        void send(String sLine)
                throws IOException
            {
            // The line is newline-terminated and flushed at once, so the child can read it as a
            // complete line right away.
            m_process.getOutputStream().write((sLine + "\n").getBytes());
            m_process.getOutputStream().flush();
            }

        /**
         * Wait for the line and for the process to end.
         */
        void finish(String sText)
                throws InterruptedException
            {
            try
                {
                await(sText);
                // Besides printing the line, the process must exit on its own within 15 seconds;
                // destroyForcibly in finally runs whether this passes or fails.
                assertTrue("the process did not end", m_process.waitFor(15, TimeUnit.SECONDS));
                }
            finally
                {
                m_process.destroyForcibly();
                }
            }

        /**
         * End stdin (the acceptor shuts down) and make sure the process ends.
         */
        void stop()
                throws InterruptedException
            {
            try
                {
                // An IOException from closing is ignored, and unlike finish, the result of waitFor
                // is not checked; the forced destroy in finally ends the process in any case.
                m_process.getOutputStream().close();
                m_process.waitFor(15, TimeUnit.SECONDS);
                }
            catch (IOException e)
                {
                }
            finally
                {
                m_process.destroyForcibly();
                }
            }

        private final Process      m_process;
        /**
         * Guarded by its own monitor: the reader thread appends and notifies, while await scans
         * and waits.
         */
        private final List<String> m_listLine = new ArrayList<>();
        }
    }
