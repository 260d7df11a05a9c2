/*
 * Wraps one nucleic chain as a 3D object and adds an optional backbone on top of the inherited
 * atom rendering. The backbone is built lazily. render rebuilds it whenever the inherited
 * updateBackbone flag is set, releasing the old one's OpenGL resources first, and
 * renderImmediateOpenGL creates it on first use while showBackbone is on. The BACKBONE quick style
 * is handled here; other styles and the rest of rendering go to the superclass.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;
import com.zalvevio.api.structure.viewer.editors.Context3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 3d object holding a nucleic acid chain
 */
public class NucleicAcidChain extends AbstractMoleculeChain {

    private NucleicChain nucleicChain;
    /**
     * Stays null until render or renderImmediateOpenGL first builds it.
     */
    private Backbone backboneStructure;

    public NucleicAcidChain(String displayName, NucleicAcid molecule, NucleicChain chain, List<Atom> atoms, List<Bond> bonds) {
        super(displayName, molecule, atoms, bonds, new ArrayList<>());
        nucleicChain = chain;
    }

    @Override
    public String toString() {
        return "NucleicAcidChain: " + getMolecule().toString();
    }


    public void createLabels(Context3D context3D) {        
        labelObject = new Label(context3D, nucleicChain);
        labelObject.setLabelColor(labelColor);
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        // Hidden chains add no hits; otherwise the backbone is tested before the inherited
        // geometry.
        if (!isVisible()) {
            return;
        }
        if (backboneStructure != null) {
            backboneStructure.getIntersection(info);
        }
        super.getIntersection(info);
    }

    @Override
    public void render(Context3D context3d, AlphaType alphaType) {
        if (updateBackbone) {
            if (backboneStructure != null) {
                backboneStructure.releaseOpenGLResources(context3d);
            }
            backboneStructure = new NucleicAcidBackbone(this, nucleicChain, getBackboneColorScheme());
            updateBackbone = false;
        }
        super.render(context3d, alphaType);
    }

    @Override
    public void releaseOpenGLResources(Context3D context3D) {
        super.releaseOpenGLResources(context3D);
        if (backboneStructure != null) {
            backboneStructure.releaseOpenGLResources(context3D);
        }
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        super.renderImmediateOpenGL(context3D);

        if (showBackbone) {
            if (backboneStructure == null) {
                assert (nucleicChain != null);
                backboneStructure = new NucleicAcidBackbone(this, nucleicChain, getBackboneColorScheme());
            }
            backboneStructure.renderImmediateOpenGL(context3D);
        }
    }

    @Override
    public QuickStyleState getState(QuickStyle style) {
        if (style == QuickStyle.BACKBONE) {
            return showBackbone ? QuickStyleState.ON : QuickStyleState.OFF;
        }
        return super.getState(style);
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        // Only ON and OFF are expected: PARTIAL or DISABLED fail the assertion when assertions are
        // enabled, and otherwise count as off.
        assert (state == QuickStyleState.OFF) || (state == QuickStyleState.ON);
        boolean enabled = state == QuickStyleState.ON;
        if (style == QuickStyle.BACKBONE) {
            showBackbone = enabled;
            // Setting the flag builds nothing here; renderImmediateOpenGL builds the backbone the
            // next time it draws with showBackbone on.
            dirty = true;
        } else {
            super.setState(style, state);
        }
    }

    public NucleicChain getNucleicChain() {
        return nucleicChain;
    }
    @Override
    public void updateName() {
    } 

    @Override
    public void clearQuickStyleStates() {
        // Hides the backbone and restores the secondary-structure-or-type color scheme before the
        // superclass clears its own states.
        showBackbone = false;
        setBackboneColorScheme(ColorScheme.SECONDARY_STRUCTURE_OR_TYPE);
        super.clearQuickStyleStates();
    }
                    
    @Override
    public ProjectItem getProjectItem() {
        return nucleicChain;
    }

    @Override
    public List<MoleculeAtom> getAtoms(Visibility visibility) {
        if (visibility == Visibility.ONLY_VISIBLE && !isVisible()) {
            return Collections.emptyList();
        }
        List<MoleculeAtom> l = new ArrayList<MoleculeAtom>();
        for (Atom a : nucleicChain.getAtomsCached()) {
            l.add(new MoleculeAtom(nucleicChain.getParent(), a));
        }
        return l;
    }

    @Override
    public ClippingType getClippingMode() {
        return ClippingType.MACROMOLECULE;
    }
}
