/*
 * Builds a list of text labels anchored at 3D positions and draws each as 3D text turned to face
 * the viewer. The constructors decide what gets labeled: residues at their CA atom or nucleotides
 * at their getBackboneC3P atom for proteins, chains and atom lists; a single label at the molecule
 * center for cofactors and water; atom names for other molecules. Residue, nucleotide and center
 * labels use twice the text scale of atom labels. Drawing happens only in the transparent pass and
 * not while dragging, and a color change or view rotation marks the object dirty.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.Context3D;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Label extends AbstractObject3D implements LabelColorSupport {
    private List<LabelItem> labels = new ArrayList<>();
    private Vector3 color = Vector3.UNIT;
    /**
     * Multiplies the base text scale of 0.01: 2 for residue, nucleotide and molecule-center
     * labels, 1 for atom labels.
     */
    private float relativeScale = 1;

    public Label(Context3D context3D, Molecule m) {
        if (m instanceof Protein p) {
            for (Chain c : p.getChains()) {
                for (Residue r : c.getResidues()) {
                    addResidueLabel(r);
                }
            }
            relativeScale = 2;
        } else if (m instanceof NucleicAcid na) {
            for (NucleicChain nc : na.getChains()) {
                for (Nucleotide n : nc.getResidues()) {
                    addNucleotideLabel(n);
                }
            }
            relativeScale = 2;
        } else if (m.getCategory() == Molecule.Category.COFACTOR || m.getCategory() == Molecule.Category.WATER) {
            addLabelItem(m.getCenter(false), m.getName());
            relativeScale = 2;
        } else {
            // Only atoms that the current display settings show get a label.
            for (Atom a : m.getAtoms()) {
                if (context3D.getSettings().showAtom(m, a)) {
                    addAtomLabel(a);
                }
            }
        }
    }

    private void addNucleotideLabel(Nucleotide n) {
        Atom a = n.getBackboneC3P();
        // Nucleotides without this backbone atom get no label and no warning.
        if (a != null) {
            addLabelItem(a.getPosition(), n.getDisplayName());
        }
    }

    private void addResidueLabel(Residue r) {
        Atom a = r.getBackboneCA();
        if (a != null) {
            addLabelItem(a.getPosition(), r.getDisplayName());
        }
    }

    public Label(Context3D context3D, Chain c) {
        for (Residue r : c.getResidues()) {
            addResidueLabel(r);
        }
        relativeScale = 2;
    }

    public Label(Context3D context3D, NucleicChain nc) {
        for (Nucleotide n : nc.getResidues()) {
            addNucleotideLabel(n);
        }
        relativeScale = 2;
    }

    /**
     * Sets make sure each residue or nucleotide is labeled once; two atoms from the same residue
     * give one label. Atoms from other molecule types are labeled by name only when no residue or
     * nucleotide was found at all.
     */
    public Label(List<MoleculeAtom> atoms) {
        Set<Residue> residues = new HashSet<>();
        Set<Nucleotide> nucleotides = new HashSet<>();
        for (MoleculeAtom a : atoms) {
            Molecule m = a.getMolecule();
            if (m instanceof Protein) {
                Residue r = ((Protein) m).getResidueForAtomCached(a.getAtom());
                if (r != null) {
                    residues.add(r);
                } else {
                    Logger.clcWarn("No residue for:" + m + " " + a.getAtom());
                }
            } else if (m instanceof NucleicAcid) {
                Nucleotide nt = ((NucleicAcid) m).getNucleotideForAtomCached(a.getAtom());
                if (nt != null) {
                    nucleotides.add(nt);
                } else {
                    Logger.clcWarn("No nucleotide for:" + m + " " + a.getAtom());
                }
            }
        }
        if (residues.size() > 0 || nucleotides.size() > 0) {
            for (Residue r : residues) {
                addResidueLabel(r);
            }
            for (Nucleotide n : nucleotides) {
                addNucleotideLabel(n);
            }
            relativeScale = 2;
        } else {
            // Fall back to atom labels when no residues or nucleotides were found
            for (MoleculeAtom a : atoms) {
                addAtomLabel(a.getAtom());
            }
        }
    }

    private void addAtomLabel(Atom atom) {
        String t = atom.getAtomName();
        // Surrounding whitespace is removed from the atom name before it is drawn.
        t = t.trim();
        addLabelItem(atom.getPosition(), t);
    }

    public void addLabelItem(Vector3 position, String text) {
        labels.add(new LabelItem(position, text));
    }

    @Override
    public String getDisplayName() {
        return "Label";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public ShaderType getShaderHint() {
        return ShaderType.NONE;
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        // Fog is switched off so distant labels are not faded, and it is switched back on after
        // the loop.
        context3D.temporaryDisableFog();
        context3D.getTextRenderer().setColor((float) color.getX(), (float) color.getY(), (float) color.getZ(), 1);
        for (LabelItem l : labels) {
            context3D.getGl().glPushMatrix();
            String text = l.text;
            context3D.getGl().glTranslatef((float) l.position.getX(), (float) l.position.getY(), (float) l.position.getZ());
            // The transpose of the view rotation, which for a pure rotation is its inverse,
            // cancels that rotation so the text lies in the screen plane at the label position.
            context3D.getGl().glMultMatrixd(MutableMatrix4.transpose(context3D.getSettings().getRotationMatrix()).getElements(), 0);
            context3D.getTextRenderer().begin3DRendering();
            // Text is offset by (0.3, 0, 0.5) from the anchor and scaled by 0.01 × relativeScale,
            // for example 0.02 for residue labels.
            context3D.getTextRenderer().draw3D(text, 0.3f, 0, 0.5f, 0.01f * relativeScale);
            context3D.getTextRenderer().end3DRendering();
            context3D.getTextRenderer().flush();
            context3D.getGl().glPopMatrix();
        }
        context3D.temporaryReenableFog();
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // Returns null even when visible, so labels add nothing to bounds.
        return null;
    }

    @Override
    public void getIntersection(IntersectionInfo info) {

    }

    @Override
    public QuickStyleState getState(QuickStyle style) {
        return QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        // Ignore
    }

    @Override
    public void viewRotated() {
        // The text orientation depends on the rotation matrix, so every rotation makes the object
        // dirty.
        setDirty();
    }

    @Override
    public void render(Context3D context3D, AlphaType alphaType) {
        // Skipping the opaque pass, together with isTransparent and addToTransparentObjects, means
        // labels are drawn only with the transparent objects.
        if (alphaType == AlphaType.ONLY_OPAQUE) {
            return;
        }
        // Labels are hidden while the view is being dragged.
        if (context3D.isDragging()) {
            return;
        }
        super.render(context3D, alphaType);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void addToTransparentObjects(List<Object3D> transparentObjects) {
        transparentObjects.add(this);
    }

    @Override
    public void setLabelColor(Vector3 labelColor) {
        this.color = labelColor;
        setDirty();
    }

    @Override
    public Vector3 getLabelColor() {
        return color;
    }

    /**
     * Pairs an anchor position with the text drawn there; the fields are read directly by
     * renderImmediateOpenGL.
     */
    public static class LabelItem {
        Vector3 position;
        String text;

        public LabelItem(Vector3 position, String text) {
            this.position = position;
            this.text = text;
        }
    }
}
