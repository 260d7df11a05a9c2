/*
 * Holds a ClcObjectThin as a tree item. Its constructor uses the superclass's no-argument
 * constructor, so no grid HTML is built. ClcCell draws it from the object's history entries
 * instead.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.model.viewer.ClcObjectThin;

public class CLCLeafObject extends CellTreeItemObject {
	
	private ClcObjectThin objectThin;
	
	public CLCLeafObject(ClcObjectThin clcObjectThin) {
		
		this.objectThin = clcObjectThin;
	}

	public ClcObjectThin getObjectThin() {
		return objectThin;
	}

	public void setObjectThin(ClcObjectThin objectThin) {
		this.objectThin = objectThin;
	}

}
