package com.tangosol.io.lh;

/**
* Group lock.
*/
class LHGroupLock
    {
    /**
    * Group id that represents the Free Frames lock.
    */
    final static int FREE_LIST = -1;

    /**
    * Group id that represents the "lock all groups" lock.
    */
    final static int GROUP_ALL = -2;

    /**
     * Fields of one entry in a singly linked chain of group locks; group may also be FREE_LIST or
     * GROUP_ALL.
     */
    boolean       exclusive;
    int           group;
    boolean       locked;
    LHGroupLock   NextLock;
    boolean       unlocked;
    }
