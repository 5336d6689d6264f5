/*
 * Holds a button's label, optional hint, kind and style, and can be bound to an Android View.
 */
package unnamed;

import android.view.View;

public class MenuButton
{
    private View view;

    public MenuButton(String labelText, int buttonKind, int buttonStyle)
    {
        // Delegates to the full constructor with a null hint.
        this(labelText, null, buttonKind, buttonStyle);
    }

    public MenuButton(String labelText, String hintText, int buttonKind, int buttonStyle)
    {
        label = labelText;
        hint = hintText;
        kind = buttonKind;
        style = buttonStyle;
    }

    public int getKind()
    {
        return kind;
    }

    protected void attachView(View view)
    {
        this.view = view;
    }

    public String getLabel()
    {
        return label;
    }

    public int getStyle()
    {
        return style;
    }

    private String label;
    private String hint;
    private int kind;
    private int style;
}
