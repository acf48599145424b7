/*
 * Represents a directory of LH tables and the settings read from it. The constructor resolves the
 * directory name, applies defaults, then reads an optional REVPARAM file there as "keyword =
 * value" tokens, setting read-only, fill-character and two flush flags. Unknown words and stray
 * tokens are skipped. Any exception while reading is swallowed, so the volume keeps the defaults
 * plus whatever was parsed before the failure. LHTable instances are cached by file name through
 * get and put, and LHTable reads m_Name and m_ReadOnly when building paths and opening its primary
 * file.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Properties;

/**
 * LH Volume.
 */
class LHVolume
    {
    /**
     * Map a directory name to a local path using the given properties.
     */
    static String ConvertToLocalPath(String DirName, Properties ServerParams)
        {
        // Without properties, or without a property named DirName, the name is returned unchanged;
        // a property keyed by DirName replaces it with its value.
        if (ServerParams != null)
            {
            String sLocalPath = ServerParams.getProperty(DirName);
            if (sLocalPath != null)
                {
                return sLocalPath;
                }
            }
        return DirName;
        }

    /**
     * Constructor.
     */
    LHVolume(String Name)
        {
        // With null properties this always yields Name itself.
        m_Name               = ConvertToLocalPath(Name, null);

        // Defaults that stand when REVPARAM is absent, omits a keyword or gives it an unreadable
        // value.
        m_ReadOnly           = false;
        m_FillCharacter      = 0;
        m_FlushAllUpdates    = false;
        m_FlushFileSizeUpdates = false;

        m_LHTables           = new Hashtable();

        // read in the parameters
        try
            {
            // Any I/O or parse exception raised from here on is caught and ignored.
            File file = new File(m_Name, "REVPARAM");
            if (file.exists())
                {
                FileInputStream in = new FileInputStream(file);
                try
                    {
                    StreamTokenizer st = new StreamTokenizer(in);
                    // Lowercasing makes keywords and word values case-insensitive, so "ReadOnly =
                    // Yes" matches "readonly" and "yes".
                    st.lowerCaseMode(true);
                    // StreamTokenizer treats '/' as a comment character by default; making it
                    // ordinary returns it as a single token, which the default branch skips.
                    st.ordinaryChar('/');

                    // Each pass examines the current token; every branch either advances or breaks
                    // out on EOF, so the loop ends.
                    EXIT:
                    for (st.nextToken(); ; )
                        { 
                        switch (st.ttype)
                            {
                            case StreamTokenizer.TT_WORD:
                                // Keyword length preselects the candidate; a word of matching
                                // length but different text is skipped.
                                switch(st.sval.length())
                                    {
                                    case 8:
                                        if (st.sval.equals("readonly"))
                                            {
                                            // If '=' is missing, the token after the keyword stays
                                            // current and is examined on the next pass, so
                                            // "readonly fillcharacter = 3" still sets the fill
                                            // character.
                                            if (SkipEquals(st) && LoadBoolean(st))
                                                {
                                                // LoadBoolean leaves 0 or 1 in nval for words, and
                                                // any nonzero number also counts as true, e.g.
                                                // "readonly = 2".
                                                m_ReadOnly = st.nval != 0;
                                                st.nextToken();
                                                }
                                            break;
                                            }
                                        st.nextToken();
                                    break;

                                    case 13:
                                        if (st.sval.equals("fillcharacter"))
                                            {
                                            // Only a numeric value is taken; it is truncated to
                                            // int, so 32.7 becomes 32.
                                            if (SkipEquals(st) && st.ttype == StreamTokenizer.TT_NUMBER)
                                                {
                                                m_FillCharacter = (int) st.nval;
                                                st.nextToken();
                                                }
                                            break;
                                            }
                                        st.nextToken();
                                    break;

                                    case 15:
                                        if (st.sval.equals("flushallupdates"))
                                            {
                                            if (SkipEquals(st) && LoadBoolean(st))
                                                {
                                                m_FlushAllUpdates = st.nval != 0;
                                                st.nextToken();
                                                }
                                            break;
                                            }
                                        st.nextToken();
                                    break;

                                    case 20:
                                        if (st.sval.equals("flushfilesizeupdates"))
                                            {
                                            if (SkipEquals(st) && LoadBoolean(st))
                                                {
                                                m_FlushFileSizeUpdates = st.nval != 0;
                                                st.nextToken();
                                                }
                                            break;
                                            }
                                        st.nextToken();
                                    break;

                                    default:
                                        st.nextToken();
                                    break;
                                    }
                            break;

                            case StreamTokenizer.TT_EOF:
                            break EXIT;

                            default:
                                st.nextToken();
                            break;
                            }
                        }
                    }
                finally
                    {
                    in.close();
                    }
                }
            }
        catch (Exception e) {}
        }

    /**
     * Advances once; on '=' advances again so the value token is current and returns true,
     * otherwise leaves the non-'=' token current and returns false.
     */
    private boolean SkipEquals(StreamTokenizer st)
            throws IOException
        {
        st.nextToken();
        if (st.ttype != (int) '=')
            {
            return false;
            }

        st.nextToken();
        return true;
        }

    /**
     * Never advances the tokenizer; accepted words store 1.0 or 0.0 in nval so callers read a word
     * or a number the same way.
     */
    private boolean LoadBoolean(StreamTokenizer st)
        {
        switch (st.ttype)
            {
            case StreamTokenizer.TT_WORD:
                switch (st.sval.length())
                    {
                    case 2: // no
                        if (st.sval.equals("no"))
                            {
                            st.nval = 0.0;
                            return true;
                            }
                        break;
                    case 3: // yes
                        if (st.sval.equals("yes"))
                            {
                            st.nval = 1.0;
                            return true;
                            }
                        break;
                    case 4: // True
                        if (st.sval.equals("true"))
                            {
                            st.nval = 1.0;
                            return true;
                            }
                        break;
                    case 5: // False
                        if (st.sval.equals("false"))
                            {
                            st.nval = 0.0;
                            return true;
                            }
                        break;
                    }
                return false;

            case StreamTokenizer.TT_NUMBER:
                return true;

            default:
                return false;
            }
        }

    /**
     * Returns null when no table is cached under fileName.
     */
    LHTable get(String fileName)
        {
        return (LHTable) m_LHTables.get(fileName);
        }

    //returns prev value
    LHTable put(String fileName, LHTable lhTable)
        {
        return (LHTable) m_LHTables.put(fileName, lhTable);
        }

    /**
     * Config state
     */
    String m_Name;     
 
    /**
     * LHTable starts from this value and may still become read-only if a security manager denies
     * write access.
     */
    boolean m_ReadOnly;
   
    int m_FillCharacter;
   
    boolean m_FlushAllUpdates; 
   
    boolean m_FlushFileSizeUpdates;
    
    /**
     * Tables of this volume, keyed by file name.
     */    
    Hashtable m_LHTables;
    }
