package eu.belnelio.geodesy.conversion;

/**
 * Distance and azimuth on the plane, X north and Y east.
 */
public class GeodeticCalculator {

	public double distance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * Degrees 0-360 clockwise from north, from point 1 to point 2.
	 */
	public double azimuth(double x1, double y1, double x2, double y2) {
		double a = Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
		return a < 0 ? a + 360 : a;
	}
}
