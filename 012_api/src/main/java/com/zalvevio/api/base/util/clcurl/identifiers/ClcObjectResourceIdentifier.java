/*
 * Builds a persistence entry from URL tokens. The token at index 1 names the persistence model,
 * and every later token becomes one object path step, in order.
 */
package com.zalvevio.api.base.util.clcurl.identifiers;

import java.util.ArrayList;
import java.util.List;

public class ClcObjectResourceIdentifier implements ClcResourceIdentifier<ClcPersistenceEntry> {

    private ClcPersistenceEntry resource;
    
    /** Construct a Resource representing an object being parsed from a url*/
    public ClcObjectResourceIdentifier(ArrayList<String> urlTokens, boolean slashEnding) {
        // Token 0 is skipped. At least two tokens are needed; with exactly two, the object path is
        // empty.
        String persistence = urlTokens.get(1);
        List<String> objpath = new ArrayList<>();
        for (int i=2; i<urlTokens.size(); ++i) {
            objpath.add(urlTokens.get(i));
        }
        this.resource = new ClcPersistenceEntry(persistence, objpath);
    }

    @Override
    public ClcPersistenceEntry getResource() {
        return this.resource;
    }

}
