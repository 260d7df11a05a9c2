/*
 * Shows a URL selector inside an auto-hiding modal dialog box, either to pick one destination node
 * or to pick source leaves filtered by object-type constraints. Each show method stores the
 * caller's listener, builds a ClcUrlSelectorImplObject wired to the private inner listener, and
 * passes it to showSelector, which sizes, centres and displays it. When the selector reports a
 * choice or a cancel, the inner listener hides the dialog first and then forwards to the stored
 * listener. Because that listener lives in a field, a later show call replaces the listener that a
 * pending selection will reach.
 */
package com.zalvevio.client.thin.gui.dialogs.clcurl;

import com.zalvevio.client.thin.gui.selectors.clcurl.ClcUrlSelectionListener;
import com.zalvevio.client.thin.gui.selectors.clcurl.TreeSelectionAcceptor;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.ClcUrlSelectorImpl;
import com.zalvevio.client.thin.gui.selectors.clcurl.impl.ClcUrlSelectorImplObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DialogBox;

import java.util.ArrayList;
import java.util.List;

public class ClcUrlSelectorDialog extends DialogBox {
	
	/**
	 * Handed to every selector this dialog builds, so the dialog hides itself before the caller
	 * hears the result.
	 */
	private ClcUrlSelectionListener innerListener = new ClcUrlSelectionListener() {
		
		@Override
		public void elementsSelected(List<ClcUrlParameter> clcUrlParameters) {
			hide();
			// A null outer listener is allowed; the dialog is then just dismissed.
			if(outerListener != null) {
				outerListener.elementsSelected(clcUrlParameters);
			}
			
		}
		
		@Override
		public void cancelSelected() {
			hide();
			if(outerListener != null) {
				outerListener.cancelSelected();
			}
			
		}
	};
	
	private ClcUrlSelectionListener outerListener;
	
	public ClcUrlSelectorDialog() {
		super(true,true); //auto-hide, modal
		outerListener = null;
	}
	
	public void showUrlSelectorObjectDestination(ClcUrlParameter url,ClcUrlSelectionListener listener) {
		outerListener = listener;
		
		List<ClcUrlParameter> parameters = new ArrayList<ClcUrlParameter>();
		// A null url gives an empty preselection list instead of a list holding null.
		if(url != null) {
			parameters.add(url);
		}
		
		ClcUrlSelectorImpl sw = null;
		sw = 
			new ClcUrlSelectorImplObject(innerListener, 
					TreeSelectionAcceptor.ONLY_NODES, 
					parameters, //Destination url is preselected		
					null, //constraints
					1,
					false);
		
		showSelector(sw,htmlText);
	}
	
	/**
	 * Wraps a single class name into a constraint set; with a null name no constraint is added,
	 * and the empty set is still passed on.
	 */
	public void showUrlSelectorObjectSource(List<ClcUrlParameter> urls, String objectToLoadClass,ClcUrlSelectionListener listener) {
		ClcObjectTypeConstraints ctc = new ClcObjectTypeConstraints();
		if(objectToLoadClass != null) {
			ClcObjectTypeConstraint c = new ClcObjectTypeConstraint();
			ctc.getObjectTypeConstraints().add(c);
			c.setAllowedObjectClassName(objectToLoadClass);
		}
		showUrlSelectorObjectSource(urls, ctc, listener);
		
	}
	
	/**
	 * Unlike the destination mode, the urls list is passed through as given, without a null check.
	 */
	public void showUrlSelectorObjectSource(List<ClcUrlParameter> urls, ClcObjectTypeConstraints constraints, ClcUrlSelectionListener listener) {
		outerListener = listener;
		
		ClcUrlSelectorImpl sw = null;
		sw = new ClcUrlSelectorImplObject(innerListener, 
				TreeSelectionAcceptor.ONLY_LEAVES, 
				urls, 
				constraints, 
				0, 
				false);
		
		
		showSelector(sw,htmlText);
		
	}

	private void showSelector(ClcUrlSelectorImpl sw,String text) {
		// Height is 60% of the browser client area at show time, so a 1000px window gives 600; the
		// width is fixed at 750.
		sw.setHeight((int)(Window.getClientHeight()*0.6));
		sw.setWidth(750);
		setWidget(sw.getUi());
		center();
		setHTML(text);
		show();
	}
	
	/**
	 * Caption that showSelector puts in the dialog header for both modes; it is built once when
	 * the class loads.
	 */
	private static final String htmlText;
	static{
		//decode the obfuscated caption text
		char[] chars = "".toCharArray();
		for(int j=0;j<chars.length;j++){chars[j] ^= (char)(((j%5==0)?103:((j%5==1)?54:((j%5==2)?98:((j%5==3)?70:9)))));}
		htmlText = new String(chars).intern();
	}
}
