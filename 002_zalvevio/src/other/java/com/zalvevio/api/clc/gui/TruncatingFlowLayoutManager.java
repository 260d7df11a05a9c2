/*
 * Lays out all of a container's components in one horizontal row at their preferred widths and
 * heights, each vertically centred and separated by hGap pixels. When the container is narrower
 * than the row's preferred width, the widest components are trimmed step by step until the row
 * fits or no component is wider than hGap. calcLayout builds the bounds that layoutContainer
 * applies, calcPrefLayout supplies the untrimmed size, and Align places the row horizontally. The
 * maxIndices list is kept between calls and cleared on each trimming pass.
 */
package com.zalvevio.api.clc.gui;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class TruncatingFlowLayoutManager implements LayoutManager {

    private final Align align;
    private final int hGap;
    /**
     * Scratch list of the indices that currently share the largest width, refilled on every pass
     * of cutDownToSize.
     */
    private final IntegerList maxIndices = IntegerCollections.mutableListOf();

    public TruncatingFlowLayoutManager() {
        this( Align.CENTER, 5 );
    }

    public TruncatingFlowLayoutManager( int hGap ) {
        this( Align.CENTER, hGap );
    }

    public TruncatingFlowLayoutManager( final Align align, final int hgap ) {
        super();
        this.align = align;
        hGap = hgap;
    }

    /**
     * Left empty because every calculation reads the components straight from the parent
     * container.
     */
    @Override
    public void addLayoutComponent( final String name, final Component comp ) {

    }

    @Override
    public void removeLayoutComponent( final Component comp ) {

    }

    @Override
    public void layoutContainer( final Container parent ) {
        // Four parallel arrays, x, y, width and height, each indexed by component position.
        int[][] bounds = calcLayout( parent );
        final int nComps = parent.getComponentCount();

        // Set the components at the specified bounds
        for ( int i = 0; i < nComps; i++ ) {
            parent.getComponent( i ).setBounds( bounds[0][i], bounds[1][i], bounds[2][i], bounds[3][i] );
        }
    }

    /**
     * Total preferred width adds one hGap between neighbours, so three components 40, 60 and 30
     * wide with a gap of 5 give 140 plus insets; height is the tallest component.
     */
    private Dimension calcPrefLayout( final Container parent ) {
        int dw = 0;
        int dh = 0;
        final int nComps = parent.getComponentCount();

        for ( int i = 0; i < nComps; i++ ) {
            final Dimension dim = parent.getComponent( i ).getPreferredSize();
            dw += dim.width;
            dh = Math.max( dh, dim.height );
            if ( 0 < i ) {
                dw += hGap;
            }
        }

        final Insets insets = parent.getInsets();
        return new Dimension( dw + insets.left + insets.right, dh + insets.top + insets.bottom );
    }

    private int[][] calcLayout( final Container parent ) {
        final int nComps = parent.getComponentCount();
        final int x[] = new int[nComps];
        final int y[] = new int[nComps];
        final int w[] = new int[nComps];
        final int h[] = new int[nComps];

        if ( nComps == 0 ) {
            return new int[][] { x, y, w, h };
        }

        final Dimension d = calcPrefLayout( parent );
        for ( int i = 0; i < nComps; i++ ) {
            Dimension dim = parent.getComponent( i ).getPreferredSize();
            w[i] = dim.width;
        }
        final Insets insets = parent.getInsets();

        // Inner space after insets; prefWidth likewise drops the insets so both are compared on
        // the same basis.
        int realWidth = parent.getWidth() - insets.left - insets.right;
        int realHeight = parent.getHeight() - insets.bottom - insets.top;
        int prefWidth = d.width - insets.left - insets.right;

        if ( realWidth < prefWidth ) {
            cutDownToSize( w, prefWidth - realWidth, hGap );
        }

        // When the row is trimmed, the width passed in equals realWidth, so every alignment starts
        // at the left inset.
        x[0] = insets.left + ( align.getStart( realWidth, Math.min( prefWidth, realWidth ) ) );

        for ( int i = 0; i < nComps; i++ ) {
            final Dimension dim = parent.getComponent( i ).getPreferredSize();
            // Integer division centres each component; a component taller than the space gets a
            // negative offset.
            y[i] = insets.top + ( realHeight - dim.height ) / 2;

            h[i] = dim.height;
            if ( 0 < i ) {
                x[i] = x[i - 1] + w[i - 1] + hGap;
            }

        }

        return new int[][] { x, y, w, h };
    }

    /**
     * Shaves d pixels off the widest entries first, never pushing the widest below minSize, which
     * the caller sets to hGap.
     */
    private void cutDownToSize( final int[] w, final int d, final int minSize ) {
        int remainingReduction = d;
        while ( 0 < remainingReduction ) {
            maxIndices.clear();
            int indexOfNext = addMaxIndicesAndReturnIndexOfNext( w, maxIndices );
            int max = w[maxIndices.get( 0 )];
            // Stops once even the widest entry is at or under minSize, leaving any remaining
            // reduction unmet.
            if ( max <= minSize ) {
                break;
            } else {
                int next = w[indexOfNext];
                int reduction;
                // Equal max and next means every entry has the same width, so there is no lower
                // level to stop at. Otherwise the cut also stops at the next width. Example:
                // widths 100, 60, 100 with 50 to remove give min(40, 95, 25) = 25, leaving 75, 60,
                // 75.
                if ( next == max ) {
                    // At least 1 is taken each pass so the loop advances even when the remainder
                    // is smaller than the number of tied entries.
                    reduction = Math
                            .max( 1, Math.min( max - minSize, remainingReduction / maxIndices.size() ) );
                } else {
                    reduction = Math.max( 1, Math.min( max - next, Math.min( max - minSize,
                                                                             remainingReduction / maxIndices.size() ) ) );
                }
                IntegerIterator integerIterator = maxIndices.iterator();

                while ( integerIterator.hasNext() ) {
                    w[integerIterator.next()] -= reduction;
                    remainingReduction -= reduction;
                    // Ends part-way through the tied entries as soon as the exact reduction is
                    // reached.
                    if ( remainingReduction == 0 ) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fills indices with every position holding the largest width and returns the position of the
     * largest strictly smaller width, or 0 if all widths are equal.
     */
    private static int addMaxIndicesAndReturnIndexOfNext( final int[] w,
                                                          final IntegerList indices ) {
        int lowestMax = w[0];
        int secondHighest = w[0];
        int secondHighestIndex = 0;
        indices.add( 0 );
        for ( int i = 1; i < w.length; i++ ) {
            if ( lowestMax == w[i] ) {
                indices.add( i );
            } else if ( lowestMax < w[i] ) {
                secondHighestIndex = indices.get( 0 );
                secondHighest = lowestMax;
                indices.clear();
                indices.add( i );
                lowestMax = w[i];
            } else if ( secondHighest < w[i]
                    || w[i] < secondHighest && secondHighest == lowestMax ) {
                // Also taken while secondHighest still holds the seed value equal to the max, so
                // the first smaller width replaces it.
                secondHighestIndex = i;
                secondHighest = w[i];
            }
        }
        return secondHighestIndex;

    }

    @Override
    public Dimension minimumLayoutSize( final Container parent ) {
        final int nComps = parent.getComponentCount();
        final Dimension d = calcPrefLayout( parent );
        final Insets insets = parent.getInsets();
        // Each component may shrink to hGap, plus n - 1 gaps, giving (2n - 1) * hGap; this matches
        // the floor used in cutDownToSize.
        int minWidth = insets.left + insets.right + ( nComps == 0 ? 0 : ( ( 2 * nComps - 1 ) * hGap ) );
        return new Dimension( Math.min( d.width, minWidth ), d.height );
    }

    @Override
    public Dimension preferredLayoutSize( final Container parent ) {
        return calcPrefLayout( parent );
    }

    /**
     * Each constant returns the left offset of the row inside the available width.
     */
    public enum Align {
        LEFT {
            @Override
            int getStart( final int realWidth, final int prefWidth ) {
                return 0;
            }
        },
        CENTER {
            @Override
            int getStart( final int realWidth, final int prefWidth ) {
                return ( realWidth - prefWidth ) / 2;
            }
        },
        RIGHT {
            @Override
            int getStart( final int realWidth, final int prefWidth ) {
                return realWidth - prefWidth;
            }
        };

        abstract int getStart( int realWidth, int prefWidth );
    }

}
