/*
 * Supplies only a pattern to StandbyCanvas, which lights the even entries and darkens the odd
 * ones.
 */
package velridex;

/**
 * SOS in Morse code: three short, three long and three short flashes, then a pause, repeated. A
 * short flash is one unit, a long one three; the gaps are one unit within a letter, three
 * between letters and seven before the signal repeats.
 */
public class SosCanvas extends StandbyCanvas {

    /**
     * One round is 8 + 14 + 12 = 34 units, so 6800 ms at 200 ms a unit.
     */
    static final int UNIT = 200;

    public SosCanvas() {
        pattern = new int[] {
            UNIT, UNIT, UNIT, UNIT, UNIT, 3 * UNIT,
            3 * UNIT, UNIT, 3 * UNIT, UNIT, 3 * UNIT, 3 * UNIT,
            UNIT, UNIT, UNIT, UNIT, UNIT, 7 * UNIT};
    }
}
