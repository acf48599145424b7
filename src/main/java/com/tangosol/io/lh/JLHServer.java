/*
 * Parses command-line options, creates sessions, counts the active ones in a linked session list
 * and writes messages either to an optional log file or to standard output. A -log option only
 * records the file name, and the file is opened on the first LogMessage call. Shutdown exits the
 * JVM, and finalize closes the remaining sessions and the log file.
 */
package com.tangosol.io.lh;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

public class JLHServer
    implements LHServer
{
    private final static int  COM_START = 0;    // Cmd to start JLH server
    private final static int  COM_STATUS = 1;   // Cmd for server status
    private final static int  COM_STOP = 2;     // Cmd to stop server 
    private final static int  COM_ABORT = 3;    // Cmd to abort server
    private final static String JLH_CLASS_NAME= "jLHServer";
    static String m_ServerSerialNumber;
	/**
	 * True means no log file is waiting to be opened; -log sets it false so the next LogMessage
	 * opens the named file.
	 */
	private static boolean m_LogFileInitialized = true;
    private static String m_LogFileName = null;
    private static PrintWriter m_LogFile = null;
    JLHSession m_SessionListHead;
    JLHSession m_SessionListTail;
    public boolean m_DebugFlag = false;
    Object m_syncSessionList = new Object();
    String m_HostName;

    public JLHServer()
    {
     // Falls back to "localhost" when the local host lookup throws UnknownHostException.
     m_HostName = GetLocalHost();
     m_ServerSerialNumber = "UNLIMITED????";
    }

    public JLHServer (String argv[])
    {
    	String argvx;

    	// An unknown option prints usage and stops parsing the remaining arguments.
    	for (int i=0 ; i<argv.length; i++ )
    	{
    		argvx = argv[i];
    
    		if (argvx.equalsIgnoreCase ("-port"))
    		{
    		    // Server port is specified
    		    i++;
    		    // Consumes the next argument as an int; a missing one throws
    		    // ArrayIndexOutOfBoundsException, and a non-numeric one throws
    		    // NumberFormatException.
    		    Integer.parseInt (argv[i]);
    		}
    		else if (argvx.equalsIgnoreCase("-debug"))
    		{
    		    m_DebugFlag = true;
    		}
    		else if (argvx.equals("-abort"))
    		{
    		    // accepted, no effect here
    		}
    		else if (argvx.equalsIgnoreCase("-start"))
            {
                m_DebugFlag = false;
            }
    		else if (argvx.equalsIgnoreCase("-log"))
    		{
    		    if(i+1 >= argv.length)
    		    {
    		        System.out.println("Option -log requires a file name argument.");
    		        usage();
    		        return;
    		    }
    		    i++;
    		    m_LogFileName = argv[i];
    		    m_LogFileInitialized = false;
    		}
    		else
    		{
    		    usage(); 		
    		    return;
    		}
    	}
    }

    private static String GetLocalHost()
    {
        String s = "localhost";
        try
        {
            InetAddress inet_addr;
            inet_addr = InetAddress.getLocalHost();
            s = inet_addr.getHostName();
        }
        catch(UnknownHostException e)
        {}
        return s;
    }

    private static void usage()
    {
        System.out.println ("\nUsage: jLHServer [options]");
        System.out.println ("\nOptions:");
        System.out.println ("\n    -start \t\tstart server");
        System.out.println ("    -debug \t\trun server in debug mode");
   		System.out.println ("    -log < file name> \tdivert all server output to a log file");
    }

    public static void LogMessage(String CalledId, String Msg)
    {
		// The file is opened at most once; the finally block marks it as initialized even when
		// opening fails, so later messages go to standard output.
		if(!m_LogFileInitialized)
		{
			try
			{
				// Opens in append mode, and the PrintWriter flushes on each println.
				FileOutputStream logf = new FileOutputStream(m_LogFileName, true);
				m_LogFile = new PrintWriter(logf,true);
			}catch(Exception e)
			{
				System.out.println("WARNING: Unable to open log file '"+ m_LogFileName +"'.  Using standard error output.");
			}finally
			{
				m_LogFileInitialized = true;
			}
		}
		// Both parts present print "id: msg", either part alone prints by itself, and both null
		// prints nothing.
		if(CalledId != null)
		{
			if(Msg != null)
			{
				if(m_LogFile == null)
					System.out.println(CalledId + ": " + Msg);
				else
					m_LogFile.println(CalledId + ": " + Msg);
			}
			else
			{
				if(m_LogFile == null)
					System.out.println(CalledId);
				else
					m_LogFile.println(CalledId);
			}
		}
		else if(Msg != null)
		{
			if(m_LogFile == null)
				System.out.println(Msg);
			else
				m_LogFile.println(Msg);
		}
    }

    public synchronized LHSession NewSession(Properties propertiesOptions) throws LHMaximumUsersException
    {
		return new JLHSession(this,propertiesOptions);
    }

	public synchronized void Shutdown(int delay, boolean force)
	{
		// Without force, any active session blocks the shutdown; a message is printed and the
		// process keeps running.
		if(!force && GetActiveSessionsCount() > 0)
			System.out.println("There are active sessions, can't shutdown...");
		else
		{
			// The delay only changes the message; System.exit runs right away in both cases.
			if(delay > 1)
				LogMessage(null,"\njLHServer is shuting down in " + delay + " seconds.");
			else
				LogMessage(null,"\njLHServer is shuting down at " + new Date());
			System.exit(0);
		}
	}

	public int GetActiveSessionsCount()
	{
		int Count = 0;
    	// Walks from m_SessionListHead through m_SessionListNext, counting only sessions whose
    	// m_bActive is set.
    	for (JLHSession Session = m_SessionListHead ; Session != null ; Session = Session.m_SessionListNext)
    	{
			if(Session.m_bActive)
				Count++;
		}
		return Count;
	}

	protected synchronized void finalize()
	{
		try
		{
			// The loop ends only when closing each session removes it from the head of the list.
			while(m_SessionListHead != null)
				m_SessionListHead.close();
		}catch(Exception e) {}
		if(m_LogFile != null)
		{
			// The termination message is logged before the file is closed, so it still reaches the
			// log file.
			LogMessage(null,JLH_CLASS_NAME + " terminated at " + new Date());
			m_LogFile.close();
			m_LogFile = null;
		}
	}
}
