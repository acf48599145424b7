package com.tangosol.coherence.transaction.internal.xa;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;

import javax.transaction.xa.Xid;

/**
 * A simple wrapper that makes the Xid interface into a PortableObject and
 * ExternalizableLite using Serializable.
 */
public class XidWrapper
        implements ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor for POF.
    */
    public XidWrapper()
        {
        }

    /**
     * Construct a XidWrapper that wraps the specified Xid.
     *
     * @param xid the Xid to wrap
     */
    public XidWrapper(Xid xid)
        {
        m_xid = xid;
        }

    // ----- public methods -------------------------------------------------

    /**
     * Obtain the Xid that this XidWrapper wraps.
     *
     * @return the Xid that this XidWrapper wraps
     */
    public Xid getXid()
        {
        return m_xid;
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritdoc}
     */
    public void readExternal(DataInput in) throws IOException
        {
        m_xid = (Xid) ExternalizableHelper.readObject(in);
        }

    /**
     * {@inheritdoc}
     */
    public void writeExternal(DataOutput out) throws IOException
        {
        ExternalizableHelper.writeObject(out, m_xid);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritdoc}
     */
    public void readExternal(PofReader in) throws IOException
        {
        // Property index 1 must match the index used in writeExternal(PofWriter). The array holds
        // the Xid in Java serialization form, not as POF.
        byte[]                 bytes = in.readByteArray(1);
        ByteArrayInputStream   bais  = new ByteArrayInputStream(bytes);
        // Classes are resolved through this class's own loader, so the concrete Xid implementation
        // must be visible to that loader.
        ObjectInput            ois   = ExternalizableHelper.getObjectInput(
                new DataInputStream(bais), getClass().getClassLoader());

        try
            {
            m_xid = (Xid) ois.readObject();
            }
        catch (ClassNotFoundException e)
            {
            // The ClassNotFoundException is folded into an IOException because the PortableObject
            // read method may only throw IOException.
            throw new IOException("Unable to de-serialize Xid: " + e);
            }
        }

    /**
     * {@inheritdoc}
     */
    public void writeExternal(PofWriter out) throws IOException
        {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream    oas  = new ObjectOutputStream(baos);

        oas.writeObject(m_xid);
        // Closing flushes the stream's buffered data. Calling toByteArray before this could return
        // an incomplete stream.
        oas.close();
        out.writeByteArray(1, baos.toByteArray());
        }

    // ----- Object methods -------------------------------------------------

    /**
     * {@inheritdoc}
     */
    public boolean equals(Object o)
        {
        boolean result;

        if (this == o)
            {
            result = true;
            }
        else if (o instanceof XidWrapper)
            {
            XidWrapper that = (XidWrapper) o;

            // Equality follows the wrapped Xid's own equals, so two wrappers that both hold null
            // are equal.
            result = Base.equals(this.m_xid, that.m_xid);
            }
        else
            {
            result = false;
            }

        return result;
        }

    /**
     * {@inheritdoc}
     */
    public int hashCode()
        {
        // Needs a wrapped Xid. A wrapper from the default constructor has none here until
        // readExternal has run.
        return m_xid.hashCode();
        }

    // ----- data members --------------------------------------------------

    /**
     * The Xid being wrapped.
     */
    private Xid m_xid;
    }
