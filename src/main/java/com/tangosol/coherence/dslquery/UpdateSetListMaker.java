package com.tangosol.coherence.dslquery;

import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.extractor.CompositeUpdater;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.ReflectionUpdater;
import com.tangosol.util.processor.CompositeProcessor;
import com.tangosol.util.processor.UpdaterProcessor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
* Turns the set list of an update into an entry processor, and the key and
* value of an insert into objects. "set p = v" sets path p (age calls
* setAge(v); address.city calls getAddress().setCity(v)) to the value v, by
* FilterBuilder's value rules. In the extended language a value may also be a
* new object: Class(args), or pkg.Class(args) with the class's full name.
*/
public class UpdateSetListMaker
    {
    /**
    * Make a maker.
    *
    * @param env  the positional bind variables
    */
    public UpdateSetListMaker(Object[] env)
        {
        // Only the positional bind variables are given; the second map passed to the builder
        // starts empty.
        m_builder.setEnvironment(env, new HashMap());
        }

    /**
    * Set the cache's alias (null for none).
    */
    public void setAlias(String sAlias)
        {
        m_builder.setAlias(sAlias);
        }

    /**
    * Set whether values may make new objects.
    */
    public void setExtendedLanguage(boolean fExtended)
        {
        m_fExtended = fExtended;
        }

    /**
    * Make the processor of a set list: an UpdaterProcessor per "p = v", in a
    * CompositeProcessor when there are several.
    */
    public InvocableMap.EntryProcessor makeSetList(NodeTerm list)
        {
        List<InvocableMap.EntryProcessor> listProc = new ArrayList<>();
        // A node's children are numbered from 1, so this runs from 1 to length(). An empty list
        // gives a CompositeProcessor that holds no processors.
        for (int i = 1; i <= list.length(); i++)
            {
            Term term = list.termAt(i);
            // Each item must be an equality node. "p = v" reaches here with the operator "==", and
            // anything else is rejected.
            if (!FilterBuilder.functor(term).equals("binaryOperatorNode") || !FilterBuilder.operator(term).equals("=="))
                {
                throw new IllegalArgumentException("'path = value' expected in set list: " + term);
                }
            // Child 1 is the operator name, child 2 the path and child 3 the value, as
            // OperatorOPToken builds binaryOperatorNode(name, left, right).
            listProc.add(new UpdaterProcessor(makeUpdater(term.termAt(2)), makeObject(term.termAt(3))));
            }
        // A single item is returned as it is, without a CompositeProcessor around it.
        return listProc.size() == 1 ? listProc.get(0)
               : new CompositeProcessor(listProc.toArray(new InvocableMap.EntryProcessor[0]));
        }

    /**
    * Return the value of a term.
    */
    public Object makeObject(NodeTerm term)
        {
        return makeObject((Term) term);
        }

    /**
    * Return the key of an insert: a value, or a path read from the value.
    */
    public Object makeObjectForKey(NodeTerm term, Object oValue)
        {
        // A key that is a value or a constructor call is made directly. Any other key is read as a
        // path from the insert's value.
        return m_builder.isValue(term) || isNew(term) ? makeObject(term)
                                                      : m_builder.makeExtractor(term).extract(oValue);
        }

    /**
    * Return the value of a term, making an object for a constructor call.
    */
    protected Object makeObject(Term term)
        {
        // Anything that is not a constructor call follows the builder's value rules, so it is
        // allowed in either language.
        if (!isNew(term))
            {
            return m_builder.makeValue(term);
            }
        if (!m_fExtended)
            {
            throw new IllegalArgumentException("making objects needs the extended language: " + term);
            }

        // the class name is the path's names joined by "."
        StringBuilder sb = new StringBuilder();
        // For a path the leading children are package names; for a bare callNode, length() is 1
        // and nothing is added. For example, a.b.C(1) gives "a.b." and then "C".
        for (int i = 1; i < term.length(); i++)
            {
            sb.append(((AtomicTerm) term.termAt(i)).getValue()).append('.');
            }
        // The call's only child is a node whose functor is the class name and whose children are
        // the arguments.
        NodeTerm call = (NodeTerm) (FilterBuilder.functor(term).equals("callNode")
                                    ? term.termAt(1) : term.termAt(term.length()).termAt(1));
        sb.append(call.getFunctor());
        Object[] aoArg = new Object[call.length()];
        // Arguments are made recursively, so they may be nested constructor calls, each needing
        // the extended language too.
        for (int i = 0; i < aoArg.length; i++)
            {
            aoArg[i] = makeObject(call.termAt(i + 1));
            }
        try
            {
            // The class is loaded and initialized through the thread's context class loader.
            Class clz = Class.forName(sb.toString(), true, Thread.currentThread().getContextClassLoader());
            // The first public constructor with the right number of parameters that accepts the
            // arguments wins. getConstructors() returns them in no set order, so which of several
            // same-count constructors is tried first is not fixed.
            for (Constructor ctor : clz.getConstructors())
                {
                if (ctor.getParameterCount() == aoArg.length)
                    {
                    try
                        {
                        // newInstance throws IllegalArgumentException when an argument's type does
                        // not fit. A constructor that itself throws gives
                        // InvocationTargetException, which is not retried here.
                        return ctor.newInstance(aoArg);
                        }
                    catch (IllegalArgumentException e)
                        {
                        // the arguments don't fit this constructor; try the next
                        }
                    }
                }
            // Reached when no constructor has this parameter count, or none accepted the
            // arguments.
            throw new IllegalArgumentException("no constructor " + sb + " for " + aoArg.length + " argument(s)");
            }
        catch (ReflectiveOperationException e)
            {
            // An unknown class, an abstract class, no access or a throwing constructor all become
            // IllegalArgumentException, with the cause kept.
            throw new IllegalArgumentException("cannot make " + sb + ": " + e, e);
            }
        }

    /**
    * Return true if the term is a constructor call: Class(args) or
    * pkg.Class(args), the class's name starting with a capital letter.
    */
    protected boolean isNew(Term term)
        {
        String sFunctor = FilterBuilder.functor(term);
        if (sFunctor.equals("callNode"))
            {
            // Only the first character decides: Foo(1) is a constructor call, while foo(1) is left
            // to the builder as a function.
            return Character.isUpperCase(((NodeTerm) term.termAt(1)).getFunctor().charAt(0));
            }
        // A path is a constructor call only if it ends in one and every earlier element is a plain
        // name; a.b().C(1) is not.
        if (!sFunctor.equals("derefNode") || !isNew(term.termAt(term.length())))
            {
            return false;
            }
        for (int i = 1; i < term.length(); i++)
            {
            if (!term.termAt(i).isAtom())
                {
                return false;
                }
            }
        return true;
        }

    /**
    * Return the updater of a path: its last name's setter, applied to what
    * the rest of the path extracts.
    */
    protected ValueUpdater makeUpdater(Term term)
        {
        Term last = term;
        Term head = null;
        if (FilterBuilder.functor(term).equals("derefNode"))
            {
            last = term.termAt(term.length());
            // The head is the path without its last name. One name stays an atom, and more become
            // a shorter derefNode: address.city has head "address", and a.b.c has head
            // derefNode(a, b).
            Term[] aHead = new Term[term.length() - 1];
            for (int i = 0; i < aHead.length; i++)
                {
                aHead[i] = term.termAt(i + 1);
                }
            head = aHead.length == 1 ? aHead[0] : new NodeTerm("derefNode", aHead);
            }
        // The path must end in a plain name, so a.f() is rejected.
        if (!last.isAtom())
            {
            throw new IllegalArgumentException("a property name must end the path: " + term);
            }
        String            sName   = FilterBuilder.getterName(((AtomicTerm) last).getValue());
        // The setter name comes from the getter name by replacing its first letter: "getCity"
        // gives "setCity".
        ReflectionUpdater updater = new ReflectionUpdater("s" + sName.substring(1));
        if (head == null)
            {
            return updater;
            }
        ValueExtractor extractor = m_builder.makeExtractor(head);
        // A head that extracts the value itself needs no CompositeUpdater, so the setter is
        // applied to the value directly.
        return extractor == IdentityExtractor.INSTANCE ? updater : new CompositeUpdater(extractor, updater);
        }

    /**
    * The path and value rules.
    */
    private final FilterBuilder m_builder = new FilterBuilder();

    /**
    * True if values may make new objects.
    */
    private boolean m_fExtended;
    }
