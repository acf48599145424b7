/*
 * Runs one Peer in a process of its own, as an acceptor or a connector chosen by the first
 * argument, with the port and three timings taken from the next arguments. Both roles build the
 * same peer XML through config and pass it to start, which registers the Echo protocol and a
 * listener that prints every connection event. The acceptor echoes and prints until its standard
 * input says "shutdown" or ends. The connector opens a Connection, runs one named job over it and
 * shuts down whatever the job's outcome. Two static latches carry events from service threads to
 * the waiting job, and all output goes through print.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.ClusterConfig;
import com.tangosol.net.messaging.Channel;
import com.tangosol.net.messaging.Connection;
import com.tangosol.net.messaging.ConnectionEvent;
import com.tangosol.net.messaging.ConnectionListener;
import com.tangosol.run.xml.SimpleParser;
import com.tangosol.run.xml.XmlElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One Peer as a process, for the jobs of PeerJobsTest:
 * <pre>
 * accept  PORT REQUEST_MS HEARTBEAT_MS HEARTBEAT_TIMEOUT_MS       (stdin "shutdown" or its end stops it)
 * connect PORT REQUEST_MS HEARTBEAT_MS HEARTBEAT_TIMEOUT_MS JOB   (open, channel, idle, freeze, close, shutdown, refused, timeout)
 * </pre>
 */
public class PeerProcess
    {
    public static void main(String[] asArg)
            throws Exception
        {
        // Arguments 1 to 4 are parsed before the role is checked, so both roles need them; connect
        // also reads argument 5 as the job name.
        int  nPort     = Integer.parseInt(asArg[1]);
        long cRequest  = Long.parseLong(asArg[2]);
        long cInterval = Long.parseLong(asArg[3]);
        long cTimeout  = Long.parseLong(asArg[4]);
        // Any first argument other than "accept" runs the connector.
        if (asArg[0].equals("accept"))
            {
            accept(nPort, cRequest, cInterval, cTimeout);
            }
        else
            {
            connect(nPort, cRequest, cInterval, cTimeout, asArg[5]);
            }
        // Reached only when the role returns normally; it ends the process even while peer or
        // helper threads are still running.
        System.exit(0);
        }

    /**
     * The configuration of a Peer: its address element and the outgoing message handler.
     */
    public static String config(String sAddress, int nPort, long cRequest, long cInterval, long cTimeout)
        {
        return "<peer><" + sAddress + "><address>127.0.0.1</address><port>" + nPort + "</port></" + sAddress + ">"
            + "<outgoing-message-handler><request-timeout>" + cRequest + "ms</request-timeout>"
            + "<heartbeat-interval>" + cInterval + "ms</heartbeat-interval>"
            + "<heartbeat-timeout>" + cTimeout + "ms</heartbeat-timeout></outgoing-message-handler></peer>";
        }

    /**
     * Configure (resolveClusterConfig, configure) and start the Peer with the Echo protocol, a
     * ConnectionListener that prints, and (when given) the Echo receiver.
     */
    public static void start(TcpPeer peer, String sName, String sXml, Channel.Receiver receiver)
            throws Exception
        {
        XmlElement xml = new SimpleParser().parseXml(new ByteArrayInputStream(sXml.getBytes("UTF-8")));
        Peer.resolveClusterConfig(xml, new ClusterConfig());
        peer.setServiceName(sName);
        peer.configure(xml);
        // The protocol, the receiver and the listener are all registered before peer.start, so
        // they are in place before any connection exists.
        peer.registerProtocol(EchoProtocol.INSTANCE);
        // Only the acceptor passes a receiver; the connector passes null and registers none.
        if (receiver != null)
            {
            peer.registerReceiver(receiver);
            }
        peer.addConnectionListener(new ConnectionListener()
            {
            public void connectionOpened(ConnectionEvent evt)
                {
                onEvent(evt);
                }

            public void connectionClosed(ConnectionEvent evt)
                {
                onEvent(evt);
                }

            public void connectionError(ConnectionEvent evt)
                {
                onEvent(evt);
                }

            private void onEvent(ConnectionEvent evt)
                {
                print(sName + " event: " + evt);
                // Closed and error events both release s_latchClosed. The latch counts from 1, so
                // the first such event frees every waiter and later events change nothing.
                if (evt.getId() != ConnectionEvent.CONNECTION_OPENED)
                    {
                    s_latchClosed.countDown();
                    }
                }
            });
        peer.start();
        }

    static void accept(int nPort, long cRequest, long cInterval, long cTimeout)
            throws Exception
        {
        AcceptingPeer peer = new AcceptingPeer();
        s_receiver = new EchoProtocol.PrintingReceiver("acceptor");
        start(peer, "acceptor", config("local-address", nPort, cRequest, cInterval, cTimeout), s_receiver);
        print("acceptor ready on 127.0.0.1:" + nPort);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The empty loop only consumes lines: it stops at "shutdown" or when readLine returns null
        // at the end of input.
        for (String sLine = in.readLine(); sLine != null && !sLine.equals("shutdown"); sLine = in.readLine())
            {
            }
        peer.shutdown();
        print("acceptor stopped: " + peer.getServiceStateName());
        }

    static void connect(int nPort, long cRequest, long cInterval, long cTimeout, String sJob)
            throws Exception
        {
        ConnectingPeer peer = new ConnectingPeer();
        start(peer, "connector", config("remote-address", nPort, cRequest, cInterval, cTimeout), null);
        try
            {
            // A job's failure is caught as any Throwable and printed, so main still exits with 0.
            // The finally block shuts the peer down on every path.
            runJob(peer, sJob, cRequest, cInterval, cTimeout);
            }
        catch (Throwable e)
            {
            print("connector failed: " + describe(e));
            }
        finally
            {
            peer.shutdown();
            print("connector stopped: " + peer.getServiceStateName());
            }
        }

    static void runJob(ConnectingPeer peer, String sJob, long cRequest, long cInterval, long cTimeout)
            throws Exception
        {
        // Every job starts by opening a Connection; if opening fails, connect's catch prints the
        // error. A job name that matches none of the branches below opens the channel and then
        // does nothing more.
        Connection connection = peer.openConnection();
        print("connector opened: " + connection);
        if (sJob.equals("open"))
            {
            // The "open" job holds the connection for 300 ms; shutdown in connect then closes it.
            Thread.sleep(300);
            return;
            }
        if (sJob.equals("idle"))
            {
            // The connector sends nothing itself for six heartbeat intervals, for example 600 ms
            // when the interval is 100 ms. Only heartbeat traffic can then arrive, which the
            // received-message count shows.
            long cIdle = 6 * cInterval;
            Thread.sleep(cIdle);
            print("connector connection open after " + cIdle + " ms idle: " + connection.isOpen()
                + ", messages received (its pings' responses and the other end's pings): "
                + ((com.tangosol.coherence.component.net.extend.Connection) connection).getStatsReceived());
            return;
            }
        if (sJob.equals("shutdown"))
            {
            // await returns true if a closed or error event arrives within 10 seconds, and false
            // if the wait times out.
            print("connector waits for the acceptor to go: " + s_latchClosed.await(10, TimeUnit.SECONDS));
            return;
            }

        EchoProtocol.PrintingReceiver receiver = new EchoProtocol.PrintingReceiver("connector");
        // Message type 1 is cast to Note, 2 to EchoRequest and 3 to Freeze throughout this method.
        Channel channel = connection.openChannel(EchoProtocol.INSTANCE, "Echo", null, receiver, null);
        print("connector opened channel " + channel.getId() + " to receiver Echo");
        if (sJob.equals("channel"))
            {
            EchoProtocol.Note note = (EchoProtocol.Note) channel.createMessage(1);
            note.text = "hello one way";
            // send is one-way, while request blocks until the response arrives.
            channel.send(note);

            EchoProtocol.EchoRequest request = (EchoProtocol.EchoRequest) channel.createMessage(2);
            request.text = "ping-pong";
            print("connector response: " + channel.request(request));

            // The created channel becomes usable only when the acceptor accepts its URI. The URI
            // therefore travels in an "accept URI" note, which onNote handles on the acceptor's
            // side.
            URI uri = connection.createChannel(EchoProtocol.INSTANCE, null, receiver);
            print("connector created " + uri);
            note = (EchoProtocol.Note) channel.createMessage(1);
            note.text = "accept " + uri;
            channel.send(note);
            print("connector got a note on the accepted channel: " + s_latchNote.await(10, TimeUnit.SECONDS));
            }
        else if (sJob.equals("freeze"))
            {
            EchoProtocol.Freeze freeze = (EchoProtocol.Freeze) channel.createMessage(3);
            // The freeze lasts 20 heartbeat intervals, for example 2000 ms for a 100 ms interval.
            // That is longer than the heartbeat timeout should allow, so the connection is
            // expected to close first. The elapsed time is measured from just before the send.
            freeze.millis = 20 * cInterval;
            long ldtStart = System.currentTimeMillis();
            channel.send(freeze);
            print("connector sent a freeze of " + freeze.millis + " ms; closed by the ping timeout: "
                + s_latchClosed.await(10, TimeUnit.SECONDS) + " after " + (System.currentTimeMillis() - ldtStart)
                + " ms (ping interval " + cInterval + " ms, timeout " + cTimeout + " ms)");
            }
        else if (sJob.equals("close"))
            {
            // The channel is closed before the connection, and each step is followed by a 300 ms
            // pause so the other end's events can print before shutdown.
            channel.close();
            print("connector closed channel " + channel.getId() + ": open=" + channel.isOpen());
            Thread.sleep(300);
            connection.close();
            print("connector closed the connection: open=" + connection.isOpen());
            Thread.sleep(300);
            }
        else if (sJob.equals("timeout"))
            {
            EchoProtocol.EchoRequest request = (EchoProtocol.EchoRequest) channel.createMessage(2);
            request.text = "slow";
            // The echo is delayed three request timeouts, for example 1500 ms against a 500 ms
            // timeout, so the request is meant to outlive its timeout and fail into the catch.
            request.delayMillis = 3 * cRequest;
            long ldtStart = System.currentTimeMillis();
            try
                {
                print("connector response: " + channel.request(request));
                }
            catch (RuntimeException e)
                {
                print("connector request failed after " + (System.currentTimeMillis() - ldtStart) + " ms (request timeout "
                    + cRequest + " ms): " + describe(e));
                }
            }
        }

    /**
     * A note arrived at a PrintingReceiver: "accept URI" makes the acceptor accept that Channel
     * (on a thread of its own: accepting waits for the service thread that runs this) and send a
     * note over it; a note on the accepted Channel ends the connector's wait.
     */
    static void onNote(EchoProtocol.Note note)
        {
        if (note.text.startsWith("accept "))
            {
            final Connection connection = note.getChannel().getConnection();
            // "accept " is 7 characters long, so substring(7) is exactly the URI.
            final URI        uri        = URI.create(note.text.substring(7));
            new Thread(new Runnable()
                {
                public void run()
                    {
                    // s_receiver is set only in accept, so this relies on "accept" notes reaching
                    // only the acceptor process.
                    Channel channel = connection.acceptChannel(uri, null, s_receiver, null);
                    print("acceptor accepted " + uri + " as channel " + channel.getId());
                    EchoProtocol.Note reply = (EchoProtocol.Note) channel.createMessage(1);
                    reply.text = "hello over the accepted channel";
                    channel.send(reply);
                    }
                }).start();
            }
        else if (note.text.equals("hello over the accepted channel"))
            {
            s_latchNote.countDown();
            }
        }

    static String describe(Throwable e)
        {
        // For example, a RuntimeException caused by an IOException prints as the
        // RuntimeException's text, then " caused by ", then the IOException's text.
        return e + (e.getCause() == null ? "" : " caused by " + e.getCause());
        }

    /**
     * Synchronized so that each line is written and flushed whole, even when service threads print
     * at the same time. The flush makes the line visible at once to whatever reads this process's
     * output.
     */
    static synchronized void print(String s)
        {
        System.out.println(s);
        System.out.flush();
        }

    /**
     * This is the acceptor's receiver, which is also used for channels it accepts in onNote.
     */
    private static EchoProtocol.PrintingReceiver s_receiver;
    private static final CountDownLatch s_latchClosed = new CountDownLatch(1);
    /**
     * Released by the note that the acceptor sends over the accepted channel.
     */
    private static final CountDownLatch s_latchNote   = new CountDownLatch(1);
    }
