package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelExpandedEvent;
import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class EditorPaletteManagerFactoryImpl extends AbstractEditor.PaletteManagerFactory {
	private final static Dimension DETACHED_SIDE_PANEL_MINIMUM_SIZE = new Dimension(300, 100);

	@Override
	public AbstractEditor.PaletteManager createManager(final AbstractEditor editor) {
		// Adapter given to the handler: it registers containers with the main frame and supplies
		// the editor's frame as the parent window.
		PaletteWindowManager windowManager = new PaletteWindowManager() {
			@Override
			public void registerTopLevelContainer(JComponent container) {
				JFrame mof = editor.getContext().getFrame();
				if (mof instanceof MainFrame) ((MainFrame)mof).registerCurrentObjectsContainer(container, editor);
			}
			@Override
			public Window getParentWindow() {
				return editor.getContext().getFrame(editor);
			}
		};

		// The name is the editor's side title plus " Settings", e.g. a title of "Table" gives
		// "Table Settings".
		String paletteHandlerName = editor.getSideTitle() + " Settings";
		PaletteHandler mainHandler = PaletteHandler.createPaletteHandler(SidePanelPaletteType.create(editor), 
				paletteHandlerName, windowManager);

		JFrame mof = editor.getContext().getFrame();
		// Only a MainFrame gets this registration; other frame types are skipped.
		if (mof instanceof MainFrame) ((MainFrame)mof).registerCurrentObjectsContainer(mainHandler.getComponent(), editor);

		mainHandler.setDetachedMinimumSize(DETACHED_SIDE_PANEL_MINIMUM_SIZE);


		CurrentEditorListener currentEditorListener = new CurrentEditorListener(mainHandler, editor);

		editor.getContext().addEditorListener(currentEditorListener);
		mainHandler.setShowingDetached(false);	// Will be set when the context fires currentEditor()
		

		return new AbstractEditor.PaletteManager() {

			// Maps each editor-level listener to the handler-level wrapper made for it, so the
			// removal method can find the wrapper again.
			private final Map<AbstractEditor.PaletteManagerHasDetachedPalettesListener, PaletteHandler.HasDetachedPalettesListener> editorHasDetachedListenerToPaletteHandlers = new ConcurrentHashMap<AbstractEditor.PaletteManagerHasDetachedPalettesListener, PaletteHandler.HasDetachedPalettesListener>();

			public void cleanup() {
				mainHandler.cleanup();
				// Removing the listener stops the context from toggling this handler's detached
				// state after cleanup.
				editor.getContext().removeEditorListener(currentEditorListener);
			}

			public void parentWindowChanged(Window editor) {
				// The Window argument is not used; the handler is given the window manager created
				// above instead.
				mainHandler.parentWindowChanged((PaletteWindowManager)windowManager);
			}

			public void revalidate() {				
				mainHandler.revalidate();
			}

			public void addSidePanelView(SidePanelView view) {
				// A single view becomes a one-element group with no selected palette.
				addSidePanelViews(CreateList.of(view), null);
			}

			public void makeSidePanelViewVisible(String id) {
				Palette palette = mainHandler.findPaletteById(id);
				if (palette != null) {
					palette.makeVisible();
				}
			}

			public void addSidePanelViews(List<SidePanelView> views,
					SidePanelView selected) {
				// All views go into one new group, and the group is added to the handler only
				// after every palette has been created.
				PaletteGroup group = mainHandler.createPaletteGroup();
				for(final SidePanelView view : views) {
					final Palette palette = mainHandler.createPalette(view.getModel().getId(), view.getModel().getTitle(), view.getComponent(), view.getKeyboardFocusMode());
					group.add(palette);

					// With selected null, no palette is marked selected, since equals(null) is
					// false.
					if(view.equals(selected)) {
						group.setSelected(palette);
					}

					final SidePanelModel model = view.getModel();
					// The initial state is copied before the palette-to-model listener is
					// attached, so this call does not write back to the model.
					palette.setExpanded(model.getExpanded());
					// Keeps the palette in step with the model. Palette.setExpanded ignores
					// unchanged values, which stops this listener and the one below from echoing
					// each other.
					model.addSidePanelListener(new SidePanelListener() {
						
						public void modelChanged(SidePanelModel changedModel, SidePanelEvent event) {
							if(event instanceof SidePanelExpandedEvent) {
								palette.setExpanded(model.getExpanded());
							}
						}
					});


					// Keeps the model in step with the palette; e.g. collapsing it in the UI sets
					// the model's expanded flag to false.
					palette.addExpansionListener(new Palette.ExpansionListener() {
						
						@Override
						public void expansionChanged(Palette changedPalette) {
							model.setExpanded(changedPalette.isExpanded());
						}
					});
				}
				mainHandler.addPaletteGroup(group);
			}
			
			public Component getComponent() {
				return mainHandler.getComponent();
			}

			public State save() {
				return mainHandler.save();
			}


			public void load(State state) {
				mainHandler.load(state);
			}

			public void reattachAllDetachedPalettes() {
				mainHandler.gatherPalettes();
			}

			public boolean hasDetachedPalettes() {
				return mainHandler.hasDetachedPalettes();
			}

			public void addHasDetachedPalettesListener(AbstractEditor.PaletteManagerHasDetachedPalettesListener l) {
				// The map holds one wrapper per listener, so adding the same listener a second
				// time throws.
				if (editorHasDetachedListenerToPaletteHandlers.containsKey(l))	throw new IllegalArgumentException("A PaletteManagerHasDetachedPalettesListener can not be added twice");
				PaletteHandler.HasDetachedPalettesListener ll = new PaletteHandler.HasDetachedPalettesListener() {
					@Override
					public void hasDetachedPalettesChanged(boolean hasDetached) {
						l.hasDetachedPalettesChanged(hasDetached);
					}
				};
				editorHasDetachedListenerToPaletteHandlers.put(l, ll);
				mainHandler.addHasDetachedPalettesListener(ll);
			}

			public void removeHasDetachedPalettesListener(AbstractEditor.PaletteManagerHasDetachedPalettesListener l) {
				// For a listener that was never added, remove returns null and nothing is passed
				// on to the handler.
				PaletteHandler.HasDetachedPalettesListener ll = editorHasDetachedListenerToPaletteHandlers.remove(l);
				if (ll != null)	mainHandler.removeHasDetachedPalettesListener(ll);
			}
			
		};
	}

	private final class CurrentEditorListener implements EditorListener {
		private final PaletteHandler handler;
		private final AbstractEditor editor;

		private CurrentEditorListener(PaletteHandler handler, AbstractEditor editor) {
			this.handler = handler;
			this.editor = editor;
		}

		public void currentObjectTypes(Class<?>[] objects) {
			// ignore
		}
		public void currentObject(ClcObject[] objects) {
			// ignore
		}
		@Override
		public void currentEditor(Editor his) {
			// Detached palettes show only when the current editor is this one, compared by
			// identity; switching to another editor hides them.
			handler.setShowingDetached(editor == his);
		}
	}
}
