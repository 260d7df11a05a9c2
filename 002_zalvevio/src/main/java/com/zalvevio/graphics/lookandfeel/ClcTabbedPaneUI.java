/*
 * Swing look-and-feel delegate that gives JTabbedPane flat tabs. Each tab gets a one-pixel outline
 * and a solid palette fill, and the content area is outlined with the segment under the selected
 * tab painted over so the tab and the content join. installDefaults writes tab-pane keys into
 * UIManager before super.installDefaults reads them, then sets the color fields the paint
 * overrides use. Label shifts, run overlay, focus ring and selected-tab padding are switched off.
 * Wrapped layouts use ThemedTabLayout, which balances runs only for top and bottom tabs.
 */
package com.zalvevio.graphics.lookandfeel;

import com.zalvevio.api.clc.gui.palette.PaletteTools;
import com.zalvevio.api.clc.util.ColorToolsInternal;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

import javax.swing.plaf.basic.BasicGraphicsUtils;

public class ClcTabbedPaneUI extends BasicTabbedPaneUI {
    @SuppressWarnings("unused")
    public static ComponentUI createUI(final JComponent c) {
        return new ClcTabbedPaneUI();
    }

    /**
     * Panel background, used both to fill the content area and to erase the border line under the
     * selected tab.
     */
    private Color contentBackground;
    private Color borderColor;
    private Color selectedTabColor;
    private Color inactiveTabColor;
    private Color inactiveTextColor;

    /**
     * UIManager.put changes global defaults, so these keys also reach any tab pane that reads them
     * later, not just this one.
     */
    @Override
    protected void installDefaults() {

        UIManager.put("TabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));

        this.contentBackground = UIManager.getColor("Panel.background");
        UIManager.put("TabbedPane.contentAreaColor", this.contentBackground);
        UIManager.put("TabbedPane.tabsOverlapBorder", false);

        // Runs after the puts so the base class loads the zero insets and the content color, and
        // before the assignments below so they override the colors it loads.
        super.installDefaults();

        this.selectedTabColor = ColorToolsInternal.GENERIC_BACKGROUND_COLOR;
        this.inactiveTabColor = ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR;
        this.inactiveTextColor = ColorToolsInternal.GENERIC_INACTIVE_FOREGROUND_COLOR;
        this.shadow = UIManager.getColor("TabbedPane.contentAreaColor");
        this.lightHighlight = PaletteTools.BORDER_COLOR;
        this.darkShadow = PaletteTools.BORDER_COLOR;
        this.borderColor = PaletteTools.BORDER_COLOR;

    }

    /**
     * drawRect covers w + 1 by h + 1 pixels, so a tab flush with the pane's bottom or right edge
     * is shrunk by one to keep its outer line inside the pane.
     */
    @Override
    protected void paintTabBorder(final Graphics g, final int tabPlacement, final int tabIndex, int x, int y, int w, int h,
            final boolean isSelected) {

        g.setColor(PaletteTools.BORDER_COLOR);

        // Handle right-most and bottom tabs separately:
        if (isAtBottomEdge(tabPlacement, tabIndex)) {
            h--;
        }
        if (isAtRightEdge(tabPlacement, tabIndex)) {
            w--;
        }

        g.drawRect(x, y, w, h);
    }

    /**
     * True only when the tab's rectangle ends exactly at the pane height and the tab is in the
     * last run for BOTTOM placement, or is the last tab of its run for LEFT and RIGHT; TOP tabs
     * never count.
     */
    private boolean isAtBottomEdge(final int tabPlacement, final int tabIndex) {
        if (this.rects[tabIndex].y + this.rects[tabIndex].height != this.tabPane.getHeight()) {
            return false;
        }
        if (tabPlacement == SwingConstants.BOTTOM) {
            return getRunForTab(this.tabPane.getTabCount(), tabIndex) == this.runCount - 1;
        } else if ((tabPlacement == SwingConstants.RIGHT) || (tabPlacement == SwingConstants.LEFT)) {
            return tabIndex == lastTabInRun(this.tabPane.getTabCount(), getRunForTab(this.tabPane.getTabCount(), tabIndex));
        }
        return false;
    }

    /**
     * True only when the tab ends exactly at the pane width and it is the last tab of its run for
     * TOP and BOTTOM, or in the last run for RIGHT; LEFT tabs never count.
     */
    private boolean isAtRightEdge(final int tabPlacement, final int tabIndex) {
        if (this.rects[tabIndex].x + this.rects[tabIndex].width != this.tabPane.getWidth()) {
            return false;
        }
        if ((tabPlacement == SwingConstants.BOTTOM) || (tabPlacement == SwingConstants.TOP)) {
            return tabIndex == lastTabInRun(this.tabPane.getTabCount(), getRunForTab(this.tabPane.getTabCount(), tabIndex));
        } else if (tabPlacement == SwingConstants.RIGHT) {
            return getRunForTab(this.tabPane.getTabCount(), tabIndex) == this.runCount - 1;
        }
        return false;
    }

    @Override
    protected void paintTabBackground(final Graphics g, final int tabPlacement, final int tabIndex, final int x, final int y,
            final int w, final int h, final boolean isSelected) {

        g.setColor(isSelected ? this.selectedTabColor : this.inactiveTabColor);
        g.fillRect(x, y, w, h);
    }

    /**
     * The content rectangle is the pane minus its insets minus the tab area on the placement side.
     * It is filled and outlined, and then, when the selected tab is in run 0, the border segment
     * along that tab is redrawn in the content color.
     */
    @Override
    protected void paintContentBorder(final Graphics g, final int tabPlacement, final int selectedIndex) {

        final int width = this.tabPane.getWidth();
        final int height = this.tabPane.getHeight();
        final Insets insets = this.tabPane.getInsets();

        int x = insets.left;
        int y = insets.top;
        int w = width - insets.right - insets.left;
        int h = height - insets.top - insets.bottom;

        switch (tabPlacement) {
        case LEFT:
            // Moving x past the tab area and cutting w by the same amount keeps the right edge in
            // place.
            x += calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth);
            w -= (x - insets.left);
            break;
        case RIGHT:
            w -= calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth);
            break;
        case BOTTOM:
            h -= calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
            break;
        case TOP:
        default:
            y += calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
            h -= (y - insets.top);
        }

        // Keep the content area inside the pane on the sides without tabs
        if (tabPlacement != SwingConstants.BOTTOM) {
            h--;
        }
        if (tabPlacement != SwingConstants.RIGHT) {
            w--;
        }
        g.setColor(this.contentBackground);
        g.fillRect(x, y, w, h);

        // Draw border of content area
        g.setColor(this.borderColor);
        g.drawRect(x, y, w, h);

        if ((selectedIndex >= 0) && (isFirstRun(tabPlacement, selectedIndex))) {
            // Hide the border of the content area behind the selected tab:
            g.setColor(this.contentBackground);

            final Rectangle tabBounds = getTabBounds(selectedIndex, this.calcRect);
            // If the tab touches the edge of the pane, the line is one pixel shorter:
            final boolean touchingEdge = touchesEdge(tabPlacement, selectedIndex, tabBounds);
            final int fixRight = touchingEdge ? 1 : 0;
            switch (tabPlacement) {
            case TOP:
                // Erases from one pixel inside each side of the tab, so the tab's own side lines
                // stay. Example: a tab at x 10, width 50, clears x 11 to 59, or 11 to 58 when it
                // touches the edge.
                g.drawLine(tabBounds.x + 1, tabBounds.y + tabBounds.height, tabBounds.x + tabBounds.width - 1 - fixRight,
                        tabBounds.y + tabBounds.height);
                break;
            case LEFT:
                g.drawLine(tabBounds.x + tabBounds.width, tabBounds.y + 1, tabBounds.x + tabBounds.width,
                        tabBounds.y + tabBounds.height - 1 - fixRight);
                break;
            case RIGHT:
                g.drawLine(tabBounds.x, tabBounds.y + 1, tabBounds.x, tabBounds.y + tabBounds.height - 1 - fixRight);
                break;
            case BOTTOM:
                g.drawLine(tabBounds.x + 1, tabBounds.y, tabBounds.x + tabBounds.width - 1 - fixRight, tabBounds.y);
                break;
            }
        }
    }

    /**
     * @return true if the specified tab is the last in its run and the rectangle touches the edge of the tabbed pane.
     */
    private boolean touchesEdge(final int tabPlacement, final int selectedIndex, final Rectangle r) {

        if (selectedIndex == lastTabInRun(this.tabPane.getTabCount(), getRunForTab(this.tabPane.getTabCount(), selectedIndex))) {
            // Selected tab is the last in its run
            switch (tabPlacement) {
            case TOP:
            case BOTTOM:
                return (r.x + r.width == this.tabPane.getWidth());
            case LEFT:
            case RIGHT:
                return (r.y + r.height == this.tabPane.getHeight());
            }
        }

        return false;
    }

    private boolean isFirstRun(final int tabPlacement, final int tabIndex) {
        return getRunForTab(this.tabPane.getTabCount(), tabIndex) == 0;
    }

    /**
     * Left empty so tabs show no focus ring.
     */
    @Override
    protected void paintFocusIndicator(final Graphics g, final int tabPlacement, final Rectangle[] rects, final int tabIndex,
            final Rectangle iconRect, final Rectangle textRect, final boolean isSelected) {
    }

    /**
     * HTML titles are painted by their View. Plain titles use the tab's foreground, except that
     * unselected tabs whose foreground is still a look-and-feel default (UIResource) get
     * inactiveTextColor, so a color set explicitly on a tab is kept. Disabled tabs get an embossed
     * look: a brighter copy, then a darker copy one pixel up and to the left.
     */
    @Override
    protected void paintText(final Graphics g, final int tabPlacement, final Font font, final FontMetrics metrics,
            final int tabIndex, final String title, final Rectangle textRect, final boolean isSelected) {
        g.setFont(font);

        final View v = getTextViewForTab(tabIndex);
        if (v != null) {
            // html
            v.paint(g, textRect);
        } else {
            // plain text
            final int mnemIndex = this.tabPane.getDisplayedMnemonicIndexAt(tabIndex);

            if (this.tabPane.isEnabled() && this.tabPane.isEnabledAt(tabIndex)) {
                Color fg = this.tabPane.getForegroundAt(tabIndex);
                if (!isSelected && (fg instanceof UIResource)) {
                    fg = this.inactiveTextColor;
                }
                g.setColor(fg);
                // The text is drawn on its baseline, which is the top of textRect plus the font
                // ascent.
                BasicGraphicsUtils.drawStringUnderlineCharAt(this.tabPane, (Graphics2D) g, title, mnemIndex, textRect.x,
                        textRect.y + metrics.getAscent());
            } else { // tab disabled
                g.setColor(this.tabPane.getBackgroundAt(tabIndex).brighter());
                BasicGraphicsUtils.drawStringUnderlineCharAt(this.tabPane, (Graphics2D) g, title, mnemIndex, textRect.x,
                        textRect.y + metrics.getAscent());
                g.setColor(this.tabPane.getBackgroundAt(tabIndex).darker());
                BasicGraphicsUtils
                        .drawStringUnderlineCharAt(this.tabPane, (Graphics2D) g, title, mnemIndex, textRect.x - 1,
                                textRect.y + metrics.getAscent() - 1);
            }
        }
    }

    /**
     * Zero shifts keep a label in the same place whether or not its tab is selected.
     */
    @Override
    protected int getTabLabelShiftX(final int tabPlacement, final int tabIndex, final boolean isSelected) {
        return 0;
    }

    @Override
    protected int getTabLabelShiftY(final int tabPlacement, final int tabIndex, final boolean isSelected) {
        return 0;
    }

    /**
     * Scroll layout keeps the base manager; only wrapped layout uses ThemedTabLayout.
     */
    @Override
    protected LayoutManager createLayoutManager() {
        if (this.tabPane.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT) {
            return super.createLayoutManager();
        } else { /* WRAP_TAB_LAYOUT */
            return new ThemedTabLayout();
        }
    }

    /**
     * No overlap between stacked runs, so each run takes its full height in the tab area.
     */
    @Override
    protected int getTabRunOverlay(final int tabPlacement) {
        return 0;
    }

    /**
     * Wrapped-tab layout that keeps the base class's run placement but leaves runs unbalanced for
     * LEFT and RIGHT, and keeps the selected tab the same size as the others.
     */
    public class ThemedTabLayout extends TabbedPaneLayout {

        @Override
        protected void normalizeTabRuns(final int tabPlacement, final int tabCount, final int start, final int max) {

            // Only normalize runs for TOP and BOTTOM placement:
            if ((tabPlacement == SwingConstants.TOP) || (tabPlacement == SwingConstants.BOTTOM)) {
                super.normalizeTabRuns(tabPlacement, tabCount, start, max);
            }
        }

        @Override
        protected void padSelectedTab(final int tabPlacement, final int selectedIndex) {
            // Do not pad selected tab

        }
    }
}
