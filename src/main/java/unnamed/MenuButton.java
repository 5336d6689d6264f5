package unnamed;

import android.view.View;

/**
 * A labelled action button. kind and style are passed through to the UI unchanged.
 */
public class MenuButton
{
    private View view;

    public MenuButton(String s, int i, int j)
    {
        this(s, null, i, j);
    }

    public MenuButton(String s1, String s2, int i, int j)
    {
        label = s1;
        hint = s2;
        kind = i;
        style = j;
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
