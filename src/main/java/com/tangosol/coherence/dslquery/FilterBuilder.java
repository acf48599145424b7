package com.tangosol.coherence.dslquery;

import com.tangosol.coherence.dsltools.termtrees.AtomicTerm;
import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.util.Filter;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.ChainedExtractor;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.extractor.ReflectionExtractor;
import com.tangosol.util.filter.AndFilter;
import com.tangosol.util.filter.BetweenFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.GreaterEqualsFilter;
import com.tangosol.util.filter.GreaterFilter;
import com.tangosol.util.filter.InFilter;
import com.tangosol.util.filter.LessEqualsFilter;
import com.tangosol.util.filter.LessFilter;
import com.tangosol.util.filter.LikeFilter;
import com.tangosol.util.filter.NotEqualsFilter;
import com.tangosol.util.filter.NotFilter;
import com.tangosol.util.filter.OrFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
* Turns a where clause's term tree into a Filter. A comparison takes a path
* on one side and a value on the other: a path is a property name (age is
* getAge()), a call (getAge(), key(), value()) or a dotted chain of them
* (address.city), and the cache's alias stands for the whole value; a value is
* a literal, a bind variable (?1 is the first positional parameter, :name a
* named one), a constant expression or a list.
* <pre>
* = == != &lt;&gt; &lt; &lt;= &gt; &gt;=  Equals, NotEquals, Less, LessEquals, Greater, GreaterEquals
* and or not                    AndFilter, OrFilter, NotFilter
* like, in (...), between a and b  LikeFilter, InFilter, BetweenFilter
* </pre>
* SelectListMaker and UpdateSetListMaker use its path and value rules too.
*/
public class FilterBuilder
    {
    /**
    * Set the cache's alias (null for none).
    */
    public void setAlias(String sAlias)
        {
        m_sAlias = sAlias;
        }

    /**
    * Make the filter of a where clause.
    *
    * @param term  the predicate
    * @param env   the positional bind variables
    */
    public Filter makeFilter(NodeTerm term, Object[] env)
        {
        // No named variables are supplied here, so any :name in the predicate throws.
        return makeFilter(term, env, new HashMap());
        }

    /**
    * Make the filter of a where clause.
    *
    * @param term        the predicate
    * @param env         the positional bind variables
    * @param mapBinding  the named bind variables
    */
    public Filter makeFilter(NodeTerm term, Object[] env, Map mapBinding)
        {
        // The bind variables are held in fields that makeValue reads, so they must be set before
        // building. Each call replaces those of the previous one.
        setEnvironment(env, mapBinding);
        return makeFilter(term);
        }

    /**
    * Set the bind variables.
    */
    void setEnvironment(Object[] env, Map mapBinding)
        {
        // A null array becomes empty, so any ?n then fails with "no value for bind variable"
        // instead of a NullPointerException.
        m_aoEnv      = env == null ? new Object[0] : env;
        m_mapBinding = mapBinding == null ? new HashMap() : mapBinding;
        }

    /**
    * Make the filter of a predicate term.
    */
    protected Filter makeFilter(Term term)
        {
        String sFunctor = functor(term);
        // Only ! makes a NotFilter. Any other unary operator falls through to the "not a
        // condition" error below.
        if (sFunctor.equals("unaryOperatorNode") && operator(term).equals("!"))
            {
            return new NotFilter(makeFilter(term.termAt(2)));
            }
        if (!sFunctor.equals("binaryOperatorNode"))
            {
            throw new IllegalArgumentException("not a condition: " + term);
            }

        String sOp   = operator(term);
        Term   left  = term.termAt(2);
        Term   right = term.termAt(3);
        switch (sOp)
            {
            case "&&":
                return new AndFilter(makeFilter(left), makeFilter(right));
            case "||":
                return new OrFilter(makeFilter(left), makeFilter(right));
            case "in":
                // The right side must evaluate to a List, or the cast throws. The HashSet drops
                // duplicates, so in (1, 1, 2) tests against two values.
                return new InFilter(makeExtractor(left), new HashSet((List) makeValue(right)));
            case "between":
                {
                List list = (List) makeValue(right);
                // The right side must be a List of at least two values: the first is the lower
                // bound and the second the upper. Extra items are ignored, and a shorter list
                // throws IndexOutOfBoundsException.
                return new BetweenFilter(makeExtractor(left), (Comparable) list.get(0), (Comparable) list.get(1));
                }
            case "like":
                return new LikeFilter(makeExtractor(left), (String) makeValue(right));
            }

        // a comparison: the path goes to the left
        if (isValue(left) && !isValue(right))
            {
            Term t = left;
            left   = right;
            right  = t;
            sOp    = sOp.equals("<") ? ">" : sOp.equals(">") ? "<"
                   : sOp.equals("<=") ? ">=" : sOp.equals(">=") ? "<=" : sOp;
            }
        ValueExtractor extractor = makeExtractor(left);
        Object         oValue    = makeValue(right);
        switch (sOp)
            {
            case "==":
                return new EqualsFilter(extractor, oValue);
            case "!=":
                return new NotEqualsFilter(extractor, oValue);
            case "<":
                return new LessFilter(extractor, (Comparable) oValue);
            case "<=":
                return new LessEqualsFilter(extractor, (Comparable) oValue);
            case ">":
                return new GreaterFilter(extractor, (Comparable) oValue);
            case ">=":
                return new GreaterEqualsFilter(extractor, (Comparable) oValue);
            }
        // Reached for any other binary operator, such as a bare + at the top of a where clause.
        throw new IllegalArgumentException("not a condition: " + term);
        }

    // ----- paths ---------------------------------------------------------------

    /**
    * Make the extractor of a path.
    */
    ValueExtractor makeExtractor(Term term)
        {
        List<Term> listPart = new ArrayList<>();
        if (functor(term).equals("derefNode"))
            {
            for (int i = 1; i <= term.length(); i++)
                {
                listPart.add(term.termAt(i));
                }
            }
        else
            {
            listPart.add(term);
            }

        // the alias, or value(), at the head stands for the value itself
        Term    head = listPart.get(0);
        // Only the head of the path is checked. A key() at the head wraps the rest in a
        // KeyExtractor, so key().id reads getId from the key. An alias or value() at the head is
        // simply dropped. The call match ignores case.
        boolean fKey = isCall(head, "key");
        if (fKey || isCall(head, "value") || head.isAtom() && isAlias(((AtomicTerm) head).getValue()))
            {
            listPart.remove(0);
            }

        List<ValueExtractor> listEx = new ArrayList<>();
        for (Term t : listPart)
            {
            listEx.add(makeStep(t));
            }
        // A path left empty after dropping the head means the whole value (or the whole key under
        // key()). A single step is used without a ChainedExtractor.
        ValueExtractor extractor = listEx.isEmpty() ? IdentityExtractor.INSTANCE
                                 : listEx.size() == 1 ? listEx.get(0)
                                 : new ChainedExtractor(listEx.toArray(new ValueExtractor[0]));
        return fKey ? new KeyExtractor(extractor) : extractor;
        }

    /**
    * Make the extractor of one step of a path: a name (age is getAge()) or a call.
    */
    protected ValueExtractor makeStep(Term term)
        {
        if (term.isAtom())
            {
            return new ReflectionExtractor(getterName(((AtomicTerm) term).getValue()));
            }
        if (functor(term).equals("callNode"))
            {
            // The call node's functor is the method name and its children are the arguments.
            // Arguments are evaluated now as values, so a path as an argument fails with "not a
            // value".
            NodeTerm call = (NodeTerm) term.termAt(1);
            Object[] ao   = new Object[call.length()];
            for (int i = 0; i < ao.length; i++)
                {
                ao[i] = makeValue(call.termAt(i + 1));
                }
            // The method name is used exactly as written, with no get prefix added.
            return new ReflectionExtractor(call.getFunctor(), ao);
            }
        throw new IllegalArgumentException("not a path: " + term);
        }

    /**
    * Return the getter of a property: age gives getAge.
    */
    static String getterName(String sName)
        {
        // Only the first character is upper-cased: firstName gives getFirstName. An empty name
        // throws StringIndexOutOfBoundsException.
        return "get" + Character.toUpperCase(sName.charAt(0)) + sName.substring(1);
        }

    /**
    * Return true if the name is the cache's alias.
    */
    boolean isAlias(String sName)
        {
        // Exact, case-sensitive match. With no alias set, nothing matches.
        return m_sAlias != null && m_sAlias.equals(sName);
        }

    // ----- values ----------------------------------------------------------------

    /**
    * Return true if the term is a value, not a path.
    */
    boolean isValue(Term term)
        {
        String sFunctor = functor(term);
        switch (sFunctor)
            {
            case "literal":
            case "bindingNode":
            case "listNode":
                return true;
            case "unaryOperatorNode":
                return isValue(term.termAt(2));
            case "binaryOperatorNode":
                // An arithmetic node is a value only when both operands are, so age + 1 counts as
                // a path side.
                return "+-*/".contains(operator(term)) && isValue(term.termAt(2)) && isValue(term.termAt(3));
            }
        return false;
        }

    /**
    * Return the value of a value term.
    */
    Object makeValue(Term term)
        {
        switch (functor(term))
            {
            case "literal":
                return makeLiteral((AtomicTerm) term.termAt(1));
            case "bindingNode":
                {
                AtomicTerm atom = (AtomicTerm) term.termAt(1);
                // An integer atom is a positional variable counted from 1: ?1 reads m_aoEnv[0].
                // Any other atom is looked up by name.
                if (atom.getTypeCode() == AtomicTerm.INTEGERLITERAL)
                    {
                    int n = Integer.parseInt(atom.getValue());
                    // ?0 and indexes past the array are rejected. Integer.parseInt throws
                    // NumberFormatException for an index beyond int range.
                    if (n < 1 || n > m_aoEnv.length)
                        {
                        throw new IllegalArgumentException("no value for bind variable ?" + n);
                        }
                    return m_aoEnv[n - 1];
                    }
                // containsKey is used, so a name bound to null yields null, while an unbound name
                // throws.
                if (!m_mapBinding.containsKey(atom.getValue()))
                    {
                    throw new IllegalArgumentException("no value for bind variable :" + atom.getValue());
                    }
                return m_mapBinding.get(atom.getValue());
                }
            case "listNode":
                {
                List list = new ArrayList();
                for (int i = 1; i <= term.length(); i++)
                    {
                    list.add(makeValue(term.termAt(i)));
                    }
                // The list is built once per evaluation and only read by in and between.
                return Collections.unmodifiableList(list);
                }
            case "unaryOperatorNode":
                {
                Object o = makeValue(term.termAt(2));
                switch (operator(term))
                    {
                    case "+":
                        return (Number) o;
                    case "-":
                        // Negation is 0 - o, so the result keeps the operand's type: -5 gives
                        // Integer -5, -5L gives Long, and -2.5 gives Double.
                        return arithmetic("-", 0, (Number) o);
                    }
                break;
                }
            case "binaryOperatorNode":
                if ("+-*/".contains(operator(term)))
                    {
                    return arithmetic(operator(term), (Number) makeValue(term.termAt(2)),
                                      (Number) makeValue(term.termAt(3)));
                    }
                break;
            }
        throw new IllegalArgumentException("not a value: " + term);
        }

    /**
    * Return the value of a literal atom.
    */
    static Object makeLiteral(AtomicTerm atom)
        {
        String s = atom.getValue();
        switch (atom.getTypeCode())
            {
            case AtomicTerm.INTEGERLITERAL:
                // Throws NumberFormatException if the text is out of int range.
                return Integer.valueOf(s);
            case AtomicTerm.LONGLITERAL:
                return Long.valueOf(s);
            case AtomicTerm.DOUBLELITERAL:
                return Double.valueOf(s);
            case AtomicTerm.BOOLEANLITERAL:
                return Boolean.valueOf(s);
            case AtomicTerm.NULLLITERAL:
                return null;
            default:
                return s;
            }
        }

    /**
    * Apply + - * or / to two numbers, in the wider of their types.
    */
    static Number arithmetic(String sOp, Number n1, Number n2)
        {
        // Any Double or Float operand switches to double arithmetic, so 7 / 2.0 is 3.5 and
        // division by zero gives Infinity. Otherwise longValue is used, so 7 / 2 is 3, any
        // fraction of other Number types is dropped, and division by zero throws
        // ArithmeticException.
        if (n1 instanceof Double || n2 instanceof Double || n1 instanceof Float || n2 instanceof Float)
            {
            double d1 = n1.doubleValue(), d2 = n2.doubleValue();
            return sOp.equals("+") ? d1 + d2 : sOp.equals("-") ? d1 - d2 : sOp.equals("*") ? d1 * d2 : d1 / d2;
            }
        long l1 = n1.longValue(), l2 = n2.longValue();
        long l  = sOp.equals("+") ? l1 + l2 : sOp.equals("-") ? l1 - l2 : sOp.equals("*") ? l1 * l2 : l1 / l2;
        // The result is Long if either operand is Long, else it is cut to int. 2147483647 + 1 is
        // 2147483648 as a long and becomes -2147483648.
        return n1 instanceof Long || n2 instanceof Long ? (Number) l : (Number) (int) l;
        }

    // ----- term helpers ------------------------------------------------------------

    /**
    * Return the functor of a node, or "" for an atom.
    */
    static String functor(Term term)
        {
        // An atom gives "", so the functor switches fall to their default or error path.
        return term.isAtom() ? "" : ((NodeTerm) term).getFunctor();
        }

    /**
    * Return the operator name of an operator node.
    */
    static String operator(Term term)
        {
        // An operator node holds its operator atom at position 1 and its operands at 2 and 3.
        return ((AtomicTerm) term.termAt(1)).getValue();
        }

    /**
    * Return true if the term is a call of the named function with no arguments.
    */
    static boolean isCall(Term term, String sName)
        {
        return functor(term).equals("callNode") && term.termAt(1).length() == 0
               && ((NodeTerm) term.termAt(1)).getFunctor().equalsIgnoreCase(sName);
        }

    /**
    * The cache's alias, or null.
    */
    private String m_sAlias;

    /**
    * The positional bind variables.
    */
    private Object[] m_aoEnv = new Object[0];

    /**
    * The named bind variables.
    */
    private Map m_mapBinding = new HashMap();
    }
