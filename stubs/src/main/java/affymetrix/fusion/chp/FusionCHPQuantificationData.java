// Stand-in for the Affymetrix Fusion SDK's quantification CHP data
// (affymetrix.fusion.chp.FusionCHPQuantificationData): probe set name or id, and quantification.
package affymetrix.fusion.chp;

import affymetrix.calvin.data.ProbeSetQuantificationData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;

public class FusionCHPQuantificationData {

    private static final String DATA_TYPE_ID = "affymetrix-quantification-analysis";

    private final FusionCHPData data;

    private FusionCHPQuantificationData(FusionCHPData data) {
        this.data = data;
    }

    public static void registerReader() {
        FusionCHPDataReg.register(DATA_TYPE_ID);
    }

    /**
     * Returns null when the data is of another type.
     */
    public static FusionCHPQuantificationData fromBase(FusionCHPData chp) {
        return chp.dataTypeId.equals(DATA_TYPE_ID) ? new FusionCHPQuantificationData(chp) : null;
    }

    public int getEntryCount() {
        return data.rowCount;
    }

    public ProbeSetQuantificationData getQuantificationEntry(int index) throws IOException, UnsignedOutOfLimitsException {
        return new ProbeSetQuantificationData(String.valueOf(data.value(index, 0)), ((Number) data.value(index, 1)).floatValue());
    }
}
