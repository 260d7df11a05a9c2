/*
 * Lays out an RNA loop as a circle of fixed radius around a center. Each unit is drawn on an arc
 * that starts at its entry in startAngles and advances deltaAngle per residue, and each arc is
 * wrapped in a mutable provider so its geometry can be swapped later. While a rotation is
 * superposed on one child stem, DistortedArcInfo reshapes the two units bordering that stem on
 * demand, fitting an arc or a straight line between the neighbouring stem ends. Callers superpose
 * a rotation through rotationSuperPosedOnChild, query positions, then call
 * rotationCommittedOnChild, which folds the rotation into startAngles and clears that state; a
 * loop without children is rotated as a whole instead.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.clc.editors.graphics.sequence.secondary.ArcPlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.LinePlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.MutablePlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlaneLayoutTools;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElementTools;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLoopElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureStemElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureUnit;

import java.awt.geom.Point2D;

final public class SimpleRnaSecondaryStructureLoopDrawingInfo extends AbstractRnaSecondaryStructureElementDrawingInfo implements RnaSecondaryStructureLoopDrawingInfo {
	
	/**
	 * Tolerance for the angle normalisation in getDistortInterval, so neighbours lying almost
	 * exactly one turn apart are not shifted again.
	 */
	private static final double EPSILON = 1e-10;
	private static final double TWO_PI = 2*Math.PI;
	private static final double PI_HALF = Math.PI/2;

	private final RnaSecondaryStructureLoopElement loop;
	private final double radius;
	private final Point2D center;
	/**
	 * One wrapper per unit, indexed like startAngles; the wrapper object stays fixed while
	 * updateStartAngle and DistortedArcInfo.update replace its child.
	 */
	private final MutablePlanePositionProvider[] positionProviders;
	/**
	 * Per-unit start angle in untransformed layout space. The constructor keeps the caller's
	 * array, so updateStartAngle and rotationCommittedOnChild change it in place. Entry 0 follows
	 * the parent stem, and entry i for i >= 1 follows child stem i-1.
	 */
	private final double[] startAngles;
	private final double deltaAngle;
	/**
	 * Angular width a stem takes on the circle; a unit's span ends stemAngle before the next
	 * unit's start angle.
	 */
	private final double stemAngle;

	public SimpleRnaSecondaryStructureLoopDrawingInfo(RnaSecondaryStructureLoopElement loop, Point2D center, double[] startAngles, double deltaAngle, double stemAngle, double radius) {
		this.loop = loop;
		loop.setDrawingInfo(this);
		this.center = center;
		this.radius = radius;
		this.startAngles = startAngles;
		this.deltaAngle = deltaAngle;
		this.stemAngle  = stemAngle;
		this.positionProviders = new MutablePlanePositionProvider[startAngles.length];
		// One arc per start angle; the loop must have a unit at every index, because
		// createArcPlanePositionProvider reads that unit's sequence range.
		for (int i = 0; i < startAngles.length; i++) {
			positionProviders[i] = new MutablePlanePositionProvider(
				createArcPlanePositionProvider(i, center, radius, startAngles[i], deltaAngle)
			);
		}
	}

	/** This does not re-transform the loop. */
	private ArcPlanePositionProvider createArcPlanePositionProvider(int unitIndex, Point2D center, double radius, double startAngle, double deltaAngle) {
		// The residue range comes from the loop unit, so the arc covers exactly that unit's
		// symbols.
		final ArcPlanePositionProvider result = new ArcPlanePositionProvider(
			loop.getUnit(unitIndex).getSequencePositionStart(),
			false,
			loop.getUnit(unitIndex).getSequencePositionEnd(),
			false,
			center,
			radius,
			startAngle,
			deltaAngle
		);
		setTransformsOnPositionProvider(result);
		return result;
	}

	/** This does not re-transform the loop. */
	private LinePlanePositionProvider createLinePlanePositionProvider(int unitIndex, Point2D origin, double angle, double delta) {
		// The per-residue step vector has length delta in the direction angle, split into its x
		// and y parts.
		final LinePlanePositionProvider result = new LinePlanePositionProvider(
			loop.getUnit(unitIndex).getSequencePositionStart(),
			false,
			loop.getUnit(unitIndex).getSequencePositionEnd(),
			false,
			origin.getX(),
			origin.getY(),
			delta*Math.cos(angle),
			delta*Math.sin(angle),
			1.0
		);
		setTransformsOnPositionProvider(result);
		return result;
	}

	/** Implementation of API method. */
	@Override
	public RnaSecondaryStructureElement getElement() {
		return loop;
	}

	/** Implementation of API method. */
	@Override
	public boolean isInside(double x, double y) {
		// Maps the given point back into layout space and tests it against the loop circle; a
		// point exactly on the rim counts as outside.
		final Point2D p = inverseTransform(new Point2D.Double(x,y));
		return center.distance(p) < radius;
	}

	/** Implementation of API method. */
	@Override
	public PlanePositionProvider getPlanePositionProvider(int unitIndex) {
		// Goes through getLocalProvider, so the units bordering a pending rotation are refreshed
		// before they are returned.
		return getLocalProvider(unitIndex);
	}

	/** Implementation of API method. */
	@Override
	public double getAngleOfOutsideNormalAtSymbolPosition(int unitIndex, int sequenceIndex) {
		final double localRadius = getLocalRadius(unitIndex);
		final double localAngle  = getLocalAngle(unitIndex);
		final double localDelta  = getLocalDelta(unitIndex);
		// A straight unit has one normal for all its symbols, its direction minus a quarter turn,
		// and sequenceIndex is ignored.
		if (localRadius == Double.POSITIVE_INFINITY) {
			return transform(localAngle-PI_HALF);
		}
		// On an arc, symbol sequenceIndex sits 1+sequenceIndex steps of localDelta past the arc
		// start; e.g. start 1.0, delta 0.2 and index 2 give 1.6 before the transform.
		return transform(localAngle+localDelta*(1+sequenceIndex));
	}

	private double getStartAngle(int unitIndex) {
		// During a pending rotation the unit after the rotated stem starts theta further on; every
		// other unit keeps its stored angle.
		if (unitIndex == unitIndexSucc) {
			return startAngles[unitIndex] + rotationSuperPosedOnChild.getTheta();
		}
		else {
			return startAngles[unitIndex];
		}
	}

	/**
	 * An infinite radius marks a unit that is currently drawn as a straight line.
	 */
	private double getLocalRadius(int unitIndex) {
		final PlanePositionProvider provider = getLocalProvider(unitIndex).getChild();
		if (provider instanceof ArcPlanePositionProvider) {
			return ((ArcPlanePositionProvider)provider).getRadius();
		}
		else {
			return Double.POSITIVE_INFINITY;
		}
	}

	private double getLocalDelta(int unitIndex) {
		final PlanePositionProvider provider = getLocalProvider(unitIndex).getChild();
		if (provider instanceof ArcPlanePositionProvider) {
			return ((ArcPlanePositionProvider)provider).getDeltaAngle();
		}
		else {
			return ((LinePlanePositionProvider)provider).getPositionDistance();
		}
	}

	private double getLocalAngle(int unitIndex) {
		final PlanePositionProvider provider = getLocalProvider(unitIndex).getChild();
		if (provider instanceof ArcPlanePositionProvider) {
			return ((ArcPlanePositionProvider)provider).getStartAngle();
		}
		else {
			return ((LinePlanePositionProvider)provider).getAngle();
		}
	}

	private MutablePlanePositionProvider getLocalProvider(int unitIndex) {
		// Both indices are -1 when no rotation is pending, so the refresh runs only during one and
		// rebuilds both bordering units on every call.
		if (unitIndex == unitIndexPred || unitIndex == unitIndexSucc) {
			updateDistortedArcInfos();
		}
		return positionProviders[unitIndex];
	}
	/** Implementation of API method. */
	@Override
	public Point2D getCenter(boolean applyViewTransform) {
		// The center is cloned so that transforming the result leaves the stored center untouched.
		final Point2D result = (Point2D) center.clone();
		transform(result, applyViewTransform);
		return result;
	}

	/** Implementation of API method. */
	@Override
	public double getScalableRadius() {
		return radius;
	}

	/** Implementation of API method. */
	@Override
	public void updateAfterLayoutInfoSetOnAdjacentElements() {
		// Unit 0 starts half a stem width past the reverse of the parent stem's angle; e.g. a
		// parent angle of π/2 and a stemAngle of 0.4 give -π/2+0.2, about -1.371.
		final double newStartAngle0 = ((RnaSecondaryStructureStemDrawingInfo)loop.getParent().getDrawingInfo()).getAngle() - Math.PI + stemAngle/2;
		updateStartAngle(0, newStartAngle0);
		// Unit i starts half a stem width past child stem i-1, which matches getAngleOfStem
		// subtracting that same half width.
		for (int i = 1; i < startAngles.length; i++) {
			final RnaSecondaryStructureStemElement stem = (RnaSecondaryStructureStemElement) loop.getChildren().get(i-1);
			updateStartAngle(i, ((RnaSecondaryStructureStemDrawingInfo)stem.getDrawingInfo()).getAngle() + stemAngle/2);
		}
		// Superposing and committing a rotation about the center on every unit in turn rebuilds
		// each unit's geometry through DistortedArcInfo.
		final BoundedRotation rotation = new BoundedRotation(getCenter(false));
		for (int i = 0; i < startAngles.length; i++) {
			rotationSuperPosedOnChild(rotation, i);
			rotationCommittedOnChild();
		}
	}

	private void updateStartAngle(int unitIndex, double newStartAngle) {
		// The difference is taken against the transformed old angle but added to the untransformed
		// stored one. The loops only bound it to [-2π, 2π]; e.g. new 7.0 and old 0.2 give 6.8,
		// which becomes about 0.517.
		final double oldTransformedStartAngle = transform(startAngles[unitIndex]);
		double angleDiff = newStartAngle-oldTransformedStartAngle;
		while (angleDiff < -TWO_PI) { angleDiff += TWO_PI;}
		while (angleDiff >  TWO_PI) { angleDiff -= TWO_PI;}
		startAngles[unitIndex] += angleDiff;
		positionProviders[unitIndex].setChild(
			createArcPlanePositionProvider(unitIndex, center, radius, startAngles[unitIndex], deltaAngle)
		);
	}

	/**
	 * The next five fields hold a pending rotation: the unit after the rotated stem, the unit
	 * before it, the rotation and the two helpers. They are -1 or null when no rotation is
	 * pending.
	 */
	private transient int unitIndexSucc = -1;
	private transient int unitIndexPred = -1;
	private transient BoundedRotation rotationSuperPosedOnChild = null;
	private transient DistortedArcInfo infoPred = null;
	private transient DistortedArcInfo infoSucc = null;

	/** Implementation of API method. */
	@Override
	public double getAngleOfStem(RnaSecondaryStructureElement child) {
		// Unit 0 borders the parent stem, and child k borders unit k+1.
		final int unitIndex = (child == loop.getParent() ? 0 : RnaSecondaryStructureElementTools.getIndexOfChild(child)+1);
		return transform(startAngles[unitIndex] - stemAngle/2);
	}

	private void rotationSuperPosedOnChild(BoundedRotation rotation, int unitIndex) {
		// A loop without child stems has no bordering arcs to distort, so the rotation goes to the
		// loop element itself.
		if (loop.getChildren().isEmpty()) {
			superPoseRotation(rotation);
		}
		else {
			unitIndexSucc = unitIndex;
			// The previous unit wraps around; e.g. with 3 units, unitIndex 0 gives pred 2.
			unitIndexPred = (unitIndexSucc-1+startAngles.length) % startAngles.length;
			rotationSuperPosedOnChild = rotation;
			infoPred = new DistortedArcInfo(unitIndexPred);
			infoSucc = new DistortedArcInfo(unitIndexSucc);
		}
	}
	/** Implementation of API method. */
	@Override 
	public void rotationSuperPosedOnChild(BoundedRotation rotation, RnaSecondaryStructureElement child) {
		rotationSuperPosedOnChild(rotation, child == loop.getParent() ? 0 : RnaSecondaryStructureElementTools.getIndexOfChild(child) + 1);
	}

	/** Implementation of API method. */
	@Override
	public void rotationCommittedOnChild() {
		if (loop.getChildren().isEmpty()) {
			commitSuperPosedRotation();
		}
		else {
			// The arcs are refreshed once more before the rotated start angle is written back.
			// Clearing the state afterwards stops getStartAngle from adding theta a second time.
			updateDistortedArcInfos();
			infoPred.commit();
			infoSucc.commit();
			startAngles[unitIndexSucc] = getStartAngle(unitIndexSucc);
			unitIndexSucc = -1;
			unitIndexPred = -1;
			rotationSuperPosedOnChild = null;
			infoPred = null;
			infoSucc = null;
		}
	}

	private void updateDistortedArcInfos() {
		infoPred.update();
		infoSucc.update();
	}

	/** Implementation of API method. */
	@Override
	public AngleBounds getDistortInterval(int unitIndex) {
		// A single unit has no neighbours to collide with.
		if (startAngles.length==1) {
			return AngleBounds.UNBOUNDED;
		}
		// Neighbour start angles are shifted by a full turn when the index wraps past either end
		// of the array.
		double beforeAngle = (0 <= unitIndex-1 ?  
			startAngles[unitIndex - 1] : startAngles[startAngles.length-1] - TWO_PI
		);
		double afterAngle = (unitIndex+1 < startAngles.length ? startAngles[unitIndex + 1] : startAngles[0] + TWO_PI);
		// Normalises the pair so afterAngle is not before beforeAngle and the two span at most one
		// turn, within EPSILON.
		while (afterAngle < beforeAngle - EPSILON) {
			afterAngle += TWO_PI;
		}
		while (afterAngle - beforeAngle > TWO_PI + EPSILON) {
			beforeAngle += TWO_PI;
		}
		// Each side keeps room for a stem plus one residue step. E.g. for startAngles {0,2,4} and
		// unitIndex 0, before is about -2.283 and after is 2, so the limits are
		// -2.283+stemAngle+deltaAngle and 2-stemAngle-deltaAngle.
		return AngleBounds.createFromBaseAndLimitAngles(startAngles[unitIndex], beforeAngle + stemAngle + deltaAngle, afterAngle - stemAngle - deltaAngle);
	}

	/**
	 * Rebuilds one unit's provider from the current start angles, spanning from the unit's start
	 * to stemAngle before the next unit's start.
	 */
	final private class DistortedArcInfo {
		private final int unitIndex;

		DistortedArcInfo(int unitIndex) {
			this.unitIndex = unitIndex;
		}
		void commit() {}

		void update() {
			// Java's % keeps the sign of its left operand, so these angles may be negative before
			// the ordering loops below.
			double startAngle = SimpleRnaSecondaryStructureLoopDrawingInfo.this.getStartAngle(unitIndex) % TWO_PI;
			double endAngle   = (SimpleRnaSecondaryStructureLoopDrawingInfo.this.getStartAngle((unitIndex+1)%startAngles.length)-SimpleRnaSecondaryStructureLoopDrawingInfo.this.stemAngle) % TWO_PI;
			while (endAngle < startAngle) { endAngle += TWO_PI; } // end must not lie before start
			while (startAngle + TWO_PI < endAngle) { startAngle += TWO_PI; } // keep the span within one turn

			final Point2D startPoint = PlaneLayoutTools.getOffsetPoint(SimpleRnaSecondaryStructureLoopDrawingInfo.this.center, SimpleRnaSecondaryStructureLoopDrawingInfo.this.radius, startAngle, null);
			final Point2D endPoint   = PlaneLayoutTools.getOffsetPoint(SimpleRnaSecondaryStructureLoopDrawingInfo.this.center, SimpleRnaSecondaryStructureLoopDrawingInfo.this.radius, endAngle,   null);
			// size symbols placed between two stem ends leave size+1 unit-length gaps; that is the
			// length the curve must have.
			final int arcLength = ((RnaSecondaryStructureUnit)(SimpleRnaSecondaryStructureLoopDrawingInfo.this.loop.getUnits().get(unitIndex))).getSize()+1;
			final double coordLength = startPoint.distance(endPoint);
			final double midAngle = (startAngle+endAngle)/2;
			// An infinite radius from approximateRadius switches the unit to a straight segment
			// with steps of coordLength/arcLength.
			final double localRadius = PlaneLayoutTools.approximateRadius(arcLength, coordLength);
			if (localRadius == Double.POSITIVE_INFINITY) {
				SimpleRnaSecondaryStructureLoopDrawingInfo.this.positionProviders[unitIndex].setChild(
					SimpleRnaSecondaryStructureLoopDrawingInfo.this.createLinePlanePositionProvider(
						unitIndex, 
						startPoint, 
						Math.atan2(endPoint.getY() - startPoint.getY(), endPoint.getX() - startPoint.getX()), 
						coordLength/arcLength
					)
				);
			}
			else {
				// The arc angle is arc length over radius; e.g. arcLength 6 on radius 2 spans 3
				// radians.
				final double arcAngle = arcLength / localRadius;
				// For an arc of at least half a turn, the vertex is placed toward midAngle only
				// for loops with at most two units or units long relative to the loop radius
				// (arcLength/radius >= 3π/4). Otherwise the arc direction is inverted.
				final boolean forceCenterOutside = arcAngle >= Math.PI && (SimpleRnaSecondaryStructureLoopDrawingInfo.this.startAngles.length <= 2 || arcLength/SimpleRnaSecondaryStructureLoopDrawingInfo.this.radius >= 3*Math.PI/4);
				final boolean invertDirection = arcAngle >= Math.PI && !forceCenterOutside;
				final Point2D localOrigin = PlaneLayoutTools.getIsoscelesVertex(startPoint, endPoint, midAngle-(forceCenterOutside?0:Math.PI), localRadius);
				final double localAngle;
				if (invertDirection) {
					localAngle  = midAngle - (TWO_PI-arcAngle)/2;
				}
				else {
					localAngle  = midAngle - arcAngle/2;
				}
				// The divisor equals arcLength, so localDelta works out to 1/localRadius before
				// any negation.
				double localDelta = arcAngle / (((RnaSecondaryStructureUnit)(SimpleRnaSecondaryStructureLoopDrawingInfo.this.loop.getUnits().get(unitIndex))).getSize()+1);
				if (invertDirection) {
					localDelta = -localDelta;
				}
				SimpleRnaSecondaryStructureLoopDrawingInfo.this.positionProviders[unitIndex].setChild(
					SimpleRnaSecondaryStructureLoopDrawingInfo.this.createArcPlanePositionProvider(unitIndex, localOrigin, localRadius, localAngle, localDelta)
				);
			}
		}
		@Override
		public String toString() {
			return "DistortedArcInfo[" + SimpleRnaSecondaryStructureLoopDrawingInfo.this.loop.getSize() + ", " + unitIndex + ", " +  SimpleRnaSecondaryStructureLoopDrawingInfo.this.positionProviders[unitIndex].getChild() + "]" ; 
		}
	}
}
