/*
 * Plain holder for one surveyed point; every setter stores its value as given, with no check or
 * conversion, and nothing here links the plane X/Y to the WGS84 latitude and longitude.
 */
package eu.belnelio.model;

/**
 * A surveyed point: name, plane X/Y and height H, its WGS84 position and the distance used for
 * sorting.
 */
public class GeoPoint {

	private String name;
	private double x;
	private double y;
	private double h;
	private double latitude;
	private double longitude;
	/**
	 * Nothing in this class computes the distance; it stays 0 until a caller sets it.
	 */
	private double distance;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
