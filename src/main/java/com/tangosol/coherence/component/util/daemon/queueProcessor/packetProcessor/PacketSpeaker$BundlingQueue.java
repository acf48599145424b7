package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;

/**
 * The speaker's queue of packets to put on the wire. This queue does not
 * bundle: every packet goes out as its own datagram, so the volume and
 * deferral settings are kept but not acted on.
 */
public class PacketSpeaker$BundlingQueue
        extends com.tangosol.coherence.component.util.queue.ConcurrentQueue
    {
    // ---- Fields declarations ----

    private boolean __m_VolumeTunable;
    private int __m_VolumeThreshold;
    private long __m_DeferralThresholdNanos;
    private double __m_BundlingAggression;

    // Default constructor
    public PacketSpeaker$BundlingQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketSpeaker$BundlingQueue(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketSpeaker$BundlingQueue();
        }

    private Component get_Module()
        {
        return this.get_Parent();
        }

    public void __init()
        {
        __initPrivate();
        // A batch size of 1 makes each add wake the speaker, so no packet waits for others to join
        // it.
        setBatchSize(1);
        set_Constructed(true);
        }

    public void setVolumeTunable(boolean fTunable)
        {
        __m_VolumeTunable = fTunable;
        }

    public void setVolumeThreshold(int cPackets)
        {
        __m_VolumeThreshold = cPackets;
        }

    /**
     * False: packets are never bundled.
     */
    public boolean isBundlingEnabled()
        {
        return false;
        }

    public void setDeferralThresholdNanos(long cNanos)
        {
        __m_DeferralThresholdNanos = cNanos;
        }

    public void setBundlingAggression(double dfl)
        {
        __m_BundlingAggression = dfl;
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketSpeaker$BundlingQueue".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
