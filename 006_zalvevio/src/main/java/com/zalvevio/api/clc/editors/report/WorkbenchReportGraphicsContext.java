/*
 * Supplies report rendering with workbench services: output graphics for a graphics element, the
 * page setup model from the page setup action, and new canvases. Output graphics come from
 * creating an editor, whose class is found by an explicit key on the element or else by the
 * runtime class of the element's origin object. Origin-based lookups go through a static cache
 * filled from the editor manager's default editor. The editor is created through its no-argument
 * constructor, initialised with an empty object array, and returned as graphics, or replaced by a
 * placeholder that shows a "not supported" message.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.graphics.framework.CanvasIF;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.clc.print.PageSetupable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.HashMap;
import java.util.Map;

public class WorkbenchReportGraphicsContext implements ReportGraphicsContext {

    private final WorkbenchManager manager;
    /**
     * Static cache shared by all instances, mapping an origin object's exact class to the editor
     * class chosen for it; entries are added only after a default editor is found.
     */
    private static final Map<Class<? extends ClcObject>, Class<? extends Editor>> PLOT_OBJECT_CLASS_TO_EDITOR_CLASS = new HashMap<>();

    public WorkbenchReportGraphicsContext(WorkbenchManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public ClcOutputGraphicsIF getOutputGraphics(ReportGraphicsElement reportGraphicsElement) {
        return getEditor(manager, reportGraphicsElement);
    }

    @Override
    public PageSetupModel getPageSetupModel() {
        // Reads the page setup model from the action registered under "page_setup_action".
        PageSetupable pageSetupable = (PageSetupable)manager.getActionManager().getAction("page_setup_action");
        PageSetupModel pageSetupModel = pageSetupable.getPageSetupModel();
        return pageSetupModel;
    }

    @Override
    public CanvasIF createCanvas() {
        return new ClcCanvas();
    }

    public static ClcOutputGraphicsIF getEditor(WorkbenchManager manager, ReportGraphicsElement reportGraphicsElement) {
        Class< ? extends Editor> editorClass = getEditorClass(manager, reportGraphicsElement);

        Editor editor;
        try {
            // Every editor class must have an accessible no-argument constructor; any reflective
            // failure becomes a RuntimeException naming the class.
            editor =  editorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to instantiate editor " + editorClass);
        }
        //noinspection unchecked
        editor.init(manager, new ClcObject[0], null);
        // Each call returns a new editor instance; nothing is reused between graphics elements.
        return castToGraphics(editor);
    }

    private static Class< ? extends Editor> getEditorClass(WorkbenchManager manager, ReportGraphicsElement reportGraphicsElement) {
        EditorManager editorManager = manager.getEditorManager();
        String explicitEditorClassKey = reportGraphicsElement.getEditorClassKey();
        // An explicit editor key takes priority over origin-based lookup; a key the editor manager
        // does not know raises IllegalArgumentException.
        if (explicitEditorClassKey != null) {
            Class< ? extends Editor> editorClass = editorManager.getEditorClassById(explicitEditorClassKey);
            if (editorClass == null) {
                throw new IllegalArgumentException("No such editor " + explicitEditorClassKey);
            }
            return editorClass;
        }

        ClcObject input = reportGraphicsElement.getOriginLink();
        // The exact runtime class is the cache key, so each subclass gets its own entry.
        Class<? extends ClcObject> inputClass = input.getClass();

        if (PLOT_OBJECT_CLASS_TO_EDITOR_CLASS.containsKey(inputClass)) {
            Class< ? extends Editor> editorClass = PLOT_OBJECT_CLASS_TO_EDITOR_CLASS.get(inputClass);
            if (editorClass == null) {
                throw new IllegalArgumentException("No default editor for " + inputClass);
            }
            return editorClass;
        }

        // The default editor found here is used only for its class; getEditor creates a separate
        // instance.
        Editor editor = editorManager.getDefaultEditor(new Class[] {inputClass});
        if (editor == null) {
            throw new IllegalArgumentException("No default editor for " + inputClass);
        }
        Class<? extends Editor> editorClass = editor.getClass();
        PLOT_OBJECT_CLASS_TO_EDITOR_CLASS.put(inputClass, editorClass);
        return editorClass;
    }

    private static ClcOutputGraphicsIF castToGraphics(Editor editor) {
        if (!(editor instanceof ClcOutputGraphicsIF)) {
            // Editors that cannot produce output graphics are replaced by a placeholder rather
            // than failing.
            return new UnsupportedGraphics();
        }
        return (ClcOutputGraphicsIF) editor;
    }

    private static class UnsupportedGraphics implements ClcOutputGraphicsIF {
        @Override
        public RootDrawingNode[] getInactiveGraphics(ClcObject[] models) {
            // Null or empty input yields no nodes; otherwise only the first model gets a
            // placeholder node.
            if (models == null || models.length == 0) {
                return new RootDrawingNode[0];
            }
            ClcObject object = models[0];
            RootDrawingNode[] rootDrawingNodes = new RootDrawingNode[] {new UnsupportedRootNode(object)};
            return rootDrawingNodes;
        }

        private static class UnsupportedRootNode extends RootDrawingNode {

            private final TextNode textNode;

            public UnsupportedRootNode(ClcObject object) {
                textNode = new TextNode("Display of "+object.getTypeName()+" is not supported.", Float.POSITIVE_INFINITY, 0);
                addChild(textNode);
            }

            @Override
            public void cleanup() {
                // The text node is released before the root node's own cleanup.
                textNode.cleanup();
                super.cleanup();
            }

            @Override
            protected void setSize() {
                // The layout is refreshed before the text's width and height are read, so the
                // bounds match the current text; vertically they start at -10.
                textNode.refreshLayoutInfo();
                setSize(0, textNode.getWidth(), -10, textNode.getHeight());
            }
        }
    }
}
