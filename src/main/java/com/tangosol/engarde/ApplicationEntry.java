package com.tangosol.engarde;

/**
 * Stores meta-information about an entry inside a packaged application.
 * <p>
 * <B>Each entry has a name which uses forward slashes ("/") as directory separators.</B>
 * For example, the following entries define a Java package and a class file:
 * <pre><code>
 *     "com/tangosol/net/"
 *     "com/tangosol/net/CacheFactory.class"
 * </code></pre>
 * Note that when creating entry names without operating system specific file separators,
 * it is more portable to employ the forward slash than the backslash ("\") and that many
 * packaging formats, including ZIP, require "/" for internal file separation.
 *
 */
public interface ApplicationEntry
    {
    /**
    * Return the full name of this entry.
    */
    public String getName();

    /**
    * Return the entry's original or compressed size if it is known.
    * <p/>
    * A return value of -1 indicates that the size is not known.
    */
    public long getSize();

    /**
    * Set the uncompressed size for this entry.
    * 
    * This method is not guaranteed to do anything: for example, if the
    * underlying archive does not store a size, then it will be ignored.
    *
    * @param lSize  uncompressed size of this entry in bytes; use 0 to
    *               indicate a directory
    */
    public void setSize(long lSize);

    /**
    * Return the timestamp of this entry if it is known.
    * <p/>
    * The result is a long value equivalent to java.util.Date's getTime()
    * return value. A value of -1 indicates that the time is not known.
    */
    public long getTime();
    
    /**
    * Set the timestamp value for this entry.
    * 
    * This method is not guaranteed to do anything: for example, if the
    * underlying archive does not store a date, then it will be ignored.
    *
    * @param lDate  uncompressed time of this entry
    */
    public void setTime(long lDate);
    }
