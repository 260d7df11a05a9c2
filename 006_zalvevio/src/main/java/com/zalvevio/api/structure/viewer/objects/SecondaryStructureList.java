/*
 * Turns a chain into data for cartoon drawing: backbone atoms in residue order, their positions,
 * normals from the carbonyl C and O, and coil, helix and sheet segments given as index ranges into
 * the backbone atom list. The protein's secondary structure items are sorted by start atom, and
 * only items whose start and end atoms lie in this chain produce segments. The second constructor
 * wraps given atoms and normals with no segments. All lists are exposed as read-only views.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives a list of all the backbone elements.
 * 
 */
final class SecondaryStructureList {
  private List<SecondaryStructure> structures;
  private List<Atom> backboneAtoms;
  private List<Vector3> normals;
  private List<Vector3> positions;
  
  /**
   * Should the normals be smoothed.
   */
  enum PostProcess{
    SMOOTH_NORMALS,
    NONE
  }
  
  public SecondaryStructureList(final Protein protein, Chain c, PostProcess pp) {
    // Maps each backbone atom to its index in backboneAtoms; this local shadows the positions
    // field.
    final Map<Atom, Integer> positions = new HashMap<Atom, Integer>();
    List<SecondaryStructure> structures = new ArrayList<SecondaryStructure>();
    List<Atom> backboneAtoms = new ArrayList<Atom>();
    List<Vector3> normals = new ArrayList<Vector3>();
    Vector3 previous = null;
    // backboneAtoms gets an entry only for residues with a backbone atom, while normals gets one
    // for every residue.
    for (Residue r: c.getResidues()) {
      Atom a = r.getBackboneAtom();
      if (a != null) {
        positions.put(a, backboneAtoms.size());
        backboneAtoms.add(a);
      }
      Atom cAtom = r.getBackboneC();
      Atom oAtom = r.getBackboneO();
      Vector3 normal;
      if (cAtom != null && oAtom != null) {
        // The normal points from O to C. Negating it when its dot product with the previous normal
        // is negative keeps each normal within 90 degrees of the one before.
        normal = cAtom.getPosition().subtractBy(oAtom.getPosition()).normalized();
        if (previous != null && ReadableVector3.dot(normal, previous) < 0) {
          normal = normal.negate();
        }
      } else {
        // Without C or O the previous normal is reused, and the first residue falls back to the x
        // axis.
        if (previous != null) {
          normal = previous;
        } else {
          normal = new Vector3(1.0, 0.0, 0.0);
        }
      }
      normals.add(normal);
      previous = normal;
    }
    List<SecondaryStructureItem> secondaryStructure = protein.getSecondaryStructure();
    // Sorts the protein's own list in place. An item whose start atom is not in this chain
    // compares equal to every other item.
    Collections.sort(secondaryStructure, new Comparator<SecondaryStructureItem>() {
      @Override
      public int compare(SecondaryStructureItem s1, SecondaryStructureItem s2) {
        Atom fromCA = s1.getFrom().getBackboneAtom();
        Atom fromCA2 = s2.getFrom().getBackboneAtom();
       
        if (positions.containsKey(fromCA) && positions.containsKey(fromCA2)) {
          int f1 = positions.get(fromCA);
          int f2 =positions.get(fromCA2);
          return f1-f2;
          
        }
        return 0;
      }
    });
    int last = 0;
    for (SecondaryStructureItem ssi: protein.getSecondaryStructure()) {
      Atom fromCA = ssi.getFrom().getBackboneAtom();
      Atom toCA = ssi.getTo().getBackboneAtom();
      // Each kept item adds a coil from the previous end to its start, then its helix or sheet, so
      // segments share end indices. With 20 atoms and one helix from 5 to 9, the result is coil
      // 0..5, helix 5..9 and then coil 9..19.
      if (positions.containsKey(fromCA) && positions.containsKey(toCA)) {
        int from = positions.get(fromCA);
        int to = positions.get(toCA);
        SecondaryStructure ss = new SecondaryStructure(SecondaryStructureItem.SecondaryStructureType.COIL, last, from);
        structures.add(ss);
        if (ssi.getType() == SecondaryStructureItem.SecondaryStructureType.HELIX) {
          ss = new SecondaryStructure(SecondaryStructureItem.SecondaryStructureType.HELIX, from, to);
          structures.add(ss);
        } else if (ssi.getType() == SecondaryStructureItem.SecondaryStructureType.SHEET) {
          ss = new SecondaryStructure(SecondaryStructureItem.SecondaryStructureType.SHEET, from, to);
          structures.add(ss);
        } else if (ssi.getType() == SecondaryStructureItem.SecondaryStructureType.MISSING_RESIDUES) { 
           //Do nothing. It will be covered by COIL
        }
        last = to;
      }
    }
    // Adds a trailing coil unless the last item ended at the final atom. An empty chain gives coil
    // 0..-1, which ProteinBackbone skips as too short.
    if (last != backboneAtoms.size() - 1) {
      SecondaryStructure ss = new SecondaryStructure(SecondaryStructureItem.SecondaryStructureType.COIL, last, backboneAtoms.size()  -1);
      structures.add(ss);
    }

    this.structures = Collections.unmodifiableList(structures);
    this.backboneAtoms = Collections.unmodifiableList(backboneAtoms);
    this.positions = Collections.unmodifiableList(calculatePositions());
    if (pp == PostProcess.SMOOTH_NORMALS) {
      this.normals = Collections.unmodifiableList(GeometryUtils.smoothen(normals, 4, true, true));
    } else {
      this.normals = Collections.unmodifiableList(normals);
    }
  }
  
  /**
   * Used to wrap a atom list + normals into a secondary structure list, for more convenient access.
   */
  public SecondaryStructureList(List<Atom> backboneAtoms, List<Vector3> normals) {
    // structures stays empty. backboneAtoms and normals are read-only views over the caller's
    // lists, so later changes to those lists show through, while positions is copied once here.
    this.structures = new ArrayList<SecondaryStructure>();
    this.backboneAtoms = Collections.unmodifiableList(backboneAtoms);
    this.normals = Collections.unmodifiableList(normals);
    this.positions = Collections.unmodifiableList(calculatePositions());
  }
  
  public List<Vector3> getPositions() {
    return positions;
  }
  public List<SecondaryStructure> getStructures() {
    return structures;
  }
  public List<Atom> getBackboneAtoms() {
    return backboneAtoms;
  }
  private List<Vector3> calculatePositions() {
    List<Vector3> al = new ArrayList<Vector3>(backboneAtoms.size());
    for (Atom a: backboneAtoms) {
      al.add(a.getPosition());
    }
    return al;
  }
  /**
   * Approximate normal direction for each CA atom.
   */
  public List<Vector3> getNormals() {
    return normals;
  }
}
