/*
 * Extends Object3D so an object reports whether it can be managed and accepts a
 * TransparencyManager.
 */
package com.zalvevio.api.structure.viewer.objects;

public interface ManagedTransparency extends Object3D
{
    boolean canBeManaged();

    void setTransparencyManager(TransparencyManager transparencyManager);
}
