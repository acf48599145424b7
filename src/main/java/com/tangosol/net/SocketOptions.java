/*
 * Holds socket option values in a map keyed by the java.net.SocketOptions ids and checks each
 * value before storing it. load reads a configuration element into a new instance, while setOption
 * and copyOptions add to an existing one. Every store except a removal goes through put, which
 * accepts only seven ids and the value type each of them needs.
 */
package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;

import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A set of socket options, read from a socket-options element, for the sockets a component opens.
 */
public class SocketOptions
        implements java.net.SocketOptions
    {
    /**
    * Read the options of a socket-options element: reuse-address, receive-buffer-size,
    * send-buffer-size (bytes), timeout and linger-timeout (milliseconds and seconds; a negative
    * linger turns lingering off), keep-alive-enabled and tcp-delay-enabled (false sets
    * TCP_NODELAY). Absent elements leave the socket's own defaults.
    *
    * @throws IllegalArgumentException if a value does not parse
    */
    public static SocketOptions load(XmlElement xml)
        {
        SocketOptions options = new SocketOptions();
        // Each child element is one option; a repeated element overwrites the value an earlier one
        // stored.
        for (Iterator iter = xml.getElementList().iterator(); iter.hasNext(); )
            {
            XmlElement xmlOpt = (XmlElement) iter.next();
            String     sName  = xmlOpt.getName();
            String     sValue = xmlOpt.getString();
            try
                {
                switch (sName)
                    {
                    case "reuse-address":
                        options.put(SO_REUSEADDR, Boolean.valueOf(parseBoolean(sValue)));
                        break;
                    case "receive-buffer-size":
                        // Non-numeric text fails in Integer.valueOf, and a negative size passes
                        // parsing but is rejected by put.
                        options.put(SO_RCVBUF, Integer.valueOf(sValue));
                        break;
                    case "send-buffer-size":
                        options.put(SO_SNDBUF, Integer.valueOf(sValue));
                        break;
                    case "timeout":
                        options.put(SO_TIMEOUT, Integer.valueOf(sValue));
                        break;
                    case "linger-timeout":
                        {
                        int cSecs = Integer.parseInt(sValue);
                        // A negative linger becomes Boolean.FALSE, the one non-Integer value put
                        // accepts for SO_LINGER: -1 stores FALSE, 5 stores the Integer 5.
                        options.put(SO_LINGER, cSecs < 0 ? (Object) Boolean.FALSE : Integer.valueOf(cSecs));
                        break;
                        }
                    case "keep-alive-enabled":
                        options.put(SO_KEEPALIVE, Boolean.valueOf(parseBoolean(sValue)));
                        break;
                    case "tcp-delay-enabled":
                        // The element names the inverse of TCP_NODELAY, so true stores false and
                        // false stores true.
                        options.put(TCP_NODELAY, Boolean.valueOf(!parseBoolean(sValue)));
                        break;
                    default:
                        // Thrown inside the try, so it is rewrapped below with the element's name
                        // and text.
                        throw new IllegalArgumentException("unknown socket option");
                    }
                }
            catch (RuntimeException e)
                {
                // Any runtime failure of one element, from parsing or from put, becomes a single
                // IllegalArgumentException that quotes the element, and the load stops at the
                // first bad option.
                throw new IllegalArgumentException("Invalid socket option <" + sName + ">"
                    + sValue + "</" + sName + ">: " + e.getMessage());
                }
            }
        return options;
        }

    /**
     * Stricter than Boolean.parseBoolean: only true or false, in any case, is accepted, so "yes"
     * throws instead of reading as false.
     */
    private static boolean parseBoolean(String s)
        {
        if (s.equalsIgnoreCase("true"))
            {
            return true;
            }
        if (s.equalsIgnoreCase("false"))
            {
            return false;
            }
        throw new IllegalArgumentException("not a boolean");
        }

    /**
    * Set an option (one of the java.net.SocketOptions ids); a null value removes it.
    */
    public void setOption(int nOptId, Object oValue)
            throws SocketException
        {
        if (oValue == null)
            {
            m_mapOptions.remove(Integer.valueOf(nOptId));
            }
        else
            {
            try
                {
                // Validation failures of put are turned into the SocketException that the
                // java.net.SocketOptions methods declare.
                put(nOptId, oValue);
                }
            catch (IllegalArgumentException e)
                {
                throw new SocketException(e.getMessage());
                }
            }
        }

    /**
    * Return the value of the option, or null if it is not set.
    */
    public Object getOption(int nOptId)
            throws SocketException
        {
        // Any id that is unset, including ids put would reject, gives null rather than an
        // exception.
        return m_mapOptions.get(Integer.valueOf(nOptId));
        }

    /**
    * Copy every option set in the given options into these (a null source copies nothing).
    */
    public void copyOptions(java.net.SocketOptions options)
            throws SocketException
        {
        if (options instanceof SocketOptions)
            {
            // Values from another instance were already checked by its put, so they are copied
            // directly; options set here but not there are kept.
            m_mapOptions.putAll(((SocketOptions) options).m_mapOptions);
            }
        else if (options != null)
            {
            // These are the ids put accepts; each non-null value is stored through put, so a value
            // it rejects raises IllegalArgumentException rather than SocketException.
            int[] anId = {TCP_NODELAY, SO_REUSEADDR, SO_LINGER, SO_TIMEOUT, SO_SNDBUF, SO_RCVBUF, SO_KEEPALIVE};
            for (int i = 0; i < anId.length; i++)
                {
                Object oValue = options.getOption(anId[i]);
                if (oValue != null)
                    {
                    put(anId[i], oValue);
                    }
                }
            }
        }

    private void put(int nOptId, Object oValue)
        {
        // SO_LINGER takes any Integer but, of the Booleans, only FALSE; the size and timeout
        // options reject negatives, so Integer -1 for SO_RCVBUF throws, and any other id throws.
        switch (nOptId)
            {
            case TCP_NODELAY:
            case SO_REUSEADDR:
            case SO_KEEPALIVE:
                if (!(oValue instanceof Boolean))
                    {
                    throw new IllegalArgumentException("option " + nOptId + " takes a Boolean");
                    }
                break;
            case SO_TIMEOUT:
            case SO_SNDBUF:
            case SO_RCVBUF:
                if (!(oValue instanceof Integer) || ((Integer) oValue).intValue() < 0)
                    {
                    throw new IllegalArgumentException("option " + nOptId + " takes an Integer >= 0");
                    }
                break;
            case SO_LINGER:
                if (!(oValue instanceof Integer || Boolean.FALSE.equals(oValue)))
                    {
                    throw new IllegalArgumentException("SO_LINGER takes an Integer or Boolean.FALSE");
                    }
                break;
            default:
                throw new IllegalArgumentException("Unsupported socket option " + nOptId);
            }
        // Reached only after the value has passed its check.
        m_mapOptions.put(Integer.valueOf(nOptId), oValue);
        }

    public String toString()
        {
        // The TreeMap lists the options in ascending id order.
        return "SocketOptions" + m_mapOptions;
        }

    /**
     * Option id (Integer) to its checked value, sorted so toString is stable.
     */
    private final Map m_mapOptions = new TreeMap();
    }
