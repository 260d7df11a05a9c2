/*
 * Shows a model as a vertical Swing panel, with a status label while loading or after a failure,
 * and otherwise one child view per association in model order. Each model change event causes a
 * full rebuild through Edt.execute, and newInstance builds the panel once right away.
 */
package com.zalvevio.plugins.editors.structural.metadata;

import com.zalvevio.api.base.algorithm.Edt;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class MetadataAssociationsView {

	static MetadataAssociationsView newInstance(MetadataAssociationsModel model) {
		MetadataAssociationsView out = new MetadataAssociationsView( model );
		out.initEventHandling();
		return out;		
	}
	
	private final MetadataAssociationsModel model;
	private final JPanel panel;
	
	private MetadataAssociationsView(MetadataAssociationsModel model) {
		this.model = model;
		this.panel = new JPanel();
		BoxLayout layout = new BoxLayout( panel , BoxLayout.PAGE_AXIS  );
		this.panel.setLayout( layout   );
	}
	
	private void initEventHandling() {		
		model.addChangeListener( new ChangeListener() {			
			@Override
			public void stateChanged(ChangeEvent e) {
				// The model fires on whatever thread changed it, so the rebuild is passed to
				// Edt.execute instead of running on that thread.
				Edt.execute( ()->MetadataAssociationsView.this.refresh() );
			}
		});
		refresh();
	}
	
	private void refresh() {
		// Everything is removed and rebuilt from the current status; revalidate and repaint are
		// needed because the component set changed after layout.
		panel.removeAll();
		switch ( model.status()  ) {
			case REFRESHING:
				panel.add( new JLabel( "Accessing metadata..." ) );
				break;				
			case REFRESH_SUCCEEDED:
				List<MetadataAssociationModel> children = model.children();
				for ( MetadataAssociationModel child : children ) {					
					panel.add( MetadataAssociationView.newInstance( child , panel ).asComponent()   );					
				}
				break;				
			case REFRESH_FAILED:
				panel.add( new JLabel( "Failed to access metadata" ) );
				break;				
		}		
		panel.revalidate();
		panel.repaint();
	}
	
	JPanel asComponent() {
		return panel;
	}
		
}
