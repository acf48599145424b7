package com.tangosol.coherence.dsltools.precedence;

/**
* A syntax error, with the line and column (both from 1) where it was found.
*/
public class OPException
        extends RuntimeException
    {
    /**
    * Make the exception.
    *
    * @param sMessage  what is wrong
    * @param nLine     the line of the fault
    * @param nColumn   the column of the fault
    */
    public OPException(String sMessage, int nLine, int nColumn)
        {
        super(sMessage + " at line " + nLine + ", column " + nColumn);
        m_nLine   = nLine;
        m_nColumn = nColumn;
        }

    /**
    * Return the line of the fault.
    */
    public int getLine()
        {
        return m_nLine;
        }

    /**
    * Return the column of the fault.
    */
    public int getColumn()
        {
        return m_nColumn;
        }

    /**
     * RuntimeException is Serializable, so the version id is fixed here.
     */
    private static final long serialVersionUID = 1L;

    /**
    * The line of the fault.
    */
    private final int m_nLine;

    /**
    * The column of the fault.
    */
    private final int m_nColumn;
    }
