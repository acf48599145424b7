/*
 * Reads and writes values as compact byte streams: ints and longs in a variable-length packed
 * form, objects behind a one-byte type tag, and maps and collections as a packed count followed by
 * tagged elements. Strings and byte arrays are length-prefixed through writeBytes and readBytes,
 * so each read must be called in the same order as its matching write. A second group handles
 * decorated binaries, which put a table of id-keyed byte blocks in front of a value.
 * getDecorations parses that table into a sorted map and toDecorated rebuilds it, while fromBinary
 * strips the table before deserializing.
 */
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.Serializer;
import com.tangosol.io.WrapperDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers that read and write values in a compact form.
 */
public class ExternalizableHelper
        extends Base
    {
    /**
    * Write an int packed: the first byte holds a continuation bit (0x80), the sign (0x40) and six
    * bits; each further byte a continuation bit and seven bits, least significant first.
    */
    public static void writeInt(DataOutput out, int n)
            throws IOException
        {
        // A negative value is stored as its complement with the sign bit 0x40 set, so small
        // magnitudes of either sign stay short: -1 becomes 0 and is written as the single byte
        // 0x40.
        int b = 0;
        if (n < 0)
            {
            b = 0x40;
            n = ~n;
            }
        b |= (byte) (n & 0x3F);
        // The shift is unsigned, so the loop ends once the remaining bits are zero. For n = 100, b
        // is 36 and 1 remains, so the bytes written are 0xA4 (36 with the continuation bit) and
        // then 0x01.
        n >>>= 6;
        while (n != 0)
            {
            // A byte is written only once it is known that more bits follow, which is why its
            // continuation bit can be set.
            out.writeByte(b | 0x80);
            b = n & 0x7F;
            n >>>= 7;
            }
        out.writeByte(b);
        }

    /**
    * Read an int written by writeInt.
    */
    public static int readInt(DataInput in)
            throws IOException
        {
        int     b     = in.readUnsignedByte();
        int     n     = b & 0x3F;
        boolean fNeg  = (b & 0x40) != 0;
        int     cBits = 6;
        while ((b & 0x80) != 0)
            {
            // The first byte gives 6 bits and four more bytes bring that to 34, covering all 32
            // bits. A continuation bit after that throws, so at most five bytes are read.
            if (cBits > 31)
                {
                throw new IOException("packed int too long");
                }
            b = in.readUnsignedByte();
            // Each further byte adds seven bits above those already read: for 0xA4 0x01 this gives
            // 36 | (1 << 6) = 100.
            n |= (b & 0x7F) << cBits;
            cBits += 7;
            }
        // Taking the complement again undoes the step writeInt applied to negative values.
        return fNeg ? ~n : n;
        }
    
    /**
    * Write a long packed like writeInt.
    */
    public static void writeLong(DataOutput out, long l)
            throws IOException
        {
        int b = 0;
        if (l < 0)
            {
            b = 0x40;
            l = ~l;
            }
        // The layout matches writeInt, but with a 64-bit value. The shift below is unsigned, so
        // the loop ends once no bits remain.
        b |= (byte) (l & 0x3F);
        l >>>= 6;
        while (l != 0)
            {
            out.writeByte(b | 0x80);
            b = (int) (l & 0x7F);
            l >>>= 7;
            }
        out.writeByte(b);
        }

    /**
    * Read a long written by writeLong.
    */
    public static long readLong(DataInput in)
            throws IOException
        {
        int     b     = in.readUnsignedByte();
        long    l     = b & 0x3F;
        boolean fNeg  = (b & 0x40) != 0;
        int     cBits = 6;
        while ((b & 0x80) != 0)
            {
            // Six bits plus nine further bytes make 69 bits, which covers 64, so at most ten bytes
            // are read before a continuation bit throws.
            if (cBits > 63)
                {
                throw new IOException("packed long too long");
                }
            b = in.readUnsignedByte();
            // The cast to long comes before the shift, since shifting an int by 32 or more would
            // wrap instead of reaching the high bits.
            l |= (long) (b & 0x7F) << cBits;
            cBits += 7;
            }
        return fNeg ? ~l : l;
        }

    /**
    * Write an object with a type tag: null, String, Integer, Long, Double, Boolean, Binary,
    * byte[] and ExternalizableLite in their own form, anything else by Java serialization.
    */
    public static void writeObject(DataOutput out, Object o)
            throws IOException
        {
        // The tag is written first and readObject's switch dispatches on it, so each branch here
        // must match a case there.
        if (o == null)
            {
            out.writeByte(T_NULL);
            }
        else if (o instanceof String)
            {
            out.writeByte(T_STRING);
            // Strings are written as UTF-8 bytes with a packed length, not with
            // DataOutput.writeUTF.
            writeBytes(out, ((String) o).getBytes(StandardCharsets.UTF_8));
            }
        else if (o instanceof Integer)
            {
            out.writeByte(T_INT);
            writeInt(out, ((Integer) o).intValue());
            }
        else if (o instanceof Long)
            {
            out.writeByte(T_LONG);
            writeLong(out, ((Long) o).longValue());
            }
        else if (o instanceof Double)
            {
            out.writeByte(T_DOUBLE);
            out.writeDouble(((Double) o).doubleValue());
            }
        else if (o instanceof Boolean)
            {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean(((Boolean) o).booleanValue());
            }
        else if (o instanceof Binary)
            {
            out.writeByte(T_BINARY);
            writeBytes(out, ((Binary) o).toByteArray());
            }
        else if (o instanceof byte[])
            {
            out.writeByte(T_BYTES);
            writeBytes(out, (byte[]) o);
            }
        else if (o instanceof ExternalizableLite)
            {
            out.writeByte(T_LITE);
            writeExternalizableLite(out, (ExternalizableLite) o);
            }
        else
            {
            out.writeByte(T_SERIAL);
            // The object is serialized into its own buffer first, so that its length can be
            // written ahead of the bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream    streamObj = new ObjectOutputStream(stream);
            streamObj.writeObject(o);
            streamObj.close();
            writeBytes(out, stream.toByteArray());
            }
        }

    /**
    * Read an object written by writeObject, loading classes through the context class loader.
    */
    public static Object readObject(DataInput in)
            throws IOException
        {
        return readObject(in, null);
        }

    /**
    * Read an object written by writeObject, loading classes through the loader (the context
    * class loader for null).
    */
    public static Object readObject(DataInput in, ClassLoader loader)
            throws IOException
        {
        // One unsigned tag byte is read. Any tag without a case below raises IOException.
        int nType = in.readUnsignedByte();
        switch (nType)
            {
            case T_NULL:
                return null;
            case T_STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case T_INT:
                return Integer.valueOf(readInt(in));
            case T_LONG:
                return Long.valueOf(readLong(in));
            case T_DOUBLE:
                return Double.valueOf(in.readDouble());
            case T_BOOLEAN:
                return Boolean.valueOf(in.readBoolean());
            case T_BINARY:
                return new Binary(readBytes(in));
            case T_BYTES:
                return readBytes(in);
            case T_LITE:
                return readExternalizableLite(in, loader);
            case T_SERIAL:
                try
                    {
                    // The length-prefixed bytes are read out whole and then deserialized, with
                    // classes looked up through the given loader.
                    return getObjectInput(new DataInputStream(new ByteArrayInputStream(readBytes(in))), loader).readObject();
                    }
                catch (ClassNotFoundException e)
                    {
                    // ClassNotFoundException is wrapped, so callers deal only with IOException.
                    throw new IOException("reading a serialized object: " + e, e);
                    }
            default:
                throw new IOException("unknown type tag " + nType);
            }
        }

    /**
    * Write the class name and then the object's own state.
    */
    public static void writeExternalizableLite(DataOutput out, ExternalizableLite o)
            throws IOException
        {
        // The class name is written first, so the reader can construct the class before the object
        // reads its own fields.
        writeBytes(out, o.getClass().getName().getBytes(StandardCharsets.UTF_8));
        o.writeExternal(out);
        }

    public static ExternalizableLite readExternalizableLite(DataInput in)
            throws IOException
        {
        return readExternalizableLite(in, null);
        }

    /**
    * Make the class (public no-argument constructor) and let it read its state.
    */
    public static ExternalizableLite readExternalizableLite(DataInput in, ClassLoader loader)
            throws IOException
        {
        String sClass = new String(readBytes(in), StandardCharsets.UTF_8);
        ExternalizableLite o;
        try
            {
            // Passing false to Class.forName loads the class without initializing it. The
            // assignability check runs before any instance is made.
            Class clz = Class.forName(sClass, false, loader == null ? getContextClassLoader() : loader);
            if (!ExternalizableLite.class.isAssignableFrom(clz))
                {
                throw new IOException(sClass + " is not ExternalizableLite");
                }
            // The no-argument constructor is looked up among all declared constructors and made
            // accessible, so it need not be public.
            java.lang.reflect.Constructor ctor = clz.getDeclaredConstructor();
            ctor.setAccessible(true);
            o = (ExternalizableLite) ctor.newInstance();
            }
        catch (ReflectiveOperationException e)
            {
            // Reflection failures, such as an unknown class, no no-argument constructor or a
            // constructor that throws, become an IOException naming the class.
            throw new IOException("making " + sClass + ": " + e, e);
            }
        o.readExternal(in);
        return o;
        }

    /**
    * Write the size and then each key and value.
    */
    public static void writeMap(DataOutput out, Map map)
            throws IOException
        {
        // Taking the entries into an array first means the count written is the length of the
        // array whose entries follow.
        Object[] aEntry = map.entrySet().toArray();
        writeInt(out, aEntry.length);
        for (int i = 0; i < aEntry.length; i++)
            {
            Map.Entry entry = (Map.Entry) aEntry[i];
            writeObject(out, entry.getKey());
            writeObject(out, entry.getValue());
            }
        }

    /**
    * Read what writeMap wrote into the map (put one entry at a time); return the count read.
    */
    public static int readMap(DataInput in, Map map, ClassLoader loader)
            throws IOException
        {
        int c = readInt(in);
        for (int i = 0; i < c; i++)
            {
            // Each key is read before its value, matching writeMap. A key repeated in the stream
            // leaves only its last value in the map, while the returned count still includes it.
            Object oKey = readObject(in, loader);
            map.put(oKey, readObject(in, loader));
            }
        return c;
        }

    public static void writeCollection(DataOutput out, Collection coll)
            throws IOException
        {
        Object[] ao = coll.toArray();
        writeInt(out, ao.length);
        for (int i = 0; i < ao.length; i++)
            {
            writeObject(out, ao[i]);
            }
        }

    /**
    * Read what writeCollection wrote into the collection; return the count read.
    */
    public static int readCollection(DataInput in, Collection coll, ClassLoader loader)
            throws IOException
        {
        int c = readInt(in);
        for (int i = 0; i < c; i++)
            {
            // If coll is a Set, a duplicate element is not added, but the count returned is still
            // the number read.
            coll.add(readObject(in, loader));
            }
        return c;
        }

    /**
    * Return a Java-serialization ObjectInput over the DataInput that loads classes through the
    * loader (the context class loader for null).
    */
    public static ObjectInput getObjectInput(DataInput in, final ClassLoader loader)
            throws IOException
        {
        // The loader is chosen once, when the stream is made, and used for every class this stream
        // resolves.
        final ClassLoader loaderUse = loader == null ? getContextClassLoader() : loader;
        return new ObjectInputStream(new WrapperDataInputStream(in))
            {
            protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                try
                    {
                    // The chosen loader is tried first, without initializing the class. If it
                    // fails, ObjectInputStream's own resolution is used.
                    return Class.forName(desc.getName(), false, loaderUse);
                    }
                catch (ClassNotFoundException e)
                    {
                    return super.resolveClass(desc);
                    }
                }
            };
        }

    /**
    * Serialize the object into a Binary through the serializer.
    */
    public static Binary toBinary(Object o, Serializer serializer)
        {
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            com.tangosol.io.WrapperBufferOutput out = new com.tangosol.io.WrapperBufferOutput(new DataOutputStream(stream));
            serializer.serialize(out, o);
            // Flushing before toByteArray makes sure any buffered bytes are part of the result.
            out.flush();
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            // The checked IOException is rethrown unchecked, with the object named in the message.
            throw ensureRuntimeException(e, "serializing " + o);
            }
        }

    /**
    * Deserialize the Binary (its decorations skipped) through the serializer.
    */
    public static Object fromBinary(Binary bin, Serializer serializer)
        {
        try
            {
            // Decorations are stripped first, so the serializer sees only the value's bytes.
            return serializer.deserialize(getUndecorated(bin).getBufferInput());
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e, "deserializing " + bin);
            }
        }

    // ----- decorations: [FMT_DECO][packed count][count x (packed id, packed length, bytes)][value]

    /**
    * Return the binary value with the decoration of that id set (replaced if it was there).
    */
    public static Binary decorate(Binary bin, int nId, Binary binDeco)
        {
        // For an undecorated value the map starts empty. After one put, toDecorated emits
        // FMT_DECO, the count 1, the id, the block's length and bytes, and then the value.
        Map map = getDecorations(bin);
        map.put(Integer.valueOf(nId), binDeco);
        return toDecorated(map, getUndecorated(bin));
        }

    /**
    * Return the decoration of that id, or null.
    */
    public static Binary getDecoration(Binary bin, int nId)
        {
        return (Binary) getDecorations(bin).get(Integer.valueOf(nId));
        }

    /**
    * Return the binary value without the decoration of that id.
    */
    public static Binary undecorate(Binary bin, int nId)
        {
        Map map = getDecorations(bin);
        // If the id is absent, the same instance is returned without a rebuild. Removing the last
        // decoration yields the bare value, because toDecorated returns binValue for an empty map.
        return map.remove(Integer.valueOf(nId)) == null ? bin : toDecorated(map, getUndecorated(bin));
        }

    /**
    * Return the binary value with all decorations taken off.
    */
    public static Binary getUndecorated(Binary bin)
        {
        if (!isDecorated(bin))
            {
            return bin;
            }
        try
            {
            ReadBuffer.BufferInput in = bin.getBufferInput();
            // The format byte is skipped, then each id and block pair. Everything left after the
            // table is the value.
            in.readUnsignedByte();
            for (int i = 0, c = readInt(in); i < c; i++)
                {
                readInt(in);
                readBytes(in);
                }
            byte[] ab = new byte[in.available()];
            in.readFully(ab);
            return new Binary(ab);
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    public static boolean isDecorated(Binary bin)
        {
        // A null or empty binary counts as undecorated.
        return bin != null && bin.length() > 0 && bin.byteAt(0) == FMT_DECO;
        }

    private static Map getDecorations(Binary bin)
        {
        // A TreeMap keeps the ids sorted, so toDecorated writes them in ascending order whatever
        // order they were added in.
        Map map = new java.util.TreeMap();
        if (isDecorated(bin))
            {
            try
                {
                ReadBuffer.BufferInput in = bin.getBufferInput();
                in.readUnsignedByte();
                for (int i = 0, c = readInt(in); i < c; i++)
                    {
                    Integer nId = Integer.valueOf(readInt(in));
                    map.put(nId, new Binary(readBytes(in)));
                    }
                }
            catch (IOException e)
                {
                throw ensureRuntimeException(e);
                }
            }
        return map;
        }

    private static Binary toDecorated(Map map, Binary binValue)
        {
        // With no decorations, no header is written at all and the result is the plain value.
        if (map.isEmpty())
            {
            return binValue;
            }
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream      out    = new DataOutputStream(stream);
            out.writeByte(FMT_DECO);
            writeInt(out, map.size());
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                writeInt(out, ((Integer) entry.getKey()).intValue());
                writeBytes(out, ((Binary) entry.getValue()).toByteArray());
                }
            // The value bytes follow the table with no length, since getUndecorated takes
            // everything that remains.
            out.write(binValue.toByteArray());
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        }

    private static void writeBytes(DataOutput out, byte[] ab)
            throws IOException
        {
        writeInt(out, ab.length);
        out.write(ab);
        }

    private static byte[] readBytes(DataInput in)
            throws IOException
        {
        // The array is sized from the packed length and then filled exactly. readFully throws
        // EOFException if the input ends first.
        byte[] ab = new byte[readInt(in)];
        in.readFully(ab);
        return ab;
        }

    /**
    * The decoration that holds an entry's expiry time.
    */
    public static final int DECO_EXPIRY = 1;

    /**
    * The first byte of a decorated binary value.
    */
    public static final byte FMT_DECO = 0x0D;

    /**
     * writeObject puts one of these tags first and readObject switches on it, so each value must
     * stay unique and the same on both sides.
     */
    private static final int T_NULL    = 0;
    private static final int T_STRING  = 1;
    private static final int T_INT     = 2;
    private static final int T_LONG    = 3;
    private static final int T_DOUBLE  = 4;
    private static final int T_BOOLEAN = 5;
    private static final int T_BINARY  = 6;
    private static final int T_BYTES   = 7;
    private static final int T_LITE    = 8;
    private static final int T_SERIAL  = 9;
    }
