/*
 * Abstract supertype joining AbstractObject3D with ProjectItem3D; it adds no members.
 */
package com.zalvevio.api.structure.viewer.objects;

public abstract class AbstractProjectItem3D extends AbstractObject3D implements ProjectItem3D {
}
