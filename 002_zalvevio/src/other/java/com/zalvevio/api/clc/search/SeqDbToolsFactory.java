/*
 * Gives access to a single factory for SwissProt and GenBank search tools. The implementation
 * class is loaded by reflection once, when this class is initialised.
 */
package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class SeqDbToolsFactory {
    private static SeqDbToolsFactory instance;
    static {
        instance = null;
        try {
            // Needs an accessible no-argument constructor. If the class is missing or cannot be
            // instantiated, the error is logged and getInstance returns null.
            instance = (SeqDbToolsFactory)Class.forName("com.zalvevio.search.SeqDbToolsFactoryImpl").newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            ClcLogger.Core.error("", e);
        }
    }

    public static SeqDbToolsFactory getInstance() {
        return instance;

    }

    public abstract SeqDbTools getSwissProtTools(ApplicationContext appCtx);
    public abstract SeqDbTools getGenBankTools(ApplicationContext appCtx);
    public abstract SeqDbTools getGenBankStructureTools(ApplicationContext appCtx);
}
