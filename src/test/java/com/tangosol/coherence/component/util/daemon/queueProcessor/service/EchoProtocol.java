/*
 * A version-1 Protocol whose own class is its MessageFactory, used on both ends of a Peer Channel.
 * createMessage maps type ids 0 to 3 to EchoResponse, Note, EchoRequest and Freeze, and each
 * message serializes its public fields in readExternal and writeExternal. PrintingReceiver prints
 * channel events and Notes through PeerProcess, then runs every delivered Message on the
 * delivering thread. That is where EchoRequest's delay and Freeze's sleep take effect.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.net.messaging.Channel;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;

import java.io.IOException;

/**
 * A caller's Protocol for the Peer tests: a one-way Note, an EchoRequest answered (after an
 * optional delay) with "echo: " + its text, and a Freeze that blocks the receiving Peer.
 */
public class EchoProtocol
        implements Protocol, Protocol.MessageFactory
    {
    /**
     * This one shared instance serves as the Protocol, as its MessageFactory, and as the value
     * PrintingReceiver.getProtocol returns.
     */
    public static final EchoProtocol INSTANCE = new EchoProtocol();

    public String getName()
        {
        return "Echo";
        }

    public int getCurrentVersion()
        {
        return 1;
        }

    public MessageFactory getMessageFactory(int nVersion)
        {
        // Only version 1 has a factory; any other version gets null.
        return nVersion == 1 ? this : null;
        }

    public Message createMessage(int nType)
        {
        switch (nType)
            {
            case 0: return new EchoResponse();
            case 1: return new Note();
            case 2: return new EchoRequest();
            case 3: return new Freeze();
            // A type id outside 0..3 throws rather than yielding a message, so both ends must
            // agree on this table.
            default: throw new IllegalArgumentException("no message type " + nType + " in Echo");
            }
        }

    /**
     * Type 0 is the reply type: EchoRequest.run fills in its result through ensureResponse.
     */
    public static class EchoResponse
            extends com.tangosol.coherence.component.net.extend.message.Response
        {
        public EchoResponse()
            {
            super(null, null, true);
            }

        public int getTypeId()
            {
            return 0;
            }
        }

    /**
     * A one-way text.
     */
    public static class Note
            extends com.tangosol.coherence.component.net.extend.Message
        {
        public String text;

        public Note()
            {
            super(null, null, true);
            }

        public int getTypeId()
            {
            return 1;
            }

        public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
                throws IOException
            {
            text = in.readUTF();
            }

        public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
                throws IOException
            {
            out.writeUTF(text);
            }
        }

    /**
     * Answered with "echo: " + text after delayMillis.
     */
    public static class EchoRequest
            extends com.tangosol.coherence.component.net.extend.message.Request
        {
        public String text;
        public long   delayMillis;

        public EchoRequest()
            {
            super(null, null, true);
            }

        public int getTypeId()
            {
            return 2;
            }

        /**
         * Runs on the receiving side. A positive delay sleeps before the result is set; zero or a
         * negative value answers at once.
         */
        public void run()
            {
            if (delayMillis > 0)
                {
                sleepQuietly(delayMillis);
                }
            // The answer is the request's text prefixed with "echo: ", so "ping-pong" comes back
            // as "echo: ping-pong".
            ensureResponse().setResult("echo: " + text);
            }

        public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
                throws IOException
            {
            // The Request base class reads its own fields first, including the id that
            // PeerCodecTest checks; readExternal and writeExternal must keep the same order or the
            // fields shift.
            super.readExternal(in);
            text        = in.readUTF();
            delayMillis = in.readLong();
            }

        public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
                throws IOException
            {
            super.writeExternal(out);
            out.writeUTF(text);
            out.writeLong(delayMillis);
            }
        }

    /**
     * Blocks the thread that runs it (the receiving Peer's service thread) for millis.
     */
    public static class Freeze
            extends com.tangosol.coherence.component.net.extend.Message
        {
        public long millis;

        public Freeze()
            {
            super(null, null, true);
            }

        public int getTypeId()
            {
            return 3;
            }

        public void run()
            {
            // Sleeps on whatever thread runs the message; for PrintingReceiver, that is the thread
            // that delivered it.
            sleepQuietly(millis);
            }

        public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
                throws IOException
            {
            millis = in.readLong();
            }

        public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
                throws IOException
            {
            out.writeLong(millis);
            }
        }

    /**
     * A Receiver that prints what happens on its Channels (with a prefix) and runs the Messages.
     */
    public static class PrintingReceiver
            implements Channel.Receiver
        {
        public PrintingReceiver(String sPrefix)
            {
            m_sPrefix = sPrefix;
            }

        public String getName()
            {
            return "Echo";
            }

        public Protocol getProtocol()
            {
            return INSTANCE;
            }

        public void registerChannel(Channel channel)
            {
            PeerProcess.print(m_sPrefix + " channel opened: " + channel.getId());
            }

        public void onMessage(Message message)
            {
            if (message instanceof Note)
                {
                PeerProcess.print(m_sPrefix + " received on channel " + message.getChannel().getId() + ": " + ((Note) message).text);
                // PeerProcess.onNote is called before run, so the process sees each Note it
                // receives.
                PeerProcess.onNote((Note) message);
                }
            // Every message, Note or not, runs here, so a request's reply is produced on the
            // receiver's delivering thread.
            message.run();
            }

        public void unregisterChannel(Channel channel)
            {
            PeerProcess.print(m_sPrefix + " channel closed: " + channel.getId());
            }

        private final String m_sPrefix;
        }

    /**
     * Restores the interrupt flag instead of throwing, so an interrupted sleep returns early and
     * the thread's later code can still see the interrupt.
     */
    static void sleepQuietly(long cMillis)
        {
        try
            {
            Thread.sleep(cMillis);
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            }
        }
    }
