/*
 * Checks CoordinateConverter against fixed reference coordinates. It converts WGS84 latitude and
 * longitude into PUWG 2000 for four central meridians and back, into PUWG 1992, into PUWG 1965 for
 * zones 1 to 5 at a given height, and into UTM. It also checks GeodeticCalculator's plane azimuth
 * and distance.
 */
package eu.belnelio.geodesy.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Expected values from cs2cs (PROJ 9.1.1), e.g. echo "52.2297 21.0122" | cs2cs EPSG:4326 EPSG:2178.
 */
public class CoordinateConverterTest {

	private static final double CM = 0.01;
	private final CoordinateConverter converter = new CoordinateConverter();

	@Test
	public void puwg2000EveryZone() {
		// meridian, latitude, longitude, X, Y
		double[][] cases = { { 15, 51.9356, 15.5062, 5755855.8205, 5534811.8874 },
				{ 18, 52.4064, 16.9252, 5808660.4887, 6426861.8973 },
				{ 21, 52.2297, 21.0122, 5788456.4865, 7500833.5124 },
				{ 24, 53.1325, 23.1688, 5889235.3162, 8444371.3563 } };
		// Each row's meridian is the zone argument; the expected Y starts with the meridian over
		// three, e.g. 21 gives 7500833.5124.
		for (double[] c : cases) {
			assertArrayEquals(new double[] { c[3], c[4] },
					converter.wgs84ToPuwg2000(c[1], c[2], (int) c[0]), CM);
		}
	}

	@Test
	public void puwg2000ToWgs84ReturnsLongitudeLatitude() {
		// The inverse takes X, Y and meridian but returns longitude before latitude, undoing the
		// zone-21 case within 1e-8 degrees.
		assertArrayEquals(new double[] { 21.0122, 52.2297 },
				converter.puwg2000ToWgs84(5788456.4865, 7500833.5124, 21), 1e-8);
	}

	@Test
	public void puwg1992() {
		assertArrayEquals(new double[] { 486757.2095, 637382.2044 },
				converter.wgs84ToPuwg1992(52.2297, 21.0122), CM);
	}

	@Test
	public void puwg1965EveryZone() {
		// latitude, longitude, X, Y at an ellipsoidal height of 300 m, zones 1-5
		double[][] cases = { { 50.8661, 20.6286, 5493945.5434, 4605117.0098 },
				{ 52.2297, 21.0122, 5720222.6183, 4569609.9856 },
				{ 53.1235, 18.0084, 5948337.5593, 3568061.8980 },
				{ 51.1079, 17.0385, 5564484.4271, 3728772.7265 },
				{ 50.2649, 19.0238, 870353.3805, 241792.1226 } };
		for (int zone = 1; zone <= 5; zone++) {
			// Row zone - 1 holds that zone's point, so rows must stay in zone order.
			double[] c = cases[zone - 1];
			assertArrayEquals(new double[] { c[2], c[3] },
					converter.wgs84ToPuwg1965(c[0], c[1], 300, zone), CM);
		}
	}

	@Test
	public void utmEveryZone() {
		// latitude, longitude, northing, easting, zone
		double[][] cases = { { 51.9356, 15.5062, 5753996.5360, 534800.6423, 33 },
				{ 52.2297, 21.0122, 5786586.6712, 500833.2431, 34 },
				{ 50.81, 24.1, 5632705.3932, 295695.7130, 35 } };
		for (double[] c : cases) {
			String[] utm = converter.wgs84ToUtm(c[0], c[1]);
			assertEquals(c[2], Double.parseDouble(utm[0]), CM);
			assertEquals(c[3], Double.parseDouble(utm[1]), CM);
			// The third and fourth strings together must read "U" plus the zone number, e.g. "U34"
			// for longitude 21.0122.
			assertEquals("U" + (int) c[4], utm[2] + utm[3]);
		}
	}

	@Test
	public void azimuthQuadrantsAndDistance() {
		GeodeticCalculator calc = new GeodeticCalculator();
		// X north, Y east
		assertEquals(45, calc.azimuth(0, 0, 10, 10), 1e-9);
		assertEquals(135, calc.azimuth(0, 0, -10, 10), 1e-9);
		assertEquals(225, calc.azimuth(0, 0, -10, -10), 1e-9);
		assertEquals(315, calc.azimuth(0, 0, 10, -10), 1e-9);
		// Offsets 3 and 4 give the plane distance 5.
		assertEquals(5, calc.distance(1, 2, 4, 6), 1e-9);
	}
}
