package com.tangosol.coherence.component.net.memberSet;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;

/**
 * A MemberSet of at most one Member, used to address a message to a single member.
 */
public class SingleMemberSet
        extends MemberSet
    {
    // Default constructor
    public SingleMemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public SingleMemberSet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new SingleMemberSet();
        }

    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    /**
     * A new set holding only the specified Member.
     */
    public static MemberSet instantiate(Member member)
        {
        SingleMemberSet set = new SingleMemberSet();
        // instantiate(null) yields an empty set, because add(null) on an empty set returns false.
        set.add(member);
        return set;
        }

    /**
     * The Member of this set, or null.
     */
    public Member getTheMember()
        {
        return getMember(getFirstId());
        }

    /**
     * Make the specified Member (or none, for null) the only Member of this set.
     */
    public synchronized void setTheMember(Member member)
        {
        // super.clear and super.add bypass this class's add. Calling add here would recurse back
        // into setTheMember without end.
        super.clear();
        if (member != null)
            {
            super.add(member);
            }
        }

    /**
     * Adding a Member replaces the one held.
     */
    public synchronized boolean add(Object o)
        {
        Member memberOld = getTheMember();
        // The check uses identity: the same object leaves the set unchanged and returns false. An
        // equal but distinct Member still replaces the held one.
        if (memberOld == o)
            {
            return false;
            }
        // Adding null empties the set. A non-Member argument throws ClassCastException.
        setTheMember((Member) o);
        return true;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/memberSet/SingleMemberSet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
