package com.telrinia.utils.geo.maxmind.zipcode.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A k-dimensional tree implementation.
 *
 *
 */
public class KDTree
{
    /**
     * Relative margin that widens the bounding box by 0.1% outward on each side.
     */
    private static final double EPSILON =.001;
    KDTreeNode _rootNode = null;

    /**
     * This class is returned from a lookup, to return the information about the
     * closest point found, and how far away it was.
     *
     */
    public static class NeighborResult
    {
        public Point point;
        public double distance;

        public NeighborResult(Point p, double d)
        {
            this.point = p;
            this.distance = d;
        }
    }

    /**
     * Create a tree based on the list of data points that are passed in.  The
     * points should all have the same dimensionality.
     *
     * @param points The list of points of data that the internal representation should
     * be built on.
     */
    public KDTree(List points)
    {
        // points must be non-empty and share one dimension. Element 0 sets the dimension for all
        // of them.
        Point[] limitPoints = getBoundingPointsFromList(points);
        this._rootNode = new KDTreeNode(limitPoints[0], limitPoints[1]);

        // Splitting starts on dimension 0.
        this._rootNode.initialize(points, 0);
    }

    /**
     * Lookup a point in the tree.
     *
     * @param inPoint The point to be searched for.
     * @return A NeighborResult object that contains the best match.
     */
    public NeighborResult lookup(Point inPoint)
    {
        return this._rootNode.lookup(inPoint);
    }


    /**
     * Finds the bounding box of a set of points.  Returns the two points that
     * constitute the upper and lower points of the bounding rectangle.
     *
     * @param points database of points to find bounding rectangle for
     * @return an array of two points that represent the lower and upper points
     * of a bounding rectangle for the database
     */
    private static Point[] getBoundingPointsFromList(List points)
    {
        int dimension = ((Point)points.get(0)).getDimension();

        // Copies are made so that widening the box below never changes the caller's points.
        Point minPoint = new Point((Point)points.get(0));
        Point maxPoint = new Point(minPoint);
        Iterator pIter = points.iterator();

        while ((pIter.hasNext() == true))
        {
            Point nextPoint = (Point)pIter.next();

            for (int dim = 0; dim < dimension; dim++)
            {
                double value = nextPoint.getValue(dim);

                if (value > maxPoint.getValue(dim))
                {
                    maxPoint.setValue(dim, value);
                }
                else if (value < minPoint.getValue(dim))
                {
                    minPoint.setValue(dim, value);
                }
            }
        }

        for (int dim = 0; dim < dimension; dim++)
        {
            double maxVal = maxPoint.getValue(dim);
            double minVal = minPoint.getValue(dim);

            // Scales away from zero for either sign, so the box only grows. For example, max 9
            // becomes 9.009, min 1 becomes 0.999 and min -71.349 becomes -71.420349. A bound of
            // exactly 0 stays 0.
            if (maxVal > 0.0)
            {
                maxVal = maxVal * (1.0 + EPSILON);
            }
            else
            {
                maxVal = maxVal * (1 - EPSILON);
            }

            if (minVal > 0.0)
            {
                minVal = minVal * (1 - EPSILON);
            }
            else
            {
                minVal = minVal * (1 + EPSILON);
            }

            maxPoint.setValue(dim, maxVal);
            minPoint.setValue(dim, minVal);
        }

        Point[] result = new Point[2];

        result[0] = minPoint;
        result[1] = maxPoint;

        return result;
    }

    /**
     * Test function.
     * @param args The command line arguments.
     */
    public static void main(String[] args)
    {
        List<Point> testPoints = new ArrayList<Point>();

        testPoints.add(new Point(5.0, 1.0));
        testPoints.add(new Point(8.0, 4.0));
        testPoints.add(new Point(2.0, 6.0));
        testPoints.add(new Point(9.0, 3.0));
        testPoints.add(new Point(0.0, 7.0));

        KDTree kdt = new KDTree(testPoints);
        NeighborResult nr = kdt.lookup(new Point(5.0, 6.0));

        // Expected nearest is (2.0,6.0) at distance 3.0. The next closest is (8.0,4.0) at about
        // 3.606.
        System.out.println("Result: " + nr.point + " at distance " + nr.distance);
    }
}
