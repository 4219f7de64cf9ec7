/*
 * Stand-in for Nokia's UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves: the
 * constants the game names and drawPixels for 16-bit ARGB 4444 pixels, drawn through the MIDP
 * Graphics with drawRGB. The flip values are bits, so ROTATE_180 is both flips together.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;
    public static final int ROTATE_180 = FLIP_HORIZONTAL | FLIP_VERTICAL;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels read from offset, scanlength apart, at (x, y), mirrored as
     * manipulation asks. Without transparency every pixel is drawn opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // Nokia's DirectGraphics also draws its other pixel formats, such as 565 RGB, but this
        // stub throws for any format except 4444 ARGB.
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Only the two flip bits of manipulation are read here, so Nokia's 90 and 270 degree
            // rotations have no effect.
            int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
            for (int col = 0; col < width; col++) {
                int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int p = pixels[offset + srcRow * scanlength + srcCol];
                int argb = 0;
                // each 4-bit channel n becomes the 8-bit value n * 17
                for (int shift = 0; shift < 16; shift += 4) {
                    argb |= ((p >> shift) & 0xf) * 17 << (shift * 2);
                }
                rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
