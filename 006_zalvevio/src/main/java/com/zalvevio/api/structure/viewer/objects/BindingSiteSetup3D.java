package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.viewer.editors.Context3D;

import javax.swing.Icon;

/**
 * Places a binding site setup in the object tree as a leaf with its own icon, without drawing
 * anything in 3D. Rendering and intersection do nothing, the bounding box is null and quick styles
 * report DISABLED. The display name is read from the setup once, in the constructor, so a later
 * rename of the setup does not show here. The tree node offers no checkbox.
 */
public class BindingSiteSetup3D extends AbstractObject3D implements CustomIconProvider, ProjectItem3D {

    private static final Icon ICON = new DefaultClcIcon("editors/structure/molecular_docking_setup");
    private BindingSiteSetup bindingSiteSetup;
    private String displayName;

    public BindingSiteSetup3D(BindingSiteSetup bindingSiteSetup) {
        this.bindingSiteSetup = bindingSiteSetup;
        this.displayName = bindingSiteSetup.getDisplayName();
    }

    @Override
    public ProjectItem getProjectItem() {
        return bindingSiteSetup;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        return null;
    }

    public BindingSiteSetup getBindingSiteSetup() {
        return bindingSiteSetup;
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3d) {
    }

    @Override
    public void getIntersection(IntersectionInfo info) {
    }

    @Override
    public Object3D.QuickStyleState getState(QuickStyle style) {
        return Object3D.QuickStyleState.DISABLED;
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
    }

    @Override
    public boolean providesCustomIcons() {
        return true;
    }

    /**
     * The open and closed icons are null; only the leaf icon is supplied.
     */
    @Override
    public Icon getOpenIcon() {
        return null;
    }

    @Override
    public Icon getCloseIcon() {
        return null;
    }

    @Override
    public Icon getLeafIcon() {
        return ICON;
    }

    @Override
    public boolean isCheckable() {
        return false;
    }
}
