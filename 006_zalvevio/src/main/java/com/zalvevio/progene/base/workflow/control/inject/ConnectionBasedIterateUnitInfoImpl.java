/*
 * Wraps a predetermined iterate unit definition so it can be handed out through the
 * ConnectionBasedIterateUnitInfo interface; instances come only from the static using factory, and
 * toString shows the wrapped definition's text.
 */
package com.zalvevio.progene.base.workflow.control.inject;

import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;

public class ConnectionBasedIterateUnitInfoImpl implements ConnectionBasedIterateUnitInfo {
    private final PredeterminedIterateUnitDefinitionImpl predeterminedDefinition;

    private ConnectionBasedIterateUnitInfoImpl(PredeterminedIterateUnitDefinitionImpl predeterminedDefinition) {
        this.predeterminedDefinition = predeterminedDefinition;
    }

    @Override
    public PredeterminedIterateUnitDefinitionImpl getPredeterminedDefinition() {
        return predeterminedDefinition;
    }

    @Override
    public String toString() {
        return predeterminedDefinition.toString();
    }

    /**
     * Sole way to build an instance, since the constructor is private; the argument is stored as
     * given.
     */
    public static ConnectionBasedIterateUnitInfoImpl using(PredeterminedIterateUnitDefinitionImpl predeterminedIterateUnit) {
        return new ConnectionBasedIterateUnitInfoImpl(predeterminedIterateUnit);
    }
}
