/*
 * Displays the string form of one ClcStringable object read-only in a monospaced text area, with
 * two side panels. One is a text layout panel whose font settings are applied to the area; the
 * other is a find panel for case-insensitive search with wrap-around. initEditorInstance must run
 * before createModelView, because the text area is built from the object it stores and the layout
 * model it creates. Copy and paste actions follow the selection on mouse and key release. Printing
 * and PDF export both render the current text through TextPrinter.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.TextPrinter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcStringable;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.JTextAreaNotPasteable;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ClcTextEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor{
	protected JTextArea textArea;
	private ClcObject editingObject;
	private final Font font = new Font("Monospaced",Font.PLAIN, 12);
	private TextLayoutModel textModel;
	private TextLayoutView textView;
	private FindSidePanelView findSidePanelView;
	
	public ClcTextEditor() {
	}
	
	/**
	 * Admits exactly one class, which must be ClcStringable or a subtype.
	 */
	public boolean canEdit(Class<?>[] classes) {
    	if(classes == null)
    		return false;
    	if(classes.length != 1)
    		return false;
    	if(!ClcStringable.class.isAssignableFrom(classes[0]))
    		return false;
    	return true;
    }
	    
	public boolean isDefaultEditor() {
		return false;
	}

	/**
	 * The popup is shown at the click point, relative to the component that raised the event.
	 */
	protected void doPopup(MouseEvent e){
		super.doPopup(e);		
		this.getContextGroup().getPopup().show((Component)e.getSource(), e.getX(), e.getY());	   

	}

protected JComponent createModelView() {
		
		textArea = createTextArea();
		textArea.setFont(new java.awt.Font("Monospaced",Font.PLAIN,12));
		textArea.setBackground(Color.WHITE);
		textArea.setEditable(false );
		JScrollPane scrollPane = new JScrollPane(textArea);
		
		// Gaining focus disables the global delete action, as the area was made non-editable
		// above.
		FocusListener focusAdapter = new FocusAdapter(){
			public void focusGained(FocusEvent e) {
				getManager().getActionManager().getDeleteAction().setEnabled(false);
			}
		};
		textArea.addFocusListener(focusAdapter);
		// Copy and paste states are refreshed after each mouse or key release, the points where
		// the selection may have changed.
		textArea.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				setCutPasteEnabledness();
			}
			
		});
		
		textArea.addKeyListener(new KeyAdapter(){

			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				setCutPasteEnabledness();
			}	
		});
		
		// The caret starts at 0 so the view opens at the top of the text.
		textArea.setCaretPosition(0);
		return scrollPane;
	}
	
	
	protected JTextArea createTextArea() {
		// Uses asString for ClcStringable objects and falls back to toString otherwise;
		// editingObject is set by initEditorInstance.
		if(editingObject instanceof ClcStringable){
			return new JTextAreaNotPasteable(((ClcStringable) editingObject).asString());
		}else{
			String string = editingObject.toString();
			return new JTextAreaNotPasteable(string);
		}
	}

	public String getSideTitle()
    {
		return "Text";
    }
   
    public String getName()
    {
        return "Text Contents";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/text_document");
    }
    
	/**
	 * Resets the layout model to factory values, then forces monospaced, not bold and expanded.
	 * The null check lets this run before initEditorInstance, unlike getEditorState and
	 * setEditorState, which need textModel set.
	 */
	protected void setEditorStateToDefault() {
		super.setEditorStateToDefault();
		if (textModel != null) {
			textModel.setToFactory();
			textModel.setFontName(font.getName());
			textModel.setBold(false);
			textModel.setExpanded(true);
		}
	}

	protected State getEditorState() {
		return textModel.save();
	}

	protected void setEditorState(State state) {
		textModel.load(state);
	}

	public void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws) {
		super.initEditorInstance(manager, models, ws);
        editingObject = models[0];
        
		textModel = new TextLayoutModel();
		textView = new TextLayoutView(textModel);
		// Font changes from the layout panel are applied on the event thread, using the model's
		// font resized to its chosen size; textArea must exist by the time this runs.
		textModel.addSidePanelListener(new SidePanelListener(){
			public void modelChanged(SidePanelModel model, SidePanelEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textArea.setFont(textModel.getFont().deriveFont( textModel.getFontSize() ));
					}
				});
			}
		}, true);
		addSidePanelView(textView);
		
		
		
		// The find panel keeps no state: loading ignores the state and saving returns an empty
		// State, so search text is not restored.
		SidePanelModel findSidePanelModel = new SidePanelModel("Find"){
			@Override
			public String getId() {				
				return "textsearch";
			}

			protected void loadModel(State state) {				
			}

			protected State saveModel() {
				return new State();
			}			
		};		
		findSidePanelModel.setExpanded(true);
		findSidePanelView = new FindSidePanelView(findSidePanelModel);
		addSidePanelView(findSidePanelView);
		
	}
    
	public Serializable getUserStateKey(){return getClassKey();}
	
    public ClcObject[] getEditingObjects(boolean isDragging) {
        return new ClcObject[] {editingObject};
    }
    
    public String toString() {
        return getName();
    }
    public JTextArea getTextArea() {
		return textArea;
	}
    private void setCutPasteEnabledness() {
    	// Copy is enabled only for a non-empty selection; paste stays disabled in both branches,
    	// as the area is read-only.
    	if (textArea.getSelectedText() != null && textArea.getSelectedText().length() > 0 ) {
			getManager().getActionManager().getCopyAction().setEnabled(true);
			getManager().getActionManager().getPasteAction().setEnabled(false);
		}else{
			getManager().getActionManager().getCopyAction().setEnabled(false);
			getManager().getActionManager().getPasteAction().setEnabled(false);
		}    	
	}
    
   public void doPrint(){
   		int options = 1;
		// Confirm and preview each build a fresh TextPrinter from the area's text at the moment
		// the button is pressed.
		PrintDialog pDialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[]{PrintSetting.VIEW, PrintSetting.CANVAS},getManager(),"Print","PrintGraphics",options){
			private static final long serialVersionUID = 1L;
						
			private TextPrinter getPrinter() {
				TextPrinter textPrinter = new TextPrinter(textArea.getText(), getManager());
				return textPrinter;
			}
			
			protected void confirmPressed() {
				super.confirmPressed();	
				
				TextPrinter printer = getPrinter();

				printer.print();
			}

			public void previewPressed() {
				super.previewPressed();				
							
				TextPrinter printer = getPrinter();
				printer.preview();
			}
		};
		pDialog.setVisible(true);	
	}

	/**
	 * Export uses the same TextPrinter as printing, writing the area's current text to the file
	 * and reporting through the given observable and activity.
	 */
	public void toPDF(File outputFile, PrintSetting exportSetting, TextObservable textObservable, Activity progressMeasurer)throws IOException {
		TextPrinter printer = new TextPrinter(textArea.getText(), getManager());
		printer.toPdf(outputFile, textObservable, progressMeasurer);		
	}	
	
    public double getVersion() {
        return 1.0;
    }

	public String getClassKey() {
		return "com.zalvevio.plugins.editors.CLCTextEditor";
	}

	public String getClcHelpId() {
		return "clctext_editor";
	}
	
   
	/**
	 * Builds its controls on the first getComponent call and reuses that layout afterwards;
	 * searches read and select within the outer editor's textArea.
	 */
	private class FindSidePanelView extends SidePanelView{
    	private static final long serialVersionUID = 973817803405029723L;

		StandardLayout layout;
		
    	JTextField searchField = new JTextField();
    	JButton prevBut = new JButton("Previous"); 
    	/**
    	 * Next reports the Previous button's preferred size, so both buttons are the same width.
    	 */
    	JButton nexBut = new JButton("Next"){
			private static final long serialVersionUID = 1L;

		@Override
			public Dimension getPreferredSize() {
				return prevBut.getPreferredSize();
			}
    	};
    	
    	public FindSidePanelView(SidePanelModel model){
    		super(model);
    	}
    	
    	public JComponent getComponent() {
    		
			if(layout == null){
				layout = new StandardLayout();
				searchField.setColumns( 15 );
				layout.addComp( searchField);
				
				searchField.addFocusListener( new FocusAdapter(){
					public void focusGained(FocusEvent e) {
						searchField.selectAll();						
					}
				});
				
				// Enter in the field and the Next button share this listener. They search forward
				// from the end of the current selection, so a repeated search moves past the
				// current hit.
				ActionListener searchForwardListener = new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						int end = textArea.getSelectionEnd();
						FindSidePanelView.this.search(end,true);
					}				
				};
				searchField.addActionListener( searchForwardListener);
				nexBut.addActionListener( searchForwardListener );
				
				// Previous searches backward from the selection start, so the current hit is
				// excluded.
				prevBut.addActionListener( new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						int start = textArea.getSelectionStart();
						FindSidePanelView.this.search(start, false);
					}
				});
				
				// On macOS, Ctrl or Command with F or G in the field repeats the forward search;
				// the null event is harmless because the listener ignores it. On other platforms
				// the buttons get N and P mnemonics.
				if(Platform.isMacOSX()){
					searchField.addKeyListener( new KeyAdapter(){

						@Override
						public void keyPressed(KeyEvent e) {
							if((e.getKeyCode() == KeyEvent.VK_F || e.getKeyCode() == KeyEvent.VK_G) && Platform.isControlOrCommandDown( e ) ){
								searchForwardListener.actionPerformed( null );
							}
						}						
					});
				}else{
					nexBut.setMnemonic( 'N' );
					prevBut.setMnemonic( 'P' );
				}
				// Non-focusable buttons leave keyboard focus in the search field after a click.
				nexBut.setFocusable( false );
				prevBut.setFocusable( false );

				layout.addComps(prevBut,nexBut);
			}
			return layout;
		}
    	public void updateUI(SidePanelModel model) {
			
		}
    	
    	/**
    	 * Both strings are upper-cased so matching ignores case. The indices found in these copies
    	 * are applied to textArea, which assumes upper-casing keeps the text length. The field
    	 * background shows the outcome: white for a direct hit, yellow after wrapping, red for no
    	 * match.
    	 */
    	public void search(int startIndex, boolean isForward){
    		searchField.selectAll();
    		searchField.getCaret().setSelectionVisible( true );
    		String allText = textArea.getText().toUpperCase();
    		String text = searchField.getText().toUpperCase();
    		if(isForward){
    			// For text abcabc, query bc and selection end 5, nothing is found from 5; since 5
    			// > 0, the search wraps and selects index 1 in yellow. From index 0 no wrap is
    			// tried, because the first pass already covered the whole text.
    			int indexOf = allText.indexOf(text,startIndex);
    			if(indexOf != -1){
    				setSel( text, indexOf ,false);
    				return;
    			}else{
    				if(startIndex > 0){
    					int newIndexOf = allText.indexOf( text);
    					if(newIndexOf != -1){
    						setSel( text, newIndexOf,true );
    						return;
    					}
    				}
    			}
    		}else{
    			// Only matches ending at or before startIndex are seen. For abcabc, query bc and
    			// start 4, the prefix abca yields 1. From start 1 the prefix a has no match, so
    			// the search wraps to the last match at 4.
    			int indexOf = allText.substring( 0,startIndex).lastIndexOf(text );
    			if(indexOf != -1){
    				setSel( text, indexOf ,false);
    				return;
    			}else{
    				if(startIndex > 0){
    					int newIndexOf = allText.lastIndexOf( text);
    					if(newIndexOf != -1){
    						setSel( text, newIndexOf ,true);
    						return;
    					}
    				}
    			}    			
    		}
    		// Reached only when neither the direct pass nor the wrapped pass found a match.
    		searchField.setBackground( Color.RED );
    		
    		
    	}
    	
    	/**
    	 * Selects the half-open range from indexOf to indexOf + text.length() and forces the
    	 * selection visible, even when the text area lacks focus.
    	 */
    	private void setSel(String text, int indexOf, boolean isWrapped) {
    		if(isWrapped)
    			searchField.setBackground( Color.YELLOW );
    		else
    			searchField.setBackground( Color.WHITE );
    			
    		textArea.setSelectionStart( indexOf );
			textArea.setSelectionEnd( indexOf + text.length() );
			textArea.getCaret().setSelectionVisible( true );   		
				
			
		}
    }

	@Override
	public int getPreferredLocation() {
		return 20;
	}
	
}
