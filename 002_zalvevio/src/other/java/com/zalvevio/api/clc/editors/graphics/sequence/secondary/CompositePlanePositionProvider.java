package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a PlanePositionProvider with multiple children, each of which can have a different center, radius, angle, transforms and so on.
 */
public final class CompositePlanePositionProvider extends AbstractPlanePositionProvider {

	private final List<PlanePositionProvider> providers;

	/**
	 * Creates a new composite from all the given providers. The providers must be in residue order.
	 * The first residue and position of the first child and the last residue and position of the last child
	 * are used for the composite.
	 * @param providers The providers to get information from. The list is copied.
	 */
	public CompositePlanePositionProvider(List<PlanePositionProvider> providers) {
		// An empty list throws IndexOutOfBoundsException here. The children must be in residue
		// order, because findChildProviderIndex relies on it.
		super(providers.get(0).getFirstResidue(), providers.get(0).getFirstPosition(), providers.get(providers.size() - 1).getLastResidue(), providers.get(providers.size() - 1).getLastPosition());
		// The list is copied, so later changes to the caller's list do not affect this composite.
		this.providers = new ArrayList<PlanePositionProvider>(providers);
	}

	@Override
	public PositionInfo getPosition(double x, double y) {
		PositionInfo info = null;
		for(int i = 0, size = providers.size(); i < size; i++) {
			PositionInfo newInfo = providers.get(i).getPosition(x, y);
			// The nearest hit across all children wins. Because the comparison is strict, a tie
			// keeps the earlier child.
			if(newInfo != null && (info == null || newInfo.getDistance() < info.getDistance())) {
				info = newInfo;
			}
		}
		return info;
	}

	@Override
	protected Shape getShape(int firstResidue, int lastResidue, double firstPos, double lastPos, ShapeRenderSettings settings) {
		GeneralPath path = new GeneralPath();
		boolean somethingFound = false;
		for(int i = 0; i < providers.size(); i++) {
			Shape shape = providers.get(i).getIntersectionShape(firstResidue, lastResidue, settings);
			if(shape != null) {
				// Passing true joins each child's segment to the previous one, giving one
				// connected path.
				path.append(shape, true);
				somethingFound = true;
			} else if(somethingFound) {
				break;
			}
		}
		return path;
	}

	@Override
	public Point2D getPositionCoordinates(RenderPosition position, Point2D point) {
		checkPosition(position.position);
		// This relies on the children covering every position that checkPosition accepts. An index
		// of -1 would make providers.get throw.
		int index = findChildProviderIndex(position.position, false);
		return providers.get(index).getPositionCoordinates(position, point);
	}

	@Override
	public Point2D getResidueCoordinates(int residue, Point2D point) {
		checkResidue(residue);
		int index = findChildProviderIndex(residue, true);
		return providers.get(index).getResidueCoordinates(residue, point);
	}

	/**
	 * Finds, by binary search, the provider index that covers the given residue or position.
	 * @param residueOrPosition A residue or position.
	 * @param isResidue Whether to look for a residue or position.
	 * @return The index of the child covering it or -1 if none does.
	 */
	int findChildProviderIndex(int residueOrPosition, boolean isResidue) {
		int l = 0;
		int r = providers.size();
		while(l < r) {
			// The unsigned shift keeps the midpoint correct even if l + r overflows int.
			int m = (l + r) >>> 1;
			PlanePositionProvider provider = providers.get(m);
			// The value lies before this child, so the search continues in the left half.
			if(isResidue && residueOrPosition < provider.getFirstResidue() || !isResidue && residueOrPosition < provider.getFirstPosition()) {
				r = m;
			} else if((!isResidue || provider.getLastResidue() >= residueOrPosition) && (isResidue || provider.getLastPosition() >= residueOrPosition)) {
				return m;
			} else {
				l = m + 1;
			}
		}
		return -1;
	}

}
