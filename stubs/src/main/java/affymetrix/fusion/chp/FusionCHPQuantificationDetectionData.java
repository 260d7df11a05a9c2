// Stand-in for the Affymetrix Fusion SDK's quantification and detection CHP data
// (affymetrix.fusion.chp.FusionCHPQuantificationDetectionData): probe set name or id, quantification
// and detection p-value; an entry gives the first two.
package affymetrix.fusion.chp;

import affymetrix.calvin.data.ProbeSetQuantificationData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;

public class FusionCHPQuantificationDetectionData {

    private static final String DATA_TYPE_ID = "affymetrix-quantification-detection-analysis";

    private final FusionCHPData data;

    private FusionCHPQuantificationDetectionData(FusionCHPData data) {
        this.data = data;
    }

    /**
     * Returns null when the data is of another type.
     */
    public static FusionCHPQuantificationDetectionData fromBase(FusionCHPData chp) {
        return chp.dataTypeId.equals(DATA_TYPE_ID) ? new FusionCHPQuantificationDetectionData(chp) : null;
    }

    public int getEntryCount() {
        return data.rowCount;
    }

    public ProbeSetQuantificationData getQuantificationDetectionEntry(int index) throws IOException, UnsignedOutOfLimitsException {
        return new ProbeSetQuantificationData(String.valueOf(data.value(index, 0)), ((Number) data.value(index, 1)).floatValue());
    }
}
