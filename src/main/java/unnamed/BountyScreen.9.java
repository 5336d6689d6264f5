package unnamed;

import util.MainMidlet;

public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer {
    static int cursorRow;
    static int cursorCol;
    static int cursorMax;
    static int boxLeft = 171;
    static int boxTop = 161;
    static int boxWidth = 161;
    static int boxHeight = 100;
    static int rowHeight = 70;
    static int panelWidth = 233;
    static int panelHeight = 420;
    private ScrollList mainList;
    private Popup popup;
    private MenuBox menuBox;
    private String[] itemNames;
    private String[] smsTexts;
    private String[] menuLabels;
    private int[] levelCosts;
    private byte subState;
    private byte menuIndex;
    private byte pageIndex;
    private boolean choiceSent;
    private int selectedIndex;
    private int scrollTop;
    private int itemCount;
    private String titleText;
    private int timerTicks;
    public int cursorX;
    public int cursorY;
    String message;
    ScrollList subList;
    FormView form;
    boolean visible;
    boolean dirty;
    private GameScreen screen;
    ActionDispatcher actionDispatcher;
    private int state;

    /**
     * Steps the current state once. It returns true only when a cancel is taken in states 1 and 2,
     * or when the handler for state 5 or 8 says so. Every other path returns false.
     */
    public boolean runState() {
        boolean handled = true;
        switch (state) {
            // State 37 updates the craft selection and then also runs the dismiss update for the
            // same tick.
            case 37:
                updateCraftSelection();
                // falls through to the dismiss handling
            case -1:
                updateDismiss();
                break;
            case 1:
                ClickResult act1 = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                // Type 2 is a confirm. choiceSent lets only the first confirm send a 1, so holding
                // or repeating the key sends nothing more.
                if (act1.type == 2) {
                    if (!choiceSent) {
                        screen.sendByteThirteen(1);
                        choiceSent = true;
                    }
                } else if (act1.type == 1) {
                    screen.sendByteThirteen(0);
                    // handled is never changed from true, so a cancel returns true here instead of
                    // reaching the false at the end.
                    return handled;
                }
                break;
            case 2:
                ClickResult act2 = actionDispatcher.resolveKey(MainCanvas.getInstance().heroState);
                if (act2.type == 2) {
                    int sel = act2.value;
                    // sel indexes levelCosts, so it must be below its length. A confirm past the
                    // end is ignored, and choiceSent stays unset so a later confirm can still go
                    // through.
                    if (!choiceSent && sel < levelCosts.length) {
                        Tools.logDebug("inter act kr2.value = " + act2.value);
                        // The message branch needs both text arrays to be long enough and to hold
                        // non-null entries at sel. Otherwise the request goes out directly without
                        // a message.
                        if (menuLabels != null && smsTexts != null && sel < menuLabels.length && menuLabels[sel] != null &&
                            smsTexts[sel] != null) {
                            // Only operator index 0 sends a text first. If that send fails, 0 is
                            // sent instead of the request.
                            if (MainMidlet.getOperatorIndex() == 0) {
                                if (Tools.sendSms("10669999", "824")) {
                                    screen.requestPetData(1, levelCosts[sel]);
                                } else {
                                    screen.sendByteThirteen(0);
                                }
                            } else {
                                // Other operators send the request and then open a page. This does
                                // not depend on any send result.
                                screen.requestPetData(1, levelCosts[sel]);
                                MainCanvas.getInstance().openUrl("http://sqq.3g.qq.com");
                            }
                        } else {
                            Tools.logDebug("inter opt no sms !!!");
                            screen.requestPetData(1, levelCosts[sel]);
                        }
                        // This is set on every branch, including a failed text, so the choice in
                        // this state is taken only once.
                        choiceSent = true;
                    }
                } else if (act2.type == 1) {
                    screen.sendByteThirteen(0);
                    return handled;
                }
                break;
            case 3:
                updateSelection();
                break;
            case 4:
                handleNumberInput();
                break;
            case 5:
                return handleInput();
            case 6:
                selectPet();
                break;
            case 7:
                handleSlotSelect();
                break;
            case 8:
                return handleSkillLearn();
            case 10:
                handleTaskDialog();
                break;
            case 11:
                updateInventory();
                break;
            case 12:
                updateSelection2();
                break;
            case 13:
                dispatchMode();
                break;
            case 14:
                handleItemList();
                break;
            case 15:
                handleSlotMove();
                break;
            case 16:
                handleViewPlayer();
                break;
            case 17:
                updateConvertSelection();
                break;
            case 18:
                handleNextPage();
                break;
            case 19:
                handleTeamInput();
                break;
            case 20:
                updateSecondaryMenu();
                break;
            case 21:
                handleBountyDialog();
                break;
            case 22:
                handleStateEight();
                break;
            case 23:
                handleConfirmTask();
                break;
            case 24:
                handleNoticeDialog();
                break;
            case 25:
                handleTaskMenu();
                break;
            case 26:
                updateMenuState();
                break;
            case 27:
                updateInputState();
                break;
            case 28:
                handleInterOption();
                break;
            case 29:
                moveCursor();
                break;
            case 30:
                handleMenuInput();
                break;
            case 31:
                handleNextPageSimple();
                break;
            case 33:
                handleCountdown();
                break;
            case 35:
                updateCountdown();
                break;
            case 36:
                updateForgeSlots();
                break;
            default:
                break;
        }
        return false;
    }

}
