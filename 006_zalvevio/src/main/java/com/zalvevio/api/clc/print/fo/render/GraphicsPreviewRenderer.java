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
 * This class is used to allow FO objects to be rendered into a Java 2D {@link Graphics2D} object, whether it
 * be a printer or a desktop screen.
 */
public class GraphicsPreviewRenderer extends PreviewRenderer implements Printable, Pageable {

    private GraphicsPrinter printer = null;

    public GraphicsPreviewRenderer(GraphicsPrinter printer, FOUserAgent userAgent) {
        super(userAgent);
        this.printer = printer;
    }

    @Override
    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    /**
     * Get the page number required to hold all the {@link Renderable}.
     * @return the number of pages
     */
    @Override
    public int getNumberOfPages() {
        return printer.getPageCount();
    }

    /**
     * Get the size of the page image.
     * @param pageNum the page number for which to get the size
     * @return bitmap dimensions
     * @throws FOPException
     */
    @Override
    public Dimension getPageImageSize(int pageNum) throws FOPException {
        // Every page gets the same size, taken from the printer at the current scaleFactor;
        // pageNum is not used.
        return printer.getPageImageSize(scaleFactor);
    }

    /**
     * Get the page index from the page number.
     * @param index the page number
     * @return the page index
     */
    @Override
    public int getPageIndex(int index) {
        // Page numbers are used directly as indices here, unlike the parent's lookup by page
        // number string.
        return index;
    }

    /**
     * Get the page format
     * @param pageIndex the page number
     * @return the format of the page.
     * @throws IndexOutOfBoundsException
     */
    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        // An index past the last page returns null rather than throwing. Negative indices are not
        // checked here.
        if (pageIndex >= getNumberOfPages()) {
            return null;
        } else {
            PageFormat pageFormat = new PageFormat();
            Paper paper = new Paper();
            pageFormat.setPaper(paper);
            // The printer's size is used as it is, without the divide by 1000 that PreviewRenderer
            // applies to the view area.
            double width = printer.getPageImageSize().getWidth();
            double height = printer.getPageImageSize().getHeight();
            // A wider-than-tall page is stored as portrait-shaped paper with LANDSCAPE
            // orientation, which rotates it back. For example, 800x600 becomes paper 600x800,
            // landscape.
            if (width > height) {
                paper.setImageableArea(0, 0, height, width);
                paper.setSize(height, width);
                pageFormat.setOrientation(PageFormat.LANDSCAPE);
                pageFormat.setPaper(paper);
            } else {
                paper.setImageableArea(0, 0, width, height);
                paper.setSize(width, height);
                pageFormat.setPaper(paper);
                pageFormat.setOrientation(PageFormat.PORTRAIT);
            }

            return pageFormat;
        }
    }

    /**
     * Render the page image.
     * @param pageNum the page number to render.
     * @return the page image
     * @throws FOPException
     */
    @Override
    public BufferedImage getPageImage(int pageNum) throws FOPException {
        return printer.getPageImage(pageNum, scaleFactor);
    }

    /**
     * Get the printable representation
     * @param pageIndex the page number for which to render the representation
     */
    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        // One object serves every page, and print() picks the page by its index.
        return this;
    }

    /**
     * Transform a single page.
     * @param pageNum the page number for that should be transformed.
     */
    public void transformSinglePage(int pageNum) {
        transformSinglePage(pageNum, false);
    }

    /**
     * Transform a single page. Does nothing for this renderer.
     * @param pageNum the page number for that should be transformed.
     * @param force whether the transformation should be forced
     */
    public void transformSinglePage(int pageNum, boolean force) {
        //pass
    }

    /**
     * Clear the transformed pages.
     */
    @Override
    public void clearTransformedPages() {
        //pass
    }

    /**
     * Printing method for java.awt.print.Pageable. This method prints a page
     * using java.awt.print.Printable.
     * @param graphics The graphics canvas
     * @param pageFormat page format information
     * @param pageIndex the page to render
     * @throws PrinterException if the print-out failed for some reason
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Any index outside [0, page count) returns NO_SUCH_PAGE, which tells the print system
        // there are no more pages.
        if ((pageIndex >= 0) && (pageIndex < getNumberOfPages())) {
            Graphics2D g2d = (Graphics2D) graphics;
            printer.drawPage(g2d, pageIndex);
            return Printable.PAGE_EXISTS;
        }  else {
            return Printable.NO_SUCH_PAGE;
        }
    }

    @Override
    public Rectangle2D getPageSize(int currentPage) throws FOPException {
        Dimension d = printer.getPageImageSize();
        // Multiplied by 1000 to use the same units as PreviewRenderer.getPageSize, whose view area
        // the parent divides by 1000 elsewhere. For example, a width of 600 gives 600000.
        Rectangle2D r = new Rectangle2D.Double(0, 0, d.width * 1000, d.height * 1000);
        return r;
    }
}
