/*
 * Holds the page layout chosen for printing: a paper size picked from a fixed list of six media,
 * the orientation, fixed millimetre margins, fit-to-pages counts, header and footer text and
 * whether page numbers show. Setters only store values. Observers registered with addObserver hear
 * nothing until fireModelChanged or notifyObservers is called, and each then receives this model
 * in update. The size helpers combine orientation, paper size and margins to give the printable
 * area in 1/72 inch units.
 */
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
 * Page setup model object.
 */
public class PageSetupModel
{
	/**
	 * paperSizeIndex indexes this list, so 0 is A3, 1 is A4 and 3 is Letter; reordering it changes
	 * which paper every stored index means.
	 */
	public final static List<MediaSize> MEDIA_SIZES = Collections.unmodifiableList(
			Arrays.asList(
					MediaSize.ISO.A3,
					MediaSize.ISO.A4,
					MediaSize.ISO.A5,
					MediaSize.NA.LETTER,
					MediaSize.NA.LEGAL,
					MediaSize.Other.TABLOID
					));

	//margins given in mm
	private int marginTopMM    = 20;
	/**
	 * There are no setters for the margins, so every model keeps 20 + 30 mm vertical and 10 + 10
	 * mm horizontal margins.
	 */
	private int marginBottomMM = 30;
	private int marginLeftMM   = 10;
	private int marginRightMM  = 10;

	private int orientation = PageFormat.PORTRAIT;
	/**
	 * The constructors replace this 0 unless setPaperSizeIndex rejects their value.
	 */
	private int paperSizeIndex = 0;
	private boolean fitToPagesX = false;
	private boolean fitToPagesY = false;

	private int horizontalPages = 1;
	private int verticalPages   = 1;

	private boolean allowMultiplePagesPerSheet = true;

	private String headerText = "";
	private String footerText = "";
	private boolean showPageNumber = true;

	/**
	 * A copy-on-write list lets notifyObservers iterate while an observer adds or clears
	 * observers, without a ConcurrentModificationException.
	 */
	private List<PageSetupModelObserver> observers = new CopyOnWriteArrayList<>();

	/**
	 * Only an exact en_US default locale selects Letter (index 3); any other locale, including
	 * other English ones, gets A4 (index 1).
	 */
	public PageSetupModel()
	{
		// US locale defaults to Letter, everything else to A4
		if(Locale.US.equals(Locale.getDefault()))
			paperSizeIndex = 3;
		else
			paperSizeIndex = 1;
	}

	/**
	 * Copies values from a stored PageSetup without applying the locale default. A paper size
	 * value that setPaperSizeIndex rejects therefore leaves index 0 (A3). Margins keep their
	 * defaults.
	 */
	public PageSetupModel(PageSetup pageSetup)
	{
		setFooterText(pageSetup.getFooterText());
		setHeaderText(pageSetup.getHeaderText());
		setFitToPagesX(pageSetup.isFitToPagesX());
		setFitToPagesY(pageSetup.isFitToPagesY());
		setShowPageNumber(pageSetup.isShowPageNumber());
		setOrientation(pageSetup.getOrientation().getValue());
		setPaperSizeIndex(pageSetup.getPaperSize().getValue());
		setHorizontalPages(pageSetup.getHorizontalPages());
		setVerticalPages(pageSetup.getVerticalPages());
		setAllowMultiplePagesPerSheet(pageSetup.isAllowMultiplePagesPerSheet());
	}

	public String getFooterText()
	{
		return footerText;
	}

	public final void setFooterText(String text)
	{
		footerText = text;
	}

	public String getHeaderText()
	{
		return headerText;
	}

	public final void setHeaderText(String text)
	{
		headerText = text;
	}

	public boolean isShowPageNumber()
	{
		return showPageNumber;
	}

	public void setShowPageNumber(boolean showPageNumber)
	{
		this.showPageNumber = showPageNumber;
	}

	/**
	 * True when either axis is limited to a page count.
	 */
	public boolean isFitToPages()
	{
		return fitToPagesX || fitToPagesY;
	}

	public boolean isFitToPagesX()
	{
		return fitToPagesX;
	}

	public final void setFitToPagesX(boolean fitToPagesX)
	{
		this.fitToPagesX = fitToPagesX;
	}

	public boolean isFitToPagesY()
	{
		return fitToPagesY;
	}

	public void setFitToPagesY(boolean fitToPagesY)
	{
		this.fitToPagesY = fitToPagesY;
	}

	public int getHorizontalPages()
	{
		return horizontalPages;
	}

	public void setHorizontalPages(int horizontalPages)
	{
		this.horizontalPages = horizontalPages;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public final void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	public MediaSize getPaperSize()
	{
		return MEDIA_SIZES.get(paperSizeIndex);
	}

	public int getPaperSizeIndex()
	{
		return paperSizeIndex;
	}

	public final void setPaperSizeIndex(int i)
	{
		// An out-of-range index is silently ignored and the previous paper size is kept, so
		// getPaperSize stays inside the list.
		if(0 <= i && i < MEDIA_SIZES.size()) paperSizeIndex = i;
	}

	public int getVerticalPages()
	{
		return verticalPages;
	}

	public void setVerticalPages(int verticalPages)
	{
		this.verticalPages = verticalPages;
	}

	public void setAllowMultiplePagesPerSheet(boolean allow)
	{
		allowMultiplePagesPerSheet = allow;
	}

	public boolean isAllowMultiplePagesPerSheet()
	{
		return allowMultiplePagesPerSheet;
	}

	/** Notify all observers that this model has changed. */
	public void fireModelChanged()
	{
		notifyObservers();
	}

	/**
	 * Conversion from millimeters to the default 1/72 inch unit.
	 *
	 * @param millimeters measure given in millimeters
	 * @return measure converted to 1/72 inch unit.
	 */
	public double getUnitsFromMM(double millimeters)
	{
		// 72 units per inch over 25.4 mm per inch is about 2.835 units per mm; for example, 100 mm
		// gives about 283.5 units.
		double mmToUnits = 72 / 25.4;
		return millimeters * mmToUnits;
	}

	public double getGraphicsHeight()
	{
		// For A4 in portrait, 297 mm minus 20 + 30 mm of margins leaves 247 mm, about 700.2 units;
		// in landscape the 210 mm side is used instead.
		return getUnitsFromMM(getPaperHeight() - marginTopMM - marginBottomMM);
	}

	public double getGraphicsWidth()
	{
		// For A4 in portrait, 210 - 10 - 10 leaves 190 mm, about 538.6 units.
		return getUnitsFromMM(getPaperWidth() - marginLeftMM - marginRightMM);
	}

	/** @return paper height in millimeters */
	public float getPaperHeight()
	{
		final float paperHeight;
		// MediaSize keeps X as the shorter side, so landscape swaps the axes and takes X as the
		// height.
		if(getOrientation() == PageFormat.LANDSCAPE) 
			paperHeight = getPaperSize().getX(MediaSize.MM);
		else
			paperHeight = getPaperSize().getY(MediaSize.MM);
		return paperHeight;
	}

	/** @return paper width in millimeters */
	public float getPaperWidth()
	{
		final float paperWidth;
		if(getOrientation() == PageFormat.LANDSCAPE)
			paperWidth = getPaperSize().getY(MediaSize.MM);
		else
			paperWidth = getPaperSize().getX(MediaSize.MM);
		return paperWidth;
	}

	public int getMarginBottomMM()
	{
		return marginBottomMM;
	}

	public int getMarginLeftMM()
	{
		return marginLeftMM;
	}

	public int getMarginRightMM()
	{
		return marginRightMM;
	}

	public int getMarginTopMM()
	{
		return marginTopMM;
	}

	public void addObserver(PageSetupModelObserver pageModelObserver)
	{
		observers.add(pageModelObserver);
	}

	public void removeObservers()
	{
		observers.clear();
	}

	public void notifyObservers()
	{
		for(PageSetupModelObserver o : observers)
		{
			// Each observer gets this model itself, so it reads the values current at that moment.
			o.update(this);
		}
	}
}
