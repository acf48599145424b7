package com.tangosol.coherence.dsltools.precedence;

import java.util.HashMap;
import java.util.Map;

/**
* The tokens of a language, by their text: symbols, and reserved words in
* lower case. A word not in the table is a name.
*/
public class TokenTable
    {
    /**
    * Add a token under its id.
    */
    public void addToken(OPToken token)
        {
        // A later token with the same id replaces the earlier one. Words must be added in lower
        // case, since the scanner looks them up that way.
        m_mapToken.put(token.getId(), token);
        }

    /**
    * Return the token with the given id, or null.
    */
    public OPToken lookup(String sId)
        {
        return m_mapToken.get(sId);
        }

    /**
    * The tokens by id.
    */
    private final Map<String, OPToken> m_mapToken = new HashMap<>();
    }
