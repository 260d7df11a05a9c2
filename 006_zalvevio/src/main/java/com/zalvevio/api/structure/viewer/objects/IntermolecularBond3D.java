/*
 * Draws a dashed line between the two bonded atoms of an intermolecular bond and hands picking,
 * selection and extra drawing to an Interactions3D built from the two molecules and the two bond
 * atoms. The constructor registers this object as a visibility listener on both dependency objects
 * and as a change listener on both molecules; delete removes all four registrations. Visibility
 * events recompute whether both dependencies are shown, and change events from either molecule
 * rebuild the Interactions3D. Each replaced Interactions3D is queued and its OpenGL resources are
 * released at the start of the next render call, which has the Context3D needed for that.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.IntermolecularBond;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.ProjectItemChangedEvent;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IntermolecularBond3D extends AbstractObject3D implements EventListener<Object>, ProjectItem3D {
    private IntermolecularBond bond;
    private Vector3 color = new Vector3(1, 1, 1);
    private Object3D dependence1;
    private Object3D dependence2;
    /**
     * Holds whether both dependencies were visible at the last visibility event; it starts true
     * and setVisible resets it to true.
     */
    private boolean dependenciesVisibleState = true;
    private Interactions3D interactions3D;
    /**
     * Interactions3D instances replaced by createInteractions whose OpenGL resources still have to
     * be released; render drains this list.
     */
    private List<Object3D> deletedSubobjects = new ArrayList<>();

    public IntermolecularBond3D(IntermolecularBond bond, Object3D dependence1, Object3D dependence2) {
        this.bond = bond;
        this.dependence1 = dependence1;
        this.dependence2 = dependence2;
        dependence1.addVisibilityListener(this);
        dependence2.addVisibilityListener(this);
        createInteractions();
        bond.getMolecule1().addProjectItemChangedListener(this);
        bond.getMolecule2().addProjectItemChangedListener(this);
    }

    @Override
    public void hydrogenViewChanged() {
        createInteractions();
    }

    @Override
    public void delete() {
        super.delete();
        bond.getMolecule1().removeProjectItemChangedListener(this);
        bond.getMolecule2().removeProjectItemChangedListener(this);
        dependence1.removeVisibilityListener(this);
        dependence2.removeVisibilityListener(this);
    }

    /**
     * Replaces the current interactions object and queues the old one instead of releasing it
     * here, because no Context3D is available outside rendering.
     */
    private void createInteractions() {
        if (interactions3D != null) {
            deletedSubobjects.add(interactions3D);
        }
        interactions3D = Interactions3D.createForIntermolecularBond(bond.getMolecule1(), bond.getBond().getAtom1(), bond.getMolecule2(), bond.getBond().getAtom2());
    }

    @Override
    public ProjectItem getProjectItem() {
        return bond;
    }

    @Override
    public String getDisplayName() {
        return bond.toString();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public void render(Context3D context3D, AlphaType alphaType) {
        for (Object3D o : deletedSubobjects) {
            o.releaseOpenGLResources(context3D);
        }
        deletedSubobjects.clear();
        // isVisible also requires both dependencies to be visible, so hiding either atom's object
        // hides the interactions.
        if (isVisible() && interactions3D!=null) {
            interactions3D.render(context3D, alphaType);
        }
        super.render(context3D, alphaType);
    }

    @Override
    public void releaseOpenGLResources(Context3D context3D) {
        super.releaseOpenGLResources(context3D);
        if (interactions3D!=null) {
            interactions3D.releaseOpenGLResources(context3D);
        }
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        GL2 gl = context3D.getGl();
        // Lighting and color material are turned off so the lines take the flat bond color, and
        // both are enabled again unconditionally after glEnd.
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_COLOR_MATERIAL);
        OpenGLHelpers.glColor4(context3D.getGl(), color, 1f);
        Atom a1 = bond.getBond().getAtom1();
        Atom a2 = bond.getBond().getAtom2();
        Vector3 from = a1.getPosition();
        Vector3 to = a2.getPosition();
        // t runs from atom1 to atom2; the segments cover fractions 0–0.25, 0.4–0.5, 0.5–0.6 and
        // 0.75–1, leaving gaps at 0.25–0.4 and 0.6–0.75. For atoms 4 units apart this gives dashes
        // of 1, 0.8 and 1 units.
        Vector3 t = to.subtractBy(from);
        gl.glBegin(GL2.GL_LINES);
        OpenGLHelpers.glVertex3(gl, from);
        OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.25));

        OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.4));
        OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.5));

        OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.5));
        OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.6));

        OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.75));
        OpenGLHelpers.glVertex3(gl, to);
        gl.glEnd();
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // Returns null only when the caller asks for visible objects and this one is hidden;
        // otherwise the box spans just the two atom positions.
        if (onlyVisibleObjects && !isVisible()) {
            return null;
        }
        BoundingBox bb = new BoundingBox();
        bb.expandBoundingBox(bond.getBond().getAtom1().getPosition());
        bb.expandBoundingBox(bond.getBond().getAtom2().getPosition());
        return bb;
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
        if (interactions3D!=null) {
            interactions3D.getIntersection(info);
        }
    }

    @Override
    public void addToSelection(Vector3 center, double radius, Set<SelectableAtom> selection) {
        if (interactions3D!=null) interactions3D.addToSelection(center, radius, selection);
    }

    /**
     * Quick styles do not apply to this object, and setState ignores them.
     */
    @Override
    public QuickStyleState getState(QuickStyle style) {
        return QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
    }

    @Override
    public boolean isVisible() {
        return super.isVisible() && dependenciesVisibleState;
    }

    @Override
    public void setVisible(boolean state) {
        // An explicit visibility change clears the dependency-derived hidden state until the next
        // visibility event recomputes it.
        dependenciesVisibleState = true;
        super.setVisible(state);
    }

    @Override
    public void eventReceived(Object event) {
        // Events arriving after deletion are logged and ignored, so a deleted object does not
        // rebuild its interactions.
        if (isMarkedForDelete()) {
            Logger.warn("Event received on a deleted object:" + getDisplayName());
            return;
        }
        if (event instanceof AbstractObject3D.VisibilityChangedEvent) {
            dependenciesVisibleState = dependence1.isVisible() && dependence2.isVisible();
        }
        if (event instanceof ProjectItemChangedEvent) {
            ProjectItem item = ((ProjectItemChangedEvent) event).getProjectItem();
            // Compared by identity, so only changes to these exact molecule instances trigger a
            // rebuild.
            if (item == bond.getMolecule1() || item == bond.getMolecule2()) {
                createInteractions();
            }
        }
    }


}
