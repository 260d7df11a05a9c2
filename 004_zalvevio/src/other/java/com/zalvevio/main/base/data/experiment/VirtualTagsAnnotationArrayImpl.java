/*
 * An annotation array type for virtual tag lists that adds only identity to the base array: a
 * class key, a display name and an icon. A copy is made by creating an array with the same row
 * count and letting the base class copy its fields into it. Serialization sends the base state
 * through its own value object and back.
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

final class VirtualTagsAnnotationArrayImpl extends AbstractAnnotationArray implements AnnotationArray, Replaceable,
    LazyReferenceUser {

    /**
     * See description of {@link java.io.Serializable} and
     * {@link #restoreState} for details
     */
    public VirtualTagsAnnotationArrayImpl() {

    }

    VirtualTagsAnnotationArrayImpl(int size) {
        super(size);
    }

    @Override
    public String getClassKey() {
        return "VirtualTagsAnnotationArray"; 							//$NON-NLS-1$
    }

    @Override
    public String getTypeName() {
        return "Virtual tag list";
    }
    
    protected ClcObject createObjectInner() {
        VirtualTagsAnnotationArrayImpl newObject = new VirtualTagsAnnotationArrayImpl(getRowCount());
        super.copyFieldsAbstractAnnotationArray(newObject);
        return newObject;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {

        // The object is cast without a check, so any other value type throws ClassCastException
        // before any state changes.
        VirtualTagsAnnotationArrayImplValue replacement = (VirtualTagsAnnotationArrayImplValue) object;

        super.restoreStateAbstractAnnotationArray(replacement);

    }

    public Object writeReplace() throws ObjectStreamException {

        VirtualTagsAnnotationArrayImplValue replacement = new VirtualTagsAnnotationArrayImplValue();
        super.writeReplaceAbstractAnnotationArray(replacement);
        return replacement;

    }

    @Override
    public Icon getIcon() {
        // The icon is loaded again on every call.
        return IconLoader.loadIcon("actions/create_tag_library_16_n_p.png");
    }
}
