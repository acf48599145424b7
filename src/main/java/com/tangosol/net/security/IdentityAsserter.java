package com.tangosol.net.security;

import javax.security.auth.Subject;

/**
 * Turns an identity token from the other end back into a Subject, refusing one it does not
 * accept.
 */
public interface IdentityAsserter
    {
    /**
    * @throws SecurityException  if the token is not acceptable
    */
    Subject assertIdentity(Object oToken);
    }
