package com.tangosol.license;

/**
 * Thrown when a licence check refuses an operation.
 */
public class LicenseException
        extends RuntimeException
    {
    /**
     * Unchecked, so a refusal passes through callers that do not declare it.
     */
    public LicenseException(String sMsg)
        {
        super(sMsg);
        }
    }
