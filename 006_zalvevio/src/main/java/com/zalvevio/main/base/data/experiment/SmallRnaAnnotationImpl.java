/*
 * Provides a small RNA annotation array with its own class key and icon. Copying and serialization
 * go through the AbstractAnnotationArray helpers, and the saved form is a
 * VirtualTagsAnnotationArrayImplValue.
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

final class SmallRnaAnnotationImpl extends AbstractAnnotationArray implements AnnotationArray, Replaceable, LazyReferenceUser {

    SmallRnaAnnotationImpl(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public String getClassKey() {
        return "SmallRnaAnnotation";
    }

    /**
     * The copy is sized to the current row count, and the base helper fills in the fields of the
     * copy.
     */
    protected ClcObject createObjectInner() {
        SmallRnaAnnotationImpl result = new SmallRnaAnnotationImpl(getRowCount());
        super.copyFieldsAbstractAnnotationArray(result);
        return result;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public SmallRnaAnnotationImpl() {
    }

    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        VirtualTagsAnnotationArrayImplValue virtualTagsAnnotationArrayImplValue = (VirtualTagsAnnotationArrayImplValue) stateObj;
        super.restoreStateAbstractAnnotationArray(virtualTagsAnnotationArrayImplValue);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        VirtualTagsAnnotationArrayImplValue virtualTagsAnnotationArrayImplValueFromClass = new VirtualTagsAnnotationArrayImplValue();
        super.writeReplaceAbstractAnnotationArray(virtualTagsAnnotationArrayImplValueFromClass);
        return virtualTagsAnnotationArrayImplValueFromClass;
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("actions/create_tag_library_16_n_p.png");
    }

}
