/*
 * Filters cache directory entries by file name alone: an entry passes only when
 * ReferenceIndexFileNameHandler parses the name as a valid index name whose total length equals
 * the genomeLength of the enclosing CachedReferencesIndex held in this$0.
 */
package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import java.io.File;
import java.io.FilenameFilter;

class CachedReferencesIndex$1 implements FilenameFilter {
    final com.zalvevio.api.genomics.base.algo.readmapping.indexcache.CachedReferencesIndex this$0;
    
    CachedReferencesIndex$1(final com.zalvevio.api.genomics.base.algo.readmapping.indexcache.CachedReferencesIndex paramCachedReferencesIndex) {
        this.this$0 = paramCachedReferencesIndex;
        
    }
    
    @Override
    public boolean accept(final File dir, final String name) {
        // The dir argument is ignored, so only the name decides.
        final ReferenceIndexFileNameHandler indexFileHeader = ReferenceIndexFileNameHandler.createHandlerFromFilename(name);
        return indexFileHeader.isValid() && indexFileHeader.getTotalLength() == this.this$0.genomeLength;
    }
}
