/*
 * Draws a string as a fixed row of labels with a draggable knob at each end. From left to right
 * the row shows a blank filler, a modified part, an unmodified part and a static centre, followed
 * by the mirror of the first three on the right. All text, colours and knob states come from the
 * model; any model change runs update, which sets the label text, places every label and knob with
 * absolute bounds and fixes the panel size. Dragging a knob turns the mouse offset into whole
 * characters and writes the new end position back to the model, whose change event then redraws
 * the row.
 */
package com.zalvevio.api.clc.gui.components.stringendslider;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * A component which is modifiable at the ends of a string - ie.
 * [AG]xxxxxxxx[AG]
 * See {@link StringEndSliderModel} for more information.
 */
public class StringEndSlider extends JPanel{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Knob size in pixels, also used as the point size of DEFAULT_FONT and as the height reserved
	 * for knobs above the text.
	 */
	private static final int ICON_WIDTH = 20;
	private static final Icon MIN_KNOB_ICON          = IconLoader.loadIcon("buttons/drag_handle_right.png");
	private static final Icon KNOB_ICON              = IconLoader.loadIcon("buttons/drag_handle_both.png");
	private static final Icon MAX_KNOB_ICON          = IconLoader.loadIcon("buttons/drag_handle_left.png");
	
	private static final Cursor DRAG_CURSOR = new Cursor(Cursor.W_RESIZE_CURSOR);
	/**
	 * A monospaced font gives every character the width of "X", which the drag code relies on when
	 * it divides pixels by charWidth.
	 */
	public static final Font DEFAULT_FONT = new Font("Monospaced", Font.PLAIN, ICON_WIDTH);
	
	
	/**
	 * The seven text labels are laid out left to right in the order leftBlank, leftModified,
	 * leftUnmodified, staticCenter, rightUnmodified, rightModified, rightBlank.
	 */
	private final JLabel leftUnmodified      = new JLabel();
	private final JLabel leftModified        = new JLabel();
	private final JLabel leftBlank           = new JLabel();
	private final JLabel rightBlank          = new JLabel();
	private final JLabel rightModified       = new JLabel();
	private final JLabel rightUnmodified     = new JLabel();
	private final JLabel staticCenter        = new JLabel();
	
	private final JLabel leftKnob            = new JLabel();
	private final JLabel rightKnob           = new JLabel();
	
	private final StringEndSliderModel model;
	
	/**
	 * Pixel size of "X" in the current font, measured in setFont; dragging, knob placement and the
	 * panel height use them.
	 */
	private int charHeight;
	private int charWidth;
	
	
	public StringEndSlider(final StringEndSliderModel model){
		this.model = model;
		
		// Remembered before any change so that mouseReleased can restore it.
		final Cursor defaultCursor = this.getCursor();

		// make pretty
		setLayout(null);
		setOpaque(false); // prevent drawing of background
		
		// The unmodified and centre labels get their colour once here; the modified labels are
		// recoloured on every update, depending on whether text was added or removed.
		leftUnmodified.setForeground(model.colorModel.foregroundUnmodified);
		add(leftUnmodified);
		add(leftModified);
		add(leftBlank);
		rightUnmodified.setForeground(model.colorModel.foregroundUnmodified);
		add(rightUnmodified);
		add(rightModified);
		add(rightBlank);
		staticCenter.setForeground(model.colorModel.foregroundUnmodified);
		add(staticCenter);
		add(leftKnob); leftKnob.setCursor(DRAG_CURSOR);
		add(rightKnob); rightKnob.setCursor(DRAG_CURSOR);

		// listen to model
		setFont(DEFAULT_FONT);
		// setFont above has already run update once; from here on, every model change runs it
		// again.
		model.addChangeListener(new ChangeListener()  {
			@Override
			public void stateChanged(ChangeEvent e) {
				update();
			}
		});
		
		// the mouse at work
		MouseInputAdapter slideListener = new MouseInputAdapter(){
			// Mouse x at press, in panel pixels; drag offsets are measured from it, not from the
			// previous drag event.
			private int dragAnchor;
			// Model end position captured at press, so each drag sets an absolute value instead of
			// adding up steps.
			private int oldSliderPos;
			private JLabel selectedKnob;
			private boolean isLeftEnd;
			
			
			@Override
			public void mousePressed(MouseEvent e){
				// Clearing first means a press outside both knobs makes the following drags do
				// nothing; knob bounds and the event point are both in panel coordinates.
				selectedKnob = null;
				dragAnchor = e.getX();
				if (leftKnob.getBounds().contains(e.getPoint())){
					selectedKnob = leftKnob;
					isLeftEnd = true;
					oldSliderPos = model.currentLeft;
				}else if (rightKnob.getBounds().contains(e.getPoint())){
					selectedKnob = rightKnob;
					isLeftEnd = false;
					oldSliderPos = model.currentRight;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				StringEndSlider.this.setCursor(defaultCursor);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (selectedKnob!=null){
					StringEndSlider.this.setCursor(DRAG_CURSOR);
					int delta = (e.getX()-dragAnchor);
					// Pixels become characters, rounded up: with charWidth 12, +25 px gives
					// ceil(2.08) = 3 and −25 px gives ceil(−2.08) = −2.
					int deltaAligned = (int)Math.ceil((double)delta/charWidth);
					if (isLeftEnd){
						model.setCurrentLeft(oldSliderPos +deltaAligned);
					}else{
						// The right offset is subtracted, so dragging right lowers currentRight:
						// from 5, a delta of 3 characters sets 2.
						model.setCurrentRight(oldSliderPos -deltaAligned);
					}
				}
			}
			
		};
		addMouseListener(slideListener);
		addMouseMotionListener(slideListener);
		
		update();
	}
	
	private void update(){
		// setFont can run from the JPanel constructor before model is assigned, so update has to
		// tolerate a null model.
		if (model == null){
			return;
		}
		
		int x = getInsets().left;
		// Knobs go in the top row when they sit above the slider; otherwise they go one character
		// height down, below the text.
		int iconY = model.knobsAboveSlider?0:charHeight;
		
		leftBlank.setText(model.getLeftBlankFiller());
		leftModified.setText(model.getLeftModifiedString());
		leftModified.setForeground(model.isLeftAdded()
				?
					model.colorModel.foregroundAdded
				:
					model.colorModel.foregroundRemoved
				);
		leftUnmodified.setText(model.getLeftUnmodifiedString());

		rightBlank.setText(model.getRightBlankFiller());
		rightModified.setText(model.getRightModifiedString());
		rightModified.setForeground(model.isRightAdded()
				?
					model.colorModel.foregroundAdded
				:
					model.colorModel.foregroundRemoved
				);
		rightUnmodified.setText(model.getRightUnmodifiedString());
		staticCenter.setText(model.getStaticCenterString());
		
		// Each label gets its preferred width and x advances by that width, so the labels abut and
		// x ends as the total row width.
		leftBlank.setBounds(x,model.knobsAboveSlider?ICON_WIDTH:0, leftBlank.getPreferredSize().width, charHeight);
		
		x += leftBlank.getPreferredSize().width;
		leftModified.setBounds(x,model.knobsAboveSlider?ICON_WIDTH:0, leftModified.getPreferredSize().width, charHeight);
		
		x += leftModified.getPreferredSize().width;
		leftUnmodified.setBounds(x,model.knobsAboveSlider?ICON_WIDTH:0, leftUnmodified.getPreferredSize().width, charHeight);
		
		x += leftUnmodified.getPreferredSize().width;
		staticCenter.setBounds(x,model.knobsAboveSlider?ICON_WIDTH:0, staticCenter.getPreferredSize().width, charHeight);

		x += staticCenter.getPreferredSize().width;
		rightUnmodified.setBounds(x,model.knobsAboveSlider?ICON_WIDTH:0, rightUnmodified.getPreferredSize().width, charHeight);

		x += rightUnmodified.getPreferredSize().width;
		rightModified.setBounds(x,model.knobsAboveSlider?ICON_WIDTH:0, rightModified.getPreferredSize().width, charHeight);

		x += rightModified.getPreferredSize().width;
		rightBlank.setBounds(x,model.knobsAboveSlider?ICON_WIDTH:0, rightBlank.getPreferredSize().width, charHeight);

		x += rightBlank.getPreferredSize().width;
		
		// Left knob: hidden when rangeLeft is 0, at the blank start when currentLeft is 0, just
		// left of the unmodified text when currentLeft equals rangeLeft, and otherwise centred on
		// a part boundary.
		if (model.rangeLeft==0){
			// fixed leftside - no knob
			leftKnob.setIcon(null);
			leftKnob.setBounds(0,0,0,0);  // this hides the knob
		}else if (model.currentLeft==0){
			leftKnob.setBounds(leftBlank.getX(),iconY,ICON_WIDTH,ICON_WIDTH);
			// Below the text the icon is drawn flipped top to bottom.
			leftKnob.setIcon(model.knobsAboveSlider
					?MIN_KNOB_ICON
					:new MirrorXIcon(MIN_KNOB_ICON));
		}else if (model.currentLeft==model.rangeLeft){
			leftKnob.setBounds(leftUnmodified.getX()-ICON_WIDTH,iconY,ICON_WIDTH,ICON_WIDTH);
			leftKnob.setIcon(model.knobsAboveSlider
					?MAX_KNOB_ICON
					:new MirrorXIcon(MAX_KNOB_ICON));
		}else{
			// Past initialLeft the knob centres on the start of the unmodified text, otherwise on
			// the start of the modified text; subtracting ICON_WIDTH/2 puts 10 of the 20 pixels on
			// either side.
			if  (model.currentLeft>model.initialLeft ){
				leftKnob.setBounds(leftUnmodified.getX()-ICON_WIDTH/2,iconY,ICON_WIDTH,ICON_WIDTH);
			}else{
				leftKnob.setBounds(leftModified.getX()-ICON_WIDTH/2,iconY,ICON_WIDTH,ICON_WIDTH);
			}
			leftKnob.setIcon(model.knobsAboveSlider
					?KNOB_ICON
					:new MirrorXIcon(KNOB_ICON));
		}

		// The right knob mirrors the left: when currentRight equals rangeRight it sits at the
		// unmodified start, at 0 it ends where the blank filler begins, and between those it
		// centres on the blank or modified start depending on initialRight.
		if (model.rangeRight==0){
			rightKnob.setIcon(null);
			rightKnob.setBounds(0,0,0,0);  // this hides the knob
		}else if (model.currentRight==model.rangeRight){
			rightKnob.setBounds(rightUnmodified.getX(),iconY,ICON_WIDTH,ICON_WIDTH);
			rightKnob.setIcon(model.knobsAboveSlider
					?MIN_KNOB_ICON
					:new MirrorXIcon(MIN_KNOB_ICON));
		}else if (model.currentRight==0){
			rightKnob.setBounds(rightBlank.getX()-ICON_WIDTH,iconY,ICON_WIDTH,ICON_WIDTH);
			rightKnob.setIcon(model.knobsAboveSlider
					?MAX_KNOB_ICON
					:new MirrorXIcon(MAX_KNOB_ICON));
		}else{
			if (model.currentRight<model.initialRight){
				rightKnob.setBounds(rightBlank.getX()-ICON_WIDTH/2,iconY,ICON_WIDTH,ICON_WIDTH);
			}else{
				rightKnob.setBounds(rightModified.getX()-ICON_WIDTH/2,iconY,ICON_WIDTH,ICON_WIDTH);
			}
			rightKnob.setIcon(model.knobsAboveSlider
					?KNOB_ICON
					:new MirrorXIcon(KNOB_ICON));
		}
		// Minimum, preferred and maximum sizes are equal, so layouts keep the row at exactly its
		// text width and one icon plus one character high.
		Dimension prefSize = new Dimension(x,ICON_WIDTH+charHeight);
		setMinimumSize(prefSize);
		setPreferredSize(prefSize);
		setMaximumSize(prefSize);
		// revalidate lets the parent take up the new size, and repaint redraws the moved labels.
		revalidate();
		repaint();
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The null checks cover calls made before the label fields are initialised, such as one
		// from the superclass constructor.
		if (leftUnmodified!=null){
			leftUnmodified.setFont(font);
		}
		if (leftModified!=null){
			leftModified.setFont(font);
		}
		if (leftBlank!=null){
			leftBlank.setFont(font);
		}
		if (rightUnmodified!=null){
			rightUnmodified.setFont(font);
		}
		if (rightModified!=null){
			rightModified.setFont(font);
		}
		if (rightBlank!=null){
			rightBlank.setFont(font);
		}
		if (staticCenter!=null){
			staticCenter.setFont(font);
		}
		// Measuring "X" assumes equal-width characters, and both sizes are truncated to whole
		// pixels.
		final Rectangle2D bounds2d = font.getStringBounds("X", ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE);
		charWidth = (int)bounds2d.getWidth();
		charHeight = (int)bounds2d.getHeight();
		// Lays the row out again, because label sizes and charHeight have changed.
		update();
	}
	
	@SuppressWarnings("serial")
	private final static class MirrorXIcon implements Icon {
		
		private final Icon icon;
		
		MirrorXIcon(final Icon icon){
			this.icon = icon;
		}
		
		@Override
		public int getIconHeight() {
			return icon.getIconHeight();
		}

		@Override
		public int getIconWidth() {
			return icon.getIconWidth();
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
			final Graphics2D g2d = (Graphics2D)g;
			// The transform is saved and restored, so later painting with the same Graphics is not
			// flipped.
			final AffineTransform transform = g2d.getTransform();
			// Scaling and then translating maps a row y to iconHeight − y: for an icon painted at
			// y 0, row 3 of a 20-pixel icon lands in row 17.
			g2d.scale(1,-1);
			g2d.translate(0, -icon.getIconHeight());
			icon.paintIcon(c, g, x, y);
			g2d.setTransform(transform);
		}
	}

}
