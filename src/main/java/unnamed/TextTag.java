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

    /**
     * Returns the extra digit count of a tag of the form "[#d]" (1) or "[#dd]" (2), otherwise 0. A
     * one-digit tag must be 1 to 9, and a two-digit tag must be 36 or less.
     */
    public static int tagLength(String s, int i) {
        if (s.length() - i < 4) {
            return 0;
        }
        if (s.charAt(i) != '[') {
            return 0;
        }
        if (s.charAt(i + 1) != '#') {
            return 0;
        }
        if (s.charAt(i + 3) == ']') {
            char c = s.charAt(i + 2);
            if (c > '0' && c <= '9') {
                return 1;
            }
        }
        if (i + 4 < s.length()) {
            if (s.charAt(i + 4) == ']') {
                // Two characters that are not digits do not form a tag.
                try {
                    if (Integer.valueOf(s.substring(i + 2, i + 4)).intValue() > 36) {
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
