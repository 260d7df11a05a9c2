package com.zalvevio.datatypes.search;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.search.PersistenceModelSearchObjectValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * Represents the search parameters when saving to persistence.
 *
 */
public final class PersistenceModelSearchObject 
        extends AbstractClcObject 
        implements Replaceable {
    private SearchExpression expression;
    private static final long serialVersionUID = -1947642588364540827L; 
    
    /**
     * Creates a new PersistenceModelSearchObject from a search expression.
     * @param expr the search expression
     */
    public PersistenceModelSearchObject(SearchExpression expr) {
        expression = expr;
        // The initial name is set between startNoUndoBlock and endNoUndoBlock, so it is not
        // recorded as an undoable edit.
        this.startNoUndoBlock();
        this.setName("Search");
        this.endNoUndoBlock();
    }
    
    public void setExpression(SearchExpression expr) {
        expression = expr;
    }
    
    /**
     * Gets the type name of this object as text used in 
     * both viewer and object information. 
     * @return type name - not null
     */
    public String getTypeName() {
        return "Local search parameters";
    }

    /**
     * Gets the icon for this object. It should represent 
     * the object type it self and should therefore be
     * the same for all objects of the same type. It is
     * recommended that its size is 16x16 pixels.
     * @return the icon for this data
     */
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/search_16_n_p.png");
    }

    public SearchExpression getSearchExpression() {
        return expression;
    }
    
    public String getClassKey() {
    	return "persistence_mode_search_object";
    }
    
    /**
     * When writing a replaceable object, a replacement object
     * is written instead of the original object. When reading
     * the replacement object an equivalent object is created
     * that resembles the original 
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes this value object in place of the search object. The expression
        // goes into its field, and writeReplaceClcObject adds the base-class state.
        PersistenceModelSearchObjectValue value = new PersistenceModelSearchObjectValue();
        value.expression = expression;
        
        super.writeReplaceClcObject(value);
        
        return value;
    }
    
    /**
     * Replaces the fields of this object with the fields of the given
     * replacement object.
     *
     * @param v   the object containing the new state
     * @throws ObjectStreamException 
     */
    @Override
    public void restoreState(Object v)
            throws ObjectStreamException {
        // v must be the PersistenceModelSearchObjectValue made by writeReplace. Any other type
        // throws ClassCastException here, before any field changes.
        PersistenceModelSearchObjectValue value = (PersistenceModelSearchObjectValue)v;
        
        expression = (SearchExpression)value.expression;
        
        // The base-class state is restored after the expression, the reverse of writeReplace.
        super.restoreStateClcObject(value);
    }
}
