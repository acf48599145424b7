package com.tangosol.util.extractor;

import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;
import java.util.Map;

/**
 * An extractor that makes and removes its own index in a map of indexes (extractor -> MapIndex).
 */
public interface IndexAwareExtractor
        extends ValueExtractor
    {
    /**
    * Create the index, add it to mapIndex and return it; null if none was added.
    */
    MapIndex createIndex(boolean fOrdered, Comparator comparator, Map mapIndex);

    /**
    * Remove the index from mapIndex and return it (null if there was none).
    */
    MapIndex destroyIndex(Map mapIndex);
    }
