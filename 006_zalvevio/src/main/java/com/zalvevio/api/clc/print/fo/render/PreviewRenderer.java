package com.zalvevio.api.clc.print.fo.render;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.clc.print.fo.viewer.Renderable;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.area.PageViewport;
import org.apache.fop.render.awt.viewer.Translator;
import org.apache.fop.render.java2d.Java2DRenderer;
import org.slf4j.Logger;

/**
 * This class is used to allow FO objects to be rendered into a Java 2D Graphics2D object, whether it
 * be a printer or a desktop screen.
 */
public class PreviewRenderer extends Java2DRenderer implements Pageable {
  private static final Logger LOGGER =
          ClcLogger.getLogger(ClcLogger.UserInterface, "PreviewRenderer");

  /**
   * MIME type for AWT renderer.
   */
  public static final String MIME_TYPE = "application/X-fop-awt-preview";

  /**
   * The <code>Translator</code> instance for translated texts.
   */
  protected Translator translator = null;

  /**
   * Whether or not the dialog should be displayed.
   */
  public boolean dialogDisplay = true;

  /**
   * The renderer frame.
   */
  protected PreviewDialog frame;

  /**
   * The object that can be rendered.
   */
  protected Renderable renderable;

  /**
   * Cache of rendered images keyed by page number, with the scale factor each image was made at.
   * Entries are never removed, because clearTransformedPages does nothing.
   */
  protected Map<Integer, BufferedImage> pageImages = new HashMap<Integer, BufferedImage>();
  protected Map<Integer, Double> pageScaleFactors = new HashMap<Integer, Double>();

  public PreviewRenderer(FOUserAgent userAgent) {
      super(userAgent);
      translator = new Translator();
  }

  /**
   * Set the renderable that should be used in subsequent render operations.
   * @param renderable the renderable object
   */
  public void setRenderable(Renderable renderable) {
      this.renderable = renderable;
  }

  /**
   * @param show <code>true</code> if the print preview dialog should be displayed
   */
  public void setPreviewDialogDisplayed(boolean show) {
      dialogDisplay = show;
  }

  @Override
public void renderPage(PageViewport pageViewport) throws IOException, FOPException {
      // The superclass renders first. The dialog's info is refreshed only when a dialog exists.
      super.renderPage(pageViewport);
      if (frame != null) {
          frame.setInfo();
      }
  }

  @Override
public void stopRenderer() throws IOException {
      super.stopRenderer();
      if (frame != null) {
          frame.setStatus(translator.getString("Status.Show"));
          frame.reload();
      }
  }

/**
 * This overwrites the inherited pageWidth and pageHeight fields as a side effect. The view area is
 * divided by 1000 and rounded, then scaled with +0.5 rounding. For example, a width of 595000 at
 * scale 2.0 gives 595, then 1190.
 */
public Dimension getPageImageSize(int pageNum) throws FOPException {
   Rectangle2D bounds = getPageViewport(pageNum).getViewArea();
   pageWidth = (int)Math.round(bounds.getWidth() / 1000);
   pageHeight = (int)Math.round(bounds.getHeight() / 1000);
    double scaleX = scaleFactor;
    double scaleY = scaleFactor;

    int bitmapWidth = (int)(pageWidth * scaleX + 0.5);
    int bitmapHeight = (int)(pageHeight * scaleY + 0.5);

    return new Dimension(bitmapWidth, bitmapHeight);
  }

  @Override
public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        try {
          // An index past the last page returns null instead of throwing.
          if (pageIndex >= getNumberOfPages()) {
                return null;
            } else {
              PageFormat pageFormat = new PageFormat();
                Paper paper = new Paper();
                pageFormat.setPaper(paper);
              Rectangle2D dim = getPageViewport(pageIndex).getViewArea();
              double width = dim.getWidth();
              double height = dim.getHeight();
                // A wider-than-tall view area is stored as portrait-shaped paper with LANDSCAPE
                // orientation. Sizes are divided by 1000, so 842000x595000 becomes paper 595x842.
                if (width > height) {
                    LOGGER.info("landscape");
                    paper.setImageableArea(0, 0, height / 1000, width / 1000);
                    paper.setSize(height / 1000, width / 1000);
                    pageFormat.setOrientation(PageFormat.LANDSCAPE);
                    pageFormat.setPaper(paper);
                } else {
                    LOGGER.info("portrait");
                    paper.setImageableArea(0, 0, width / 1000, height / 1000);
                    paper.setSize(width / 1000, height / 1000);
                    pageFormat.setPaper(paper);
                    pageFormat.setOrientation(PageFormat.PORTRAIT);
                }

                return pageFormat;
            }
        }
        catch (FOPException fopEx) {
            // Pageable's signature allows only IndexOutOfBoundsException, so the FOP error is
            // rethrown as one, keeping its message.
            throw new IndexOutOfBoundsException(fopEx.getMessage());
        }
  }

  @Override
public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
    return this;
  }


  /** {@inheritDoc} */
  @Override
public boolean supportsOutOfOrder() {
      // Pages may be requested in any order, not only in sequence.
      return true;
  }

  /**
   * @return The <code>Translator</code> instance used.
   */
  public Translator getTranslator() {
      return translator;
  }

  /**
   * @return The mime type of the rendering format
   */
  @Override
  public String getMimeType() {
      return MIME_TYPE;
  }

  /**
   * Get the array index from the page number.
   * @param pageNumber the zero-based page number
   * @return the page array index, or -1 if there is no such page
   */
  public int getPageIndex(int pageNumber) {
      // Page number strings are one-based
      pageNumber++;
      // This is a linear scan, and the first viewport whose number matches wins. A page number
      // string that is not a decimal integer makes parseInt throw NumberFormatException.
      for (int i = 0; i < pageViewportList.size(); i++) {
    	  if (Integer.parseInt(((PageViewport) pageViewportList.get(i)).getPageNumberString()) == pageNumber) {
              return i;
          }
      }
      return -1;
  }

  /**
   * Retrieve a PageViewport by the page number (and not by array index!).
   * @param number the page number
   * @return the given PageViewport
   */
  @Override
  public PageViewport getPageViewport(int number) throws FOPException {
      // The number is resolved by page number string, not by position in the list.
      int index = getPageIndex(number);
      return super.getPageViewport(index);
  }

public BufferedImage getPageImage(int pageNum) throws FOPException {
    Integer pageNumObj = pageNum;
    Double scaleFactorObj = pageScaleFactors.get(pageNumObj);
    // The image is re-rendered when it is not cached, or when the scale factor has changed since
    // it was cached. Otherwise the cached image is reused.
    if (!pageImages.containsKey(pageNumObj) || (scaleFactorObj != null && scaleFactor != scaleFactorObj.doubleValue())) {
      pageImages.put(pageNumObj, super.getPageImage(getPageViewport(pageNum)));
      pageScaleFactors.put(pageNumObj, (double) scaleFactor);
    }
    return pageImages.get(pageNumObj);
  }

  /**
  * Get the page number required to hold all the text.
  * @return the number of pages
  */
  @Override
public int getNumberOfPages() {
      // A negative count from the superclass is reported as zero pages.
      return Math.max(super.getNumberOfPages(), 0);
  }

  public void clearTransformedPages() {
    // pass
  }

  public Rectangle2D getPageSize(int currentPage) throws FOPException {
    PageViewport pageViewport = getPageViewport(currentPage);
    Rectangle2D pageSize = pageViewport.getViewArea();
    return pageSize;
  }

  /**
   * Printing method for java.awt.print.Pageable. This method prints a page
   * using java.awt.print.Printable.
   * @param g The graphics canvas
   * @param pageFormat page format information
   * @param pageIndex the page to render
   * @throws PrinterException if the print-out failed for some reason
   */
  @Override
public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
  try {
    // The viewport is set before the inherited print runs. It is cleared in finally on every path,
    // including failures.
    currentPageViewport = getPageViewport(pageIndex);
    return super.print(g, pageFormat, pageIndex);
  } catch (FOPException e) {
    LOGGER.warn("Encounted exception while printing: {}", e.getMessage());
    // A FOP failure is logged and reported as NO_SUCH_PAGE, so the print job ends at this page
    // instead of failing.
    return Printable.NO_SUCH_PAGE;
  } finally {
    currentPageViewport = null;
  }
    }

}
