/*
 * Lock record holding a value and exclusive flag, linked forward and back through file, table and
 * session chains.
 */
package com.tangosol.io.lh;

class LHLock
    {
    JLHFile    File;
    String     value;
    LHLock     NextFile;
    LHLock     PrevFile;
    LHLock     NextTable;
    LHLock     PrevTable;
    LHTable    Table;
    LHLock     NextSession;
    LHLock     PrevSession;
    JLHSession Session;
    boolean    exclusive;
    }
