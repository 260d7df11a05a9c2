/*
 * Lets the user build a list of selected elements by picking them in navigator tabs and moving
 * them into a table. Items reach the table by one path: the Add button or a launch in a navigator
 * goes through the launcher into addObjects. addObjects checks each item against the active
 * restrictor joined with the global restrictor, and shows a warning when an item is rejected. The
 * batch checkbox switches the active restrictor between plain, folder-allowing and
 * metadata-allowing variants. When the restrictor changes, the current selection is re-added under
 * it. Navigator user states and the last tab id live in static fields shared by every panel in the
 * JVM, so one panel can restore what another stored.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.CanSelectPersistenceStructure;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.navigation.NavigatorObjectLauncher;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.role.RoleFromObjectTranslator;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;

/**
 * Owns its navigators, listeners and table until cleanup is called, after which deferred loads and
 * the Add-button check do nothing.
 */
public class MultiSelectPanel extends JPanel implements Cleanupable {
	public static final String BATCH_BOX_TOOLTIP = "<html>Choose this option to run the analysis once per selected batch unit.<br>Examples of batch units are individual data elements or folders containing<br>data elements that should be analyzed together.<br>An overview of the selected batch units is shown in the next wizard step.<br>See the manual for further details about using the batch option.</html>";
    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.UserInterface, "MultiSelectPanel" );
	
	private static final long serialVersionUID = -6786207931172429638L;
	
	public static final String ROLE_LABEL = "Workflow role";


	/**
	 * The current manager
	 */
	private final WorkbenchManager manager;


	/**
	 * The settings controlling the panel
	 */
	private final MultiSelectSettings settings;


	/**
	 * The restrictor choosing how element are allowed
	 */
	private MultiSelectRestrictor restrictor;

	/**
	 * The settings restrictor as given, kept unchanged so that restrictor can be switched back to
	 * it when batch mode or metadata selection no longer applies.
	 */
	private final MultiSelectRestrictor originalRestrictor;

	/**
	 * Used while the batch box is ticked: it accepts folders and, if a metadata facade exists,
	 * metadata tables as well.
	 */
	private final MultiSelectRestrictor iteratedInputRestrictor;


	/**
	 * Used outside batch mode when the settings allow metadata selection; it is also the
	 * restrictor the navigators are given.
	 */
	private final MultiSelectRestrictor nonIteratedWithMetadataInputRestrictor;

	/**
	 * The role selection widget, or null
	 */
	private RoleSelector roleSelector;


	/**
	 * The table of selected objects
	 */
	private PersistenceStructureTable objectTable = null;


	/*
	 * The navigator listener registered for all each navigators in the panel
	 */
	private final NavigatorListener navigatorListener;


	/**
	 * The simple label containing the "Selected elements" string
	 */
	private final JLabel selectionLabel;


	/**
	 * The warning label
	 */
	private final JLabel warningLabel;


	/**
	 * The batch checkbox
	 */
	private final JCheckBox batchBox;

	/**
	 * The objects taken from the current-objects container during the deferred load at
	 * construction; assigned only there.
	 */
	private ClcObject[] initialElements;


	/**
	 * The panel that is responsible for showing the navigators
	 */
	private NavigatorPanel navigatorPanel;


	/**
	 * True if clean-up has been done
	 */
	private boolean isCleanedUp = false;


	/**
	 * Starts disabled; updateAddButton enables it when the selected navigator holds at least one
	 * structure the restrictor accepts.
	 */
	private JButton addButton;


	private JButton removeButton;

	/**
	 * Built before any other field is assigned and registered with GlobalRestrictionManager, so it
	 * must only read fields when it is later invoked.
	 */
	private final GlobalObjectRestrictionListener globalObjectRestrictionListener;


	/**
	 * The role set through setSelectedRoleInitially; verifySelection compares the current role
	 * with it to decide if an empty selection is acceptable.
	 */
	private String selectedRoleInitially;

	/**
	 * Distinct roles mapped from the objects added most recently; empty when the selected
	 * navigator cannot map objects to roles.
	 */
	private Set<String> rolesBasedOnSelection = Collections.emptySet();


	/**
	 * A map mapping from class keys to user states for various
	 * navigators.
	 */
	private static Map<String, Serializable> userStateMap = new HashMap<String, Serializable>();

	/**
	 * The id of the last navigator that was selected
	 */
	private static String lastNavigatorId = null;

	/**
	 * When false, the selection getters return empty arrays even though the table still has rows.
	 */
	private boolean objectSelectionEnabled = true;


	/**
	 * Puts the given serializable userState into the map for this key
	 * 
	 * @param key the key
	 * @param userState the user state
	 */
	public static void putNavigatorUserState(String key, Serializable userState) {
		// The map is static, so a state stored here is seen by every later panel in this JVM until
		// clearNavigatorUserStates runs.
		userStateMap.put( key, userState );
	}


	/**
	 * Returns true if the userState map contains the given key
	 */
	public static boolean containsNavigatorUserState(String key) {
		// Lets the caller tell a stored null state apart from a key that was never stored.
		return userStateMap.containsKey( key );
	}


	/**
	 * Returns the serializable that should be used to populate any navigator
	 * which has user state matching the given key.
	 * 
	 * @param key the key
	 * 
	 * @return the serializable user state
	 */
	public static Serializable getNavigatorUserState(String key) {
		return userStateMap.get( key );
	}


	/**
	 * Clears the navigator user state. This means that the next time that a
	 * MultiSelectPanel is created (in this jvm instance), then navigators will
	 * be initialised from workspace.
	 */
	public static void clearNavigatorUserStates() {
		// Resetting lastNavigatorId as well means the next panel opens on the navigator panel's
		// default tab rather than the one last used.
		userStateMap.clear();
		lastNavigatorId = null;
	}

	/**
	 * Creates the panel given the settings and the manager
	 * 
	 * @param manager the manager
	 * @param settings the settings
	 */
	public MultiSelectPanel(WorkbenchManager manager, final MultiSelectSettings settings) {
		// The listener reads restrictor and objectTable only when it fires, so registering it
		// before those fields are set is allowed here.
		globalObjectRestrictionListener = createRestrictionListener();
		GlobalRestrictionManager.notifyWhileActive( globalObjectRestrictionListener );
		this.manager = manager;
		// restrictor starts equal to originalRestrictor; the updateRestrictor call near the end of
		// the constructor may replace it.
		this.restrictor = settings.getRestrictor();
		this.originalRestrictor = settings.getRestrictor();
		this.settings = settings;

		// Must follow the assignments of settings and originalRestrictor, because both factory
		// methods read those fields.
		this.iteratedInputRestrictor = createIteratedInputRestrictor();
		this.nonIteratedWithMetadataInputRestrictor = createNonIteratedWithMetadataInputRestrictor();

		setLayout( new GridBagLayout() );

		warningLabel = createWarningLabel();

		addButton = createAddButton();
		removeButton = createRemoveButton();

		// A subclass override of createRoleSelector runs here, inside the superclass constructor,
		// so it cannot rely on the subclass's own field initialisers.
		roleSelector = createRoleSelector( this::roleChanged );
		objectTable = createPersistenceStructureTableTable(manager);
		JScrollPane objectTableScroller = createObjectTableScroller();

		selectionLabel = new JLabel();
		// The table is empty at this point, so the label starts as "Selected elements (0)".
		updateSelectionLabel();

		// The navigator panel
		navigatorListener = createNavigatorListener();
		navigatorPanel = new NavigatorPanel();
		// Changing tabs changes which navigator's selection the Add button reflects, so the button
		// state is recomputed.
		navigatorPanel.addTabListener( new RefreshOnTabChangeListener() );

		// ... and fill it
		populateNavigatorPanel();

		// The table only receives items from the navigators, so dragging out of it is turned off.
		objectTable.addMouseListener( new ObjectTableMouseListener() );
		objectTable.setCanDragFrom( false );

		batchBox = createBatchBox();

		buildPanel(objectTableScroller);

		// Three event-queue hops push the focus request behind the events queued while the dialog
		// is built and shown, so the navigator ends up holding focus.
		SwingUtilities.invokeLater( () -> SwingUtilities.invokeLater( () -> SwingUtilities.invokeLater( () -> {
			requestFocusInNavigator();
		} ) ) );

		// Needs batchBox, which is created just above; the box starts unticked, so this picks
		// either the plain or the metadata restrictor.
		updateRestrictor();

		if ( settings.isLoadCurrentObjects() ) { 
			// Two hops let the dialog become visible and focused first, so getOwnerDialog can find
			// it and the busy window can attach to it.
			SwingUtilities.invokeLater( () -> SwingUtilities.invokeLater( () -> {
				JDialog ownerDiag = getOwnerDialog( manager );

				// The memory handler wraps the fetch so that running out of memory is reported
				// with the given message and not raised through the event thread.
				Runnable runnable = () -> {
					MemoryUtil.MemoryHandler mh = MemoryUtil.createMemoryHandler( manager, "Too many objects to fetch" );
					mh.handle( () -> {
						// The dialog should be disposed and we should be out
						// here
						if ( !isCleanedUp ) {
							CurrentObjectsContainer currentObjectsContainer = manager.getWorkspaceManager().getCurrentObjectsContainer();
							if ( currentObjectsContainer != null ) {
								try {
									initialElements = currentObjectsContainer.getCurrentObjects( CurrentObjectsContainer.Modifier.SELECTED );
									// Objects selected in an editor go straight into the table;
									// objects selected elsewhere are handed to the selected
									// navigator's launchObjects.
									if ( currentObjectsContainer instanceof Editor ) {
										addObjects( initialElements );
									} else {
										Navigator selectedNavigator = navigatorPanel.getSelectedNavigator();
										selectedNavigator.launchObjects( initialElements );
									}
								} catch ( Exception e ) {
									// Any failure is passed to the handler registered for that
									// exception class rather than thrown out of the event thread.
									manager.getExceptionHandlerRegister().getHandler( e.getClass() ).handleException( e );
								}
							}
						}
					} );
				};

				if (ownerDiag == null) {
					runnable.run();
				} else {
					String fetchElements = "Fetching elements";
					// A single-shot 300 ms timer delays the busy message, so the dialog appears
					// before the fetch starts.
					Timer timer = new Timer( 300, (ev) -> {
						BusyWindow.showBusyMessage( fetchElements, ownerDiag, runnable );
					});
					timer.setRepeats(false);
					timer.start();
				}
			} ) );
		}
	}


	/**
	 * Wraps the original restrictor so folders are accepted. When batch is possible and a metadata
	 * facade exists, it wraps again so metadata tables are accepted too, and the description
	 * changes to mention them.
	 */
	MultiSelectRestrictor createIteratedInputRestrictor() {
		MetadataInputFacade metadataInputFacade = settings.getMetadataInputFacade();
		AllowFolderRestrictor allowFolderRestrictor = new AllowFolderRestrictor( originalRestrictor );

		MultiSelectRestrictor res;
		if ( canBeInIteratedMode() && metadataInputFacade != null ) {
			res = metadataInputFacade.allowMetadataRestrictor( allowFolderRestrictor, "Select top folder, metadata table or elements" );
		} else {
			res = allowFolderRestrictor;
		}
		return res;
	}

	/**
	 * Without a metadata facade this returns originalRestrictor itself, so switching to it leaves
	 * restrictor unchanged and no re-add takes place.
	 */
	MultiSelectRestrictor createNonIteratedWithMetadataInputRestrictor() {
		MetadataInputFacade metadataInputFacade = settings.getMetadataInputFacade();
		if ( metadataInputFacade != null ) {
			return metadataInputFacade.allowMetadataRestrictor( originalRestrictor, originalRestrictor.getRestrictionDescription() );
		}
		return originalRestrictor;
	}


	/**
	 * Protected so a subclass can tie iterated mode to something other than the batch setting.
	 */
	protected boolean canBeInIteratedMode() {
		return settings.isCanDoBatch();
	}


	protected boolean canSelectMetadataWhenNonInIteratedMode() {
		return settings.isCanSelectMetadataWhenNotInBatchOrIterate();
	}


	/**
	 * Iterated mode is simply the state of the batch checkbox unless a subclass overrides this.
	 */
	protected boolean isInIteratedMode() {
		return isInBatchMode();
	}


	/**
	 * Lays out a grid: navigators in column 0 across rows 0 to 2, the add and remove buttons in
	 * column 1, the label over the table in column 2, and the batch box with the warning below
	 * everything in row 4.
	 */
	private void buildPanel(JScrollPane objectTableScroller) {
		GridBagConstraints gbc = new GridBagConstraints();

		// The navigator panel
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 0, 5);
		// The navigator gets no right inset so it sits flush against the arrow buttons.
		gbc.insets.right = 0;
		gbc.gridheight = 3;
		gbc.weightx = 1;
		// GridBagLayout copies the constraints on each add, so the same gbc object can be changed
		// and reused for the following components.
		add( navigatorPanel, gbc );

		// Reset the gbd
		gbc.gridheight = 1;
		gbc.weightx = 0;

		// The add button
		gbc.gridx++;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		// The add button is anchored south in row 1 and the remove button north in row 2, and both
		// rows have weight 1, so the pair meets in the vertical middle.
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.weighty = 1;

		add( addButton, gbc );

		gbc.gridy++;

		gbc.anchor = GridBagConstraints.NORTH;
		add( removeButton, gbc );

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 0;
		gbc.weightx = 0.75;
		gbc.insets.right = 5;
		// The selected label
		gbc.gridx++;
		// Back from row 2 to row 0 for the label in the third column.
		gbc.gridy -= 2;

		SelectionAdviceProvider selectionAdviceProvider = settings.getSelectionAdviceProvider();
		// Without an advice provider the bare label is added; with one, an info icon is placed
		// next to the label.
		if ( selectionAdviceProvider != null ) {
			ClcIcon adviceIcon = new DefaultClcIcon( "actions/info_guide_16_n_p.png" );
			JLabel adviceLabel = new JLabel( adviceIcon );
			adviceLabel.setToolTipText( selectionAdviceProvider.getTooltipText() );
			// The icon takes clicks only when the provider says it is clickable; otherwise it just
			// shows a tooltip.
			if ( selectionAdviceProvider.isClickable() ) {
				adviceLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
				adviceLabel.addMouseListener( new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						SelectionAdviceProvider.ClickInput clickInput = new ClickInputProviderImpl();
						selectionAdviceProvider.click( clickInput );
					}
				} );
			}

			JPanel selectionComponent = new JPanel();
			selectionComponent.setLayout( new BoxLayout( selectionComponent, BoxLayout.X_AXIS ) );
			selectionComponent.add( selectionLabel );
			selectionComponent.add( Box.createHorizontalStrut( 5 ) );
			selectionComponent.add( adviceLabel );

			add( selectionComponent, gbc );
		} else {
			add( selectionLabel, gbc );
		}

		// The scroller and similar
		gbc.gridy++;
		gbc.gridheight = 2;
		add( objectTableScroller, gbc );

		gbc.gridheight = 1;
		gbc.weightx = 0.0;

		// The bottom panel
		Box box = Box.createHorizontalBox();
		box.add(batchBox);
		box.add(warningLabel);
		gbc.gridx = 0;
		// Moves from row 1 to row 4, below the two-row table, and spans every column.
		gbc.gridy += 3;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		add( box, gbc );

		addButton.addActionListener( e -> add() );
		removeButton.addActionListener( e -> remove() );
	}


	/**
	 * Offers "Show Location" only when the selected navigator can select a structure and exactly
	 * one table row is selected, which ShowLocationAction relies on.
	 */
	private void handlePopupTrigger(MouseEvent e, Navigator nav) {

		PersistenceStructure[] selectedStructures = objectTable.getSelectedStructures();

		if ( nav instanceof CanSelectPersistenceStructure && selectedStructures != null && selectedStructures.length == 1 ) {

			JPopupMenu menu = new ClcPopupMenu();

			ClcAction action = new ShowLocationAction( nav, selectedStructures );
			action.init( manager );

			menu.add( action );
			menu.show( objectTable, e.getX(), e.getY() );
		}
	}


	/**
	 * The box is hidden when batch is not possible, so isInBatchMode then stays false for good.
	 */
	private JCheckBox createBatchBox() {
		JCheckBox b = new JCheckBox( "Batch" );
		b.setName( "batch.option" );
		boolean canDoBatch = settings.isCanDoBatch();
		b.setVisible( canDoBatch );
        b.setToolTipText(BATCH_BOX_TOOLTIP);
        b.addActionListener(new BatchButtonListener());
		return b;
	}


	/**
	 * Updates the type restrictor
	 */
	public void updateRestrictor() {
		updateRestrictor( isInIteratedMode() );
	}


	/**
	 * Picks the batch restrictor when iterating. Otherwise it picks the metadata restrictor if the
	 * settings allow metadata, else the original one. Only an actual change of restrictor triggers
	 * anything further.
	 */
	private void updateRestrictor(boolean iterableMode) {
		MultiSelectRestrictor restrictorToUse;
		if ( iterableMode ) {
			restrictorToUse = iteratedInputRestrictor;
		} else {
			if ( canSelectMetadataWhenNonInIteratedMode() ) {
				restrictorToUse = nonIteratedWithMetadataInputRestrictor;
			} else {
				restrictorToUse = originalRestrictor;
			}
		}

		if ( restrictorToUse != restrictor ) {
			restrictor = restrictorToUse;
			// The current selection is cleared and re-added under the new restrictor, so items it
			// no longer accepts are dropped with a warning. For example, unticking batch with a
			// folder selected removes the folder if the original restrictor refuses it.
			ClcObject[] selectedObjects = getSelectedObjects();
			setSelectedObjects( new String[0] );
			addObjects( selectedObjects );
			updateAddButton();
		}
	}

	/**
	 * Builds one instance of each registered navigator class through its no-argument constructor.
	 * A class that fails to instantiate is logged and skipped. A navigator that does not apply to
	 * the usage context is skipped before it is initialised.
	 */
	private void populateNavigatorPanel() {
		// Navigators get the metadata-aware restrictor joined with the global one, regardless of
		// batch mode; the table side filters again when items are added.
		MultiSelectRestrictor restrictor = getMetadataRestrictor();
		Collection<Class<? extends Navigator>> nCol = manager.getNavigationManager().getNavigatorClasses();
		NavigatorUsageContext navigatorUsageContext = settings.getNavigatorUsageContext();
		for (Class<? extends Navigator> navClass : nCol) {
			try {
				Navigator nav = navClass.getDeclaredConstructor().newInstance();
				if ( ! nav.isUseInContext( navigatorUsageContext ) ) {
					continue;
				}
				nav.init( manager );
				nav.setDialogContext( true );
				nav.setTypeRestrictor( restrictor );
				// Every launch from a navigator, including the Add button, ends in addObjects
				// through this launcher. Containers may be launched, so folders can reach the
				// table.
				nav.setObjectLauncher(new NavigatorObjectLauncher() {
					@Override
					public void launchObjects(ClcObject[] objects) {
						addObjects( objects );
					}

					@Override
					public boolean canLaunchContainers() {
						return true;
					}
				});
				navigatorPanel.addNavigator( nav );

				String classKey = nav.getClassKey();
				Serializable userState = null;
				// A state stored by an earlier panel wins; only when none exists is the state
				// copied from the matching navigator in the workspace.
				if (containsNavigatorUserState(classKey)) {
					userState = getNavigatorUserState(classKey);
				} else {
					// Nothing specified so far, start up navigator from
					// appearance in workspace for this navigator
					Navigator wsNavigator = getWorkspaceNavigator( nav );
					if ( wsNavigator != null ) {
						userState = wsNavigator.getUserState();
					}
				}
				if ( userState != null ) {
					nav.setUserState( userState );
				}

				nav.addNavigatorListener( navigatorListener );
			} catch ( ReflectiveOperationException e ) {
				LOGGER.error( "", e );
			}

		}

		// Restores the tab that was current when storeNavigatorStates last ran, if any.
		if ( lastNavigatorId != null ) {
			navigatorPanel.setCurrentNavigatorId( lastNavigatorId );
		}
	}


	/**
	 * On a global restriction change it re-filters the selection with the current restrictor. The
	 * table is rebuilt only when some object was dropped. Comparing counts is enough because
	 * filtering can only remove objects. The navigators are then given the new combined
	 * restrictor.
	 */
	private GlobalObjectRestrictionListener createRestrictionListener() {
		return (multiSelectRestrictor) -> {
			ClcObject[] filterSelection = GlobalRestrictionManager.filterSelection( getSelectedObjects(), restrictor );
			if ( filterSelection.length != getSelectedObjects().length ) {
				String[] filterSelectionIds = Arrays.stream( filterSelection ).map( Identified::getId ).toArray( String[]::new );
				setSelectedObjects( filterSelectionIds );
			}
			updateNavigatorTabsTypeRestrictor();
		};
	}


	private JLabel createWarningLabel() {
		JLabel l = new JLabel();
		l.setFont( l.getFont().deriveFont( Font.BOLD ) );
		return l;
	}


	private JButton createAddButton() {
		ClcIcon rightIcon = new DefaultClcIcon( "buttons/blue_arrow_right" );
		// An icon-only button; the tooltip carries its meaning.
		JButton button = new ClcIconButton( "", rightIcon );
		button.setToolTipText( "Add selected elements" );
		button.setEnabled( false );
		return button;
	}


	private JButton createRemoveButton() {
		ClcIcon leftIcon = new DefaultClcIcon( "buttons/blue_arrow_left" );
		JButton removeButton = new ClcIconButton( "", leftIcon );
		removeButton.setToolTipText( "Remove selected elements" );
		return removeButton;
	}


	private PersistenceStructureTable createPersistenceStructureTableTable(WorkbenchManager manager) {
		// Double-clicking a row removes the selected rows, the same as the remove button.
		PersistenceStructureTable table = new PersistenceStructureTable( manager, "Missing Element" ) {

			private static final long serialVersionUID = -1972222443414266404L;


			@Override
			protected void rowDoubleClicked(int row) {
				MultiSelectPanel.this.remove();
			}
		};
		// The tiny preferred and minimum sizes leave the table's size to the grid weights.
		table.setPreferredScrollableViewportSize( new Dimension( 25, 25 ) );
		return table;
	}


	private JScrollPane createObjectTableScroller() {
		JScrollPane objectTableScroller = new JScrollPane( objectTable );
		objectTableScroller.setName( "object.table.scroller" );
		objectTableScroller.setMinimumSize( new Dimension( 25, 25 ) );
		return objectTableScroller;
	}


	private NavigatorListener createNavigatorListener() {
		return new NavigatorListener() {

			@Override
			public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
			}


			@Override
			public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
				// Two event-queue hops let the navigator finish updating its current structures
				// before updateAddButton reads them.
				SwingUtilities.invokeLater( () -> SwingUtilities.invokeLater( () -> updateAddButton() ) );
			}
		};
	}


	/**
	 * Gets the corresponding he navigator from workspace (if any)
	 * 
	 * @param nav the navigator
	 * 
	 * @return the navigator from workspace with the same key, or null if no such
	 *         navigator found
	 */
	private Navigator getWorkspaceNavigator(Navigator nav) {
		String classKey = nav.getClassKey();
		// Looks up the workspace navigator by class key, so a navigator is matched with the
		// workspace navigator of the same class key.
		Navigator wsNavigator = manager.getWorkspaceManager().getCurrentWorkspace().getNavigator( classKey );
		return wsNavigator;
	}


	private void requestFocusInNavigator() {
		navigatorPanel.requestFocus();
	}


	/**
	 * Sets the navigator from user states on all navigators, taking the state
	 * from the current workspace.
	 */
	public void setNavigatorUserStateFromCurrentWorkspace() {
		// Overwrites whatever state the navigators currently hold, including states restored from
		// the static map.
		Collection<Navigator> navigators = navigatorPanel.getNavigators();
		for (Navigator nav : navigators) {
			Navigator wsNavigator = getWorkspaceNavigator( nav );
			if ( wsNavigator != null ) {
				Serializable userState = wsNavigator.getUserState();
				nav.setUserState( userState );
			}
		}
	}


	/**
	 * Updates the type restrictor for all navigators
	 */
	protected void updateNavigatorTabsTypeRestrictor() {
		MultiSelectRestrictor combined = getMetadataRestrictor();
		Collection<Navigator> navigators = navigatorPanel.getNavigators();
		navigators.forEach( (nav) -> nav.setTypeRestrictor( combined ) );
	}

	/**
	 * Uses the metadata restrictor when batch is possible or metadata selection is allowed, else
	 * the original one. In both cases the result is joined with the global restrictor.
	 */
	private MultiSelectRestrictor getMetadataRestrictor() {
		MultiSelectRestrictor res = originalRestrictor;
		if ( canBeInIteratedMode() || canSelectMetadataWhenNonInIteratedMode() ) {
			res = nonIteratedWithMetadataInputRestrictor;
		}
		return getCombinedRestrictor( res );
	}


	/**
	 * Builds a new wrapper on every call, so a later change of the global restrictor is picked up
	 * the next time it is called.
	 */
	private MultiSelectRestrictor getCombinedRestrictor(MultiSelectRestrictor base) {
		return new AndAppendableMultiSelectRestrictor( base, GlobalRestrictionManager.getRestrictor() );
	}


	/**
	 * Both conditions must hold: selection is enabled and the selected navigator offers at least
	 * one acceptable structure.
	 */
	private void updateAddButton() {
		addButton.setEnabled( objectSelectionEnabled && checkSelectedObjects() );
	}


	public final boolean isInBatchMode() {
		return batchBox.isSelected();
	}


	/**
	 * Registers a navigator for this component as a temporary navigator in the
	 * current workspace. De-registration should be done after this.
	 */
	public void register() {
		// Must be paired with deRegister, which takes no argument and removes the registered
		// source.
		manager.getWorkspaceManager().getCurrentWorkspace().registerTemporaryNavigatorSource( navigatorPanel );
	}


	/**
	 * Removes the registered navigator again
	 */
	public void deRegister() {
		manager.getWorkspaceManager().getCurrentWorkspace().deRegisterTemporaryNavigatorSource();
	}


	/**
	 * Does nothing unless the settings ask for it. It stores each navigator's state under its
	 * class key, plus the current tab id, in the static fields that populateNavigatorPanel reads.
	 */
	public void storeNavigatorStates() {
		if ( settings.isStoreNavigatorUserStates() ) {
			Collection<Navigator> navigators = navigatorPanel.getNavigators();
			for (Navigator nav : navigators) {
				putNavigatorUserState( nav.getClassKey(), nav.getUserState() );
			}
			lastNavigatorId = navigatorPanel.getSelectedNavigatorId();
		}
	}


	/**
	 * @see com.zalvevio.api.base.misc.Cleanupable#cleanup()
	 */
	@Override
	public void cleanup() {
		// Listeners are detached before the navigator panel is cleaned up, so a late type change
		// no longer calls updateAddButton.
		navigatorPanel.getNavigators().forEach( (nav) -> nav.removeNavigatorListener( navigatorListener ) );

		navigatorPanel.cleanup();
		// Set last; the deferred current-object load and checkSelectedObjects both test this flag.
		isCleanedUp = true;
	}


	private void updateSelectionLabel() {
		// With three rows the text reads "Selected elements (3)".
		selectionLabel.setText( "Selected elements (" + objectTable.getRowCount() + ")" );
	}


	public final void showWarning(String warning) {
		warningLabel.setVisible( true );
		warningLabel.setForeground( Color.red );
		// The text gets a trailing space, presumably to keep it off the box edge; the tooltip
		// holds the plain message for when the label is cut off.
		warningLabel.setText( warning + " " );
		warningLabel.setToolTipText( warning );
		warningLabel.setIcon( new DefaultClcIcon( "messages/alert_or_warning_1" ) );
	}


	private void clearWarningAndErrorLabel() {
		warningLabel.setVisible( false );
		warningLabel.setText( "" );
		warningLabel.setToolTipText( "" );
		warningLabel.setIcon( EmptyIcon.getInstance() );
	}


	/**
	 * Reads the selected navigator's current structures and the matching types, pairing them by
	 * index. When types are null, any structure is enough. Otherwise a pair counts only if its
	 * type is non-null and the restrictor accepts its structure. Example: types {A, null} with
	 * only the second structure accepted gives false.
	 */
	private boolean checkSelectedObjects() {
		if ( isCleanedUp ) {
			return false;
		}

		Navigator selectedNavigator = navigatorPanel.getSelectedNavigator();
		PersistenceStructure[] structs = selectedNavigator.getCurrentPersistenceStructures();
		Class<?>[] objectTypes = selectedNavigator.getCurrentObjectTypes();

		if (objectTypes == null) {
			return ! Null.isEmpty( structs );
		}

		// Filter out what we are allowed to add
		List<Class<?>> resTypes = new ArrayList<>();
		for (int i = 0; i < objectTypes.length && i < structs.length; i++) {
			Class<?> type = objectTypes[ i ];
			if (type != null ) {

				PersistenceStructure struct = structs[ i ];
				if ( restrictor.persistenceStructureSelected( struct ) ) {
					resTypes.add( type );
				}
			}
		}
		return resTypes.size() > 0;
	}


	/**
	 * The wait cursor stays until launchCurrentObjects returns; the launched objects come back
	 * through the launcher into addObjects.
	 */
	private synchronized void add() {
		Cursor c = getCursor();
		setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

		Navigator selectedNavigator = navigatorPanel.getSelectedNavigator();
		selectedNavigator.launchCurrentObjects();

		setCursor( c );
	}


	/**
	 * Hook for subclasses, called after the table contents change.
	 */
	protected void selectionChanged() {
	}


	protected void roleChanged() {
	}


	/**
	 * Skips null input. For each object it rejects nulls with an error dialog and ignores objects
	 * already in the table by id. It checks the rest against the current restrictor joined with
	 * the global one, and adds those that pass. Then it runs the selection hooks and updates the
	 * label and the roles.
	 */
	private void addObjects(ClcObject[] objects) {
		if ( objects == null ) {
			return;
		}
		// Runs in the EDT
		Edt.execute( () -> {
			boolean addWarningShown = false;

			ArrayList<ClcObject> resObjects = new ArrayList<>();
			clearWarningAndErrorLabel();

			MultiSelectRestrictor combinedRestrictor = getCombinedRestrictor( restrictor );
			for (ClcObject object : objects) {
				if ( object == null ) {
					ClcMessages.showError( this, "Corrupt Element", "The element seems corrupt" );
				} else if ( !isContained( object ) ) {

					PersistenceStructure persistenceContainer;
					// A folder is checked through its persistence container; any other object
					// through its object holder.
					if (object instanceof FolderObject) {
						persistenceContainer = ((FolderObject) object).getPersistenceContainer();
					} else {
						persistenceContainer = (PersistenceStructure) object.getObjectHolder();
					}

					// Re-read for every candidate, so canAddObject sees the objects added earlier
					// in this same loop.
					ClcObject[] selectedObjects = getSelectedObjects();
					if (combinedRestrictor.persistenceStructureSelected( persistenceContainer ) && combinedRestrictor.canAddObject( selectedObjects, object ) ) {
						objectTable.addObject( object );
						resObjects.add( object );
					} else {
						addWarningShown = true;
						// The warning uses the active restrictor's description, not the combined
						// one.
						showWarning( restrictor.getRestrictionDescription() );
					}
				}
			}

			ClcObject[] newSelectedObjects = getSelectedObjects();
			// A rejection warning is not overwritten by the whole-selection check; that check runs
			// only when every object was accepted.
			if (!addWarningShown) {
				if ( !combinedRestrictor.verifySelection( newSelectedObjects ) ) {
					showWarning( combinedRestrictor.getRestrictionDescription() );
				}
			}
			selectionChanged();
			updateSelectionLabel();

			objectsAdded( resObjects );
			// Only the newly accepted objects are used, not the whole table.
			updateRoleBasedOnSelection( resObjects );
		} );
	}


	/**
	 * Records the distinct non-null roles that the selected navigator maps the given objects to.
	 * It sets the role only when roles are enabled, none is chosen yet and exactly one role was
	 * found. For example, objects mapping to "R" and null give {R}, so "R" is selected.
	 */
	private void updateRoleBasedOnSelection(Collection<ClcObject> objects) {
		Navigator selectedNavigator = navigatorPanel.getSelectedNavigator();
		if ( ! (selectedNavigator instanceof RoleFromObjectTranslator) ) {
			rolesBasedOnSelection = Collections.emptySet();
			return;
		}

		RoleFromObjectTranslator translator = ( RoleFromObjectTranslator ) selectedNavigator;
		Set<String> distinctRoles = objects.stream().map( translator::getRole ).filter( Objects::nonNull ).collect( Collectors.toCollection( HashSet::new ) );
		rolesBasedOnSelection = distinctRoles;
		if ( ! isRoleEnabled() ) {
			return;
		}

		if ( getSelectedRole() != null ) {
			return;
		}

		if ( distinctRoles.size() == 1 ) {
			String role = distinctRoles.iterator().next();
			setSelectedRole( role );
		}
	}


	protected void objectsAdded(List<ClcObject> objects) {
	}


	private boolean isContained(ClcObject object) {
		// A linear scan matching ids, so each added object costs one pass over the table.
		return IntStream.range( 0, objectTable.getRowCount() ).anyMatch( (i) -> objectTable.getObjectAt( i ).getId().equals( object.getId() ) );
	}


	/**
	 * Removes the highlighted rows now; the re-check, label and hook run on the next event-queue
	 * pass, after the table has updated.
	 */
	private void remove() {
		objectTable.removeSelectedObjects();
		SwingUtilities.invokeLater( () -> {
			MultiSelectRestrictor combinedRestrictor = getCombinedRestrictor( restrictor );
			if ( combinedRestrictor.verifySelection( getSelectedObjects() ) ) {
				clearWarningAndErrorLabel();
			} else {
				showWarning( combinedRestrictor.getRestrictionDescription() );
			}
			updateSelectionLabel();
			selectionChanged();
		} );
	}


	/**
	 * Returns the first window owned by the main frame that is a JDialog and holds the focus
	 * owner, or null. A null result makes callers run their work directly without a busy window.
	 */
	private static JDialog getOwnerDialog(WorkbenchManager manager) {
		JDialog ownerDiag = null;
		java.awt.Window[] ownedWindows = manager.getCurrentMainFrame().getOwnedWindows(); 
		for (java.awt.Window w : ownedWindows) {
			if (w.getFocusOwner() != null && (w instanceof JDialog)) {
				ownerDiag = (JDialog) w;
				break;
			}
		}
		return ownerDiag;
	}

	/**
	 * Sets the clcObjects as being selected in the object table. In case there
	 * are a lot of objects to be added, a BusyWindow is popped up.
	 * 
	 * @param clcObjectIds the ids of the objects to be selected.
	 */
	public final void setSelectedObjects(String[] clcObjectIds) {
		// The table, label and warning are cleared at once, while filling may be deferred, so a
		// read right after this call can see an empty selection.
		objectTable.removeAllRows();
		updateSelectionLabel();
		clearWarningAndErrorLabel();

		// An empty array clears the selection and notifies the hook straight away.
		if ( clcObjectIds.length == 0 ) {
			selectionChanged();
			return;
		}

		// Handle the case where the objects are available in the usage cache only
		UsageCache cache = UsageCache.getInstance();
		ClcObject[] cached = new ClcObject[ clcObjectIds.length ];
		for (int i = 0; i < clcObjectIds.length; i++) {
			cached[ i ] = cache.getCached( clcObjectIds[ i ] );
		}

		// . . . and simply add them if non-null
		int index = ArrayTools.indexOf( cached, null );
		if ( index < 0 ) {
			// OK, all were found in cache. Add all the elements and notify
			// listeners
			for (ClcObject o : cached) {
				objectTable.addObject( o );
			}
			updateSelectionLabel();
			selectionChanged();
			return;
		}

		// If any id is missing from the cache, every id is fetched from the persistence manager on
		// a later event-queue pass, cached ones included.
		SwingUtilities.invokeLater( () -> SwingUtilities.invokeLater( () -> {

			JDialog ownerDiag = getOwnerDialog( manager );
			Runnable runnable = () -> {
				for (String clcObjectId : clcObjectIds) {
					try {
						objectTable.addObject( PersistenceModelManager.getInstance().fetch( clcObjectId ) );
					} catch ( PersistenceException e ) {
					}
				}
				updateSelectionLabel();
				selectionChanged();
			};
			// If there is no owner dialog, we should avoid BusyWindow alltogether
			if ( ownerDiag == null ) {
				runnable.run();
			} else {
				BusyWindow.showBusyMessage( "Fetching elements", ownerDiag, runnable );
			}
		} ) );
	}


	public final PersistenceStructure[] getSelectedStructures() {
		return objectSelectionEnabled ? objectTable.getAllStructures() : new PersistenceStructure[0];
	}


	public final ClcObject[] getSelectedObjects() {
		if ( ! objectSelectionEnabled ) {
			return new ClcObject[0];
		}
		// Maps each table structure to its object, in table row order.
		return Arrays.stream( objectTable.getAllObjects() ).map( PersistenceStructure::getObject ).toArray( ClcObject[]::new );
	}


	/**
	 * Returns null whenever no role selector exists.
	 */
	public String getSelectedRole() {
		if ( isRoleEnabled() ) {
			return roleSelector.getSelectedRole();
		}
		return null;
	}

	public void setSelectedRole(String role) {
		if ( isRoleEnabled() ) {
			roleSelector.setSelectedRole( role );
		}
	}


	public Set<String> getRolesBasedOnSelection() {
		return rolesBasedOnSelection;
	}


	/**
	 * Records the role for later comparison in verifySelection and applies it to the selector.
	 */
	public void setSelectedRoleInitially(String role) {
		selectedRoleInitially = role;
		setSelectedRole( role );
	}


	public final String[] getSelectedObjectIds() {
		if ( ! objectSelectionEnabled ) {
			return new String[0];
		}
		return Arrays.stream( objectTable.getAllObjects() ).map( Identified::getId ).toArray( String[]::new );
	}


	/**
	 * Gets the selected <tt>Sequence</tt>'s. This includes children of folders.
	 * 
	 * @return the array of sequences
	 */
	public final Sequence[] getSelectedSequencesRecursive() {
		List<Sequence> objs = new ArrayList<Sequence>();

		PersistenceStructure[] oArray = objectTable.getAllObjects();
		for (PersistenceStructure ps : oArray) {
			ClcObject obj = ( ClcObject ) ps.getObject();
			List<ClcObject> containedObjs = obj.getContainedObjects();
			for (ClcObject containedObj : containedObjs) {
				ClcObject object = containedObj.createObject();
				if (object instanceof Sequence) {
					objs.add((Sequence) object);
				}
			}
			if (obj instanceof Sequence) {
				objs.add((Sequence) obj);
			}
		}
		return objs.toArray(new Sequence[0]);
	}


	/**
	 * Removes all the selected objects
	 */
	public void removeSelectedObject() {
		// Clears every row, whatever the table's row selection.
		objectTable.removeAllRows();
	}


	/**
	 * A role selector reporting an invalid choice fails at once. Otherwise the active restrictor
	 * decides. The exception is an empty selection with roles enabled and a role different from
	 * the initial one, which passes. Example: initial null, role "R" chosen and no elements gives
	 * true.
	 */
	public boolean verifySelection() {
		if ( isRoleEnabled() && ! roleSelector.isValidSelection() ) {
			return false;
		}
		ClcObject[] selectedObjects = getSelectedObjects();
		boolean verifiedSelectedObjects = restrictor.verifySelection( selectedObjects );
		if ( ! verifiedSelectedObjects && isRoleEnabled() ) {
			// only a problem if no element selected and no role selected (if we differ from the initial role)
			if ( selectedObjects == null || selectedObjects.length == 0 ) {
				String selectedRole = getSelectedRole();
				if ( ! Objects.equals( selectedRole, selectedRoleInitially ) ) {
					// the role selection changed, so we approve the selection (nothing and a role is ok)
					return true;
				}
			}
		}
		return verifiedSelectedObjects;
	}


	/**
	 * Returning null disables every role feature; subclasses override this to supply a selector.
	 */
	protected RoleSelector createRoleSelector(RoleSelectorListener listener) {
		return null;
	}


	protected final boolean isRoleEnabled() {
		return roleSelector != null;
	}


	/**
	 * Accepts folders and containers outright, and defers everything else to the wrapped
	 * restrictor. Recycled objects are always refused. The description reflects the last
	 * canAddObject call.
	 */
	static final class AllowFolderRestrictor implements MultiSelectRestrictor {

		static final String DEFAULT_RESTRICTION_DESCRIPTION = "Select top folder or elements";


		private final ClcObject[] noSelectedObjects = new ClcObject[0];

		private String restrictionDescription = DEFAULT_RESTRICTION_DESCRIPTION;

		private final MultiSelectRestrictor originalRestrictor;


		public AllowFolderRestrictor(MultiSelectRestrictor originalRestrictor) {
			this.originalRestrictor = originalRestrictor;
		}


		@Override
		public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
			// Reset on every call, so a description from an earlier refusal does not persist.
			restrictionDescription = DEFAULT_RESTRICTION_DESCRIPTION;
			if ( PersistenceUtil.isRecycled( candidateObject ) ) {
				return false;
			}
			if ( candidateObject instanceof FolderObject ) {
				return true;
			}
			// The wrapped restrictor is asked about the candidate alone, with an empty selection,
			// so limits that depend on the rest of the selection are left to verifySelection.
			if ( ! originalRestrictor.canAddObject( noSelectedObjects, candidateObject ) ) {
				restrictionDescription = originalRestrictor.getRestrictionDescription();
				return false;
			}
			return true;
		}


		@Override
		public boolean verifySelection(ClcObject[] selectedObjects) {
			return MultiSelectPanel.verifySelectionWithFolders( originalRestrictor, selectedObjects );
		}


		@Override
		public ClcIcon getIcon() {
			return new SimpleClcIcon( IconLoader.loadIcon( "navigator/location_closed_16_n_p.png" ) );
		}


		@Override
		public String getRestrictionDescription() {
			return restrictionDescription;
		}


		@Override
		public boolean persistenceStructureSelected(PersistenceStructure persistenceStructure) {
			if ( persistenceStructure instanceof PersistenceContainer ) {
				return true;
			}
			return originalRestrictor.persistenceStructureSelected( persistenceStructure );
		}


		@Override
		public boolean showContainer(PersistenceContainer container) {
			return originalRestrictor.showContainer( container );
		}

	}


	/**
	 * Empty selections fail and folders are not checked. A lone object refused by the restrictor
	 * makes the result false. A second refused object is checked together with the first refused
	 * one: if the pair fails the method returns false, otherwise the flag becomes true again.
	 * Example: A and B each refused but accepted as a pair gives true.
	 */
	static boolean verifySelectionWithFolders(MultiSelectRestrictor originalRestrictor, ClcObject[] selectedObjects) {
		if (selectedObjects.length == 0) {
			return false;
		}

		boolean selectionOk = true;
		ClcObject firstNonFolderObject = null;
		for (ClcObject selectedObject : selectedObjects) {
			if ( ! ( selectedObject instanceof FolderObject) ) {
				// It was not a folder - verify the object
				if ( ! originalRestrictor.verifySelection( new ClcObject[] { selectedObject } ) ) {
					if ( firstNonFolderObject == null ) {
						firstNonFolderObject = selectedObject;
						selectionOk = false;
					} else {
						selectionOk = true;
						if ( ! originalRestrictor.verifySelection( new ClcObject[] { firstNonFolderObject, selectedObject } ) ) {
							// so we've seen at least two that were not OK, so we fail
							return false;
						}
					}
				}
			}
		}
		return selectionOk;
	}


	/**
	 * Popup action that asks the navigator to select the chosen table row's structure.
	 */
	private class ShowLocationAction extends ClcAction {
		private static final long serialVersionUID = 8628117292535057760L;

		private final Navigator nav;
		private final PersistenceStructure[] selectedStructures;


		public ShowLocationAction(Navigator nav, PersistenceStructure[] selectedStructures) {
			this.nav = nav;
			this.selectedStructures = selectedStructures;
		}


		@Override
		protected ClcIcon createIcon() {
			return new DefaultClcIcon( "actions/find_in_project" );
		}


		@Override
		public boolean appliesTo(Class<?>[] typeList) {
			return true;
		}


		@Override
		public String getName() {
			return "Show Location";
		}


		@Override
		public int getPreferredMenuLocation() {
			return 0;
		}


		@Override
		public boolean isInToolBar() {
			return false;
		}


		@Override
		public boolean isInMenu() {
			return true;
		}


		public double getVersion() {
			return 0.0;
		}


		@Override
		public String getClassKey() {
			return "dslkfgjfdfs3";
		}


		@Override
		protected void execute(ActionEvent e) {
			// handlePopupTrigger builds this action only with exactly one selected structure, so
			// index 0 exists.
			PersistenceStructure persistenceStructure = selectedStructures[ 0 ];
			if ( persistenceStructure != null ) {
				nav.setSelectedStructure( persistenceStructure );
			}

		}
	}


	private class RefreshOnTabChangeListener implements NavigatorPanel.TabListener {

		@Override
		public void onTabChanged() {
			updateAddButton();
		}

	}


	// Makes it possible to right click selection with ease
	private class ObjectTableMouseListener extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			mouseEvent( e );
		}


		@Override
		public void mousePressed(MouseEvent e) {
			mouseEvent( e );
		}


		/**
		 * Popup triggers come on press on some platforms and on release on others, so both are
		 * checked. The row under the pointer is selected first, so the popup applies to it.
		 */
		private void mouseEvent(MouseEvent e) {
			if ( e.isPopupTrigger() ) {
				Navigator nav = navigatorPanel.getSelectedNavigator();
				int rowAtPoint = objectTable.rowAtPoint( new Point( e.getX(), e.getY() ) );
				objectTable.getSelectionModel().setSelectionInterval( rowAtPoint, rowAtPoint );
				handlePopupTrigger( e, nav );
			}
		}
	}


	/**
	 * Ticking or unticking batch re-runs the restrictor choice, which may re-add the selection
	 * under a different restrictor.
	 */
	private class BatchButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateRestrictor();
		}
	}


	/**
	 * Hands the advice provider the manager and this panel as the component that owns whatever it
	 * shows.
	 */
	private class ClickInputProviderImpl implements SelectionAdviceProvider.ClickInput {
		@Override
		public WorkbenchManager getManager() {
			return manager;
		}


		@Override
		public JComponent getOwnerComponent() {
			return MultiSelectPanel.this;
		}
	}


	public interface RoleSelectorListener {

		void onRoleChanged();

	}


	/**
	 * Supplied by createRoleSelector. Its validity check feeds verifySelection, and its selected
	 * role is read and set through this panel's role methods.
	 */
	public interface RoleSelector {

		String getSelectedRole();

		void setSelectedRole(String role);

		boolean isValidSelection();

		JComponent getWidget();

	}

}
