package com.zalvevio.api.clc.print.fo.render;

import com.zalvevio.api.clc.print.fo.GraphicsPrinter;
import com.zalvevio.api.clc.print.fo.viewer.Renderable;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;

/**
 * Specialization of {@link PreviewRenderer} for <code>GraphicsPrinter</code>s.
 */
public class GraphicsPreviewRenderer extends PreviewRenderer 
  implements Printable, Pageable
{  
  /** The backend surface which rendering is really done on. */
  private GraphicsPrinter printer = null;

  public GraphicsPreviewRenderer(GraphicsPrinter printer, FOUserAgent ua) {
    super(ua);
    this.printer = printer;
  }

  /**
   * Sets the renderable to be rendered using the assigned
   * <code>GraphicsPrinter</code>.
   * 
   * @param renderable The function to process printable pages with.
   */
  @Override
  public void setRenderable(Renderable renderable) {
    // The renderable is only stored here and is not handed to the printer.
    this.renderable = renderable;
  }
  
  /**
   * Returns the size the printer wants for the given page image.
   * 
   * @exception FOPException if an error occurs with the size.
   * 
   * @param pageIdx The index of the page.
   * 
   * @return the size the printer wants for the given page image.
   * 
   * @see GraphicsPrinter#getPageImageSize(double)
   */
  @Override
  public Dimension getPageImageSize(int pageIdx) throws FOPException {
    // pageIdx is ignored, so every page reports the same size for the current scaleFactor.
    return printer.getPageImageSize(scaleFactor);
  }

  /**
   * This implementation does not transform pages up front.
   * 
   * @param pageIdx The index of the page.
   * 
   * @return <code>this</code>, since no up-front transformation is required.
   */
  @Override
  public Printable getPrintable(int pageIdx) throws IndexOutOfBoundsException {
    // One object serves all pages, and the page is chosen by the index passed to print.
    return this;
  }

  /**
   * This implementation does not transform pages up front.
   * 
   * @param pageIdx The index of the page.
   * 
   * @return the given page index.
   */
  @Override
  public int getPageIndex(int pageIdx) {
    return pageIdx;
  }

  /**
   * We maintain the backend's orientation in <code>PageFormat</code>s.
   * 
   * @param pageIdx the zero based index of the page
   * 
   * @return the <code>PageFormat</code> encapsulating extra information
   * about the page, or <code>null</code> if <code>pageIdx</code> is not
   * less than the number of available pages.
   */
  @Override
  public PageFormat getPageFormat(int pageIdx) throws IndexOutOfBoundsException {
    try {
      // Indices at or past the page count yield null rather than an exception.
      if (pageIdx >= getNumberOfPages()) {
        return null;
      }
    } catch(IndexOutOfBoundsException e) {
      throw e;
    }

    PageFormat pf = new PageFormat();
    Paper paper = new Paper();
    pf.setPaper(paper);

    // This uses the printer's unscaled size, unlike getPageImageSize(int), which applies
    // scaleFactor.
    double w = printer.getPageImageSize().getWidth();
    double h = printer.getPageImageSize().getHeight();

    try {
      // if w > h, infer landscape mode
      if (w > h) {
        // Landscape is inferred when the page is wider than tall. Paper keeps the portrait
        // dimensions (h, w), and LANDSCAPE makes pf report them swapped back. For example, w=842
        // and h=595 gives a 595x842 paper, while pf.getWidth() returns 842.
        paper.setImageableArea(0.0, 0.0, h, w);
        paper.setSize(h, w);
        pf.setOrientation(PageFormat.LANDSCAPE);
        // The paper is set again after it is configured, so that pf ends up with these final
        // sizes.
        pf.setPaper(paper);

        return pf;
      }
    } catch(IndexOutOfBoundsException e) {
      throw e;
    }

    paper.setImageableArea(0.0, 0.0, w, h);
    paper.setSize(w, h);
    pf.setPaper(paper);
    pf.setOrientation(PageFormat.PORTRAIT);
    return pf;
  }

  /**
   * Returns a printable representation (scaled image) of the page.
   * 
   * @param pageIdx The index of the page.
   * 
   * @return The generated image.
   * 
   * @exception FOPException if an error occurs with the values for 
   * <code>pageIdx</code> or <code>scaleFactor</code>
   * 
   * @see GraphicsPrinter#getPageImage(int,double)
   */
  @Override
  public BufferedImage getPageImage(int pageIdx) throws FOPException {
    return printer.getPageImage(pageIdx, scaleFactor);
  }
  
  /**
   * Returns the maximum number of pages that can be rendered by <code>this</code>.
   * 
   * @return the maximum number of pages that can be rendered by <code>this</code>.
   * 
   * @see GraphicsPrinter#getPageCount()
   */
  @Override
  public int getNumberOfPages() {
    // The count is read from the printer on every call and is never cached.
    return printer.getPageCount();
  }

  /**
   * This implementation does not need transformed pages.
   * 
   * @param startPage The index of the page to transform.
   * 
   * @see #transformSinglePage(int,boolean)
   */
  public void transformSinglePage(int startPage) {
    transformSinglePage(startPage, false);
  }

  /**
   * This implementation does not need transformed pages.
   * 
   * @param startPage The index of the page to transform.
   * @param initialTransform Ignored by this implementation.
   */
  public void transformSinglePage(int startPage, boolean initialTransform) {
  }
 
  /**
   * This implementation keeps no internal buffer, so this method is a NOP.
   */
  @Override
  public void clearTransformedPages() {
  }

  /**
   * Draws the given page with the backend printer.
   * 
   * @param graphics is a <code>Graphics</code> reference encapsulating
   * information about the graphics context in which to render the 
   * transformed information to satisfy <code>this</code>'s 
   * {@link #renderable}
   * 
   * @returns either <code>Printable.NO_SUCH_PAGE</code> if the page index
   * is out of range or <code>Printable.PAGE_EXISTS</code> if the page
   * was drawn.
   * 
   * @see Pageable#getPrintable(int)
   */
  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) 
    throws PrinterException
  {  
    // Returning NO_SUCH_PAGE for an out-of-range index is what tells the print system to stop
    // requesting pages.
    if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
      return NO_SUCH_PAGE;
    }

    // The cast requires the caller to supply a Graphics2D context. Any other Graphics fails here
    // with a ClassCastException.
    Graphics2D g2d = (Graphics2D) graphics;
    printer.drawPage(g2d, pageIndex);

    return PAGE_EXISTS;
  }
  
  /**
   * Returns the size the printer wants for the given page.
   * 
   * @param pageIdx The index of the page.
   * 
   * @return the size the printer wants for the given page.
   */  
  @Override
  public Rectangle2D getPageSize(int pageIdx) throws FOPException {
    Dimension d = printer.getPageImageSize();
    // Both dimensions are multiplied by 1000, so 595x842 becomes 595000x842000.
    return new Rectangle2D.Double(0.0, 0.0, d.width * 1000, d.height * 1000);
  }

}
