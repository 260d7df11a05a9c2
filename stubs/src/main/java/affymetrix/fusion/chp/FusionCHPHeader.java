// Stand-in for the Affymetrix Fusion SDK's CHP header (affymetrix.fusion.chp.FusionCHPHeader): the
// assay type (0 expression, 1 genotyping, 2 resequencing, 3 universal) and the probe set count.
package affymetrix.fusion.chp;

public class FusionCHPHeader {

    private final int assayType;
    private final int numProbeSets;

    FusionCHPHeader(int assayType, int numProbeSets) {
        this.assayType = assayType;
        this.numProbeSets = numProbeSets;
    }

    public int getAssayType() {
        return assayType;
    }

    public int getNumProbeSets() {
        return numProbeSets;
    }
}
