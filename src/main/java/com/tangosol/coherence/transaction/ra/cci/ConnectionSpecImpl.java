package com.tangosol.coherence.transaction.ra.cci;

import com.tangosol.coherence.transaction.Isolation;

import java.io.Serializable;

import javax.resource.cci.ConnectionSpec;

/**
 * ConnectionSpecImpl is a CCI ConnectionSpec.
 */
public class ConnectionSpecImpl
        implements ConnectionSpec, Serializable
    {
    // ----- public methods -------------------------------------------------

    /**
     * Default c'xtor.
     */
    public ConnectionSpecImpl()
        {
        }

    /**
     * Construct an ConnectionSpecImpl with the given Service name.
     *
     * @param sServiceName the name of the cluster service to access
     */
    public ConnectionSpecImpl(String sServiceName)
        {
        // Only the service name is set here. Auto-commit and eager stay true, isolation stays
        // READ_COMMITTED and the timeout stays 0 until their setters are called.
        m_sServiceName = sServiceName;
        }

    /**
     * Set the autocommit option for the transaction being started.
     *
     * @param fCommitOption  true if the transaction is to be committed
     *                       automatically - default is true if the value is
     *                       not set
     */
    public void setCommitOption(boolean fCommitOption)
        {
        // Replaces the default of true; isAutoCommit returns this same field.
        m_fCommitOption = fCommitOption;
        }

    /**
     * Obtain the auto-commit option for this ConnectionSpecImpl
     *
     * @return the auto-commit option for this ConnectionSpecImpl
     */
    public boolean isAutoCommit()
        {
        return m_fCommitOption;
        }

    /**
     * Set the name of the cluster service to access.
     *
     * @param sServiceName the name of the cluster service to access
     */
    public void setServiceName(String sServiceName)
        {
        // Overrides any name given to the constructor; null is stored as is.
        m_sServiceName = sServiceName;
        }

    /**
     * Obtain the name of the cluster service to access.
     *
     * @return the name of the cluster service to access
     */
    public String getServiceName()
        {
        return m_sServiceName;
        }

    /**
     * Set the isolation level of the native transaction to be used.
     *
     * @param isolation  the isolation level
     */
    public void setIsolation(Isolation isolation)
        {
        // Stored as given with no null check, so a null replaces the READ_COMMITTED default and
        // getIsolation then returns null.
        m_isolation = isolation;
        }

    /**
     * Return the isolation level.
     *
     * @return the isolation level
     */
    public Isolation getIsolation()
        {
        return m_isolation;
        }

    /**
     * Set the eager option for the native transaction to be used.
     *
     * @param fEager  the eager option
     */
    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    /**
     * Return the value of the eager option
     *
     * @return  returns the value of the eager option
     */
    public boolean isEager()
        {
        return m_fEager;
        }

    /**
     * Set the timeout value, in seconds, for any lock acquisition requests
     * used for native transactions.
     *
     * @param nSeconds  the timeout value in seconds
     */
    public void setTimeout(int nSeconds)
        {
        // Kept as given, in seconds, with no range check; a zero or negative value is passed on
        // unchanged.
        m_nTimeout = nSeconds;
        }

    /**
     * Return the timeout value, in seconds, for any lock acquisition requests
     * used for native transactions.
     *
     * @return  returns the timeout value in seconds
     */
    public int getTimeout()
        {
        // Returns 0 unless setTimeout was called.
        return m_nTimeout;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The Timeout value.
     */
    private int m_nTimeout;

    /**
     * The CommitOption
     */
    private boolean m_fCommitOption = true; // default autocommit to true

    /**
     * The isolation level for the native transaction. The default is to use
     * READ_COMMITTED.
     */
    private Isolation m_isolation = Isolation.READ_COMMITTED;

    /**
     * The eager option for the native transaction. The default is to use
     * eager locking.
     */
    private boolean m_fEager = true;

    /**
     * The name of the cluster service to access.
     */
    private String m_sServiceName;
    }
