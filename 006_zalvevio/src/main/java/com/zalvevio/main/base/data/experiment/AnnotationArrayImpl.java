/*
 * Holds expression analysis annotations with a fixed class key and type name, and relies on
 * AbstractAnnotationArray for its fields, copying and serialization. createObjectInner makes a
 * copy through the base class, and writeReplace stores the object as an AnnotationArrayImplValue2
 * that the base class fills. restoreState accepts either an AnnotationArrayImplValue or an
 * AnnotationArrayImplValue2 and passes the base class an AnnotationArrayImplValue2 in both cases.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.AnnotationArrayImplValue;
import com.zalvevio.plugins.microarray.object.value.AnnotationArrayImplValue2;

import java.io.ObjectStreamException;

final class AnnotationArrayImpl extends AbstractAnnotationArray implements AnnotationArray, Replaceable, LazyReferenceUser {

    AnnotationArrayImpl( int rows ) {
        super( rows );
    }

    public String getClassKey() { 
        return "GeneChipExpressionAnnotationArray";
    }
    
    public String getTypeName() {
        return "Expression Analysis Annotations";
    }

    protected ClcObject createObjectInner() {
        // The copy gets the same row count, and the base class then copies its own fields into it.
        AnnotationArrayImpl aai = new AnnotationArrayImpl( getRowCount() );
        copyFieldsAbstractAnnotationArray( aai );
        return aai;
    }

    AnnotationArrayImpl() {
    }

    public void restoreState( Object restorable ) throws ObjectStreamException {
        AnnotationArrayImplValue2 p;

        // An AnnotationArrayImplValue is copied field by field into an AnnotationArrayImplValue2,
        // because the base restore only takes the second type. Any other type fails the cast in
        // the else branch with a ClassCastException.
        if( restorable instanceof AnnotationArrayImplValue ) {

            AnnotationArrayImplValue2 p_fax = new AnnotationArrayImplValue2();
            AnnotationArrayImplValue p_tens = (AnnotationArrayImplValue) restorable;
            p_fax.annotation = p_tens.annotation;
            p_fax.columnsId = p_tens.columnsId;
            p_fax.columnsUniqueId = p_tens.columnsUniqueId;
            p_fax.creationVersion = p_tens.creationVersion;
            p_fax.description = p_tens.description;
            p_fax.history = p_tens.history;
            p_fax.id = p_tens.id;
            p_fax.name = p_tens.name;
            p_fax.rowCount = p_tens.rowCount;
            p = p_fax;
        } else {
            p = (AnnotationArrayImplValue2) restorable;
        }

        super.restoreStateAbstractAnnotationArray( p );

    }

    /**
     * The value written here is an AnnotationArrayImplValue2, so restoreState reads it back
     * through its else branch.
     */
    public Object writeReplace() throws ObjectStreamException {
        AnnotationArrayImplValue2 p = new AnnotationArrayImplValue2();
        super.writeReplaceAbstractAnnotationArray( p );
        return p;
    }

}
