/*
 * Fallback line parser that accepts any line with three valid leading fields. It keeps chromosome,
 * start and end as typed values and stores the remaining fields as generic annotations.
 */
package com.zalvevio.base.algo.gis.imports.feature.bed;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.gis.imports.feature.FeatureParserCallbackInternal;

import java.util.ArrayList;
import java.util.List;

class LenientBedLineParser extends BedLineParser {

    private static final String FEATURE_TYPE_BED = "BED";
    static final String LENIENT_FEATURE_NAME_PREFIX = "line_";

    @Override
    BedLineParserResult parseLine(final String[] entry, final int lineNumber, FeatureParserCallbackInternal annotationFileCallback) throws InvalidBedLineException {
        checkNumberOfColumns(entry);
        final String chromosomeName = parseChromName(entry);
        final int chromosomeStart = parseChromStart(entry);
        final int chromosomeEnd = parseChromEnd(entry);
        final List<ClcKeyValue> kvs = new ArrayList<ClcKeyValue>();
        // Columns from index 3 become Var1, Var2 and so on. A "." is dropped but its number is
        // still used, so "a . c" gives Var1=a and Var3=c.
        for (int i = 3; i < entry.length; i++) {
            if (!entry[i].equals(".")) { //skip placeholder values of "."
                kvs.add(new ClcKeyValue("Var" + (i - 2), entry[i]));
            }
        }
        // Lenient features have an undefined strand and a name generated from the line number,
        // such as line_42. The result never reports truncation.
        Region location = new Region(chromosomeStart, chromosomeEnd, Region.Strand.UNDEFINED);
        Feature feature = new Feature(LENIENT_FEATURE_NAME_PREFIX + lineNumber, location, FEATURE_TYPE_BED);
        feature.addAnnotations(kvs);
        return new BedLineParserResult(chromosomeName, feature, false, true);
    }
}
