package com.tangosol.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the streams a message is read from and written to (for example to compress them).
 */
public interface WrapperStreamFactory
    {
    /**
     * Returns the stream a message is read from, reading through the given one.
     */
    InputStream getInputStream(InputStream stream);

    OutputStream getOutputStream(OutputStream stream);
    }
