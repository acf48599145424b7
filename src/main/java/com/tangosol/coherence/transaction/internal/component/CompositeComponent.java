package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A {@link Component} composed of other {@link Component} instances.
 * Each {@link Component} in the composite will be processed in the
 * order it was received in the appropriate constructor argument.
 * Processing will continue until all components have been processed
 * or until an error has occurred (meaning that the
 * {@link com.tangosol.coherence.transaction.internal.Results}
 * argument has an error result).  If an exception is thrown at
 * runtime, it is set on the {@link Message#getResults()}.
 * <p>
 * When an error or exception occurs, processing is delegated to the
 * registered error handling {@link Component}.
 * <p>
 * If the {@link Message} supplied contains multiple entries
 * in the context, each will be processed as a separate
 * invocation by the series of {@link Component} instances provided
 * in this {@link CompositeComponent}.
 */
public class CompositeComponent
        implements Component {

    // ---- data members --------------------------------------------------

    private Component   m_errorComponent;
    private List<Component> m_listComponents;

    // ---- constructors --------------------------------------------------

    /**
     * Constructs a new {@link CompositeComponent} instance.
     *
     * @param components the components that make up this composite
     */
    public CompositeComponent(final Component... components) {
        // Arrays.asList keeps the given order and has a fixed size.
        m_listComponents = Arrays.asList(components);
    }

    // ---- Component interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Message invoke(Message msg) {
        // The context must be a Set. Each element runs through the whole chain alone, so
        // components see a one-element set.
        Set setEntries = (Set) msg.getContext();
        for (Object oEntry : setEntries) {
            Set setSingleEntry = Collections.singleton(oEntry);
            msg.setContext(setSingleEntry);
            try {
                for (Component component : m_listComponents) {
                    msg = component.invoke(msg);
                    if (msg.getResults().hasError()) {
                        // The first error stops all remaining entries; the entries after it are
                        // never processed. m_errorComponent must be set, or this throws
                        // NullPointerException.
                        return m_errorComponent.invoke(msg);
                    }
                }
            } catch (RuntimeException e) {
                msg.getResults().setException(e);
                return m_errorComponent.invoke(msg);
            } finally {
                // Puts back the full set on every path, including an early return, so the message
                // handed back holds the original context.
                msg.setContext(setEntries);
            }
        }
        return msg;
    }

    /**
     * Registers an error handling component to be invoked
     * on error or exception.
     *
     * @param errorHandler the error handling component
     */
    public void setErrorComponent(final Component errorHandler) {
         m_errorComponent = errorHandler;   
    }
}
