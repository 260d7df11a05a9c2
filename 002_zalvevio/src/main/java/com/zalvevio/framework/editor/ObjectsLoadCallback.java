package com.zalvevio.framework.editor;

import com.zalvevio.api.base.util.ClassUtil;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.plugins.editors.BusyEditor;

import java.util.ArrayList;
import java.util.List;

class ObjectsLoadCallback implements BusyEditor.ModelsCallback {

	private final EditorTabbedArea tabbedArea;
	private final Editor editor;
	
	ObjectsLoadCallback(final EditorTabbedArea tabbedArea, final Editor editor) {
		this.tabbedArea = tabbedArea;
		this.editor = editor;
	}
	
	@Override
	public void onModelsReady(final ClcObject[] args) {
		List<ClcObject> list = new ArrayList<ClcObject>();
		// Null arrays and null entries are dropped, so only real objects get editors.
		if(args!=null)
			for(ClcObject clco : args)
				if(clco!=null)
					list.add(clco);
		
		if(list.size()==0) { // just close busy editor
			final EditorArea editorArea = tabbedArea.workspaceView.getEditorAreaForEditor(editor);
			if(editorArea!=null) {
				editorArea.removeEditor(editor, true);
				final EditorArea parent = editorArea.getParentArea();
				// Once the busy editor is removed, the parent may merge away the area it left
				// empty.
				if(parent!=null) {
					parent.fusionateIfEmpty();
				}
			}
			return;
		}
		// get default editor for new object
		ClcObject[] objs = list.toArray(new ClcObject[list.size()]);
		boolean isFirst = true;
		EditorArea editorArea = null;
		for(ClcObject co : objs) {
			// Each object gets its own editor, chosen by the class of that one object.
			ClcObject[] fast = new ClcObject[]{co};
			Editor de = tabbedArea.getManager().getEditorManager().getDefaultEditor(ClassUtil.getClasses(fast));
			// Objects with no default editor are skipped without any message.
			if(de!=null) {
				// replace old editor with new editor in editor area
				
				try {
					// If init throws, the editor is cleaned up and the loop goes on with the next
					// object.
					de.init(tabbedArea.getManager(), fast, tabbedArea.workspaceView);
					if(isFirst) {
						// first new editor
						isFirst = false;
						// the new editor will take the place of the BusyEditor
						editorArea = tabbedArea.workspaceView.getEditorAreaForEditor(editor);
						// replace old with new
						tabbedArea.workspaceView.getWorkspaceView().getEditorArea().replaceEditor(editor, de, true);
					} else {
						// first editor already placed, so just add the new editor
						editorArea.addEditor(de);
					}
				} catch(Exception e) {
					final String message = "Couldn't Create Editor";
					EditorTabbedArea.logger.error(message, e);
					de.cleanup();
					((GuiExceptionHandler)tabbedArea.manager.getExceptionHandlerRegister().getHandler(e.getClass()))
							.showOperationFailedDialog(tabbedArea.getFrame(), e, "Download Error", message);
				}
			}
		}
	}
}
