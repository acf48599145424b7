/*
 * Checks CompilePlan for Component.App: a child ($-name) is discardable unless the deltas table
 * lists it, the component itself is not, and super names come from the supers table for children
 * and from the dotted prefix otherwise, down to an empty name for Component; an unknown child
 * throws IllegalArgumentException for both queries.
 */
package com.tangosol.dev.component;

import static org.junit.Assert.*;

import com.tangosol.util.StringTable;

import org.junit.Test;

public class CompilePlanTest {

    @Test
    public void childrenAreDiscardedUnlessInDeltasAndSupersResolve() {
        StringTable supers = new StringTable();
        supers.put("Button", "Component.GUI.Button");
        supers.put("Label", "Component.GUI.Label");
        StringTable deltas = new StringTable();
        deltas.put("Label", "");
        CompilePlan plan = new CompilePlan("Component.App", supers, deltas);

        assertTrue(plan.isDiscardable("Component.App$Button"));
        assertFalse(plan.isDiscardable("Component.App$Label"));
        assertFalse(plan.isDiscardable("Component.App"));
        assertThrows(IllegalArgumentException.class, () -> plan.isDiscardable("Component.App$Missing"));

        assertEquals("Component.GUI.Button", plan.getSuperName("Component.App$Button"));
        assertEquals("Component", plan.getSuperName("Component.App"));
        assertEquals("", plan.getSuperName("Component"));
        assertThrows(IllegalArgumentException.class, () -> plan.getSuperName("Component.App$Missing"));
    }
}
