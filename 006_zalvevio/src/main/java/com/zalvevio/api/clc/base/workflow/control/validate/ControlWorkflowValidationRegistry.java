package com.zalvevio.api.clc.base.workflow.control.validate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The validation registry for control workflows is a registry for validation which can only be done
 * when elements have been wired together.
 */
public class ControlWorkflowValidationRegistry {

    /**
     * Static state shared by every caller in the process. Neither definition class overrides
     * equals, so the sets compare by identity, and registering the same instance twice keeps one
     * entry.
     */
    private static final Collection<ValidIteratableAlgoDefinition> VALID_UPSTREAM = new HashSet<>();
    private static final Collection<InvalidIteratingAlgoDefinition> INVALID_IN_ITERATES = new HashSet<>();

    /**
     * Get all upstream validations which must be satisfied for a control i/o pair.
     * <p>
     * <b>Note:</b> This collection is only for reading; modifying it results in an exception.
     * To register an upstream validation definition, call {@link #registerIteratableAlgo}.
     *
     * @return the collection of upstream validations
     */
    public static Collection<ValidIteratableAlgoDefinition> getValidIteratable() {
        // A read-only view, not a copy: later register and deregister calls are visible through a
        // view already handed out.
        return Collections.unmodifiableCollection(VALID_UPSTREAM);
    }

    /**
     * Register the iteratableAlgo to be one of the upstream validators.
     *
     * @param validUpstreamAlgoDefinition definition to add to the upstream collection.
     */
    public static void registerIteratableAlgo(ValidIteratableAlgoDefinition validUpstreamAlgoDefinition) {
        VALID_UPSTREAM.add(validUpstreamAlgoDefinition);
    }

    /**
     * Deregister the definition such that it no longer is used for upstream validation of i/o pairs.
     *
     * @param validUpstreamAlgoDefinition definition to remove from the upstream collection.
     */
    public static void deregisterIteratableAlgo(ValidIteratableAlgoDefinition validUpstreamAlgoDefinition) {
        // Removing a definition that was never registered leaves the set unchanged.
        VALID_UPSTREAM.remove(validUpstreamAlgoDefinition);
    }

    /**
     * Get all algorithms which cannot be used for iterating.
     * <p>
     * <b>Note:</b> This collection is only for reading; modifying it results in an exception.
     * To register an algorithm, call {@link #registerInvalidIteratingAlgo(InvalidIteratingAlgoDefinition)}.
     * @return the collection of invalid iterating algorithms.
     */
    public static Collection<InvalidIteratingAlgoDefinition> getInvalidInIterates() {
        return Collections.unmodifiableCollection(INVALID_IN_ITERATES);
    }

    /**
     * Register an algorithm which is not allowed to iterate.
     *
     * @param definition the definition of the non-iterating algorithm
     */
    public static void registerInvalidIteratingAlgo(InvalidIteratingAlgoDefinition definition) {
        // Matching is by identity, so deregistering needs the very instance that was registered,
        // not an equal-looking new one.
        INVALID_IN_ITERATES.add(definition);
    }

    /**
     * Deregister an algorithm which cannot iterate.
     *
     * @param definition the definition of the non-iterating algorithm to remove.
     */
    public static void deregisterInvalidIteratingAlgo(InvalidIteratingAlgoDefinition definition) {
        INVALID_IN_ITERATES.remove(definition);
    }

}
