/*
 * Shows a single object as read-only monospaced text, next to a layout side panel that drives the
 * font and a Find side panel that searches the text without regard to case, wrapping around the
 * ends. The order of setup matters: initEditorInstance stores the object and builds both side
 * panels, then createModelView builds the text area from that object. The font listener, the
 * search code, printing and PDF export all read the textArea field, so they need the view to
 * exist. State saving covers only the layout model, and printing and PDF export render whatever
 * text the area currently holds.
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
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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

public class ClcTextEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor
{
	protected JTextArea textArea;
	private ClcObject editedObject;
	/**
	 * Only this font's name is used, when the layout is reset to defaults; createModelView builds
	 * its own equal font.
	 */
	private final Font monoFont = new Font( "Monospaced", Font.PLAIN, 12 );
	private TextLayoutModel layoutModel;
	private TextLayoutView layoutView;
	private SearchPanelView searchView;
	

	public ClcTextEditor() {}

	/**
	 * True only when exactly one class is given and it is ClcStringable or a subtype of it; null,
	 * an empty array or two classes all give false.
	 */
	public boolean canEdit(Class<?>[] clazz)
	{
		if (clazz == null || clazz.length != 1)
			return false;
		if (!ClcStringable.class.isAssignableFrom(clazz[0]))
			return false;
		return true;
	}

	public boolean isDefaultEditor()
	{
		return false;
	}

	@Override
	protected void doPopup(MouseEvent e) {
	    super.doPopup(e);
        // The superclass handles the event first, then the context popup opens at the mouse
        // position, relative to the component that fired the event.
        getContextGroup().getPopup().show( (Component)e.getSource(), e.getX(), e.getY() );
	}
	
	protected JComponent createModelView()
	{		
	    textArea = createTextArea();
		textArea.setFont(new Font( "Monospaced", Font.PLAIN, 12 ));
		textArea.setBackground(Color.WHITE);
		// Users can view and select the text but cannot change it.
		textArea.setEditable( false );
		JScrollPane sp = new JScrollPane( textArea );
		FocusAdapter l = new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				// we don't want delete action to work when the text area has focus
				getManager().getActionManager().getDeleteAction().setEnabled(false);
			}
		};
		textArea.addFocusListener(l);
		textArea.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{				
				super.mouseReleased( e );
				// Refreshing after each mouse release keeps Copy in step with selections made by
				// dragging.
				updateCopyPasteState();
			}
		});
		textArea.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{

				super.keyReleased( e );
				// Same refresh after keys, so selections made with shift and the arrow keys also
				// enable Copy.
				updateCopyPasteState();
			}
		});
		// Puts the caret at the start, so the view opens at the top of the text.
		textArea.setCaretPosition( 0 );
		return sp;
	}

	/**
	 * Needs editedObject set by initEditorInstance: a ClcStringable gives its asString text, any
	 * other object its toString text, and a null object would throw here.
	 */
	protected JTextArea createTextArea()
    {
	    if (editedObject instanceof ClcStringable)
	    {
	        return new JTextAreaNotPasteable(((ClcStringable)editedObject).asString());
	    }
        String text = editedObject.toString();
        return new JTextAreaNotPasteable(text);
    }

    public String getSideTitle()
	{
		return "Text";
	}

	public String getName() {
		
		return "Text Contents";
	}
	
	public ClcIcon getMenuIcon() {

		return new DefaultClcIcon("editors/text_document");
	}

	protected void setEditorStateToDefault() {
		super.setEditorStateToDefault();
		// Skipped before initEditorInstance has made the model; otherwise the factory settings are
		// restored and then overridden with the monospaced font name, no bold and an expanded
		// panel.
		if (layoutModel != null)
		{
			layoutModel.setToFactory();
			layoutModel.setFontName(monoFont.getName());
			layoutModel.setBold(false);
			layoutModel.setExpanded(true);
		}
	}

	/**
	 * Only the layout settings are saved and restored; both methods need initEditorInstance to
	 * have created layoutModel.
	 */
	protected State getEditorState()
	{
		return layoutModel.save();
	}

	protected void setEditorState(State state)
	{
		layoutModel.load(state);
	}

	public void initEditorInstance( WorkbenchManager manager, ClcObject[] objects, Workspace workspace ) {
		super.initEditorInstance( manager, objects, workspace );
		// Only the first object is kept, which matches canEdit accepting exactly one class.
		editedObject = objects[0];
		layoutModel = new TextLayoutModel();
		layoutView = new TextLayoutView(layoutModel);
		layoutModel.addSidePanelListener(new SidePanelListener() {
			public void modelChanged(SidePanelModel model, SidePanelEvent event) {
				// The font change is deferred to the Swing event thread; the new font is the
				// model's font derived with the model's size value.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textArea.setFont(layoutModel.getFont().deriveFont(layoutModel.getFontSize()));
					}
				});
			}
		}, true);
		addSidePanelView( layoutView );
		// The Find panel keeps no settings: loading ignores the state and saving returns an empty
		// State.
		SidePanelModel m = new SidePanelModel("Find") {
			
			@Override
			protected void loadModel(State state) {				
			}
			
			@Override
			protected State saveModel() {
				return new State();
			}
			
			@Override
			public String getId() {
				return "textsearch";
			}
		};
		m.setExpanded(true);
		searchView = new SearchPanelView(m);
		addSidePanelView(searchView);
	}

	public Serializable getStorageKey()
	{
		return this.getClassKey();
	}

	public ClcObject[] getEditingObjects( boolean deep )
	{
		return new ClcObject[]{editedObject};
	}
	
	private class SearchPanelView extends SidePanelView
	{

		private static final long serialVersionUID = 973817803405029723L;
		StandardLayout layout;
		JTextField searchField = new JTextField();
		JButton previousButton = new JButton("Previous");
		JButton nextButton = new JButton("Next");
		
		public SearchPanelView(SidePanelModel model) {
			super(model);
		}

		@Override
		public JComponent getComponent() {
			// The components are built on the first call only; later calls return the same layout
			// with its listeners already attached.
			if (layout == null) {
				layout = new StandardLayout();
				searchField.setColumns(15);
				layout.addComp(searchField);
				searchField.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						searchField.selectAll();
					}
				});
				// Searching forward from the selection end skips the match that is currently
				// selected; Enter in the field and Next share this listener.
				final ActionListener searchForwardListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						int start = textArea.getSelectionEnd();
						search(start, true);
					}
				};
				searchField.addActionListener(searchForwardListener);
				nextButton.addActionListener(searchForwardListener);
				previousButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Searching backward from the selection start only looks at text before
						// the current match.
						int start = textArea.getSelectionStart();
						search(start, false);
					}
				});
				// On Mac, Ctrl or Command with F or G in the field searches forward, with a null
				// event that the listener never reads; elsewhere N and P act as button mnemonics.
				if (Platform.isMacOSX()) {
					searchField.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e)
						{
							if ((e.getKeyCode() == KeyEvent.VK_F || e.getKeyCode() == KeyEvent.VK_G) && 
									Platform.isControlOrCommandDown(e)) {
								searchForwardListener.actionPerformed(null);
							}
						}
					});
				} else {
					nextButton.setMnemonic('N');
					previousButton.setMnemonic('P');
				}
				// Next takes Previous's size so the two match, and neither button takes focus, so
				// typing stays in the search field.
				nextButton.setPreferredSize(previousButton.getPreferredSize());
				nextButton.setFocusable(false);
				previousButton.setFocusable(false);
				layout.addComps(previousButton, nextButton);
				
			}
			return layout;
		}

		public void updateUI(SidePanelModel model) {
			
		}
		
		/**
		 * Both texts are upper-cased, so "BC" finds "bc". For "abcabc" with "bc" and start 3, the
		 * match is at 4 and 4..6 is selected; from start 6 nothing follows, so the search wraps to
		 * 1 and the field turns yellow. With an empty search text, indexOf returns start itself
		 * and selects nothing.
		 */
		public void search(int start, boolean forward) {
			searchField.selectAll();
			searchField.getCaret().setSelectionVisible(true);
			String text = textArea.getText().toUpperCase();
			String searchText = searchField.getText().toUpperCase();
			int result = 0;
			if (forward) {
				result = text.indexOf(searchText, start);
				if (result != -1) {
					highlightMatch(searchText, result, false);
					return;
				} else {
					// Wrapping is tried only when start > 0, because a search from 0 has already
					// covered the whole text.
					if (start > 0) {
						//start at top of textArea
						result = text.indexOf(searchText);
						if (result != -1) {
							highlightMatch(searchText, result, true);
							return;
						}
					}
				}
			} else {
				// A match must end at or before start; for "abcabc" with start 4, the substring
				// "ABCA" gives a match at 1.
				result = text.substring(0, start).lastIndexOf(searchText);
				if (result != -1) {
					highlightMatch(searchText, result, false);
					return;
				} else {
					if (start > 0) {
						result = text.lastIndexOf(searchText);
						if (result != -1) {
							highlightMatch(searchText, result, true);
							return;
						}
					}
				}
			}
			// Red means neither pass found the text.
			searchField.setBackground(Color.RED);
		}

		/**
		 * Selects result up to result plus the search length; a yellow field marks a match found
		 * only by wrapping, and white a direct one.
		 */
		private void highlightMatch(String searchText, int result, boolean fromTop) {
			if (fromTop) {
				searchField.setBackground(Color.YELLOW);
			} else {
				searchField.setBackground(Color.WHITE);
			}
			textArea.setSelectionStart(result);
			textArea.setSelectionEnd(result + searchText.length());
			textArea.getCaret().setSelectionVisible(true);
		}
		
	}

	public String toString()
	{
		return getName();
	}

	public JTextArea getTextArea()
	{
		return textArea;
	}
	
	/**
	 * Copy is enabled only for a non-empty selection; Paste stays disabled either way, since the
	 * area never accepts pasted text.
	 */
	private void updateCopyPasteState()
	{
		if (textArea.getSelectedText() != null && textArea.getSelectedText().length() > 0)
		{
			getManager().getActionManager().getCopyAction().setEnabled(true);
			getManager().getActionManager().getPasteAction().setEnabled(false);
		}
		else
		{
			getManager().getActionManager().getCopyAction().setEnabled(false);
			getManager().getActionManager().getPasteAction().setEnabled(false);
		}
		
	}

    public void doPrint()
    {
    	// Confirm prints and Preview previews, each with a new TextPrinter built from the text
    	// area's current contents.
    	new PrintDialog( getManager().getCurrentMainFrame(),
    					new PrintSetting[]{PrintSetting.VIEW, PrintSetting.CANVAS},
    					getManager(), "Print", "PrintGraphics", 1)
    	{
    		private static final long serialVersionUID = 1L;

    		private TextPrinter createPrinter()
    		{
    			return new TextPrinter(textArea.getText(), getManager());
    		}
    		
        	protected void confirmPressed()
        	{
        		super.confirmPressed();
        		createPrinter().print();
        	}
        	
        	public void previewPressed()
        	{
        		super.previewPressed();
    			createPrinter().preview();    			    	    	        		
        	}
    	}.setVisible(true);    	
    }
    
	public void toPDF(File file, PrintSetting printSetting,
			TextObservable progress, Activity activity) throws IOException {
		
		// The PDF is built from the text area's current text.
		new TextPrinter(textArea.getText(), getManager()).toPdf(file, progress, activity);
		
	}

	public double getVersion() {
		return 1.0;
	}

	/**
	 * Also returned by getStorageKey, so every instance of this editor stores its state under this
	 * same key.
	 */
	public String getClassKey() {
		return "com.zalvevio.plugins.editors.CLCTextEditor";
	}

	public String getClcHelpId() {
		return "clctext_editor";
	}

    public int getPreferredLocation()
    {
        return 20;
    }	

}
