package com.zalvevio.progene.base.workflow.control;

class ControlFlowChecker {
    private final IterateDefinitionFinder resolver;

    public ControlFlowChecker(IterateDefinitionFinder resolver) {
        this.resolver = resolver;
    }

    /**
     * Finds the control flow for iterate definition bindings in the forward direction.
     *
     * @param binding
     *            the binding to find outcomes for
     * @return {@link ControlOutcome#PROCEED} if definitions are found for the binding,
     *         otherwise the default outcome.
     */
    public ControlOutcome evaluateForward(DefinitionBinding binding) {
        // Forward: any found definition proceeds, whether or not it has a chain. Otherwise the
        // result is ControlOutcome.defaultOutcome().
        IterateDefinitionFinder.IterateDefinitionSet definitions = resolver.findDefinitions(binding);
        if (definitions != null) {
            return ControlOutcome.PROCEED;
        }
        return ControlOutcome.defaultOutcome();
    }

    /**
     * Finds the control flow for iterate definition bindings in the backward direction.
     *
     * @param binding
     *            the binding to find outcomes for
     *
     * @return {@link ControlOutcome#PROCEED} if definitions without a chain are found
     *         for the binding, otherwise {@code null}.
     */
    public ControlOutcome evaluateBackward(DefinitionBinding binding) {
        // Backward is stricter: definitions with a chain do not proceed. Null, not a default
        // outcome, means none, so callers must handle null.
        IterateDefinitionFinder.IterateDefinitionSet definitions = resolver.findDefinitions(binding);
        if (definitions != null) {
            if (!definitions.hasChain()) {
                return ControlOutcome.PROCEED;
            }
        }
        return null;
    }
}
