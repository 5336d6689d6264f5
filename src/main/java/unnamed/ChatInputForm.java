/*
 * Shows a chat entry form with one text field and a hint, restoring the last draft from
 * ChatPanel.inputText. OK stores the field's text there as the draft, and back clears it; both
 * close the dialog with state 31. The field's length limit depends on the mode passed in.
 */
package unnamed;

/**
 * Chat entry form; the draft survives in ChatPanel.inputText between openings.
 */
public class ChatInputForm extends Form implements
		SkillEventListener {
	int mode;
	MenuButton nextButton;
	MenuButton prevButton;
	MainCanvas game;
	MenuButton okButton;
	MenuButton backButton;
	TextArea hintLabel;
	TextField inputField = null;

	public ChatInputForm(MainCanvas game, int m) {
		super("");
		this.game = game;
		mode = m;
		setCommandListener(this);
		buildUi();
		// The draft is restored after buildUi, because inputField is created there.
		if (ChatPanel.inputText != null)
			setInputText(ChatPanel.inputText);
	}

	private void buildUi() {
		setTitle("频道信息");
		// Mode 2 limits input to 10 characters, other modes to 50.
		if (mode == 2) {
			inputField = new TextField("输入内容(10个字符以内):", "",
					10, 2048);
		} else {
			inputField = new TextField("输入内容(50个字符以内):", "",
					50, 2048);
		}
		inputField.setInputMode(1);
		append(inputField);

		hintLabel = new TextArea(null, "世界频道发言需要间隔2分钟，发言一次需20体力值。");
		append(hintLabel);
		
		backButton = new MenuButton("返回", 1, 1);
		okButton = new MenuButton("确定", 7, 1);		
		addButton(okButton);
		addButton(backButton);
	}

	@Override
	public void onSkillEvent(MenuButton b, Event d) {
		if (b == okButton) {
			// OK keeps the text as draft and back clears it; both go to state 31.
			ChatPanel.inputText = getInputText();
			game.closeDialog(31);
		} else if (b == backButton) {
			ChatPanel.inputText = null;
			game.closeDialog(31);
		} else if(b == prevButton){
			game.activateCanvas();			
		}else if(b == nextButton){
			game.resetSession();
		}
	}

	public void setInputText(String chat) {
		// A null draft leaves the field empty.
		if (chat == null)
			return;
		inputField.setText(chat);
	}

	@Override
	public void onShow() {
		ChatPanel.inputText = getInputText();
		game.closeDialog(31);
	}

	public String getInputText() {
		// Showing the form (onShow) also saves this text as the draft before closing.
		return inputField.getText();
	}
}
