/*
 * Builds, for each editor, a palette manager that hands its side panel work to a single
 * PaletteHandler. createManager makes a window manager for registering containers and finding the
 * parent window, creates the handler, and adds an editor listener so that detached palettes show
 * only while this editor is current. The returned manager turns side panel views into palettes
 * inside groups. It keeps each palette's expanded flag in step with either the view or its model.
 * Its cleanup removes the handler's resources and the editor listener.
 */
package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.framework.sidepanel.SidePanelViewOwningExpansion;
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

/**
 * This class is responsible for implementing the editor PaletteManager using the PaletteHandler.
 * 
 * If you need to build up your palettes in other ways, we recommend working with the PaletteHandler.
 */
public class EditorPaletteManagerFactoryImpl extends AbstractEditor.PaletteManagerFactory {
    /**
     * Minimum size of the side panel when a palette is detached.
     */
    private static final Dimension DETACHED_SIDE_PANEL_MINIMUM_SIZE = new Dimension(300, 100);

    /**
     * Shows the detached palettes only while the owning editor is the current editor.
     */
    private final class CurrentEditorListener implements EditorListener {
        private final PaletteHandler handler;
        private final AbstractEditor editor;

        private CurrentEditorListener(PaletteHandler handler, AbstractEditor editor) {
            this.handler = handler;
            this.editor = editor;
        }

        /**
         * Object type changes are ignored here; only the current editor decides whether detached
         * palettes are shown.
         */
        public void currentObjectTypes(Class<?>[] currentObjectTypes) {
        }

        /**
         * Selected objects are also ignored, for the same reason.
         */
        public void currentObject(ClcObject[] objs) {
        }

        @Override
        public void currentEditor(Editor currentEditor) {
            // True only when the newly current editor is the one this manager was built for, so
            // switching to another editor hides these detached palettes.
            handler.setShowingDetached(this.editor == currentEditor);
        }
    }

    public AbstractEditor.PaletteManager createManager(final AbstractEditor editor) {
        // Both callbacks read the frame from the editor context on each call instead of keeping
        // it.
        final PaletteWindowManager windowManager = new PaletteWindowManager() {
            @Override
            public void registerTopLevelContainer(JComponent c) {
                JFrame mainFrame = editor.getContext().getFrame();
                // Registration happens only when the context frame is a MainFrame; any other frame
                // leaves the container unregistered.
                if (mainFrame instanceof MainFrame) {
                    ((MainFrame) mainFrame).registerCurrentObjectsContainer(c, editor);
                }
            }

            @Override
            public Window getParentWindow() {
                // Asks the context for the frame of this editor, unlike the registration path,
                // which uses the context's plain frame.
                return editor.getContext().getFrame(editor);
            }
        };
        // The settings title is the side title plus " Settings", so a side title "Layers" gives
        // "Layers Settings".
        final PaletteHandler handler = PaletteHandler.createPaletteHandler(SidePanelPaletteType.create(editor),
                editor.getSideTitle() + " Settings", windowManager);
        JFrame mainFrame = editor.getContext().getFrame();
        // The handler's main component is registered the same way the window manager registers
        // top-level containers, and only for a MainFrame.
        if (mainFrame instanceof MainFrame) {
            ((MainFrame) mainFrame).registerCurrentObjectsContainer(handler.getComponent(), editor);
        }
        handler.setDetachedMinimumSize(DETACHED_SIDE_PANEL_MINIMUM_SIZE);
        final CurrentEditorListener currentEditorListener = new CurrentEditorListener(handler, editor);
        editor.getContext().addEditorListener(currentEditorListener);
        // Detached palettes start hidden and appear only after a currentEditor event names this
        // editor.
        handler.setShowingDetached(false);
        return new AbstractEditor.PaletteManager() {
            public void cleanup() {
                handler.cleanup();
                // Removing the listener stops the context from holding this manager and from
                // toggling a handler that has been cleaned up.
                editor.getContext().removeEditorListener(currentEditorListener);
            }

            public void parentWindowChanged(Window newWindow) {
                // The new window argument is not used; the handler gets the window back through
                // windowManager, which looks it up again.
                handler.parentWindowChanged(windowManager);
            }

            public void revalidate() {
                handler.revalidate();
            }

            public void addSidePanelView(SidePanelView view) {
                // With a null selection, equals never matches, so the new group gets no explicitly
                // selected palette.
                addSidePanelViews(CreateList.of(view), null);
            }

            public void makeSidePanelViewVisible(String id) {
                Palette palette = handler.findPaletteById(id);
                // An unknown id is silently ignored.
                if (palette != null) {
                    palette.makeVisible();
                }
            }

            public void addSidePanelViews(List<SidePanelView> views, SidePanelView selectedView) {
                // All views passed in one call share one new group, which is added to the handler
                // only after every palette is built.
                PaletteGroup paletteGroup = handler.createPaletteGroup();
                for (SidePanelView view : views) {
                    final Palette palette = handler.createPalette(view.getModel().getId(), view.getModel().getTitle(),
                            view.getComponent(), view.getKeyboardFocusMode());
                    paletteGroup.add(palette);
                    // The selected view is matched with equals, so a view not in the list selects
                    // nothing.
                    if (view.equals(selectedView)) {
                        paletteGroup.setSelected(palette);
                    }
                    final SidePanelModel model = view.getModel();
                    // To keep old functionality, just register the model for listening if we are not using the new expansion mechanism
                    if (view instanceof SidePanelViewOwningExpansion) {
                        final SidePanelViewOwningExpansion expansionOwner = (SidePanelViewOwningExpansion) view;
                        // The palette takes the view's state before any listener is attached, so
                        // this first set is not echoed back to the view. Palette.setExpanded
                        // returns early when the value is unchanged, which ends the two-way sync
                        // after one round.
                        palette.setExpanded(expansionOwner.isSidePanelViewExpanded());
                        // Listen for changes coming from the view itself
                        expansionOwner.addExpansionChangedListener(new SidePanelViewOwningExpansion.ExpansionChangedListener() {
                            @Override
                            public void onExpansionChanged() {
                                palette.setExpanded(expansionOwner.isSidePanelViewExpanded());
                            }
                        });
                        // Listen for changes coming from the palette itself.
                        palette.addExpansionListener(new Palette.ExpansionListener() {
                            @Override
                            public void expansionChanged(Palette palette) {
                                expansionOwner.setSidePanelViewExpanded(palette.isExpanded());
                            }
                        });
                    } else {
                        // Without expansion ownership, the model's expanded flag is the source and
                        // is mirrored both ways in the same manner.
                        palette.setExpanded(model.getExpanded());
                        model.addSidePanelListener(new SidePanelListener() {
                            @Override
                            public void modelChanged(SidePanelModel changedModel, SidePanelEvent event) {
                                // Other model events are ignored; only expansion changes reach the
                                // palette.
                                if (event instanceof SidePanelExpandedEvent) {
                                    palette.setExpanded(model.getExpanded());
                                }
                            }
                        });
                        palette.addExpansionListener(new Palette.ExpansionListener() {
                            @Override
                            public void expansionChanged(Palette palette) {
                                model.setExpanded(palette.isExpanded());
                            }
                        });
                    }
                }
                handler.addPaletteGroup(paletteGroup);
            }

            public Component getComponent() {
                return handler.getComponent();
            }

            public State save() {
                return handler.save();
            }

            public void load(State state) {
                handler.load(state);
            }

            public void reattachAllDetachedPalettes() {
                // Every detached palette is gathered back into the handler.
                handler.gatherPalettes();
            }

            public boolean hasDetachedPalettes() {
                return handler.hasDetachedPalettes();
            }

            // Maps each editor-level listener to the handler-level wrapper made for it, so that
            // removal can find and detach the same wrapper.
            private final Map<AbstractEditor.PaletteManagerHasDetachedPalettesListener, PaletteHandler.HasDetachedPalettesListener> editorHasDetachedListenerToPaletteHandlers = new ConcurrentHashMap<AbstractEditor.PaletteManagerHasDetachedPalettesListener, PaletteHandler.HasDetachedPalettesListener>();

            public void addHasDetachedPalettesListener(final AbstractEditor.PaletteManagerHasDetachedPalettesListener listener) {
                // Adding the same listener twice throws instead of creating a second wrapper.
                if (editorHasDetachedListenerToPaletteHandlers.containsKey(listener)) {
                    throw new IllegalArgumentException(
                            "A PaletteManagerHasDetachedPalettesListener can not be added twice");
                }
                PaletteHandler.HasDetachedPalettesListener paletteHandlerListener = new PaletteHandler.HasDetachedPalettesListener() {
                    @Override
                    public void hasDetachedPalettesChanged(boolean hasDetachedPalettes) {
                        listener.hasDetachedPalettesChanged(hasDetachedPalettes);
                    }
                };
                editorHasDetachedListenerToPaletteHandlers.put(listener, paletteHandlerListener);
                handler.addHasDetachedPalettesListener(paletteHandlerListener);
            }

            public void removeHasDetachedPalettesListener(AbstractEditor.PaletteManagerHasDetachedPalettesListener listener) {
                PaletteHandler.HasDetachedPalettesListener paletteHandlerListener = editorHasDetachedListenerToPaletteHandlers
                        .remove(listener);
                // Removing a listener that was never added, or was already removed, does nothing.
                if (paletteHandlerListener != null) {
                    handler.removeHasDetachedPalettesListener(paletteHandlerListener);
                }
            }

        };
    }
}
