/*
 * Contract for objects in the 3D editor scene: display name, bounding box, picking through
 * IntersectionInfo, visibility, delete marking, change listeners and OpenGL resource release.
 * Drawing happens directly through render, or through cachedRender for an opaque or transparent
 * pass.
 */
package com.zalvevio.api.structure.viewer3d.editor.objects;

import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.viewer3d.editor.Context3D;

import javax.swing.event.ChangeListener;

public interface Object3D {
    enum ShaderType { NONE, PHONG }
    enum AlphaType {  TRANSPARENT, OPAQUE }

    ShaderType getShaderHint();
    String getDisplayName();
    BoundingBox getBoundingBox(boolean onlyVisibleObjects);
    void viewRotated();
    void destroy(Context3D context3D);
    void releaseOpenGLResources(Context3D context3D);
    void getIntersection(IntersectionInfo info);
    void cachedRender(Context3D context3D, AlphaType alphaType);
    void render(Context3D context3D);
    void setVisible(boolean visible);
    boolean isVisible();
    void delete();
    boolean isMarkedForDelete();
    void addChangeListener(ChangeListener listener);
    void removeChangeListener(ChangeListener listener);
}
