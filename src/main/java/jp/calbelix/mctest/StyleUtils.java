/*
 * Darkens an ARGB color by scaling each RGB channel to 90%, truncated, with alpha forced to
 * opaque.
 */
package jp.calbelix.mctest;

class StyleUtils {

    public static int getDarker(int color) {
        int r = (int) (((color & 0x00FF0000) >> 16) * 0.9);
        int g = (int) (((color & 0x0000FF00) >> 8) * 0.9);
        int b = (int) (((color & 0x000000FF)) * 0.9);
        // Example: 0xFF6496C8 has channels 100, 150 and 200, which become 90, 135 and 180, giving
        // 0xFF5A87B4.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

}
