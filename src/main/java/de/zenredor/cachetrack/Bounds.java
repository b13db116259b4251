package de.zenredor.cachetrack;

/**
 * Rectangular boundary in latitude and longitude
 */
public final class Bounds
{
	/**
	 * These fields are package-private and have no setters; the constructor takes its values in
	 * left, top, right, bottom order.
	 */
	double right;
	double bottom;
	double left;
	double top;

	/**
	 * Constructor for Bounds
	 * 
	 * @param aLeft Left corner of boundary in longitude scale
	 * @param aTop Top corner of boundary in latitude scale
	 * @param aRight Right corner of boundary in longitude scale
	 * @param aBottom Bottom corner of boundary in latitude scale
	 */
	public Bounds( double aLeft, double aTop, double aRight, double aBottom )
	{
		// The order of the values is not checked, so left may be greater than right.
		this.left = aLeft;
		this.right = aRight;
		this.top = aTop;
		this.bottom = aBottom;
	}

	/**
	 * Get the right part of the boundary
	 * @return the right
	 */
	public final double getRight()
	{
		return right;
	}

	/**
	 * Get the bottom part of the boundary
	 * @return the bottom
	 */
	public final double getBottom()
	{
		return bottom;
	}

	/**
	 * Get the left part of the boundary
	 * @return the left
	 */
	public final double getLeft()
	{
		return left;
	}

	/**
	 * Get the top of the boundary
	 * @return the top
	 */
	public final double getTop()
	{
		return top;
	}

	/**
	 * Debug string for bounds
	 * 
	 * @see java.lang.Object#toString()
	 */
	public final String toString()
	{
		return "Bounds(" + left + "," + top + "," + right + "," + bottom + ")";
	}
}
