package com.tangosol.util;

import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.extractor.MultiExtractor;
import com.tangosol.util.filter.EntryFilter;

import java.util.Map;

/**
 * Helpers that apply filters, extractors and updaters to map entries.
 */
public class InvocableMapHelper
        extends Base
    {
    /**
    * Test the entry: an EntryFilter sees the entry, any other filter its value.
    */
    public static boolean evaluateEntry(Filter filter, Map.Entry entry)
        {
        // Only an EntryFilter sees the key; a null filter throws NullPointerException here.
        return filter instanceof EntryFilter ? ((EntryFilter) filter).evaluateEntry(entry)
                                             : filter.evaluate(entry.getValue());
        }

    /**
    * Extract from the entry: a KeyExtractor from its key, any other extractor from its value.
    */
    public static Object extractFromEntry(ValueExtractor extractor, Map.Entry entry)
        {
        // A MultiExtractor is checked first because it takes the whole entry itself.
        if (extractor instanceof MultiExtractor)
            {
            return ((MultiExtractor) extractor).extractFromEntry(entry);
            }
        return extractor instanceof KeyExtractor ? extractor.extract(entry.getKey())
                                                 : extractor.extract(entry.getValue());
        }

    /**
    * Update the entry's value through the updater and set it back into the entry; a null
    * updater replaces the value.
    */
    public static void updateEntry(ValueUpdater updater, Map.Entry entry, Object oValue)
        {
        if (updater == null)
            {
            entry.setValue(oValue);
            }
        else
            {
            // The updater changes the value object in place.
            Object oTarget = entry.getValue();
            updater.update(oTarget, oValue);
            // Set the same object back so the entry records that it changed.
            entry.setValue(oTarget);
            }
        }
    }
