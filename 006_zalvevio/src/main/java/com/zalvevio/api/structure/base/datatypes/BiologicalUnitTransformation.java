package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.BiologicalUnitTransformationValue;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group that contains chains and a list of transformation matrices
 * that generates the biological unit of a protein. A biological unit is
 * calculated from the number of replicates applied to a specified
 * group of chains.
 */
public final class BiologicalUnitTransformation implements ProjectItemGroup, Replaceable {
    /**
     * The fields are final, so deserialization cannot fill an instance. This replacer builds a new
     * one through createBiologicalUnit, which strips whitespace from chain names and capitalizes
     * the multimer again.
     */
    public static final Replacer<?> REPLACER = new Replacer<BiologicalUnitTransformationValue>() {
        public Class<BiologicalUnitTransformationValue> getValueClass() {
            return BiologicalUnitTransformationValue.class;
        }

        public Class<? extends Replaceable> getReplaceableClass() {
            return BiologicalUnitTransformation.class;
        }

        @Override
        public Replaceable getReplacementFor(BiologicalUnitTransformationValue bioUnitValue) {
            return BiologicalUnitTransformation.createBiologicalUnit(bioUnitValue.isAuthor, bioUnitValue.multimer, (List)bioUnitValue.chainList,
                    BiologicalUnitTransformation.arraysToMatrices((List)bioUnitValue.matrixList));
        }

        public int getTypeVersion() {
            return 0;
        }
    };

    private final boolean isAuthor;
    private final String multimer;
    private final List<String> chainList;
    private final List<MutableMatrix4> matrixList;

    /**
     * The chain list and each matrix are copied, so the caller's later changes do not reach this
     * instance.
     */
    private BiologicalUnitTransformation(boolean isAuthor, String multimericState, List<String> chainList, List<MutableMatrix4> matrixList) {
        this.isAuthor = isAuthor;
        this.multimer = multimericState;
        this.chainList = new ArrayList<String>(chainList);
        this.matrixList = copyMatrixList(matrixList);
    }

    /**
     * Create a biological unit with a multimeric description. If the specified multimeric description is empty or null, a
     * multimeric string is assigned based on the number of monomer units available.
     * 
     * @param isAuthor If author assigned.
     * @param multimer The multimer string. Examples: monomeric, dimeric. 
     * @param chainList The chains involved in building the biological unit.
     * @param matrixList The transformation involved in building the biological unit.
     */
    public static BiologicalUnitTransformation createBiologicalUnit(boolean isAuthor, String multimer, List<String> chainList, List<MutableMatrix4> matrixList) {
        final List<String> noWhitespaceChainList = new ArrayList<String>();
        for (String s : chainList) {
            // Each chain name loses all whitespace, so "A B " becomes "AB".
            noWhitespaceChainList.add(s.replaceAll("\\s+", ""));
        }
        if (multimer == null || multimer.isEmpty()) {
            // Subunits are chains times matrices. With 2 chains and 3 matrices that is 6, which
            // gives "hexameric", capitalized to "Hexameric".
            multimer = assignMultimericStateFromSubunitCount(chainList.size() * matrixList.size());
        }
        multimer = TextUtils.capitalize(multimer);
        return new BiologicalUnitTransformation(isAuthor, multimer, noWhitespaceChainList, matrixList);
    }

    private static List<MutableMatrix4> arraysToMatrices(List<double[]> arrayList) {
        List<MutableMatrix4> listOfMatrices = new ArrayList<MutableMatrix4>();
        for (double[] array : arrayList) {
            listOfMatrices.add(new MutableMatrix4(array));
        }
        return listOfMatrices;
    }

    private static List<double[]> matricesToArrays(List<MutableMatrix4> mutableMatrixList) {
        List<double[]> listOfDoubles = new ArrayList<double[]>();
        for (MutableMatrix4 array : mutableMatrixList) {
            listOfDoubles.add(array.asDoubleArray());
        }
        return listOfDoubles;
    }

    /**
     * Assigns the string describing the multimeric state from the number of
     * subunits.
     */
    private static String assignMultimericStateFromSubunitCount(int numberOfSubunits) {
        final StringBuilder sb = new StringBuilder();
        // Above 20 the count is written as digits, e.g. 24 gives "24-meric". From 10 to 19 the
        // units prefix is followed by "deca": 12 gives "didecameric" and 10 gives "decameric". A
        // count of 0 gives "meric".
        if (numberOfSubunits > 20) {
            sb.append(numberOfSubunits).append('-');
        } else if (numberOfSubunits == 20) {
            sb.append("eicosa");
        } else {
            sb.append(getPrefix(numberOfSubunits % 10));
            if (numberOfSubunits >= 10) {
                sb.append("deca");
            }
        }
        sb.append("meric");
        return sb.toString();
    }

    /**
     * Expects a single digit. 0 and anything outside 1 to 9 give an empty prefix.
     */
    private static String getPrefix(int numberOfSubunits) {
        switch (numberOfSubunits) {
            case 1: return "mono";
            case 2: return "di";
            case 3: return "tri";
            case 4: return "tetra";
            case 5: return "penta";
            case 6: return "hexa";
            case 7: return "hepta";
            case 8: return "octa";
            case 9: return "nona";
            default: return "";
        }
    }

    /**
     * @return the matrixList
     */
    public List<MutableMatrix4> getMutableMatrixList() {
        // Returns copies of each matrix, so callers cannot change the stored transformations.
        return copyMatrixList(matrixList);
    }

    private List<MutableMatrix4> copyMatrixList(List<MutableMatrix4> listOfMatrices) {
        List<MutableMatrix4> copyOfMatrixList = new ArrayList<MutableMatrix4>();
        for (MutableMatrix4 mm4 : listOfMatrices) {
            copyOfMatrixList.add(new MutableMatrix4(mm4));
        }
        return copyOfMatrixList;
    }

    /**
     * @return the chainList
     */
    public List<String> getChainList() {
        return new ArrayList<String>(chainList);
    }

    /**
     * @return the isAuthor
     */
    public boolean isAuthor() {
        return isAuthor;
    }

    /**
     * @return the multimer
     */
    public String getMultimer() {
        return multimer;
    }

    @Override
    public String toString() {
        return String.format("%s%s multimer of chains %s",
                isAuthor ? "Author assigned. " : "",
                multimer, chainList);
    }

    @Override
    public String getGroupName() {
        // The group name is the same text as toString, including the author note.
        return toString();
    }

    public void restoreState(Object o) throws ObjectStreamException {
        assert false;
    }

    public Object writeReplace() throws ObjectStreamException {
        BiologicalUnitTransformationValue v = new BiologicalUnitTransformationValue();
        v.isAuthor = this.isAuthor;
        v.multimer = this.multimer;
        // The value object shares this instance's chain list rather than a copy.
        v.chainList = this.chainList;
        // Matrices are stored as double arrays; the replacer turns them back with
        // arraysToMatrices.
        v.matrixList = BiologicalUnitTransformation.matricesToArrays(this.matrixList);
        return v;
    }

}
