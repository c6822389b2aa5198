package eu.belnelio.geodesy.conversion;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.HashMap;

/**
 * WGS84 to the Polish plane systems and UTM, with proj4j doing the projection maths. Plane results
 * are {X, Y}: X is the northing, Y the easting with the zone's false easting.
 */
public class CoordinateConverter {

	private static final String WGS84 = "+proj=longlat +datum=WGS84 +no_defs";
	private static final String PUWG1992 = "+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000"
			+ " +y_0=-5300000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
	// Pulkovo 1942(58) to WGS 84 (1), the shift cs2cs uses for EPSG 3120 and 2172-2175
	private static final String KRASSOWSKI = " +ellps=krass"
			+ " +towgs84=33.4,-146.6,-76.3,-0.359,-0.053,0.844,-0.84 +units=m +no_defs";
	// PUWG 1965 zones 1-5
	private static final String[] PUWG1965 = {
			"+proj=sterea +lat_0=50.625 +lon_0=21.0833333333333 +k=0.9998 +x_0=4637000 +y_0=5467000",
			"+proj=sterea +lat_0=53.0019444444444 +lon_0=21.5027777777778 +k=0.9998 +x_0=4603000 +y_0=5806000",
			"+proj=sterea +lat_0=53.5833333333333 +lon_0=17.0083333333333 +k=0.9998 +x_0=3501000 +y_0=5999000",
			"+proj=sterea +lat_0=51.6708333333333 +lon_0=16.6722222222222 +k=0.9998 +x_0=3703000 +y_0=5627000",
			"+proj=tmerc +lat_0=0 +lon_0=18.9583333333333 +k=0.999983 +x_0=237000 +y_0=-4700000" };
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	private final CRSFactory crsFactory = new CRSFactory();
	private final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
	// transforms already created, by PROJ string, from and to WGS84
	private final HashMap<String, CoordinateTransform> forward = new HashMap<String, CoordinateTransform>();
	private final HashMap<String, CoordinateTransform> inverse = new HashMap<String, CoordinateTransform>();

	private ProjCoordinate transform(String params, boolean toWgs84, double x, double y, double z) {
		HashMap<String, CoordinateTransform> cache = toWgs84 ? inverse : forward;
		CoordinateTransform t = cache.get(params);
		if (t == null) {
			if (toWgs84) {
				t = transformFactory.createTransform(crsFactory.createFromParameters(null, params),
						crsFactory.createFromParameters("WGS84", WGS84));
			} else {
				t = transformFactory.createTransform(crsFactory.createFromParameters("WGS84", WGS84),
						crsFactory.createFromParameters(null, params));
			}
			cache.put(params, t);
		}
		return t.transform(new ProjCoordinate(x, y, z), new ProjCoordinate());
	}

	private static String puwg2000(int meridian) {
		return "+proj=tmerc +lat_0=0 +lon_0=" + meridian + " +k=0.999923 +x_0="
				+ (meridian / 3 * 1000000 + 500000)
				+ " +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
	}

	/**
	 * meridian 15, 18, 21 or 24 for zones 5-8; returns {X, Y}.
	 */
	public double[] wgs84ToPuwg2000(double lat, double lon, int meridian) {
		ProjCoordinate p = transform(puwg2000(meridian), false, lon, lat, 0);
		return new double[] { p.y, p.x };
	}

	/**
	 * Returns {longitude, latitude}.
	 */
	public double[] puwg2000ToWgs84(double x, double y, int meridian) {
		ProjCoordinate p = transform(puwg2000(meridian), true, y, x, 0);
		return new double[] { p.x, p.y };
	}

	public double[] wgs84ToPuwg1992(double lat, double lon) {
		ProjCoordinate p = transform(PUWG1992, false, lon, lat, 0);
		return new double[] { p.y, p.x };
	}

	/**
	 * zone 1-5; the ellipsoidal height enters the datum shift.
	 */
	public double[] wgs84ToPuwg1965(double lat, double lon, double height, int zone) {
		ProjCoordinate p = transform(PUWG1965[zone - 1] + KRASSOWSKI, false, lon, lat, height);
		return new double[] { p.y, p.x };
	}

	/**
	 * Returns {northing, easting, latitude band, zone number}, the plane values in the order X, Y.
	 */
	public String[] wgs84ToUtm(double lat, double lon) {
		int zone = (int) Math.floor((lon + 180) / 6) % 60 + 1;
		ProjCoordinate p = transform("+proj=utm +zone=" + zone
				+ " +datum=WGS84 +units=m +no_defs", false, lon, lat, 0);
		String band = String.valueOf(BANDS.charAt((int) Math.floor((lat + 80) / 8)));
		return new String[] { String.valueOf(p.y), String.valueOf(p.x), band,
				String.valueOf(zone) };
	}
}
