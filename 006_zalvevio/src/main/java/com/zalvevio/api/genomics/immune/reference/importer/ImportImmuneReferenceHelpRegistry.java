/*
 * Keeps a single static HelpRegistry for immune reference import help. Callers register a help id
 * and set name, and read it back, only through the static methods.
 */
package com.zalvevio.api.genomics.immune.reference.importer;

import com.zalvevio.api.genomics.helpregistry.HelpIdAndSetName;
import com.zalvevio.api.genomics.helpregistry.HelpRegistry;

/**
 * Global HelpIdAndSetName registry
 */
public class ImportImmuneReferenceHelpRegistry extends HelpRegistry 
{
    /**
     * Created eagerly when the class loads, and it is the only instance.
     */
    private static final ImportImmuneReferenceHelpRegistry INSTANCE = new ImportImmuneReferenceHelpRegistry();
    
    private ImportImmuneReferenceHelpRegistry()
    {
        
        
    }
    
    public static void registerHelpIdAndSetName(HelpIdAndSetName helpIdSetAndName)
    {
        INSTANCE.register(helpIdSetAndName);
    }
    
    public static HelpIdAndSetName getRegisteredHelpIdAndSetName()
    {
        return INSTANCE.get();
    }
}
