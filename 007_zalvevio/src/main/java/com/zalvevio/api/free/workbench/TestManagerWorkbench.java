package com.zalvevio.api.free.workbench;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;

public interface TestManagerWorkbench {
  /**
   * Opens a ClcObject with the specified editor id
   * 
   * @param clcObject
   *          the ClcObject that should be opened.
   * @param editorId
   *          the editorId
   * @param visitor
   *          EditorVisitor that is called right after the editor is created
   *          <b>before</b> its load method is called.
   * @return
   */
  boolean openClcObjectWithEditor(ClcObject clcObject, String editorId,
      EditorVisitor visitor) throws Exception;
  
  /**
   * Lets a caller adjust the editor before it loads the object. Changes made here are in place
   * when load runs.
   */
  public interface EditorVisitor {
    void visitEditor(Editor editor);
  }
}
