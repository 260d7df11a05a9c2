// Stand-in for the Affymetrix Fusion SDK's probe set analysis CHP data
// (affymetrix.fusion.chp.FusionCHPLegacyData), read from the generic data format only. Expression
// results have the columns probe set name, detection, detection p-value and signal.
package affymetrix.fusion.chp;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;
import java.util.List;

public class FusionCHPLegacyData {

    /**
     * Data type ids in the order of the assay type numbers: expression, genotyping, resequencing,
     * universal.
     */
    private static final List<String> DATA_TYPE_IDS = List.of(
            "affymetrix-expression-probeset-analysis",
            "affymetrix-genotyping-probeset-analysis",
            "affymetrix-resequencing-probeset-analysis",
            "affymetrix-universal-probeset-analysis");

    private final FusionCHPData data;

    private FusionCHPLegacyData(FusionCHPData data) {
        this.data = data;
    }

    public static void registerReader() {
        FusionCHPDataReg.register(DATA_TYPE_IDS.toArray(new String[0]));
    }

    /**
     * Returns null when the data is of another type.
     */
    public static FusionCHPLegacyData fromBase(FusionCHPData chp) {
        return DATA_TYPE_IDS.contains(chp.dataTypeId) ? new FusionCHPLegacyData(chp) : null;
    }

    public FusionCHPHeader getHeader() {
        return new FusionCHPHeader(DATA_TYPE_IDS.indexOf(data.dataTypeId), data.rowCount);
    }

    public void getExpressionResults(int index, FusionExpressionProbeSetResults results) throws UnsignedOutOfLimitsException, IOException {
        results.detection = ((Number) data.value(index, 1)).intValue();
        results.detectionPValue = ((Number) data.value(index, 2)).floatValue();
        results.signal = ((Number) data.value(index, 3)).floatValue();
    }
}
