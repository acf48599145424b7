/*
 * Checks three layers of the Peer's messaging in isolation. Codec encodes and decodes an
 * EchoProtocol request through a Channel. TcpPeer$SocketConnection writes and reads
 * length-prefixed frames on a byte stream. Peer$MessageFactory separates reserved negative type
 * ids from ordinary ones. The last test starts a ConnectingPeer with no transport, showing that
 * reserved messages are handled inside the Peer while any other message needs a connection.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Codec;
import com.tangosol.io.ByteArrayWriteBuffer;
import com.tangosol.io.ReadBuffer;
import com.tangosol.net.messaging.ConnectionException;
import com.tangosol.net.messaging.Message;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Codec's framing of a Message, the frames on a socket stream, and the reserved types of
 * the Peer's MessageFactory.
 */
public class PeerCodecTest
    {
    @Test
    public void codecWritesTheTypeIdThenTheMessageAndReadsItBack()
            throws Exception
        {
        Channel channel = new Channel();
        // The channel's factory decides which class decode builds for a type id, so it is set
        // before the channel creates or decodes any message.
        channel.setMessageFactory(EchoProtocol.INSTANCE);

        EchoProtocol.EchoRequest request = (EchoProtocol.EchoRequest) channel.createMessage(2);
        request.setId(7L);
        request.text        = "abc";
        request.delayMillis = 5L;

        ByteArrayWriteBuffer buffer = new ByteArrayWriteBuffer(64);
        new Codec().encode(channel, request, buffer.getBufferOutput());

        ReadBuffer.BufferInput in = new com.tangosol.io.ByteArrayReadBuffer(buffer.toByteArray()).getBufferInput();
        // The encoded bytes start with the type id as a packed int; 2 is EchoRequest in
        // EchoProtocol.
        assertEquals(2, in.readPackedInt());

        // A fresh reader over the same bytes is used because the first one has already consumed
        // the type id.
        Message message = new Codec().decode(channel, new com.tangosol.io.ByteArrayReadBuffer(buffer.toByteArray()).getBufferInput());
        EchoProtocol.EchoRequest copy = (EchoProtocol.EchoRequest) message;
        assertSame(channel, copy.getChannel());
        assertEquals(7L, copy.getId());
        assertEquals("abc", copy.text);
        assertEquals(5L, copy.delayMillis);
        }

    @Test
    public void framesCarryEachBufferWhole()
            throws Exception
        {
        ByteArrayWriteBuffer one = new ByteArrayWriteBuffer(8);
        one.getBufferOutput().write(new byte[] {1, 2, 3});
        ByteArrayWriteBuffer two = new ByteArrayWriteBuffer(8);
        two.getBufferOutput().write(new byte[] {4, 5});

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream      out    = new DataOutputStream(stream);
        TcpPeer$SocketConnection.writeFrame(out, one);
        TcpPeer$SocketConnection.writeFrame(out, two);
        byte[] ab = stream.toByteArray();
        // Each frame is a 4-byte length followed by the buffer, so buffers of 3 and 2 bytes give 4
        // + 3 + 4 + 2 = 13 bytes.
        assertEquals(4 + 3 + 4 + 2, ab.length);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ab));
        assertArrayEquals(new byte[] {1, 2, 3}, TcpPeer$SocketConnection.readFrame(in).toByteArray());
        assertArrayEquals(new byte[] {4, 5}, TcpPeer$SocketConnection.readFrame(in).toByteArray());
        // A clean end of stream between frames yields null, not an exception.
        assertNull(TcpPeer$SocketConnection.readFrame(in));

        in = new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(ab, ab.length - 1)));
        TcpPeer$SocketConnection.readFrame(in);
        try
            {
            TcpPeer$SocketConnection.readFrame(in);
            fail("a cut frame was read");
            }
        catch (EOFException e)
            {
            }
        }

    @Test
    public void internalMessagesHaveReservedTypes()
        {
        Peer$MessageFactory factory = new Peer$MessageFactory();
        Class[] aclzInternal = {Peer$MessageFactory$NotifyStartup.class, Peer$MessageFactory$NotifyShutdown.class,
            Peer$MessageFactory$EncodedMessage.class, Peer$MessageFactory$OpenConnection.class,
            Peer$MessageFactory$OpenChannel.class, Peer$MessageFactory$AcceptChannel.class,
            Peer$MessageFactory$CreateChannel.class, Peer$MessageFactory$CloseChannel.class,
            Peer$MessageFactory$CloseConnection.class};
        // Ids -9 to -1 must each produce one of the nine internal classes, with getTypeId equal to
        // the id requested.
        for (int nType = -9; nType < 0; nType++)
            {
            Message message = factory.createMessage(nType);
            assertEquals(nType, message.getTypeId());
            assertTrue(message.getClass().getName(), Arrays.asList(aclzInternal).contains(message.getClass()));
            }
        // Ids 0 to 7 give ordinary messages, none of them internal, and id 8 lies outside the
        // factory's range and must throw.
        for (int nType = 0; nType <= 7; nType++)
            {
            assertTrue(!Arrays.asList(aclzInternal).contains(factory.createMessage(nType).getClass()));
            }
        try
            {
            factory.createMessage(8);
            fail("made a message of an unknown type");
            }
        catch (IllegalArgumentException e)
            {
            }
        }

    @Test
    public void reservedTypesStayInThePeerAndOthersLeaveIt()
            throws Exception
        {
        ConnectingPeer peer = new ConnectingPeer();
        try
            {
            // start() returns once the reserved NotifyStartup, sent over the Peer's own Channel,
            // ran on the service thread: it was not encoded for a transport (there is none)
            peer.start();
            assertEquals(Peer.SERVICE_STARTED, peer.getServiceState());

            Channel channel0 = peer.get_Channel();
            try
                {
                // PingRequest is not a reserved type, so send has to hand it to a transport; with
                // none, it fails with a ConnectionException whose text starts as checked.
                channel0.send(channel0.createMessage(Peer$MessageFactory$PingRequest.TYPE_ID));
                fail("a non-reserved message stayed in the Peer");
                }
            catch (ConnectionException e)
                {
                assertTrue(e.getMessage(), e.getMessage().startsWith("no transport to send on"));
                }
            }
        finally
            {
            peer.stop();
            // Waits up to 10 seconds for the service thread to end, so the Peer does not keep
            // running into other tests.
            peer.getThread().join(10000L);
            }
        }
    }
