/*
 * Builds the page collections used to print a canvas whose content is split into horizontal and
 * vertical view bounds. In the full-canvas paging, every bounds except the controller's main one
 * in each direction counts as fixed size and appears whole on every page. Only the main bounds are
 * cut into position ranges by the controller, at a scale that is either searched to meet a
 * requested page count or taken from the parameters. One PageView is made per pair of x and y
 * ranges, holding a rectangle for every bounds combination. When line wrapping and several pages
 * per sheet are both allowed, consecutive pages are stacked while their scaled height fits. The
 * view paging instead makes a single page from the area currently scrolled into view.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.graphics.framework.print.PageCollection;
import com.zalvevio.api.clc.graphics.framework.print.PageView;
import com.zalvevio.api.clc.graphics.framework.print.PrintController;
import com.zalvevio.api.clc.graphics.framework.print.PrintParameters;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A helper class for creating pagings
 * 
 */
class Pager {

    static PageCollection createFullCanvasPaging(PrintParameters parameters, PrintController controller, List<ViewBounds> boundsListX, List<ViewBounds> boundsListY) {

        // Find sum of "unscaleable" (direction A) width/height
        int mainHorizontalBoundsIndex = controller.getMainHorizontalViewBounds();
        // Sum of the extents of all non-main horizontal bounds; these are repeated in full on each
        // page, so only the page width left over can go to the main bounds.
        double fixedWidth = 0;
        for (int i = 0; i < boundsListX.size(); i++) {
            if (i != mainHorizontalBoundsIndex) {
                ViewBounds bounds = boundsListX.get(i);
                fixedWidth += bounds.getMaxLimit() - bounds.getMinLimit();
            }
        }
        int mainVerticalBoundsIndex = controller.getMainVerticalViewBounds();
        double fixedHeight = 0;
        for (int i = 0; i < boundsListY.size(); i++) {
            if (i != mainVerticalBoundsIndex) {
                ViewBounds bounds = boundsListY.get(i);
                fixedHeight += bounds.getMaxLimit() - bounds.getMinLimit();
            }
        }

        // Both main indices must be valid list indices, or these lookups throw.
        ViewBounds mainHorizontalBounds = boundsListX.get(mainHorizontalBoundsIndex);
        ViewBounds mainVerticalBounds = boundsListY.get(mainVerticalBoundsIndex);

        // Find scale needed (if scaling directly or by pages) - or use scale from parameters
        int fitX = parameters.getFitPagesX();
        int fitY = parameters.getFitPagesY();

        double pageWidth = parameters.getPageWidth();
        double pageHeight = parameters.getPageHeight();

        double scale = 1;
        // Fitting is searched whenever either page count is positive; otherwise the parameters'
        // own scale is used.
        if (fitX > 0 || fitY > 0) {
            // The search starts at 1.05 with step 0.475 and halves the step over 20 rounds, so the
            // total reach is about 0.95 and the scale ends between roughly 0.1 and 2.0.
            scale = 1.05;
            // Find appropiate scale, by applying a binary-chop-like search loop...
            double step = 19.0 / 40;
            for (int i = 0; i < 20; i++) {
                boolean tooLarge = false;

                if (fitX > 0) {
                    double availableWidth = pageWidth / scale - fixedWidth;
                    // The main area must be at least as wide as the fixed area; with no fixed
                    // bounds this only fails when the available width goes negative.
                    if (availableWidth < fixedWidth) {
                        tooLarge = true;
                    } else {
                        double[] xRanges = controller.getHorizontalPositionRanges(mainHorizontalBounds.getMinLimit(), mainHorizontalBounds.getMaxLimit(), availableWidth);
                        // The controller returns start/end pairs, so length / 2 is the page count;
                        // needing more pages than requested means the scale is too large.
                        if (fitX < xRanges.length / 2) {
                            tooLarge = true;
                        }
                    }
                }
                // The height test is skipped once the width test has already failed.
                if (!tooLarge && fitY > 0) {
                    double availableHeight = pageHeight / scale - fixedHeight;
                    if (availableHeight < fixedHeight) {
                        tooLarge = true;
                    } else {
                        double[] yRanges = controller.getVerticalPositionRanges(mainVerticalBounds.getMinLimit(), mainVerticalBounds.getMaxLimit(), availableHeight);
                        if (fitY < yRanges.length / 2) {
                            tooLarge = true;
                        }
                    }
                }

                if (tooLarge) {
                    scale -= step;
                } else {
                    scale += step;
                }
                step /= 2;
            }
            // After the loop the step is 0.475 / 2^20; backing off by two steps biases the result
            // slightly toward a smaller scale that still fits.
            scale -= 2 * step;
        } else {
            scale = parameters.getScale();
        }

        double availableWidth = pageWidth / scale - fixedWidth;
        // Shrinks the scale so the main width equals the fixed width, e.g. page width 600, fixed
        // 200, scale 2 gives available 100, so scale becomes 600 / 400 = 1.5.
        if (availableWidth < fixedWidth) {
            availableWidth = fixedWidth;
            scale = pageWidth / (availableWidth + fixedWidth);
        }

        // get x ranges
        double[] xRanges = controller.getHorizontalPositionRanges(mainHorizontalBounds.getMinLimit(), mainHorizontalBounds.getMaxLimit(), availableWidth);

        double availableHeight = parameters.getPageHeight() / scale - fixedHeight;
        // Clamping the height only ever lowers the scale, so the width and its ranges are
        // recomputed to use the larger space that gives.
        if (availableHeight < fixedHeight) {
            availableHeight = fixedHeight;
            scale = pageHeight / (availableHeight + fixedHeight);
            availableWidth = pageWidth / scale - fixedWidth;
            xRanges = controller.getHorizontalPositionRanges(mainHorizontalBounds.getMinLimit(), mainHorizontalBounds.getMaxLimit(), availableWidth);
        }

        // get y ranges
        double[] yRanges = controller.getVerticalPositionRanges(mainVerticalBounds.getMinLimit(), mainVerticalBounds.getMaxLimit(), availableHeight);

        PageCollection pageCollection = new PageCollection();

        // Pages are ordered row by row: all horizontal slices of the first vertical band come
        // before the next band.
        for (int j = 0; 2 * j < yRanges.length; j++) {
            for (int i = 0; 2 * i < xRanges.length; i++) {

                // Indexed [horizontal bounds][vertical bounds], each rectangle being in that
                // bounds' own limit coordinates.
                Rectangle2D.Double[][] rectangles = new Rectangle2D.Double[boundsListX.size()][boundsListY.size()];
                for (int k = 0; k < boundsListX.size(); k++) {
                    double startX = 0;
                    double endX = 0;
                    if (k == mainHorizontalBoundsIndex) {
                        startX = xRanges[2 * i];
                        endX = xRanges[2 * i + 1];
                    } else {
                        ViewBounds bounds = boundsListX.get(k);
                        startX = bounds.getMinLimit();
                        endX = bounds.getMaxLimit();
                    }
                    for (int l = 0; l < boundsListY.size(); l++) {

                        double startY = 0;
                        double endY = 0;

                        if (l == mainVerticalBoundsIndex) {
                            startY = yRanges[j * 2];
                            endY = yRanges[j * 2 + 1];
                        } else {
                            ViewBounds bounds = boundsListY.get(l);
                            startY = bounds.getMinLimit();
                            endY = bounds.getMaxLimit();
                        }
                        rectangles[k][l] = new Rectangle2D.Double(startX, startY, endX - startX, endY - startY);
                    }
                }

                pageCollection.addPage(new PageView(rectangles, scale));
            }
        }

        // Stacking applies only when the controller and the parameters both allow it.
        if (controller.isLineWrappingAllowedInPrint() && parameters.isAllowMultiplePagesPerSheet()) {
            return collatePages(pageCollection, pageHeight);
        }

        return pageCollection;
    }

    /**
     * Greedily merges each page into the running page while the combined height, times the next
     * page's scale, fits within the page height; an empty collection is returned unchanged.
     */
    private static PageCollection collatePages(PageCollection pageCollection, double pageHeight) {
        if (pageCollection.getPageCount() == 0) {
            return pageCollection;
        }

        PageCollection result = new PageCollection();

        PageView currentPage = pageCollection.getPage(0);
        int n = pageCollection.getPageCount();

        for (int i = 1; i < n; i++) {
            PageView page = pageCollection.getPage(i);
            // currentPage already holds every page merged so far, so its height grows with each
            // merge.
            if ((currentPage.getHeight() + page.getHeight()) * page.getScale() <= pageHeight) {
                currentPage = collate(currentPage, page);
            } else {
                result.addPage(currentPage);
                currentPage = page;
            }
        }

        result.addPage(currentPage);

        return result;
    }

    /**
     * Stacks p2's vertical rectangles after p1's in each column, e.g. two 2x3 pages give 2x6 with
     * columns 3..5 taken from p2 at indices 0..2; p2 needs at least as many horizontal rectangles
     * as p1.
     */
    private static PageView collate(PageView p1, PageView p2) {
        int vertCount1 = p1.getVerticalRectangleCount();
        int vertCount2 = p2.getVerticalRectangleCount();
        Rectangle2D[][] rects = new Rectangle2D[p1.getHorizontalRectangleCount()][vertCount1 + vertCount2];

        for (int i = 0; i < rects.length; i++) {
            for (int j = 0; j < rects[i].length; j++) {
                if (j < vertCount1) {
                    rects[i][j] = p1.getRectangle(i, j);
                } else {
                    rects[i][j] = p2.getRectangle(i, j - vertCount1);
                }
            }
        }

        // The merged page keeps p1's scale.
        return new PageView(rects, p1.getScale());
    }

    /**
     * Create a one-page paging using the currently shown area as page size
     */
    static PageCollection createViewPage(PrintParameters parameters, List<ViewBounds> boundsListX, List<ViewBounds> boundsListY, double zoom) {
        Rectangle2D.Double[][] rectangles = new Rectangle2D.Double[boundsListX.size()][boundsListY.size()];
        double width = 0;
        double height = 0;

        for (int k = 0; k < boundsListX.size(); k++) {
            ViewBounds boundsX = boundsListX.get(k);
            // The visible extent is the scroll bar's pixel size divided by zoom, measured from the
            // current scroll position.
            double startX = boundsX.getPosition();
            double endX = startX + boundsX.scrollBar.getWidth() / zoom;
            width += endX - startX;
            for (int l = 0; l < boundsListY.size(); l++) {
                ViewBounds boundsY = boundsListY.get(l);
                double startY = boundsY.getPosition();
                double endY = startY + boundsY.scrollBar.getHeight() / zoom;
                // Heights are summed only for the first column, so each vertical bounds is counted
                // once.
                if (k == 0) {
                    height += endY - startY;
                }
                rectangles[k][l] = new Rectangle2D.Double(startX, startY, endX - startX, endY - startY);
            }
        }
        double scaleX = parameters.getPageWidth() / width;
        double scaleY = parameters.getPageHeight() / height;
        // The smaller ratio makes both dimensions fit, e.g. page 600x800 over content 400x200
        // gives 1.5 and 4, so 1.5; the result is then capped at 2.
        double scale = Math.min(scaleX, scaleY);
        if (2 < scale) {
            scale = 2;
        }
        PageCollection pageCollection = new PageCollection();
        pageCollection.addPage(new PageView(rectangles, scale));
        return pageCollection;
    }
}
