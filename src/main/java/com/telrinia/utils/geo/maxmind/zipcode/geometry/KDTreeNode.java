package com.telrinia.utils.geo.maxmind.zipcode.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A node is either a leaf holding _point or an interior node with two children split at _split on
 * dimension _dim. _minPoint and _maxPoint bound every point below it.
 */
class KDTreeNode {
	private Point _minPoint;
	private Point _maxPoint;

	private Point _point;
	private KDTreeNode _lowChild = null;
	private KDTreeNode _highChild = null;
	private double _split;
	private int _dim;

	private class SplitList {
		List<Point> highList;
		List<Point> lowList;
	}

	/**
	 * Creates a new node contain the given box.
	 * 
	 * @param minPoint
	 *            the minimum corner of the rectangle
	 * @param maxPoint
	 *            the maximum corner of the rectangle
	 */
	KDTreeNode(Point minPoint, Point maxPoint) {
		this._minPoint = minPoint;
		this._maxPoint = maxPoint;
	}

	/**
	 * Initializies the node, expanding the current node into a tree with all
	 * the described points being included.
	 * 
	 * @param pointList
	 *            set of points to include in tree
	 * @param dim
	 *            the first dimension to check for splits
	 */
	void initialize(List pointList, int dim) {
		// Also sets _dim as a side effect, which chooseSplit, splitList and the corner methods
		// rely on.
		double[] sortedVals = this.chooseSplitDimension(pointList, dim, 0);

		if (sortedVals == null) {
			// Reached with a single point or when all points coincide in every dimension. Only the
			// first is kept, so duplicate coordinates keep the first point's tag.
			this._point = (Point) pointList.get(0);
		} else {
			// The split is always above the smallest value and at most the largest, so both
			// children get at least one point and the recursion ends.
			this._split = this.chooseSplit(sortedVals);
			SplitList sl = this.splitList(pointList);
			Point lowMaxPoint = this.computeLowMaxPoint();
			Point highMinPoint = this.computeHighMinPoint();
			int nextDim = nextDimension(this._dim);

			// Children share the parent's corner objects; only the new inner corners are copies.
			this._lowChild = new KDTreeNode(_minPoint, lowMaxPoint);
			this._lowChild.initialize(sl.lowList, nextDim);

			this._highChild = new KDTreeNode(highMinPoint, _maxPoint);
			this._highChild.initialize(sl.highList, nextDim);
		}
	}

	/**
	 * Looks up the point in the tree and returns the point that best matches
	 * this one.
	 * 
	 * @param inPoint
	 *            POint to lookup in the tree
	 * @return closest match in tree to this point
	 */
	KDTree.NeighborResult lookup(Point inPoint) {
		KDTree.NeighborResult result = null;

		if (this.isInterior()) {
			// Ties go to the high side, matching splitList.
			if (inPoint.getValue(this._dim) >= this._split) {
				result = this._highChild.lookup(inPoint);

				// The low side is searched only if the current best distance reaches across the
				// split plane.
				if ((inPoint.getValue(this._dim) - result.distance) < this._split) {
					result = this._lowChild.improve(inPoint, result);
				}
			} else {
				result = this._lowChild.lookup(inPoint);

				if ((inPoint.getValue(this._dim) + result.distance) >= this._split) {
					result = this._highChild.improve(inPoint, result);
				}
			}
		} else {
			result = new KDTree.NeighborResult(this._point, this._point
					.distanceTo(inPoint));
		}

		return result;
	}

	/**
	 * Looks at child nodes to see if they are closer than the passed in result.
	 * 
	 * @param inPoint
	 *            POint to lookup in the tree
	 * @param bestResult
	 *            Current best guess
	 * @return closest match in tree to this point
	 */
	private KDTree.NeighborResult improve(Point inPoint,
			KDTree.NeighborResult bestResult) {
		KDTree.NeighborResult newResult = null;

		if (this.isInterior()) {
			newResult = bestResult;

			// Skips a subtree whose box lies farther away than the current best distance.
			if (this._lowChild.intersectsSphere(inPoint, newResult.distance)) {
				newResult = this._lowChild.improve(inPoint, newResult);
			}

			if (this._highChild.intersectsSphere(inPoint, newResult.distance)) {
				newResult = this._highChild.improve(inPoint, newResult);
			}
		} else {
			double newDistance = this._point.distanceTo(inPoint);

			// Strict comparison, so on equal distance the earlier result is kept.
			if (newDistance < bestResult.distance) {
				newResult = new KDTree.NeighborResult(this._point, newDistance);
			} else {
				newResult = bestResult;
			}
		}

		return newResult;

	}

	/**
	 * Chooses which dimension should generate a split. If no legal splits can
	 * be generated, then null is returned.
	 * 
	 * @param pointList
	 *            group of points to split
	 * @param dim
	 *            dimension to try first
	 * @return sorted array of values for the chosen dimension if a dimension
	 *         was found, null otherwise.
	 */
	private double[] chooseSplitDimension(List pointList, int dim, int attempt) {
		double[] sortedVals = null;

		// attempt counts dimensions already tried, so each dimension is tried at most once.
		if ((pointList.size() < 2) || (attempt >= this.getDimension())) {
			/*
			 * There's either not enough points to consider splitting or we've
			 * tried all dimensions already.
			 */
		} else {
			double[] values = new double[pointList.size()];

			for (int i = 0; i < values.length; i++) {
				values[i] = ((Point) pointList.get(i)).getValue(dim);
			}

			Arrays.sort(values);
			// No spread on this dimension, so the next one is tried.
			if (values[0] == values[values.length - 1]) {
				sortedVals = chooseSplitDimension(pointList, this.nextDimension(
						dim), attempt + 1);
			} else {
				this._dim = dim;
				sortedVals = values;
			}
		}

		return sortedVals;
	}

	/**
	 * Finds the best split value based on the points given.
	 * 
	 * @param sVals
	 *            sorted values for the splitting dimension
	 * @return the best value for the split
	 */
	private double chooseSplit(double[] sVals) {
		double midSplit = (this._minPoint.getValue(this._dim) + this._maxPoint
				.getValue(this._dim)) / 2.0;
		double upperLimit = (sVals[sVals.length - 2] + sVals[sVals.length - 1]) / 2.0;
		double lowest = sVals[0];
		double nextLowest = sVals[0];
		int lowIndex = 1;

		// Terminates because the caller guarantees that the first and last sorted values differ.
		while (lowest == nextLowest) {
			nextLowest = sVals[lowIndex];
			lowIndex++;
		}

		double lowerLimit = (lowest + nextLowest) / 2.0;
		// Clamps the box midpoint between lowerLimit and upperLimit. For example, with x values
		// 0,2,5,8,9 and a box from 0 to 9.009, the midpoint 4.5045 lies between 1 and 8.5 and is
		// used. Then 0 and 2 go low, and 5, 8 and 9 go high.
		double result = midSplit;

		if (midSplit <= lowerLimit) {
			result = lowerLimit;
		} else if (midSplit >= upperLimit) {
			result = upperLimit;
		}

		return result;
	}

	private SplitList splitList(List pointList) {
		SplitList result = new SplitList();

		result.lowList = new ArrayList<Point>();
		result.highList = new ArrayList<Point>();

		Iterator pIter = pointList.iterator();

		while (pIter.hasNext() == true) {
			Point pt = (Point) pIter.next();

			if (pt.getValue(this._dim) < this._split) {
				result.lowList.add(pt);
			} else {
				result.highList.add(pt);
			}
		}

		return result;
	}

	private Point computeLowMaxPoint() {
		// Copies the corner so the parent's box is left unchanged.
		Point lowMax = new Point(this._maxPoint);
		lowMax.setValue(this._dim, this._split);

		return lowMax;
	}

	private Point computeHighMinPoint() {
		Point highMin = new Point(this._minPoint);
		highMin.setValue(this._dim, this._split);

		return highMin;
	}

	private final int getDimension() {
		return this._minPoint.getDimension();
	}

	private final int nextDimension(int dim) {
		// Cycles through dimensions, alternating 0 and 1 for 2D points.
		return ((dim + 1) % this.getDimension());
	}

	private final boolean isInterior() {
		return (this._point == null);
	}

	private final boolean intersectsSphere(Point centerPoint, double radius) {
		return centerPoint.sphereIntersectsRectangle(radius, this._minPoint,
				this._maxPoint);
	}

}
