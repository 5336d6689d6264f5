/*
 * Holds the fields of a styled text run, plus tagLength. tagLength measures an inline "[#n]" or
 * "[#nn]" marker at pos and returns its digit count, 1 or 2, or 0 when no marker is there.
 */
package unnamed;

public class TextTag {

    public Slot font;
    public int style;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int flags;
    public String text;

    public static int tagLength(String text, int pos) {
        // At least four characters from pos are needed, the length of "[#n]".
        if (text.length() - pos < 4) {
            return 0;
        }
        if (text.charAt(pos) != '[') {
            return 0;
        }
        if (text.charAt(pos + 1) != '#') {
            return 0;
        }
        if (text.charAt(pos + 3) == ']') {
            char digit = text.charAt(pos + 2);
            // The one-digit form accepts 1-9; "[#0]" falls through to the two-digit check.
            if (digit > '0' && digit <= '9') {
                return 1;
            }
        }
        if (pos + 4 < text.length()) {
            if (text.charAt(pos + 4) == ']') {
                // Two characters that are not digits do not form a tag.
                try {
                    // The two-digit form accepts values up to 36: "[#12]" gives 2, "[#40]" gives
                    // 0.
                    if (Integer.valueOf(text.substring(pos + 2, pos + 4)).intValue() > 36) {
                        return 0;
                    }
                } catch (NumberFormatException e) {
                    return 0;
                }
                return 2;
            }
        }
        return 0;
    }
}
