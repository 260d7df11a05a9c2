/*
 * Pairs a sub-workflow output entry with the injection source it connects to. getNode returns the
 * entry, and toString prints the pair as entry -> injection.
 */
package com.zalvevio.progene.base.workflow.control;

class DefinitionBinding {
    private final InjectionSource injection;
    private final SubWorkflowOutputEntry binding;

    public DefinitionBinding(InjectionSource injection, SubWorkflowOutputEntry binding) {
        this.injection = injection;
        this.binding = binding;
    }
    public SubWorkflowOutputEntry getNode() {
        return binding;
    }
    public InjectionSource getInjection() {
        return injection;
    }
    @Override
    public String toString() {
        return binding + " -> " + injection;
    }
}
