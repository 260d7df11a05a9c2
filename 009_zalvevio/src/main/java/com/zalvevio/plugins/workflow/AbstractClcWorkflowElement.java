/*
 * Holds the identity shared by workflow elements: a class key, a visible name, an execution number
 * and a version. Handlers are looked up by channel id after WorkflowBaseTool normalises both
 * sides. The class key also decides whether the element counts as input, output or internal. The
 * unique id combines the class key with the execution number, and writeReplace and restoreState
 * copy these fields to and from a WorkflowElementValue for serialisation.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflow;
import com.zalvevio.api.clc.workflow.editor.EditableWorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.WorkflowElementValue;

import java.io.ObjectStreamException;
import java.util.Collection;

/**
 * This class is the abstract implementation of the basic workflow element.
 */
public abstract class AbstractClcWorkflowElement extends AbstractClcObject implements EditableWorkflowElement, Replaceable {

    protected double version;
    private String elementName;
    private String classKey;
    /**
     * Starts at 1, which formatExecutionNumber treats as needing no suffix, so a first instance's
     * id is its bare class key.
     */
    private int executionNumber = 1;
    private static final long serialVersionUID = 1L;
    private static final String executionNumberPrefix = decode("");

    // Restores an obfuscated string literal by XOR-ing each character with a rotating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The default constructor.
     */
    protected AbstractClcWorkflowElement() {
        super();
    }

    @Override
	public final WorkflowHandler findInputHandler(final String channelId) {
        return findHandler(channelId, getInputHandlers());
    }

    @Override
	public final WorkflowHandler findOutputHandler(final String channelId) {
        return findHandler(channelId, getOutputHandlers());
    }

    /**
     * Wraps the key in a HandlerKeyFilter and returns what IterableTools.filter yields for the
     * given handlers; both the input and the output lookups go through here.
     */
    private static WorkflowHandler findHandler(final String channelKey, final Collection<WorkflowHandler> handlers) {
        return IterableTools.filter(handlers, new HandlerKeyFilter(channelKey));
    }

    private static final class HandlerKeyFilter implements Filter<WorkflowHandler> {
        private final String targetKey;

        private HandlerKeyFilter(final String targetKey) {
            this.targetKey = targetKey;
        }

        @Override
		public boolean doesInclude(final WorkflowHandler element) {
            // Both keys go through unFormatToChannelId, so a formatted and an unformatted form of
            // the same channel still match.
            return WorkflowBaseTool.unFormatToChannelId(element.getClassKey()).equals(WorkflowBaseTool.unFormatToChannelId(targetKey));
        }
    }



    /**
     * Set the class key.
     *
     * @param classKey the new key of the element.
     */
    protected final void setClassKey(final String classKey) {
        this.classKey = classKey;
    }

    @Override
    public final String getClassKey() {
        return classKey;
    }

    @Override
    public final int getExecutionNumber() {
        return executionNumber;
    }

    @Override
	public final String getName() {
        return getElementName();
    }
    
    @Override
	public final void setExecutionNumber(final int executionNumber) {
        this.executionNumber = executionNumber;
    }

    @Override
    public final String getElementName() {
        return elementName;
    }

    @Override
    public final void setElementName(final String newName) {
        // The edit records the current name, so it must be posted before the field is overwritten
        // or an undo would have nothing to restore.
        postEdit(new RenameEdit(this, getElementName()));
        elementName = newName.trim();
        fireEvent(new WorkflowEvent((EditableWorkflow) null, WorkflowEvent.EventType.RENAME, this));
        setDirty(true);
    }

    @Override
	public boolean isInput() {
        return WorkflowBaseTool.isInputAction(classKey);
    }

    @Override
	public boolean isOutput() {
        return WorkflowBaseTool.isOutputAction(classKey);
    }

    @Override
	public final boolean isInternal() {
    	// Internal means the class key counts as neither an input nor an output action; a subclass
    	// that overrides isInput or isOutput changes this result too.
    	return !isInput()&&!isOutput();
    }

    @Override
    public final String getUniqueId() {
        // Example: with execution number 1 the id equals the class key; with 3 it is the class
        // key, the prefix, 3 and a closing parenthesis. getId returns the same value.
        return getClassKey() + formatExecutionNumber();
    }
    
    @Override
	public final String getId() {
        return getUniqueId();
    }

    @Override
    public final String toString() {
        return getName();
    }

    private String formatExecutionNumber() {
        return executionNumber == 1 ? "" : executionNumberPrefix + executionNumber + ")";
    }

    /**
     * Copies the element fields into the value object, storing the execution number as index and
     * the version via getVersion, then lets the base class add its own state.
     */
    protected final void writeReplace(final WorkflowElementValue target) throws ObjectStreamException {
        target.classKey = classKey;
        target.elementName = elementName;
        target.index = executionNumber;
        target.version = getVersion();
        super.writeReplaceClcObject(target);
    }

    /**
     * Reads back the same fields that writeReplace stores, index into executionNumber, then
     * delegates to the base class. The name is assigned directly, so none of the edit, event or
     * dirty flag that setElementName triggers happens here.
     */
    protected final void restoreState(final WorkflowElementValue source) {
        classKey = source.classKey;
        elementName = source.elementName;
        executionNumber = source.index;
        version = source.version;
        super.restoreStateClcObject(source);
    }
}
