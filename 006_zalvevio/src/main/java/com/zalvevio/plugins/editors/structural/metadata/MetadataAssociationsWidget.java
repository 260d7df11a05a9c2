/*
 * Adds a "Metadata" section to the object info editor, backed by one model and one view. Both are
 * created lazily, so nothing is loaded from the object until a component, the actions or print
 * text is asked for. Printing reloads each child synchronously and writes only the children that
 * loaded; cleanup releases the model's object listener if a model was ever made.
 */
package com.zalvevio.plugins.editors.structural.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetPrinting;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class MetadataAssociationsWidget implements ClcObjectInfoEditorWidget {	
	
	private final ClcObjectInfoEditorContributionInput input;	
	private MetadataAssociationsModel model;
	private MetadataAssociationsView view;
	
	public MetadataAssociationsWidget(ClcObjectInfoEditorContributionInput input) {
		this.input = input;
	}
	
	@Override
	public ClcObjectInfoEditorWidgetGroup getGroup() {
		return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
	}
	
	@Override
	public String getCaption() {
		return "Metadata";
	}
	
	@Override
	public String getKey() {
		return "metadata";
	}
		
	@Override
	public JComponent getComponent() {
		return getView().asComponent();
	}	
	
	/**
	 * Children that did not load are left out. A blank line separates groups but never comes
	 * first. Two loaded children, each with a key column and one other column, give header,
	 * preamble, two values, a blank line, then the same four again: nine lines.
	 */
	@Override
	public String getStringForPrint() {		
		List<String> lines = new ArrayList<String>();		
		List<MetadataAssociationModel> children = getModel().children();				
		for ( MetadataAssociationModel child : children ) {
			child.refreshSynchronously();			
			if ( MetadataAssociationModel.Status.SUCCEEDED == child.status() ) {
				if ( lines.size() > 0 ) {
					lines.add("");
				}
				lines.add( MetadataAssociationView.getHeaderOnSuccess( child ) );
				lines.add( MetadataAssociationView.getPreambleOnSuccessFor( child ) );
				MetadataColumn<?> keyColumn = child.keyColumn();
				List<MetadataColumn<?>> otherColumns = child.otherColumns();
				if ( keyColumn != null ) {
					appendValueFrom( child , keyColumn , lines );
				}						
				for ( MetadataColumn<?> otherColumn : otherColumns ) {
					appendValueFrom( child , otherColumn , lines );
				}									
			}			
		}			
		return ClcObjectInfoEditorWidgetPrinting.getStringWithLines( lines );	
	}
	
	/**
	 * A missing value prints as a placeholder, so a column "Age" without a value gives "Age : (Not
	 * specified)".
	 */
	private static void appendValueFrom(MetadataAssociationModel child,MetadataColumn<?> column,List<String> target) {
		StringBuilder sb = new StringBuilder();
		sb.append( column.name() );
		sb.append( " : " );			
		String value = child.metadataValue( column );
		if ( value != null  ) {
			sb.append( value  );
		} else {
			sb.append( "(Not specified)" );
		}
		target.add( sb.toString() );		
	}		
	
	/**
	 * Nothing is done here, since the model reloads itself from association change events on the
	 * object.
	 */
	@Override
	public void update() {
	}

	@Override
	public List<? extends ClcAction> getActions() {
		// Asking for the actions creates the model if needed, which runs its first load.
		return Collections.singletonList( getModel().refreshAction() );		
	}
	
	@Override
	public void cleanup() {
		// With no model there is no listener registered, so there is nothing to release.
		if ( model != null ) {
			model.cleanup();
		}		
	}
	
	private MetadataAssociationsModel getModel() {
		if ( model == null ) {
			// The input's WorkbenchManager is passed as the model's ApplicationContext, which it
			// uses for history entries and table lookups.
			ClcObject object = input.getObject();
			WorkbenchManager context = input.getManager();						
			this.model = MetadataAssociationsModel.newInstance( object , context  );
		}
		return model;
	}
	
	private MetadataAssociationsView getView() {
		if ( view == null ) {
			this.view = MetadataAssociationsView.newInstance( getModel() );
		}
		return view;
	}
	
	
}
