/*
 * Holds one process-wide HelpRegistry instance for this export's help. The private constructor
 * blocks other instances, and the static methods forward register and get to that instance.
 */
package com.zalvevio.api.genomics.immune.export;

import com.zalvevio.api.genomics.helpregistry.HelpIdAndSetName;
import com.zalvevio.api.genomics.helpregistry.HelpRegistry;

/**
 * Global HelpIdAndSetName registry
 */
public class ImmuneRepertoireVDJToolsExportHelpRegistry extends HelpRegistry 
{
    /**
     * Created when the class initialises, so it exists before either static method runs.
     */
    private static final ImmuneRepertoireVDJToolsExportHelpRegistry INSTANCE = new ImmuneRepertoireVDJToolsExportHelpRegistry();
    
    private ImmuneRepertoireVDJToolsExportHelpRegistry()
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
