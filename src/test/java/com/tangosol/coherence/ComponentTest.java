package com.tangosol.coherence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * onInit runs once per component, parent first, only after the whole tree is built; a child
 * made by _newChild on an initialised parent is initialised at once.
 */
public class ComponentTest
    {
    // names in the order their onInit ran
    static final List LOG = new ArrayList();

    public static class Node
            extends com.tangosol.coherence.component.Util
        {
        public Node(String sName, Component compParent, boolean fInit)
            {
            // Passing false leaves initialisation to this constructor, so this class's __init
            // builds the children.
            super(sName, compParent, false);
            if (fInit)
                {
                __init();
                }
            }

        public void __init()
            {
            __initPrivate();
            if (get_Parent() == null)
                {
                // Only the root builds A and B, and only A builds A1, so the tree is Root, then A
                // (with A1), then B.
                _addChild(new Node("A", this, true), "A");
                _addChild(new Node("B", this, true), "B");
                }
            else if (get_Name().equals("A"))
                {
                _addChild(new Node("A1", this, true), "A1");
                }
            set_Constructed(true);
            }

        public void onInit()
            {
            // the whole tree exists before any onInit runs
            Component root = this;
            while (root.get_Parent() != null)
                {
                root = root.get_Parent();
                }
            // When A's onInit runs, the later sibling B must already exist.
            assertNotNull(root._findChild("B"));
            LOG.add(get_Name());
            }

        /**
         * This lets _newChild("Dyn") make a Node. Named neither root nor "A", it gets no children.
         */
        protected Map get_ChildClasses()
            {
            return java.util.Collections.singletonMap("Dyn", Node.class);
            }
        }

    @Test
    public void initOrder()
        {
        // LOG is static, so it is cleared to keep an earlier run out of this one.
        LOG.clear();
        Node root = new Node("Root", null, true);
        // Parent before children, and all of A's subtree before B.
        assertEquals(java.util.Arrays.asList("Root", "A", "A1", "B"), LOG);

        // root is already initialised, so the new child's onInit runs during this call.
        Component dyn = root._newChild("Dyn");
        assertEquals(java.util.Arrays.asList("Root", "A", "A1", "B", "Dyn"), LOG);
        assertEquals(root, dyn.get_Parent());
        }
    }
