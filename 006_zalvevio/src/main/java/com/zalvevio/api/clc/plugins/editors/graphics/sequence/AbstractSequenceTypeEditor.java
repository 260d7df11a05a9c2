/*
 * Provides the shared behaviour of the graphical sequence editors: mouse and popup handling for
 * the canvas, sequence names, features and selections, the split of the scroll pane into locked
 * and scrolling panes, zooming and minimum-scale computation, and status-bar messages for
 * highlighted objects. initGraphicsEditorInstance builds the listeners, side panels and splits,
 * and editorLoaded then attaches side-panel listeners that rerun setSplits or setZoom when layout
 * or text settings change. Subclasses supply the action groups, widths, scale and delete action
 * through the abstract methods, and the context helpers push this editor and the clicked sequence
 * or feature into every action before a popup is shown. cleanupInner undoes the listener and
 * action-context wiring.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.CanvasListener;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeCanvasAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeNameAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Base editor for one sequence-type editor model S; the casts of getEditorModel() to
 * SequenceTypeEditorModel throughout rely on S extending that type.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractSequenceTypeEditor<S extends SequenceTypeEditorModel> extends AbstractGraphicsEditor<S> implements SequenceTypeEditor
{
    private static final String KEY_SCALE = "scale";

    /**
     * Default-locale number format; getMessageForRegion uses it to format region sizes in status
     * messages.
     */
    protected final NumberFormat nf = NumberFormat.getInstance();
    /**
     * Last horizontal bounds built by setSplits, i.e. the scrolling main pane; null until
     * setSplits first runs, which makes setScales return early.
     */
    private ViewBounds mainHorizontalBounds;
    /**
     * Last vertical bounds built by setSplits; read together with mainHorizontalBounds when
     * setSplits restores the scroll position.
     */
    private ViewBounds mainVerticalBounds;

    /**
     * Grown on demand by getFeatureListener so that each index keeps returning the same listener.
     */
    private final List<FeatureListener> featureListeners = new ArrayList<FeatureListener>();
    /**
     * Grown on demand by getSelectionListener, as with featureListeners.
     */
    private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
    private CanvasListener canvasListener = null;
    private EditorNameListener nameListener = null;
    private EditorGuiProvider guiProvider;

    /**
     * Created by the subclass in initGraphicsEditorInstance and registered with both the search
     * model and the edited object; cleanupInner removes it from the object.
     */
    protected AbstractLocalSearchListener searchListener = null;


    public final EditorGuiProvider getGuiProvider()
    {
        return guiProvider;
    }

    /**
     * Tears down in order: the search listener on the object, then the action contexts of all four
     * action groups (only when a manager is set), then the GUI provider, and finally the
     * superclass.
     */
    protected void cleanupInner()
    {
        if (getObject() != null)
        {
            getObject().removeListener(searchListener);
        }

        if (manager != null)
        {
            cleanupCanvasContext(getCanvasActionGroup());
            cleanupNameContext(getNameActionGroup());
            cleanupFeatureContext(getFeatureActionGroup());
            // The selection group is cleaned through the feature-action path, matching
            // SelectionListener.popup, which sets its context with setFeatureContext.
            cleanupFeatureContext(getSelectionActionGroup());
        }

        if (guiProvider != null)
        {
            guiProvider.cleanup();
        }


        super.cleanupInner();
    }

    /**
     * The order matters: the superclass sets up canvas and model first, the GUI provider must
     * exist and be handed to the model before addSidePanels uses it, and setSplits runs last so
     * the scroll pane is laid out with the side panels in place.
     */
    protected void initGraphicsEditorInstance(final WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace)
    {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);

        guiProvider = createEditorGuiProvider();
        ((SequenceTypeEditorModel)getEditorModel()).init(guiProvider);

        // Canvas popup: merges the editor's context group with the subclass canvas group, whose
        // actions get this editor as context, into one unnamed area group.
        canvasListener = new CanvasListener()
        {
            public void popup(final MouseEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                ActionGroup full = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
                full.addActionGroup(getContextGroup());

                ActionGroup group = getCanvasActionGroup();
                if (group != null)
                {
                    setCanvasContext(group);
                    full.addActionGroup(group);
                }

                // The popup is only shown while the scroll pane is on screen, because it is
                // positioned relative to the scroll pane.
                if (getScrollPane().isShowing())
                {
                    JPopupMenu popup = full.getPopup();
                    popup.show(getScrollPane(), event.getX(), event.getY());
                    popup.requestFocus();
                }
            }
        };

        // Handles mouse events on sequence names: select-all on double-click, the name popup, and
        // tooltips from getToolTipText(Sequence).
        nameListener = new EditorNameAdapter()
        {
            public void click(Object namedObject, MouseEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                final double doubleX = ((ClcMouseEvent) event).getDoubleX();
                // Only clicks at a negative canvas x go on; anything at x 0 or more is ignored
                // here.
                if (doubleX >= 0)
                {
                    return;
                }


                if (event.getButton() == MouseEvent.BUTTON1)
                {
                    // A left double-click in select mode selects the whole sequence, the region
                    // from 0 to its length.
                    if (event.getClickCount() == 2 && getMouseMode() == MouseMode.SELECT_MODE)
                    {
                        ((Sequence) namedObject).getSelection().setRegion(new Region(0, ((Sequence) namedObject).getLength()));
                    }

                }
            }

            public void popup(Object namedObject, MouseEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                // No popup appears when the subclass gives no name action group; otherwise every
                // action in it is bound to the clicked sequence first.
                ActionGroup group = getNameActionGroup();
                if (group == null)
                {
                    return;
                }
                setNameContext(group, (Sequence) namedObject);
                group.getPopup().show(getScrollPane(), event.getX(), event.getY());
            }

            @Override
            public void mouseMoved(Object namedObject, MouseEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                // The base getToolTipText(Sequence) returns null, so tooltips only appear when a
                // subclass overrides it.
                String text = getToolTipText((Sequence) namedObject);
                if (text != null)
                {
                    setToolTip(this, event.getX(), event.getY(), text);
                }
            }

            @Override
            public void mouseEntered(Object namedObject, MouseEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                String text = getToolTipText((Sequence) namedObject);
                if (text != null)
                {
                    setToolTip(this, event.getX(), event.getY(), text);
                }
            }

            @Override
            public void mouseExited(Object namedObject, MouseEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                // Removes the tooltip that mouseMoved or mouseEntered set with this listener as
                // source.
                removeToolTip(this);
            }
        };

        searchListener = createSearchListener();
        ((SequenceTypeEditorModel) editorModel).getSearchModel().addSearchListener(searchListener);
        getObject().addListener(searchListener);

        // Select mode shows a text cursor.
        selectCursor = new Cursor(Cursor.TEXT_CURSOR);

        // The initial canvas zoom comes from the text layout model so that drawn text matches the
        // configured font size.
        getCanvas().setZoom(((SequenceTypeEditorModel) getEditorModel()).getTextLayoutModel().getZoomFactorToGetFontSize());
        addSidePanels();

        setSplits();
    }

    /**
     * Used by SelectionListener.popup so selection actions act on the current selection region
     * instead of the region carried by the event's feature info.
     */
    protected void adjustSelectionFeatureInfo(Sequence sequence, FeatureInfo featureInfo)
    {
        featureInfo.region = sequence.getSelection().getRegion();
    }

    /**
     * Reruns setSplits after pending Swing events so the layout uses final component sizes, then
     * registers listeners that keep splits, zoom and repaints in step with the side-panel models.
     */
    public void editorLoaded()
    {
        super.editorLoaded();

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (!isValid()) return;
                setSplits();
            }
        });

        final SequenceLayoutModel layoutModel = ((SequenceTypeEditorModel) getEditorModel()).getLayoutModel();
        layoutModel.addSidePanelListener(new SidePanelListener()
        {
            // Snapshot of the three layout flags that decide the split layout; modelChanged
            // compares against it to skip relayouts the split does not need.
            private boolean isNamesHidden = layoutModel.isNamesHidden();
            private boolean isNamesLocked = layoutModel.isNamesLocked();
            private boolean isNumbersLocked = layoutModel.isNumbersLocked();

            public void modelChanged(SidePanelModel model, SidePanelEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                // Events flagged as having no visual effect are ignored and do not update the
                // snapshot.
                if (event instanceof SidePanelNoVisualChangeEvent)
                {
                    return;
                }

                boolean modelNamesHidden = layoutModel.isNamesHidden();
                boolean modelNamesLocked = layoutModel.isNamesLocked();
                boolean modelNumbersLocked = layoutModel.isNumbersLocked();
                // For example, locking names changes isNamesLocked from false to true, so
                // setSplits rebuilds the panes; drawing is suspended meanwhile so the half-built
                // layout is never painted.
                if (modelNamesHidden != isNamesHidden || modelNamesLocked != isNamesLocked || modelNumbersLocked != isNumbersLocked)
                {
                    getScrollPane().startSuspendDrawing();
                    setSplits();
                    getScrollPane().endSuspendDrawing();
                }
                // The snapshot is refreshed after every visual event, whether or not a relayout
                // happened.
                isNamesHidden = modelNamesHidden;
                isNamesLocked = modelNamesLocked;
                isNumbersLocked = modelNumbersLocked;
            }
        }, true);

        TextLayoutModel textLayoutModel = ((SequenceTypeEditorModel) getEditorModel()).getTextLayoutModel();
        // Any visual change to text settings, such as font size, goes through setZoom so zoom,
        // fonts and minimum scale are recomputed together.
        textLayoutModel.addSidePanelListener(new SidePanelListener()
        {
            public void modelChanged(SidePanelModel model, SidePanelEvent event)
            {
                if (!isValid())
                {
                    return;
                }

                if (event instanceof SidePanelNoVisualChangeEvent)
                {
                    return;
                }

                setZoom();
            }
        }, true);

        SequenceInfoModel sequenceInfoModel = ((SequenceTypeEditorModel) getEditorModel()).getSequenceInfoModel();
        // Color changes repaint and report a user-state change; changeStarting and changeEnding
        // bracket bulk changes with simplified drawing on the canvas.
        sequenceInfoModel.addListener(new SequenceInfoAdapter()
        {
            public void fgColorProviderChanged(int oldIndex, int newIndex)
            {
                if (!isValid())
                {
                    return;
                }

                repaint();
                userStateChanged();
            }

            public void bgColorProviderChanged(int oldIndex, int newIndex)
            {
                if (!isValid())
                {
                    return;
                }

                repaint();
                userStateChanged();
            }

            public void lineColorProviderChanged(int oldIndex, int newIndex)
            {
                if (!isValid())
                {
                    return;
                }

                repaint();
                userStateChanged();
            }

            public void colorsChanged()
            {
                if (!isValid())
                {
                    return;
                }

                repaint();
                userStateChanged();
            }

            public void changeStarting()
            {
                if (!isValid())
                {
                    return;
                }

                getCanvas().simpleDrawStart();
            }

            public void changeEnding()
            {
                // Ending simplified drawing is deferred until queued events run, so repaints
                // caused by the change still use simplified drawing; it is skipped if the editor
                // has become invalid by then.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (!isValid())
                        {
                            return;
                        }

                        getCanvas().simpleDrawEnd();
                    }
                });
            }
        });

        // Brings the canvas into line with the text layout model once the editor is loaded.
        setZoom();
    }

    /**
     * Steps in order: zoom from the font-size setting, refresh the model's fonts, recompute the
     * minimum scale for the new zoom, then repaint.
     */
    private void setZoom()
    {
        TextLayoutModel textLayoutModel = ((SequenceTypeEditorModel) getEditorModel()).getTextLayoutModel();
        getCanvas().setZoom(textLayoutModel.getZoomFactorToGetFontSize());

        ((SequenceTypeEditorModel) getEditorModel()).revalidateFont();
        setScales();
        repaint();
    }


    /**
     * Creates an ActionGroup that contains the actions from the specific group and then nests all the generic group into this group
     *
     * @return a combined action group
     */
    protected final ActionGroup getCombinedGroup(ActionGroup specificGroup, ActionGroup generalGroup)
    {
        // The result holds the specific group's content, then one unnamed area group with the
        // general group's direct actions, then one new group for each child group of the general
        // group.
        ActionGroup full = new ActionGroup(specificGroup, false);
        {
            ActionGroup actionsFromGeneralGroup = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
            for (Iterator<ClcAction> actionIt = generalGroup.getContainedActions().iterator(); actionIt.hasNext();)
            {
                actionsFromGeneralGroup.addAction(actionIt.next());
            }
            full.addActionGroup(actionsFromGeneralGroup);

            for (Iterator<ActionGroup> groupIt = generalGroup.getChildGroups().iterator(); groupIt.hasNext();)
            {
                full.addActionGroup(new ActionGroup(groupIt.next(), false));
            }
        }
        return full;
    }

    /**
     * The GUI provider fills the view-group list; every view whose model is a SubSequenceInfoModel
     * is collected into the model's list, which is cleared first so repeated setup does not add
     * duplicates.
     */
    private void addSidePanels()
    {
        List<SidePanelViewGroupSpec> viewGroups = new ArrayList<SidePanelViewGroupSpec>();

        S model = (S)getEditorModel();
        SequenceInfoModel sequenceInfoModel = model.getSequenceInfoModel();
        guiProvider.insertExtraSidePanels(viewGroups, sequenceInfoModel);
        model.clearSubSequenceInfoModels();
        final List<SubSequenceInfoModel> subSequenceInfoModels = model.getSubSequenceInfoModels();

        for (SidePanelViewGroupSpec viewGroup : viewGroups)
        {
            for (SidePanelView view : viewGroup.getViews())
            {
                if (view.getModel() instanceof SubSequenceInfoModel)
                {
                    subSequenceInfoModels.add((SubSequenceInfoModel)view.getModel());
                }
            }
            addSidePanelViews(viewGroup.getViews(), viewGroup.getSelectedView());
        }
        viewGroups.clear();

        // Resets the GUI provider to factory settings inside a model update block so the side
        // panels are not updated once per setting.
        startModelUpdateBlock();
        guiProvider.setToFactory();
        endModelUpdateBlock();
    }

    /**
     * Creates a SequenceLayoutView. This method will be called during setup of the editor.
     *
     * @return the View
     */
    public SequenceLayoutView createSequenceLayoutView()
    {
        // Builds the view on the editor model's layout model with false as the second constructor
        // argument.
        return new SequenceLayoutView(((SequenceTypeEditorModel) getEditorModel()).getLayoutModel(), false);
    }

    /**
     * Rebuilds the horizontal and vertical pane splits from the layout model's lock flags while
     * keeping the far edge of the visible area fixed. If the main pane showed positions from 100
     * with a 400 px scroll bar at zoom 2, the far edge is 100 + 400/2 = 300; if the new main pane
     * is 300 px wide, its position becomes 300 - 300/2 = 150.
     */
    protected void setSplits()
    {
        double zoom = getCanvas().getZoomFactor();
        double xPos = Double.NaN;
        double yPos = Double.NaN;
        // Both main bounds are set together by each call, so checking the horizontal one is
        // enough; NaN marks the first call, when there is no position to restore.
        if (mainHorizontalBounds != null)
        {
            xPos = mainHorizontalBounds.getPosition() + mainHorizontalBounds.scrollBar.getWidth() / zoom;
            yPos = mainVerticalBounds.getPosition() + mainVerticalBounds.scrollBar.getHeight() / zoom;
        }

        List<ViewBounds> horSplits = new ArrayList<ViewBounds>();
        {
            // Unlocked default: one pane spanning the whole axis.
            horSplits.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0));
        }

        List<ViewBounds> verSplits = new ArrayList<ViewBounds>();
        verSplits.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0));

        SequenceLayoutModel layoutModel = ((SequenceTypeEditorModel) getEditorModel()).getLayoutModel();
        // Locked names need two horizontal panes, except when names are hidden and no mark is
        // shown, where nothing would sit in the locked pane.
        if (layoutModel.isNamesLocked())
        {
            if (layoutModel.isNamesHidden() && !layoutModel.showMark())
            {
                // don't need extra split for ruler
            }
            else
            {
                horSplits = new ArrayList<ViewBounds>(2);
                {
                    // Locked name pane: from negative infinity up to 0.0, with its upper limit
                    // taken from getSplitX().
                    horSplits.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0.0, 0.5, false)
                    {
                        public double getMaxLimit()
                        {
                            return AbstractSequenceTypeEditor.this == null ? 0.0 : getSplitX();
                        }
                    });
                    // Scrolling main pane from 0.0 to positive infinity, with its lower limit
                    // taken from getSplitX() so both panes meet at the same x.
                    horSplits.add(new ViewBounds(0.0, Double.POSITIVE_INFINITY, 2.0)
                    {
                        public double getMinLimit()
                        {
                            return AbstractSequenceTypeEditor.this == null ? 0.0 : getSplitX();
                        }
                    });
                }
            }
        }

        // Locked numbers split the vertical axis the same way at getSplitY().
        if (layoutModel.isNumbersLocked())
        {
            verSplits = new ArrayList<ViewBounds>(2);
            verSplits.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0.0, 1.0, false)
            {
                public double getMaxLimit()
                {
                    return AbstractSequenceTypeEditor.this == null ? 0.0 : getSplitY();
                }
            });
            verSplits.add(new ViewBounds(0.0, Double.POSITIVE_INFINITY, 2.0)
            {
                public double getMinLimit()
                {
                    return AbstractSequenceTypeEditor.this == null ? 0.0 : getSplitY();
                }
            });
        }

        getScrollPane().setLimits(horSplits, verSplits);
        getScrollPane().setReserveSpaceForHorizontalScrollBars(true);
        getScrollPane().setReserveSpaceForVerticalScrollBars(true);
        getScrollPane().doLayout();

        // The last bounds on each axis is always the scrolling main pane, whether one or two panes
        // were built; the horizontal one is made rubber.
        mainHorizontalBounds = horSplits.get(horSplits.size() - 1);
        mainVerticalBounds = verSplits.get(verSplits.size() - 1);
        mainHorizontalBounds.setRubber(true);

        // When a locked pane exists it is reset to its default position each time the splits are
        // rebuilt.
        if (horSplits.size() > 1)
        {
            horSplits.get(0).setPositionToDefault();
        }
        if (verSplits.size() > 1)
        {
            verSplits.get(0).setPositionToDefault();
        }

        if (!Double.isNaN(xPos))
        {
            // restore the previous far edge of the visible area
            mainHorizontalBounds.setPosition(xPos - mainHorizontalBounds.scrollBar.getWidth() / zoom);
            // The vertical position is restored the same way as the horizontal one, using the
            // scroll bar's height.
            mainVerticalBounds.setPosition(yPos - mainVerticalBounds.scrollBar.getHeight() / zoom);
        }
    }

    /**
     * Resets only the locked panes, the first bounds on an axis that has more than one, leaving
     * the main panes where they are.
     */
    protected final void setLockedBoundsToDefaultPosition()
    {
        List<ViewBounds> horSplits = getScrollPane().getHorizontalViewBounds();
        if (horSplits.size() > 1)
        {
            horSplits.get(0).setPositionToDefault();
        }
        List<ViewBounds> verSplits = getScrollPane().getVerticalViewBounds();
        if (verSplits.size() > 1)
        {
            verSplits.get(0).setPositionToDefault();
        }
    }

    /**
     * Boundary x for the locked name pane, used by the bounds built in setSplits; subclasses may
     * override it.
     */
    protected double getSplitX()
    {
        return -5.0;
    }

    /**
     * Boundary y for the locked number pane, used by the bounds built in setSplits.
     */
    protected double getSplitY()
    {
        return 0.0;
    }

    /**
     * Nesting depth of suspendFollowSelection calls; selection is followed only while it is 0.
     */
    private int suspendFollowSelectionLevel = 0;
    /**
     * True only while doZoom runs its synchronous part; reported by isScalingChangedFromEditor.
     */
    private boolean zooming;

    /**
     * Calls nest: two suspends need two resumes before shouldFollowSelection returns true again.
     */
    public final void suspendFollowSelection()
    {
        suspendFollowSelectionLevel++;
    }

    public final void resumeFollowSelection()
    {
        // An unmatched resume throws instead of letting the counter go negative.
        if (suspendFollowSelectionLevel == 0)
        {
            throw new IllegalStateException("follow selection not suspended");
        }
        suspendFollowSelectionLevel--;
    }

    public final boolean shouldFollowSelection()
    {
        return suspendFollowSelectionLevel == 0;
    }

    /**
     * Any alphabet whose type is not the protein type, compared ignoring case, counts as
     * nucleotide.
     */
    public final boolean isNucleotide()
    {
        boolean isNucleotide = true;
        if (((SequenceTypeEditorModel)editorModel).getAlphabet().getType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE))
        {
            isNucleotide = false;
        }

        return isNucleotide;
    }

    public final TextLayoutModel getTextLayoutModel()
    {
        return ((SequenceTypeEditorModel) getEditorModel()).getTextLayoutModel();
    }


    /**
     * Adds the current scale under the key "scale" to the superclass state so setStateInner can
     * restore it.
     */
    protected State getStateInner()
    {
        State state = super.getStateInner();
        state.put(AbstractSequenceTypeEditor.KEY_SCALE, getScale());
        return state;
    }

    /**
     * The model state is applied first; the saved scale is applied later on the Swing thread, and
     * only if none was applied yet, since the deferred task sets scaleSet before calling setScale.
     */
    protected void setStateInner(State state)
    {
        super.setStateInner(state);
        ((SequenceTypeEditorModel) getEditorModel()).setState(state);

        final Double scale = (Double) state.get(KEY_SCALE, Double.class);
        if (scale != null && !scaleSet)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    scaleSet = true;
                    setScale(scale);
                }
            });
        }
    }

    /**
     * Builds a status-bar message for the highlighted object: an empty message for null, which
     * clears the bar, and no message at all for unrecognised types.
     */
    protected void objectHighlighted(Object source, Object object)
    {
        super.objectHighlighted(source, object);
        String message = null;

        if (object == null)
        {
            message = "";
        }
        else if (object instanceof MousePositionRange)
        {
            message = getMessageForPositionRange((MousePositionRange) object);
        }
        else if (object instanceof Sequence)
        {
            message = "Sequence: " + ((Sequence) object).getName();
        }
        else if (object instanceof FeatureOnSequence)
        {
            message = getMessageForFeature((FeatureOnSequence) object);
        }
        else if (object instanceof RestrictionSite)
        {
            message = getMessageForRestrictionSite((RestrictionSite) object);
        }
        if (message != null)
        {
            manager.getMainFrame().postInformation(message);
        }
    }

    protected String getMessageForPositionRange(MousePositionRange mpr)
    {
        // Positions are shown shifted by the ruler's tick start and without a size.
        return getMessageForRegion("Position:", mpr.asRegion(), true, false);
    }

    protected String getMessageForFeature(FeatureOnSequence featureOnSequence)
    {
        Feature feature = featureOnSequence.feature;
        // The prefix names the feature type, and the message includes the feature's size.
        return getMessageForRegion("Annotation: " + feature.getType(), feature.getRegion(), true, true);
    }

    protected String getMessageForRestrictionSite(RestrictionSite restrictionSite)
    {
        // Passes the negated tick start so the description uses the same shifted numbering as the
        // other messages.
        return restrictionSite.getDescription(-((SequenceTypeEditorModel) editorModel).getLayoutModel().getTickStart());
    }

    /**
     * Message for a region alone, with no sequence part.
     */
    protected final String getMessageForRegion(String prefix, Region region, boolean adjustForTickStart, boolean withSize)
    {
        return getMessageForRegion(prefix, region, null, null, adjustForTickStart, withSize);
    }

    protected final String getMessageForRegion(String prefix, Region region, Sequence sequence, Region sequenceRegion, boolean adjustForTickStart, boolean withSize)
    {
        // Builds the sequence prefix from the sequence name and applies the same tick-start flag
        // to both regions.
        return getMessageForRegion(prefix, region, adjustForTickStart, sequence == null ? null : "Sequence " + sequence.getName() + ": ", sequence, sequenceRegion, adjustForTickStart, withSize);
    }

    /**
     * Returns null when region is null. Otherwise the layout is "prefix region, size n", plus,
     * when a sequence is given, " [sequencePrefix sequenceRegion, size m]". With tick start 10 and
     * the adjust flag set, the region is shifted by -10 before being shown. sequenceRegion must
     * not be null when sequence is set.
     */
    protected final String getMessageForRegion(String prefix, Region region, boolean adjustRegionForTickStart, String sequencePrefix, Sequence sequence, Region sequenceRegion, boolean adjustSequenceRegionForTickStart, boolean withSize)
    {
        if (region == null)
        {
            return null;
        }

        StringBuilder sb;
        if (prefix == null)
        {
            sb = new StringBuilder();
        }
        else
        {
            sb = new StringBuilder(prefix);
            sb.append(' ');
        }

        sb.append((adjustRegionForTickStart? region.getShifted(-((SequenceTypeEditorModel) editorModel).getLayoutModel().getTickStart()) : region).toUserString());
        if (withSize)
        {
            // The size comes from the unshifted region.
            sb.append(", size ").append(nf.format(region.getSize()));
        }
        if (sequence != null)
        {
            sb.append(" [");
            if (sequencePrefix != null)
            {
                sb.append(sequencePrefix);
                sb.append(' ');
            }
            // The sequence region has its own tick-start flag, independent of the main region's
            // flag.
            Region shiftedSequenceRegion = adjustSequenceRegionForTickStart? sequenceRegion.getShifted(-((SequenceTypeEditorModel) editorModel).getLayoutModel().getTickStart()) : sequenceRegion;
            sb.append(shiftedSequenceRegion.toUserString());
            if (withSize)
            {
                sb.append(", size ").append(nf.format(sequenceRegion.getSize()));
            }
            sb.append(']');
        }

        return sb.toString();
    }

    public ViewBounds getMainHorizontalBounds()
    {
        return mainHorizontalBounds;
    }

    public ViewBounds getMainVerticalBounds()
    {
        return mainVerticalBounds;
    }

    /**
     * Every mouse mode is allowed.
     */
    public boolean canDoMode(MouseMode mode)
    {
        return true;
    }

    /**
     * Fit, in, out and max are supported; any other zoom type is refused.
     */
    public boolean canZoom(ZoomType type)
    {
        return type == ZoomType.ZOOM_FIT || type == ZoomType.ZOOM_IN || type == ZoomType.ZOOM_OUT || type == ZoomType.ZOOM_MAX;
    }

    /**
     * The view position is saved before zooming only if the editor is ready for interaction. The
     * zooming flag covers only the synchronous work, so the deferred part of zoom-to-fit runs
     * after it is cleared.
     */
    public void doZoom(ZoomType type)
    {
        if (!isValid())
        {
            return;
        }

        if (isReadyForInteraction())
        {
            saveViewPosition();
        }

        zooming = true;
        if (type == ZoomType.ZOOM_FIT)
        {
            // Zoom to fit applies scale 0.0 now and again after queued events, once setScales has
            // recomputed the minimum scale from the new layout sizes.
            setScale(0.0);
            getScrollPane().doLayout(); // update child sizes before setScales runs

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (getCanvas() == null)
                    {
                        // not ready yet
                        return;
                    }
                    setScales();
                    setScale(0.0);
                    revalidate();
                }
            });
        }
        else if (type == ZoomType.ZOOM_MAX)
        {
            // Zoom max sets scale 1.0, the highest minimum scale setScales ever sets.
            setScale(1.0);
            revalidate();
        }
        else
        {
            super.doZoom(type);
            revalidate();
        }
        zooming = false;
    }

    /**
     * Sets the minimum horizontal scale as the fraction of the stretchable width that fits in the
     * main pane. With an 800 px scroll bar at zoom 2 the width is 400; minus a non-stretchable
     * width of 150 and 0.001 that leaves about 250, and a stretchable width of 1000 gives a
     * minimum of about 0.25.
     */
    protected void setScales(boolean fromRevalidate)
    {
        if (getMainHorizontalBounds() == null)
        {
            return;
        }
        SequenceLayoutModel layoutModel = ((SequenceTypeEditorModel) editorModel).getLayoutModel();

        // see what we can squeeze if viewAll
        double width = getMainHorizontalBounds().scrollBar.getWidth();
        width /= getCanvas().getZoomFactor();
        // The non-stretchable width is asked for with namesLocked true only when names are both
        // shown and locked, because only then do they sit in a separate pane.
        width -= getNonStretchableWidth(!layoutModel.isNamesHidden() && layoutModel.isNamesLocked()) + 1.0e-3;

        // Widths below 100 are raised to 100 so tiny or unlaid-out panes do not produce a
        // near-zero minimum scale.
        if (width < 100.0) // sanity check
        {
            width = 100.0;
        }

        double min = 0.0;
        // Wrap mode 2 divides by the full stretchable width; every other mode uses the plain
        // stretchable width.
        if (layoutModel.getWrapMode() == 2)
        {
            min = width / getFullStretchableWidth();
        }
        else
        {
            min = width / getStretchableWidth();
        }

        // A minimum above 1.0 is capped, e.g. 250 / 200 = 1.25 becomes 1.0.
        if (min > 1.0)
        {
            min = 1.0;
        }
        setMinScaleX(min);
    }

    public final EditorNameListener getNameListener()
    {
        return nameListener;
    }

    /**
     * Listeners are created lazily and kept: asking for index 2 on an empty list creates three,
     * and later calls with the same index return the same one.
     */
    public final FeatureListener getFeatureListener(int index)
    {
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("index cannot be negative " + index);
        }
        while (featureListeners.size() <= index)
        {
            featureListeners.add(new DefaultFeatureListener());
        }
        return featureListeners.get(index);
    }

    /**
     * Same lazy growth as getFeatureListener, but the list holds selection listeners.
     */
    public final FeatureListener getSelectionListener(int index)
    {
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("index cannot be negative " + index);
        }
        while (selectionListeners.size() <= index)
        {
            selectionListeners.add(new SelectionListener());
        }
        return selectionListeners.get(index);
    }

    public final CanvasListener getCanvasListener()
    {
        return canvasListener;
    }

    /**
     * Pushes the model's current feature types into the feature show model.
     */
    public void updateFeatureTypes()
    {
        ((SequenceTypeEditorModel) editorModel).getFeatureShowModel().setTypes(((SequenceTypeEditorModel) editorModel).getFeatureTypes());
    }

    public void setFeatureToolTip(Object toolTipSource, double x, double y, Feature feature)
    {
        setToolTip(toolTipSource, x, y, getToolTipText(feature));
    }

    /**
     * True for Ctrl+F, or Cmd+F where the platform uses Command, without Shift.
     */
    protected final boolean isOpenSidePanelSearchEvent(KeyEvent event)
    {
        return event.getKeyCode() == KeyEvent.VK_F && Platform.isControlOrCommandDown(event) && !event.isShiftDown();
    }

    @Override
    public void dispatchKeyEvent(KeyEvent event)
    {
        // The search shortcut expands the settings panel at once, then on a later event shows the
        // search view and gives it focus; the event is still passed to the superclass in every
        // case.
        if (isOpenSidePanelSearchEvent(event))
        {
            setEditorSettingsPanelExpanded(true);
            SwingUtilities.invokeLater(new Runnable()
            {

                public void run()
                {
                    // The deferred step is skipped when the editor was cleaned up in the meantime.
                    if (isCleanedUp())
                    {
                        return;
                    }

                    makeSidePanelViewVisible(((SequenceTypeEditorModel) editorModel).getSearchModel().getId());
                    ((SequenceTypeEditorModel) editorModel).getSearchModel().getFocus();
                }
            });
        }

        super.dispatchKeyEvent(event);
    }

    // helper methods
    protected final String getToolTipText(final Feature feat)
    {
        return FeatureTools.getTooltipText(feat);
    }

    /**
     * Recursive helpers: each walks child groups first, then the group's own actions, casting
     * every action to the action type for its context. Groups must therefore hold only that type,
     * and the set helpers expect a non-null group while the cleanup helpers accept null.
     */
    private void setCanvasContext(ActionGroup group)
    {
        for (ActionGroup child : group.getChildGroups())
        {
            setCanvasContext(child);
        }
        for (ClcAction action : group.getContainedActions())
        {
            ((SequenceTypeCanvasAction) action).setContext(this);
        }
    }

    private void cleanupCanvasContext(ActionGroup group)
    {
        if (group == null)
        {
            return;
        }
        for (ActionGroup child : group.getChildGroups())
        {
            cleanupCanvasContext(child);
        }
        for (ClcAction action : group.getContainedActions())
        {
            ((SequenceTypeCanvasAction) action).cleanup();
        }
    }

    private void setNameContext(ActionGroup group, Sequence sequence)
    {
        for (ActionGroup child : group.getChildGroups())
        {
            setNameContext(child, sequence);
        }
        for (ClcAction action : group.getContainedActions())
        {
            ((SequenceTypeNameAction) action).setContext(this, sequence);
        }
    }

    private void cleanupNameContext(ActionGroup group)
    {
        if (group == null)
        {
            return;
        }
        for (ActionGroup child : group.getChildGroups())
        {
            cleanupNameContext(child);
        }
        for (ClcAction action : group.getContainedActions())
        {
            ((SequenceTypeNameAction) action).cleanup();
        }
    }

    private void setFeatureContext(ActionGroup group, Sequence sequence, FeatureInfo featureInfo)
    {
        for (ActionGroup child : group.getChildGroups())
        {
            setFeatureContext(child, sequence, featureInfo);
        }
        for (ClcAction action : group.getContainedActions())
        {
            ((SequenceTypeFeatureAction) action).setContext(this, sequence, featureInfo);
        }
    }

    private void cleanupFeatureContext(ActionGroup group)
    {
        if (group == null)
        {
            return;
        }
        for (ActionGroup child : group.getChildGroups())
        {
            cleanupFeatureContext(child);
        }
        for (ClcAction action : group.getContainedActions())
        {
            ((SequenceTypeFeatureAction) action).cleanup();
        }
    }

    // Stubs
    public String getToolTipText(Sequence sequence)
    {
        return null;
    }

    /**
     * Read by canDoClipOperation and deleteSelection; may return null when there is no delete
     * action.
     */
    protected abstract Action getDeleteAction();

    protected abstract EditorGuiProvider createEditorGuiProvider();

    protected abstract AbstractLocalSearchListener createSearchListener();

    protected abstract ActionGroup getCanvasActionGroup();

    protected abstract ActionGroup getNameActionGroup();

    protected abstract ActionGroup getFeatureActionGroup();

    protected abstract ActionGroup getSelectionActionGroup();

    /**
     * Receives the minimum horizontal scale computed in setScales.
     */
    protected abstract void setMinScaleX(double minScale);

    /**
     * Width that does not scale with zoom; namesLocked tells whether names sit in their own locked
     * pane.
     */
    protected abstract double getNonStretchableWidth(boolean namesLocked);

    protected abstract double getStretchableWidth();

    protected abstract double getFullStretchableWidth();

    protected abstract double getScale();

    protected abstract void setScale(double scale);

    /**
     * Called by doZoom before zooming when the editor is ready for interaction.
     */
    protected abstract void saveViewPosition();

    protected abstract void restoreViewPosition();

    /**
     * Resets the GUI provider's settings after the superclass resets the rest of the editor state.
     */
    protected void setEditorStateToDefault()
    {
        super.setEditorStateToDefault();
        guiProvider.setToFactory();
    }

    /**
     * Deletion is offered only when the superclass allows the operation and a delete action exists
     * and is enabled; the other three flags passed on are fixed.
     */
    public final boolean canDoClipOperation(String actionID)
    {
        if (!super.canDoClipOperation(actionID))
        {
            return false;
        }

        Action deleteAction = getDeleteAction();
        boolean canDelete = deleteAction != null && deleteAction.isEnabled();
        return ClipBoardSupport.getCanDoOperation(true, false, false, canDelete, actionID);
    }

    /**
     * Runs the delete action with this editor as the event source, doing nothing when it is
     * missing or disabled.
     */
    public final void deleteSelection()
    {
        Action deleteAction = getDeleteAction();
        if (deleteAction != null && deleteAction.isEnabled())
        {
            deleteAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    public boolean isScalingChangedFromEditor()
    {
        return zooming;
    }


    // default implementations
    private final class DefaultFeatureListener extends AbstractFeatureListener
    {
        /**
         * Binds the listener to this editor by passing it to the superclass constructor.
         */
        DefaultFeatureListener()
        {
            super(AbstractSequenceTypeEditor.this);
        }

        /**
         * Only reacts when this listener is the current highlight source, so a popup belongs to
         * the feature under the mouse; the feature action group gets the sequence and feature info
         * first.
         */
        public void popup(Sequence sequence, FeatureInfo featureInfo, MouseEvent event)
        {
            if (!isValid() || !isHighlightSource(this))
            {
                return;
            }

            ActionGroup group = getFeatureActionGroup();
            if (group == null)
            {
                return;
            }
            setFeatureContext(group, sequence, featureInfo);
            group.getPopup().show(getScrollPane(), event.getX(), event.getY());
        }

        public void mouseClicked(Sequence sequence, FeatureInfo featureInfo, MouseEvent event)
        {
            if (!isValid() || !isHighlightSource(this))
            {
                return;
            }

            if (event.getButton() == MouseEvent.BUTTON1)
            {
                // A left double-click in select mode selects the feature's region;
                // follow-selection is suspended around it so the view does not scroll to the new
                // selection, and every click then goes on to the superclass.
                if (event.getClickCount() == 2 && getMouseMode() == MouseMode.SELECT_MODE)
                {
                    suspendFollowSelection();
                    sequence.getSelection().setRegionAndActivePosition(featureInfo.feature.getRegion());
                    resumeFollowSelection();
                }
            }

            super.mouseClicked(sequence, featureInfo, event);
        }
    }


    // private classes
    private final class SelectionListener extends FeatureEnteredListener
    {
        /**
         * Selection popup: swaps the feature info's region for the current selection, binds the
         * actions, and shows a lightweight popup over the scroll pane.
         */
        public void popup(Sequence sequence, FeatureInfo featureInfo, MouseEvent event)
        {
            if (!isValid() || !isHighlightSource(this))
            {
                return;
            }

            ActionGroup group = getSelectionActionGroup();
            if (group == null)
            {
                return;
            }

            adjustSelectionFeatureInfo(sequence, featureInfo);
            setFeatureContext(group, sequence, featureInfo);

            JPopupMenu popup = group.getPopup();
            popup.setLightWeightPopupEnabled(true);
            popup.show(getScrollPane(), event.getX(), event.getY());
        }

        public void mouseMoved(Sequence sequence, FeatureInfo featureInfo, MouseEvent event)
        {
            // Highlights the selection only while the pointer is over it, as signalled by a
            // non-null feature info.
            if (featureInfo != null)
            {
                highlightObject(this, sequence.getSelection());
            }

            super.mouseMoved(sequence, featureInfo, event);
        }

        /**
         * Entering the selection highlights it and exiting clears the highlight; both repaint so
         * the change shows.
         */
        protected void mouseEntered(Sequence sequence, FeatureInfo featureInfo, MouseEvent event)
        {
            highlightObject(this, sequence.getSelection());
            repaint();
        }

        protected void mouseExited(Sequence sequence, FeatureInfo featureInfo, MouseEvent event)
        {
            highlightObject(this, null);
            repaint();
        }
    }
}
