/*
 * Builds a form with a ten-character text field, a list of fixed phrases and two buttons, and acts
 * as its own listener. On confirm it puts either the typed text or the selected phrase into
 * ChatPanel.inputText and closes dialog 31 through the canvas. Back closes the same dialog and
 * leaves inputText as it was.
 */
package unnamed;

public class ChatDialog extends Form implements SkillEventListener
{

    public ChatDialog(MainCanvas mainCanvas)
    {
        super("");
        inputBox = null;
        screenManager = mainCanvas;
        // The listener is set before initUi adds the buttons, so events from them reach
        // onSkillEvent.
        setCommandListener(this);
        initUi();
    }

    private void initUi()
    {
        setTitle("战斗聊天");
        inputBox = new TextField("输入内容(10个字符以内):", "", 10, 2048);
        append(inputBox);
        phraseList = new OptionWidget("常用短语", 4);
        for(int i = 0; i < quickPhrases.length; i++)
            phraseList.addItem(quickPhrases[i], null);

        append(phraseList);
        backButton = new MenuButton("返回", 1, 1);
        okButton = new MenuButton("确定", 7, 1);
        addButton(okButton);
        addButton(backButton);
    }

    @Override
    public void onSkillEvent(MenuButton menuButton, Event screen)
    {
        if(menuButton == okButton)
        {
            String s = inputBox.getText();
            int i = phraseList.getSelection();
            // Typed text wins. Only an empty field falls back to the phrase at the list's
            // selection index, which must lie inside quickPhrases.
            if(s.length() > 0)
            {
                ChatPanel.inputText = s;
                screenManager.closeDialog(31);
            } else
            {
                ChatPanel.inputText = quickPhrases[i];
                screenManager.closeDialog(31);
            }
        } else
        if(menuButton == backButton)
            screenManager.closeDialog(31);
        else
        if(menuButton != extraButton)
        {
        }
    }

    /**
     * Items are added to phraseList in this order, so a selection index maps straight back into
     * this array.
     */
    static String quickPhrases[] = {
        "\u5FEB\u70B9", "\u7ED9\u6211\u52A0\u8840", "\u7ED9\u6211\u52A0\u84DD", "\u5927\u5BB6\u597D", "\u6211\u79BB\u5F00\u4E00\u4F1A\u513F", "\u6211\u4E0B\u7EBF\u4E86\uFF0C\u518D\u89C1!", "\u4F60\u591F\u72E0\uFF0C\u5C0F\u5B50", "\u4F60\u592A\u5DEE\u4E86"
    };
    MenuButton backButton;
    MenuButton okButton;
    MenuButton extraButton;
    TextField inputBox;
    MainCanvas screenManager;
    OptionWidget phraseList;
}
