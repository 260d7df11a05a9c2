package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Interface that should be implemented by all graphic editor models
 */
public interface GraphicsEditorModel extends Cleanupable {

    /**
     * Should return the object that is passed as the first argument to the
     * constructor pf the model. The framework guarantees that the same object
     * will be used to construct the same model multiple times if it is the same
     * underlying file but different root ancestor provider nodes. E.g., if some
     * contig file is shown in two differnet directories and the editors created
     * from these two nodes are opened at the same time, the directories are
     * asked to return the exact same contig object thus, both editors will be
     * associated with the same ContigObject instiance and the two
     * GraphicsEditorModel instances should be flyweights on this ClcObject
     * instance. This also means that ClcObject.equals() will return trues if
     * compared with an object that is also returned from this method for a
     * GraphicsEditorModel created from some other node.
     *
     * @return Underlying obj
     */
    ClcObject getObject();

    /**
     * Return the user state for the editor that uses the model. This may be
     * reference objects from this model \ - the framework will make sure the
     * states are only used on models that are flyweights on the same
     * ClcObject.
     *
     * @return user state
     */
    State getState();

    /**
     * Set this model in the exact same state as that described through the
     * state argument.
     * <p/>
     * This method must accept the State instance returned by the getState()
     * method of a model instance that was created for another node and an
     * MVC-model that is a flyweight on the same ClcObject.
     *
     * @param state State object
     */
    void setState(State state);

    /**
     * Allows a non-persistent state to be put for this model. This kind of
     * state is never persisted through restarts of the program. It is a way to
     * store overall GUI state across view states. The keys for view states are
     * guaranteed only to be used with the same kind of model. Thus, it is
     * possible to store all of the stated in one key in a single view state.
     *
     * @param key Key for the view state
     * @param newState State for thE view
     * @see GraphicsEditorModel#getAggregateViewState()
     */
    void putViewState(String key, Object newState);

    /**
     * Get a view state previously added by
     * {@link GraphicsEditorModel#putViewState(String, Object)}
     *
     * @param key Key for the view state
     * @return view state for a key or null if not set.
     */
    Object getViewState(String key);

    /**
     * When the overall non-persisted GUI state is changed, rather than get all
     * view states and extract the new ones, the relevant view states can be
     * assigned in one go.
     *
     * @param state State of the whole GUI
     * @see GraphicsEditorModel#getAggregateViewState()
     */
    void setAggregateViewState(State state);

    /**
     * Returns the overall view state since last call to
     * {@link GraphicsEditorModel#setAggregateViewState(com.zalvevio.api.base.util.State)}.
     *
     * @return view state
     */
    State getAggregateViewState();
}
