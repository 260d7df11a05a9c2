package com.zalvevio.api.clc.print;

import com.zalvevio.api.base.util.pagesetup.PageSetup;

import java.awt.print.PageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.print.attribute.standard.MediaSize;

/**
 * A model for a pagesetup.
 * Use this model to determine the selections and manipulations of the user when using the PageSetupDialog.
 * 
 */
public class PageSetupModel {
	/**
	 * Order is significant: paperSizeIndex, the dialog's combo items, the locale defaults (1 = A4,
	 * 3 = LETTER) and PageSetup's paper size value all index into this list.
	 */
	public static final List<MediaSize> MEDIA_SIZES = Collections.unmodifiableList(
			Arrays.asList(MediaSize.ISO.A3, 
					MediaSize.ISO.A4, 
					MediaSize.ISO.A5, 
					MediaSize.NA.LETTER, 
					MediaSize.NA.LEGAL, 
					MediaSize.Other.TABLOID));
	
    /**
     * Margins are fixed, in millimetres, and have no setters; they are subtracted in
     * getGraphicsWidth and getGraphicsHeight.
     */
    private int marginTopMM = 20, marginBottomMM = 30, marginLeftMM = 10, marginRightMM = 10;

	private int orientation = PageFormat.PORTRAIT;
	private int paperSizeIndex = 0;
	
	private boolean fitToPagesX = false;
	private boolean fitToPagesY = false;
	private int horizontalPages = 1;
	private int verticalPages = 1;
	private boolean allowMultiplePagesPerSheet = true;
	
	private String headerText = "";
	private String footerText = "";
	private boolean showPageNumber = true;
	
	/**
	 * Copy-on-write lets an observer add or clear observers during notifyObservers without a
	 * ConcurrentModificationException; the loop iterates a snapshot.
	 */
	private List<PageSetupModelObserver> observers = new CopyOnWriteArrayList<PageSetupModelObserver>();
	
	/**
	 * Create a new PageSetupModel. The model will be initialized with a set of default values.
	 */
	public PageSetupModel() {
		// Paper size should default to Letter if locale is US, or A4 otherwise
		if(Locale.US.equals(Locale.getDefault())) {
			// Index 3 is NA.LETTER in MEDIA_SIZES; index 1 is ISO.A4.
			paperSizeIndex = 3;
		}
		else {
			paperSizeIndex = 1;
		}
	}
	
	/**
	 * Create a new PageSetupModel initialized to the settings contained in the argument {@code PageSetup}.
	 * @param initialSettings the settings to be applied to this model.
	 */
	public PageSetupModel(PageSetup initialSettings){
		// This constructor skips the locale default, so paperSizeIndex starts at 0 (A3) and stays
		// there if the incoming value is out of range.
		setFooterText(initialSettings.getFooterText());
		setHeaderText(initialSettings.getHeaderText());
		setFitToPagesX(initialSettings.isFitToPagesX());
		setFitToPagesY(initialSettings.isFitToPagesY());
		setShowPageNumber(initialSettings.isShowPageNumber());
		setOrientation(initialSettings.getOrientation().getValue());
		setPaperSizeIndex(initialSettings.getPaperSize().getValue());
		setHorizontalPages(initialSettings.getHorizontalPages());
		setVerticalPages(initialSettings.getVerticalPages());
		setAllowMultiplePagesPerSheet(initialSettings.isAllowMultiplePagesPerSheet());
	}
	
	/**
	 * Gets the footer text defined by the user.
	 * Tags such as {@code <DATE>}, {@code <USERNAME>}
	 * and {@code <VIEWNAME>} have not been substituted into this String.
	 * 
	 * @return the footer text
	 */
	public String getFooterText() {
		return footerText;
	}

	/**
	 * Sets the footer text.
	 * @param footerText the footer text
	 */
	public final void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	/**
	 * Gets the header text defined by the user.
	 * Tags such as {@code <DATE>}, {@code <USERNAME>}
	 * and {@code <VIEWNAME>} have not been substituted into this String.
	 * 
	 * @return the header text
	 */
	public String getHeaderText() {
		return headerText;
	}

	/**
	 * Sets the header text.
	 * @param headerText the header text
	 */
	public final void setHeaderText(String headerText) {
		this.headerText = headerText;
	}
	
	/**
	 * Indicates whether to show a page number.
	 * @return whether a page number be shown
	 */
	public boolean isShowPageNumber() {
		return showPageNumber;
	}
	
	/**
	 * Determines whether to show a page number.
	 * @param showPageNumber whether a page number should be shown
	 */
	public void setShowPageNumber(boolean showPageNumber) {
		this.showPageNumber = showPageNumber;
	}
	
	/**
	 * Indicates whether one or more pages of width and/or height should be used.
	 * The user can enter preferred page counts for the activity fit.
	 * @return whether the view's width and/or height should be fit to some
	 * user specified number of pages.
	 */
    public boolean isFitToPages() {
    	return fitToPagesX || fitToPagesY;
    }

	/**
	 * Indicates that the horizontal fit option has been selected.
	 * @return {@code true}, if the horizontal fit option has been selected.
	 */
	public boolean isFitToPagesX() {
		return fitToPagesX;
	}
	
	/**
	 * Set the horizontal fit option.
	 * @param fitToPagesX {@code true}, to enable horizontal fit.
	 */
	public final void setFitToPagesX(boolean fitToPagesX) {
		this.fitToPagesX = fitToPagesX;
	}

	/**
	 * Indicates that the vertical fit option has been selected.
	 * @return {@code true}, if the vertical fit option has been selected.
	 */
	public boolean isFitToPagesY() {
		return fitToPagesY;
	}
	
	/**
	 * Set the vertical fit option.
	 * @param fitToPagesY {@code true}, to enable vertical fit.
	 */
	public void setFitToPagesY(boolean fitToPagesY) {
		this.fitToPagesY = fitToPagesY;
	}
	
	/**
	 * Get the number of horizontal pages that the user has defined
	 * to fit the view horizontally.
	 * @return the preferred page count for horizontal fit.
	 */
	public int getHorizontalPages() {
		return horizontalPages;
	}
	
	/**
	 * Set the maximum horizontal pages count, which the user prefers for fit.
	 * @param horizontalPages the preferred number of pages in the horizontal direction.
	 */
	public void setHorizontalPages(int horizontalPages) {
		this.horizontalPages = horizontalPages;
	}
	
	/**
	 * Gets the page orientation.
	 * @return the page orientation
	 */
	public int getOrientation() {
		return orientation;
	}
	
	/** 
	 * Set the page orientation.
	 * @param orientation the page orientation
	 */
	public final void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Gets the paper size.
	 * @return the paper size
	 */
	public MediaSize getPaperSize() {
		// Cannot go out of range, because the only writer of paperSizeIndex range-checks it.
		return PageSetupModel.MEDIA_SIZES.get(paperSizeIndex);
	}
	
	/**
	 * Gets the paper index
	 * @return the paper index
	 * @see #getPaperSize()
	 */
	public int getPaperSizeIndex() {
		return paperSizeIndex;
	}
	
	/**
	 * Sets the paper index.
	 * @param paperSizeIndex paper index
	 */
	public final void setPaperSizeIndex(int paperSizeIndex) {
		// Out-of-range values are silently ignored and the previous index is kept.
		if(0 <= paperSizeIndex && paperSizeIndex < MEDIA_SIZES.size()) {
			this.paperSizeIndex = paperSizeIndex;
		}
	}

	/**
	 * Gets the maximum vertical pages count, which the user prefers for fit.
	 * @return the page page count
	 */	
	public int getVerticalPages() {
		return verticalPages;
	}
	
	/** 
	 * Set the maximum vertical pages count, which the user prefers for fit.
	 * @param verticalPages the page page count
	 */
	public void setVerticalPages(int verticalPages) {
		this.verticalPages = verticalPages;
	}
	
	/**
	 * Set whether multiple pages should be allowed per sheet, where applicable. 
	 * @param allowMultiplePagesPerSheet whether multiple pages should be allowed per sheet
	 */
	public void setAllowMultiplePagesPerSheet(boolean allowMultiplePagesPerSheet) {
		this.allowMultiplePagesPerSheet = allowMultiplePagesPerSheet;
	}
	
	/**
	 * Gets whether multiple pages should be allowed per sheet, where applicable. This value is only applicable
	 * for certain page layouts, e.g. for very wide activities such as mapped reads, which have small height.
	 * @return {@code true}, if multiple pages can be applied to activities.
	 */
	public boolean isAllowMultiplePagesPerSheet() {
		return allowMultiplePagesPerSheet;
	}
	
	/**
	 * Notifies the observers that the model has changed.
	 */
	public void fireModelChanged() {
		// No setter notifies on its own; call this once after a batch of changes.
		notifyObservers();
	}
	

	/**
	 * Utility method that converts millimetres to units (72 dpi points).
	 * 
	 * @param mm the length in millimetres
	 * @return the resulting units
	 */
	public double getUnitsFromMM(double mm) {
		// 72/25.4 is about 2.8346 points per millimetre, so 25.4 mm gives 72 points.
		return mm*(72/25.4);
	}
	
	public double getGraphicsHeight()
	{
		// Example, A4 portrait: 297 - 20 - 30 = 247 mm, which is about 700.2 points.
		// getGraphicsWidth gives 210 - 10 - 10 = 190 mm, which is about 538.6 points.
		return getUnitsFromMM(getPaperHeight()-marginTopMM-marginBottomMM);
	}
	
	public double getGraphicsWidth()
	{
		return getUnitsFromMM(getPaperWidth()-marginLeftMM-marginRightMM);
	}
	
	/** return the height of the paper in millimetres */
	public float getPaperHeight()
	{
		float f=0;
		// MediaSize always stores x <= y (portrait), so landscape swaps the axes: A4 landscape is
		// 210 mm high and 297 mm wide.
		if(this.getOrientation()==PageFormat.LANDSCAPE)
			f=getPaperSize().getX(MediaSize.MM);
		else
			f=getPaperSize().getY(MediaSize.MM);
		return f;
	}
	
	/** return the width of the paper in millimetres */
	public float getPaperWidth()
	{
		float f=0;
		if(this.getOrientation()==PageFormat.LANDSCAPE)
			f=getPaperSize().getY(MediaSize.MM);
		else
			f=getPaperSize().getX(MediaSize.MM);
		return f;
	}
	
	public int getMarginBottomMM() {
		return marginBottomMM;
	}

	public int getMarginLeftMM() {
		return marginLeftMM;
	}

	public int getMarginRightMM() {
		return marginRightMM;
	}

	public int getMarginTopMM() {
		return marginTopMM;
	}

	public void addObserver(PageSetupModelObserver observer) {
		observers.add(observer);
	}
	
	public void removeObservers() {
		observers.clear();
	}

	/**
	 * Observers are called synchronously on the caller's thread, in the order they were added.
	 */
	public void notifyObservers() {
		for(PageSetupModelObserver obs : observers)
			obs.update(this);
	}
}
