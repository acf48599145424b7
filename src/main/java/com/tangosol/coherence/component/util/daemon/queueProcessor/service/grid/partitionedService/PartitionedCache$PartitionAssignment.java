/*
 * Sends a versioned partition assignment together with the assignment it was made from. write
 * emits the version, the assignments and the previous assignments in that order, and read takes
 * them back in the same order. On receipt the three values go straight to the service's
 * applyAssignment.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The senior's assignment of the partitions to the service members, with its version.
 */
public class PartitionedCache$PartitionAssignment
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    private long    __m_Version;
    /**
     * One int array per row, encoded by the service's writeValue and cast back to int[][] on read,
     * so only an int[][] or null may be set.
     */
    private int[][] __m_Assignments;

    // the assignment it was made from (a member that has none yet compares with it)
    private int[][] __m_Previous;

    // Default constructor
    public PartitionedCache$PartitionAssignment()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$PartitionAssignment(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public void __init()
        {
        __initPrivate();
        setMessageType(16);
        set_Constructed(true);
        }

    public long getVersion()
        {
        return __m_Version;
        }

    public void setVersion(long lVersion)
        {
        __m_Version = lVersion;
        }

    public int[][] getAssignments()
        {
        return __m_Assignments;
        }

    public void setAssignments(int[][] aan)
        {
        __m_Assignments = aan;
        }

    public int[][] getPrevious()
        {
        return __m_Previous;
        }

    public void setPrevious(int[][] aan)
        {
        __m_Previous = aan;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        // The field order here must match write: version, then assignments, then previous.
        setVersion(input.readLong());
        setAssignments((int[][]) ((PartitionedCache) getService()).readValue(input));
        setPrevious((int[][]) ((PartitionedCache) getService()).readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        // Both arrays go through the service's value encoding; only the version is written raw.
        output.writeLong(getVersion());
        ((PartitionedCache) getService()).writeValue(output, getAssignments());
        ((PartitionedCache) getService()).writeValue(output, getPrevious());
        }

    public void onReceived()
        {
        // The superclass handling runs first; the assignment is applied only after it.
        super.onReceived();

        ((PartitionedCache) getService()).applyAssignment(getVersion(), getAssignments(), getPrevious());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$PartitionAssignment.class;
        }
    //-- Java CLASS
    }
