/*
 * Represents an annotation array that shows as "Virtual tag list" with a tag-library icon and adds
 * no fields of its own. createObjectInner builds a new instance with the same row count and lets
 * the base class copy its fields into it. writeReplace and restoreState move only base-class state
 * through a VirtualTagsAnnotationArrayImplValue.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.VirtualTagsAnnotationArrayImplValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

final class VirtualTagsAnnotationArrayImpl extends AbstractAnnotationArray implements AnnotationArray, Replaceable, LazyReferenceUser {
    public String getClassKey() {
        return "VirtualTagsAnnotationArray";
    }

    VirtualTagsAnnotationArrayImpl(int rowCount) {
        super(rowCount);
    }

    @Override
    public String getTypeName() {
        return "Virtual tag list";
    }

    protected ClcObject createObjectInner() {
        // The row count is passed at construction; the remaining state comes from
        // copyFieldsAbstractAnnotationArray.
        VirtualTagsAnnotationArrayImpl result = new VirtualTagsAnnotationArrayImpl(getRowCount());
        super.copyFieldsAbstractAnnotationArray(result);
        return result;
    }

    // Member fields: none (other than those defined by base classes) 
    public void restoreState(Object replaceValue) throws ObjectStreamException {
        // Any other value type fails this cast with ClassCastException.
        VirtualTagsAnnotationArrayImplValue value = (VirtualTagsAnnotationArrayImplValue) replaceValue;
        super.restoreStateAbstractAnnotationArray(value);
    }

    public Object writeReplace() throws ObjectStreamException {
        VirtualTagsAnnotationArrayImplValue value = new VirtualTagsAnnotationArrayImplValue();
        super.writeReplaceAbstractAnnotationArray(value);
        return value;
    }

    /**
     * Used before restoreState fills in the base-class state.
     */
    public VirtualTagsAnnotationArrayImpl() {
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("actions/create_tag_library_16_n_p.png");
    }
}
