/*
 * Maps mouse coordinates onto the rows of an alignment layout, whose rows subclasses supply
 * through getRow and getRowCount. findRowIndex binary-searches the rows by vertical offset.
 * getLayoutRange and getMousePositionRange use its result to pick the row nearest to y, then ask
 * that row and its position provider for positions. getLayoutRange always builds a range, while
 * getMousePositionRange returns null when the point is too far from any row or position. Rows must
 * be in ascending order of full Y offset for the search to work, and cleanup passes on to every
 * non-null row.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.clc.framework.print.PrintTools;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

public abstract class AlignmentLayoutBase extends SequentialChildNode implements ScalingSensitiveLayouter, ChildSizeTracker, Cleanupable {

    /**
     * Its layout model decides whether the double-stranded hit test applies.
     */
    protected final AbstractLinearSequenceTypeEditor<?> editor;
    /**
     * Handed to each MousePositionRange built here.
     */
    protected final AlignmentDrawingNode layoutOwner;
    /**
     * Parent tracker that subclasses notify when their size changes.
     */
    protected final ChildSizeTracker sizeTracker;

    public AlignmentLayoutBase(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, AbstractLinearSequenceTypeEditor editor,
                               AlignmentDrawingNode layoutOwner, ChildSizeTracker sizeTracker) {
        super(letterPositionProvider, linePositionProvider);
        this.editor = editor;
        this.layoutOwner = layoutOwner;
        this.sizeTracker = sizeTracker;
    }

    public abstract int getRowCount();

    public abstract AbstractSequenceIndexNode getRow(int index);

    public abstract SequencePart getSequencePartAt(double x, double y);

    public abstract int indexOfPart(SequencePart part);

    /**
     * Turns a point into a selection range. If the layout is double-stranded and y is within the
     * near row's resolution, both ends are the position under x with a strand. Otherwise, if y is
     * under ten units from the row, both ends are that position without a strand. Farther away,
     * the range is built from row edges. Above the first row both ends sit at the start, and below
     * the last row both sit at the end. Between rows, firstPosition is the end of the
     * lower-ordered part and secondPosition the start of the other.
     */
    SequenceRange getLayoutRange(double x, double y) {
        boolean aboveFirstRow = false;
        boolean belowLastRow = false;
        int rowIndex = this.findRowIndex(y);
        int nearIndex;
        int farIndex;
        double distance = 0.0;
        nearIndex = rowIndex;
        farIndex = rowIndex;
        // findRowIndex gives -1 when y is above every row and -(rowCount + 1) when it is below
        // every row, and near and far are then the same edge row.
        if (rowIndex == -1) {
            aboveFirstRow = true;
            nearIndex = 0;
            farIndex = nearIndex;
            distance = this.getRow(nearIndex).getFullOffsetY() - y;
        } else if (rowIndex == -(this.getRowCount() + 1)) {
            belowLastRow = true;
            nearIndex = this.getRowCount() - 1;
            farIndex = nearIndex;
            distance = y - this.getRow(nearIndex).getFullOffsetY();
        } else if (rowIndex < 0) {
            // y lies between two rows; the closer one becomes the near row
            nearIndex = -(rowIndex + 2);
            // Rows at y 0, 100 and 200 with y = 130 give -3, so the near row is 1 and the far row
            // 2, at distance 30; at y = 170 the next distance 30 beats 70 and the two swap.
            farIndex = -(rowIndex + 1);
            distance = y - this.getRow(nearIndex).getFullOffsetY();
            if (-(rowIndex + 1) < this.getRowCount()) {
                double nextDistance = this.getRow(-(rowIndex + 1)).getFullOffsetY() - y;
                if (nextDistance < distance) {
                    distance = nextDistance;
                    nearIndex = -(rowIndex + 1);
                    farIndex = -(rowIndex + 2);
                }
            }
        }

        AbstractSequenceIndexNode nearRow = this.getRow(nearIndex);
        AbstractSequenceIndexNode farRow = this.getRow(farIndex);
        SequencePart part = nearRow.getSequencePart();
        int childIndex = nearRow.indexAt(x - nearRow.getFullOffsetX(), y - nearRow.getFullOffsetY());
        SequencePart otherPart = farRow.getSequencePart();
        int otherChildIndex = farRow.indexAt(x - farRow.getFullOffsetX(), y - farRow.getFullOffsetY());
        PositionProvider positionProvider = nearRow.getCurrentPositionProvider();
        AlignmentPosition firstPosition;
        AlignmentPosition secondPosition;
        // On this strand band a y greater than the row's offset selects the minus strand,
        // otherwise plus.
        if (this.editor.getEditorModel().getLayoutModel().isDoubleStranded() && distance < nearRow.getResolution()) {
            int position = positionProvider.getPosition(x, this.scaleX);
            Region.Strand strand = Region.STRAND_PLUS;
            if (y > nearRow.getFullOffsetY()) {
                strand = Region.STRAND_MINUS;
            }

            firstPosition = new AlignmentPosition(part.forChild(childIndex), position, strand);
            secondPosition = new AlignmentPosition(part.forChild(childIndex), position, strand);
        } else if (distance < 10.0) {
            int position = positionProvider.getPosition(x, this.scaleX);
            firstPosition = new AlignmentPosition(part.forChild(childIndex), position);
            secondPosition = new AlignmentPosition(part.forChild(childIndex), position);
        } else {
            // Both edge positions come from the near row's provider and serve for both rows.
            int startPosition = positionProvider.getStartPosition().position;
            int endPosition = positionProvider.getEndPosition().position;
            // Orders the parts so part precedes otherPart, swapping the child indexes along with
            // them.
            if (otherPart.compareTo(part) < 0) {
                SequencePart swappedPart = part;
                part = otherPart;
                otherPart = swappedPart;
                int swappedIndex = childIndex;
                childIndex = otherChildIndex;
                otherChildIndex = swappedIndex;
            }

            if (aboveFirstRow) {
                firstPosition = new AlignmentPosition(part.forChild(childIndex), startPosition);
            } else {
                firstPosition = new AlignmentPosition(part.forChild(childIndex), endPosition);
            }

            if (belowLastRow) {
                secondPosition = new AlignmentPosition(otherPart.forChild(otherChildIndex), endPosition);
            } else {
                secondPosition = new AlignmentPosition(otherPart.forChild(otherChildIndex), startPosition);
            }
        }

        // secondPosition goes first, so a point between rows yields the later part's start
        // followed by the earlier part's end.
        return new SequenceRange(secondPosition, firstPosition);
    }

    /**
     * Finds what the pointer is over for hover feedback, choosing the near row as getLayoutRange
     * does, with ~rowIndex as the insertion point. Positions at x - 2 and x + 2 are compared: if
     * they differ, the pointer spans a boundary and the range between them is returned. Otherwise
     * rangeAtPosition decides which edge of that single position is meant. Null results when no
     * child lies under the point or y is ten units or more from the row outside the strand band.
     */
    MousePositionRange getMousePositionRange(double x, double y) {
        int rowIndex = this.findRowIndex(y);
        double distance = 0.0;
        int nearIndex;
        if (rowIndex == -1) {
            nearIndex = 0;
            distance = this.getRow(nearIndex).getFullOffsetY() - y;
        } else if (rowIndex == -(this.getRowCount() + 1)) {
            nearIndex = this.getRowCount() - 1;
            distance = y - this.getRow(nearIndex).getFullOffsetY();
        } else if (rowIndex < 0) {
            nearIndex = ~rowIndex - 1;
            distance = y - this.getRow(nearIndex).getFullOffsetY();
            if (~rowIndex < this.getRowCount()) {
                double nextDistance = this.getRow(~rowIndex).getFullOffsetY() - y;
                if (nextDistance < distance) {
                    nearIndex = ~rowIndex;
                    distance = nextDistance;
                }
            }
        } else {
            nearIndex = rowIndex;
        }

        AbstractSequenceIndexNode row = this.getRow(nearIndex);
        SequencePart part = row.getSequencePart();
        int childIndex = row.indexAt(x - row.getFullOffsetX(), y - row.getFullOffsetY());
        // A negative index means the row has no child under the point.
        if (childIndex < 0) {
            return null;
        } else {
            PositionProvider positionProvider = row.getCurrentPositionProvider();
            if (this.editor.getEditorModel().getLayoutModel().isDoubleStranded() && distance < row.getResolution()) {
                int startPosition = positionProvider.getPosition(x - 2.0, this.scaleX);
                int endPosition = positionProvider.getPosition(x + 2.0, this.scaleX);
                Region.Strand strand = Region.STRAND_PLUS;
                if (y > this.getRow(nearIndex).getFullOffsetY()) {
                    strand = Region.STRAND_MINUS;
                }

                return endPosition == startPosition ? this.rangeAtPosition(x, part.forChild(childIndex), positionProvider, startPosition, strand) : new MousePositionRange(this.layoutOwner, part.forChild(childIndex), strand, startPosition, endPosition);
            } else if (distance < 10.0) {
                int startPosition = positionProvider.getPosition(x - 2.0, this.scaleX);
                int endPosition = positionProvider.getPosition(x + 2.0, this.scaleX);
                if (startPosition != endPosition) {
                    return new MousePositionRange(this.layoutOwner, part.forChild(childIndex), startPosition, endPosition);
                } else {
                    return this.rangeAtPosition(x, part.forChild(childIndex), positionProvider, startPosition, Region.STRAND_UNDEFINED);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Compares x with the backward edge, centre and forward edge of one position. If all three are
     * more than 4 units away there is no hit; equal edge distances give no direction, otherwise
     * the nearer edge wins. Example: edges at 10 and 20, centre 15, x = 12 gives distances 2, 3
     * and 8, so the backward direction is returned.
     */
    private MousePositionRange rangeAtPosition(double x, SequencePart part, PositionProvider positionProvider,
                                               int position, Region.Strand strand) {
        double backwardCoordinate = positionProvider.getCoordinate(position, RenderPosition.DIRECTION_BACKWARD, this.scaleX);
        double coordinate = positionProvider.getCoordinate(position, this.scaleX);
        double forwardCoordinate = positionProvider.getCoordinate(position, RenderPosition.DIRECTION_FORWARD, this.scaleX);
        double backwardDistance = Math.abs(x - backwardCoordinate);
        double centerDistance = Math.abs(x - coordinate);
        double forwardDistance = Math.abs(x - forwardCoordinate);
        if (4.0 < backwardDistance && 4.0 < centerDistance && 4.0 < forwardDistance) {
            return null;
        } else if (backwardDistance == forwardDistance) {
            return new MousePositionRange(this.layoutOwner, part, strand, position, RenderPosition.DIRECTION_NO);
        } else {
            return backwardDistance < forwardDistance ? new MousePositionRange(this.layoutOwner, part, strand, position, RenderPosition.DIRECTION_BACKWARD) : new MousePositionRange(this.layoutOwner, part, strand, position, RenderPosition.DIRECTION_FORWARD);
        }
    }

    /**
     * Binary search over the rows' full Y offsets. Returns the index on an exact match, otherwise
     * -(insertion point + 1), where the insertion point is the first row below y; with no rows the
     * result is -1.
     */
    protected int findRowIndex(double y) {
        int low = 0;
        int high = this.getRowCount() - 1;

        while (low <= high) {
            // Addition binds before the unsigned shift, so this is (low + high) >>> 1, which stays
            // correct even if the sum overflows int.
            int mid = low + high >>> 1;
            AbstractSequenceIndexNode midRow = this.getRow(mid);
            double rowOffsetY = midRow.getFullOffsetY();
            if (rowOffsetY < y) {
                low = mid + 1;
            } else {
                // Reached with rowOffsetY >= y, so if y is not less the two are equal.
                if (!(y < rowOffsetY)) {
                    return mid;
                }

                high = mid - 1;
            }
        }

        return -(low + 1);
    }

    /**
     * Rows are gathered in index order, and the three arguments pass to PrintTools.getVerticalPositionRanges
     * unchanged.
     */
    public double[] getCoordinates(double first, double second, double third) {
        AbstractSequenceIndexNode[] rows = new AbstractSequenceIndexNode[this.getRowCount()];

        for (int i = 0; i < rows.length; ++i) {
            rows[i] = this.getRow(i);
        }

        return PrintTools.getVerticalPositionRanges(rows, first, second, third);
    }

    @Override
    public void cleanup() {
        // Row count is read once, and null rows are skipped.
        int rowCount = this.getRowCount();

        for (int i = 0; i < rowCount; ++i) {
            AbstractSequenceIndexNode row = this.getRow(i);
            if (row != null) {
                row.cleanup();
            }
        }

    }
}
