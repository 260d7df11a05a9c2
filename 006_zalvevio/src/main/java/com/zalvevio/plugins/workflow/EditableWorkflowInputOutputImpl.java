/*
 * Holds an editable workflow's plain elements, ordered inputs, outputs, groups and connections.
 * Each edit of these collections or of element locations follows one sequence: post an undo edit
 * built by WorkflowEditFactory, change the collection, fire a WorkflowChangeEvent, then mark the
 * object dirty. writeReplace snapshots the state into a WorkflowInputOutputValue, first refreshing
 * the serialized graph string from an attached graph model. restoreState reads that value or an
 * older WorkflowValue back. The two migrateFrom methods swap legacy elements for new input or
 * output elements and rewire their connections through the same public add and remove methods, so
 * each migration step is posted as an ordinary edit.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.data.workflow.WorkflowInputOutputValue;
import com.zalvevio.data.workflow.WorkflowValue;
import com.zalvevio.progene.base.workflow.edit.WorkflowEditFactory;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGraphModel;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;
import com.zalvevio.progene.base.workflow.event.WorkflowChangeEvent;
import com.zalvevio.progene.base.workflow.util.WorkflowWorkbenchBaseTool;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

final class EditableWorkflowInputOutputImpl extends AbstractClcObject implements Replaceable, EditableWorkflow {

    private static final String CLASS_KEY = "com.zalvevio.plugins.workflow.EditableWorkflowImpl";
    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Workflow, EditableWorkflowInputOutputImpl.class );
    /**
     * Kept as a list; addConnections skips entries already contained, and writeReplace stores it
     * as a set that restoreState turns back into a list.
     */
    private List<EditableWorkflowConnection> connections = CreateList.of();
    private Set<EditableWorkflowElement> elements = CreateSet.of();
    /**
     * Inputs are the only element list, so their order can be changed by updateWorkflowInputOrder
     * and read back by getWorkflowInputs; outputs, plain elements and groups are sets.
     */
    private List<EditableWorkflowElement> inputs = CreateList.of();
    private Set<EditableWorkflowElement> outputs = CreateSet.of();
    private Set<EditableWorkflowGroup> groups = CreateSet.of();
    /**
     * Graph layout string produced by the graph model; writeReplace refreshes it while a model is
     * attached, and initialiseModel hands it to the model for deserialising.
     */
    private String serializedVersion;
    /**
     * Not persisted and set only by initialiseModel; while it is null, writeReplace keeps the
     * previously stored serializedVersion.
     */
    private transient EditableWorkflowGraphModel graphModel;
    private String uniqueId = "";
    private int majorVersion = 0;
    private int minorVersion = 1;
    /**
     * Refreshed on every save; restoreState may reset it to 100 for out-of-range stored values.
     */
    private double apiVersion = ProgramInfo.getWorkflowVersion();



    @Override
    public boolean save( Activity activity ) throws PersistenceException, InterruptedException {
        // Stamps the running program's workflow version before the base class persists the object.
        apiVersion = ProgramInfo.getWorkflowVersion();
        return super.save( activity );
    }

    @Override
    public EditableWorkflow createCopy( ) {
        throw new UnsupportedOperationException( "not implemented" );
    }

    @Override
    public void changeLocations( Map<WorkflowLocatable, DoubleDouble> newLocations ) {
        // Old locations must be captured before the loop below overwrites them, so the undo edit
        // can move every locatable back.
        final Map<WorkflowLocatable, DoubleDouble> oldLocations = getCurrentLocations( newLocations.keySet( ) );
        postEdit( WorkflowEditFactory.moveUndo( this, oldLocations, newLocations ) );
        for ( final Map.Entry<WorkflowLocatable, DoubleDouble> entry : newLocations.entrySet( ) ) {
            entry.getKey( ).setLocation( entry.getValue( ) );
        }
        // The event names only the moved locatables, not the whole workflow.
        this.fireEvent( WorkflowChangeEvent.moveChange( this, newLocations.keySet( ) ) );
        this.setDirty( true );
    }

    /**
     * Builds one entry per locatable holding its current location; an empty set gives an empty
     * map.
     */
    private static Map<WorkflowLocatable, DoubleDouble> getCurrentLocations( final Set<WorkflowLocatable> locatables ) {
        final Map<WorkflowLocatable, DoubleDouble> old = CreateMap.of( );
        for ( final WorkflowLocatable workflowLocatable : locatables ) {
            old.put( workflowLocatable, workflowLocatable.getLocation( ) );
        }
        return old;
    }

    @Override
    public Object initialiseModel( EditableWorkflowGraphModel model ) {
        this.graphModel = model;
        final String toDeserialize;
        // When the object is dirty and getUsage reports more than one, the model's own current
        // serialization is used instead of the stored string, so unsaved changes are carried into
        // the new model.
        if ( isDirty( ) && getUsage( ) > 1 ) {
            toDeserialize = graphModel.serialize( );
        } else {
            toDeserialize = serializedVersion;
        }
        return graphModel.deSerialize( toDeserialize );
    }

    @Override
    public void setWorkflowApiVersion( double version ) {
        this.apiVersion = version;
    }

    @Override
    public double getWorkflowApiVersion( ) {
        return apiVersion;
    }

    @Override
    public String getUniqueId( ) {
        return uniqueId;
    }

    @Override
    public void setUniqueId( String id ) {
        // Passes whether the id differs to setDirty; the id must not be null because equals is
        // called on it.
        this.setDirty( !id.equals( this.uniqueId ) );
        this.uniqueId = id;
    }

    @Override
    public boolean setVersion( int major, int minor ) {
        // Unchanged versions return false and leave the dirty flag alone; any change returns true
        // and marks dirty.
        if ( major == this.majorVersion && minor == this.minorVersion ) {
            return false;
        }
        this.majorVersion = major;
        this.minorVersion = minor;
        setDirty( true );
        return true;
    }

    @Override
    public int getMajorVersion( ) {
        return majorVersion;
    }

    @Override
    public int getMinorVersion( ) {
        return minorVersion;
    }

    @Override
    public double getVersion( ) {
        // The minor number is read as decimal digits after the point: major 2 and minor 5 give
        // 2.5, minor 12 gives 2.12.
        return Double.parseDouble( this.majorVersion + "." + this.minorVersion );
    }


    @Override
    public void removeWorkflowGroups( Collection<EditableWorkflowGroup> groupsToDelete ) {
        // The undo edit is built while the member elements still point at the groups being
        // removed.
        postEdit( WorkflowEditFactory.removeGroupUndo( this, groupsToDelete ) );
        for ( EditableWorkflowGroup group : groupsToDelete ) {
            // Members only lose their group reference; the elements themselves stay in the
            // workflow.
            for ( EditableWorkflowElement each : group.getElements( ) ) {
                each.setWorkflowGroup( null );
            }
        }
        groups.removeAll( groupsToDelete );
        fireEvent( WorkflowChangeEvent.groupChanged( groupsToDelete, WorkflowChangeEvent.ChangeType.REMOVE ) );
        setDirty( true );
    }

    @Override
    public void addWorkflowGroups( Collection<EditableWorkflowGroup> groupsToAdd ) {
        // An empty collection posts no edit, fires no event and leaves the dirty flag unchanged;
        // the other add and remove methods follow the same rule.
        if ( groupsToAdd.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.groupUndo( this, groupsToAdd ) );
            for ( EditableWorkflowGroup each : groupsToAdd ) {
                // The container is set only when unset, so a group already owned by another
                // container keeps it.
                if ( each.getContainerObject() == null ) {
                    each.setContainerObject( this );
                }
                for ( EditableWorkflowElement eac : each.getElements( ) ) {
                    // Every member element is pointed at its new group before the group joins this
                    // workflow.
                    eac.setWorkflowGroup( each );
                }
                this.groups.add( each );
            }
            fireEvent( WorkflowChangeEvent.groupChanged( groupsToAdd, WorkflowChangeEvent.ChangeType.ADD ) );
            setDirty( true );
        }
    }

    @Override
    public void addWorkflowInputs( Collection<? extends EditableWorkflowElement> inputs ) {
        if ( inputs.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.addInputUndo( this, inputs ) );
            for ( EditableWorkflowElement each : inputs ) {
                if ( each.getContainerObject() == null ) {
                    each.setContainerObject( this );
                }
                this.inputs.add( each );
            }
            fireEvent( WorkflowChangeEvent.elementChanged( this, inputs, WorkflowChangeEvent.ChangeType.ADD ) );
            setDirty( true );
        }
    }

    @Override
    public void updateWorkflowInputOrder( List<EditableWorkflowElement> orderedInputs ) {
        // Accepted only when sizes match and every ordered element is already an input; [b, a]
        // against [a, b] passes, and so does a duplicated entry such as [a, a] against [a, b],
        // since neither test counts occurrences.
        if ( orderedInputs.size( ) == inputs.size( ) && inputs.containsAll( orderedInputs ) ) {

            // The undo edit receives both the requested order and the current list before it is
            // replaced.
            postEdit( WorkflowEditFactory.orderWorkflowInputUndo( this, orderedInputs, this.inputs ) );
            this.inputs = CreateList.from( orderedInputs.iterator( ) );
            fireEvent( WorkflowChangeEvent.elementChanged( this, inputs, WorkflowChangeEvent.ChangeType.INPUT_ORDER ) );
            setDirty( true );
        } else {
            // On a mismatch nothing changes, no edit or event is posted, and only this warning is
            // logged.
            LOGGER.warn("The input list with updated order did not contain the same elements as the original input list.");
        }

    }

    @Override
    public void addWorkflowOutputs( Collection<? extends EditableWorkflowElement> outputs ) {
        if ( outputs.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.addOutputUndo( this, outputs ) );
            for ( EditableWorkflowElement each : outputs ) {
                if ( each.getContainerObject() == null ) {
                    each.setContainerObject( this );
                }
                this.outputs.add( each );
            }
            fireEvent( WorkflowChangeEvent.elementChanged( this, outputs, WorkflowChangeEvent.ChangeType.ADD ) );
            setDirty( true );
        }
    }

    @Override
    public void addElements( Collection<? extends EditableWorkflowElement> elements ) {
        if ( !elements.isEmpty( ) ) {
            postEdit( WorkflowEditFactory.addElementsUndo( this, elements ) );
            for (EditableWorkflowElement workflowElement : elements) {
                if (workflowElement.getContainerObject() == null) {
                    workflowElement.setContainerObject(this);
                }
                String name = workflowElement.getName();
                // Names are recollected for each element, so a name given to an earlier element of
                // the same batch counts as taken; only plain elements are compared, not inputs or
                // outputs.
                List<String> existingNames = this.elements.stream().map(ClcObject::getName).collect(Collectors.toList());
                name = StringTools.getUniqueString(name, existingNames);
                workflowElement.setName(name);
                this.elements.add(workflowElement);
            }
            fireEvent(WorkflowChangeEvent.elementChanged(this, elements, WorkflowChangeEvent.ChangeType.ADD));
            setDirty(true);
        }
    }

    @Override
    public EditableWorkflowElement getElementById( String id ) {
        // The string is first converted to an element id, then matched over plain elements, inputs
        // and outputs together.
        return (EditableWorkflowElement) IterableTools.filter( getAllElements( ), WorkflowWorkbenchBaseTool.workflowIdFilter( WorkflowIdTool.toElementId( id ) ) );
    }

    @Override
    public void removeConnections( Collection<EditableWorkflowConnection> workflowConnection ) {
        if ( workflowConnection.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.removeConnectionUndo( this, workflowConnection ) );
            // Connections attached to removed elements are not touched here; removeElements and
            // the other removals leave connections to the caller.
            this.connections.removeAll( workflowConnection );
            fireEvent( WorkflowChangeEvent.connectionChanged( this, workflowConnection, WorkflowChangeEvent.ChangeType.UNCONNECTED ) );
            setDirty( true );
        }
    }

    public void setConnections( Collection<? extends WorkflowConnection> workflowConnection ) {
        // The incoming collection is cast to editable connections, so it must contain only
        // EditableWorkflowConnection instances.
        postEdit( WorkflowEditFactory.removeConnectionUndo( this, (Collection<EditableWorkflowConnection>)workflowConnection ) );
        Collection<EditableWorkflowConnection> oldConnections = CreateList.from( this.connections );

        this.connections.clear( );
        this.connections.addAll( (Collection<EditableWorkflowConnection>)workflowConnection );

        // The event lists the connections present before the call, captured into oldConnections
        // before clearing.
        fireEvent( WorkflowChangeEvent.connectionChanged( this, oldConnections, WorkflowChangeEvent.ChangeType.UNCONNECTED ) );
        setDirty( true );
    }

    public void setWorkflowInputs( Collection<? extends WorkflowElement> workflowInputs ) {
    }

    @Override
    public void addConnections( Collection<EditableWorkflowConnection> workflowConnections ) {
        if ( workflowConnections.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.addConnectionUndo( this, workflowConnections ) );
            for ( EditableWorkflowConnection connection : workflowConnections ) {
                // Connections already present are skipped, yet the event still carries the whole
                // argument collection.
                if ( !this.connections.contains( connection ) ) {
                    this.connections.add( connection );
                }
            }
            fireEvent( WorkflowChangeEvent.connectionChanged( this, workflowConnections, WorkflowChangeEvent.ChangeType.CONNECTED ) );

            setDirty( true );
        }
    }

    @Override
    public boolean isConnectionValid( EditableWorkflowConnection workflowConnection ) {
        final EditableWorkflowElement target = workflowConnection.getTarget( );
        final EditableWorkflowElement source = workflowConnection.getSource( );
        // Check order matters: a connection into an input action or out of an output action is
        // rejected first, and one from an input action or into an output action is then accepted
        // without the duplicate, handler or multiplicity checks below.
        if ( WorkflowBaseTool.isInputAction( target ) || WorkflowBaseTool.isOutputAction( source ) ) {
            return false;
        }
        if ( WorkflowBaseTool.isInputAction( source ) || WorkflowBaseTool.isOutputAction( target ) ) {
            return true;
        }

        // An equal connection already in the workflow is rejected.
        if ( connections.contains( workflowConnection ) ) {
            return false;
        }

        final EditableWorkflowHandler inputReference = workflowConnection.getInputReference( );
        // The handlers used for validation are looked up from the target and source elements plus
        // the connection's references in this workflow.
        final EditableWorkflowHandler inputHandlerForValidation
                = WorkflowWorkbenchBaseTool.findInputHandlerForValidation( target, inputReference, this );

        final EditableWorkflowHandler outputReference = workflowConnection.getOutputReference( );
        final EditableWorkflowHandler outputHandlerForValidation
                = WorkflowWorkbenchBaseTool.findOutputHandlerForValidation( source, outputReference, this );

        if ( !WorkflowWorkbenchBaseTool.isConnectable( inputHandlerForValidation, outputHandlerForValidation ) ) {
            return false;
        }

        // Counts existing connections into the same target and input reference; with an upper
        // bound of 1 and one such connection the result is false, with zero it is true.
        final List<EditableWorkflowConnection> established = IterableTools.getFilteredList( connections, new AlreadyConnectedFilter( target, inputReference ) );
        if ( established.size( ) < inputReference.getMultiplicity( ).getUpperBound( ).intValue( ) ) {
            return true;
        }

        return false;
    }

    @Override
    public Collection<EditableWorkflowConnection> getWorkflowConnections( ) {
        // These getters return read-only live views, so callers see later edits but cannot change
        // the collections directly.
        return Collections.unmodifiableCollection( connections );
    }

    @Override
    public List<EditableWorkflowElement> getWorkflowInputs( ) {
        return Collections.unmodifiableList( inputs );
    }

    @Override
    public Collection<EditableWorkflowElement> getWorkflowOutputs( ) {
        return Collections.unmodifiableCollection( outputs );
    }

    @Override
    public Collection<EditableWorkflowElement> getWorkflowElements( ) {
        return Collections.unmodifiableCollection( elements );
    }

    @Override
    public Collection<EditableWorkflowElement> getAllElements( ) {
        // Concatenates plain elements, then inputs, then outputs; groups are not included.
        return CreateList.asConcatenationOf( getWorkflowElements( ), getWorkflowInputs( ), getWorkflowOutputs( ) );
    }

    @Override
    public Collection<EditableWorkflowGroup> getWorkflowGroups( ) {
        return Collections.unmodifiableCollection( groups );
    }

    @Override
    public int size( ) {
        // Counts only plain elements, not inputs, outputs or groups.
        return getWorkflowElements( ).size( );
    }

    @Override
    public void removeWorkflowInputs( Collection<? extends EditableWorkflowElement> inputs ) {
        if ( inputs.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.removeWorkflowInputUndo( this, inputs ) );
            this.inputs.removeAll( inputs );
            fireEvent( WorkflowChangeEvent.elementChanged( this, inputs, WorkflowChangeEvent.ChangeType.REMOVE ) );
            setDirty( true );
        }
    }

    @Override
    public void removeWorkflowOutputs( Collection<? extends EditableWorkflowElement> out ) {
        if ( out.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.removeWorkflowOutputUndo( this, out ) );
            this.outputs.removeAll( out );
            fireEvent( WorkflowChangeEvent.elementChanged( this, out, WorkflowChangeEvent.ChangeType.REMOVE ) );
            setDirty( true );
        }
    }

    @Override
    public void removeElements( Collection<? extends EditableWorkflowElement> elementsToDelete ) {
        if ( elementsToDelete.size( ) > 0 ) {
            postEdit( WorkflowEditFactory.removeElementsUndo( this, elementsToDelete ) );
            this.elements.removeAll(elementsToDelete);
            fireEvent( WorkflowChangeEvent.elementChanged(this, elementsToDelete, WorkflowChangeEvent.ChangeType.REMOVE));
            setDirty( true );
        }
    }


    @Override
    public String getClassKey( ) {
        return CLASS_KEY;
    }

    /**
     * Serialization writes a WorkflowInputOutputValue in place of this object.
     */
    @Override
    public Object writeReplace( ) throws ObjectStreamException {
        final WorkflowInputOutputValue value = new WorkflowInputOutputValue( );
        // An attached model is serialized now so the stored layout matches the live graph.
        if ( graphModel != null ) {
            serializedVersion = graphModel.serialize( );
        }
        value.serialisedVersion = serializedVersion;
        value.majorVersion = majorVersion;
        value.minorVersion = minorVersion;
        value.uniqueId = uniqueId;
        // Connections and inputs are stored as sets; restoreState rebuilds them as lists.
        value.connections = CreateSet.from( connections );
        value.elements = elements;
        value.inputs = CreateSet.from( inputs );
        value.outputs = outputs;
        value.groups = groups;
        // The version is truncated to a whole number: 12.7 is stored as 12.
        value.apiversion = ( long )apiVersion;
        super.writeReplaceClcObject( value );
        return value;
    }

    @Override
    public void migrateFrom12To13( Collection<EditableWorkflowElement> migratedOutputs, MigrationInitialiser initialiser ) {
        // Runs only while the workflow has no outputs; otherwise it returns at once and changes
        // nothing.
        if ( outputs.size( ) > 0 ) {
            return;
        }
        final List<EditableWorkflowElement> newOutputs = CreateList.of( );
        final List<EditableWorkflowConnection> oldConnections = CreateList.of( );
        final List<EditableWorkflowConnection> newConnections = CreateList.of( );

        for ( final EditableWorkflowElement each : migratedOutputs ) {
            // Each legacy element is replaced by a new element with the same class key and name,
            // initialised from it and given copies of its parameters, roles and parameter names.
            final EditableWorkflowElement newOut = WorkflowFactory.getInstance( ).createWorkflowElement( each.getClassKey( ), each.getName( ) );
            initialiser.init( newOut, each );
            newOut.setParameters( each.getParameters( ) );
            newOut.setParametersByRole( each.getParametersByRole( ) );
            newOut.setParameterNames( each.getParameterNames( ) );
            newOutputs.add( newOut );
            // Every connection ending at the legacy element is recreated with the same source,
            // references and priority, now ending at the new output.
            final Collection<EditableWorkflowConnection> collection = WorkflowTool.findConnectionForTarget( this, each );
            for ( EditableWorkflowConnection workflowConnection : collection ) {
                oldConnections.add( workflowConnection );
                final EditableWorkflowConnection newCon = WorkflowFactory.getInstance( ).createWorkflowConnection(
                        workflowConnection.getSource( ),
                        newOut,
                        workflowConnection.getInputReference( ),
                        workflowConnection.getOutputReference( )
                );
                newCon.setPriority( workflowConnection.getPriority( ) );
                newConnections.add( newCon );
            }
        }
        // Each of these four calls posts its own edit and event; addWorkflowOutputs, unlike
        // addElements, does not rename the new outputs.
        removeElements( migratedOutputs );
        addWorkflowOutputs( newOutputs );
        removeConnections( oldConnections );
        addConnections( newConnections );

    }

    @Override
    public void migrateFrom11To12( Collection<EditableWorkflowElement> migratedInputs, MigrationInitialiser initialiser ) {
        // Runs only while the workflow has no inputs; otherwise it returns at once.
        if ( inputs.size( ) > 0 ) {
            return;
        }
        final List<EditableWorkflowElement> newInputs = CreateList.of( );
        final List<EditableWorkflowConnection> oldConnections = CreateList.of( );
        final List<EditableWorkflowConnection> newConnections = CreateList.of( );
        for ( final EditableWorkflowElement each : migratedInputs ) {
            final EditableWorkflowElement newIn
                    = WorkflowFactory.getInstance( ).createWorkflowElement(
                            each.getClassKey( ),
                            each.getName( ) );
            // Internal algorithm parameters of the legacy element are restored when present; the
            // interpreter's setToDefault then runs on them before they become the new input's
            // parameters.
            final WorkflowElementBeanParameterInternal from = WorkflowElementBeanParameterInternal.getFrom( each );
            final AlgoParameters algoParameters = new AlgoParameters( );
            if ( from != null ) {
                algoParameters.restoreFromMap( from.getInternalAlgoParameters( ) );
            }
            final InputWorkflowElementInterpreter inter = new InputWorkflowElementInterpreter( algoParameters );
            inter.setToDefault( );
            newIn.setParameters( WorkflowElementBeanParameterInternal.createFrom( algoParameters ) );
            // Roles are aligned with the interpreter's keys, filling in default lock roles for
            // keys missing from the legacy role map.
            newIn.setParametersByRole(
                    new LegacyLockedParameterHandler( )
                            .ensureLockInformation( each.getParametersByRole( ), inter.getKeyObjects( ) ) );
            // Here the initialiser runs after the parameters are set, whereas the output migration
            // runs it first.
            initialiser.init( newIn, each );
            newInputs.add( newIn );

            // Every connection starting at the legacy element is recreated with the new input as
            // its source and the same target, references and priority.
            final Collection<EditableWorkflowConnection> collection = WorkflowTool.findConnectionForSource( this, each );
            for ( EditableWorkflowConnection workflowConnection : collection ) {
                oldConnections.add( workflowConnection );
                final EditableWorkflowConnection newCon = WorkflowFactory.getInstance( ).createWorkflowConnection(
                        newIn,
                        workflowConnection.getTarget( ),
                        workflowConnection.getInputReference( ),
                        workflowConnection.getOutputReference( )
                );
                newCon.setPriority( workflowConnection.getPriority( ) );
                newConnections.add( newCon );
            }
        }
        removeElements( migratedInputs );
        addWorkflowInputs( newInputs );
        removeConnections( oldConnections );
        addConnections( newConnections );

    }

    @Override
    public void restoreState( Object o ) {
        if ( o instanceof WorkflowInputOutputValue ) {
            final WorkflowInputOutputValue value = ( WorkflowInputOutputValue )o;
            this.serializedVersion = value.serialisedVersion;
            this.majorVersion = value.majorVersion;
            this.minorVersion = value.minorVersion;
            this.uniqueId = value.uniqueId;
            // Elements, outputs and groups are taken from the value as they are; inputs and
            // connections are rebuilt as lists.
            this.elements = value.elements;
            this.inputs = CreateList.from( value.inputs );
            this.outputs = value.outputs;
            this.connections = CreateList.from( value.connections );
            this.groups = value.groups;
            this.apiVersion = value.apiversion;
        } else if ( o instanceof WorkflowValue ) {
            // The older WorkflowValue carries no inputs or outputs, so those fields keep whatever
            // they already hold.
            final WorkflowValue value = ( WorkflowValue )o;
            this.serializedVersion = value.serialisedVersion;
            this.majorVersion = value.majorVersion;
            this.minorVersion = value.minorVersion;
            this.uniqueId = value.uniqueId;
            this.elements = value.elements;
            this.connections = CreateList.from( value.connections );
            this.groups = value.groups;
            this.apiVersion = value.apiversion;
        } else {
            // Any other value type throws IllegalStateException; a null argument also reaches this
            // branch and fails at getClass with NullPointerException.
            throw new IllegalStateException( "Value class not registered for this object: " + o.getClass( ) );
        }
        if ( inputs == null ) {
            inputs = CreateList.of( );
        }
        if ( outputs == null ) {
            outputs = CreateSet.of( );
        }

        // Missing groups become an empty set and leave apiVersion alone; when groups exist, a
        // stored version of 0 or above 600 becomes 100, so 650 turns into 100 and 450 is kept.
        if ( groups == null ) {
            groups = CreateSet.of( );
        } else if( apiVersion == 0 || apiVersion > 600 ) {
            apiVersion = 100;
        }
        // The value must also be a CLCObjectImplValue for the base state to be restored, after
        // which the contained objects are initialised.
        super.restoreStateClcObject( ( CLCObjectImplValue )o );
        initializeContainedObjects( );
    }

    @Override
    public List<ClcObject> getContainedObjects( ) {
        // Order is plain elements, groups, inputs, outputs; unlike getAllElements this list
        // includes groups.
        final List<ClcObject> o = CreateList.of( );
        o.addAll( getWorkflowElements( ) );
        o.addAll( getWorkflowGroups( ) );
        o.addAll( getWorkflowInputs( ) );
        o.addAll( getWorkflowOutputs( ) );
        return Collections.unmodifiableList( o );
    }

    @Override
    public String getTypeName( ) {
        return "Workflow";
    }

    /**
     * Selects connections that end at the given target element and, when an input channel is
     * given, use that channel; a null channel matches any input of the target.
     */
    private static final class AlreadyConnectedFilter implements Filter<EditableWorkflowConnection> {

        private final EditableWorkflowElement target;
        private final WorkflowHandler inputChannel;

        private AlreadyConnectedFilter( EditableWorkflowElement target, WorkflowHandler inputChannel ) {
            this.target = target;
            this.inputChannel = inputChannel;
        }

        @Override
        public boolean doesInclude( EditableWorkflowConnection con ) {
            return target.equals( con.getTarget( ) ) && ( inputChannel == null || inputChannel.equals( con.getInputReference( ) ) );
        }
    }
}
