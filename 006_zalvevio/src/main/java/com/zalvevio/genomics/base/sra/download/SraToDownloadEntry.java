/*
 * Pairs an SRA search result with the settings to import it with. The accession is read from the
 * search result; SraToDownloadEntries matches the two parts by that accession.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.genomics.base.sra.search.SraSearchResultObject;

public class SraToDownloadEntry {

    private final SraSearchResultObject searchResult;
    private final SraDownloadUserCustomizableEntry customizableEntry;

    public SraToDownloadEntry(SraSearchResultObject searchResult, SraDownloadUserCustomizableEntry customizableEntry) {
        this.searchResult = searchResult;
        this.customizableEntry = customizableEntry;
    }

    public String getRunAccession() {
        return searchResult.getRunAccession();
    }

    public SraSearchResultObject getSearchResult() {
        return searchResult;
    }

    public SraDownloadUserCustomizableEntry getCustomizableEntry() {
        return customizableEntry;
    }
}
