/*
 * Combines the shared blast parameters with name/value command export, and adds remote-search
 * settings: repeat and lookup masking, an Entrez query and the database.
 */
package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;

/**
 * Parameters of a search run by a remote blast service.
 */
public interface ExternalBlastParameters extends BlastParameters, ExternalCommandable {

    boolean isMaskHumanRepeats();

    void setMaskHumanRepeats(boolean maskHumanRepeats);

    boolean isMaskForLookup();

    void setMaskForLookup(boolean maskForLookup);

    String getEntrezQuery();

    /**
     * The Entrez query can be set from a predefined choice or from free text, but is always read
     * back as a String.
     */
    void setEntrezQuery(BlastParameterDefinitions.PredefinedQuery query);

    void setEntrezQuery(String query);

    String getDatabase();

    void setDatabase(String db);

}
