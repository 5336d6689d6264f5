/*
 * Wraps the shared PopupMenu for picking a PK mode: open shows the two mode names, update polls
 * the menu once per step, and draw delegates to the menu. open must come before update, because
 * update reads the popup's result.
 */
package unnamed;

/**
 * The PK mode panel (main menu, cell 11's first row): the modes in a list in the middle of the
 * screen; the chosen one is sent with setPkMode (131), whose index is the mode; a touch outside
 * closes the panel unsent.
 */
public class ModePanel {
    static final String title = "PK模式";
    static final String[] modeNames = {"和平模式", "PK模式"};
    private final GameEngine game;
    /** Set while the panel holds screen 13, which the mail panel shares. */
    boolean opened;

    ModePanel(GameEngine game) {
        this.game = game;
    }

    public void open() {
        opened = true;
        // The shift binds after the subtraction: a screenHeight of 320 and an itemHeight of 20
        // give y = (320 - 40) / 2 = 140.
        int y = MainCanvas.screenHeight - modeNames.length * PopupMenu.itemHeight >> 1;
        PopupMenu.getInstance().show(MainCanvas.screenWidth / 2 - 60, y, modeNames, true);
    }

    /** One input step; true when the panel closes. */
    boolean update() {
        ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
        if (result.type == 2) {
            game.setPkMode(result.value);
        }
        // Type 2 is a choice and type 1 a close; any other type keeps the panel open for another
        // step.
        opened = result.type != 2 && result.type != 1;
        return !opened;
    }

    void draw(CanvasGraphics g) {
        PopupMenu.getInstance().draw(g);
    }
}
