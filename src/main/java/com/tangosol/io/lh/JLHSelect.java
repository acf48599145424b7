/*
 * Walks an LHTable group by group and returns either record ids or record bodies. readNext returns
 * them one at a time, and readNextGroup returns a whole group joined by a delimiter.
 * FillElementData loads the next non-empty group into elementData, and elementIx moves through
 * that buffer until it runs out and another group is loaded. On construction each instance links
 * itself into its session's and its table's doubly linked select queues, and it unlinks on close
 * or finalize. The first fill takes a select lock on the table and clearSelect releases it; once
 * closed, the public reads throw LHNotActiveException.
 */
package com.tangosol.io.lh;

import java.util.Properties;

public class JLHSelect
    implements LHSelect
{
	// attributes
	private JLHSession m_ThisSession;
	private LHTable Table;
	/**
	 * True returns record ids; the "Fields" option "Record" sets it false so record bodies are
	 * returned instead.
	 */
	private boolean keys;
	private byte m_SelectDelimiter;
	/**
	 * Set when a read hits the end; the next readNext then returns null again without scanning and
	 * clears the flag.
	 */
	private boolean nullflag;
	private boolean m_SuppressFinalDelimiter;
	private JLHSelect SessionQueueNext;
	private JLHSelect SessionQueuePrevious;
	private JLHSelect TableQueueNext;
	private JLHSelect TableQueuePrevious;
	/**
	 * -1 means no pass is in progress and no select lock is held; otherwise it is the index of the
	 * group last loaded.
	 */
	private int group;
	/**
	 * Holds the current group's elements in [0, elementMax); elementIx is the last one returned,
	 * -1 before the first forward read and elementMax before the first backward read.
	 */
	private byte[][] elementData;
	private int elementMax;
	private int elementIx;
	private boolean bActive;
	private final static byte FM = (byte)0xFE;
	private final static byte RM = (byte)0xFF;

    JLHSelect(JLHSession Session, LHTable table, Properties propOptions)
    {
    	m_ThisSession=Session;
    	Table = table;
		keys = true;
		m_SelectDelimiter = FM;
		nullflag = false;
		m_SuppressFinalDelimiter = true;
		String property;
		if (propOptions != null)
		{
			property = propOptions.getProperty("SuppressFinalDelimiter");
			if(property != null)
			{
				// new Boolean(String) is true only for "true" in any case, so any other value
				// turns suppression off.
				Boolean bValue = new Boolean(property);
				m_SuppressFinalDelimiter = bValue.booleanValue();
			}
			property = propOptions.getProperty("SelectDelimiter");
			if(property != null)
			{
				try
				{
					// The value is parsed as a signed decimal byte (-128..127), so "254" fails to
					// parse and falls back to FM, as does 0.
					m_SelectDelimiter = Byte.parseByte(property);
					if(m_SelectDelimiter == 0)
						m_SelectDelimiter = FM;
				}
				catch(Exception e)
				{
					m_SelectDelimiter = FM;
				}
			}
			property = propOptions.getProperty("Fields");
			if(property != null)
				if(property.equalsIgnoreCase("Record"))
					keys = false;
		}
		// Appends this select at the session queue's tail under the session's list lock.
		synchronized(m_ThisSession.m_syncSessionObjectList)
		{
			if(m_ThisSession.LHSelectQueueTail == null)
				m_ThisSession.LHSelectQueueHead = this;
			else
				m_ThisSession.LHSelectQueueTail.SessionQueueNext = this;
			SessionQueueNext = null;
			SessionQueuePrevious = m_ThisSession.LHSelectQueueTail;
			m_ThisSession.LHSelectQueueTail = this;
		}
		// Appends this select at the table queue's tail under the table's queue lock.
		synchronized(table.syncLHQueues)
		{
			if(table.LHSelectQueueTail == null)
				table.LHSelectQueueHead = this;
			else
				table.LHSelectQueueTail.TableQueueNext = this;
			TableQueueNext = null;
			TableQueuePrevious = table.LHSelectQueueTail;
			table.LHSelectQueueTail = this;
		}
		group = -1;
		elementData = new byte[8][];
		elementMax = 0;
		elementIx = 0;
		bActive = true;
    }
    public void close() throws LHException
    {
		if(m_ThisSession.m_iVerbose >=2)
			m_ThisSession.LogInfo("JLHSelect[" + this.hashCode() +"].close()",null);
		// finalize is guarded by bActive, so a second close or a later garbage-collector
		// finalization does nothing.
		finalize();
    }

	protected synchronized void finalize()
	{
		if(bActive)
		{
			bActive = false;
			try
			{
				this.clearSelect();
			}catch(Exception e) {}
			synchronized(m_ThisSession.m_syncSessionObjectList)
			{
				// Unlinks from the session queue, moving the head or tail when this select sits at
				// either end.
				if(SessionQueuePrevious == null)
					m_ThisSession.LHSelectQueueHead = SessionQueueNext;
				else
					SessionQueuePrevious.SessionQueueNext = SessionQueueNext;
				if(SessionQueueNext == null)
					m_ThisSession.LHSelectQueueTail = SessionQueuePrevious;
				else
					SessionQueueNext.SessionQueuePrevious = SessionQueuePrevious;
			}
			synchronized(Table.syncLHQueues)
			{
				if(TableQueuePrevious == null)
					Table.LHSelectQueueHead = TableQueueNext;
				else
					TableQueuePrevious.TableQueueNext = TableQueueNext;
				if(TableQueueNext == null)
					Table.LHSelectQueueTail = TableQueuePrevious;
				else 
					TableQueueNext.TableQueuePrevious = TableQueuePrevious;
				// Once no files and no selects remain queued on the table, the table's files are
				// closed.
				if(Table.LHFileQueueTail == null && Table.LHSelectQueueTail == null)
					Table.CloseFiles();
			}
			try
			{
				super.finalize();
			}catch(Throwable e) {}
		}
	}

    public synchronized byte[] readNext(boolean backward) throws LHException
    {
		if(m_ThisSession.m_iVerbose >=2)
			m_ThisSession.LogInfo("JLHSelect[" + this.hashCode() +"].readNext()","backward - " + backward);
		if(!bActive)
			throw new LHNotActiveException("LHSelect");
		byte[] bs;
		if(nullflag)
		{
			nullflag = false;
			bs = null;
		}
		else
		{
			if(backward)
			{
				// After a refill elementIx equals elementMax, so the decrement lands on the
				// group's last element.
				if(elementIx<=0)
					if(!FillElementData(backward))
					{
						nullflag = true;
						return null;
					}
				elementIx--;
			}
			else
			{
				// For example, with elementMax 3 and elementIx 2 this refills, elementIx becomes
				// -1, and the increment gives 0.
				if(elementIx+1>=elementMax)
					if(!FillElementData(backward))
					{
						nullflag = true;
						return null;
					}
				elementIx++;
			}
			bs = elementData[elementIx];
		}
		return bs;
    }
    
    public byte[] readNext() throws LHException { return readNext(false); }

    public synchronized byte[] readNextGroup(boolean backward) throws LHException
    {
		byte[] groupData;
		if(m_ThisSession.m_iVerbose >=2)
			m_ThisSession.LogInfo("JLHSelect[" + this.hashCode() +"].readNextGroup()","backward - " + backward);
		if(!bActive)
			throw new LHNotActiveException("LHSelect");
		int totalLength;
		int curPosition;
		if(backward)
		{
			if(elementIx<=0)
				if(!FillElementData(backward))
				{
					groupData = null;
					return groupData;
				}
			totalLength = 0;
			// Going backward, the elements before elementIx are joined in reverse order; lengths
			// 2, 4, 5 at indices 0..2 with elementIx 3 give (5+1)+(4+1)+(2+1)=18 bytes, or 17 with
			// the final delimiter suppressed.
			for(int i=elementIx-1;i>=0;i--)
				totalLength+=elementData[i].length+1;
			if(m_SuppressFinalDelimiter && totalLength > 0)
				totalLength--;
			groupData = new byte[totalLength];
			curPosition = 0;
			for(int i=elementIx-1;i>=0;i--)
			{
				System.arraycopy(elementData[i],0,groupData,curPosition,elementData[i].length);
				curPosition+=elementData[i].length;
				if(!m_SuppressFinalDelimiter || i>0)
				{
					groupData[curPosition] = m_SelectDelimiter;
					curPosition++;
				}
			}
			elementIx = 0;
		}
		else
		{
			// Going forward, the rest of the group after elementIx is taken, and the cursor is
			// then left on the last element.
			if(elementIx>=elementMax-1)
				if(!FillElementData(backward))
				{
					groupData = null;
					return groupData;
				}
			totalLength = 0;
			for(int i=elementIx+1;i<elementMax;i++)
				totalLength+=elementData[i].length+1;
			if(m_SuppressFinalDelimiter && totalLength > 0)
				totalLength--;
			groupData = new byte[totalLength];
			curPosition = 0;
			for(int i=elementIx+1;i<elementMax;i++)
			{
				System.arraycopy(elementData[i],0,groupData,curPosition,elementData[i].length);
				curPosition+=elementData[i].length;
				if(!m_SuppressFinalDelimiter || i<elementMax-1)
				{
					groupData[curPosition] = m_SelectDelimiter;
					curPosition++;
				}
			}
			elementIx = elementMax - 1;
		}
		return groupData;
    }
    
    public byte[] readNextGroup() throws LHException { return readNextGroup(false); }

    /**
     * Steps group in the requested direction until a group yields at least one element. It returns
     * false past the first or last group; in that case bClearSelect stays true, so the finally
     * block ends the pass and releases the select lock.
     */
    boolean FillElementData(boolean backward) throws LHException
    {
    	byte[] element;
		boolean bClearSelect = true;

		Table.InitializeFileUse();
		LHSubs D = LHSubs.InitData(Table);

		try
		{
			// The first fill of a pass takes the select lock; backward starts at Modulo so the
			// first decrement gives group Modulo-1.
			if(group==-1)
			{
				SelectLock();
				if(backward)
					group = Table.Modulo;
			}
	
			elementMax = 0;
			do
			{
				if(backward) 
				{
					group--;
					if(group < 0)
						return false;
				}
				else
				{
					group++;
					if(group >= Table.Modulo)
						return false;
				}
				D.F.group = group;
				D.LockGroupF(false);
				D.GetPrimaryFrame();
	
				int i,j;
	
				while(!D.CheckEndOfGroup())
				{
					D.GetRecordLengths(false);
					// For bodies, the id is skipped and the length is the record length minus the
					// id and its length field.
					if(keys)
						i = D.recidlength;
					else
					{
						D.SkipCount(D.recidlength);
						i = D.reclength - D.len_recidlength - D.recidlength;
					}
					element = new byte[i];
					int offset = 0;
					// A value can span frames, so each step copies min(remaining, room left in the
					// frame) and moves to the next overflow frame when the frame is used up.
					while(i>0)
					{
						if(D.F.index >= Table.FrameSize)
							D.GetNextOverflowFrame();
						j = Table.FrameSize - D.F.index;
						if(i < j)
							j = i;
						System.arraycopy(D.F.buffer,D.F.index,element,offset,j);
						offset+=j;
						i-=j;
						D.F.index+=j;
					}
	
					if(keys)
						D.SkipRecord();
					else
						D.CheckRecordMarker(false);
	
					// The buffer grows by 8 slots whenever it is full.
					if(elementMax >= elementData.length)
					{
						byte[][] newData = new byte[elementMax+8][];
						System.arraycopy(elementData,0,newData,0,elementMax);
						elementData = newData;
					}
					elementData[elementMax++] = element;
				}
	
				D.UnlockGroupF();
			}while(elementMax<=0);
			// Leaves the cursor just outside the buffer so the caller's next step lands on the
			// first element in the chosen direction.
			if(backward)
				elementIx = elementMax;
			else
				elementIx = -1;
			bClearSelect = false;
		}
		finally
		{
			try
			{
				D.TermData();
				if(bClearSelect)
					clearSelect();
			} catch (Exception e) { }
		}
		return true;
    }

    public synchronized void clearSelect() throws LHException
    {
		if(m_ThisSession.m_iVerbose >=2)
			m_ThisSession.LogInfo("JLHSelect[" + this.hashCode() +"].clearSelect()",null);
		if(!bActive)
			throw new LHNotActiveException("LHSelect");
		if(group!=-1)
		{
			group = -1;

			Table.InitializeFileUse();
			LHSubs D = LHSubs.InitData(Table);

			try
			{
				if(!Table.ReadOnly)
				{
					synchronized (Table.syncResize)
					{
						// The low bit of SizeLock is checked again after the group-0 header is
						// loaded, and it is cleared and written back only if it is still set.
						if((Table.SizeLock & 1) != 0)
						{
							D.LoadGroup0Header(true);
							if((Table.SizeLock & 1) != 0)
							{
								Table.SizeLock = Table.SizeLock & ~1;
								D.UnloadGroup0Header();
							}
						}
					}
				}
			}
			finally
			{
				D.TermData();
				// Runs in finally so the table's select count drops even if the header update
				// throws.
				SelectUnlock();
			}
		}
    }

	private void SelectLock()
	{
		synchronized(Table.syncResize)
		{
			// SelectLocks counts the open passes on the table; UnlinkFromResize is then called
			// with it raised.
			Table.SelectLocks++;
		}
		LHSubs.UnlinkFromResize(Table);
	}

	private void SelectUnlock()
	{
		synchronized(Table.syncResize)
		{
			if(Table.SelectLocks>0)
			{
				Table.SelectLocks--;
				if(Table.SelectLocks==0)
				{
					synchronized(Table.syncVerified)
					{
						// When the last select lock goes, ModuloVerified is reset to 0 if SizeLock
						// is at most 1 and the verified modulo no longer matches Modulo.
						if(Table.SizeLock <= 1 && Table.ModuloVerified != Table.Modulo)
							Table.ModuloVerified = 0;
					}
				}
			}
		}
		LHSubs.CheckForResize(Table);
	}
}
