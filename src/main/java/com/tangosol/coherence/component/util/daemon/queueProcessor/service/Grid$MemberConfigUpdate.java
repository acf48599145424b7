package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Tells the other service members about a change of the sender's member configuration map (one
 * key put or removed); also holds the wire form of configuration values and maps.
 */
public class Grid$MemberConfigUpdate
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property Key
     *
     * The changed key.
     */
    private Object __m_Key;
    
    /**
     * Property Value
     *
     * The new value (null when removed).
     */
    private Object __m_Value;
    
    /**
     * Property Remove
     *
     * Whether the key was removed.
     */
    private boolean __m_Remove;
    
    // Default constructor
    public Grid$MemberConfigUpdate()
        {
        // Builds an unnamed component with no parent and runs __init.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$MemberConfigUpdate(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass gets false so that initialization runs only once, here, and only when
        // fInit is true.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // property initialization
        try
            {
            // Type 6 identifies this message on the wire and must stay distinct from the other
            // message types of the service.
            setMessageType(6);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "Key"
    public Object getKey()
        {
        return __m_Key;
        }

    // Accessor for the property "Key"
    public void setKey(Object oKey)
        {
        __m_Key = oKey;
        }

    // Accessor for the property "Value"
    public Object getValue()
        {
        return __m_Value;
        }

    // Accessor for the property "Value"
    public void setValue(Object oValue)
        {
        __m_Value = oValue;
        }

    // Accessor for the property "Remove"
    public boolean isRemove()
        {
        return __m_Remove;
        }

    // Accessor for the property "Remove"
    public void setRemove(boolean fRemove)
        {
        __m_Remove = fRemove;
        }

    // Declared at the super level
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        
        // The fields are read in the order write puts them: key, remove flag, value. Changing one
        // side alone misaligns every field after it.
        setKey(readValue(input));
        setRemove(input.readBoolean());
        setValue(readValue(input));
        }

    // Declared at the super level
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        
        // The order must match read: key, remove flag, value.
        writeValue(output, getKey());
        output.writeBoolean(isRemove());
        writeValue(output, getValue());
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        Member           member    = getFromMember();
        ServiceMemberSet setMember = ((Grid) getService()).getServiceMemberSet();
        // An update is applied only for a sender that is still in the service member set. An
        // update from a null sender, or one that arrives after the sender left, is dropped.
        if (member != null && setMember.contains(member))
            {
            Map map = setMember.ensureMemberConfigMap(member.getId());
            // Removing an absent key does nothing, and a put replaces any earlier value, so
            // applying the same update twice gives the same map.
            if (isRemove())
                {
                map.remove(getKey());
                }
            else
                {
                map.put(getKey(), getValue());
                }
            }
        }

    /**
     * Write a configuration value: null, String, Character, Integer, Long, Boolean, an
     * XmlElement (as its XML text) or any Serializable object.
     */
    public static void writeValue(DataOutput out, Object o)
            throws IOException
        {
        // Each value starts with one tag byte, 0 to 7, which readValue switches on. A tag added or
        // renumbered here must change there too.
        if (o == null)
            {
            out.writeByte(0);
            }
        else if (o instanceof String)
            {
            out.writeByte(1);
            // Strings go as length-prefixed UTF-8 bytes rather than writeUTF, so writeUTF's
            // 65535-byte limit does not apply. For example, "héllo" is written as length 6
            // followed by 6 bytes.
            writeBytes(out, ((String) o).getBytes("UTF-8"));
            }
        else if (o instanceof Character)
            {
            out.writeByte(2);
            out.writeChar(((Character) o).charValue());
            }
        else if (o instanceof Integer)
            {
            out.writeByte(3);
            out.writeInt(((Integer) o).intValue());
            }
        else if (o instanceof Long)
            {
            out.writeByte(4);
            out.writeLong(((Long) o).longValue());
            }
        else if (o instanceof Boolean)
            {
            out.writeByte(5);
            out.writeBoolean(((Boolean) o).booleanValue());
            }
        else if (o instanceof com.tangosol.run.xml.XmlElement)
            {
            // An XmlElement travels as its XML text and is parsed again on the reader, so the
            // reader gets an equal tree, not the same implementation class.
            out.writeByte(6);
            writeBytes(out, o.toString().getBytes("UTF-8"));
            }
        else
            {
            // Any other value goes through Java serialization. A value that is not Serializable
            // makes writeObject throw NotSerializableException, which fails the whole write.
            java.io.ByteArrayOutputStream streamRaw = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream    streamObj = new java.io.ObjectOutputStream(streamRaw);
            streamObj.writeObject(o);
            // Closing flushes the object stream before its bytes are taken.
            streamObj.close();
        
            out.writeByte(7);
            writeBytes(out, streamRaw.toByteArray());
            }
        }

    /**
     * Read a value written by writeValue.
     */
    public static Object readValue(DataInput in)
            throws IOException
        {
        // The tag is a signed byte. Any value outside 0 to 7, including a negative one, reaches
        // default and throws.
        int nType = in.readByte();
        switch (nType)
            {
            case 0:
                return null;
            case 1:
                return new String(readBytes(in), "UTF-8");
            case 2:
                return Character.valueOf(in.readChar());
            case 3:
                return Integer.valueOf(in.readInt());
            case 4:
                return Long.valueOf(in.readLong());
            case 5:
                return Boolean.valueOf(in.readBoolean());
            case 6:
                try
                    {
                    return new com.tangosol.run.xml.SimpleParser().parseXml(
                        new java.io.ByteArrayInputStream(readBytes(in)));
                    }
                catch (Exception e)
                    {
                    // Parse errors become IOException, so callers handle one exception type for
                    // every unreadable value.
                    throw new IOException("unreadable XML configuration value", e);
                    }
            case 7:
                try
                    {
                    java.io.ObjectInputStream stream = new java.io.ObjectInputStream(
                        new java.io.ByteArrayInputStream(readBytes(in)));
                    // The filter is set before readObject, so every class in the serialized graph
                    // goes through checkClass.
                    stream.setObjectInputFilter(Grid$MemberConfigUpdate::checkClass);
                    return stream.readObject();
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new IOException(e);
                    }
            default:
                throw new IOException("unknown configuration value type " + nType);
            }
        }

    /**
     * Write the entries of the map (an empty map for null).
     */
    public static void writeMap(DataOutput out, Map map)
            throws IOException
        {
        // A null map is written as count 0, so readMap returns an empty map and never null.
        // Copying the entries first keeps the count equal to the number of entries written.
        Object[] aoEntry = map == null ? new Object[0] : map.entrySet().toArray();
        ExternalizableHelper.writeInt(out, aoEntry.length);
        for (int i = 0; i < aoEntry.length; i++)
            {
            Map.Entry entry = (Map.Entry) aoEntry[i];
            writeValue(out, entry.getKey());
            writeValue(out, entry.getValue());
            }
        }

    /**
     * Read the entries written by writeMap into a new map.
     */
    public static Map readMap(DataInput in)
            throws IOException
        {
        Map map = new java.util.HashMap();
        // Each key is read before its value, matching writeMap. When a key repeats, the later
        // value wins.
        for (int i = 0, c = ExternalizableHelper.readInt(in); i < c; i++)
            {
            Object oKey = readValue(in);
            map.put(oKey, readValue(in));
            }
        return map;
        }

    /**
     * Decide whether a class may be read as a configuration value: the JVM-wide
     * serial filter decides first; otherwise only platform classes are allowed.
     */
    private static java.io.ObjectInputFilter.Status checkClass(java.io.ObjectInputFilter.FilterInfo info)
        {
        // A JVM-wide filter, if set, decides first. Its ALLOWED or REJECTED is final; only
        // UNDECIDED, or no filter at all, falls through to the check below.
        java.io.ObjectInputFilter filterJvm = java.io.ObjectInputFilter.Config.getSerialFilter();
        java.io.ObjectInputFilter.Status status = filterJvm == null
                ? java.io.ObjectInputFilter.Status.UNDECIDED : filterJvm.checkInput(info);
        if (status != java.io.ObjectInputFilter.Status.UNDECIDED)
            {
            return status;
            }
        Class clz = info.serialClass();
        // Arrays are judged by their innermost component type. For example, String[][] is judged
        // as String.
        while (clz != null && clz.isArray())
            {
            clz = clz.getComponentType();
            }
        // A null class is allowed; that is the callback that checks only depth or reference
        // counts. Primitives are allowed too. Otherwise only classes from the bootstrap loader,
        // whose getClassLoader() is null, are allowed.
        return clz == null || clz.isPrimitive() || clz.getClassLoader() == null
                ? java.io.ObjectInputFilter.Status.ALLOWED : java.io.ObjectInputFilter.Status.REJECTED;
        }

    private static void writeBytes(DataOutput out, byte[] ab)
            throws IOException
        {
        // The length prefix uses ExternalizableHelper's int format, which readBytes must read
        // back.
        ExternalizableHelper.writeInt(out, ab.length);
        out.write(ab);
        }

    private static byte[] readBytes(DataInput in)
            throws IOException
        {
        // The array size comes from the stream. readFully throws EOFException if fewer bytes
        // follow.
        byte[] ab = new byte[ExternalizableHelper.readInt(in)];
        in.readFully(ab);
        return ab;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$MemberConfigUpdate".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // A lookup failure becomes NoClassDefFoundError, an unchecked Error, so callers need
            // no checked handling.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
