/*
 * Keeps the ordered list of metadata associations for one data object, plus one child model per
 * association, and tells change listeners whenever that list or the load status changes.
 * newInstance registers an object listener and loads once, and later association change events on
 * the object reload the list right away. delete and changeRole edit the local list first, then
 * write through MetadataBridge inside an undo block with a history entry, and then fire a change.
 * The refresh action uses a delayed reload that shows REFRESHING for 500 ms before loading, and
 * cleanup removes the object listener.
 */
package com.zalvevio.plugins.editors.structural.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

final class MetadataAssociationsModel implements Cleanupable {

	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.UserInterface , MetadataAssociationsModel.class );

	/**
	 * REFRESHING is set by preRefresh and the other two by postRefresh; because newInstance always
	 * loads once, status is already set when a caller first sees the model.
	 */
	enum Status { REFRESHING , REFRESH_SUCCEEDED , REFRESH_FAILED }
	
	/**
	 * The constructor is private, so this is the only way in, and it makes the listener
	 * registration and first load run only after every field is assigned.
	 */
	static MetadataAssociationsModel newInstance(ClcObject dataObject,ApplicationContext context) {
		MetadataAssociationsModel out = new MetadataAssociationsModel( dataObject , context  );
		out.initEventHandling();
		return out;		
	}
	
	private final ClcObject dataObject;
	private final ApplicationContext context;
	
	private final List<ChangeListener> changeListeners;
	private final ChangeEvent changeEvent;
	
	private ObjectListener dataObjectListener;	
	/**
	 * True only while delete or changeRole write through the bridge, so the model's own write does
	 * not trigger a reload that would clear the list it has just edited.
	 */
	private boolean ignoreObjectEvents;
	
	private final ClcAction refreshAction;
	
	/**
	 * Keyed lookup of each child model; the order shown comes from associations, and children()
	 * walks that list to look each one up here.
	 */
	private final Map<MetadataAssociation,MetadataAssociationModel> children;
	private final List<MetadataAssociation> associations;
	
	/**
	 * getAndSet(true) lets only the first refresh through, and later ones are dropped until
	 * postRefresh clears the flag in its finally block.
	 */
	private AtomicBoolean refreshing = new AtomicBoolean(false);
	private Status status;
	
	private MetadataAssociationsModel(ClcObject dataObject,ApplicationContext context) {
		this.dataObject = dataObject;
		this.context = context;
		this.changeListeners = new CopyOnWriteArrayList<ChangeListener>();
		this.changeEvent = new ChangeEvent( this );		
		this.children = new LinkedHashMap<MetadataAssociation, MetadataAssociationModel>();
		this.associations  = new ArrayList<MetadataAssociation>();
		this.refreshAction = new DefaultClcAction() {			
			private static final long serialVersionUID = 1L;
			
			@Override
			public String getClassKey() {
				return "metadata associations refresh";
			}
			
			@Override
			public String getName() {
				return "Refresh";
			}
			
			protected void execute(ActionEvent e) throws Exception {
				refreshDelayed();
			}
		};
	}
		
	private void initEventHandling() {
		this.dataObjectListener = new ObjectListener() {			
			@Override
			public void eventOccurred(ObjectEvent event) {
				// Events caused by this model's own writes are skipped, and only association
				// change events lead to a reload.
				if ( !ignoreObjectEvents ) {
					if ( MetadataBridge.instance().isAssociationChangeEvent( event ) ) {
						refreshImmediately();
					}
				}
			}
		};		
		dataObject.addListener( dataObjectListener );		
		// The first load runs synchronously, so status and children are filled before newInstance
		// returns.
		refreshImmediately();		
	}
	
	ApplicationContext context() {
		return this.context;
	}
	
	ClcObject dataObject() {
		return dataObject;
	}
	
	Status status() {
		return status;
	}
		
	List<MetadataAssociationModel> children() {
		List<MetadataAssociationModel> out = new ArrayList<MetadataAssociationModel>();
		for ( MetadataAssociation association : associations ) {
			out.add( children.get( association ) );
		}
		return out;
	}
	
	ClcAction refreshAction() {
		return refreshAction;
	}
	
	/**
	 * The local entry goes first, then the bridge dissociates the table reference; a history entry
	 * is written only if the bridge returns the removed association, and it names the table only
	 * if a persistence structure is found for it.
	 */
	void delete(MetadataAssociation association) {
		children.remove( association );
		associations.remove( association );
		ignoreObjectEvents = true;
		dataObject.startUndoAndEventBlock( "Dissociate metadata" );
		try {
			MetadataAssociation deleted = MetadataBridge.instance().dissociate( dataObject , association.tableReference() );
			if ( deleted != null ) { 
				HistoryEntry entry = new HistoryEntry( "Dissociated metadata" , context );
				entry.addParameterEntry( "Role" , association.role().asString()  );
				PersistenceStructure ps = MetadataBridge.instance().persistenceStructureFrom( association.tableReference() , context  );
				if ( ps != null ) {
					entry.addReferredObject( ps.getId() , ps.getName() );
				}
				dataObject.addHistory( entry );
			}
		} finally {
			dataObject.endUndoAndEventBlock();
			ignoreObjectEvents = false;
			fireChangeEvent();	
		}
	}
	
	/**
	 * An association the model does not hold is rejected, and if the new role gives an equal
	 * association nothing is done.
	 */
	void changeRole(MetadataAssociation association,MetadataRole newRole) {				
		int index = associations.indexOf( association  );
		if ( index < 0 ) {
			throw new IllegalArgumentException( "Unknown association "+association );
		}		
		MetadataAssociation newAssociation = MetadataAssociation.newInstance( association.rowReference() , newRole );
		if ( newAssociation.equals( association ) ) {
			return;
		}
		// Replacing at the same index keeps the displayed order, and the child model is rebuilt
		// because the map key changes with the role.
		associations.set( index , newAssociation  );
		
		children.remove( association   );
		children.put( newAssociation , MetadataAssociationModel.newInstance( this , newAssociation  ) );
		
		ignoreObjectEvents = true;
		dataObject.startUndoAndEventBlock( "Edit metadata association role" );
		try {
			MetadataBridge.instance().associate( dataObject , newAssociation );
			HistoryEntry entry = new HistoryEntry( "Changed role of metadata association" , context );
			entry.addParameterEntry( "Old role" , association.role().asString() );
			entry.addParameterEntry( "New role" , newRole.asString() );
			dataObject.addHistory( entry );
		} finally {
			dataObject.endUndoAndEventBlock();
			ignoreObjectEvents = false;
			fireChangeEvent();
		}		
	}
	
	void addChangeListener(ChangeListener listener) {
		changeListeners.add( listener );
	}
	
	/**
	 * Listeners run on the calling thread; the copy-on-write list lets a listener be added while
	 * an event is being delivered.
	 */
	private void fireChangeEvent() {
		for ( ChangeListener listener : changeListeners ) {
			listener.stateChanged( changeEvent );
		}
	}

	@Override
	public void cleanup() {
		if ( dataObjectListener != null ) {
			dataObject.removeListener( dataObjectListener );
		}		
	}
		
	/**
	 * preRefresh clears the lists and sets REFRESHING, and the first event lets views show that
	 * state. A one-shot Swing Timer loads after 500 ms, and while it waits the refreshing flag
	 * stays set, so object events and further clicks are dropped.
	 */
	private void refreshDelayed() {
		if ( ! refreshing.getAndSet( true ) ) {
			preRefresh();	
			fireChangeEvent(); // Trigger refreshing status update
			Timer timer = new Timer(500, new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent ae) {
					postRefresh();
					fireChangeEvent();
				}
			});
			timer.setRepeats( false );
			timer.start();
		}
	}
	
	/**
	 * The load runs at once, and a single event is fired after it, so listeners see only the final
	 * status, never REFRESHING.
	 */
	private void refreshImmediately() {
		if ( !refreshing.getAndSet( true ) ) {
			preRefresh();
			postRefresh();
			fireChangeEvent();
		}		
	}
	
	private void preRefresh() {
		status = Status.REFRESHING;
		refreshAction.setEnabled( false );
		children.clear();
		associations.clear();
	}
	
	/**
	 * If the bridge throws MetadataException, the error is logged and status becomes
	 * REFRESH_FAILED. The finally block clears the refreshing flag and re-enables the action on
	 * every outcome.
	 */
	private void postRefresh() {
		try {
			associations.addAll(  MetadataBridge.instance().associationsFor( dataObject ).asList() );
			for ( MetadataAssociation assoc : associations ) {
				children.put( assoc , MetadataAssociationModel.newInstance( this , assoc ) );
			}
			status = Status.REFRESH_SUCCEEDED;
		} catch ( MetadataException e ) {
			LOGGER.error( "Failed to access metadata associations" , e );
			status = Status.REFRESH_FAILED;
		} finally {
			refreshing.set( false  );
			refreshAction.setEnabled( true );
		}		
	}
	
}
