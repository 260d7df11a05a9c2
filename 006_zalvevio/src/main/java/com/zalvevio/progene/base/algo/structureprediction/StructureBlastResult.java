/*
 * Holds the per-gene structure matches found for one variant and renders them as one display
 * string, which toString also returns. Matches are appended in order and looked up by gene name;
 * the first equal name wins, and the lookup returns null when none matches. Serialization goes
 * through StructureBlastResultValue: writeReplace copies the list into an Object array, and
 * restoreState rebuilds the list from that array, or starts an empty list when the array is null.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.datatypes.bioinformatics.gis.track.VariantBaseTableModel;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StructureBlastResult implements VariantBaseTableModel.CustomVariantTableObject, Replaceable {
    public static final String OUTSIDE_CDS_REGIONS = "Outside CDS regions";
    private static final long serialVersionUID = 1L;
    private List<GenePdbMatch> genePdbMatchesList = new ArrayList<>();

    public void addGenePdbMatch(GenePdbMatch gene) {
        genePdbMatchesList.add(gene);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }

    public GenePdbMatch getGenePdbMatches(String name) {
        for (GenePdbMatch g : genePdbMatchesList) {
            if (g.getGeneName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * An empty list gives the outside-CDS text. Otherwise genes are joined by a bullet, each shown
     * as its name plus the amino-acid change when it has a PdbMatch, or its name plus its summary
     * in parentheses, as in geneA <change> • geneB (<summary>).
     */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        if (getGenePdbMatches() == null || getGenePdbMatches().isEmpty()) {
            sb.append(OUTSIDE_CDS_REGIONS);
        } else {
            boolean first = true;
            for (GenePdbMatch gene : getGenePdbMatches()) {
                if (!first) {
                    sb.append(" • ");
                }
                first = false;
                if (gene.getPdbMatch() != null) {
                    String aaChange = AminoAcidVariantTools.toUserString(gene.getAminoAcidVariant());
                    sb.append(String.format("%s %s", gene.getGeneName(), aaChange));
                } else {
                    sb.append(String.format("%s (%s)", gene.getGeneName(), gene.getSummary()));
                }
            }
        }

        return sb.toString();
    }

    public List<GenePdbMatch> getGenePdbMatches() {
        return genePdbMatchesList;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        StructureBlastResultValue value = new StructureBlastResultValue();
        value.genePdbMatchesList = genePdbMatchesList.toArray(new Object[genePdbMatchesList.size()]);
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        StructureBlastResultValue value = (StructureBlastResultValue) state;
        if (value.genePdbMatchesList != null) {
            // Arrays.asList returns a fixed-size list backed by the array, so after a restore
            // addGenePdbMatch throws UnsupportedOperationException.
            genePdbMatchesList = (List<GenePdbMatch>) (List<?>) Arrays.asList(value.genePdbMatchesList);
        } else {
            genePdbMatchesList = new ArrayList<GenePdbMatch>();
        }
    }
}
