/*
 * Builds the 3D backbone for one nucleic acid chain. It draws short sticks from each nucleotide's
 * C3' atom toward its base partner or base-pair connector, a flat ribbon along a spline through
 * the C3' atoms, and one hover sphere per nucleotide. The constructor must run its three builders
 * in order, because createNucleotideSticks fills the shared backbone list that createBackbone and
 * getColor calls without an atom read.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.NucleotideType;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;

import java.util.ArrayList;
import java.util.List;

public class NucleicAcidBackbone extends Backbone {

    private ColorScheme colorScheme;
    private NucleicAcid acid;
    private NucleicChain chain;
    /**
     * Holds the C3' positions with one normal per position, built by createNucleotideSticks and
     * null until it runs.
     */
    private SecondaryStructureList list;
    private Molecule3D parent3d;

    /**
     * create the backbone for a nucleic acid chain.
     *
     * @param parent3d the 3d object holding the molecule
     * @param chain the chain to build the backbone for
     * @param colorScheme the color scheme of the backbone
     */
    public NucleicAcidBackbone(Molecule3D parent3d, NucleicChain chain, ColorScheme colorScheme) {
        super();

        this.parent3d = parent3d;
        this.acid = (NucleicAcid) parent3d.getMolecule();
        this.colorScheme = colorScheme;
        this.chain = chain;

        createNucleotideSticks();
        createBackbone();
        buildMouseOvers();
    }


    @Override
    public void buildMouseOvers() {
        int count = 0;
        mouseOvers.clear();
        for (Nucleotide n : chain.getNucleotides()) {

            List<Atom> backboneAtoms = n.getBackboneAtoms();
            // The hover sphere is centered on the nucleotide's backbone atoms, with a radius taken
            // from those atoms around that center.
            Vector3 center = AtomUtils.getCenter(backboneAtoms, true);
            double radius = AtomUtils.getRadius(backboneAtoms, center);
            ResidueMouseOverObject rmoo = new ResidueMouseOverObject(center, radius, count++);
            // Without a C1' atom the sphere is still added, but it has no selectable atom.
            if (n.getBackboneC1P() != null) {
                rmoo.setFocusable(new SelectableAtom(n.getBackboneC1P(), acid, getOwner()));
            }
            mouseOvers.add(rmoo);
        }
    }


    /**
     * Maps a fraction of the chain to the nearest backbone atom by rounding the position times the
     * count and clamping to the list bounds. With 20 atoms, 0.49 gives 9.8 + 0.5, so index 10, and
     * -0.1 or 1.2 clamp to 0 or 19.
     */
    public Atom getBackboneAtom(double chainPosition) {
        int pos = Math.max(0, Math.min((int) (chainPosition * list.getBackboneAtoms().size() + 0.5), list.getBackboneAtoms().size() - 1));
        return (Atom) list.getBackboneAtoms().get(pos);
    }


    /**
     * With no atom given, the atom is looked up from chainPosition through the backbone list.
     * Ribbons under the secondary-structure-or-type scheme, and every part under hydrophobicity,
     * get the unit vector. Sticks under that first scheme take their nucleotide type's default
     * color, residue-number uses a rainbow over chainPosition, and other schemes color by atom and
     * the parent's color ID.
     */
    public Vector3 getColor(SecondaryStructureItem.SecondaryStructureType secondaryStructuretype, double chainPosition, Atom atom, boolean ribbon) {
        Atom a = atom == null ? getBackboneAtom(chainPosition) : atom;
        if (colorScheme == ColorScheme.SECONDARY_STRUCTURE_OR_TYPE) {
            if (ribbon) {
                return Vector3.UNIT;  // use texture
            }
            Nucleotide n = acid.getNucleotideForAtomCached(a);
            return n.getNucleotideType().getDefaultColor();

        } else if (colorScheme == ColorScheme.HYDROPHOBICITY) {
            return Vector3.UNIT;

        } else if (colorScheme == ColorScheme.RESIDUE_NUMBER) {
            return ColorScheme.getRainbowGradient(chainPosition);
        }
        return colorScheme.getColor(a, parent3d.getColorID());
    }


    public final void createNucleotideSticks() {
        capsules = new ArrayList<Capsule>();

        // nucleotides and backboneAtoms are filled together, so index i is the same residue in
        // both; residues without a C3' atom are left out of both.
        List<Nucleotide> nucleotides = new ArrayList<Nucleotide>();
        List<Atom> backboneAtoms = new ArrayList<Atom>();
        List<Vector3> normals = new ArrayList<Vector3>();
        for (Nucleotide r : chain.getResidues()) {
            Atom a = r.getBackboneC3P();
            if (a != null) {
                backboneAtoms.add(a);
                nucleotides.add(r);
            } else {
                Logger.warn("Could not find getBackboneC3P");
            }
        }

        for (int i = 0; i < backboneAtoms.size(); i++) {
            // Gives the fraction of the chain used for coloring: with 20 atoms, i = 4 gives 0.2,
            // and the value never reaches 1.
            float position = ((float) i) / backboneAtoms.size();
            Vector3 matchedNormal = null;
            Atom a = backboneAtoms.get(i);
            Nucleotide n = nucleotides.get(i);
            if (n.getBasePartner() != null) {
                Atom b = n.getBasePartner().getBackboneC3P();
                if (b != null) {
                    Vector3 ap = a.getPosition();
                    Vector3 bp = b.getPosition();
                    // The stick ends 45% of the way to the partner's C3' atom, short of the
                    // midpoint.
                    Vector3 mid = ap.addBy(bp.subtractBy(ap).multiplyBy(0.45));
                    Vector3 c = getColor(null, position, a, false);
                    capsules.add(new Capsule(ap, mid, c, c));
                    // Paired nucleotides point their normal at the partner's C3'. A partner
                    // without a C3' gives neither a stick nor this normal.
                    matchedNormal = bp.subtractBy(ap).normalized();
                }
            } else {
                Vector3 ap = a.getPosition();

                if (n.getBasePairConnector() != null) {
                    Vector3 mid = n.getBasePairConnector().getPosition();
                    Vector3 c = getColor(null, position, a, false);
                    capsules.add(new Capsule(ap, mid, c, c)); // single
                } else {
                    Logger.warn("getBasePairConnector==null");
                }
            }
            if (matchedNormal != null) {
                normals.add(matchedNormal);
            } else {
                // find a vector which points towards the base.
                Atom b = null;
                // Unpaired nucleotides, and paired ones whose partner lacks a C3', take as normal
                // the unnormalized vector from C3' to a base atom chosen by type, or to the
                // base-pair connector for other types.
                if (n.getCommonNucleotideType() == NucleotideType.C) {
                    b = n.find("O2");
                } else if (n.getCommonNucleotideType() == NucleotideType.G) {
                    b = n.find("N2");
                } else if (n.getCommonNucleotideType() == NucleotideType.A) {
                    b = n.find("C2");
                } else if (n.getCommonNucleotideType() == NucleotideType.DT) {
                    b = n.find("O2");
                } else if (n.getCommonNucleotideType() == NucleotideType.U) {
                    b = n.find("O2");
                } else {
                    b = n.getBasePairConnector();
                }
                if (b != null) {
                    normals.add(b.getPosition().subtractBy(a.getPosition()));
                } else {
                    // no base atom, reuse the previous normal
                    if (normals.size() > 0) {
                        normals.add(normals.get(normals.size() - 1));
                    } else {
                        // no previous normal either, use an arbitrary orthogonal vector
                        normals.add(a.getPosition().createArbitraryOrtho());
                    }
                }
            }
        }
        // Each kept C3' atom got exactly one normal above, so positions and normals have equal
        // length.
        list = new SecondaryStructureList(backboneAtoms, normals);
    }


    /**
     * create the actual backbone.
     */
    public final void createBackbone() {
        BackboneSettings bs = new BackboneSettings();

        // Each spline segment is split into 4 points, and the normals use the same count so points
        // and normals line up index by index.
        int subdivisions = 4;
        // de-constructing data
        List<Vector3> backbone = list.getPositions();
        // With fewer than 4 C3' atoms no ribbon is drawn, though the sticks are already built.
        if (backbone.size() < 4) {
            Logger.warn("Too few backbone atoms.");
            return;
        }
        // interpolate through the backbone
        // pad is necessary.
        List<Vector3> points = GeometryUtils.pad(backbone, 2);
        points = GeometryUtils.createUniformCubicBSpline4(points, subdivisions);
        List<Vector3> listNormals = GeometryUtils.pad(list.getNormals(), 2);
        List<Vector3> normals = GeometryUtils.interpolateNormals(listNormals, subdivisions);
        // tubeNormals is the same list as normals, so the in-place projection below updates it
        // too.
        List<Vector3> tubeNormals = normals;
        List<Vector3> tubeNormals2 = new ArrayList<Vector3>(normals.size());
        for (int i = 0; i < normals.size(); i++) {
            // project the normals onto plane orthogonal to backbone
            Vector3 dir;
            // The tangent is the forward difference to the next point, or the backward difference
            // at the last point.
            if (i < normals.size() - 1) {
                dir = points.get(i + 1).subtractBy(points.get(i));
            } else {
                dir = points.get(i).subtractBy(points.get(i - 1));
            }
            dir = dir.normalized();
            // The normal loses its component along the tangent, and the cross product then gives a
            // second unit axis orthogonal to both.
            normals.set(i, normals.get(i).projectOrthogonalTo(dir).normalized());
            tubeNormals2.add(Vector3.cross(normals.get(i), dir).normalized());
        }

        // backbone
        double size = bs.tubeDiameter * 8.5;
        double size2 = bs.tubeDiameter * 1.5;

        OpenGLHelpers.QuadStrip qs = new OpenGLHelpers.QuadStrip();
        for (int i = 0; i < points.size() - 1; i++) {
            // compute some normals and create a quad from the segment
            float position = (float) (i - 4) / (points.size() - 6);
            Vector3 color = getColor(null, position, null, true);
            createHelixStrip(qs, points.get(i), tubeNormals.get(i).multiplyBy(size2),
                             tubeNormals2.get(i).multiplyBy(size), points.get(i + 1),
                             tubeNormals.get(i + 1).multiplyBy(size2),
                             tubeNormals2.get(i + 1).multiplyBy(size), color, true, true, 1.0, 1.0);
        }
        tubeStrips.add(qs);
    }


}
