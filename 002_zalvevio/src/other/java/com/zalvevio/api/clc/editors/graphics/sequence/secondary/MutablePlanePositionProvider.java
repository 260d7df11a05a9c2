/*
 * Wraps another PlanePositionProvider and forwards every query to it, while letting the wrapped
 * provider be swapped later. setChild allows a swap only when the new provider reports the same
 * first and last residue and the same first and last position as the current one. Holders of the
 * wrapper therefore see the geometry change while the covered sequence range stays fixed. The
 * constructor stores the given provider without any check.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A proxy {@link PlanePositionProvider} that can be changed
 * 
 */
public final class MutablePlanePositionProvider implements PlanePositionProvider{
    
    /**
     * Each query reads this at call time, so a swap made by setChild applies from the next call
     * on.
     */
    private PlanePositionProvider inner;

    public MutablePlanePositionProvider(PlanePositionProvider inner) {
        this.inner = inner;
    }

    public boolean isEmpty() {
        return inner.isEmpty();
    }

    public PlanePositionProvider getChild() {
        return inner;
    }

    /**
     * Changes the child position provider. The new position provider must have the same sequence first/last positions
     * and the same first/last residue indices as the old position provider.
     * @param inner the new child position provider, not {@code null}
     */
    public void setChild(PlanePositionProvider inner) {
        if(inner == null) {
            throw new NullPointerException("inner cannot be null");
        }
        // All four coverage values are compared with the current child. For example, if the old
        // first residue is 1 and the new one is 2, this throws and the old child stays in place.
        if(this.inner.getFirstResidue() != inner.getFirstResidue() ||
           this.inner.getLastResidue() != inner.getLastResidue() ||
           this.inner.getFirstPosition() != inner.getFirstPosition() ||
           this.inner.getLastPosition() != inner.getLastPosition()) {
            
            throw new IllegalArgumentException("cannot change sequence coverage");
        }
        // The child is replaced only after both checks have passed.
        this.inner = inner;
    }

    public int getFirstResidue() {
        return inner.getFirstResidue();
    }

    public int getLastResidue() {
        return inner.getLastResidue();
    }

    public int getFirstPosition() {
        return inner.getFirstPosition();
    }

    public int getLastPosition() {
        return inner.getLastPosition();
    }

    public PositionInfo getPosition(double x, double y) {
        return inner.getPosition(x, y);
    }

    public Shape getIntersectionShape(int location, int width, ShapeRenderSettings settings) {
        return inner.getIntersectionShape(location, width, settings);
    }

    public Point2D getPositionCoordinates(RenderPosition p, Point2D dest) {
        return inner.getPositionCoordinates(p, dest);
    }

    public Point2D getResidueCoordinates(int index, Point2D dest) {
        return inner.getResidueCoordinates(index, dest);
    }
    

    @Override
    public String toString() {
        return "MutablePlanePositionProvider[" + inner + "]";
    }
    
}
