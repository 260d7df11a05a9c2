/*
 * Shows one protein chain as an atom and bond object, and optionally as a cartoon backbone built
 * by ProteinBackbone. The backbone is created lazily. render rebuilds it when updateBackbone and
 * showBackbone are both set, releasing the old one's OpenGL resources first, and
 * renderImmediateOpenGL creates it if still absent. Molecule updates, picking and resource release
 * are passed on to the backbone when it exists. The BACKBONE quick style toggles showBackbone;
 * other styles go to the superclass.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;
import com.zalvevio.api.structure.viewer.editors.Context3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProteinChain3D extends AbstractMoleculeChain {
  private Chain proteinChain;
  private Backbone backboneStructure;
  public ProteinChain3D(String displayName, final Protein molecule, Chain chain){
    // Starts from the chain's cached atoms and bonds with an empty third list, the same geometry
    // that updateMolecule sets again.
    super(displayName, molecule, chain.getAtomsCached(), chain.getBondsCached(), new ArrayList<>());
    proteinChain = chain;
  }
  
  
  
  @Override
  public void updateMolecule(boolean onlyHydrogensChanged) {
    super.updateMolecule(onlyHydrogensChanged);
    if (backboneStructure != null) {
      // An existing backbone is updated in place; a full rebuild happens only in render.
      backboneStructure.update();
    }
    setNewGeometry(proteinChain.getAtomsCached(), proteinChain.getBondsCached(), new ArrayList<>());
    
  }
 
  @Override
  public void getIntersection(IntersectionInfo info) {
    if (!isVisible()) {
      return;
    }
    // Backbone hits are gathered before the atom hits from the superclass; a hidden chain reports
    // neither.
    if (backboneStructure != null) {
      backboneStructure.getIntersection(info);
    }
    super.getIntersection(info);
  }
  
  @Override
  public void createLabels(Context3D context3D) {
    labelObject = new Label(context3D, proteinChain);
    labelObject.setLabelColor(labelColor);
  }
  
  @Override
  public void render(Context3D context3d, Object3D.AlphaType alphaType) {
    // Clearing updateBackbone after the rebuild stops later frames from recreating the backbone
    // until the flag is set again.
    if (updateBackbone && showBackbone) {
      if (backboneStructure != null) {
        backboneStructure.releaseOpenGLResources(context3d);
      }
      backboneStructure = new ProteinBackbone(this,  proteinChain, getBackboneColorScheme());
      updateBackbone = false;
    }
    super.render(context3d, alphaType);
  }
  
  @Override
  public String toString() {
    return "ProteinChain: "+proteinChain.toString() + " from: " + getMolecule().toString();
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
        // Unlike render, this path builds a backbone only when none exists, so a pending
        // updateBackbone is not applied here.
        assert proteinChain != null;
        backboneStructure = new ProteinBackbone(this,  proteinChain, getBackboneColorScheme());
      }
      backboneStructure.renderImmediateOpenGL(context3D);
    }
  }
  
  @Override
  public Object3D.QuickStyleState getState(Object3D.QuickStyle style) {
    if (style == Object3D.QuickStyle.BACKBONE) {
      return showBackbone ? Object3D.QuickStyleState.ON : Object3D.QuickStyleState.OFF;
    } else {
      return super.getState(style);
    }
  }
  
  @Override
  public void setState(Object3D.QuickStyle style, Object3D.QuickStyleState state) {
    assert state == Object3D.QuickStyleState.OFF || state == Object3D.QuickStyleState.ON;
    boolean enabled = state == Object3D.QuickStyleState.ON;
    if (style == Object3D.QuickStyle.BACKBONE) {
      showBackbone = enabled;
      dirty = true;
    } else {
      super.setState(style, state);
    }
  }

  public Chain getProteinChain() {
    return proteinChain;
  }



  @Override
  public void updateName() {
    //Empty
  }



  @Override
  public ProjectItem getProjectItem() {
    return proteinChain;
  }



  @Override
  public void clearQuickStyleStates() {
    showBackbone = false;
    // Resets to a hidden backbone colored by residue number before the superclass clears its own
    // styles.
    setBackboneColorScheme(ColorScheme.RESIDUE_NUMBER);
    super.clearQuickStyleStates();
  }


  @Override
  public List<MoleculeAtom> getAtoms(AtomContainer.Visibility visibility) {
    // When only visible atoms are asked for, a hidden chain gives an empty list; otherwise every
    // cached atom is wrapped with the chain's parent in a new list on each call.
    if (visibility == AtomContainer.Visibility.ONLY_VISIBLE && !isVisible()) {
      return Collections.emptyList();
    }    
    List<MoleculeAtom> l = new ArrayList<MoleculeAtom>();
    for (Atom a: proteinChain.getAtomsCached()) {
      l.add(new MoleculeAtom(proteinChain.getParent(), a)); //molecule might not be protein.
    }
    return l;
  }
  
  @Override
  public Object3D.ClippingType getClippingMode() {
    return Object3D.ClippingType.MACROMOLECULE;
  }
}
