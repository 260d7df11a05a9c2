package com.zalvevio.api.base.workflow;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;

import java.util.Collection;
import java.util.Collections;

/**
 * A collection of utility methods for working with workflows.
 *
 * 
 */
public class WorkflowTool {

    /**
     * Static utility class that cannot be instantiated.
     */
    private WorkflowTool() {
    };

    /**
     * Adjust a version for display.
     *
     * Versions of 100 or more are divided by 100; smaller versions are
     * returned unchanged.
     *
     * @param version The version to adjust.
     * @return the adjusted version
     */
    public static double adjustVersion(double version) {
        // Example: 250 shows as 2.5, 100 as 1.0, and 99 stays 99.
        double versionToShow = version;
        if (versionToShow >= 100) {
            versionToShow = versionToShow / 100;
        }
        return versionToShow;
    }

    /**
     * Return all connections that has origin in this element.
     *
     * @return
     */
    public static <T extends WorkflowConnection> Collection<T> findConnectionForSource(Workflow workflow, WorkflowElement element) {
        // Passes a null handler, so connections from the element through any output handler match.
        return findConnectionForSource(workflow, element, null);
    }

    /**
     * Return all connections that has origin in this element.
     *
     * @return
     */
    public static <T extends WorkflowConnection> Collection<T> findConnectionForSource(Workflow workflow, String element, String handler) {
        // Here element is a unique id and handler is a class key. A null element yields an empty
        // list, and a null handler matches any handler.
        return filterConnections(workflow.getWorkflowConnections(), element, true, handler);
    }

    /**
     * Return all connections that has origin in this element.
     *
     * @param outputRef If this is null then any outputRef will do.
     * @return
     */
    public static <T extends WorkflowConnection> Collection<T> findConnectionForSource(Workflow workflow, WorkflowElement element, WorkflowHandler outputRef) {
        // A null element gives an empty result rather than every connection. A null outputRef
        // matches any output handler.
        String elementToPass = element != null ? element.getUniqueId() : null;
        String handlerToPass = outputRef != null ? outputRef.getClassKey() : null;
        return filterConnections(workflow.getWorkflowConnections(), elementToPass, true, handlerToPass);
    }
    
    /**
     * Return all connections that has target in this element.
     *
     * @param inputRef If this is null then any inputRef will do.
     * @return
     */
    public static <T extends WorkflowConnection> Collection<T> findConnectionForTarget(Workflow workflow, WorkflowElement element, WorkflowHandler inputRef) {
        // Same rules as for the source side, but matching is done on the target element and its
        // input reference.
        String elementToPass = element != null ? element.getUniqueId() : null;
        String handlerToPass = inputRef != null ? inputRef.getClassKey() : null;
        return filterConnections(workflow.getWorkflowConnections(), elementToPass, false, handlerToPass);
    }
    
    /**
     * Return all connections that has target in this element.
     *
     * @return
     */
    public static <T extends WorkflowConnection> Collection<T> findConnectionForTarget(Workflow workflow, WorkflowElement element) {
        return findConnectionForTarget(workflow, element, null);
    }
    
    
    /**
     * A null element matches nothing, so the empty list is returned without iterating the
     * connections.
     */
    @SuppressWarnings("unchecked")
    private static <T extends WorkflowConnection> Collection<T> filterConnections(Collection<? extends WorkflowConnection> base, String element, boolean source, String handler) {
        if (element == null) {
            return Collections.emptyList();
        }
        return IterableTools.getFilteredList((Collection<T>) base, connectionFilter(element, source, handler));
    }
    
    private static <T extends WorkflowConnection> Filter<T> connectionFilter(String element, boolean source, String handler) {
        return new ConnectionFilter<>(element, source, handler);
    }
    
    
    private static class ConnectionFilter<T extends WorkflowConnection> implements Filter<T> {

        private final String element;
        private final boolean source;
        private final String handler;

        public ConnectionFilter(String element, boolean source, String handler) {
            this.element = element;
            this.source = source;
            this.handler = handler;
        }

        @Override
        public boolean doesInclude(T object) {
            // The element is checked first. The handler is compared only when a handler was
            // requested and the element already matched.
            boolean same = isSameElement(element, source, object);
            if (handler == null || !same) {
                return same;
            }
            // The source side compares the output reference and the target side compares the input
            // reference.
            WorkflowHandler refToCompare = source?object.getOutputReference():object.getInputReference();
            // A connection without a reference on that side never matches a specific handler.
            if(refToCompare == null) {
                return false;
            }
            return refToCompare.getClassKey().equals(handler);
        }
        
        private boolean isSameElement(String element, boolean source, T object) {
            if(element == null) {
                return false;
            }
            String compareTo;
            // Connections must have a non-null source or target on the compared side, because
            // getUniqueId is called on it directly.
            if(source) {
                WorkflowElement sourceElement = object.getSource();
                compareTo = sourceElement.getUniqueId();
            } else {
                WorkflowElement target = object.getTarget();
                compareTo = target.getUniqueId();
            }
            return element.equals(compareTo);
        }

    }

}
