/**
 * A plain mutable record of one tank: map and minimap position, barrel end, colour as separate
 * red, green and blue parts, power, angle and a destroyed flag, all zero when new. Copy fills an
 * existing instance from another.
 */
public class Tank {
	public int x;
	public int y;
	public int minimapx;
	public int barrelx;
	public int barrely;
	public int clr;
	public int clg;
	public int clb;
	public int power;
	public int angle;
	public int destroyed;
	
	public Tank() {
		x = 0;
		y = 0;
		minimapx = 0;
		barrelx = 0;
		barrely = 0;
		clr = 0;
		clg = 0;
		clb = 0;
		power = 0;
		angle = 0;
		destroyed = 0;
	}
	
	/**
	 * Overwrites every field of this object from source and returns this rather than a new
	 * instance; null source throws.
	 */
	public Tank Copy(Tank source) {
		x = source.x;
		y = source.y;
		minimapx = source.minimapx;
		barrelx = source.barrelx;
		barrely = source.barrely;
		clr = source.clr;
		clg = source.clg;
		clb = source.clb;
		power = source.power;
		angle = source.angle;
		destroyed = source.destroyed;
		// Because this is returned, new Tank().Copy(t) makes a separate Tank with t's values.
		return this;
	}
}
