package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
* Implements methods common to all session objects.
*/
public class JLHSession
        implements LHSession {
    JLHSession m_SessionListNext;

    JLHSession m_SessionListPrevious;

    boolean m_bActive;

    Object m_syncSessionObjectList = new Object();

    /**
    * List of open JLHFile objects.
    */
    JLHFile m_SessionFileListHead;

    JLHFile m_SessionFileListTail;

    /**
    * List of JLHSelect object owned by this session
    */
    JLHSelect LHSelectQueueHead;

    JLHSelect LHSelectQueueTail;

    /**
    * Head of file-lock list.
    */
    LHLock FileLocks;

    /**
    * Head of record-lock list.
    */
    LHLock RecordLocks;

    Object syncLocks = new Object();

    /**
    * Reference to the server to which this session belongs.
    */
    private JLHServer m_Server;

    /**
    * Serial number of session application
    */
    private String m_SerialNumber;

    /**
    * Maximum concurrent session count for this serial number.
    */
    private int m_MaximumUsers;

    public final static int VERB_LEVEL_DEBUG = 3;

    public final static int VERB_LEVEL_INFO = 2;

    public final static int VERB_LEVEL_ERROR = 1;

    public final static int VERB_LEVEL_MUTE = 0;

    /**
     * Messages are logged when this level is at least the message's level; the default shows
     * errors only.
     */
    int m_iVerbose = VERB_LEVEL_ERROR;

    private static Hashtable m_LHVolumes = new Hashtable();

    /**
    * Construct a new session object. The following options are supported.
    * <ul>
    * <li>SerialNumber - serial identifier of session application.</li>
    * <li>MaximumUsers - maximum number of simultaneous user sessions for
    * this serial number.</li>
    * <li>VerbosityLevel - logging verbosity level.</li>
    * </ul>
    *
    * @param Server  reference to the file server object.
    * @param propertiesOptions options associated with creating the new session.
    * @throws LHMaximumUsersException if MaximumUsers has been achieved for the
    *            specified product serial number.
    */
    public JLHSession(JLHServer Server, Properties propertiesOptions)
            throws LHMaximumUsersException {
        // This runs before VerbosityLevel is parsed, so it uses the default level, which is below
        // VERB_LEVEL_INFO, and prints nothing.
        LogInfo("JLHSession[" + this.hashCode() + "].JLHSession",
                "Creating...");

        m_Server = Server;

        // The whole admission check and list insertion run under the server's session-list lock,
        // so two sessions with the same serial number cannot both pass the count and exceed
        // MaximumUsers.
        synchronized (m_Server.m_syncSessionList) {
            if (!m_bActive) {
                m_SerialNumber = null;
                int MaximumUsers = 0;

                // Parse user assigned session options into session properties.
                if (propertiesOptions != null) {
                    String property =
                            propertiesOptions.getProperty("MaximumUsers");
                    if (property != null) {
                        // A non-numeric value throws NumberFormatException out of the constructor
                        // before the session is put on the list.
                        MaximumUsers = Integer.parseInt(property);
                    }

                    property = propertiesOptions.getProperty("SerialNumber");
                    if (property != null) {
                        m_SerialNumber = property;
                    }

                    property = propertiesOptions.getProperty("VerbosityLevel");
                    if (property != null) {
                        m_iVerbose = Integer.parseInt(property);
                    }
                }

                // if MaximumUsers has been specified, determine how many
                // sessions with the specified serial identifier currently exist
                if (MaximumUsers != 0) {
                    int UserCount = 0;
                    JLHSession Session = m_Server.m_SessionListHead;
                    while (Session != null) {
                        // A session without a serial number is counted only against other sessions
                        // without one; null and non-null identifiers never share a limit.
                        if (m_SerialNumber == null) {
                            // look for sessions with a null identifier
                            if (Session.m_SerialNumber == null) {
                                ++UserCount;
                            }
                        } else if ((Session.m_SerialNumber != null)
                                && (m_SerialNumber
                                .equals(Session.m_SerialNumber))) {
                            // only proceed if both serial numbers are non-null
                            ++UserCount;
                        }
                        Session = Session.m_SessionListNext;
                    }
                    m_MaximumUsers = MaximumUsers;

                    // if the MaximumUsers will be exceeded, abort session
                    // creation.
                    if (UserCount >= m_MaximumUsers) {
                        throw new LHMaximumUsersException(m_SerialNumber,
                                                          m_MaximumUsers);
                    }
                }

                // put this session on the server's list
                if (m_Server.m_SessionListTail == null) {
                    LHSubs.startResize();
                    m_Server.m_SessionListHead = this;
                } else {
                    m_Server.m_SessionListTail.m_SessionListNext = this;
                }
                m_SessionListNext = null;
                // Linked after the tail: previous is the old tail, next is null, keeping the list
                // doubly linked for the O(1) removal in finalize.
                m_SessionListPrevious = m_Server.m_SessionListTail;
                m_Server.m_SessionListTail = this;

                m_bActive = true;
            }
        }

        return;
    }

    void LogError(String CalledId, String msg) {
        if (m_iVerbose >= VERB_LEVEL_ERROR) {
            JLHServer.LogMessage(CalledId, "*** ERROR ***" + msg);
        }
    }

    void LogInfo(String CalledId, String msg) {
        if (m_iVerbose >= VERB_LEVEL_INFO) {
            JLHServer.LogMessage(CalledId, msg);
        }
    }

    void LogDebug(String msg) {
        if (m_iVerbose >= VERB_LEVEL_DEBUG) {
            JLHServer.LogMessage(null, "DEBUG: " + msg);
        }
    }

    /**
    * Return the hostname of the server to which this session
    * object is currently connected.
    *
    * @return a string that contains the hostname of the server to which this
    *         session is connected.
    */
    public String GetHostName() {
        return m_Server.m_HostName;
    }

    /**
    * Return the serial identifier of the server.
    *
    * @return a string that contains the serial identifier of the server.
    */
    public String GetSerialNumber() {
        // This is the server-wide static serial number, not the one given in this session's
        // options.
        return JLHServer.m_ServerSerialNumber;
    }

    /**
    * Invoked when all references to this session have been broken; closes
    * the session.
    */
    public void unreferenced() {
        LogInfo("JLHSession[" + this.hashCode() + "].unreferenced()", null);

        try {
            close();
        } catch (Exception E) {
            // noop
        }
    }

    /**
    * Closes the LH Session. All open files and selects of this session are
    * closed and the session is removed from the server's session list.
    *
    * @throws LHException If this method throws this exception than this session
    *         should be considered invalid.
    */
    public void close()
            throws LHException {
        LogInfo("JLHSession[" + this.hashCode() + "].close()", null);

        // close and finalize share one path; the m_bActive check makes a second call leave the
        // session list unchanged.
        finalize();
    }

    /**
    * Clean up.
    */
    protected synchronized void finalize() {
        LogInfo("JLHSession[" + this.hashCode() + "].finalize()",
                "Cleaning up...");

        // close any open files for this session
        try {
            // Each close is expected to unlink its file from this list; the loop stops only when
            // the head becomes null.
            while (m_SessionFileListHead != null) {
                m_SessionFileListHead.close();
            }

            // close any open select queues for this session
            while (LHSelectQueueHead != null) {
                LHSelectQueueHead.close();
            }
        } catch (Exception E) {
            // noop
        }

        // remove this session from the session list
        synchronized (m_Server.m_syncSessionList) {
            if (m_bActive) {
                // remove the session from the list of sessions
                m_bActive = false;
                // Unlinking mirrors the insertion: a null previous means this was the head, a null
                // next means it was the tail.
                if (m_SessionListPrevious == null) {
                    m_Server.m_SessionListHead = m_SessionListNext;
                } else {
                    m_SessionListPrevious.m_SessionListNext = m_SessionListNext;
                }

                if (m_SessionListNext == null) {
                    m_Server.m_SessionListTail = m_SessionListPrevious;
                } else {
                    m_SessionListNext.m_SessionListPrevious =
                            m_SessionListPrevious;
                }

                // if there are no more sessions, stop the resizing
                if (m_Server.m_SessionListTail == null) {
                    LHSubs.stopResize();
                }
            }
        }

        try {
            super.finalize();
        } catch (Throwable W) {
            // noop
        }

        return;
    }

    /**
    * Releases all file and record locks held by this session.
    *
    * @throws LHException If this method throws this exception than this session
    *         should be considered invalid.
    */
    public void unlockAll()
            throws LHException {
        LogInfo("JLHSession[" + this.hashCode() + "].unlockAll()", null);
        if (!m_bActive) {
            throw new LHNotActiveException("LHSession");
        }

        // releasing a lock removes it from the list, so loop until the
        // lists are empty
        synchronized (syncLocks) {
            // release all locks
            while (FileLocks != null) {
                synchronized (FileLocks.Table.syncLocks) {
                    FileLocks.File.ReleaseFileLock(FileLocks);
                }
            }
            while (RecordLocks != null) {
                synchronized (RecordLocks.Table.syncLocks) {
                    RecordLocks.File.ReleaseRecordLock(RecordLocks);
                }
            }
        }

        return;
    }

    /**
    * Flush the session. This implementation only checks that the session
    * is active.
    */
    public void flush()
            throws LHException {
        LogInfo("JLHSession[" + this.hashCode() + "].flush()", null);
        if (!m_bActive) {
            throw new LHNotActiveException("LHSession");
        }

        return;
    }

    /**
    * Creates a new Lighthouse file that is configured by the given
    * options. The following options are supported.
    * <ul>
    * <li>'Modulo' - the number of primary frames (default 1021, at least 1)</li>
    *
    * <li>'FrameSize' - the size of a frame in bytes (default 8192, at least
    * 256)</li>
    *
    * <li>'Threshold' - the group threshold value (default 73); values of zero
    * or less give 204, other values are kept within 25..255.</li>
    *
    * <li>'SizeLock' - the size lock value (default 0), kept within
    * 0..65535.</li>
    *
    * <li>'Temporary' - a Boolean determining if the files should be deleted
    * when the virtual machine exits.</li>
    * </ul>
    *
    * @param Name  name of the Lighthouse file to create
    * @param propertiesOptions options associated with creating the LH file.
    * @throws LHNotActiveException if the session is not active
    * @throws LHFileFoundException if the file already exists
    * @throws LHReadOnlyException if the volume is read-only or writing is not
    *            permitted
    * @throws LHIOException if file creation fails for other reasons
    */
    public void createFile(String Name, Properties propertiesOptions)
            throws LHException {
        LogInfo("JLHSession[" + this.hashCode() + "].createFile()", Name);

        if (!m_bActive) {
            throw new LHNotActiveException("LHSession");
        }

        int Modulo = 1021;
        int FrameSize = 8192;
        int Threshold = 73;
        int SizeLock = 0;

        LHTable Table;

        // Volumes and tables are looked up or created in the shared static map, so ParsePathName
        // is only called under this lock.
        synchronized (m_LHVolumes) {
            // 'ParsePathName' raise any file and access exceptions
            Table = ParsePathName(Name, false);
        }

        synchronized (Table.syncLK) {
            if (Table.Volume.m_ReadOnly) {
                throw new LHReadOnlyException(Table.Name());
            }

            // Parse user assigned session options into session properties.
            if (propertiesOptions != null) {
                String property = propertiesOptions.getProperty("Modulo");
                if (property != null) {
                    Modulo = Integer.parseInt(property);
                    // Every non-positive value becomes 1, so the file always has at least frame 0.
                    if (Modulo <= 0) {
                        Modulo = 1;
                    }
                }

                property = propertiesOptions.getProperty("FrameSize");
                if (property != null) {
                    FrameSize = Integer.parseInt(property);
                    if (FrameSize <= 0) {
                        FrameSize = 256;
                    } else if (FrameSize < 256) {
                        FrameSize = 256;
                    }
                }

                property = propertiesOptions.getProperty("Threshold");
                if (property != null) {
                    Threshold = Integer.parseInt(property);
                    // Zero or negative does not raise to 25 but selects 204; the value must fit
                    // the one-byte header field.
                    if (Threshold <= 0) {
                        Threshold = 204;
                    } else if (Threshold < 25) {
                        Threshold = 25;
                    } else if (Threshold > 255) {
                        Threshold = 255;
                    }
                }

                property = propertiesOptions.getProperty("SizeLock");
                if (property != null) {
                    SizeLock = Integer.parseInt(property);
                    if (SizeLock <= 0) {
                        SizeLock = 0;
                    } else if (SizeLock > 65535) {
                        SizeLock = 65535;
                    }
                }

                property = propertiesOptions.getProperty("Temporary");
                if (property != null) {
                    Table.DeleteOnExit = Boolean.valueOf(property).booleanValue();
                }
            }

            // Add LH flag file extensions to the file path name
            String PathLK = Table.Name() + ".tp";
            String PathOV = Table.Name() + ".to";
            Table.FileLK = new File(PathLK);
            Table.FileOV = new File(PathOV);

            // Delete any existing flag files
            if (Table.FileLK.exists()) {
                Table.FileLK.delete();
            }
            if (Table.FileOV.exists()) {
                Table.FileOV.delete();
            }

            // use security manager, if one exists
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                try {
                    security.checkWrite(PathLK);
                    security.checkWrite(PathOV);
                } catch (SecurityException se) {
                    LogError("JLHSession[" + this.hashCode() +
                             "].createFile()", se.getMessage());
                    throw new LHReadOnlyException(Table.Name());
                }
            }

            // now try to create the file(s)
            // (start with the LK file)
            LHOSFile fh;
            try {
                // <AlwaysDestroy> is false since we just deleted any existing
                // file
                fh = new LHOSFile(PathLK, false);
                if (Table.DeleteOnExit) {
                    Table.FileLK.deleteOnExit();
                }
            } catch (IOException ioe) {
                LogError("JLHSession[" + this.hashCode() + "].createFile()",
                         ioe.getMessage());
                throw new LHIOException(Table.Name(), false, "Opening",
                                        ioe.getMessage());
            }

            // fill 0'th frame with correct information
            LHBuffer Frame = new LHBuffer(FrameSize);
            Frame.putType(LHBuffer.GROUP0_HEADER_SIZE);
            Frame.putDataForward(0);
            Frame.putDataForwardSkip(0);
            Frame.putPrimaryModulo(Modulo);
            // The frame size is stored in two bytes, so sizes above 65535 are truncated in the
            // header, though full frames are still written.
            Frame.putGroup0FrameSize(FrameSize);
            // Alpha depends only on Modulo: with the default 1021 and a 13-byte primary header it
            // is 1020 * 14 + 27 = 14307.
            Frame.putGroup0Alpha((Modulo - 1) * (LHBuffer.PRIMARY_HEADER_SIZE
                                                 + 1) + 27);
            Frame.putGroup0Threshold(Threshold);
            Frame.putGroup0SizeLock(SizeLock);
            Frame.putGroup0RecordCount(0);

            // The end-of-group mark sits right after the 26-byte group 0 header, and the rest of
            // the frame is set to the volume's fill character.
            Frame.putInt(LHBuffer.GROUP0_HEADER_SIZE, 1, LHBuffer.END_OF_GROUP);
            Frame.fill(LHBuffer.GROUP0_HEADER_SIZE + 1,
                       FrameSize - (LHBuffer.GROUP0_HEADER_SIZE + 1),
                       Table.Volume.m_FillCharacter);
            try {
                fh.write(0L, Frame.buffer, FrameSize);
            } catch (IOException ioe) {
                LogError("JLHSession[" + this.hashCode() + "].createFile()",
                         ioe.getMessage());
                throw new LHIOException(Table.Name(), false, "Writing", 0, 0,
                                        ioe.getMessage());
            }

            // now fill the remaining primary frames with empty groups
            if (Modulo > 1) {
                // initialize primary frame headers, overwriting the rest of
                // the group 0 header
                Frame.putType(LHBuffer.PRIMARY_HEADER_SIZE);
                Frame.putInt(LHBuffer.PRIMARY_HEADER_SIZE, 1,
                             LHBuffer.END_OF_GROUP);
                Frame.fill(LHBuffer.PRIMARY_HEADER_SIZE + 1,
                           LHBuffer.GROUP0_HEADER_SIZE
                                   - (LHBuffer.PRIMARY_HEADER_SIZE + 1),
                           Table.Volume.m_FillCharacter);
                for (int iFrame = 1; iFrame < Modulo; ++iFrame) {
                    // Offsets are computed in long so that Modulo times FrameSize does not
                    // overflow int on large files.
                    long lOffset = (long) iFrame * (long) FrameSize;
                    try {
                        fh.write(lOffset, Frame.buffer, FrameSize);
                    } catch (IOException ioe) {
                        LogError("JLHSession[" + this.hashCode() +
                                 "].createFile()", ioe.getMessage());
                        throw new LHIOException(Table.Name(), false, "Writing",
                                                iFrame, iFrame, ioe.getMessage());
                    }
                }
            }

            // close the LK file
            try {
                fh.close();
            } catch (IOException ioe) {
                LogError("JLHSession[" + this.hashCode() + "].createFile()",
                         ioe.getMessage());
                throw new LHIOException(Table.Name(), false, "Closing",
                                        ioe.getMessage());
            }

            // now create the TO (overflow) file
            try {
                // <AlwaysDestroy> is false since we just deleted any existing
                // file
                fh = new LHOSFile(PathOV, false);
                if (Table.DeleteOnExit) {
                    Table.FileOV.deleteOnExit();
                }
            } catch (IOException ioe) {
                LogError("JLHSession[" + this.hashCode() + "].createFile()",
                         ioe.getMessage());
                throw new LHIOException(Table.Name(), true, "Opening",
                                        ioe.getMessage());
            }

            // Close the TO (overflow) file
            try {
                fh.close();
            } catch (IOException ioe) {
                LogError("JLHSession[" + this.hashCode() + "].createFile()",
                         ioe.getMessage());
                throw new LHIOException(Table.Name(), true, "Closing",
                                        ioe.getMessage());
            }
        }

        return;
    }

    /**
    * Deletes the specified file and associated files.
    * <br>
    * If the file is open by anyone, then deletion will fail.
    *
    * @param Name file name.
    * @throws LHFileNotFoundException The file does not exist.
    * @throws LHReadOnlyException The file is read-only.
    * @throws LHInUseException The file is open.
    * @throws LHFileFoundException One or more files could not be deleted. This
    *            may be because the file is locked by another session.
    */
    public void deleteFile(String Name)
            throws LHException {
        LogInfo("JLHSession[" + this.hashCode() + "].deleteFile()", Name);

        if (!m_bActive) {
            throw new LHNotActiveException("LHSession");
        }

        synchronized (m_LHVolumes) {
            // 'ParsePathName' raises any file and access exceptions; creates
            // a new LHTable entry in the volume if the file is not opened
            // anywhere (we must have this lock)
            LHTable Table = ParsePathName(Name, true);

            if (Table.Volume.m_ReadOnly) {
                throw new LHReadOnlyException(Table.Name());
            }

            // if someone has it opened, give an error
            if ((Table.LHFileQueueHead != null) ||
                (Table.LHSelectQueueHead != null)) {
                throw new LHInUseException(Table.Name());
            }

            // close all open streams
            Table.CloseFiles();

            // delete the TP and TO files
            File fileLK = new File(Table.Name() + ".tp");
            File fileOV = new File(Table.Name() + ".to");
            fileLK.delete();
            fileOV.delete();

            // Throw an exception if any files remain
            if (fileLK.exists() || fileOV.exists()) {
                String sMsg = "Failed to delete file(s):" +
                              (fileLK.exists() ? " \"" + fileLK + "\"" : "") +
                              (fileOV.exists() ? " \"" + fileOV + "\"" : "");
                LogError("JLHSession[" + this.hashCode() + "].deleteFile()",
                         sMsg);
                throw new LHFileFoundException(sMsg);
            }
        }

        return;
    }

    /**
    * Returns a LHFile object which can be used to access the specified
    * file.
    *
    * @param Name        file name.
    * @param propOptions options passed to the new file object.
    * @throws LHFileNotFoundException The file does not exist.
    */
    public LHFile openFile(String Name, Properties propOptions)
            throws LHException {
        LogInfo("JLHSession[" + this.hashCode() + "].openFile()", Name);

        if (!m_bActive) {
            throw new LHNotActiveException("LHSession");
        }

        synchronized (m_LHVolumes) {
            // 'ParsePathName' raises any file and access exceptions; creates
            // a new LHTable entry in the volume if the file is not opened
            // anywhere (we must have this lock)
            return new JLHFile(this, ParsePathName(Name, true), propOptions);
        }
    }

    private LHTable ParsePathName(String Name, boolean MustExist)
            throws LHException {
        // parse path name
        File file = new File(Name);

        // Make sure the path exists
        String volumeName = LHVolume.ConvertToLocalPath(file.getParent(), null);
        if (volumeName == null) {
            throw new LHFileNotFoundException(Name);
        }

        String fileName = file.getName();

        LHTable Table = null;
        LHVolume Volume = (LHVolume) m_LHVolumes.get(volumeName);
        if (Volume != null) {
            Table = Volume.get(fileName);
        }

        // check to see if the file exists
        boolean bLKExists = true;
        // An open table is taken as existing without touching the disk; otherwise the .tp file
        // decides.
        if ((Table == null) || (!(Table.isLKOpen()))) {
            File LK = new File(volumeName, fileName + ".tp");
            bLKExists = LK.exists();
        }

        // check for creation and existence errors
        if (MustExist) {
            // table must exist - resource not found
            if (!bLKExists) {
                throw new LHFileNotFoundException(Name);
            }
        } else {
            // file must not exist - resource found
            if (bLKExists) {
                throw new LHFileFoundException(Name);
            }
        }

        // Create a LHVolume object to house structure of files in the path
        if (Volume == null) {
            Volume = new LHVolume(volumeName);
            m_LHVolumes.put(volumeName, Volume);
        }

        // create structure for the file or retrieve from the volume
        if (Table == null) {
            Table = new LHTable(Volume, fileName);
            Volume.put(fileName, Table);
        }

        // return the object if it exists (uninitialized, maybe)
        return Table;
    }
}
