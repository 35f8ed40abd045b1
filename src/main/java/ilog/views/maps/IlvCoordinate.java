/*
 * Mutable 3D point with public x, y and z fields, field-by-field equality and hashing, and a
 * space-separated string form.
 */
package ilog.views.maps;

import java.io.Serializable;

/**
 * This class represents a point in 3D.
 * <p>
 * <i>Warning:</i> IlvCoordinate is not an immutable object.
 * It cannot be safely shared between threads.
 */
public final class IlvCoordinate
    implements Cloneable, Serializable
{
    /**
     * The point X coordinate.
     */
    public double x;

    /**
     * The point Y coordinate.
     */
    public double y;

    /**
     * The point z coordinate.
     */
    public double z;

    /**
     * Creates a new coordinate with zero values.
     */
    public IlvCoordinate() {
	x = 0.0;
	y = 0.0;
	z = 0.0;
    }

    /**
     * Creates a new coordinate with the specified X, and Y values and z = 0.
     * @param x the X coordinate.
     * @param y the Y coordinate.
     */
    public IlvCoordinate(double x, double y) {
	// z is always set to 0, so a point built from two values equals a three-value point with z =
	// 0.
	this.x = x;
	this.y = y;
	this.z = 0.0;
    }

    /**
     * Creates a new coordinate with the specified X, Y and z values.
     * @param x the X coordinate.
     * @param y the Y coordinate.
     * @param z the Z coordinate.
     */
    public IlvCoordinate(double x, double y, double z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }

    /**
     * Creates a new coordinate identical to the specified coordinate.
     * @param point the point to copy.
     */
    public IlvCoordinate(IlvCoordinate point) {
	this.x = point.x;
	this.y = point.y;
	this.z = point.z;
    }

    public Object clone()
    {
	// Built through the copy constructor rather than Object.clone(), so no
	// CloneNotSupportedException can arise.
	return new IlvCoordinate(this);
    }

    /**
     * Tests whether two coordinates instances are equals.
     * The coordinates are considered to be equal if their x, y and z fields are
     * exactly equal.
     * @param other the instance to compare with.
     * @return <code>true</code> if the two instances have the same x, y and z fields.
     */
    public boolean equals(Object other)
    {
	// Fields are compared with ==, so only exact matches count; for example, new IlvCoordinate(1,
	// 2) equals new IlvCoordinate(1, 2, 0).
	if (other instanceof IlvCoordinate)
	    return this.x == ((IlvCoordinate)other).x &&
		this.y == ((IlvCoordinate)other).y &&
		this.z == ((IlvCoordinate)other).z;
	else
	    return false;
    }

    public int hashCode()
    {  
	// Mixes the raw bits of x, of y times 31 and of z times 61 with exclusive-or, then folds the
	// 64-bit result into 32 bits by xoring its high and low halves, as Double.hashCode does.
	long bits = Double.doubleToLongBits(x);
	bits ^= Double.doubleToLongBits(y) * 31;
	bits ^= Double.doubleToLongBits(z) * 61;
	return (((int) bits) ^ ((int) (bits >> 32)));
    }

    /**
     * Returns the coordinate as a string: the x, y and z values
     * separated by single spaces.
     */
    public String toString() {
	// For example, (1, 2.5, 0) gives "1.0 2.5 0.0".
	return  String.valueOf(x) + " " + String.valueOf(y) + " " + String.valueOf(z);
    }

}
