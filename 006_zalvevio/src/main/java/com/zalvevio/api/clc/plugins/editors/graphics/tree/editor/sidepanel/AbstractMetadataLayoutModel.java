package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.graphics.legend.LegendCategory;
import com.zalvevio.api.clc.graphics.legend.LegendDisplayModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * This class contains the required information to encode the layout for metadata
 * layers
 * <p/>
 * The model encodes which layers belong to which metadata category, and
 * for metadata categories the following is encoded:<ol> <li> The
 * width of the metadata layers for this category
 * <li> The colors assigned to the category groups
 * </ol>
 * Furthermore the visibility, position and number of columns of the legend
 * for each category are stored, together with the font used for legends.
 * <p/>
 * The layers are numbered starting from 1 up to {@link #MAX_METADATA_LAYERS}
 * and each can be assigned a metadata category.
 * <p/>
 * In order to be easily persistable all colors used for the layers are
 * also stored in this model.
 *
 * Note that the categories to choose from are retrieved in the two methods
 * {@link #getCategories() } and {@link #getMetadataNames() }. Implementations
 * are responsible of defining {@link #getMetadataNames() }.
 */
public abstract class AbstractMetadataLayoutModel extends SidePanelModel
		implements LegendHelper.LegendDisplayer, FontView.FontEditWrapper,
        LegendDisplayModel{

	// Fonts
	/** Defines if the fonts for legends are bolded */
	protected boolean legendFontBold;
	/** Defines if the fonts for legends are italic */
	protected boolean legendFontItalic;
	/** The size of the font for legends */
	protected int legendFontSize;
	/** The index of the font for legends in {@link FontSettings#fontNames} */
	protected int legendFontIndex;
	/** The name of the font for legends in {@link FontSettings#fontNames} */
	protected String legendFontName;

	// Layer settings
	/** Whether the names of the layers are shown */
    protected boolean showLayerNames;
	/**
	 * Layer number to the category shown in it; getLayerCategories reads only numbers 1 to
	 * MAX_METADATA_LAYERS, so entries outside that range are stored but never listed.
	 */
	protected Map<Integer,String> layerNumberToCategories;
	/**
	 * Width per category; a category with no entry reads as 100 in getLayerWidth, provided some
	 * layer uses it.
	 */
	protected Map<String,Integer> layerWidth;
	/** Is the legend displayed for this category. */
	protected Map<String,Boolean> visibleLegend;
	/** The position of the legend for each column */
	protected Map<String,Point2D.Float> legendCorners;
	/** The number of columns in the legend */
	protected Map<String,Integer> legendColumns;

	/**
	 * Colors per category and group; created in the constructor before reset, because reset calls
	 * its setToFactory.
	 */
	protected CategoryColorValues categoryColorValues;

	/**
	 * Cached result of getCategories; null means it is rebuilt from getMetadataNames on next
	 * access. fireModelChanged clears it.
	 */
	private AtomicReference<Set<String>> categories = new AtomicReference<Set<String>>();

	// Final fields
	/** The maximum number of metadata layers which can be shown */
	public static final int MAX_METADATA_LAYERS = 100;
	// Keys
	protected static final String KEY_LAYER_DEPTH = "layerDepth";
	protected static final String KEY_CATEGORY_COLORS = "categoryColors";
	protected static final String KEY_SHOW_LAYER_NAMES= "showLayerNames";
	protected static final String KEY_LAYER_NUMBER_CATEGORIES = "layerNumberCategories";
	protected static final String KEY_VISIBLE_LEGEND = "visibleLegends";
	protected static final String KEY_LEGEND_FONT_SIZE = "legendFontSize";
	protected static final String KEY_LEGEND_FONT_BOLD  = "legendFontBold";
	protected static final String KEY_LEGEND_FONT_ITALIC = "legendFontItalic";
	protected static final String KEY_LEGEND_FONT_NAME = "legendFontName";
	protected static final String KEY_LEGEND_CORNERS = "legendCorners";
	protected static final String KEY_LEGEND_COLUMNS = "legendColumns";

	/**
	 * Constructor
	 */
	public AbstractMetadataLayoutModel() {
		this("Metadata");
	}

	/**
	 * @param name the name of the sidepanel
	 */
	public AbstractMetadataLayoutModel(String name) {
		super(name);
		// Must come before reset, which calls categoryColorValues.setToFactory and would otherwise
		// dereference null.
		this.categoryColorValues = new CategoryColorValues(this);
		// Runs resetInner from the constructor, so an override executes before the subclass's own
		// field initializers have run.
		this.reset();
	}

	/** Resets the model */
	final void reset(){
		visibleLegend = new HashMap<String,Boolean>();
		layerWidth = new HashMap<String, Integer>();
		legendColumns=new HashMap<String, Integer>();
		legendCorners=new HashMap<String, Point2D.Float>();
		categoryColorValues.setToFactory();

		legendFontBold = false;
		legendFontItalic = false;
		legendFontSize = 12;
		legendFontName = "SansSerif"; //NON-NLS
		// Falls back to the first available font when SansSerif is missing, keeping name and index
		// consistent; this requires FontSettings.fontNames to be non-empty.
		if (!FontSettings.fontNames.contains(legendFontName)){
			legendFontName = FontSettings.fontNames.get(0);
			legendFontIndex = 0;
		}else{
			legendFontIndex = FontSettings.fontNames.indexOf(legendFontName);
		}

		layerNumberToCategories = new HashMap<Integer, String>();
		showLayerNames = true;
		// Called last so overrides see the base fields already reset.
		this.resetInner();
	}

	/**
	 * Resets the model to factory default state and fires a model change event
	 */
	public final void setToFactory(){
		// Unlike the constructor path, this fires an event, which also clears the cached
		// categories.
		this.reset();
		this.fireModelChanged();
	}

	/**
	 * Triggered by this model being reset
	 */
	protected void resetInner(){
		
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return "AbstractMetadataLayoutModel";
	}

	/**
	 * Returns if the category name is valid, i.e. contained in {@link #getCategories()}
	 *
	 * @param category the category to check for
	 * @return if the category name is valid
	 */
	protected boolean isValidCategory(String category){
		return  this.getCategories().contains(category);
	}

	/**
	 * Returns the color at a specific position for a specific category
	 * 
	 * @param category the category of the value to return
	 * @param group the grouping for the value to return
	 * @return the color at a specific position for a specific category or null if no value
	 * can be found or category is null
	 */
	public Color getColor(String category, String group){
		if (category==null) return null;
		return (Color) categoryColorValues.getValue(category, group);
	}

	/**
	 * Sets the color for a category at a specific group
	 *
	 * @param category the category at which to store the color
	 * @param group the group for which to store the color
	 * @param c the value to store
	 */
	public void setColor(String category, String group, Color c){
		// Skips both the store and the change event when the stored color already equals c.
		if (Null.equals(c, categoryColorValues.getValue(category, group))) return;

		categoryColorValues.setValue(category, group, c);
		this.fireModelChanged();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDisplayed(String legend) {
		// The null check avoids unboxing a missing entry; an absent legend counts as not
		// displayed.
		return visibleLegend.get(legend)!=null && visibleLegend.get(legend);
	}

	/**
	 * Returns the colorCategory associated with the layerNumber
	 *
	 * @param layerNumber the layer number to get
	 * @return the category for the layerNumber, returns null if layerNumberToCategories have not
	 * been created or no category is assigned to the layerNumber
	 */
	public String getLayerColorCategory(int layerNumber){
		if (this.layerNumberToCategories==null) return null;
		return this.layerNumberToCategories.get(layerNumber);
	}

	/**
	 * Gets the set of all categories, built from {@link #getMetadataNames()}
	 * and cached until the model changes.
	 *
	 * @return the set of all categories
	 */
	public Set<String> getCategories() {
		// Lazily built cache. If another thread installs a set first, compareAndSet fails and that
		// thread's set is returned, so callers share one instance until the next model change.
		Set<String> result = categories.get();
		if (result == null) {
			result = new LinkedHashSet<String>(this.getMetadataNames());
			if (categories.compareAndSet(null, result)) {
				return result;
			}
			return categories.get();
		}
		return result;
	}

	/**
	 * Sets if the names of the layers should be shown
	 *
	 * @param isSelected true to show the layer names, false to hide them
	 */
	public void setShowLayerNames(boolean isSelected) {

		if (showLayerNames == isSelected) return;

		showLayerNames = isSelected;
		this.fireModelChanged();
	}

	/** @return Returns if the names of the layers should be shown */
	public boolean getShowLayerNames() {
		return showLayerNames;
	}

	/**
	 * @param category the category to query
	 * @param width   the width used for the category, which means how many layers will it occupy
	 */
	public void setLayerWidth(String category, final int width) {
		// No event when the width is unchanged. The containsKey check guards the unboxing, since
		// an absent key would give null.
		if (this.layerWidth.containsKey(category) && this.layerWidth.get(category)==width) return;
		this.layerWidth.put(category, width);
		this.fireModelChanged();
	}

	/** 
	 * @param category the category to query
	 * @return the layer width for the category
	 * */
	public int getLayerWidth(String category) {
		// A category not assigned to any layer takes no width, regardless of any stored value.
		if (!this.layerNumberToCategories.containsValue(category)) return 0;
		if (!this.layerWidth.containsKey(category)) return 100;
		return this.layerWidth.get(category) ;
	}

	/**
	 * @param category the category to query
	 * @param at            the point in the base tree coordinates
	 */
	@Override
	public void setLegendCorner(final LegendCategory category, final Point2D.Float at) {
		this.setLegendCorner(category.getKey(), at);
	}

	/**
	 * @param category the category to query
	 * @param at            the point in the base tree coordinates
	 */
	public void setLegendCorner(final String category, final Point2D.Float at) {
		// Stored without firing a model change event; an equal point is ignored.
		final Point2D.Float oldAt = legendCorners.get(category);
		if (oldAt!=null && oldAt.x==at.x && oldAt.y==at.y) return;
		this.legendCorners.put(category, at);
	}

	/**
	 * @param category the category to query
	 * @return the tree coordinates of the corner.
	 */
	@Override
	public Point2D.Float getLegendCorner(final LegendCategory category) {
		return this.getLegendCorner(category.getKey());
	}

	/**
	 * @param category the category to query
	 * @return the tree coordinates of the corner.
	 */
	public Point2D.Float getLegendCorner(final String category) {
		return legendCorners.get(category);
	}

	/**
	 * @param category the category to query
	 * @return number of columns used for the legend
	 */
	@Override
	public int getLegendColumns(final LegendCategory category) {
		return this.getLegendColumns(category.getKey());
	}

	/**
	 * @param category the category to query
	 * @return number of columns used for the legend
	 */
	public int getLegendColumns(final String category) {
		final Integer columns = legendColumns.get(category);
		// Defaults to a single column when none has been set.
		return columns==null?1:columns;
	}

	/**
	 * @param category the category to query
	 * @param columns number of columns used for the legend
	 */
	@Override
	public void setLegendColumns(final LegendCategory category, final int columns) {
		this.setLegendColumns(category.getKey(), columns);
	}

	/**
	 * @param category the category to query
	 * @param columns number of columns used for the legend
	 */
	public void setLegendColumns(final String category, final int columns) {
		// Stored without equality check or model change event.
		this.legendColumns.put(category, columns);
	}

	/**
	 * @return the font derived from the current settings
	 */
    public Font getFont(){
        return FontSettings.getFont(legendFontBold, legendFontItalic, legendFontName, legendFontSize);
    }

    /** Fires a change event on the model and clears the cached categories */
    @Override
    public void fireModelChanged() {
	    // Cleared before listeners are notified so that any getCategories call they make rebuilds
	    // from current metadata.
	    categories.set(null);
        super.fireModelChanged();
    }

    /**
     * @param category the category to query
     * @param visible true if the legend for the category should be shown
     */
    @Override
    public void showLegendCorner(final LegendCategory category, final boolean visible){
	    this.showLegendCorner(category.getKey(), visible);
    }

	/**
	 * @param category the category to query
	 * @param visible true if the legend for the metadata category category should be shown
	 */
	public void showLegendCorner(final String category, final boolean visible){
		// Null categories are ignored. An unknown category already reads as not visible, so hiding
		// it adds no entry and fires nothing.
		if (category == null) {
			return;
		}
		if (this.isLegendCornerVisible(category) == visible) return;

		this.visibleLegend.put(category, visible);
		this.fireModelChanged();
	}

    /**
     * @param newNumber the layer number to assign the category to
	 * @param category the category to assign
     */
    public void setLayerColorCategory(int newNumber, String category) {
        // Layer numbers are not range-checked here. Storing null as the category marks the layer
        // as unassigned for getLayerCategories.
        if (Null.equals(category, this.layerNumberToCategories.get(newNumber))) return;

        this.layerNumberToCategories.put(newNumber, category);
        this.fireModelChanged();
    }

    /**
     * Returns if a legend is visible for the metadata category category
     *
     * @param category the category to query
     * @return if a legend should be visible for a metadata category
     */
    @Override
    public boolean isLegendCornerVisible(final LegendCategory category) {
	    return this.isLegendCornerVisible(category.getKey());
    }

	/**
	 * Returns if a legend is visible for the metadata category category
	 *
	 * @param category the category to query
	 * @return if a legend should be visible for a metadata category
	 */
	public boolean isLegendCornerVisible(final String category) {
		if (category == null) {
			return false;
		}
		if (!visibleLegend.containsKey(category)) return false;
		return this.visibleLegend.get(category);
	}

    /** Returns if text should be bold */
    @Override
    public boolean getIsBold(){
        return legendFontBold;
    }

    /**
     * Sets if text should be bold
     *
     * @param b true if text should be bold
     */
    @Override
    public void setBold(boolean b){
        if (b==legendFontBold) return;

        legendFontBold = b;
        this.fireModelChanged();
    }

    /** Returns if text should be italic */
    @Override
    public boolean getIsItalic() {
        return legendFontItalic;
    }

    /**
     * Sets if text should be italic
     *
     * @param b true if text should be italic
     */
    @Override
    public void setItalic(boolean b) {
        if (b==legendFontItalic) return;

        legendFontItalic = b;
        this.fireModelChanged();
    }

    /** @return the font size */
    @Override
    public int getFontSize(){
        return legendFontSize;
    }

    /**
     * Sets the font size
     *
     * @param i the font size to use
     */
    @Override
    public void setFontSize(int i){
        if (i==legendFontSize) return;

        legendFontSize = i;
        this.fireModelChanged();
    }

    /** @return the index of the font used */
    @Override
    public int getFontIndex(){
        return legendFontIndex;
    }

    /**
     * Sets the font
     *
     * @param i the index of the font in {@link FontSettings#fontNames}
     */
    @Override
    public void setFontIndex(int i){
        if (legendFontIndex == i) return;

        legendFontIndex = i;
        // i must be a valid index into FontSettings.fontNames or get throws; the name is kept in
        // step with the index.
        legendFontName = FontSettings.fontNames.get(i);
        this.fireModelChanged();
    }

	/**
	 * Retrieves the list of categories used in the metadata layer starting from
	 * the category for layer 1, layer 2 and so on and ending at layer
	 * {@link #MAX_METADATA_LAYERS}.
	 *
	 * @return the list of categories used in the metadata layer
	 */
	public List<String> getLayerCategories() {
		// Ordered by layer number with unassigned layers skipped; a category used by several
		// layers appears once per layer.
		List<String> layerCategories = new ArrayList<String>();
		for (int i = 1; i <= MAX_METADATA_LAYERS; ++i) {
			String layerCategory = this.layerNumberToCategories.get(i);
			if (layerCategory != null) {
				layerCategories.add(layerCategory);
			}
		}
		return layerCategories;
	}

	/**
	 * Retrieves the CategoryAttachment which use the given category
	 *
	 * @param category the category to find
	 * @return the CategoryAttachment's using the given category
	 */
	public List<CategoryAttachment> getCategoryAttachments(String category) {
		// Null yields an empty list rather than matching layers that have no category.
		if (category == null) {
			return Collections.emptyList();
		}
		List<Pair<String, CategoryAttachment>> attachmentCategoryToAttachmentName = new ArrayList<Pair<String, CategoryAttachment>>();
		int layerNumber = 1;
		for (String layerCategory : this.getLayerCategories()) {
			attachmentCategoryToAttachmentName.add(Pair.of(layerCategory, getMetadataLayer(layerNumber)));
			layerNumber++;
		}
		List<CategoryAttachment> out = new ArrayList<CategoryAttachment>();
		for (Pair<String, CategoryAttachment> pair : attachmentCategoryToAttachmentName) {
			if (category.equals(pair.left())) {
				out.add(pair.right());
			}
		}
		return out;
	}

	/**
	 * One shared instance is placed in every list returned by getCategoriesItems.
	 */
	private static final JSeparator CATEGORIES_ITEMS_SEPARATOR = new JSeparator(SwingConstants.HORIZONTAL);

	/**
	 * Returns a list containing the categories, prefixed by an arbitrary set of
	 * items as given in {@code firstItems} followed by a separator.
	 *
	 * @param firstItems arbitrary set of objects to include in the list, before
	 *                   regular categories.
	 * @return list containing the given items and the categories
	 */
	public Collection<Object> getCategoriesItems(Object... firstItems) {
		List<Object> items = new ArrayList<Object>();
		// The separator is added only when there are leading items, so an empty call returns just
		// the categories.
		if (firstItems.length > 0) {
			items.addAll(Arrays.asList(firstItems));
			items.add(CATEGORIES_ITEMS_SEPARATOR);
		}
		items.addAll(this.getCategories());
		return items;
	}

	/** @return the list of metadata categories */
	public abstract List<String> getMetadataNames();

	/**
	 * Retrieves the keys for the category specified
	 * @param category the category to fetch keys for
	 * @return the keys for the  category specified if available null otherwise
	 */
	public abstract List<String> getCategoryGroups(String category);

	/** Enumeration used for defining the type of values stored in legend entries */
	public enum CategoryValueType {
		NONE, COLOR, SYMBOL_SHAPE, SYMBOL_SIZE;
	}

	/**
	 * Return the metadata attachment for a metadata layer.
	 *
	 * @param layerNumber the layer number to ask for
	 * @return the metadata attachment for a metadata layer.
	 */
	public static CategoryAttachment getMetadataLayer(int layerNumber) {
		return MetadataCategoryAttachment.getMetadataLayer(layerNumber);
	}

	/**
	 * One instance per layer number, created on demand and reused, so the same layer always yields
	 * the same object.
	 */
	private static class MetadataCategoryAttachment implements CategoryAttachment {
		private static final List<MetadataCategoryAttachment> METADATA_LAYER = new ArrayList<MetadataCategoryAttachment>();
		private final int layerNumber;
		private MetadataCategoryAttachment(final int layerNumber) {
			this.layerNumber = layerNumber;
		}
		@Override
		public String getCaption() {
			return "Metadata layer #" + this.layerNumber;
		}

		@Override
		public String toString() {
			return this.getCaption();
		}

		@Override
		public CategoryValueType getValueType() {
			return CategoryValueType.COLOR;
		}

		@Override
		public boolean getOnlySupportsLeaves() {
			return true;
		}

		private static MetadataCategoryAttachment getMetadataLayer(final int layerNumber) {
			// Accepts only layer numbers from 1 to MAX_METADATA_LAYERS; others throw
			// IllegalArgumentException.
			if (layerNumber < 1 || layerNumber > MAX_METADATA_LAYERS) {
				throw new IllegalArgumentException("Invalid layerNumber (valid interval is [1;" + MAX_METADATA_LAYERS + "])");
			}
			// Grows the cache up to the requested layer. For example, with 2 cached and a request
			// for layer 5, layers 3, 4 and 5 are added, and index 4 is returned.
			for (int i = METADATA_LAYER.size() + 1; i <= layerNumber; i++) {
				METADATA_LAYER.add(new MetadataCategoryAttachment(i));
			}
			return METADATA_LAYER.get(layerNumber - 1);
		}
	}
}
