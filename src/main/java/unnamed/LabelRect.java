/*
 * Holds a rectangle's four edges as shorts and a text label.
 */
package unnamed;

class LabelRect {
    short left;
    short top;
    short right;
    short bottom;
    String label;

    LabelRect() {
    }
}
