/*
 * Swing editor that lists information widgets for a single object, grouped under titled sections.
 * initEditorInstance stores the first model, attaches two listeners that schedule updateFields on
 * the event thread, and obtains widgets from the widgets facade through an inner input adapter.
 * createModelView must run after that, because it builds the GridBagLayout panel from the widgets
 * list, one flip section per widget, with a filler kept in the bottom row. Open/closed choices
 * restored by setEditorState are held per widget key and applied only when sections are built, and
 * getEditorState reads them back from the flip sections. cleanupInner detaches the listeners and
 * cleans up the widgets, and printing and PDF export go through StructuralTextPrinter.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetComponents;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetsFacade;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetsFacadeManager;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.print.fo.AbstractPrinterGraphical;
import com.zalvevio.api.clc.print.fo.StructuralTextPrinter;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.focus.ClcFocusScrollPane;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.datatypes.search.PersistenceModelSearchObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The editor which displays information about an element
 */
public final class ClcObjectInfoEditor extends AbstractEditor implements ClcPrintable, ClcExportableEditor {

  /**
   * Font handed to every widget through the contribution input's getWidgetFont.
   */
  private static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);

  private ClcObject object;
  private ClcFocusPanel view = null;
  private ClcFocusScrollPane scroller;

  private GridBagConstraints layout;
  private JLabel filler;
  
  /**
   * Stays empty until initEditorInstance fills it from the facade.
   */
  private List<? extends ClcObjectInfoEditorWidget> widgets = Collections.emptyList();
  /**
   * Maps a widget key to the open flag restored from persisted state; it is read only while
   * createModelView builds the sections.
   */
  private final Map<String, Boolean> openUkeyToOpenByUserState = new HashMap<>();
  /**
   * Filled by createModelView; until then updateFields does nothing and getEditorState returns an
   * empty state.
   */
  private final List<WrappedWidgetComponent> wrappedWidgetComponents = new ArrayList<>();
  
  private ClcObjectListenerAdapter clcObjectListener;
  private ObjectListener objectEventListener;

  /**
   * Update the visibility and contents of the widget sections.
   */
  void updateFields() {
    // Visibility is set on the surrounding flip section, and update is called even for widgets
    // that are hidden.
    for (WrappedWidgetComponent each : wrappedWidgetComponents) {
      ClcObjectInfoEditorWidget widget = each.getWidget();
      each.getFlipSection().setVisible(widget.isVisible());
      widget.update();
    }
  }

  /**
   * Check the permissions.
   * 
   * @return the error message, if permissions are denied, null otherwise
   */
  private String checkPermissions() {
    return checkPermissions(Permissions.CLC_OBJECT_CHANGE_FIELDS);
  }
  
  private String checkPermissions(Permissions permissions) {
    // A null result means nothing is denied; otherwise the denials are turned into a message
    // string.
    PermissionToolsBasic.PermissionsAndControllers denied = PermissionToolsBasic.getDenies(object, permissions, this);
    if (denied != null) {
      StringBuffer sb = PermissionToolsBasic.getPermissionString(denied);
      return sb.toString();
    }
    return null;
  }

  @Override
  public boolean isDefaultEditor() {
    return false;
  }

  @Override
  public void doPopup(MouseEvent e) {
    super.doPopup(e);
    // Shows the popup at the click position relative to the event source, which must be a
    // Component for the cast to succeed.
    getContextGroup().getPopup().show((Component) e.getSource(), e.getX(), e.getY());
  }

  @Override
  public boolean canEdit(final Class<?>[] types) {
    // Accepts exactly one type. Null, multiple types, and busy, folder, file and persistence-model
    // search objects are rejected, including their subclasses because isAssignableFrom is used.
    if (types == null)
      return false;
    if (types.length != 1)
      return false;
    Class<?> type = types[0];
    if (BusyClcObject.class.isAssignableFrom(type))
      return false;
    if (FolderObject.class.isAssignableFrom(type))
      return false;
    if (FileObject.class.isAssignableFrom(type))
      return false;
    if (PersistenceModelSearchObject.class.isAssignableFrom(type))
      return false;

    return true;
  }

  @Override
  public void initEditorInstance(WorkbenchManager m, ClcObject[] models, Workspace editorWorkspace) {
    super.initEditorInstance(m, models, editorWorkspace);
    // Only the first model is edited; any further models are ignored.
    this.object = models[0];

    // Both listeners post updateFields with invokeLater, so widget refreshes run on the Swing
    // event thread whatever thread the notification comes from.
    clcObjectListener = new ClcObjectListenerAdapter() {
      @Override
      public void fieldsChanged(ClcObject model, boolean objectDiscarded) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            updateFields();
          }
        });
      }
    };

    objectEventListener = new ObjectListener() {
      void updateFieldsOnEventThread() {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            updateFields();
          }
        });
      }

      @Override
      public void eventOccurred(ObjectEvent event) {
        // Only residue-replacement and list-permutation events trigger a refresh; all other object
        // events are ignored.
        if (event instanceof SequenceResiduesReplacedEvent) {
          updateFieldsOnEventThread();
        } else if (event instanceof SequenceListPermutedEvent) {
          updateFieldsOnEventThread();
        }
      }
    };

    object.addClcObjectListener(clcObjectListener);
    object.addListener(objectEventListener);
    
    // Widgets are fetched once per editor instance; this class never replaces the list afterwards.
    ClcObjectInfoEditorWidgetsFacade widgetsFacade = ClcObjectInfoEditorWidgetsFacadeManager.getWidgetsFacade();
    ClcObjectInfoEditorContributionInput input = new ClcObjectInfoEditorAsContributionInput();
    this.widgets = widgetsFacade.getWidgets(input);
  }
  
  /**
   * Adapter that gives contributions live access to this editor's object, manager, font,
   * background and permission checks, reading the outer fields on every call.
   */
  private class ClcObjectInfoEditorAsContributionInput implements ClcObjectInfoEditorContributionInput {

    @Override
    public ClcObject getObject() {
      return ClcObjectInfoEditor.this.object;
    }

    @Override
    public WorkbenchManager getManager() {
      return ClcObjectInfoEditor.this.manager;
    }

    @Override
    public Font getWidgetFont() {
      return FONT;
    }

    @Override
    public Color getWidgetBackground() throws IllegalStateException {
      // The view exists only after createModelView, so a widget that calls this during getWidgets
      // in initEditorInstance gets an IllegalStateException.
      if (ClcObjectInfoEditor.this.view == null) {
        throw new IllegalStateException("Method getWidgetBackground() called too early");
      }
      return ClcObjectInfoEditor.this.view.getBackground();
    }
    
    @Override
    public String checkPermissions() {
      return ClcObjectInfoEditor.this.checkPermissions();
    }

    @Override
    public String checkPermissions(Permissions permissions) {
      return ClcObjectInfoEditor.this.checkPermissions(permissions);
    }
    
  }

  @Override
  public String getSideTitle() {
    return getName();
  }

  @Override
  public String getName() {
    return "Element Info";
  }

  @Override
  public ClcIcon getMenuIcon() {
    return new DefaultClcIcon("editors/element_info");
  }

  @Override
  public ClcObject[] getEditingObjects(boolean isDragging) {
    return new ClcObject[] {object};
  }

  protected JComponent createModelView() {
    view = new ClcFocusPanel();

    view.setLayout(new GridBagLayout());

    // This one constraints object is mutated and reused for every row; gridy advances as rows are
    // added.
    layout = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 2), 0, 0);

    filler = new JLabel();
    
    MapOfLists<ClcObjectInfoEditorWidgetGroup, ClcObjectInfoEditorWidget> groupToWidgets = MapOfLists.createEmpty();
    for (ClcObjectInfoEditorWidget widget : widgets) {
      ClcObjectInfoEditorWidgetGroup group = widget.getGroup();
      groupToWidgets.add(group, widget);
    }
    boolean firstGroup = true;
    for (Map.Entry<ClcObjectInfoEditorWidgetGroup, List<ClcObjectInfoEditorWidget>> entry : groupToWidgets.asMap().entrySet()) {
      ClcObjectInfoEditorWidgetGroup group = entry.getKey();
      
      // A blank label separates groups; none is placed before the first group.
      if (! firstGroup) {
        view.add(new JLabel(" "), layout);
        layout.gridy++;
      }
      // The group title spans both columns and takes horizontal weight, after which the weight is
      // reset for the widget rows.
      layout.weightx = 1;
      layout.gridwidth = 2;
      TitlePanel titlePanel = new TitlePanel(group.getCaption());
      view.add(titlePanel, layout);
      layout.gridy++;
      layout.weightx = 0;
    
      List<ClcObjectInfoEditorWidget> widgetsInGroup = entry.getValue();
      for (ClcObjectInfoEditorWidget widget : widgetsInGroup) {
        List<? extends ClcAction> actions = widget.getActions();
        ClcAction[] actionsArray = actions.toArray(new ClcAction[actions.size()]);
        JComponent component = widget.getComponent();
        FlippingTitleComponent flipSection = addFlipSection(widget.getCaption(), component, actionsArray, widget.isFillHorizontal());
        
        String openUkey = widget.getKey();
        // A restored user choice overrides the widget's own default open state.
        Boolean byUserstate = openUkeyToOpenByUserState.get(openUkey);
        if (byUserstate != null) {
          flipSection.setOpen(byUserstate);
        } else {
          flipSection.setOpen(widget.isOpenByDefault());
        }
        
        wrappedWidgetComponents.add(new WrappedWidgetComponent(widget, flipSection));
      }
      
      firstGroup = false;
    }
    // These constraints end up used by moveFillerToBottom: full two-column width on a new row
    // below the last section.
    layout.weightx = 1;
    layout.gridwidth = 2;

    layout.gridy++;
    layout.weightx = 0;

    scroller = new ClcFocusScrollPane(view);

    // On resize the panel is forced to the viewport width with its current height, which together
    // with the disabled horizontal scrollbar keeps content from extending sideways.
    scroller.addComponentListener(new ComponentListener() {
      @Override
      public void componentResized(ComponentEvent e) {
        view.setSize(new Dimension(scroller.getViewport().getWidth(), view.getHeight()));
        view.validate();
      }

      @Override
      public void componentHidden(ComponentEvent e) {
      }

      @Override
      public void componentMoved(ComponentEvent e) {
      }

      @Override
      public void componentShown(ComponentEvent e) {
      }
    });

    scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    ScrollPaneTools.speedUpVerticalScrolling(scroller);

    // The filler is placed last, then updateFields sets the initial visibility and contents of
    // every section.
    moveFillerToBottom();
    updateFields();
    return scroller;
  }

  /**
   * Make a flip section component and add it to the panel
   * 
   * @throws IllegalArgumentException
   *          if <code>comp</code> is null
   */
  private FlippingTitleComponent addFlipSection(String sectionTitle, JComponent comp, ClcAction[] hyperActions, boolean fillHorizontal) {
    if (comp == null) {
      throw new IllegalArgumentException("The component cannot be null");
    }
    FlippingTitleComponent flipper = ClcObjectInfoEditorWidgetComponents.createFlipSection(sectionTitle, comp, hyperActions, fillHorizontal);
    addComponent(flipper);
    return flipper;
  }

  /**
   * Add a component as a new row in the layout.
   */
  private void addComponent(JComponent comp) {
    // Each row has two cells: the component in the current column and an empty JPanel in the next,
    // both with weight 1. The column and weight are then restored and gridy advances. For example,
    // starting at row 1, the component goes to (0,1), the panel to (1,1), gridy becomes 2, and the
    // filler moves to row 2.
    layout.weightx = 1;
    view.add(comp, layout);
    layout.gridx++;
    layout.weightx = 1;
    JPanel p = new JPanel();
    view.add(p, layout);
    layout.gridx--;
    layout.weightx = 0;
    layout.gridy++;
    moveFillerToBottom();
    view.revalidate();
  }

  /**
   * Removing the filler first keeps a single filler, always in the lowest row, where weighty 1
   * makes it absorb extra vertical space; weighty is reset so later rows do not stretch.
   */
  private void moveFillerToBottom() {
    view.remove(filler);
    layout.weighty = 1;
    view.add(filler, layout);
    layout.weighty = 0;
  }

  @Override
  protected State getEditorState() {
    // Records each section's current open flag under its widget key.
    State map = new State();
    for (WrappedWidgetComponent each : wrappedWidgetComponents) {
      String ukey = each.getWidget().getKey();
      boolean open = each.getFlipSection().isOpen();
      map.put(ukey, open);
    }
    
    return map;
  }
  
  @Override
  protected void setEditorState(State state) {
    super.setEditorState(state);
    // Iterates the widget list rather than the built sections, so it can run before the view
    // exists. Keys without a stored Boolean are left to the widget's default.
    for (ClcObjectInfoEditorWidget widget : widgets) {
      String ukey = widget.getKey();
      Boolean open = (Boolean) state.get(ukey, Boolean.class);
      if (open != null) {
        openUkeyToOpenByUserState.put(ukey, open);
      }
    }
  }

  protected StructuralTextPrinter createPrinter() {
    StructuralTextPrinter printer = new StructuralTextPrinter(manager);
    return printer;
  }

  @Override
  public void doPrint() {
    int options = 1;
    PrintDialog pDialog = new PrintDialog(getManager().getCurrentMainFrame(), new PrintSetting[] {PrintSetting.VIEW, PrintSetting.CANVAS}, getManager(), "Print", "PrintGraphics", options) {
      protected static final long serialVersionUID = 1L;

      // Each call builds a new printer, so print and preview each use a fresh one.
      protected AbstractPrinterGraphical getPrinter() {
        return createPrinter();
      }

      @Override
      protected void confirmPressed() {
        super.confirmPressed();
        getPrinter().print();
      }

      @Override
      public void previewPressed() {
        super.previewPressed();
        getPrinter().preview();
      }
    };

    pDialog.setVisible(true);
  }

  @Override
  public void toPDF(File outputFile, PrintSetting printSetting, TextObservable to, Activity progress) throws IOException {
    createPrinter().toPdf(outputFile, to, progress);
  }
  
  @Override
  protected void cleanupInner() {
    super.cleanupInner();
    // The object is null if cleanup runs before initEditorInstance; the widget loop then iterates
    // the empty default list.
    if (object != null) {
      object.removeClcObjectListener(clcObjectListener);
      object.removeListener(objectEventListener);
    }
    for (ClcObjectInfoEditorWidget widget : widgets) {
      widget.cleanup();
    }
  }

  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.plugins.editors.structural.SequenceInfoEditor";
  }

  @Override
  public String getClcHelpId() {
    return "sequence_structure_editor";
  }

  @Override
  public int getPreferredLocation() {
    return 90;
  }
  
  /**
   * Pairs a widget with the flip section built for it, so updateFields and getEditorState can
   * reach both.
   */
  private static class WrappedWidgetComponent {
    private final ClcObjectInfoEditorWidget widget;
    private final FlippingTitleComponent flipSection;

    public WrappedWidgetComponent(ClcObjectInfoEditorWidget widget, FlippingTitleComponent flipSection) {
      this.widget = widget;
      this.flipSection = flipSection;
    }

    public ClcObjectInfoEditorWidget getWidget() {
      return widget;
    }

    public FlippingTitleComponent getFlipSection() {
      return flipSection;
    }
    
  }
}
