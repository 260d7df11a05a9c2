/*
 * Turns mouse input on a DoubleSlider2 into edits of its start and end limits. A press in the
 * bottom band records which handle, or both, was grabbed, along with the pixel positions at that
 * moment. Each drag then moves the grabbed handles by the pointer's offset from the press point.
 * On release the grab is cleared. The slider gets fireChangeStarting, fireLimitChanged and
 * fireChangeEnding in that order, and only when a press grabbed something. A double-click opens
 * the dialog for typing the values.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

// mouse handling for DoubleSlider2: dragging the limits and double-click editing
class SliderMouseHandler extends MouseInputAdapter {
    // grabbed part: -1 none, 0 start, 1 end, 3 both
    private int type = -1;
    /**
     * Handle pixel positions at press time; drags add the pointer's offset to these, so a handle
     * keeps its grab offset instead of jumping under the pointer.
     */
    private float startSx;
    private float endSx;
    private int x;
    // extra pixel tolerance when grabbing a handle
    private int extra = 2;

    final DoubleSlider2 slider;
    
    SliderMouseHandler(DoubleSlider2 s) {
        slider = s;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount()==2) {
        	slider.createSpecifyValuesDialog().setVisible(true);
        }
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
        int h = slider.getPreferredSize().height;
        x = e.getX();
        int y = e.getY();

        // Presses above the handle band at the bottom of the preferred height grab nothing and
        // clear any previous grab.
        if (y<h-slider.halfWidth-slider.arrowHeight) {
            type=-1;
            return;
        }  

        startSx = slider.getStartPosition();
        endSx = slider.getEndPosition();
        
        // determine which handle is grabbed
        float startDist = slider.getStartPosition();
        float endDist = slider.getEndPosition();
        type = -1;
        
        // pressed between the two handles: move both
        if (startDist<x && x<endDist) {
            type = 3;
        } else if (endDist<x && x<startDist) {
            type = 3;
        }
        
        startDist-=x;
        if (startDist<0) {
            startDist=-startDist;
        }
        
        endDist-=x;
        if (endDist<0) {
            endDist=-endDist;
        }
        
        // The nearer handle wins if within halfWidth+extra, overriding type 3; ties go to the end
        // handle. With halfWidth 5, start 100, end 200: x=106 gives distance 6 ≤ 7, so type 0;
        // x=150 gives 50 each, so it stays 3.
        if (startDist<endDist) {
            if (startDist<=slider.halfWidth+extra) {
                type = 0;
            }
        } else if (endDist<=slider.halfWidth+extra) {
            type = 1;
        }
        // A press that is neither near a handle nor between them fires nothing.
        if (type==-1) {
            return;
        }
        slider.fireChangeStarting();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (type==-1) {
            return; // press was not on a handle
        }
        // Shadows the field; this.x is the press position.
        int x = e.getX();
        if (type==0 || type==3) {
            // Samples the value 3 pixels either side of the new start so it snaps to exactly 0 or
            // 1 when within 3 pixels of an end.
            float sx = slider.getValue(x+(startSx-this.x-3));
            float ex = slider.getValue(x+(startSx-this.x+3));
            if (sx<0) {
                if (ex>0) {
                    slider.setStart(0);
                } else if (sx>=1) {
                    slider.setStartPosition(x+(startSx-this.x));
                } else if (ex>1) {
                    slider.setStart(1);
                } else {
                    slider.setStartPosition(x+(startSx-this.x));
                }
            } else if (sx>=1) {
                slider.setStartPosition(x+(startSx-this.x));
            } else if (ex>1) {
                slider.setStart(1);
            } else {
                slider.setStartPosition(x+(startSx-this.x));
            }
        }
        if (type==1 || type==3) {
            float sx = slider.getValue(x+(endSx-this.x-3));
            float ex = slider.getValue(x+(endSx-this.x+3));
            if (sx<0) {
                if (ex>0) {
                    slider.setEnd(0);
                } else if (sx>=1) {
                    slider.setEndPosition(x+(endSx-this.x));
                } else if (ex>1) {
                    slider.setEnd(1);
                } else {
                    slider.setEndPosition(x+(endSx-this.x));
                }
            } else if (sx>=1) {
                slider.setEndPosition(x+(endSx-this.x));
            } else if (ex>1) {
                slider.setEnd(1);
            } else {
                slider.setEndPosition(x+(endSx-this.x));
            }
        }
        // Fires on every drag event while a handle is held, whether or not a limit moved.
        slider.fireLimitChanged();
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        if (type==-1) {
            return;
        }
        slider.fireChangeEnding();		
        // Cleared so drags before the next press are ignored.
        type=-1;
    }
}
