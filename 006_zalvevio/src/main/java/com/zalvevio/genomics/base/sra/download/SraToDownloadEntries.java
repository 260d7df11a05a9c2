/*
 * Turns a run-settings string into download entries. All its accessions go into a single SRA
 * search. Each returned run is then paired with the user's parsed settings, or with defaults built
 * from the search result. Results for accessions that were not asked for are dropped. Requested
 * accessions that the search does not return are left out without an error. The output follows the
 * order of the search results, not the input order.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.genomics.base.sra.search.NoSearchResultsException;
import com.zalvevio.genomics.base.sra.search.SraSearchException;
import com.zalvevio.genomics.base.sra.search.SraSearchQuery;
import com.zalvevio.genomics.base.sra.search.SraSearchResultObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SraToDownloadEntries {

    public static List<? extends SraToDownloadEntry> parseAndFetchFromString(String s, String ncbiApiKey) throws SraSearchException, NoSearchResultsException, NcbiQueryException {
        final List<String> runAccessions = SraDownloadUserCustomizableEntryFormatter.parseReturnRunAccessions(s);
        final StringBuilder termBuilder = new StringBuilder();
        for (final String runAccession : runAccessions) {
            if (termBuilder.length() > 0) {
                termBuilder.append(" OR ");
            }
            // Example: "SRR1;SRR2(single,NA,1,1000,R1,-)" gives the term "SRR1[ACCN] OR
            // SRR2[ACCN]".
            termBuilder.append(runAccession)
                    .append("[ACCN]");
        }
        final String term = termBuilder.toString();
        final SraSearchQuery query = SraTools.search(term, runAccessions.size(), ncbiApiKey);

        final Set<String> runAccessionsSet = new HashSet<String>(runAccessions);
        final List<SraSearchResultObject> data = query.getData();

        // Only accessions written with parenthesised settings produce entries here; bare ones are
        // handled by the fallback below.
        final List<? extends SraDownloadUserCustomizableEntry> customizableEntries = SraDownloadUserCustomizableEntryFormatter.parse(s);
        final Map<String, SraDownloadUserCustomizableEntry> runAccessionToUserRequestEntry
                = new HashMap<String, SraDownloadUserCustomizableEntry>();
        for (SraDownloadUserCustomizableEntry userRequestEntry : customizableEntries) {
            // If an accession appears twice with settings, the later one replaces the earlier.
            runAccessionToUserRequestEntry.put(userRequestEntry.getRunAccession(), userRequestEntry);
        }

        List<SraToDownloadEntry> result = new ArrayList<SraToDownloadEntry>();

        for (SraSearchResultObject resultObject : data) {
            final String runAccession = resultObject.getRunAccession();
            // The search may return runs beyond those requested; those are skipped.
            if (!runAccessionsSet.contains(runAccession)) {
                continue;
            }
            final SraDownloadUserCustomizableEntry customizable = runAccessionToUserRequestEntry.get(runAccession);
            if (customizable != null) {
                result.add(new SraToDownloadEntry(resultObject, customizable));
            } else {
                // Fall back to defaults.
                final SraDownloadUserCustomizableEntry defaultCustomizable =
                        SraDownloadUserCustomizableEntry.fromSearchResult(resultObject);
                result.add(new SraToDownloadEntry(resultObject, defaultCustomizable));
            }
        }

        return result;
    }

}
