package eu.belnelio.geoid;

/**
 * A node of the geoid model grid with its undulation N in metres.
 */
public class GeoidNode {

	private double undulation;
	/**
	 * Distance from the asked position, set by the database query.
	 */
	public double distance;

	public GeoidNode(double undulation) {
		this.undulation = undulation;
	}

	public double getUndulation() {
		return undulation;
	}
}
