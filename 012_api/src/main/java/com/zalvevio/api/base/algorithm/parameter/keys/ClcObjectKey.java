package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionDoneConstraint;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parameter key for {@link ClcObject}.
 * <p>
 *     This is used by most of jobs in that most of them use the Clc Object Selector to select
 *     {@link com.zalvevio.api.free.datatypes.ClcObject ClcObjects}
 * </p>
 */
public interface ClcObjectKey extends ClcUrlKey, KeyHavingRole {
    /**
     * Gets the restrictions on the type of ClcObject accepted by this key.
     * <p>
     *     The restrictions are map from the possible object root type (i.e. {@link com.zalvevio.api.free.datatypes.ClcObject},
     *     {@link com.zalvevio.api.free.datatypes.nuc.NucleotideSequence}, {@link com.zalvevio.api.free.datatypes.ngs.Illumina},...) to
     *     the possible sub types that this key accepts. For example;
     *     It could be just over the key {@code Map(ClcObject.class, Arrays.asList())} or
     *     over the key {@code Map(Tree.class, Arrays.asList("Phylo", "Pomo"))}
     * </p>
     *
     * @return The type constraints for this ClcObjectKey. The key is guaranteed not to be null.
     */
    Map<Class<?>, Set<String>> getTypeConstraints();

    /**
     * Get any constraint for adding one of these keys to a selection
     *
     * @return a non-null list
     */
    List<SelectionAddConstraint> getSelectionAddConstraints();

    /**
     * Get any constraint for the selection being done
     * @return a non-null list
     */
    List<SelectionDoneConstraint> getSelectionDoneConstraints();
    
    /**
     * Set the ClcObject.
     */
    void putClcObject(ClcObject clcObject);

    /**
     * Set the ClcObjects.
     */
    void putClcObjects(List<? extends ClcObject> clcObjects);

    /**
     * Set the ClcObjects.
     */
    void putClcObjects(ClcObject ... clcObjects);

    /**
     * Get the ClcObject paired with this key
     *
     * @return the clc object selected by this key, or null if no object is available (has not been
     * selected or is not accessible). It is cast unchecked to the type the caller assigns it to.
     */
    <T extends ClcObject> T getClcObject(ApplicationContext applicationContext);

    /**
     * Get the ClcObjects paired with this key
     *
     * @return the clc objects selected by this key. May be empty list, but not null
     */
    List<ClcObject> getClcObjects(ApplicationContext applicationContext);

    /**
     * Casts every object to the requested type without filtering. One object of another type makes
     * the whole call fail with a ClassCastException, so pass a class that all allowed types share.
     * The result is a new list, and it is empty when nothing is selected.
     */
    default <T extends ClcObject> List<T> getClcObjects(ApplicationContext applicationContext, Class<T> clazz) {
        List<T> output = new ArrayList<>();
        for (ClcObject clcObject : getClcObjects(applicationContext)) {
            // Class.cast also lets null through, so a null entry in the underlying list would
            // appear here unchanged.
            T clcObjectCasted = clazz.cast(clcObject);
            output.add(clcObjectCasted);
        }
        return output;
    }

    /**
     * False by default, so keys take part in workflow input unless an implementation says
     * otherwise.
     */
    default boolean excludeFromWorkflowInput() {return false;}
}
