// Stand-in for the Affymetrix Fusion SDK's probe set quantification entry
// (affymetrix.calvin.data.ProbeSetQuantificationData): a probe set name or id and its value.
package affymetrix.calvin.data;

public class ProbeSetQuantificationData {

    private final String name;
    private final float quantification;

    public ProbeSetQuantificationData(String name, float quantification) {
        this.name = name;
        this.quantification = quantification;
    }

    public String getName() {
        return name;
    }

    public float getQuantification() {
        return quantification;
    }
}
