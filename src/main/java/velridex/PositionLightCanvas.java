/*
 * Reuses FlashlightCanvas unchanged; the constructor only replaces the white that the superclass
 * set with red.
 */
package velridex;

/**
 * A steady position light: the screen lit red.
 */
public class PositionLightCanvas extends FlashlightCanvas {

    public PositionLightCanvas() {
        lightColor = 0xFF0000;
    }
}
