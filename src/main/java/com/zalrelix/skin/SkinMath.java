package com.zalrelix.skin;

/**
 * Geometry used by skin regions.
 */
public class SkinMath
{
	/**
	 * Returns the arc that starts at (xStart,yStart) around the centre (xCenter,yCenter) and ends
	 * on the ray towards (xEnd,yEnd), as {centreX, centreY, radius, startAngle, endAngle} with
	 * endAngle greater than startAngle; null when the start lies on the centre.
	 */
	public static double[] calculate3PointArc(double xStart, double yStart, double xCenter, double yCenter, double xEnd, double yEnd)
	{
		double radius = Math.hypot(xStart - xCenter, yStart - yCenter);

		if (radius == 0.0)
			return null;

		double startAngle = Math.atan2(yStart - yCenter, xStart - xCenter);
		double endAngle = Math.atan2(yEnd - yCenter, xEnd - xCenter);

		if (endAngle <= startAngle)
			endAngle += Math.PI * 2.0;

		return new double[] {xCenter, yCenter, radius, startAngle, endAngle};
	}
}
