/*
 * Splits the canvas into printable pages in one of two ways. createFullCanvasPaging keeps every
 * non-main view whole on each page and tiles only the main horizontal and vertical views into
 * ranges supplied by the PrintController; it uses either a fixed scale or one found by bisection
 * so that the tile counts fit the requested number of pages across and down, and it can then stack
 * consecutive pages onto one sheet. createViewPage instead makes a single page showing what each
 * view currently has on screen. Each page is a grid of rectangles indexed by horizontal view and
 * then vertical view, together with the scale it is drawn at.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.graphics.framework.print.PageCollection;
import com.zalvevio.api.clc.graphics.framework.print.PageView;
import com.zalvevio.api.clc.graphics.framework.print.PrintController;
import com.zalvevio.api.clc.graphics.framework.print.PrintParameters;

import java.awt.geom.Rectangle2D;
import java.util.List;

class Pager
{
    /**
     * The position-range arrays are read as flat start,end pairs, so length / 2 is a tile count;
     * the main view indices from the controller must be valid positions in the view lists.
     */
    static PageCollection createFullCanvasPaging(PrintParameters pp, PrintController canvas, List<ViewBounds> horizontalViews, List<ViewBounds> verticalViews)
    {
        /* Calculate the amount that we need to leave free for the non-main views */
        int mainHorizontalViewPosition = canvas.getMainHorizontalViewBounds();
        // Sums the spans of all non-main views, which are printed whole on every page; two side
        // views spanning 0..50 and 0..30 give 80.
        double extraHorizontal = 0;
        for (int i = 0; i < horizontalViews.size(); i++)
        {
            if (i != mainHorizontalViewPosition)
            {
                ViewBounds view = horizontalViews.get(i);
                extraHorizontal += view.getMaxLimit() - view.getMinLimit();
            }
        }

        int mainVerticalViewPosition = canvas.getMainVerticalViewBounds();
        double extraVertical = 0;
        for (int i = 0; i < verticalViews.size(); i++)
        {
            if (i != mainVerticalViewPosition)
            {
                ViewBounds view = verticalViews.get(i);
                extraVertical += view.getMaxLimit() - view.getMinLimit();
            }
        }

        ViewBounds mainHorizontalView = horizontalViews.get(mainHorizontalViewPosition);
        ViewBounds mainVerticalView = verticalViews.get(mainVerticalViewPosition);

        /* Split up in tiles according to page size */
        int fitx = pp.getFitPagesX();
        // A positive fit count in either direction selects the search for a scale; otherwise the
        // fixed scale from the print parameters is used.
        int fity = pp.getFitPagesY();

        double majorScale;
        double pageWidth = pp.getPageWidth();
        double pageHeight = pp.getPageHeight();
        if (fitx > 0 || fity > 0)
        {

            /* We have to calculate scale and number of tiln  horizontally and vertically.
             * since these calculations depend on each other, we must guess the solution.
             */
            double guessScaling = 1.05;
            // Bisection starts at 1.05 with a first step of 0.475 and halves the step each time,
            // so the search reaches scales from about 0.1 to 2.0 (1.05 ± 0.95).
            double guessDelta = 0.475;
            for (int i = 0; i < 20; i++)
            {
                boolean smaller = false;
                // The guess is too large if the space left for the main view is below the extra
                // width, or if it needs more tiles across than fitx allows.
                if (fitx > 0)
                {
                    double availableWidthFromMainView = pageWidth / guessScaling - extraHorizontal;
                    if (availableWidthFromMainView < extraHorizontal)
                    {
                        smaller = true;
                    }
                    else if (fitx < canvas.getHorizontalPositionRanges(mainHorizontalView.getMinLimit(), mainHorizontalView.getMaxLimit(), availableWidthFromMainView).length / 2)
                    {
                        smaller = true;
                    }
                }
                // Height is tested only when width did not already reject the guess.
                if (!smaller && fity > 0)
                {
                    double availableHeightFromMainView = pageHeight / guessScaling - extraVertical;
                    if (availableHeightFromMainView < extraVertical)
                    {
                        smaller = true;
                    }
                    else if (fity < canvas.getVerticalPositionRanges(mainVerticalView.getMinLimit(), mainVerticalView.getMaxLimit(), availableHeightFromMainView).length / 2)
                    {
                        smaller = true;
                    }
                }
                if (smaller)
                {
                    guessScaling -= guessDelta;
                }
                else
                {
                    guessScaling += guessDelta;
                }
                // After 20 halvings the step is about 0.475 / 2^20, roughly 4.5e-7; the final
                // scale subtracts twice that, which leans the result toward the last scale that
                // passed.
                guessDelta /= 2;
            }
            /* now refine twice to be sure to pass delta range */
            majorScale = guessScaling - guessDelta * 2;
        }
        else
        {
            majorScale = pp.getScale();
        }


        // now majorScale is correct - calculate tiling

        double horizontalPageSpace = (pageWidth / majorScale) - extraHorizontal;
        double[] horizontalPositionRanges;
        // Without room for the main view, the main space is set equal to the extra width and the
        // scale is recomputed: with a page width of 600, extra 100 and scale 4, the space 600/4 -
        // 100 = 50 becomes 100 and the scale becomes 600 / 200 = 3.
        if (horizontalPageSpace < extraHorizontal)
        {
            /* Main view does not fit on a page. Allow the main view to overflow a page */
            horizontalPageSpace = extraHorizontal;
            majorScale = pageWidth / (horizontalPageSpace + extraHorizontal);
            horizontalPositionRanges = canvas.getHorizontalPositionRanges(mainHorizontalView.getMinLimit(), mainHorizontalView.getMaxLimit(), horizontalPageSpace);
        }
        else
        {
            horizontalPositionRanges = canvas.getHorizontalPositionRanges(mainHorizontalView.getMinLimit(), mainHorizontalView.getMaxLimit(), horizontalPageSpace);
        }

        // Uses the scale as possibly lowered by the horizontal step above.
        double verticalPageSpace = (pp.getPageHeight() / majorScale) - extraVertical;
        if (verticalPageSpace < extraVertical)
        {
            /* Main view does not fit on a page. Allow the main view to overflow a page */
            verticalPageSpace = extraVertical;
            // A vertical fallback lowers the scale again, so the horizontal space and tiles are
            // recomputed to match it.
            majorScale = pageHeight / (verticalPageSpace + extraVertical);
            horizontalPageSpace = (pageWidth / majorScale) - extraHorizontal;
            horizontalPositionRanges = canvas.getHorizontalPositionRanges(mainHorizontalView.getMinLimit(), mainHorizontalView.getMaxLimit(), horizontalPageSpace);
        }
        double[] verticalPositionRanges = canvas.getVerticalPositionRanges(mainVerticalView.getMinLimit(), mainVerticalView.getMaxLimit(), verticalPageSpace);

        PageCollection pages = new PageCollection();

        /* Now that the calculations are done, just collect the results in a list of views */
        for (int vIndex = 0; vIndex * 2 < verticalPositionRanges.length; vIndex++)
        {
            // Horizontal tiles form the inner loop, so pages run left to right across a row before
            // moving down to the next row.
            for (int hIndex = 0; hIndex * 2 < horizontalPositionRanges.length; hIndex++)
            {
                // One rectangle for each pair of horizontal and vertical views, indexed by
                // horizontal view first.
                Rectangle2D.Double[][] rectangles = new Rectangle2D.Double[horizontalViews.size()][verticalViews.size()];
                for (int i = 0; i < horizontalViews.size(); i++)
                {
                    double x1, x2;
                    // Only the main view shows the current tile; every other view shows its full
                    // span on every page.
                    if (i == mainHorizontalViewPosition)
                    {
                        x1 = horizontalPositionRanges[hIndex * 2];
                        x2 = horizontalPositionRanges[hIndex * 2 + 1];
                    }
                    else
                    {
                        ViewBounds view = horizontalViews.get(i);
                        x1 = view.getMinLimit();
                        x2 = view.getMaxLimit();
                    }
                    for (int j = 0; j < verticalViews.size(); j++)
                    {
                        double y1, y2;
                        if (j == mainVerticalViewPosition)
                        {
                            y1 = verticalPositionRanges[vIndex * 2];
                            y2 = verticalPositionRanges[vIndex * 2 + 1];
                        }
                        else
                        {
                            ViewBounds view = verticalViews.get(j);
                            y1 = view.getMinLimit();
                            y2 = view.getMaxLimit();
                        }
                        rectangles[i][j] = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
                    }

                }
                pages.addPage(new PageView(rectangles, majorScale));
            }
        }

        // Do line wrapping if allowed and enabled
        if (canvas.isLineWrappingAllowedInPrint() && pp.isAllowMultiplePagesPerSheet())
        {
            // Pages are stacked only when the canvas allows line wrapping and the parameters allow
            // several pages per sheet.
            return collatePages(pages, pageHeight);
        }
        else
        {
            return pages;
        }
    }

    private static PageCollection collatePages(PageCollection pages, double pageHeight)
    {
        // With no pages there is nothing to merge, so the same collection is returned.
        if (pages.getPageCount() == 0)
        {
            return pages;
        }
        PageCollection newPages = new PageCollection();
        PageView p0 = pages.getPage(0);
        int count = pages.getPageCount();
        for (int i = 1; i < count; i++)
        {
            PageView p1 = pages.getPage(i);
            // Keeps stacking while the combined height times the scale fits the sheet; heights 200
            // and 150 at scale 2 need 700, which fits an 800-high page, and the merged page then
            // carries on as p0.
            if ((p0.getHeight() + p1.getHeight()) * p1.getScale() <= pageHeight)
            {
                p0 = collate(p0, p1);
            }
            else
            {
                // Flushes the page built so far and starts a new one with the page that did not
                // fit.
                newPages.addPage(p0);
                p0 = p1;
            }
        }
        newPages.addPage(p0);
        return newPages;
    }

    /**
     * Collate two pages into one page. assumes that the scaling and the horizontal coordinates are the
     * same for the two pages. These preconditions should be fulfilled when this method is used.
     *
     * @param page1 the first page
     * @param page2 the other page
     * @return a page that has all the rectangles in page1 and page2 collated into it.
     */
    private static PageView collate(PageView page1, PageView page2)
    {
        int v1Count = page1.getVerticalRectangleCount();
        int v2Count = page2.getVerticalRectangleCount();
        // The column count comes from page1 alone, so both pages need the same horizontal layout;
        // the row count is the sum of both pages' rows.
        Rectangle2D[][] rectangles = new Rectangle2D[page1.getHorizontalRectangleCount()][v1Count + v2Count];
        for (int hIndex = 0; hIndex < rectangles.length; hIndex++)
        {
            for (int vIndex = 0; vIndex < rectangles[hIndex].length; vIndex++)
            {
                if (vIndex < v1Count)
                {
                    rectangles[hIndex][vIndex] = page1.getRectangle(hIndex, vIndex);
                }
                else
                {
                    // Rows from page2 are placed below page1's rows, offset by v1Count.
                    rectangles[hIndex][vIndex] = page2.getRectangle(hIndex, vIndex - v1Count);
                }
            }
        }
        return new PageView(rectangles, page1.getScale());
    }

    static PageCollection createViewPage(PrintParameters pp, List<ViewBounds> horizontalViews, List<ViewBounds> verticalViews, double zoom)
    {
        Rectangle2D.Double[][] rectangles = new Rectangle2D.Double[horizontalViews.size()][verticalViews.size()];
        double sumWidth = 0, sumHeight = 0;
        for (int i = 0; i < horizontalViews.size(); i++)
        {
            ViewBounds viewH = horizontalViews.get(i);
            double x1 = viewH.getPosition();
            // Visible extent in canvas units is the scroll bar's pixel size divided by zoom; 800
            // pixels at zoom 2 covers 400 units from the view's position.
            double x2 = x1 + viewH.scrollBar.getWidth() / zoom;
            sumWidth += x2 - x1;
            for (int j = 0; j < verticalViews.size(); j++)
            {
                ViewBounds viewV = verticalViews.get(j);
                double y1 = viewV.getPosition();
                double y2 = y1 + viewV.scrollBar.getHeight() / zoom;
                // Heights are added only on the first horizontal pass, so each vertical view is
                // counted once.
                if (i == 0)
                {
                    sumHeight += y2 - y1;
                }
                rectangles[i][j] = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
            }
        }
        // Picks the larger scale at which both totals fit the page, capped at 2; a 600 by 800 page
        // with totals 400 by 200 gives min(1.5, 4) = 1.5, while totals of 100 by 100 give 6, which
        // is capped to 2.
        double scale = Math.min(pp.getPageWidth() / sumWidth, pp.getPageHeight() / sumHeight);
        if (2 < scale)
        {
            scale = 2;
        }
        PageCollection pages = new PageCollection();
        pages.addPage(new PageView(rectangles, scale));
        return pages;
    }
}
