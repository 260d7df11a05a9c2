package com.zalvevio.api.base.workflow;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Allows access to the major properties of a workflow handler.
 * 
 */
public interface WorkflowHandler  extends Identifiable, Named, Described {

    /**
     * What the handler data type is.
     * @return The types 
     */
    List<String> getTypes();
    
    /**
     * Retrieves the subtypes of the handler types.
     * Key = primary input type (e.g. ids.ngs.mapping), value = subtypes
     * @return Map containing primary input type as key and the corresponding subtypes as values 
     */
    default Map<String, List<String>> getSubtypes() {
        // The default is an immutable empty map, so a handler that does not override this reports
        // no subtypes. Callers must not put entries into the returned map.
        return Collections.emptyMap();
    }
        
    /**
     * Set the handler data types.
     * @param types The types
     */
    void setTypes(List<String> types);
    
    /**
     * What the handler data type are, i.e. is this a scalar, a collection etc.
     * @return multiplicity
     */
    Multiplicity getMultiplicity();

    /**
     * Set what the handler data type is, i.e. is this a scalar, a collection etc.
     * @param m multiplicity
     */
    void setMultiplicity(Multiplicity m);

    /**
     * Whether the input element is modified when executing the workflow.
     * @return 
     */
    boolean isModifying();

    /**
     * Returns a copy of this handler.
     */
    WorkflowHandler createCopy();

    ConnectedType getConnectedType();

    /**
     * Set the name of the handler.
     *
     * @param n The name.
     */
    void setName(String n);

    /**
     * Set the description for the handler.
     *
     * @param description
     */
    void setDescription(String description);
    
    /**
     * Tells whether a handler is connected as an input or as a parameter. INPUT is the default.
     */
    public enum ConnectedType {

        INPUT, PARAMETER;

        /**
         * Returns the constant name, which getFromString accepts back unchanged.
         */
        public String getAsString() {
            return this.toString();
        }

        public static ConnectedType getFromString(String name) {
            // valueOf is case sensitive. It throws IllegalArgumentException for an unknown name
            // and NullPointerException for null.
            return valueOf(name);
        }

        public static ConnectedType getDefault() {
            return INPUT;
        }
    }

}
