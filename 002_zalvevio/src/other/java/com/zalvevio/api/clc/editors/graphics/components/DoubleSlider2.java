/*
 * Draws two arrow handles along the bottom of a label and lets the user drag either handle, or the
 * band between them, to change a start and an end value. Values map linearly to pixels so that
 * -offset and 1+offset reach the two ends of the usable width, and both values are clamped to that
 * range. Pressing a handle fires changeStarting, each drag step fires limitChanged with the start
 * value, and releasing fires changeEnding. A double-click opens a modal dialog where both values
 * are typed in units set by the interval source.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;

/**
 * Implements a component with two sliders and a model; a double-click
 * opens a dialog for entering specific values.
 */
public class DoubleSlider2 extends JLabel {
	private static final long serialVersionUID = 3659852466851049114L;

	private float offset = 0;
	private float start;
	private float end;
	private List<DoubleSliderListener> listeners;
	/**
	 * halfWidth is half the width of each handle and also the inset at both ends. arrowHeight is
	 * the height of the box above the slope leading to each arrow tip.
	 */
	private int halfWidth = 4;
	private int arrowHeight = 4;
	/**
	 * Usable pixel width, recomputed on every paint as width - 2*halfWidth - 1. The position
	 * mapping always uses the value from the last paint.
	 */
	private int span;
	private Source<DoubleDouble> intervalSource;
	
	public DoubleSlider2(Source<DoubleDouble> intervalSource) {
		this.intervalSource = intervalSource;
		listeners = new CopyOnWriteArrayList<DoubleSliderListener>();
		MouseInputAdapter mouseHandler = new MouseInputAdapter() {
			// type is -1 when nothing is grabbed, 0 for the start handle, 1 for the end handle,
			// and 3 for the band between the handles.
			private int type = -1;
			private float startSx, endSx;
			private int x;
			private int extra = 2;
			
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount()==2) {
					showSpecifyValuesDialog();
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Only presses within the bottom halfWidth+arrowHeight pixels of the preferred
				// height count; higher presses grab nothing.
				int h = getPreferredSize().height;
				x = e.getX();
				if (e.getY() < h - halfWidth - arrowHeight) {
					type = -1;
					return;
				}
				startSx = getStartPosition();
				endSx = getEndPosition();
				float startsx = getStartPosition();
				float endsx = getEndPosition();
				type = -1;
				// A press between the handles grabs the band, but a handle within halfWidth+extra
				// (6 pixels) takes precedence. When both handles are equally close, the end handle
				// is chosen.
				if ((startsx < x && x < endsx) || (endsx < x && x < startsx) ) {
					type = 3;
				}
				float s = startsx - x;
				if (s < 0) {
					s = -s;
				}
				float t = endsx - x;
				if (t < 0) {
					t = -t;
				}
				if (s < t ) {
					if (s <= halfWidth + extra) {
						type = 0;
					}
				} else {
					if (t <= halfWidth + extra) {
						type = 1;
					}
				}
				if (type != -1) {
					fireChangeStarting();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (type==-1)
					return;
				int x = e.getX();
				float margin = 3.f;
				if (type==0 || type==3) {
					// The handle keeps its press-time distance from the pointer. If the window
					// from 3 pixels below to 3 pixels above the new position straddles value 0 or
					// 1, the value snaps to exactly that. With span 100, halfWidth 4 and offset 0,
					// a new position of 5 gives -0.02 and 0.04, so the start becomes 0.
					float startTemp0 = getValue(x+(startSx - (float)this.x - margin));
					float startTemp1 = getValue(x+(startSx - (float)this.x + margin));
					if (startTemp0 < 0f && startTemp1 > 0f)
						setStart(0);
					else if (startTemp0 < 1.0f && startTemp1 > 1.0f)
						setStart(1.0f);
					else {
						setStartPosition(x + (startSx - (float)this.x));
					}
				}
				if (type==1 || type==3) {
						float endTemp0 = getValue(x+(endSx - (float)this.x - margin));
						float endTemp1 = getValue(x+(endSx - (float)this.x + margin));
						if (endTemp0 < 0f && endTemp1 > 0f)
							setEnd(0);
						else if ( endTemp0 < 1f && endTemp1 > 1f)
							setEnd(1.0f);
						else {
							setEndPosition(x + (endSx - (float)this.x));
						}
				}
				// Fires on every drag event that grabbed something, even when neither value moved.
				fireLimitChanged();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (type==-1)
					return;
				fireChangeEnding();
				type = -1;
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		setToolTipText("Double-click slider to set specific values.");
	}

	private JDialog createSpecifyValuesDialog(){
		final JDialog dialog = new JDialog(WorkbenchManager.getSharedInstance().getCurrentMainFrame(),true);
		final DecimalFormat numberFormat = getNumberFormat();
		// Values are shown sorted and multiplied by the mapping factor. With an interval from 10
		// to 60, the factor is 50, so a start of 0.2 is shown as 10.
		final float mappingFactor = getMappingFactor();
		float tempStart = Math.min(start,end)*mappingFactor;
		float tempEnd = Math.max(start, end)*mappingFactor;
		final JTextField tfStart = new JTextField(numberFormat.format(tempStart));
		final JTextField tfEnd = new JTextField(numberFormat.format(tempEnd));
		final JButton ok = new JButton("OK");
		final JButton cancel = new JButton("Cancel");

		tfStart.setMinimumSize(tfStart.getPreferredSize());
		tfEnd.setPreferredSize(tfStart.getPreferredSize());
		tfEnd.setMinimumSize(tfStart.getPreferredSize());
		ok.setPreferredSize(cancel.getPreferredSize());
		ok.setMinimumSize(cancel.getPreferredSize());
		
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
		    		DecimalFormat numberFormat = getNumberFormat();
		    		float mappingFactor = getMappingFactor();
		    		// Both fields must parse before anything is set. On a ParseException nothing
		    		// changes, no event fires and the dialog stays open.
		    		float newstart = numberFormat.parse(tfStart.getText()).floatValue()/mappingFactor;
		    		float newend = numberFormat.parse(tfEnd.getText()).floatValue()/mappingFactor;
		    		// The typed pair is sorted, then the start is raised to at least 0 and the end
		    		// lowered to at most 1 before the usual clamping in the setters.
		    		float finalStart = Math.min(newstart, newend);
		    		float finalEnd = Math.max(newstart, newend);
		    		setStart(Math.max(finalStart, 0));
		    		setEnd(Math.min(finalEnd, 1));
				} catch (ParseException e2) {
					return;
				}
				fireChangeEnding();
				fireChangeStarting();
				fireLimitChanged();
				dialog.setVisible(false);
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent cancelPressed) {
				dialog.setVisible(false);
			}
		});
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		dialog.setLayout(new GridBagLayout());
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		dialog.add(tfStart, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		dialog.add(tfEnd, gridBagConstraints);
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridx = 0;
		dialog.add(ok, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		dialog.add(cancel,gridBagConstraints);
		// The dialog has no title bar; only its OK and Cancel buttons hide it.
		dialog.setUndecorated(true);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		return dialog;
	}
	
	private DecimalFormat getNumberFormat() {
		// The English locale fixes '.' as the decimal separator for both display and parsing. If
		// the interval ends at or below 1, exactly one decimal is shown, as in 25.0; otherwise up
		// to one, as in 10 or 10.5.
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);
		if (intervalSource.get().d2<=1){
			df.setMinimumIntegerDigits(1);
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
		} else {
			df.setMinimumFractionDigits(0);
			df.setMaximumFractionDigits(1);
		}
		return df;
	}
	
	public Dimension getMinimumSize() {
		// A height of 9 fits the arrow slope of halfWidth, the box of arrowHeight, and one pixel
		// more.
		return new Dimension(0,halfWidth+arrowHeight+1);
	}

	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;
		int h = getHeight();
		int w = getWidth();
		span = w - halfWidth*2-1;
		// Moves the origin to the bottom row so that shapes are drawn upward with negative y. On
		// Mac only, the drawing also shifts half a pixel down.
		g2.translate(0.,h-1);
		float startsx = getStartPosition();
		float endsx = getEndPosition();
		if (Platform.getCurrentPlatform()==Platform.MAC) {
			g2.translate(0.d,0.5d);
		}
		// Handles more than two half-widths apart are drawn as one outline joined across the top,
		// with a divider inside each end; closer handles are drawn as two separate arrows. The
		// swap orders them left to right, since dragging can cross them.
		if (Math.abs(endsx-startsx)>halfWidth*2) {
			if (endsx < startsx) {
				float tempsx = startsx;
				startsx = endsx;
				endsx = tempsx;
			}
			GeneralPath p1 = new GeneralPath();
			p1.moveTo(startsx,0);
			p1.lineTo(startsx-halfWidth,-halfWidth);
			p1.lineTo(startsx-halfWidth,-halfWidth-arrowHeight);
			p1.lineTo(endsx+halfWidth,-halfWidth-arrowHeight);
			p1.lineTo(endsx+halfWidth,-halfWidth);
			p1.lineTo(endsx,0);
			p1.lineTo(endsx-halfWidth,-halfWidth);
			p1.lineTo(startsx+halfWidth,-halfWidth);
			p1.closePath();
			p1.moveTo(startsx+halfWidth,-halfWidth-arrowHeight);
			p1.lineTo(startsx+halfWidth,-halfWidth);
			p1.moveTo(endsx-halfWidth,-halfWidth-arrowHeight);
			p1.lineTo(endsx-halfWidth,-halfWidth);
			drawShape(g2,p1);
		} else {
			GeneralPath p1 = new GeneralPath();
			p1.moveTo(startsx,0);
			p1.lineTo(startsx-halfWidth,-halfWidth);
			p1.lineTo(startsx-halfWidth,-halfWidth-arrowHeight);
			p1.lineTo(startsx+halfWidth,-halfWidth-arrowHeight);
			p1.lineTo(startsx+halfWidth,-halfWidth);
			p1.closePath();
			drawShape(g2,p1);
			GeneralPath p2 = new GeneralPath();
			p2.moveTo(endsx,0);
			p2.lineTo(endsx-halfWidth,-halfWidth);
			p2.lineTo(endsx-halfWidth,-halfWidth-arrowHeight);
			p2.lineTo(endsx+halfWidth,-halfWidth-arrowHeight);
			p2.lineTo(endsx+halfWidth,-halfWidth);
			p2.closePath();
			drawShape(g2,p2);
		}
	}

	private void drawShape(Graphics2D g2, Shape p) {
		g2.setColor(Color.WHITE);
		g2.fill(p);
		g2.setColor(Color.BLACK);
		g2.draw(p);
	}

	private float getStartPosition() {
		return getPosition(getStart());
	}

	private void setStartPosition(float x) {
		setStart(getValue(x));
	}
	private float getEndPosition() {
		return getPosition(getEnd());
	}
	private void setEndPosition(float x) {
		setEnd(getValue(x));
	}
	/**
	 * With width 109, span is 100; offset 0.25 then puts value 0 at x 20.67 and value 1 at x
	 * 87.33. For the same width and offset, this matches ColorGradientComponent's column-to-value
	 * mapping when its margin equals halfWidth.
	 */
	private float getPosition(float value) {
		return halfWidth + span*(value+offset)/(1+2*offset);
	}

	private float getValue(float position) {
		return ((((float)position-halfWidth)/(float)span)*(1+2*offset))-offset;
	}

	public float getStart() {
		return start;
	}

	public void setStart(float start) {
		// Clamps to the range -offset to 1+offset and repaints; no listener is notified here.
		if (start < -offset)
			start = -offset;
		if (start > 1 + offset)
			start = 1 + offset;
		this.start = start;
		repaint();
	}
	public float getEnd() {
		return end;
	}
	public void setEnd(float end) {
		if (end < -offset)
			end = -offset;
		if (end > 1 + offset)
			end = 1 + offset;
		this.end = end;
		repaint();
	}
	public int getHalfWidth() {
		return halfWidth;
	}

	public void addListener(DoubleSliderListener listener) {
		listeners.add(listener);
	}
	
	private void fireLimitChanged() {
		for (DoubleSliderListener l : listeners) {
			l.limitChanged(getStart());
		}
	}
	protected void fireChangeStarting() {
		for (DoubleSliderListener l : listeners) {
			l.changeStarting();
		}
	}

	protected void fireChangeEnding() {
		for (DoubleSliderListener l : listeners) {
			l.changeEnding();
		}
	}

	/**
	 * Does not repaint or re-clamp the current start and end.
	 */
	public void setOffset(float offset) {
		this.offset  = offset;
	}
	
	private float getMappingFactor(){
		// An interval ending at or below 1 is scaled by 100; otherwise values are scaled by the
		// interval's length, d2-d1.
		if (intervalSource.get().d2<=1) {
			return 100f;
		}
		return (float)(intervalSource.get().d2-intervalSource.get().d1);
	}
	
	public void showSpecifyValuesDialog() {
		createSpecifyValuesDialog().setVisible(true);
	}
}
