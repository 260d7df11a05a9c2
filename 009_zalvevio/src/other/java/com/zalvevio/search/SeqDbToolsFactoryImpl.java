/*
 * Factory for the three search helpers: SwissProtTools, GenbankTools and GenbankStructureTools.
 * Each getter builds a new instance on every call, so no two callers share one helper's fields.
 */
package com.zalvevio.search;

import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;
import com.zalvevio.api.clc.search.ncbi.GenbankTools;

public class SeqDbToolsFactoryImpl extends SeqDbToolsFactory {
    public static final int UNOBFUSCATED = 0;
    public static boolean flag;

//------------------------------------------------------------------
//	SeqDbToolsFactory
//------------------------------------------------------------------
    @Override
    public SeqDbTools getSwissProtTools() {
        return new SwissProtTools();
    }

    @Override
    public SeqDbTools getGenBankTools() {
        return new GenbankTools();
    }

    @Override
    public SeqDbTools getGenBankStructureTools(){
         return new GenbankStructureTools();
     }

}
