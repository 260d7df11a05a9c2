package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public final class CompositePlanePositionProvider extends AbstractPlanePositionProvider {

	private final List<PlanePositionProvider> providers;

	/**
	 * Create a new <code>CompositePlanePositionProvider</code> instance.
	 * @param providers a list of <code>PlanePositionProvider</code> instances
	 *        to be placed in order from left to right or top to bottom.
	 *        The list may contain empty <code>PlanePositionProvider</code>
	 *        instances. The list may not be <code>null</code>
	 */
	public CompositePlanePositionProvider(List<PlanePositionProvider> providers) {
		// The list must be non-empty. Bounds come from the first and last child, and the list is
		// copied.
		super(
			providers.get(0).getFirstResidue(),
			providers.get(0).getFirstPosition(),
			providers.get(providers.size() - 1).getLastResidue(),
			providers.get(providers.size() - 1).getLastPosition()
		);
		this.providers = new ArrayList<PlanePositionProvider>(providers);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.AbstractPlanePositionProvider#getPosition(double, double)
	 */
	@Override
	public PositionInfo getPosition(double x, double y) {
		PositionInfo bestInfo = null;
		// The hit nearest the point wins. On a tie the earlier child is kept.
		for(int i=0, n=providers.size(); i<n; i++) {
			PositionInfo info = providers.get(i).getPosition(x, y);
			if(info != null
			&& (bestInfo == null || info.getDistance() < bestInfo.getDistance())) {
				bestInfo = info;
			}
		}
		return bestInfo;
	}

	@Override
	protected Shape getShape(int from, int to, double startOffset, double endOffset,
			ShapeRenderSettings srs) {

		// The offsets are not used: each child clips and extends its own piece, and pieces are
		// joined in list order.
		GeneralPath path = new GeneralPath();
		boolean shapeFound = false;
		for(int index = 0; index < providers.size(); index++) {
			PlanePositionProvider provider = providers.get(index);
			Shape intersectionShape = provider.getIntersectionShape(from, to, srs);
			if (intersectionShape != null) {
				path.append(intersectionShape, true);
				shapeFound = true;
			}
			else if (shapeFound) {
				break;
			}
		}
		return path;
	}


	@Override
	public Point2D getPositionCoordinates(RenderPosition renderPosition,	Point2D result) {

		checkPosition(renderPosition.position);

		int index = findChildProviderIndex(renderPosition.position, false);

		return providers.get(index).getPositionCoordinates(renderPosition, result);
	}

	@Override
	public Point2D getResidueCoordinates(int r, Point2D result) {

		checkResidue(r);

		int index = findChildProviderIndex(r, true);

		return providers.get(index).getResidueCoordinates(r, result);
	}

	/**
	 * Binary search over the child providers.
	 * @return index of element of the list providers which has <code>position</code>
	 *         as one of its positions or residues (depending on value of <code>isResidue</code>),
	 *         or -1 if there is none
	 */
	int findChildProviderIndex(int position, boolean isResidue){
		// Assumes children are sorted by position and do not overlap. Returns -1 when no child
		// holds the index.
		int low = 0;
		int high = providers.size();

		while (low < high) {
			int mid = (low + high) >>> 1;
			PlanePositionProvider p = providers.get(mid);

			if (isResidue && position < p.getFirstResidue() ||
				!isResidue && position < p.getFirstPosition()) {
				high = mid;
			}
			else if (isResidue && p.getLastResidue() >= position ||
					!isResidue && p.getLastPosition() >= position) {
				return mid;
			}
			else {
				low = mid + 1;
			}
		}
		return -1;
	}

}
