package com.telrinia.utils.geo.maxmind.zipcode.geometry;

/**
 * This class supports point data that can be tagged with arbitrary extra information.
 *
 */
public class TaggedPoint extends Point
{
    /**
     * Carried unchanged through the tree. ZipCodeFinder stores the five-character zip here and
     * reads it back after a lookup.
     */
    private String _tag;

    /**
     * Standard constructor.
     *
     * @param x Coordinate of the Point being created.
     * @param y Coordinate of the Point being created.
     * @param tag Additional associated with the point.
     */
    public TaggedPoint(double x, double y, String tag)
    {
        super(x, y);

        this._tag = tag;
    }

    /**
     * Gets the tag that is associated with the point.
     *
     * @return The tag.
     */
    public String getTag()
    {
        return this._tag;
    }
}
