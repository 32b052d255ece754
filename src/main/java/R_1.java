public class R_1 {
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
	
	public R_1() {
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
	 * Overwrites every field of this object from lr_ and returns this rather than a new instance;
	 * null lr_ throws.
	 */
	public R_1 Copy(R_1 lr_) {
		x = lr_.x;
		y = lr_.y;
		minimapx = lr_.minimapx;
		barrelx = lr_.barrelx;
		barrely = lr_.barrely;
		clr = lr_.clr;
		clg = lr_.clg;
		clb = lr_.clb;
		power = lr_.power;
		angle = lr_.angle;
		destroyed = lr_.destroyed;
		return this;
	}
}
