package com.tangosol.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helpers over java.net addresses and interfaces.
 */
public abstract class InetAddressHelper
    {
    /**
    * Return the address as text: the IP address only, without the host name.
    */
    public static String toString(InetAddress addr)
        {
        return addr == null ? "null" : addr.getHostAddress();
        }

    /**
    * Return true if the address is a loopback address (127.x.x.x or ::1).
    */
    public static boolean isLoopbackAddress(InetAddress addr)
        {
        return addr != null && addr.isLoopbackAddress();
        }

    /**
    * Return the address of the local host.
    */
    public static InetAddress getLocalHost()
            throws UnknownHostException
        {
        return InetAddress.getLocalHost();
        }

    /**
    * Return the MTU of the local interface that holds the address, or 0 if unknown.
    */
    public static int getLocalMTU(InetAddress addr)
        {
        try
            {
            NetworkInterface ni = addr == null ? null : NetworkInterface.getByInetAddress(addr);
            // A negative MTU is reported as unknown, the same as no interface.
            return ni == null ? 0 : Math.max(0, ni.getMTU());
            }
        catch (SocketException e)
            {
            return 0;
            }
        }

    /**
    * Return all addresses of all local interfaces.
    */
    public static List getAllLocalAddresses()
        {
        List list = new ArrayList();
        try
            {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                {
                list.addAll(Collections.list(ni.getInetAddresses()));
                }
            }
        catch (SocketException e)
            {
            // no interfaces visible: the list stays empty
            }
        return list;
        }

    /**
    * Return the address as a number: the 32 bits of an IPv4 address (or of an IPv4 address
    * held in an IPv6 one), else the low 64 bits.
    */
    public static long toLong(InetAddress addr)
        {
        byte[] ab = addr.getAddress();
        int    of = ab.length == 16 && isIPv4Embedded(ab) ? 12 : Math.max(0, ab.length - 8);
        long   l  = 0L;
        for (int i = of; i < ab.length; i++)
            {
            // Masking stops a negative byte from sign-extending over the bits already shifted in.
            l = (l << 8) | (ab[i] & 0xFF);
            }
        return l;
        }

    /**
    * Return true if the two raw addresses are the same address, an IPv4 address being the same
    * as the IPv6 address that holds it (compatible ::a.b.c.d or mapped ::ffff:a.b.c.d).
    */
    public static boolean virtuallyEqual(byte[] abAddr1, byte[] abAddr2)
        {
        if (Arrays.equals(abAddr1, abAddr2))
            {
            return true;
            }
        // Two unequal addresses of the same length leave one of these null and so compare unequal.
        byte[] ab4  = abAddr1.length == 4 ? abAddr1 : abAddr2.length == 4 ? abAddr2 : null;
        byte[] ab16 = abAddr1.length == 16 ? abAddr1 : abAddr2.length == 16 ? abAddr2 : null;
        return ab4 != null && ab16 != null && isIPv4Embedded(ab16)
            && Arrays.equals(ab4, Arrays.copyOfRange(ab16, 12, 16));
        }

    private static boolean isIPv4Embedded(byte[] ab16)
        {
        for (int i = 0; i < 10; i++)
            {
            if (ab16[i] != 0)
                {
                return false;
                }
            }
        // Bytes 10 and 11 both 0 is the compatible form, both 0xFF the mapped form; anything else
        // is a plain IPv6 address.
        return (ab16[10] == 0 && ab16[11] == 0) || (ab16[10] == (byte) 0xFF && ab16[11] == (byte) 0xFF);
        }
    }
