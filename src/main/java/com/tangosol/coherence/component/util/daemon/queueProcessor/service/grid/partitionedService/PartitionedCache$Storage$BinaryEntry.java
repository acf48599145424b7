package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.Util;
import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapTrigger;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.comparator.SafeComparator;

import java.util.Map;

/**
 * Entry view over one key in a storage's resource map, holding the key and value in Binary and/or
 * converted form and tracking lazy conversion, loading, updates and removal in a single state
 * bitmask.
 */
public class PartitionedCache$Storage$BinaryEntry
        extends    Util
        implements BinaryEntry,
                   MapTrigger.Entry
    {
    // ---- Fields declarations ----
    
    /**
     * Property KEY_BINARY
     *
     * Key deserialization is deferred; key is only available as Binary value.
     */
    protected static final int KEY_BINARY = 1;
    
    /**
     * Property KEY_CONVERTED
     *
     * Key conversion is done.
     */
    protected static final int KEY_CONVERTED = 2;
    
    /**
     * Property ORIG_MASK
     *
     * Original value-present flag mask.
     */
    protected static final int ORIG_MASK = 196608;
    
    /**
     * Property ORIG_NONE
     *
     * Entity original value is not present.
     */
    protected static final int ORIG_NONE = 65536;
    
    /**
     * Property ORIG_PRESENT
     *
     * Entity original value is present.
     */
    protected static final int ORIG_PRESENT = 131072;
    
    /**
     * Property VALUE_BINARY
     *
     * Value deserialization is deferred; value is only available as Binary value.
     */
    protected static final int VALUE_BINARY = 4;
    
    /**
     * Property VALUE_CONVERTED
     *
     * Value conversion is done.
     */
    protected static final int VALUE_CONVERTED = 8;
    
    /**
     * Property VALUE_LOADED
     *
     * The entry's value has been loaded from the resource map.
     */
    protected static final int VALUE_LOADED = 16;
    
    /**
     * Property VALUE_NONE
     *
     * The entry is known to have no value.
     */
    protected static final int VALUE_NONE = 32;
    
    /**
     * Property VALUE_READONLY
     *
     * Entity is only readable.
     */
    protected static final int VALUE_READONLY = 64;
    
    /**
     * Property VALUE_REMOVED
     *
     * Entity removed.
     */
    protected static final int VALUE_REMOVED = 128;
    
    /**
     * Property VALUE_SYNTHETIC
     *
     * Synthetic Entry Update operation if true.
     */
    protected static final int VALUE_SYNTHETIC = 256;
    
    /**
     * Property VALUE_UPDATED
     *
     * Entity updated.
     */
    protected static final int VALUE_UPDATED = 512;
    
    /**
     * Property BinaryKey
     *
     * Key in internal format to be deserialized lazily.
     */
    private Binary binaryKey;
    
    /**
     * Property BinaryValue
     *
     * Optional value in internal format to be deserialized lazily.
     */
    private Binary binaryValue;
    
    /**
     * Property ConvertedKey
     *
     * Converted key. The master copy of the key can be Binary or converted value.
     */
    private transient Object convertedKey;
    
    /**
     * Property ConvertedValue
     *
     * Converted value. The master copy of the value can be Binary or converted
     * value.
     */
    private transient Object convertedValue;
    
    /**
     * Property State
     *
     * Flags field.
     */
    private transient int state;
    
    // Default constructor
    public PartitionedCache$Storage$BinaryEntry()
        {
        this(null, null, true);
        }
    
    // Initializing constructor
    public PartitionedCache$Storage$BinaryEntry(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
    
        if (fInit)
            {
            __init();
            }
        }
    
    /**
     * Convert state bitmask into a string of " | "-separated descriptions of the
     * state.
     */
    public static String formatState(int nState)
        {
        StringBuffer buf = new StringBuffer();
        if (((KEY_BINARY        & nState) != 0)) buf.append(" | KEY_BINARY");
        if (((KEY_CONVERTED     & nState) != 0)) buf.append(" | KEY_CONVERTED");
        if (((VALUE_BINARY      & nState) != 0)) buf.append(" | VALUE_BINARY");
        if (((VALUE_CONVERTED   & nState) != 0)) buf.append(" | VALUE_CONVERTED");
        if (((VALUE_NONE        & nState) != 0)) buf.append(" | VALUE_NONE");
        if (((VALUE_READONLY    & nState) != 0)) buf.append(" | VALUE_READONLY");
        if (((VALUE_REMOVED     & nState) != 0)) buf.append(" | VALUE_REMOVED");
        if (((VALUE_SYNTHETIC   & nState) != 0)) buf.append(" | VALUE_SYNTHETIC");
        if (((VALUE_UPDATED     & nState) != 0)) buf.append(" | VALUE_UPDATED");
        if (((VALUE_LOADED      & nState) != 0)) buf.append(" | VALUE_LOADED");
        if (((ORIG_PRESENT      & nState) != 0)) buf.append(" | ORIG_PRESENT");
        if (((ORIG_NONE         & nState) != 0)) buf.append(" | ORIG_NONE");
        // Every fragment starts with " | ", so dropping the first three characters removes the
        // leading separator; for KEY_BINARY and VALUE_NONE (state 33) this gives "KEY_BINARY |
        // VALUE_NONE". With no flags set the result is an empty string.
        return (buf.length() > 0) ? buf.substring(3) : "";
        }
    
    // Declared at the super level
    /**
     * Getter for property _Instance.<p>
    * Auto generated 
     */
    public static Component get_Instance()
        {
        return new PartitionedCache$Storage$BinaryEntry();
        }
    
    /**
     * This is an accessor method <b>shortcut</b> to the Module
     *  (a child of the _Root component). It has a synthetic access to a property
     * with the same  name belonging to another component.
     *  This accessor is  auto-generated.
     */
    private final Component get_Module()
        {
        return get_Parent().get_Parent();
        }
    
    /**
     * Throw if this entry is read-only.
     */
    protected void checkMutable()
        {
        if (((getState() & VALUE_READONLY) != 0))
            {
            throw new UnsupportedOperationException(
                    "Read-only entry does not allow Map modifications");
            }
        }
    
    /**
     * Keep both the key and the value in Binary form.
     */
    public void disableConversion()
        {
        // Setting the BINARY flags makes getKey and getValue return the Binary forms and skip the
        // up-converter.
        setState(getState() | (KEY_BINARY | VALUE_BINARY));
        }
    
    /**
     * Keep the key in Binary form.
     */
    public void disableKeyConversion()
        {
        setState(getState() | KEY_BINARY);
        }
    
    /**
     * Allow the key to be converted.
     */
    public void enableKeyConversion()
        {
        // Once this flag is cleared, the next getKey converts and caches the key unless
        // KEY_CONVERTED is already set.
        setState(getState() & ~KEY_BINARY);
        }
    
    public void ensureReadOnly()
        {
        setState(getState() | VALUE_READONLY);
        }
    
    public void ensureWriteable()
        {
        setState(getState() & ~VALUE_READONLY);
        }
    
    // Declared at the super level
    /**
     * Return the resource map of the parent storage.
     */
    public Map getBackingMap()
        {
        return getStorage().getResourceMap();
        }
    
    // Declared at the super level
    /**
     * Getter for property BinaryKey.<p>
    * Key in internal format to be deserialized lazily.
     */
    public Binary getBinaryKey()
        {
        return (Binary) this.binaryKey;
        }
    
    // Declared at the super level
    public BackingMapManagerContext getContext()
        {
        return getStorage().getService().getBackingMapContext();
        }
    
    // Accessor for the property "ConvertedKey"
    /**
     * Getter for property ConvertedKey.<p>
    * Converted key. The master copy of the key can be Binary or converted value.
     */
    protected Object getConvertedKey()
        {
        return this.convertedKey;
        }
    
    // Accessor for the property "ConvertedValue"
    /**
     * Getter for property ConvertedValue.<p>
    * Converted value. The master copy of the value can be Binary or converted
    * value.
     */
    protected Object getConvertedValue()
        {
        return this.convertedValue;
        }
    
    // Declared at the super level
    /**
     * Getter for property Key.<p>
    * The key of the Entry.
     */
    public Object getKey()
        {
        Object oKey;
    
        int nState = getState();
    
        // KEY_BINARY takes priority over KEY_CONVERTED, so a key that was already converted is
        // still returned as Binary while conversion is disabled.
        if ((nState & KEY_BINARY) != 0)
            {
            oKey = getBinaryKey();
            }
        else if ((nState & KEY_CONVERTED) != 0)
            {
            oKey = getConvertedKey();
            }
        else
            {
            oKey = getStorage().getConverterUp().convert(getBinaryKey());
            setConvertedKey(oKey);
            // nState was read before conversion, so OR-ing it back keeps every flag that was set
            // on entry; this caches the converted key for later calls.
            setState(KEY_CONVERTED | nState);
            }
    
        return oKey;
        }
    
    /**
     * Getter for property Map.<p>
    * Return the Map that contains this Entry.
     */
    public Map getMap()
        {
        return getStorage().getResourceMap();
        }
    
    // Declared at the super level
    public Serializer getSerializer()
        {
        return getStorage().getService().getSerializer();
        }
    
    // Accessor for the property "State"
    /**
     * Getter for property State.<p>
    * Flags field.
     */
    protected int getState()
        {
        return this.state;
        }
    
    // Accessor for the property "Storage"
    /**
     * Getter for property Storage.<p>
    * Parent component.
     */
    public PartitionedCache$Storage getStorage()
        {
        return (PartitionedCache$Storage) get_Parent();
        }
    
    // Declared at the super level
    /**
     * Returns the value for this Entry, or <tt>null</tt> if the Entry does not
     * exist in the Map.
     *
     * @return the value for this Entry
     */
    public Object getValue()
        {
        Object oValue;
    
        int nState = getState();
    
        if ((nState & VALUE_BINARY) != 0)
            {
            oValue = getBinaryValue();
            }
        else if ((nState & VALUE_CONVERTED) != 0)
            {
            oValue = getConvertedValue();
            }
        else
            {
            oValue = getStorage().getConverterUp().convert(getBinaryValue());
            setConvertedValue(oValue);
            // The state is re-read here, not taken from nState, because getBinaryValue may set
            // VALUE_LOADED or VALUE_NONE during the conversion.
            setState(getState() | VALUE_CONVERTED);
            }
    
        return oValue;
        }
    
    // Declared at the super level
    public boolean isOriginalPresent()
        {
        boolean fPresent;
      
        int nState = getState();
        // ORIG_PRESENT and ORIG_NONE (together ORIG_MASK) cache the answer, so the resource map is
        // queried at most once per reset unless updateOriginalBinaryValue sets the answer
        // directly.
        if ((nState & ORIG_MASK) != 0)
            {
            fPresent = (nState & ORIG_PRESENT) != 0;
            }
        else if (getMap().containsKey(getBinaryKey()))
            {
            setState(nState | ORIG_PRESENT);
            fPresent = true;
            }
        else
            {
            setState(nState | ORIG_NONE);
            fPresent = false;
            }
    
        return fPresent;
        }
    
    // Declared at the super level
    public boolean isPresent()
        {
        boolean fPresent;
        
        int nState = getState();
        // Removal or a known-absent value wins over any update or load flag; remove and setValue
        // keep these two groups mutually exclusive.
        if ((nState & (VALUE_REMOVED | VALUE_NONE)) != 0)
            {
            fPresent = false;
            }
        else if ((nState & (VALUE_UPDATED | VALUE_LOADED)) != 0)
            {
            fPresent = true;
            }
        else
            {
            // While the entry is untouched, presence is the same as presence in the resource map.
            fPresent = isOriginalPresent();
            }
    
        return fPresent;
        }
    
    /**
     * Determine if this Entry corresponds to a Map mutation request that was
     * generated synthetically.
     *
     * @return true if this Entry represents a synthetic Map mutation request; false
     *         otherwise
     */
    public boolean isSynthetic()
        {
        return (getState() & VALUE_SYNTHETIC) != 0;
        }
    
    /**
     * Return true if the Entry has been updated or removed.
     */
    public boolean isValueChanged()
        {
        return (getState() & (VALUE_UPDATED | VALUE_REMOVED)) != 0;
        }
    
    // Accessor for the property "ValueConverted"
    /**
     * Getter for property ValueConverted.<p>
    * Return true if the value has been converted to campatible format (also set
    * when value is updated or set by application code).
     */
    public boolean isValueConverted()
        {
        return (getState() & VALUE_CONVERTED) != 0;
        }
    
    // Accessor for the property "ValueLoaded"
    /**
     * Getter for property ValueLoaded.<p>
    * Return true if value has been loaded.
     */
    public boolean isValueLoaded()
        {
        return (getState() & VALUE_LOADED) != 0;
        }
    
    // Accessor for the property "ValueRemoved"
    /**
     * Getter for property ValueRemoved.<p>
    * Return true if the Entry has been removed.
     */
    public boolean isValueRemoved()
        {
        return (getState() & VALUE_REMOVED) != 0;
        }
    
    // Accessor for the property "ValueUpdated"
    /**
     * Getter for property ValueUpdated.<p>
    * Return true if the Entry has been updated.
     */
    public boolean isValueUpdated()
        {
        return (getState() & VALUE_UPDATED) != 0;
        }
    
    // Declared at the super level
    /**
     * Mark this Entry as removed.
     */
    public void remove(boolean fSynthetic)
        {
        checkMutable();
    
        // Both forms are cleared, and VALUE_CONVERTED with a null converted value makes getValue
        // return null without converting again.
        setConvertedValue(null);
        setBinaryValue(null);
        int nState = getState() | VALUE_CONVERTED | VALUE_REMOVED | VALUE_NONE;
        nState &= ~VALUE_UPDATED; // can't be "updated" and "removed" simultaneously
        if (fSynthetic)
            {
            nState |= VALUE_SYNTHETIC;
            }
        else
            {
            nState &= ~VALUE_SYNTHETIC;
            }
        setState(nState);
        }
    
    /**
     * Reset BinaryEntry.
     */
    public void reset(Binary binKey)
        {
        _assert(binKey != null);
    
        // clear everything except for the VALUE_READONLY, the KEY_BINARY and
        // VALUE_BINARY
        setState(getState() & (VALUE_READONLY | KEY_BINARY | VALUE_BINARY));
        setBinaryKey(binKey);
        setBinaryValue(null);
    
        // The _Feed slot caches the converted original value and the _Sink slot holds the original
        // Binary; null in both forces lazy reload in getOriginalValue and getOriginalBinaryValue.
        set_Feed(null); // null-out memorized original value
        set_Sink(null); // (special marker to signifying no info)
        }
    
    /**
     * Reset BinaryEntry.
     */
    public void reset(Binary binKey, Binary binValue, Binary binOrigValue)
        {
        _assert(binKey != null);
    
        // clear everything except for the VALUE_READONLY, the KEY_BINARY and
        // VALUE_BINARY; ORIG_PRESENT is set only if an original value is supplied
        setState(getState() & (VALUE_READONLY | KEY_BINARY | VALUE_BINARY)
                 | (binOrigValue == null ? 0 : ORIG_PRESENT));
        setBinaryKey(binKey);
        setBinaryValue(binValue);
    
        set_Feed(null);           // null-out memorized original value
        set_Sink(binOrigValue);   // (original value in Binary format)
        }
    
    // Accessor for the property "BinaryKey"
    /**
     * Setter for property BinaryKey.<p>
    * Key in internal format to be deserialized lazily.
     */
    public void setBinaryKey(Binary binKey)
        {
        this.binaryKey = binKey;
        }
    
    // Accessor for the property "BinaryValue"
    /**
     * Setter for property BinaryValue.<p>
    * Optional value in internal format to be deserialized lazily.
     */
    public void setBinaryValue(Binary binValue)
        {
        this.binaryValue = binValue;
        }
    
    // Accessor for the property "ConvertedKey"
    /**
     * Setter for property ConvertedKey.<p>
    * Converted key. The master copy of the key can be Binary or converted value.
     */
    protected void setConvertedKey(Object o)
        {
        this.convertedKey = o;
        }
    
    // Accessor for the property "ConvertedValue"
    /**
     * Setter for property ConvertedValue.<p>
    * Converted value. The master copy of the value can be Binary or converted
    * value.
     */
    protected void setConvertedValue(Object o)
        {
        this.convertedValue = o;
        }
    
    // Accessor for the property "State"
    /**
     * Setter for property State.<p>
    * Flags field.
     */
    protected void setState(int nState)
        {
        this.state = nState;
        }
    
    // Declared at the super level
    /**
     * Update the value of this Entry.
     *
     * @param oValue  the new value for this Entry
     *
     * @return the previous value for this Entry
     */
    public Object setValue(Object oValue)
        {
        checkMutable();
    
        // The old value is read before the update, since setValue(Object, boolean) discards the
        // Binary and converted forms.
        Object oValueOld = getValue();
        setValue(oValue, false);
        return oValueOld;
        }
    
    // Declared at the super level
    /**
     * Update the value of this Entry.
     *
     * @param oValue  The new value for this Entry
     * @param fSynthetic  True if this Entry represents a synthetic mutation request
     *     as described by the contract of the #isSynthetic API
     */
    public void setValue(Object oValue, boolean fSynthetic)
        {
        checkMutable();
    
        setConvertedValue(oValue);
        setBinaryValue(null);
        // The new value is held only in converted form; getBinaryValue converts it down again when
        // it is requested.
        int nState = (getState() | VALUE_CONVERTED | VALUE_UPDATED) & ~(VALUE_REMOVED | VALUE_NONE);
        if (fSynthetic)
            {
            nState |= VALUE_SYNTHETIC;
            }
        else
            {
            nState &= ~VALUE_SYNTHETIC;
            }
        setState(nState);
        }
    
    // Declared at the super level
    public String toString()
        {
        int nState = getState();
        // The key and value are only printed in converted form if they are already converted, so
        // toString never triggers a conversion or a map load.
        return new StringBuffer(String.valueOf(get_Name())).append("{Key=").append(((nState & KEY_CONVERTED) != 0) ? String.valueOf(getKey()) : toString(getBinaryKey())).append(", Value=").append(((nState & VALUE_CONVERTED) != 0) ? String.valueOf(getValue()) : toString(getBinaryValue())).append(", State=").append(formatState(nState)).append('}').toString();
        }
    
    // Declared at the super level
    /**
     * Update the Binary value for this entry; a null value removes the entry
     * synthetically.
     *
     * @param binValue  the new binary Value for this Entry
     */
    public void updateBinaryValue(Binary binValue)
        {
        if (binValue == null)
            {
            remove(true);
            }
        else
            {
            // VALUE_CONVERTED is cleared so that getValue reconverts from the new Binary instead
            // of returning a stale converted value.
            setState((getState() | VALUE_UPDATED) & ~(VALUE_REMOVED | VALUE_CONVERTED | VALUE_NONE));
            setBinaryValue(binValue);
            }
        }
    
    /**
     * Set the original value in Binary format and record whether it is present.
     */
    public void updateOriginalBinaryValue(Binary binValue)
        {
        set_Sink(binValue);
    
        if (binValue == null)
            {
            // Operator precedence gives (state & ~ORIG_MASK) | ORIG_NONE, so exactly one ORIG flag
            // stays set.
            setState(getState() & ~ORIG_MASK | ORIG_NONE);
            }
        else
            {
            setState(getState() & ~ORIG_MASK | ORIG_PRESENT);
            }
        }
    
    // Declared at the super level
    public void __init()
        {
        // private initialization
        __initPrivate();
    
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    // Declared at the super level
    /**
     * Private initializer.
     */
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }
    
    // Declared at the super level
    public Object getOriginalValue()
        {
        Object oValue = get_Feed();
        // A null cache cannot be told apart from a converted original that is null, so in that
        // case the conversion runs again on every call.
        if (oValue == null)
            {
            oValue = getStorage().getConverterUp().convert(getOriginalBinaryValue());
            set_Feed(oValue);
            }
        return oValue;
        }
    
    // Declared at the super level
    public int compareTo(Object o)
        {
        // Ordering and equality use only the Binary key; the value and state do not affect them.
        return SafeComparator.compareSafe(null, getBinaryKey(), ((PartitionedCache$Storage$BinaryEntry) o).getBinaryKey());
        }
    
    // Declared at the super level
    public boolean equals(Object obj)
        {
        return !(obj instanceof PartitionedCache$Storage$BinaryEntry) ? false
            : Base.equals(getBinaryKey(), ((PartitionedCache$Storage$BinaryEntry) obj).getBinaryKey());
        }
    
    // Declared at the super level
    public Binary getBinaryValue()
        {
        Binary binValue = this.binaryValue;
        if (binValue == null)
            {
            int nState = getState();
            // With VALUE_NONE set, null is returned at once and no map lookup is repeated.
            if ((nState & VALUE_NONE) == 0)
                {
                if ((nState & VALUE_CONVERTED) != 0)
                    {
                    binValue = (Binary) getStorage().getConverterValueDown().convert(getConvertedValue());
                    }
                else if (isOriginalPresent())
                    {
                    binValue = getOriginalBinaryValue();
                    }
                else
                    {
                    binValue = (Binary) getMap().get(getBinaryKey());
                    if (binValue != null)
                        {
                        // VALUE_LOADED is set only when the value actually came from the resource
                        // map; it makes isPresent true and stops extract from using an index.
                        setState(getState() | VALUE_LOADED);
                        }
                    }
    
                if (binValue == null)
                    {
                    setState(getState() | VALUE_NONE);
                    }
                else
                    {
                    setBinaryValue(binValue);
                    }
                }
            }
    
        return binValue;
        }
    
    // Declared at the super level
    public int hashCode()
        {
        Binary binKey = getBinaryKey();
        return binKey == null ? 0 : binKey.hashCode();
        }
    
    /**
     * Convert Binary value to a human-readable string.
     */
    protected String toString(Binary value)
        {
        final int MAX_BYTES = 512;
    
        // A null value has length 0, so it takes the String.valueOf branch and prints "null".
        int cb = value == null ? 0 : value.length();
        // Values longer than 512 bytes are shortened to a hex escape of their first 512 bytes plus
        // "...", which keeps log lines bounded.
        return cb <= MAX_BYTES ? String.valueOf(value) :
            new StringBuffer("Binary(length=").append(value.length()).
            append(", value=").append(Base.toHexEscape(value.toByteArray(0, MAX_BYTES))).
            append("...)").toString();
        }
    
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/PartitionedCache$Storage$BinaryEntry"
                    .replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    
    // Accessor for the property "OriginalBinaryValue"
    /**
     * Getter for property OriginalBinaryValue.<p>
    * The original value in internal ("Binary") format.
     */
    public Binary getOriginalBinaryValue()
        {
        Object binValue = get_Sink();
    
        // A null _Sink is only looked up in the map when the original is known or found to exist;
        // otherwise null is returned with no second lookup.
        if (binValue == null && isOriginalPresent())
            {
            binValue = getMap().get(getBinaryKey());
            if (binValue != null)
                {
                set_Sink(binValue);
                }
            }
    
        return (Binary) binValue;
        }
    
    // Declared at the super level
    public Object extract(ValueExtractor extractor)
        {
        // attempt to use a MapIndex
        if ((getState() & (VALUE_UPDATED | VALUE_REMOVED | VALUE_LOADED)) == 0)
            {
            Map mapIndex = getStorage().getIndexMap();
            if (mapIndex != null)
                {
                MapIndex index = (MapIndex) mapIndex.get(extractor);
                if (index != null)
                    {
                    Object oValue = index.get(getBinaryKey());
                    // NO_VALUE means the index has no entry for this key, so the code falls
                    // through to extracting from the entry.
                    if (MapIndex.NO_VALUE != oValue)
                        {
                        return oValue;
                        }
                    }
                }
            }
    
        // the key must be convertible while extracting
        int  nState     = getState();
        // Extractors need the object form of the key, so KEY_BINARY is lifted for the call and
        // restored in finally, even if extraction throws.
        boolean fBinKey = (nState & KEY_BINARY) != 0;
        if (fBinKey)
            {
            setState(~KEY_BINARY & nState);
            }
        try
            {
            return InvocableMapHelper.extractFromEntry(extractor, this);
            }
        finally
            {
            if (fBinKey)
                {
                setState(getState() | KEY_BINARY);
                }
            }
        }
    
    // From interface: com.tangosol.util.BinaryEntry
    // Declared at the super level
    public void update(ValueUpdater updater, Object oValue)
        {
        InvocableMapHelper.updateEntry(updater, this, oValue);
        }
    
    // ---- class: com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$Storage$BinaryEntry
    }
