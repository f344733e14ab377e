package com.telrinia.utils.geo.maxmind.zipcode.geometry;

/**
 * This class represents a single point in a k-dimensional space.
 *
 */
public class Point
{
    /**
     * The array length is the dimension, fixed at construction.
     */
    private double[] _coords;

    /**
     * Convenience constructor for 2D creation.
     *
     * @param x The x-coordinate of the new Point.
     * @param y The y-coordinate of the new Point.
     */
    public Point(double x, double y)
    {
        // ZipCodeFinder passes latitude as x and longitude as y.
        this._coords = new double[2];
        this._coords[0] = x;
        this._coords[1] = y;
    }

    /**
     * Converts the object to a human-readable string for debugging.
     *
     * @return A string representation of the object.
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append("<Point: (");

        for (int i = 0; i < this._coords.length - 1; i++)
        {
            result.append(this._coords[i]);
            result.append(",");
        }

        result.append(this._coords[this._coords.length-1]);
        result.append(")>");

        return result.toString();
    }

    /**
     * The copy constructor for a point.  Creates a new copy of the coordinate
     * values for the new object.
     *
     * @param other The object to be copied.
     */
    public Point(Point other)
    {
        // Deep copy. KDTree and KDTreeNode change copies with setValue and rely on the source
        // staying unchanged.
        int dim = other._coords.length;

        this._coords = new double[dim];

        for (int index = 0; index < dim; index++)
        {
            this._coords[index] = other._coords[index];
        }
    }

    /**
     * Gets the value in a particular dimension.
     *
     * @param dimension The dimension to get the value in.
     * @return the value of the particular dimension.
     */
    public double getValue(int dimension)
    {
        // No range check; an index outside 0..dimension-1 throws ArrayIndexOutOfBoundsException.
        return this._coords[dimension];
    }

    /**
     * Sets the value in a particular dimension.
     *
     * @param dimension The dimension to set the value in.
     * @param value The value to set.
     */
    public void setValue(int dimension, double value)
    {
        this._coords[dimension] = value;
    }

    /**
     * Returns the number of dimensions this point has.
     *
     * @return the number of dimensions in the point's k-space.
     */
    public int getDimension()
    {
        return this._coords.length;
    }

    /**
     * Computes the distance between this point and another point.  The point are in the same k-space.
     *
     * @param otherPoint The other point to compare against.
     * @return The distance to the other point.
     */
    public double distanceTo(Point otherPoint)
    {
        double sum = 0.0;

        // Iterates this point's dimensions, so otherPoint must have at least as many. For example,
        // (5,6) to (8,4) is sqrt(9+4), about 3.606.
        for (int i = 0; i < this._coords.length; i++)
        {
            sum += Math.pow(this._coords[i] - otherPoint.getValue(i), 2.0);
        }

        return Math.sqrt(sum);
    }

    /**
     * Returns whether this point is contained in the described circle.
     *
     * @param center The center of the circle.
     * @param radius The radius of the circle.
     * @return true if the point is in the sphere, false otherwise.
     */
    public boolean isInSphere(Point center, double radius)
    {
        // Inclusive, so a point exactly on the boundary counts as inside.
        return (this.distanceTo(center) <= radius);
    }

    /**
     * Returns whether a sphere intersects a rectangular box defined by the
     * min and max points of the box.
     * <p>The algorithm performed is probably not the most efficient, but
     * performance isn't critical at the moment.</p>
     *
     * @param radius Radius of the sphere.
     * @param minPoint Minimum vertex of the Rectangle.
     * @param maxPoint Maximum vertex of the Rectangle.
     * @return <code>true</code> if the sphere intersects the Rectangle.
     */
    public boolean sphereIntersectsRectangle(double radius, Point minPoint,
                                             Point maxPoint)
    {
        // Accumulates the squared gap between this point and the box. A dimension where the point
        // lies within the box adds nothing.
        double sum = 0.0;

        for (int i = 1; i < this._coords.length; i++)
        {
            if (this._coords[i] < minPoint.getValue(i))
            {
                sum += Math.pow(minPoint.getValue(i) - this._coords[i], 2.0);
            }
            else if (this._coords[i] > maxPoint.getValue(i))
            {
                sum += Math.pow(this._coords[i] - maxPoint.getValue(i), 2.0);
            }
        }

        // Squared values are compared, avoiding a square root. Touching counts as intersecting.
        return (sum <= Math.pow(radius, 2.0));
    }
}
