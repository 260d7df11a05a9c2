package com.zalvevio.api.structure.viewer3d.editor;

import com.zalvevio.api.structure.viewer3d.editor.objects.Object3D;

import java.awt.event.MouseEvent;

/**
 * Callbacks about the object under the mouse. Abstract3DPanel implements this interface and
 * registers it with its viewer.
 */
interface Object3DMouseListener {
	void mouseEntered(Object3D object3D);

	void mouseExited(Object3D object3D);

	void mouseClicked(Object3D object3D);

	/**
	 *
	 * @param e May be NULL if popup sent from other than the mouse. Examples could be a Mac where the user invoked
	 *        the context menu from using the keyboard.
	 */
	void contextMenuRequested(MouseEvent e, Object3D object3D);	
}
