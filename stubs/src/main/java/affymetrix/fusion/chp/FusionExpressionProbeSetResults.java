// Stand-in for the Affymetrix Fusion SDK's expression result of one probe set
// (affymetrix.fusion.chp.FusionExpressionProbeSetResults), filled by FusionCHPLegacyData.
package affymetrix.fusion.chp;

public class FusionExpressionProbeSetResults {

    int detection;
    float detectionPValue;
    float signal;

    public float getSignal() {
        return signal;
    }

    public float getDetectionPValue() {
        return detectionPValue;
    }

    /**
     * P (present), M (marginal), A (absent) or No Call.
     */
    public String getDetectionString() {
        switch (detection) {
            case 0:
                return "P";
            case 1:
                return "M";
            case 2:
                return "A";
            default:
                return "No Call";
        }
    }
}
