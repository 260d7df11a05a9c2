/*
 * Provides a Swing table that picks a cell renderer for each column's value class, using either
 * its own per-type renderers or ones registered globally by callers. Every renderer paints
 * alternating row stripes and a selection colour that depends on whether the table has keyboard
 * focus. HTML cells are drawn by a shared editor pane that also receives the table's mouse events,
 * translated into cell coordinates, so links inside cells react to hover and click. The table can
 * also build a column-visibility model. When the estimated total row height no longer fits in an
 * int, the normal UI is swapped for one that paints a warning text, and it is swapped back once
 * the estimate fits again.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.util.BooleanFormatTools;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.free.actions.framework.toolbar.ClipTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.ClcTableCellObject;
import com.zalvevio.api.free.editors.framework.PreferredHeight;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Extends ClipTable, so the table model, workbench manager and clipboard behaviour come from that
 * superclass, while rendering, sizing and column handling are added here.
 */
public class ClcTable extends ClipTable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ClcTable");

    private static final long serialVersionUID = -3319787869614809621L;

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * Built once when the class loads, using the default locale at that moment; the numeric
     * pattern yields a four-digit year, month and day separated by dashes.
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN, Locale.getDefault());

    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN, Locale.getDefault());

    /**
     * Each table owns one instance of every renderer below, and Swing reuses that instance for
     * every cell of the matching class. Any state a renderer sets must therefore be reset on each
     * call, or it carries over from one cell to the next.
     */
    private final DefaultCLCTableCellRenderer defaultRenderer = new DefaultCLCTableCellRenderer();

    private final ClcIconRenderer iconRenderer = new ClcIconRenderer();

    private final ClcBooleanRenderer booleanRenderer = new ClcBooleanRenderer();

    private final ClcNumberRenderer numberRenderer = new ClcNumberRenderer();

    private final ClcColorRenderer colorRenderer = new ClcColorRenderer(true);

    private final ClcLocalDateRenderer localDateRenderer = new ClcLocalDateRenderer();

    private final ClcLocalDateTimeRenderer localDateTimeRenderer = new ClcLocalDateTimeRenderer();

    /**
     * Constructing this renderer registers it as a mouse and mouse-motion listener on this table,
     * so HTML links work without any further setup by the caller.
     */
    private final ClcHtmlRenderer htmlRenderer = new ClcHtmlRenderer(this);

    private final PersistenceStructureRenderer persistenceStructureRenderer = new PersistenceStructureRenderer();

    private final ClcNumberStringRenderer clcNumberStringRenderer = new ClcNumberStringRenderer();

    /**
     * True while the estimate in checkOverflow exceeds Integer.MAX_VALUE; getPreferredSize and the
     * installed UI both follow this flag.
     */
    private boolean sizeOverflow = false;

    /**
     * Once set by the per-row setRowHeight, it stays true for the table's lifetime, and
     * checkOverflow returns at once from then on.
     */
    private boolean sizeOverflowDetectionDisabled = false;

    /**
     * A single warning UI per table; it also stores the UI it replaced, so that UI can be put back
     * later.
     */
    private WarningTableUI warningTable = new WarningTableUI();

    private static final Color BACKGROUND = UIManager.getColor("Table.background");

    private static final Color SELECTION = UIManager.getColor("Table.selectionBackground");

    /**
     * A copy-on-write list, so a listener may add or remove listeners while columnMoved is
     * iterating, without a concurrent-modification failure.
     */
    private List<ColumnMovedListener> columnMovedListeners = new CopyOnWriteArrayList<>();

	/**
	 * One pixel above and below and two pixels left and right; this replaces whatever border the
	 * default renderer set, including the focus-cell border.
	 */
	public static final Border RENDERED_BORDER = new EmptyBorder(1, 2, 1, 2);

    public ClcTable(TableModel dm)
    {
        // Passes a null workbench manager; what ClipTable does with null is decided there.
        this(null, dm);
    }

    /**
     * Re-evaluates size overflow on every model change, then lets JTable process the event.
     * Finally, it clears the selection when a single event updates a bounded range of several
     * rows.
     */
    @Override
    public void tableChanged(TableModelEvent e)
    {
        // Runs before super.tableChanged, so the warning UI is already in place, or already
        // removed, when JTable revalidates for the new row count.
        checkOverflow();
        super.tableChanged(e);
        // For example, an UPDATE event for rows 3 to 7 clears the selection. An update of row 4
        // alone keeps it, and so does a whole-table change, whose last row is reported as
        // Integer.MAX_VALUE.
        if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE && e.getLastRow() != e.getFirstRow())
        {
            // An update spanning several rows clears the selection
            clearSelection();
        }
    }

    /**
     * TableConstructor with a model
     */
    public ClcTable(WorkbenchManager manager, TableModel dm) {
        super(manager, dm);
        init();
    }

    private void init()
    {
        // Horizontal lines are off and vertical lines are on. The one-pixel horizontal intercell
        // spacing leaves room for the vertical lines, and zero vertical spacing keeps the rows
        // flush.
        setShowGrid(false);
        setIntercellSpacing(new Dimension(1, 0));
        setShowHorizontalLines(false);
        setShowVerticalLines(true);
        setGridColor(CLCStyles.COLOR_TABLE_LINE);

        // Repaints on focus gain and focus loss because setBackgroundOnRendererComponent picks a
        // different selection colour depending on whether the table has focus.
        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                ClcTable.this.repaint();
            }

            @Override
            public void focusGained(FocusEvent e)
            {
                ClcTable.this.repaint();
            }
        });
        final TableColumnModel textColumnModel = getColumnModel();

        // The anonymous header catches a NullPointerException thrown while painting. It logs the
        // exception and then swaps in a plain header renderer.
        setTableHeader(new JTableHeader(textColumnModel)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g)
            {
                try
                {
                    super.paint(g);
                }
                catch (final NullPointerException e)
                {
                    LOGGER.warn("problem setting up table", e);
                    // setDefaultRenderer here is the header's own method, not the table's. It is
                    // deferred with invokeLater so the swap happens after the failing paint has
                    // returned, and the next repaint uses the plain renderer.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setDefaultRenderer(new DefaultTableCellRenderer());
                        }
                    });
                }
            }
        });
        // Stops the user from dragging columns. Programmatic column moves still reach columnMoved
        // below.
        getTableHeader().setReorderingAllowed(false);
    }

	/**
	 * Resolves a renderer in a fixed order. Renderers registered through registerRenderer win
	 * first, then the built-in exact matches and subtype matches, and defaultRenderer is the
	 * fallback. For example, a column of class Integer gets numberRenderer, because Number is
	 * assignable from Integer. A subclass of Color is not matched by the equals test and falls
	 * through to the default.
	 */
	@Override
	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		DefaultCLCTableCellRenderer renderer = providerMap.get(columnClass);
		if (renderer != null) {
			return renderer;
		}
		if (Icon.class.equals(columnClass)) {
			return iconRenderer;
		}
		if (Boolean.class.equals(columnClass)) {
			return booleanRenderer;
		}
		// Matches any Number subtype, so Integer, Long and Double columns all get the
		// right-aligned renderer with plain toString text.
		if (Number.class.isAssignableFrom(columnClass)) {
			return numberRenderer;
		}
		if (Color.class.equals(columnClass)) {
			return colorRenderer;
		}
		if (LocalDate.class.equals(columnClass)) {
			return localDateRenderer;
		}
		if (LocalDateTime.class.equals(columnClass)) {
			return localDateTimeRenderer;
		}
		if (HtmlString.class.equals(columnClass)) {
			return htmlRenderer;
		}
        // Classes registered with registerCustomHtmlHandler share the HTML renderer, which turns
        // each value into an HtmlString through its handler.
        if (customHtmlHandlers.containsKey(columnClass)) {
            return htmlRenderer;
        }
		if (NumberString.class.equals(columnClass)) {
			return clcNumberStringRenderer;
		}
		if (PersistenceStructure.class.isAssignableFrom(columnClass)) {
			return persistenceStructureRenderer;
		}
		return defaultRenderer;
    }
    
	/**
	 * Static and shared by every ClcTable in the process. A class registered here overrides the
	 * built-in renderer for that exact class in all tables.
	 */
	static Map<Class<?>, DefaultCLCTableCellRenderer> providerMap = new HashMap<>();

    /**
     * Registering the same class again replaces the earlier renderer, because this is a plain
     * HashMap put.
     */
    public static void registerRenderer(Class<?> c, DefaultCLCTableCellRenderer tableCellRenderer) {
        providerMap.put(c , tableCellRenderer);
    }

    /**
     * Static, exact-class keyed handlers. The HTML renderer uses them both to produce markup and
     * to receive hyperlink events for values of that class.
     */
    private static Map<Class<?>, CustomHtmlHandler<?>> customHtmlHandlers = new HashMap<>();

    /**
     * This method will allow for registering a custom renderer for arbitrary
     * object types.
     *
     * @param c the type.
     * @param handler handler for rendering the type and open when clicked.
     */
    public static <T> void registerCustomHtmlHandler(Class<T> c, CustomHtmlHandler<T> handler) {
        // A later registration for the same class replaces the earlier handler in all tables.
        customHtmlHandlers.put(c , handler);
    }

    /**
     * A selected row gets the inactive selection colour when the table lacks focus and the normal
     * selection colour when it has focus. An unselected odd row gets the stripe colour, and an
     * unselected even row gets the table background. For example, unselected row 3 is striped and
     * unselected row 4 is plain, whatever the focus.
     */
    private static void setBackgroundOnRendererComponent(Component c, JTable table, int row)
    {
        if (!table.hasFocus())
        {
            if (table.isRowSelected(row))
            {
                c.setBackground(CLCStyles.COLOR_TABLE_SELECTED_INACTIVE);
            }
            else if (row % 2 == 1)
            {
                c.setBackground(CLCStyles.COLOR_TABLE_BACKGROUND_2);
            }
            else
            {
                c.setBackground(BACKGROUND);
            }
        }
        else
        {
            if (table.isRowSelected(row))
            {
                c.setBackground(SELECTION);
            }
            else if (row % 2 == 1)
            {
                c.setBackground(CLCStyles.COLOR_TABLE_BACKGROUND_2);
            }
            else
            {
                c.setBackground(BACKGROUND);
            }
        }
    }

    /**
     * A ClcTableCellObject supplies its own tooltip. Any other non-null value shows its trimmed
     * toString text, and a null value sets a null tooltip.
     */
    private static void setTooltipOnRendererComponent(JComponent c, Object value) {
        if (value instanceof ClcTableCellObject) {
            c.setToolTipText(((ClcTableCellObject) value).getToolTip());
        } else {
            final String text;
            if (value != null) {
                text = StringUtils.trimToEmpty(value.toString());
            } else {
                text = null;
            }
            c.setToolTipText(text);
        }
    }

    /**
     * TableCellRenderer with alternating row backgrounds.
     */
    public static class DefaultCLCTableCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 5097555970929253444L;

        /**
         * Final, so subclasses change content through getLocalTableCellRendererComponent or
         * setValue, and change tooltips through setToolTip. Border, background and tooltip are
         * always applied after the content.
         */
        @Override
        public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
                final int column)
        {
            final Component c = getLocalTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Set after super has run, so the fixed border replaces the focus border that
            // DefaultTableCellRenderer installs on the focused cell.
            setBorder(RENDERED_BORDER);
            // Overrides the selection or plain background that DefaultTableCellRenderer chose, so
            // every cell follows the striping and focus rules.
            ClcTable.setBackgroundOnRendererComponent(c, table, row);
            setToolTip(value, c, row, column);
            return c;
        }

        // Override this to set your own tool tip Default is set the same as the value object
        protected void setToolTip(final Object value, final Component c, int row, int column)
        {
            if(c instanceof JComponent) {
                ClcTable.setTooltipOnRendererComponent((JComponent)c, value);
            }
        }

        /**
         * @return cell Renderer
         */
        protected Component getLocalTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus,
                final int row, final int vColumnIndex)
        {
            // An HtmlString is reduced to its raw markup string, which the inherited label then
            // displays as its text.
            if (value instanceof HtmlString)
            {
                value = ((HtmlString) value).getHtml();
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, vColumnIndex);
        }
    }

    /**
     * TableCellRenderer for numbers
     */
    protected static class ClcNumberRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = 7207361672439059888L;

        /**
         * Construct and init
         */
        public ClcNumberRenderer()
        {
            // Only the alignment changes; the text still comes from the inherited setValue.
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

    }

    /**
     * TableCellRendere for doubles and floats
     */
    protected static class ClcDoubleRenderer extends ClcNumberRenderer {

        private static final long serialVersionUID = 4130752559541903326L;
        NumberFormat formatter;

        /**
         * constructor
         */
        public ClcDoubleRenderer()
        {

        }

        /**
         * Uses the number format from the preference plugin with id
         * "tabular_floating_point_format" when that plugin is present. Otherwise it uses the
         * locale's general format with exactly two fraction digits; a null locale means the
         * default locale.
         */
        public void setFormatter(Locale locale)
        {
            TabularNumberFormatPreference preference = (TabularNumberFormatPreference) WorkbenchManager.getSharedInstance().getPreferenceManager()
                    .getPluginById("tabular_floating_point_format");
            if (preference == null)
            {
                formatter = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale);
                // Minimum and maximum are both 2. For example, 3.14159 shows as 3.14 and 2 shows
                // as 2.00, with the locale's decimal separator.
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
            }
            else
            {
                formatter = preference.getNumberFormat(locale);
            }
        }

        /**
         * @param value , number
         */
        @Override
        public void setValue(Object value)
        {
            // The formatter is built lazily on the first value and then reused. Later changes to
            // the preference or the default locale do not affect an existing renderer.
            if (formatter == null)
            {
                setFormatter(null);
            }
            setText((value == null) ? "" : formatter.format(value));

        }

    }

    /**
     * TableCellRendere for NumberStrings
     */
    static class ClcNumberStringRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = -2718857338166606668L;

        /**
         * @param value , number
         */
        @Override
        protected void setValue(Object value)
        {
            setText( (value==null)?"" : ((NumberString)value).getString());

        }

    }
    /**
     * TableCellRendere for doubles and floats
     */
    protected final static class ClcDoubleRendererMaxDecimal extends ClcDoubleRenderer
    {

        private static final long serialVersionUID = 2946760661114386854L;
        private final Locale locale;

        public ClcDoubleRendererMaxDecimal(Locale locale)
        {
            this.locale = locale;
        }

        @Override
        public void setValue(Object o)
        {
            // Builds the formatter lazily with the locale given at construction, rather than the
            // null default used by the parent.
            if(formatter==null)
                setFormatter(locale);
            if (o != null)
            {
                // NumberFormat.format(Object) throws IllegalArgumentException for a value that is
                // not a number; that case and any other exception leave the cell empty instead of
                // failing the paint.
                try
                {
                    final String format = formatter.format(o);
                    setText(format);
                }
                catch (Exception e)
                {
                    setText("");
                }
            }
            else
            {
                setText("");
            }

        }
    }

    /**
     * TableCellRendere for dates
     */
    protected final static class ClcDateRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = -2463216618102437667L;
        private DateFormat formatter;
        private boolean useTime = false;;

        /**
         * constructor
         */
        public ClcDateRenderer()
        {

        }

        /**
         * constructor
         * Set time to true if waant full datetime format
         * Else only date
         *
         * @param time ,
         */
        public ClcDateRenderer(boolean time)
        {
            useTime = time;
        }

        /**
         * @param value Date object
         */
        @Override
        public void setValue(Object value)
        {
            // The formatter is created lazily with the platform's default date style, or default
            // date-time style when useTime is set, and is then kept for this renderer.
            if (formatter == null)
            {
                if (!useTime)
                {
                    formatter = DateFormat.getDateInstance();
                }
                else
                {
                    formatter = DateFormat.getDateTimeInstance();
                }
            }
            setText((value == null) ? "" : formatter.format(value));

        }

    }

    protected final static class ClcLocalDateRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = 1L;

        public ClcLocalDateRenderer()
        {
        }

        /**
         * @param value LocalDate object
         */
        @Override
        public void setValue(Object value)
        {
            // Expects a LocalDate or null; any other class fails the cast.
            setText((value == null) ? "" : ClcTable.DATE_FORMATTER.format((LocalDate) value));
        }

    }

    protected final static class ClcLocalDateTimeRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = 1L;

        public ClcLocalDateTimeRenderer()
        {
        }

        /**
         * @param value LocalDateTime object
         */
        @Override
        public void setValue(Object value)
        {
            setText((value == null) ? "" : ClcTable.DATE_TIME_FORMATTER.format((LocalDateTime) value));
        }

    }

    static class ClcIconRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = 781874819968045160L;

        public ClcIconRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public void setValue(Object value)
        {
            // Any value that is not an Icon, null included, clears the icon, so a reused renderer
            // does not keep the previous cell's image.
            setIcon((value instanceof Icon) ? (Icon) value : null);
        }

    }

    /**
     * ColorRenderer that renders a color in a cell with a border
     */
    static class ClcColorRenderer extends JLabel
            implements TableCellRenderer {

        private static final long serialVersionUID = 7104361164150115276L;
        Border unselectedBorder = null;
        Border selectedBorder = null;
        boolean isBordered = true;

        /**
         * @param isBordered set to false if you do not want a border around the color in a cell
         */
        public ClcColorRenderer(boolean isBordered)
        {
            this.isBordered = isBordered;
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(
                JTable table, Object color,
                boolean isSelected, boolean hasFocus,
                int row, int column)
        {
            // The cell value itself becomes the label background, so the whole cell shows the
            // colour. A null value leaves the background null.
            Color newColor = (Color) color;
            setBackground(newColor);
            if (isBordered)
            {
                if (isSelected)
                {
                    // Each border is created once, from the table's selection or background colour
                    // at first use. The 2-pixel top and bottom and 5-pixel side margins inset the
                    // colour swatch inside the cell.
                    if (selectedBorder == null)
                    {
                        selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
                    }
                    setBorder(selectedBorder);
                }
                else
                {
                    if (unselectedBorder == null)
                    {
                        unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
                    }
                    setBorder(unselectedBorder);
                }
            }
            // A Color value shows its toString text as the tooltip, and null clears the tooltip.
            if (color instanceof ClcTableCellObject)
               setToolTipText(((ClcTableCellObject)color).getToolTip());
            else
               setToolTipText((color != null)? color.toString() : null);
            return this;
        }
    }

    /**
     * Boolean TableCellRenderer
     */
    public static class ClcBooleanRenderer implements TableCellRenderer {


		/**
		 * Editable cells are drawn as a centred checkbox, and read-only cells as centred text.
		 * This class is not a DefaultCLCTableCellRenderer, so it applies the background and
		 * tooltip itself.
		 */
		private final JCheckBox editableRenderer = new JCheckBox();
        private final DefaultTableCellRenderer nonEditableRenderer = new DefaultTableCellRenderer();

        public ClcBooleanRenderer()
        {
            editableRenderer.setHorizontalAlignment(SwingConstants.CENTER);
			editableRenderer.setBorder(RENDERED_BORDER);
            nonEditableRenderer.setHorizontalAlignment(SwingConstants.CENTER);
			nonEditableRenderer.setBorder(RENDERED_BORDER);
        }

        /**
         * @return cell Renderer
         */
        public Component getTableCellRendererComponent(final JTable table, Object value,final boolean isSelected, final boolean hasFocus,final int row, final int vColumnIndex)
        {
            final Boolean bv;
            // Three cases: an empty string becomes false, a Boolean is used as is, and anything
            // else, including null, becomes a blank cell.
            if((value instanceof String) &&((String)value).equals(""))
            {
                // Patch to make blank fields in writable colums shown unchecked instead of null
                bv = Boolean.FALSE;
            }
            else if(value instanceof Boolean)
                bv=(Boolean)value;
            else
                bv =null;

            final JComponent c;
            if (bv != null)
            {
                // Asks the table whether the cell is editable on every call, so the same column
                // can show checkboxes in some rows and text in others.
                if(table.isCellEditable(row,vColumnIndex))
                {
                    editableRenderer.setSelected(bv);
                    c = editableRenderer;
                }
                else
                {
                    nonEditableRenderer.setText( BooleanFormatTools.formatBoolean(bv));
                    c = nonEditableRenderer;
                }
            }
            else
            {
                nonEditableRenderer.setText( "");
                c = nonEditableRenderer;
            }
            // Applied to whichever component was chosen, so the checkbox and the text cell stripe
            // and highlight in the same way.
            ClcTable.setBackgroundOnRendererComponent(c,table,row);
            ClcTable.setTooltipOnRendererComponent(c,value);
            return c;

        }
    }

    /**
     * TableCellRendere for Features
     */
    protected final static class ClcFeatureRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = -3274576015877118901L;

        /**
         * constructor
         */
        public ClcFeatureRenderer()
        {
        }

        /**
         * @param value - expected to be a Feature.
         */
        @Override
        protected void setValue(Object value)
        {
            // Expects a non-null Feature; any other value fails here. The cell shows the feature
            // region's user-facing string.
            setText(((Feature) value).getRegion().toUserString());
        }

    }

    /**
     * TableCellRendere for PersistenceStructure icons
     */
    static class PersistenceStructureRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = 712074364944525226L;

        /**
         * constructor
         */
        PersistenceStructureRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        /**
         * @param value - objects or ClcTableCellobject with PersistenceStructure
         */
        @Override
        protected void setValue(Object val)
        {
            Object value=val;
            // Unwraps a ClcTableCellObject first, so a wrapped PersistenceStructure is still shown
            // as its icon. Other values fall back to the default text rendering.
            if (val instanceof ClcTableCellObject)
            {
                value = ((ClcTableCellObject) val).getObject();
            }
            if (value instanceof PersistenceStructure)
            {
                setIcon(((PersistenceStructure) value).getIcon());
            }
            else
            {
                super.setValue(value);
            }
        }

    }

    /**
     * TableCellRendere for HistoryEntries prints only the description
     */
    static class ClcHistoryEntryRenderer extends DefaultCLCTableCellRenderer {


        private static final long serialVersionUID = -8587652664249283423L;

        /**
         * Constructor
         */
        public ClcHistoryEntryRenderer()
        {
        }

        @Override
        protected void setValue(Object value)
        {
            // Expects a non-null HistoryEntry and shows only its description.
            setText(((HistoryEntry)value).getDescription());
        }
    }

    /**
     * Pairs a TableColumn with its model name for ObjectVisibiltyControllerModel.
     */
    private static class Column implements ObjectVisibiltyControllerModel.VisibilityObject
    {

        String name;
        TableColumn column;
        final String idKey;

        public Column(String name, TableColumn column)
        {
            this.name = name;
            this.column = column;
            // Prefixes the model index so that columns with equal names still get distinct keys.
            // For example, model index 2 with name "Length" gives "2Length".
            idKey = column.getModelIndex() + name;
        }

        @Override
        public String toString() {
            return "id=" + idKey;
        }

        @Override
        public String getIdKey()
        {
            return idKey;
        }

        @Override
        public String getName()
        {
            return name;
        }
    }

    /**
     * Builds a new visibility model each time it is called, with every column visible at first.
     * Toggling a column rebuilds the column model so that only the visible columns remain, in
     * their original order.
     */
    public ObjectVisibiltyControllerModel getColumnVisibilityModel()
    {
        final TableColumnModel cm = getColumnModel();
        final TableModel tm = getModel();
        final List<Column> columns = new ArrayList<Column>();
        final int columnCount = tm.getColumnCount();
        // Shared with the listener below, which reads and updates it. Index i holds the visibility
        // of the i-th entry in columns.
        final boolean[] visible = new boolean[columnCount];
        Arrays.fill(visible, true);
        for (int i = 0; i < columnCount; i++)
        {
            // Pairs model column i with view column i, so it assumes the view order still matches
            // the model order at call time. A model with more columns than the view would fail on
            // getColumn.
            columns.add(new Column(tm.getColumnName(i), cm.getColumn(i)));
        }

        ObjectVisibiltyControllerModel objectVisibiltyControllerModel = new ObjectVisibiltyControllerModel(columns);
        ObjectVisibiltyControllerModel.ObjectVisibilityListener listener =
                new ObjectVisibiltyControllerModel.ObjectVisibilityListener()
                {
                    @Override
                    protected void visibilityChanged(ObjectVisibiltyControllerModel.VisibilityObject object, boolean visibility)
                    {
                        // Looks up the entry's position by identity, because Column does not
                        // override equals. An unchanged visibility value returns without touching
                        // the column model.
                        int index = columns.indexOf(object);
                        if (visible[index] != visibility)
                        {
                            visible[index] = visibility;
                            int visibleIndex = 0;
                            for (Column col : columns)
                            {
                                // Removes every column, visible or not, so the re-add pass below
                                // restores the original order instead of appending after whatever
                                // remains.
                                getColumnModel().removeColumn(col.column);
                            }
                            visibleIndex = 0;
                            for (Column col : columns)
                            {

                                // Re-adds only the columns flagged visible. For example, hiding
                                // column 1 of three leaves columns 0 and 2 in that order.
                                if (visible[visibleIndex++])
                                {
                                    getColumnModel().addColumn(col.column);
                                }
                            }
                        }
                    }
                };
        objectVisibiltyControllerModel.addListener(listener);
        return objectVisibiltyControllerModel;
    }

    /**
     * Simple label based renderer for HTML and plain values
     */
    static class ClcSimpleHtmlRenderer extends DefaultCLCTableCellRenderer {

        private static final long serialVersionUID = -231346596442480943L;

        public ClcSimpleHtmlRenderer()
        {
        }

        @Override
        protected void setValue(Object value)
        {
            if(value!=null){
                if(value instanceof HtmlString) {
                    setText(((HtmlString) value).getHtml());
                }
                else{
                    setText(String.valueOf(value));
                }
            }else{
                setText("");
            }

        }
    }

    /**
     * Cell renderer for Html documents using JEditorPane
     */
    protected static class ClcHtmlRenderer extends JEditorPane
                    implements TableCellRenderer, MouseListener, MouseMotionListener, PreferredHeight
    {
        /**
         * Handles every value that is not full-document HTML, and is also used to work out the
         * stripe and selection background for HTML cells.
         */
        protected final TableCellRenderer simpleRenderer = new ClcSimpleHtmlRenderer();
        protected final JTable table;

        private static final long serialVersionUID = 3892621862710470838L;
        private static final String EMPTY_HTML = "<html></html>";
        private final HTMLDocument document;
        private final Element root;

        /**
         * The value under the pointer at the last move or click. hyperlinkUpdate uses it to decide
         * whether a custom handler gets the event.
         */
        private Object mouseOverObject;

        /**
         * Creates a new instance
         */
        public ClcHtmlRenderer(ClcTable clcTable)
        {
            // The pane starts with an empty HTML document. Its document and root element are kept
            // so that setHtmlString can replace the content in place for each cell.
            super("text/html", EMPTY_HTML);

            // A little margin so it looks better
            setMargin(new Insets(1,2,0, 0));
            setEditable(false);
            addHyperlinkListener();

            // Register mouse movement
            table = clcTable;
            // The pane is never added to the table as a child. It receives the table's mouse
            // events here and re-dispatches them to itself after translating the coordinates.
            table.addMouseMotionListener(this);
            table.addMouseListener(this);

            // Set the font used in HTML table
            Font font = UIManager.getFont("Label.font");
            // Adds a stylesheet rule so the HTML body uses the same font family and point size as
            // ordinary labels.
            String bodyRule = "body { font-family: "
                + font.getFamily() + "; font-size: "
                + font.getSize() + "pt; }";
            document = (HTMLDocument) getDocument();
            document.getStyleSheet().addRule(bodyRule);

            // Used cached root of HTML document
            root = document.getDefaultRootElement();
        }

        /**
         * Force the table to inspect the actual rendered value size without setting it for each cell
         */
        @Override
        public int getPreferredHeight(int row,  int col)
        {
            // Values that are not full-document HTML report a fixed height of 16 pixels. HTML
            // cells are prepared through the table, so their markup and width are applied, and the
            // pane's preferred height is returned.
            Object o = table.getValueAt(row, col);
            if (useSimpleRendering(o))
            {return 16;}

            return table.prepareRenderer(this,
                                         row,col).getPreferredSize().height;
        }

        /**
         * Helper for the hyper link listener
         */
        protected void addHyperlinkListener()
        {
            // Hyperlink events come from the pane's own mouse handling, which runs when the
            // table's mouse events are re-dispatched to it in mouseMoved and mouseClicked.
            addHyperlinkListener(new HyperlinkListener()
            {
                protected void launchBrowser(String url)
                {
                    try
                    {
                        BrowserLauncher.openURL(url);
                    }
                    catch (IOException e1)
                    {
                        String errorMsg = "Unable to open web-page";
                        ClcMessages.showError(
                            WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                            "Error", errorMsg, e1,
                            BugSubmission.CLC_URL);
                    }
                }

                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    // A value with a custom handler receives every hyperlink event type, including
                    // entered and exited, together with the table model. Other values react only
                    // to activation.
                    if (ClcHtmlRenderer.this.mouseOverObject != null && customHtmlHandlers.containsKey(ClcHtmlRenderer.this.mouseOverObject.getClass())) {
                        @SuppressWarnings("unchecked")
                        CustomHtmlHandler<Object> customHtmlHandler = (CustomHtmlHandler<Object>) customHtmlHandlers.get(ClcHtmlRenderer.this.mouseOverObject.getClass());
                        customHtmlHandler.hyperlinkUpdate(ClcHtmlRenderer.this.mouseOverObject, e, ClcHtmlRenderer.this.table.getModel());
                    }
                    else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                    {
                        // getURL is null when the link text could not be parsed as a URL, so the
                        // raw description is shown in an error dialog instead.
                        URL url = e.getURL();
                        if (url != null)
                        {
                            launchBrowser(url.toString());
                        }
                        else
                        {
                            // This error dialog is shown without an exception or bug-report link,
                            // unlike the browser failure above.
                            ClcMessages.showError(
                                WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                                "Error", "Malformed URL: " + e.getDescription());
                        }
                    }
                }
            });

        }

        /**
         * Returns Component to use for rendering
         */
        @Override
        public Component getTableCellRendererComponent (JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int column)
        {

            if (value != null)
            {
                // Resizes the pane to its preferred size before the content is replaced; a
                // custom-handled value is then converted to an HtmlString so the same path below
                // can draw it.
                setSize(getPreferredSize());
                if (customHtmlHandlers.containsKey(value.getClass())) {
                    value = getCustomHandledHtmlString(value);
                }
            }

            // For example, a plain String or an HtmlString without an outer html wrapper goes to
            // the label renderer, which also applies the border, background and tooltip.
            if (useSimpleRendering(value))
                {
                return simpleRenderer.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
                }

            // The cast holds because useSimpleRendering returned false, which happens only for an
            // HtmlString.
            setHtmlString((HtmlString) value);
            // Renders a null value through the simple renderer only to obtain the stripe and
            // selection background for this row, which the pane then copies.
            Component c = simpleRenderer.getTableCellRendererComponent(table,null,isSelected,hasFocus,row,column);
            setBackground(c.getBackground());
            return this;
        }

        /**
         * Unchecked cast: the handler is looked up by the object's exact class, so it was
         * registered for that type and accepts the object.
         */
        private static <T> HtmlString getCustomHandledHtmlString(Object object) {
            @SuppressWarnings("unchecked")
            CustomHtmlHandler<T> customHtmlHandler = (CustomHtmlHandler<T>) customHtmlHandlers.get(object.getClass());
            return new HtmlString(customHtmlHandler.getHtml((T) object));
        }


        /**
         * Returns true for non-HtmlString values and for markup that is not a non-empty html
         * document. For real documents, HtmlTools.isInlineHtml decides whether a label can show it
         * instead of the pane.
         */
        private boolean useSimpleRendering(Object value) {
            if (!(value instanceof HtmlString))
                return true;

            String html = ((HtmlString) value).getHtml();
            if (!containsHtml(html))
                return true;

            return HtmlTools.isInlineHtml(html);
        }

        /**
         * Checks whether the string is a non-empty document wrapped in html tags
         * @param s the string to check
         */
        private static boolean containsHtml(String s)
        {
            // EMPTY_HTML has 13 characters, so "<html></html>" itself is rejected, while
            // "<html>a</html>", with 14 characters, passes if it starts and ends with the tags.
            if (s.length() > EMPTY_HTML.length())
            {
                if (s.startsWith("<html>") && s.endsWith("</html>"))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Replaces the content of the rendered document with the given HTML
         * @param hs the HtmlString to render
         */
        protected void setHtmlString(HtmlString hs) {
            // A parse or insertion failure is only logged; the document then keeps whatever
            // content it held before.
            try {
                document.setInnerHTML(root, hs.getHtml());
            } catch (Exception e) {
                LOGGER.warn("", e);
            }
        }


        // ----------------------------------------------------------------------
        // Mouse motion handling, uses the editor pane to do the actual handling,
        // but need to translate coordinates for the editor pane
        // ----------------------------------------------------------------------
        public void mouseDragged(MouseEvent e) {}

        /**
         * Loads the hovered cell's HTML into the pane, then feeds it the translated event so the
         * pane's link hover logic runs. The pane's resulting cursor is then copied onto the table.
         */
        public void mouseMoved(MouseEvent e) {
            Object valueAt = getObject(e);
            mouseOverObject = valueAt;
            if (mouseOverObject != null && customHtmlHandlers.containsKey(mouseOverObject.getClass()))
            {
                setHtmlString(getCustomHandledHtmlString(mouseOverObject));
            }
            else
            {
                // Over a cell that is not HTML, or outside any cell, the cursor is reset and no
                // event reaches the pane.
                if (!(valueAt instanceof HtmlString))
                {
                    table.setCursor(Cursor.getDefaultCursor());
                    return;
                }
                setHtmlString((HtmlString) valueAt);
            }
            // translateEvent also moves the pane's bounds onto the cell, so the pane lays out the
            // HTML at the cell's size before hit-testing the link.
            processMouseMotionEvent(translateEvent(e));
            this.table.setCursor(this.getCursor());
        }

        /**
         * Loads the clicked cell's HTML in the same way as mouseMoved, then passes the translated
         * click to the pane so a link under the pointer fires an activation event.
         */
        public void mouseClicked(MouseEvent e) {
            Object valueAt = getObject(e);
            mouseOverObject = valueAt;
            if (mouseOverObject != null && customHtmlHandlers.containsKey(mouseOverObject.getClass()))
            {
                setHtmlString(getCustomHandledHtmlString(mouseOverObject));
            }
            else {
                if (!(valueAt instanceof HtmlString))
                {
                    return;
                }
                setHtmlString((HtmlString) valueAt);
            }
            // Clicks on cells that are not HTML return before this, so the pane never sees them.
            processMouseEvent(translateEvent(e));
        }

        protected Object getObject(MouseEvent e) {
            // rowAtPoint and columnAtPoint return -1 outside the table's cells, and that case
            // yields null.
            int row = this.table.rowAtPoint(e.getPoint());
            int col = this.table.columnAtPoint(e.getPoint());
            if (row >= 0 && col >= 0)
            {
                return table.getValueAt(row, col);

            }
            return null;
        }

        protected MouseEvent translateEvent(MouseEvent e) {
            int row = this.table.rowAtPoint(e.getPoint());
            int col = this.table.columnAtPoint(e.getPoint());
            // Get the rect for the cell and set this as ourself's bounds
            Rectangle r = this.table.getCellRect(row, col, false);
            // The pane takes the cell's bounds so its layout matches the cell on screen. For
            // example, a cell at (200, 48) and a pointer at (230, 60) give pane coordinates (30,
            // 12).
            this.setBounds(r);
            // Translate the mouse coordinates (using e.translatePoint(width, height)
            // doesn't work here, since translate takes a delta)
            MouseEvent e2 = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiersEx(),
                            (int) (e.getX() - r.getX()), (int) (e.getY() - r.getY()),
                            e.getClickCount(), e.isPopupTrigger(), e.getButton());
            e.setSource(this);
            return e2;
        }

        public void mouseEntered(MouseEvent e) {
        }
        public void mouseExited(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
    }

    @Override
    public Dimension getPreferredSize()
    {
        // While the warning UI is installed, a fixed 2000 by 80 size leaves room for its two lines
        // of text instead of an impossible row-based height.
        if (sizeOverflow)
        {
            return new Dimension( 2000,80);
        }
        return super.getPreferredSize();
    }

    @Override
    public void setRowHeight(int rowHeight)
    {
        // A new uniform row height changes the estimated total height, so overflow is checked
        // again.
        super.setRowHeight(rowHeight);
        checkOverflow();
    }


    @Override
    public void setRowHeight(int row, int rowHeight)
    {
        // Per-row heights make the estimate in checkOverflow, the last row's height times the row
        // count, unreliable. Detection is therefore switched off for good once any row gets its
        // own height.
        sizeOverflowDetectionDisabled = true;
        super.setRowHeight(row, rowHeight);
    }

    public void addColumnMovedListener(ColumnMovedListener listener)
    {
        columnMovedListeners.add(listener);
    }

    public void removeColumnMovedListener(ColumnMovedListener listener)
    {
        columnMovedListeners.remove(listener);
    }

    public interface ColumnMovedListener
    {
        void columnMoved(int fromIndex, int toIndex);
    }

    public void columnMoved(TableColumnModelEvent e)
    {
        // Events whose source and target index are equal are passed to JTable but not to the
        // registered listeners.
        if (e.getFromIndex() != e.getToIndex())
        {
            for (ColumnMovedListener listener : columnMovedListeners)
            {
                listener.columnMoved(e.getFromIndex(), e.getToIndex());
            }
        }
        super.columnMoved(e);
    }

    /**
     * Estimates the total height as the last row index times that row's height, computed in long
     * so the product itself cannot wrap. The UI is swapped only when the result crosses the int
     * limit in either direction.
     */
    private void checkOverflow()
    {
        if (sizeOverflowDetectionDisabled)
        {
            return;
        }
        boolean newSizeOverflow;
        final int lastRow = getRowCount() - 1;
        if (lastRow >= 0)
        {
            long rowHeight = getRowHeight(lastRow);
            // For example, 100,000,000 rows of 30 pixels give 99,999,999 × 30 = 2,999,999,970,
            // which exceeds 2,147,483,647, so the warning UI is shown. An empty table never
            // overflows.
            long tableHeight = lastRow * rowHeight;
            newSizeOverflow = tableHeight > Integer.MAX_VALUE;
        }
        else
        {
            newSizeOverflow = false;
        }
        // Acting only on a change avoids reinstalling a UI on every model event.
        if (newSizeOverflow != sizeOverflow)
        {
            sizeOverflow = newSizeOverflow;
            handleSizeOverflowUi(sizeOverflow);
        }
    }

    private void handleSizeOverflowUi(boolean overflow)
    {
        final TableUI currentUi = getUI();
        // Saves the current UI inside the warning UI before replacing it, so the original can be
        // restored later.
        if (overflow && currentUi != warningTable)
        {
            warningTable.setNormalUi(currentUi);
            setUI(warningTable);
        }
        else if (warningTable != null)
        {
            // On leaving the overflow state, the saved UI is reinstalled if one was saved. If the
            // warning UI was never installed, nothing is restored and the current UI stays.
            final TableUI normalUi = warningTable.getNormalUi();
            if (normalUi != null)
            {
                setUI(normalUi);
            }
        }
    }

    /**
     * A UI delegate that draws no cells at all, only a fixed two-line message. It also holds the
     * table's previous UI while it is installed.
     */
    static final class WarningTableUI extends TableUI
    {
        private static final Map<Object, Object> RENDERING_HINTS = new HashMap<>();

        static
        {
            RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        private TableUI normalUi;

        @Override
        public void paint(final Graphics g, final JComponent c)
        {
            Graphics2D gg = (Graphics2D) g;
            // The hints are held in a static map built once for all instances, switching on shape
            // and text antialiasing for the message.
            gg.setRenderingHints(RENDERING_HINTS);
            gg.setColor(Color.RED);
            // The baselines at 30 and 50 pixels fit inside the 80-pixel height reported by
            // getPreferredSize during overflow.
            gg.drawString("Too many entries to show.", 10, 30);
            gg.drawString("Use filtering to reduce the number of entries.", 10, 50);
        }

        void setNormalUi(final TableUI currentUi)
        {
            normalUi = currentUi;
        }

        TableUI getNormalUi()
        {
            return normalUi;
        }
    }
}
