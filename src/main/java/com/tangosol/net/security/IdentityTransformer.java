package com.tangosol.net.security;

import javax.security.auth.Subject;

/**
 * Turns a Subject into the identity token that travels to the other end.
 */
public interface IdentityTransformer
    {
    /**
     * Return the token for the subject; an IdentityAsserter at the other end turns it back into a
     * Subject.
     */
    Object transformIdentity(Subject subject);
    }
