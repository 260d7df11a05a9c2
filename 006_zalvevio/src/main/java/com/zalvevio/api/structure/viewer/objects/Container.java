/*
 * Contract for a viewer object that holds Object3D children, iterates over them, can prune dead
 * ones using a Context3D, and supplies its own tree icons.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.viewer.editors.Context3D;

import java.util.Iterator;
import java.util.List;

public interface Container extends Object3D, Iterable<Object3D>, CustomIconProvider {

	public void addChild(Object3D child);
	public List<Object3D> removeDeadObjects(Context3D context);
	public Iterator<Object3D> iterator();
	public List<Object3D> getChildren();
}
