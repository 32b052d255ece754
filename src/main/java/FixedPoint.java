/**
 * Fixed-point maths for ArtilleryCanvas. A fixed-point number is an int with 16 fractional bits,
 * so 1.0 is 65536 and whole numbers up to 32767 fit. Angles are in radians when they go to sin and
 * cos.
 */
public class FixedPoint {

    /**
     * fromInt(3) is 196608, and toInt of that gives 3 back.
     */
    static final int ONE = 65536;
    static final int PI = 205887;

    /** int to fixed */
    public static int fromInt(int i) {
        // Overflows silently past 32767, as the multiplication stays in int.
        return i * ONE;
    }

    /** fixed to int, dropping the fraction (towards zero) */
    public static int toInt(int f) {
        // Integer division truncates, so -1.5 (-98304) gives -1, not -2.
        return f / ONE;
    }

    /** fixed degrees to fixed radians */
    public static int toRadians(int degrees) {
        // toRadians(fromInt(180)) is multiply(180 * 65536, PI) / 180 = PI.
        return multiply(degrees, PI) / 180;
    }

    /** product */
    public static int multiply(int a, int b) {
        // The product goes through long so that it does not overflow before the shift. For
        // example, 2.0 times 0.5 is (131072 * 32768) >> 16 = 65536.
        return (int) (((long) a * b) >> 16);
    }

    /** quotient */
    public static int divide(int a, int b) {
        // 1.0 / 2.0 is (65536 << 16) / 131072 = 32768, which is 0.5. A zero b throws
        // ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    /** sine of fixed radians, to the nearest step, so that sin 90 is exactly 1 */
    public static int sin(int radians) {
        return (int) Math.floor(Math.sin((double) radians / ONE) * ONE + 0.5);
    }

    /** cosine of fixed radians */
    public static int cos(int radians) {
        // The same round-to-nearest as sin, so cos(0) is exactly ONE.
        return (int) Math.floor(Math.cos((double) radians / ONE) * ONE + 0.5);
    }
}
