package com.zalvevio.structure.base.algorithms.structuralalignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for structural alignment:
 * <p>
 * - Methods for calculating RMSD of residue lists
 * <p>
 * - Methods for the calculation of TMscore for residue lists
 * <p>
 * - Methods for the transformation of coordinate lists to transformed coordinate lists
 * <p>
 * - Some helper methods
 */
public class StructuralAlignmentUtils {
  private StructuralAlignmentUtils() {
  }

  /**
   * Calculates the RMSD of the backbone CA-s of two superimposed structures
   *
   * @param rotationAndTranslation - MutableMatrix4 including rotation and translation(T * R * (x - x0) + t) between two structures
   * @param fromR                  - From (moving) residue list
   * @param toR                    - To (reference) residue list
   * @return root mean square deviation
   */
  static double calculateRMSDResidue(MutableMatrix4 rotationAndTranslation, List<Residue> fromR, List<Residue> toR) {
    // Both lists are paired by index, so fromR.get(i) is compared with toR.get(i); a length
    // mismatch is rejected before any work.
    if (fromR.size() != toR.size())
      throw new IllegalArgumentException("RMSD cannot be calculated between atom lists of different lengths");
    double rmsd = 0.0;
    for (int i = 0; i < fromR.size(); i++) {
      // Every residue must have a backbone CA here; there is no fallback to another backbone atom
      // as in getCAatomsResidue.
      Vector3 transformed = MutableMatrix4.multiply(rotationAndTranslation, fromR.get(i).getBackboneCA().getPosition());
      double squaredDistance = transformed.subtractBy(toR.get(i).getBackboneCA().getPosition()).sqrLength();
      rmsd += squaredDistance;
    }

    // Divides by the number of pairs, so empty lists give 0/0, which is NaN.
    return Math.sqrt(rmsd / fromR.size());
  }

  /**
   * Calculates TMscore of two sets of Cartesian coordinates. First set is fixed as comparison, and second set is
   * assumed to be superimposed on the first by the Kabsch algorithm
   *
   * @param rotationAndTranslation - MutableMatrix4 including rotation and translation between two structures (T * R * (x - x0) + t)
   * @param fromR                  - From (moving) residue list
   * @param toR                    - To (reference) residue list
   * @param normLen                - Normalization length
   * @return TM-score
   */
  static double calculateTMScore(MutableMatrix4 rotationAndTranslation, List<Residue> fromR, List<Residue> toR, double normLen) {
    if (fromR.size() != toR.size())
      throw new IllegalArgumentException("TM-score cannot be calculated between atom lists of different lengths");

    // Distance scale of the TM-score, set by normLen. For normLen = 100: 1.24 * cbrt(85) - 1.8 ≈
    // 1.24 * 4.397 - 1.8 ≈ 3.65.
    double dZero = 1.24 * Math.cbrt(normLen - 15) - 1.8;
    double tmscore = 0;
    for (int i = 0; i < fromR.size(); i++) {
      Vector3 transformed = MutableMatrix4.multiply(rotationAndTranslation, fromR.get(i).getBackboneCA().getPosition());
      // Each pair adds 1 / (1 + (d / dZero)^2): 1 at d = 0 and 0.5 at d = dZero, so closer pairs
      // score higher and no pair adds more than 1.
      tmscore += 1. / (1. + sqr(Vector3.length(transformed, (toR.get(i)).getBackboneCA().getPosition()) / dZero));
    }
    // Divides by normLen rather than by the number of pairs, so residues without a pair add
    // nothing and the score is at most fromR.size() / normLen.
    return tmscore / normLen;
  }

  private static double sqr(double a) {
    return a * a;
  }


  /**
   * Get Cartesian coordinates of representative atoms
   *
   * @param from   - the residue list
   * @return       - the Vector3 positions of representative atoms (CA if present, otherwise another backbone atom)
   */
  static List<Vector3> getCAatomsResidue(List<Residue> from) {
    List<Vector3> matchAtoms = new ArrayList<Vector3>();
    for (Residue r : from) {
      //Use C-alpha if present, else use arbitrary atom
      Atom carbonAlpha = r.getBackboneCA();
      if (carbonAlpha != null) {
        matchAtoms.add(carbonAlpha.getPosition());
        continue;
      }

      // Used only for residues without a CA; the list keeps one entry per residue, in input order.
      Atom otherAtom = getRepresentativeAtom(r);
      matchAtoms.add(otherAtom.getPosition());
    }
    return matchAtoms;
  }

  /**
   * Get a representative Atom from a Residue object. Will select arbitrary atom from inherent order
   *
   * @param r - residue
   * @return first non-null backbone atom, or null if there is none
   */
  private static Atom getRepresentativeAtom(Residue r) {
    for (Atom a : r.getBackboneAtoms()) {
      if (a != null) return a;
    }
    return null;
  }

  /**
   * Transforms the list of Cartesian coordinates by rotation and translation matrix.
   *
   * @param rotationAndTranslation - Rotation and translation matrix calculated by Kabsch algorithm
   * @param coordList - Position Vector3 list for moving molecule to be structurally aligned to target molecule
   * @return transformed coordinates
   */
  static List<Vector3> applyKabsch(MutableMatrix4 rotationAndTranslation, List<Vector3> coordList) {
    List<Vector3> newCoordList = new ArrayList<Vector3>();
    for (Vector3 a : coordList) {
      newCoordList.add(MutableMatrix4.multiply(rotationAndTranslation, a));
    }
    return newCoordList;
  }

  /**
   * Concatenates alignments that are mostly aligned in terms of residues, but used chainbreak to scan for structural homology.
   * Will generate a concatenated sequence string together with a filled boolean array for residue positions.
   *
   * @param alignList - a list of alignment objects for each combination of chains (subchains) that is being aligned
   * @return an Alignment representation of the final concatenated structural alignment
   */
  static Alignment concatenateAlignments(List<Alignment> alignList) {
    //Initialize sub chain holding arrays for concatenated chains
    ProteinSequence[] proteinSequences = new ProteinSequence[2];

    for (int i = 0; i < 2; i++) {
      List<Feature> features = new ArrayList<Feature>();
      StringBuilder residueHolder = new StringBuilder();
      int startOfCurrentChain = 0;//Keep track of position within utilizing 'features' ie sub chain information

      for (Alignment a : alignList) {
        // Gaps are stripped, so residueHolder holds only the residues of each alignment row,
        // concatenated in list order.
        residueHolder.append(a.getSequenceString(i).replaceAll("-", ""));
        // Marks a one-position CHAIN feature where each subchain starts in the concatenated
        // string. If the first alignment has 120 residues in this row, the second feature starts
        // at 120.
        features.add(new Feature(a.getSequence(i).getName(), new Region(startOfCurrentChain, startOfCurrentChain + 1), FeatureTypes.CHAIN));
        startOfCurrentChain = residueHolder.length();
      }

      proteinSequences[i] = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence("Bob the builder", residueHolder.toString(), AlphabetTools.PROTEINTYPE);

      proteinSequences[i].addFeatures(features); //Mark where in 'proteinSequences[i].getString()' the subchains are located
    }

    int totalAlignmentLength = 0;
    for (Alignment a : alignList)
      totalAlignmentLength += a.getLength();

    // One column per column of every input alignment, in list order. Each row is filled from the
    // isResidue flags of the matching row.
    boolean[][] alignCols = new boolean[2][totalAlignmentLength];//Initialize filled with null-value => false

    for (int i = 0; i < 2; i++) {
      int counter = 0;
      for (Alignment a : alignList) {//Find alignment positions relative to reference (RefSeq) ie compensate for gaps
        MovableBooleanIterator isResidueIterator = a.getIsResidueIterator(i);
        while (isResidueIterator.hasNext()) {
          // Counter runs across all alignments, so alignment k's columns follow those of
          // alignments 0..k-1 without reset.
          alignCols[i][counter] = isResidueIterator.next();
          counter++;
        }
      }
    }

    // Both rows start at position 0 of their concatenated sequences.
    Alignment concatenated = FactoryManager.getInstance().getAlignmentFactory().createAlignment(proteinSequences, new int[]{0, 0}, alignCols);
    return concatenated;
  }

  /**
   * Append a pairwise alignment to a multiple residue alignment as a separate alignment line
   *
   * @param sequenceAlignment  - pairwise alignment of two sequences to be added to a multiple alignment, second sequence is used as reference sequence and first sequence is added
   * @param referenceAlignment - reference multiple sequence alignment; must contain at least all residues of reference sequence of sequenceAlignment
   */
  public static void addPairwiseAlignmentToMultipleAlignment(Alignment sequenceAlignment, Alignment referenceAlignment) {
    String refSeqPair = sequenceAlignment.getSequenceString(1);
    String newSeqPair = sequenceAlignment.getSequenceString(0);
    // Read once. Gap columns inserted below do not show up in this string, so its indices lag the
    // live alignment by numberOfInsertedColumns.
    String refSeqMulti = referenceAlignment.getSequenceString(0);

    // Leading gap columns of the reference row get no residue of the new sequence.
    int indexRefMulti = getIndexOfNextNonGap(0, refSeqMulti);

    List<Boolean> residuePresent = new ArrayList<Boolean>();
    // residuePresent ends up with one flag per column of referenceAlignment after all insertions.
    for (int i = 0; i < indexRefMulti; i++) residuePresent.add(Boolean.valueOf(false));
    int numberOfInsertedColumns = 0;

    int multiLength = referenceAlignment.getLength();
    for (int i = 0; i < sequenceAlignment.getLength(); i++) {
      // Both residues present: skip gap columns of the reference row, then put the new residue in
      // the column of the matching reference residue. This relies on the reference row still
      // having a residue ahead.
      if (refSeqPair.charAt(i) != '-' && newSeqPair.charAt(i) != '-') {
        while (refSeqMulti.charAt(indexRefMulti) == '-') {
          residuePresent.add(Boolean.valueOf(false));
          indexRefMulti++;
        }
        residuePresent.add(Boolean.valueOf(true));
        indexRefMulti++;
      } else if (refSeqPair.charAt(i) == '-' && newSeqPair.charAt(i) != '-') {
        while (indexRefMulti < multiLength && refSeqMulti.charAt(indexRefMulti) == '-') {
          residuePresent.add(Boolean.valueOf(false));
          indexRefMulti++;
        }
        residuePresent.add(Boolean.valueOf(true));
        referenceAlignment.insertGapColumns(indexRefMulti + numberOfInsertedColumns, 1);
        numberOfInsertedColumns++;
      } else if (newSeqPair.charAt(i) == '-') {
        while (refSeqMulti.charAt(indexRefMulti) == '-') {
          residuePresent.add(Boolean.valueOf(false));
          indexRefMulti++;
        }
        residuePresent.add(Boolean.valueOf(false));
        indexRefMulti++;
      }
    }
    // Columns after the last consumed reference position stay empty for the new row.
    for (int i = indexRefMulti; i < refSeqMulti.length(); i++) {
      residuePresent.add(Boolean.valueOf(false));
    }
    boolean[] residuePresentArray = new boolean[residuePresent.size()];
    int index = 0;
    for (Boolean b : residuePresent) {
      residuePresentArray[index] = b.booleanValue();
      index++;
    }
    Sequence oldSequence = sequenceAlignment.getSequence(0);
    // A new protein sequence with the same name and residues is added, not the pairwise
    // alignment's own sequence object.
    Sequence newSequence = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(oldSequence.getName(), oldSequence.getString(), AlphabetTools.PROTEINTYPE);
    referenceAlignment.addSequence(newSequence, residuePresentArray);
  }

  /**
   * Calculate index of next non-gap residue over gaps at the next time in a refSeqPair string
   *
   * @param indexOverPairwise - current index
   * @param refSeqPair - reference String of pairwise alignment
   * @return index of next non-gap character in refSeqPair
   */
  private static int getIndexOfNextNonGap(int indexOverPairwise, String refSeqPair) {
    while (indexOverPairwise < refSeqPair.length()) {
      char refSeqChar = refSeqPair.charAt(indexOverPairwise);
      if (refSeqChar != '-')
        break;
      indexOverPairwise++;
    }
    return indexOverPairwise;
  }

  /**
   * Rebuilds the alignment from names and gapped strings, with the alphabet of sequence 0, so at
   * least one sequence is required.
   */
  public static Alignment copyAlignment(Alignment alignment) {
    int alignmentSize = alignment.getSequenceCount();
    Alphabet alphabet = alignment.getSequence(0).getAlphabet();
    String[] names = new String[alignmentSize];
    String[] seqStrings = new String[alignmentSize];
    for (int i = 0; i < alignmentSize; i++) {
      names[i] = alignment.getSequence(i).getName();
      seqStrings[i] = alignment.getSequenceString(i);
    }
    Alignment result = FactoryManager.getInstance().getAlignmentFactory().createAlignment(alphabet, names, seqStrings);
    return result;
  }
}
