/*
 * Lays out, draws and hit-tests one boxed legend per displayed category on the editor canvas, and
 * lets the user move a legend or change its column count with the mouse. Each draw and each mouse
 * move recomputes every legend rectangle through getLegendBackgrounds, which also writes corrected
 * corners and column counts back into the editor's metadata layout model. That shared model,
 * together with the sticky map and the cached attachment text, is the state that persists between
 * calls. The inner LegendMover reads the focus legend set on mouse move, so a press only acts
 * after a move has found a legend under the pointer.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.LegendDisplayEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.AbstractMetadataLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.CategoryAttachment;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.LegendHelper;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeMetadataLayoutModel;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Draws all active legends.
 */
public class LegendsNode extends ChildDrawingNode
{

  /** Moves legends and changes their number of columns with the mouse. */
  public class LegendMover extends MouseInputAdapter
  {

    /**
     * A drag acts only in these two modes; mouseMoved picks between them from where the pointer
     * sits inside the legend.
     */
    private final Set<MouseMode> activeMouseModes = CreateSet.of(MouseMode.GRAB_MODE,MouseMode.DRAG_LEFT_RIGHT_MODE);
    private boolean isActive = false;
    private HitLegendStats currentSelectedLegend = null;

    @Override
    public void mousePressed(final MouseEvent e) {
      // The press is taken only with the left button, in a legend mode, while the last mouse move
      // left a legend in focus; otherwise later drag events are ignored.
      isActive = activeMouseModes.contains(editor.getMouseMode()) && e.getButton() == MouseEvent.BUTTON1 && focusLegend.cat != null;
      if (!isActive)
        return;
      currentSelectedLegend = focusLegend;
      e.consume();
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
      // Consumes the click only while a legend is still held as selected.
      if (currentSelectedLegend != null && currentSelectedLegend.cat != null)
        e.consume();
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
      if (!isActive || currentSelectedLegend.cat == null)
        return;

      // Subtracting the grab offset keeps the point that was pressed under the pointer; top holds
      // the new x and left the new y of the corner.
      double top = e.getX() - currentSelectedLegend.offsetX;
      double left = e.getY() - currentSelectedLegend.offsetY;
      final AbstractMetadataLayoutModel metadataLayoutModel = editor.getMetadataLayoutModel();
      if(editor.getMouseMode()==MouseMode.GRAB_MODE)
      {
        metadataLayoutModel.setLegendCorner(currentSelectedLegend.cat, new Point2D.Float((float)top, (float)left));
        // A manual move clears both edge stickiness flags, so the layout pass will not snap the
        // legend back to an edge.
        setStickHorizontal(currentSelectedLegend.cat, DONT_STICK);
        setStickVertical(currentSelectedLegend.cat, DONT_STICK);
      }
      else if(editor.getMouseMode()==MouseMode.DRAG_LEFT_RIGHT_MODE)
      {
        final List<String> categories = getCategoryGroups(currentSelectedLegend.cat);
        final Point2D.Float position = metadataLayoutModel.getLegendCorner(currentSelectedLegend.cat);
        final float stringWidth = getGroupsColumnWidth(categories,null);
        int columns = metadataLayoutModel.getLegendColumns(currentSelectedLegend.cat);
        final float width = columns*stringWidth;
        final Float leftBound = columns == 1 ? null : (columns - 1)*stringWidth;
        final float rightBound = (columns + 1)*stringWidth;
        // Adding the offset back gives the pointer's x relative to the legend corner.
        final double xPos = top + currentSelectedLegend.offsetX - position.x;

        // One column is added once the pointer passes halfway from the current width to the width
        // with one more column, and one is removed halfway toward one fewer. Example: column width
        // 60 and 2 columns give width 120, an add threshold of 150 and a remove threshold of 90;
        // xPos 155 gives 3 columns, xPos 85 gives 1. A column is added only if there are enough
        // groups and the wider box fits the scroll pane width.
        if(xPos > getMid(rightBound,width) && columns+1 <= categories.size() && rightBound < editor.getScrollPaneWidth())
          metadataLayoutModel.setLegendColumns(currentSelectedLegend.cat, columns+1);
        else if(leftBound!=null && xPos < getMid(leftBound,width))
          metadataLayoutModel.setLegendColumns(currentSelectedLegend.cat, columns - 1);
      }

      e.consume();
      repaint();
    }

    private double getMid(final double left, final double right) {
      return left + (right-left)/2.0;
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
      // Ending the press here makes any later drag a no-op until the next qualifying press.
      isActive = false;
      currentSelectedLegend = null;
      repaint();
    }

    private void updateFocusLegend(final HitLegendStats nextFocus) {
      focusLegend = nextFocus;
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
      final HitLegendStats nextFocus = getHitLegend(e.getX(), e.getY());
      updateFocusLegend(nextFocus);
      // The mode is cleared on every move and set again only while the pointer is over a legend.
      editor.setMouseMode(null);
      if (nextFocus.cat != null)
      {
        setMouseMode(nextFocus);
        e.consume();
      }
    }

    private void setMouseMode(final HitLegendStats nextFocus) {
      // The rightmost 10 units of a legend act as the resize handle; the rest of it grabs the
      // legend for moving.
      if (nextFocus.offsetX > nextFocus.width - 10d)
        editor.setMouseMode(MouseMode.DRAG_LEFT_RIGHT_MODE);
      else
        editor.setMouseMode(MouseMode.GRAB_MODE);
    }
  }

  private LegendDisplayEditorModel editor;

  protected LegendMover legendMover;

  /**
   * Result of the last hit test from mouseMoved; its cat is null when the pointer is over no
   * legend.
   */
  private HitLegendStats focusLegend = null;

  /**
   * Last attachment text seen per legend; the column count is reset only when this text changes or
   * the legend is new.
   */
  private final Map<String,String> categoriesToDisplayAsText = new HashMap<String,String>();
  /**
   * Packs both stick flags into one value: horizontal times 4 plus vertical. For example
   * STICK_LEFT with STICK_BOTTOM is 2*4+2 = 10, and 10%4 and 10/4 read back 2 and 2.
   */
  protected Map<String,Integer> sticky = new HashMap<String,Integer>();

  protected static final int DONT_STICK=0;
  protected static final int STICK_TOP=1;
  protected static final int STICK_BOTTOM=2;

  /**
   * Horizontal flags reuse the values 1 and 2 of the vertical ones; the packing in sticky keeps
   * them apart.
   */
  protected static final int STICK_RIGHT=1;
  protected static final int STICK_LEFT=2;

  public LegendsNode(final LegendDisplayEditorModel editor)
  {
    this.editor=editor;
    legendMover = new LegendMover();
  }

  public MouseInputListener getMouseInputListener()
  {
    return legendMover;
  }

  protected double getHeight()
  {
    return editor.getEditorHeight();
  }

  protected double getWidth()
  {
    return editor.getEditorWidth();
  }

  public double getMaxXOffset()
  {
	  // Keeps the 20-unit margin that the layout leaves at the right and bottom edges.
	  return getWidth()-20;
  }

  public double getMaxYOffset()
  {
	  return getHeight()-20;
  }

  protected String getLegendDisplayAsText(final String cat)
  {
    // Joins the attachments with ", "; the result is empty when there are none, and callers then
    // skip the second title line.
    final StringBuffer ret = new StringBuffer();
    for (final CategoryAttachment ca : editor.getMetadataLayoutModel().getCategoryAttachments(cat))
    {
      if (ret.length() > 0)
        ret.append(", ");
      ret.append(ca);
    }
    return ret.toString();
  }

  protected int getStickVertical(final String cat)
  {
    if(!sticky.containsKey(cat))
    {
      return DONT_STICK;
    }
    else
    {
      // The remainder by 4 is the vertical part of the packed value.
      return sticky.get(cat).intValue()%4;
    }
  }

  protected void setStickVertical(final String cat, final int stick)
  {
    if(!sticky.containsKey(cat))
    {
      sticky.put(cat, stick);
    }
    else
    {
      final int s = sticky.get(cat).intValue();
      // Keeps the horizontal part (s/4)*4 and replaces only the vertical remainder.
      final int newS = (s/4)*4+stick;
      sticky.put(cat, newS);
    }
  }

  protected int getStickHorizontal(final String cat)
  {
    if(!sticky.containsKey(cat))
    {
      return DONT_STICK;
    }
    else
    {
      // Integer division by 4 drops the vertical part and leaves the horizontal flag.
      return sticky.get(cat).intValue()/4;
    }
  }

  protected void setStickHorizontal(final String cat, final int stick)
  {
    if(!sticky.containsKey(cat))
    {
      sticky.put(cat, stick*4);
    }
    else
    {
      final int s = sticky.get(cat).intValue();
      // Keeps the vertical remainder s%4 and replaces only the horizontal part.
      final int newS = s%4+stick*4;
      sticky.put(cat, newS);
    }
  }

  protected void updateStickToEdges(final String cat, final Rectangle2D.Float rect, final double windowWidth, final double windowHeight)
  {
    // A legend counts as stuck right when its right edge is within 1 unit of the window width
    // minus 20, and as stuck left when its x is within 1 unit of 5; the vertical test below
    // mirrors this with the height.
    if(Math.abs(windowWidth-20-rect.width-rect.x)<1)
    {
      setStickHorizontal(cat, STICK_RIGHT);
    }
    else if(Math.abs(rect.x-5)<1)
    {
      setStickHorizontal(cat, STICK_LEFT);
    }
    else
    {
      setStickHorizontal(cat, DONT_STICK);
    }

    if(Math.abs(windowHeight-20-rect.height-rect.y)<1)
    {
      setStickVertical(cat, STICK_BOTTOM);
    }
    else if(Math.abs(rect.y-5)<1)
    {
      setStickVertical(cat, STICK_TOP);
    }
    else
    {
      setStickVertical(cat, DONT_STICK);
    }
  }

  protected void stickToEdges(final String cat, final Rectangle2D.Float rect, final double windowWidth, final double windowHeight)
  {
    final AbstractMetadataLayoutModel metadataLayoutModel = editor.getMetadataLayoutModel();
    final int stickHorizontal = getStickHorizontal(cat);
    if(stickHorizontal == STICK_LEFT)
    {
      metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(5f, rect.y));
    }
    else if(stickHorizontal == STICK_RIGHT)
    {
      metadataLayoutModel.setLegendCorner(cat, new Point2D.Float((float)(windowWidth-20-rect.width), rect.y));
    }

    // The corner is read again after the horizontal step so the vertical update keeps any new x.
    final Point2D.Float corner = metadataLayoutModel.getLegendCorner(cat);

    final int stickVertical = getStickVertical(cat);
    if(stickVertical == STICK_TOP)
    {
      metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(corner.x, 5f));
    }
    else if(stickVertical == STICK_BOTTOM)
    {
      metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(corner.x, (float)(windowHeight-20-rect.height)));
    }
  }

  protected List<Rectangle2D.Float> getLegendBackgrounds(final Graphics2D graphics, final double x, final double y)
  {
    final double width = getWidth();
    final double height = getHeight();
    final List<Rectangle2D.Float> ret = new ArrayList<Rectangle2D.Float>();

    final List<String> activeCategories = new ArrayList<String>();
    final AbstractMetadataLayoutModel metadataLayoutModel = editor.getMetadataLayoutModel();
    final List<Rectangle2D.Float> unpositioned = new ArrayList<Rectangle2D.Float>();
    final List<String> unpositionedCategories = new ArrayList<String>();
    GlyphVector tmp = null;
    FontRenderContext context;
    // Without a Graphics2D, as in hit testing, an approximate shared render context measures the
    // text, so measured sizes may differ slightly from the ones used when drawing.
    if (graphics == null)
      context = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    else
    {
      context = graphics.getFontRenderContext();
      graphics.setClip(0, 0, (int) getWidth(), (int) getHeight());
    }

    final List<String> activeLegends = getActiveLegends();
    // Forgets cached text for legends that are no longer shown, so a legend that reappears gets
    // its column count recomputed.
    categoriesToDisplayAsText.keySet().retainAll(activeLegends);
    for(final String cat : activeLegends) {
      if (!metadataLayoutModel.isLegendCornerVisible(cat))
        continue;
      Font font = editor.getMetadataLayoutModel().getFont();
      tmp = font.createGlyphVector(context,"X");

      float tmpWidth = 0f;

      float yProg = 0f;
      // Line pitch for layout is the height of an "X" glyph plus 5; the title takes the first
      // line.
      final float height_o = (float)tmp.getLogicalBounds().getHeight()+5;
      yProg += height_o;

      float catHeight = yProg;

      final List<GlyphVector> glyphs1 = GraphicsTools.htmlToGlyph(font, context, cat);
      // Each text width starts at 10 units of padding plus the summed right extents of its glyph
      // runs.
      tmpWidth = 10;
      for (final GlyphVector v : glyphs1)
        tmpWidth += v.getLogicalBounds().getMaxX();

      float stringWidth = Math.max(0f,tmpWidth);

      final String stringToDraw = getLegendDisplayAsText(cat);
      if(!stringToDraw.equals(""))
      {
        final String stringToDraw2 = "(" + stringToDraw + ")";
        final List<GlyphVector> glyphs2 = GraphicsTools.htmlToGlyph(font, context, stringToDraw2);

        catHeight += height_o;
        tmpWidth = 10;
        for (final GlyphVector v : glyphs2)
          tmpWidth += v.getLogicalBounds().getMaxX();

        stringWidth = Math.max(stringWidth,tmpWidth);
      }

      final List<String> categories = getCategoryGroups(cat);
      final float groupWidth = getGroupsColumnWidth(categories,context);
      if(!categoriesToDisplayAsText.containsKey(cat) || !categoriesToDisplayAsText.get(cat).equals(stringToDraw))
      {
        // Example: text width 200 and column width 60 give ceil(0.9*200/60) = 3 columns, so the
        // groups roughly fill the title width.
        metadataLayoutModel.setLegendColumns(cat, (int)Math.ceil(.9*stringWidth/groupWidth));
        categoriesToDisplayAsText.put(cat, stringToDraw);
      }
      int columns = metadataLayoutModel.getLegendColumns(cat);
      float backgroundWidth = Math.max(stringWidth, columns*groupWidth);
      // Example: pitch 17, a title plus an attachment line (34), 5 groups in 2 columns take
      // ceil(2.5) = 3 rows, giving 34 + 51 + 5 = 90.
      float backgroundHeight = (float)(catHeight+Math.ceil((double)categories.size()/columns)*height_o)+5;

      Point2D.Float corner = metadataLayoutModel.getLegendCorner(cat);
      if(corner==null)
      {
        // A legend with no stored corner starts at the bottom-right, 20 units from both edges, and
        // is placed later so it avoids the legends already placed.
        corner = new Point2D.Float((float)(width - backgroundWidth - 20),(float)height - backgroundHeight - 20);
        metadataLayoutModel.setLegendCorner(cat, corner);
        unpositioned.add(new Rectangle2D.Float(corner.x,corner.y,backgroundWidth,backgroundHeight));
        unpositionedCategories.add(cat);
      }
      else
      {
        // Corrections run only when the window is larger than 10 in both directions. In each
        // direction, an oversized legend is pinned at 5; one past the far margin is pulled back
        // inside but never before 5; one before 4 is moved to 5. Otherwise the stored stickiness
        // is applied, so a stuck legend follows the window edge on resize.
        if(width>10 && height>10)
        {
          if(backgroundWidth > width - 20)
          {
            if(Math.abs(corner.x - 5f) > 0.001f)
            {
              metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(5f, corner.y));
              corner = metadataLayoutModel.getLegendCorner(cat);
            }
          }
          else if(corner.x + backgroundWidth > width - 19 && corner.x > 6)
          {
            metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(Math.max(5f, (float)(width - backgroundWidth - 20)), corner.y));
            corner = metadataLayoutModel.getLegendCorner(cat);
          }
          else if(corner.x < 4 && backgroundWidth < width - 20)
          {
            metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(5f, corner.y));
            corner = metadataLayoutModel.getLegendCorner(cat);
          }
          else
          {
            stickToEdges(cat, new Rectangle2D.Float(corner.x, corner.y, backgroundWidth, backgroundHeight), width, height);
            corner = metadataLayoutModel.getLegendCorner(cat);
          }

          if(backgroundHeight > height - 20)
          {
            if(Math.abs(corner.y - 5f) > 0.001f)
            {
              metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(corner.x, 5f));
              corner = metadataLayoutModel.getLegendCorner(cat);
            }
          }
          else if(corner.y + backgroundHeight > height - 19 && corner.y > 6)
          {
            metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(corner.x, Math.max(5f, (float)(height - backgroundHeight - 20))));
            corner = metadataLayoutModel.getLegendCorner(cat);
          }
          else if(corner.y < 4 && backgroundHeight < height - 20)
          {
            metadataLayoutModel.setLegendCorner(cat, new Point2D.Float(corner.x, 5f));
            corner = metadataLayoutModel.getLegendCorner(cat);
          }
          else
          {
            stickToEdges(cat, new Rectangle2D.Float(corner.x, corner.y, backgroundWidth, backgroundHeight), width, height);
            corner = metadataLayoutModel.getLegendCorner(cat);
          }
        }

        // Positioned legends are added first and unpositioned ones after, with activeCategories
        // kept parallel to ret.
        ret.add(new Rectangle2D.Float(corner.x,corner.y,backgroundWidth,backgroundHeight));
        activeCategories.add(cat);
      }
    }

    for(int i=0; i<unpositioned.size(); ++i)
    {
      final String cat = unpositionedCategories.get(i);
      final Rectangle2D.Float rect = unpositioned.get(i);

      // Starts at the default bottom-right spot and steps left, putting the right edge 5 units
      // left of whatever legend it hits. Example: width 800, legend width 100, and a hit legend at
      // x 650 give a next x of 650-100-5 = 545. When x reaches 5 or less, the bottom-right spot
      // with a 5-unit margin is used instead.
      Point2D.Float pos = new Point2D.Float((float)(width - rect.width - 20), (float)height - rect.height - 20);
      Rectangle2D.Float intersects = getIntersecting(rect,ret);
      Rectangle2D.Float rectPos = rect;
      while(intersects!=null && pos.x > 5)
      {
        pos.x = intersects.x - rectPos.width - 5;
        rectPos = new Rectangle2D.Float(pos.x, pos.y, rectPos.width, rectPos.height);
        intersects = getIntersecting(rectPos,ret);
      }
      if(pos.x <= 5)
        pos = new Point2D.Float((float)(width - rectPos.width - 5), (float)height - rectPos.height - 5);

      metadataLayoutModel.setLegendCorner(cat, pos);
      ret.add(rectPos);
      activeCategories.add(cat);
    }
    for(int i=0; i<ret.size(); ++i)
    {
      // Recomputes stickiness from the final rectangles, so a legend left touching an edge stays
      // stuck to it on the next layout pass.
      updateStickToEdges(activeCategories.get(i), ret.get(i), width, height);
    }
    return ret;
  }

  /**
   * Returns a possible intersection of the provided rectangle and the provided list of rectangles.
   * @param rectangle rectangle to be checked for intersection.
   * @param rectangles list of rectangles to check
   * @return the first element from rectangles that intersects with rectangle, or null if no intersection is found.
   */
  protected Rectangle2D.Float getIntersecting(final Rectangle2D.Float rectangle, final List<Rectangle2D.Float> rectangles)
  {
    for(final Rectangle2D.Float rect : rectangles)
    {
      // Rectangle2D.intersects needs overlapping interiors, so rectangles that only share an edge
      // do not count.
      if(rectangle.intersects(rect))
        return rect;
    }
    return null;
  }


  protected List<String> getActiveLegends()
  {
    final List<String> ret = new ArrayList<String>();
    final AbstractMetadataLayoutModel metadataLayoutModel = editor.getMetadataLayoutModel();
    final LegendHelper legendHelper = editor.getLegendHelper();
    for(final String cat : metadataLayoutModel.getCategories())
    {
      // Keeps the model's category order; the layout loops and hit testing rely on this order to
      // pair legends with rectangles.
      if(metadataLayoutModel.isLegendCornerVisible(cat) && legendHelper.isDisplayed(cat))
      {
        ret.add(cat);
      }
    }
    return ret;
  }

  protected void drawLegends(final Graphics2D g2d, final double x, final double y)
  {
    if(g2d==null)
      return;

    final AffineTransform oldT = (AffineTransform)g2d.getTransform().clone();
    final AffineTransform newT = new AffineTransform();
    // Drops any translation from the current transform and divides its scale by the zoom factor,
    // so legend corners stay in view coordinates whatever the scroll position or zoom.
    newT.setToScale(oldT.getScaleX()/editor.getZoomFactor(), oldT.getScaleY()/editor.getZoomFactor());
    g2d.setTransform(newT);

    final List<Rectangle2D.Float> backgrounds = getLegendBackgrounds(g2d, x,y);
    final List<String> activeCategories = getActiveLegends();
    final AbstractMetadataLayoutModel metadataLayoutModel = editor.getMetadataLayoutModel();
    // Backgrounds and categories are paired by index.
    for(int i=0; i<activeCategories.size(); ++i)
    {
      final String cat = activeCategories.get(i);
      final Rectangle2D.Float background = backgrounds.get(i);
      drawLegendNode(g2d, background, metadataLayoutModel, cat);
    }
    // Restoring the saved transform leaves the caller's graphics state unchanged.
    g2d.setTransform(oldT);
  }

  private void drawLegendNode(final Graphics2D g2d, final Rectangle2D background, final AbstractMetadataLayoutModel metadataLayoutModel, final String cat) {
    g2d.setColor(Color.WHITE);
    g2d.fill(background);
    g2d.setColor(Color.BLACK);
    g2d.draw(background);

    final AffineTransform oldT = (AffineTransform)g2d.getTransform().clone();

    final Point2D.Float corner = metadataLayoutModel.getLegendCorner(cat);
    g2d.translate(corner.x, corner.y);
    final AffineTransform t = g2d.getTransform();
    final FontRenderContext context = g2d.getFontRenderContext();
    final Font font = editor.getMetadataLayoutModel().getFont();
    final GlyphVector tmp = font.createGlyphVector(context,"X");
    final float fontHeight = (float)tmp.getLogicalBounds().getHeight();
    // Lines are spaced by glyph height plus 2 when drawing, against plus 5 in the layout pass.
    final float height_o = fontHeight+2;
    double yProg = 0;

    yProg += height_o;

    final List<GlyphVector> glyphs1 = GraphicsTools.htmlToGlyph(font, context, cat);
    // Titles are inset 5 units from the left edge of the box, one line down from its top.
    g2d.translate(5, yProg);
    for (final GlyphVector g : glyphs1)
      g2d.drawGlyphVector(g, 0, 0);
    g2d.setTransform(t);

    final String stringToDraw = getLegendDisplayAsText(cat);
    if(!stringToDraw.equals(""))
    {
      yProg += height_o;
      g2d.translate(5, yProg);
      final String stringToDraw2 = "(" + stringToDraw + ")";
      final List<GlyphVector> glyphs2 = GraphicsTools.htmlToGlyph(font, context, stringToDraw2);
      for (final GlyphVector g : glyphs2)
      {
        g2d.drawGlyphVector(g, 0, 0);
        // Glyph runs are laid end to end by moving the origin by each run's right extent.
        g2d.translate(g.getLogicalBounds().getMaxX(), 0);
      }
      g2d.setTransform(t);
      yProg += 5;
    }

    final List<String> categories = getCategoryGroups(cat);
    final int columns = metadataLayoutModel.getLegendColumns(cat);
    final float groupWidth = getGroupsColumnWidth(categories,context);

    final boolean showGroupColors = categoryDefinesColors(cat);

    int col = 0;
    // Group rows start one glyph height plus 5 below the title text, at the same pitch per row.
    double row = yProg + (fontHeight + 5);
    for(final String groupValue : categories)
    {
      g2d.setTransform(t);
      g2d.translate(10+groupWidth*col,row);
      drawCategoryGroup(g2d, cat, groupValue, showGroupColors);
      ++col;
      // After every columns-th group the column index wraps to 0 and the next row starts; columns
      // must be nonzero here.
      if((col)%columns==0)
      {
        col = 0;
        row += fontHeight + 5;
      }
    }

    g2d.setTransform(oldT);
  }

  protected List<String> getCategoryGroups(final String category)
  {
    final AbstractMetadataLayoutModel metadataLayoutModel = editor.getMetadataLayoutModel();
    final List<CategoryAttachment> attachments = metadataLayoutModel.getCategoryAttachments(category);
    // The label-text attachment alone does not make the legend list groups; with no other
    // attachment it shows only its title lines.
    attachments.remove(TreeMetadataLayoutModel.PhyloCategoryAttachment.LABEL_TEXT);
    return attachments.size()==0 ? Collections.<String>emptyList() : metadataLayoutModel.getCategoryGroups(category);
  }

  protected boolean categoryDefinesColors(final String category)
  {
    for(final CategoryAttachment ca : editor.getMetadataLayoutModel().getCategoryAttachments(category))
    {
      // Group boxes take per-group colours only when some attachment carries a colour value;
      // otherwise they are black.
      if(ca.getValueType()==AbstractMetadataLayoutModel.CategoryValueType.COLOR)
      {
        return true;
      }
    }
    return false;
  }

  private void drawCategoryGroup(final Graphics2D g2d, final String category, final String groupValue, final boolean showGroupColors) {
    final AffineTransform t = (AffineTransform)g2d.getTransform().clone();
    final FontRenderContext context = g2d.getFontRenderContext();
    final AbstractMetadataLayoutModel metadataLayoutModel = editor.getMetadataLayoutModel();
    final Font font = metadataLayoutModel.getFont();
    final GlyphVector tmp = font.createGlyphVector(context,"X");
    // The glyph height of "X" sizes both the marker box and the gap before the text.
    final float sz = (float)tmp.getLogicalBounds().getHeight();

    if(showGroupColors)
    {
      g2d.setColor(metadataLayoutModel.getColor(category, groupValue));
    }
    else
    {
      g2d.setColor(Color.BLACK);
    }
    final ShapesTools.ShapeEntry shapeEntry = ShapesTools.getShapeEntry("Box");
    final float sz2 = sz / 2;
    // Moves to the marker centre, half a glyph up and right of the baseline origin, draws the box
    // with half that size, then steps back.
    g2d.translate(sz / 2, -sz / 2);
    shapeEntry.draw(g2d, sz2);
    g2d.translate(-sz / 2, sz / 2);
    g2d.setColor(Color.BLACK);
    g2d.translate(sz+5, -sz / 2 + tmp.getLogicalBounds().getCenterX());
    final List<GlyphVector> glyphs;
    // A null group value is labelled "Unknown" in italics.
    if (groupValue == null)
      glyphs = GraphicsTools.htmlToGlyph(font.deriveFont(Font.ITALIC), context, "Unknown");
    else
      glyphs = GraphicsTools.htmlToGlyph(font, context, groupValue);
    for (final GlyphVector g : glyphs)
    {
      g2d.drawGlyphVector(g, 0, 0);
      g2d.translate(g.getLogicalBounds().getMaxX(),0);
    }

    g2d.setTransform(t);
  }

  protected HitLegendStats getHitLegend(final double x, final double y)
  {
    final HitLegendStats ret = new HitLegendStats();
    final List<Rectangle2D.Float> backgrounds = getLegendBackgrounds(null, editor.getHorizontalViewPosition(), editor.getVerticalViewPosition());
    final List<String> activeCategories = getActiveLegends();
    final Iterator<Rectangle2D.Float> it = backgrounds.iterator();
    for(final String cat : activeCategories) {
      final Rectangle2D.Float background = it.next();
      // When rectangles overlap, a later legend overwrites an earlier match, so the last one in
      // order wins.
      if (background.contains(x, y)) {
        ret.cat = cat;
        ret.offsetX = x - background.getMinX();
        ret.offsetY = y - background.getMinY();
        ret.width = background.getWidth();
      }
    }

    return ret;
  }

  @Override
  protected DrawingResult internalDraw(final Graphics2D g2d, final boolean isExporting, final DrawingLayer layer, final double x, final double y, final double width, final double height)
  {
    // The viewport arguments are not used; positions come from the editor's view position.
    drawLegends(g2d, editor.getHorizontalViewPosition(), editor.getVerticalViewPosition());
    return DrawingResult.NORMAL;
  }

  private float getGroupsColumnWidth(final List<String> groupValues, FontRenderContext context) {
    if(context==null)
      context = new FontRenderContext(null, true, true);
    Font font = editor.getMetadataLayoutModel().getFont();
    final GlyphVector tmp = font.createGlyphVector(context,"X");
    // Column width is 20 units of padding plus one glyph height for the marker plus the widest
    // group label. Example: glyph height 15 and widest label 45 give 80.
    return 20+(float)tmp.getLogicalBounds().getHeight() + getMaxStringWidth(groupValues, font, context);
  }

  private float getMaxStringWidth(final List<String> groupValues, final Font font, final FontRenderContext context) {
    float width = 0;
    for (final String str : groupValues)
    {
      float w = 0;
      final List<GlyphVector> glyphs;
      if (str == null)
        glyphs = GraphicsTools.htmlToGlyph(font, context, "Unknown");
      else
        glyphs = GraphicsTools.htmlToGlyph(font, context, str);
      for (final GlyphVector g : glyphs)
      {
        w += g.getLogicalBounds().getMaxX();
      }
      if (w > width)
        width = w;
    }
    return width;
  }

  /**
   * Result of a hit test: the legend category, or null when nothing was hit, the pointer offset
   * from the legend corner, and the legend width.
   */
  protected static class HitLegendStats
  {
    String cat = null;
    double offsetX;
    double offsetY;
    double width;
  }
}
