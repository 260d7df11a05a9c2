/*
 * Builds cartoon geometry for one protein chain. buildBackbone uses SecondaryStructureList to
 * split the chain into helix, sheet and coil segments, pads each segment's backbone positions,
 * runs them through a cubic B-spline and emits sheet arrows, helix ribbons or coil tubes as
 * strips. buildMouseOvers adds one hover sphere per residue. getColor maps a fractional chain
 * position back to a backbone atom, so every color scheme can vary along the spline. The list
 * field must be filled by buildBackbone before getBackboneAtom or getColor run, which the
 * constructor ensures by calling it first.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;

import java.util.ArrayList;
import java.util.List;

public class ProteinBackbone extends Backbone {
  private ColorScheme colorScheme;
  private Protein protein;
  private Molecule3D parent3d;
  private Chain chain;
  private SecondaryStructureList list;
  
  public ProteinBackbone(Molecule3D parent3d, Chain chain, ColorScheme colorScheme) {
    this.colorScheme = colorScheme;
    this.parent3d = parent3d;
    protein = (Protein)parent3d.getMolecule();
    
    this.chain = chain;
    buildBackbone();
    buildMouseOvers();
  }

  @Override
  public void buildMouseOvers() {
    // Counts every residue, so a residue without a backbone atom still uses up an index and
    // indices follow chain order; only residues with a backbone atom become focusable.
    int count = 0;
    mouseOvers.clear();
    for (Residue r : chain.getResidues()) {
      List<Atom> backboneAtoms = r.getBackboneAtoms();
      Vector3 center = AtomUtils.getCenter(backboneAtoms, true);
      double radius = AtomUtils.getRadius(backboneAtoms, center);
      ResidueMouseOverObject rmoo = new ResidueMouseOverObject(center, radius, count++);
      if (r.getBackboneAtom() != null) {
        rmoo.setFocusable(new SelectableAtom(r.getBackboneAtom(), protein, getOwner()));
      }
      mouseOvers.add(rmoo);
    }
  }
  
  public Atom getBackboneAtom(double chainPosition) {
    // Rounds chainPosition times the atom count to the nearest index and clamps it to the list.
    // With 10 atoms, 0.34 gives 3.4 + 0.5 = 3.9, so index 3, and 1.2 clamps to 9.
    int pos = Math.max(0, Math.min((int)(chainPosition * list.getBackboneAtoms().size() + 0.5), list.getBackboneAtoms().size()-1));
    return list.getBackboneAtoms().get(pos);
  }
  
  /**
   * chainPosition is a fraction of the backbone atom count, computed the same way in each branch
   * of buildBackbone.
   */
  public Vector3 getColor(SecondaryStructureItem.SecondaryStructureType secondaryStructuretype, double chainPosition) {
    if (colorScheme == ColorScheme.SECONDARY_STRUCTURE_OR_TYPE) {
      return ColorScheme.getSecondaryStructureColor(secondaryStructuretype);
    } else if (colorScheme == ColorScheme.HYDROPHOBICITY) {
      Atom a = getBackboneAtom(chainPosition);
      Residue r = protein.getResidueForAtomCached(a);
      return ColorScheme.getHydrophobicityColor(r.getResidueType().getHydrophobicityIndex());
    } else if (colorScheme == ColorScheme.RESIDUE_NUMBER) {
      return ColorScheme.getRainbowGradient(chainPosition);
    } else {
      //Could be atom/residue code or similar
      Atom a = getBackboneAtom(chainPosition);
      return colorScheme.getColor(a, parent3d.getColorID());
    }
  }
   
  public final void buildBackbone() {
    list = new SecondaryStructureList(protein, chain, SecondaryStructureList.PostProcess.SMOOTH_NORMALS);
    
    for (SecondaryStructure ss : list.getStructures()) {
      int from = ss.startIndex;
      int to = ss.endIndex;
      // A segment needs at least two backbone atoms, so zero-length coil pieces between touching
      // structures are skipped here.
      if (to-from < 1) {
        continue;
      }
      List<Vector3> points = new ArrayList<Vector3>(3+to-from);
      // Pads with one neighbouring atom on each side so the spline reaches the segment ends; at
      // chain ends the clamp repeats the end point. With from 0 and to 4 in a chain of 10 atoms,
      // points are p0, p0..p4, p5, seven in all.
      final int pre = Math.max(0, from - 1);
      final int post = Math.min(list.getPositions().size()-1, to+1);
      points.add(list.getPositions().get(pre));
      for (int i = from; i <= to; i++) {
        points.add(list.getPositions().get(i));
      }
      points.add(list.getPositions().get(post));
      
      int subdivisions = settings.subdivisions;
      points = GeometryUtils.createUniformCubicBSpline4(points, subdivisions);
      
      //generate directions
      List<Vector3> dirs = new ArrayList<Vector3>(points.size());
      List<Vector3> acc = new ArrayList<Vector3>(points.size());
      
      for (int i = 0; i < points.size()-1; i++) {
        Vector3 p = points.get(i+1).subtractBy(points.get(i));
        dirs.add(p.normalized());
      }
      dirs.add(dirs.get(dirs.size()-1));
      
      // acc is the normalized change of direction, pointing into the bend. It starts two entries
      // short of dirs, so duplicating its last entry twice gives one entry per sample.
      for (int i = 0; i < dirs.size()-2; i++) {
        Vector3 p = dirs.get(i+1).subtractBy(dirs.get(i));
        acc.add(p.normalized());
      }
      acc.add(acc.get(acc.size()-1));
      acc.add(acc.get(acc.size()-1));
      
      
      List<Vector3> tubeNormals = new ArrayList<Vector3>();
      List<Vector3> tubeNormals2 = new ArrayList<Vector3>();

      GeometryUtils.createOrthogonalSystem(points, tubeNormals, tubeNormals2);
      
      double size = settings.tubeDiameter*2.0;
      
      if (ss.type == SecondaryStructureItem.SecondaryStructureType.SHEET) {
        // Sheets follow a smoothed copy of the spline, while dirs and acc keep the unsmoothed one.
        points = GeometryUtils.smoothen(points, 20, true, false);
        List<Vector3> normals = new ArrayList<Vector3>();
        int span = to-from;
        for (int i = 0; i < points.size(); i++) {
          // Blends the normals of the two residues around sample i. With span 4 and 40 samples, i
          // 25 gives 4 * 0.625 = 2.5, so normals from+2 and from+3 mix half and half.
          double pos = (double)i / points.size();
          int before = (int)((span)*pos);
          double frac = (span)*pos - before;
          before += from;
          int after = Math.min(before + 1, to);
          Vector3 interpolated = Vector3.mix(list.getNormals().get(before),
              list.getNormals().get(after), frac).normalized();
          normals.add(interpolated);
        }
        int endIndex = points.size();
        for (int j = 0; j < endIndex-1; j++) {
          Vector3 dir = dirs.get(j);
          Vector3 dir2 = dirs.get(j+1);
          Vector3 nA = normals.get(j);
          Vector3 nB = normals.get(j+1);
          nA = nA.projectOrthogonalTo(dir);
          nB = nB.projectOrthogonalTo(dir2);
          Vector3 cA = Vector3.cross(dir, nA).normalized();
          Vector3 cB = Vector3.cross(dir2, nB).normalized();
          double height = settings.arrowHeight;
          double width = settings.arrowWidth;
          double arrowSize = 1;
          double arrowSize2 = 1;
          // Arrow head length in samples. Within it, both arrow sizes shrink linearly from
          // arrowHeadWidth toward zero, and the sign is flipped at the first head segment and
          // again at j 0.
          int arrowHeadLength = (int)(settings.arrowHeadLength * subdivisions);
          if (endIndex-j<arrowHeadLength) {
            arrowSize = settings.arrowHeadWidth * ((double)(endIndex-(j+1)) / (arrowHeadLength));
            arrowSize2 =  settings.arrowHeadWidth * ((double)(endIndex-(j+2)) / (arrowHeadLength));
          }
          if (endIndex-j<arrowHeadLength && endIndex-(j-1)>=arrowHeadLength) {
            arrowSize = -arrowSize;
          }
          if (j == 0) {
            arrowSize = -arrowSize;
          }
          // Chain fraction for coloring: j runs from 0 to endIndex - 2. So from 10, to 20,
          // endIndex 42 and j 20 give 15, or 0.15 with 100 backbone atoms.
          double pos = from + (to - from)*  ((double)j / (endIndex - 2.0));
          pos = pos / list.getBackboneAtoms().size();
          createSheetStrip(points.get(j), nA.multiplyBy(width), cA.multiplyBy(height), points.get(j+1), nB.multiplyBy(width), cB.multiplyBy(height), getColor(ss.type, pos), arrowSize, arrowSize2);
        }
      } else if (ss.type == SecondaryStructureItem.SecondaryStructureType.HELIX) {
        int endIndex = points.size();
        OpenGLHelpers.QuadStrip qs = new OpenGLHelpers.QuadStrip();
        for (int j = 0; j < endIndex-1; j++) {
          Vector3 pA =points.get(j); 
          Vector3 pB =points.get(j+1);
          Vector3 nA =acc.get(j); 
          Vector3 nB =acc.get(j+1);
          Vector3 cA = Vector3.cross(dirs.get(j),nA).normalized(); 
          Vector3 cB = Vector3.cross(dirs.get(j+1),nB).normalized();
          // Over 2 * subdivisions samples at each end the factor ramps between 0 and 1, so the
          // ribbon widens from tube size to ribbon size plus tubeDiameter; factor2 does the same
          // for sample j + 1.
          int fadelength = subdivisions*2;
          double factor = 1;
          if (j < fadelength) {
            factor = (double)(j) / (fadelength);
          }
          if (endIndex - j < fadelength) {
            factor = (double)(endIndex -(j + 1)) / (fadelength);
          }
          double height = (settings.ribbonHeight - settings.tubeDiameter)*factor + size;
          double width =  (settings.ribbonWidth - settings.tubeDiameter)*factor + size;
          double factor2 = 1;
          if (j+1 < fadelength) {
            factor2 = (double)(j+1) / (fadelength);
          }
          if (endIndex - (j+1) < fadelength) {
            factor2 = (double)(endIndex -(j + 2 )) / (fadelength);
          }
          double height2= (settings.ribbonHeight - settings.tubeDiameter)*factor2 + size;
          double width2 = (settings.ribbonWidth - settings.tubeDiameter)*factor2 + size;
          double pos = from + (to - from)*  ((double)j / (endIndex - 2.0));
          pos = pos / list.getBackboneAtoms().size();
          // Caps the first sample with its side vector negated, and caps the end of the last
          // segment; all pieces share one quad strip.
          if (j == 0) {
            createHelixEndStrip(qs, pA, cA.multiplyBy(-width), nA.multiplyBy(height), getColor(ss.type, pos), false);
          }
          createHelixStrip(qs, pA, cA.multiplyBy(width),nA.multiplyBy(height), pB, cB.multiplyBy(width2),nB.multiplyBy(height2), getColor(ss.type, pos), false, true, 1.0 - factor, 1.0 - factor2);
          if (j == endIndex - 2) {
            createHelixEndStrip(qs, pB, cB.multiplyBy(width2), nB.multiplyBy(height2), getColor(ss.type, pos), false);
          }
        }
        helixStrips.add(qs);
      } else {
        // Coils become tubes, with both frame vectors from createOrthogonalSystem scaled by size
        // and a cap at each end.
        OpenGLHelpers.QuadStrip qs = new OpenGLHelpers.QuadStrip();
        createHelixEndStrip(qs, points.get(0), tubeNormals.get(0).multiplyBy(size), tubeNormals2.get(0).multiplyBy(size), getColor(ss.type, (double)from / list.getBackboneAtoms().size()), true);
        for (int i = 0; i < points.size()-1; i++) {
          double pos = from + (to - from)*  ((double)i / (points.size() - 2.0));
          createHelixStrip(qs, points.get(i), tubeNormals.get(i).multiplyBy(size), tubeNormals2.get(i).multiplyBy(size), points.get(i+1), 
              tubeNormals.get(i+1).multiplyBy(size), tubeNormals2.get(i+1).multiplyBy(size), getColor(ss.type, pos / list.getBackboneAtoms().size()), true, false, 1.0, 1.0);
        }
        int lp = points.size()-1;
        createHelixEndStrip(qs, points.get(lp), tubeNormals.get(lp).multiplyBy(-size), tubeNormals2.get(lp).multiplyBy(size), getColor(ss.type, (double)to / list.getBackboneAtoms().size()), true);
        tubeStrips.add(qs);
      }
    }
  }
}
