/*
 * Shared static registry that lazily creates one dialog handle per floater and groups floaters by
 * editor. The first floater registered for an editor adds a cleanup hook to it, and that hook
 * later disposes every dialog of that editor. Each handle listens for editor switches and shows
 * its dialog only while its editor is current and it has been asked to show.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.floaters;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorListener;

import java.util.HashMap;
import java.util.Map;

public enum Floaters
{
  INSTANCE;
  
  private static final MapOfLists<Editor, Floater> FLOATERS = MapOfLists.createEmpty();

  private static final Map<Floater, FloaterHandle> HANDLES = new HashMap<Floater, FloaterHandle>();

  public static void show(final Floater floater) 
  {
    FloaterHandle handle = HANDLES.get(floater);
    if (handle == null) {
      handle = register(floater);
    }
    handle.show();
  }
  
  public static void hide(final Floater floater) 
  {
    final FloaterHandle handle = HANDLES.get(floater);
    if (handle == null) return;
    handle.hide();
  }

  private static FloaterHandle register(final Floater floater)
  {
    final Editor editor = floater.getEditor();
    // The hook is added only when the editor has no floaters listed yet. Once deregister removes
    // the editor, the next register adds a new hook.
    if (FLOATERS.isEmpty(editor)) 
    {
      editor.addCleanupHook(new Runnable() {
        public void run() {
          deregister(floater.getEditor());
        }
      });
    }
    FLOATERS.add(editor, floater);
    final FloaterHandle handle = new FloaterHandle(floater);
    HANDLES.put(floater, handle);
    return handle;
  }

  public static void deregister(Editor editor) 
  {
    for (Floater floater : FLOATERS.get(editor)) {
      // Every listed floater has a handle because register adds both together.
      HANDLES.remove(floater).cleanup();
    }
    FLOATERS.remove(editor);
  }
  
  
  private static final class FloaterHandle implements EditorListener, Cleanupable
  {
    private final Floater floater;
    private final FloaterDialog dialog;
    /**
     * Holds the requested state, which currentEditor keeps even while it hides the dialog for
     * another editor.
     */
    private boolean visible;
    private boolean hasBeenVisible;

    FloaterHandle(Floater floater)
    {
      this.floater = floater;
      this.dialog = floater.createDialog();
      floater.getEditor().getContext().addEditorListener(this);
    }
    
    void show()
    {
      visible = true;
      if (!dialog.isVisible())
      {
        // Default placement happens only on the first show, so later shows keep the user's last
        // position.
        if (!hasBeenVisible) 
        {
          dialog.setLocation();
          hasBeenVisible = true;
        }
        dialog.setVisible(true);
      }
      dialog.requestFocus();
    }
    
    void hide()
    {
      visible = false;
      dialog.setVisible(false);
    }
    
    public void cleanup() 
    {
      floater.getEditor().getContext().removeEditorListener(this);
      dialog.dispose();
    }

    public void currentEditor(Editor editor) {
      dialog.setVisible(visible && editor == floater.getEditor());
    }
    
    public void currentObjectTypes(Class<?>[] objectTypes) {}

    public void currentObject(ClcObject[] objects) {}
  }
}
