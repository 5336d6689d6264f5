/*
 * Builds an input form whose title, text fields and buttons depend on a numeric mode, then
 * forwards button presses to the MainCanvas along with that mode. The constructor stores the mode
 * and calls buildScreen once. The getters and setters then read or write whichever fields that
 * mode created. Confirm, back and register presses go to handleDialogAction, closeDialog and
 * handleRegisterCheck, so the game decides what each mode's input means.
 */
package unnamed;

/**
 * 场景输入窗口
 *
 */
public class InputDialog extends Form implements SkillEventListener {
	/**
	 * Set in every mode; onSkillEvent matches presses against these references by identity.
	 */
	MenuButton backButton;
	MenuButton confirmButton;
	/**
	 * Created only in mode 4; in every other mode it stays null.
	 */
	MenuButton registerButton;

	/**
	 * Created only in modes 8 and 9, where it is appended after the input field.
	 */
	TextArea hint;

	/**
	 * Every mode creates inputField; passwordField exists only in modes 1, 3, 4 and 38, and
	 * confirmField only in mode 1.
	 */
	TextField inputField = null;
	TextField passwordField = null;
	TextField confirmField = null;
	TextField extraField = null;

	/**
	 * Passed back with each button event so the game's handlers can tell the dialogs apart.
	 */
	int mode;
	MainCanvas game;

	/**
	 * InputDialog的构造方法
	 * @param game MainCanvas对象
	 * @param mode 场景id。
	 */
	public InputDialog(MainCanvas game, int mode) {
		super("");
		this.game = game;
		// The listener is registered before any button exists, but presses can only arrive once
		// buildScreen has added the buttons.
		setCommandListener(this);

		this.mode = mode;

		buildScreen(mode); // 初始化整个应用场景。
	}

	/**
	 * Confirm is added before back, and mode 4 puts register between them. Modes 27, 28, 32 and 34
	 * to 38 and the default never call setTitle, so they keep the empty title passed to super.
	 */
	private void buildScreen(int mode) {
		switch (mode) {
		case 1:
			setTitle("注册新用户");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确认", 7, 1);

			// In web-contact mode the account label also says the account can be used to log in
			// elsewhere.
			if (MainCanvas.contactWebMode)
				inputField = new TextField("通行证(4-16个数字或英文字母),您注册的账号,也支持登陆星河社区和所有云游平台","",16,
								   2048);
			else
				inputField = new TextField("通行证（4-16个数字或英文字母）：","",16, 2048);

			passwordField = new TextField("密码（4-16个数字或英文字母）：","",16, 2048);
			confirmField = new TextField("确认密码（4-16个数字或英文字母）：","",16, 2048);

			append(inputField);
			append(passwordField);
			append(confirmField);
			addButton(confirmButton);
			addButton(backButton);
			break;

		case 3:
			setTitle("进入游戏");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确认", 7, 1);

			inputField = new TextField("用户名(4-16)：","",16, 512);
			passwordField = new TextField("密码(4-16)：","",16, 64);
			append(inputField);
			append(passwordField);

			addButton(confirmButton);
			addButton(backButton);
			break;
		case 4:
			setTitle("进入游戏");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("登陆", 7, 1);
			registerButton = new MenuButton("注册", 7, 1);

			inputField = new TextField("用户名(4-16)：","",16, 2048);
			passwordField = new TextField("密码(4-16)：","",16, 64);
			append(inputField);
			append(passwordField);

			addButton(confirmButton);
			addButton(registerButton);
			addButton(backButton);
			break;
		case 5:
			setTitle("创建角色");
			backButton = new MenuButton("后退", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("主角名字(需为2-6个数字,字母或汉字)：","",6, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 8:
			setTitle("用户注册");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确认", 7, 1);
			inputField = new TextField("真实姓名（2-4个汉字之内）：","",4, 2048);
			append(inputField);
			hint = new TextArea(null,"请输入真实的姓名，此为取回密码保护的有效凭证。");
			append(hint);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 9:
			setTitle("用户注册");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确认", 7, 1);
			inputField = new TextField("身份证号（18个字符）：","",18, 2048);
			append(inputField);
			hint = new TextArea(null,"请输入有效的身份证号码，此为取回密码保护的有效凭证。");
			append(hint);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 22:
			setTitle("变更帮派公告");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入公告信息(30个字符)：","",30, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 23:
			setTitle("变更帮派口号");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入新口号：","",30, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 27:
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入玩家名称(4-16个字符)：","",16, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;

		case 28:

			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);

			// Modes 28 and 34 ask for a numeric ID, which getAccountNumber parses.
			inputField = new TextField("输入玩家ID(数字)：","",9, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;


		case 29:
			setTitle("建立帮派");

			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);

			inputField = new TextField("帮派名：(2-5)：","", 5, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;

		case 32:
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入：","", 50,2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 33: //设置名称
			setTitle("输入名称");
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("名称:","", 16,2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 34:
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入玩家ID(数字)：","",9, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 35:
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入玩家名称(4-16个字符)：","",16, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 36: //留言
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入留言信息：","", 50, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 37: //取名字时
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			inputField = new TextField("输入名字(5个字符以内)：","", 5, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		case 38:
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			// Mode 38 gives both fields the same label; inputField holds the first entry and
			// passwordField the second.
			inputField = new TextField("密码（4-16个数字或英文字母）：","",16, 2048);
			passwordField = new TextField("密码（4-16个数字或英文字母）：","",16, 2048);
			append(inputField);
			append(passwordField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		default:
			backButton = new MenuButton("返回", 1, 1);
			confirmButton = new MenuButton("确定", 7, 1);
			// Any unlisted mode gets one field with an empty label and the usual confirm and back
			// buttons.
			inputField = new TextField("", "", 50, 2048);
			append(inputField);
			addButton(confirmButton);
			addButton(backButton);
			break;
		}
	}

	/**
	 * 根据Button的事件信息来执行不同的操作
	 * @param source Button的对象
	 * @param type Event的对象
	 */
	@Override
	public void onSkillEvent(MenuButton source, Event type) {
		// Only one branch runs per press, and a source that matches none of the three buttons is
		// ignored.
		if (source == confirmButton) {
			game.handleDialogAction(mode);
		} else if (source == backButton) {
			game.closeDialog(mode);
		} else if (source == registerButton) {
			game.handleRegisterCheck(mode);
		}
	}

	public void setAccount(String account) {
		// A null account leaves the current text as it is instead of clearing it.
		if (account != null)
			inputField.setText(account);
	}

	public void setPassword(String password) {
		// Needs a mode that creates passwordField (1, 3, 4 or 38); null leaves the text unchanged.
		if (password != null)
			passwordField.setText(password);
	}

	public void setConfirmPassword(String password) {
		// Needs mode 1, the only mode that creates confirmField; null leaves the text unchanged.
		if (password != null)
			confirmField.setText(password);
	}

	public String getAccount() {
		return inputField.getText();
	}

	public int getAccountNumber() {
		// Stays 0 when the text is not an int, for example empty text, letters, or "9999999999",
		// which is past the int range. A typed 0 gives the same result.
		int number = 0;
		try {
			number = Integer.parseInt(inputField.getText());
		} catch(Exception e) {
		}
		return number;
	}

	public String getPassword() {
		// Reads passwordField, so it works only in the same modes as setPassword.
		return passwordField.getText();
	}

	public String getConfirmPassword() {
		return confirmField.getText();
	}
}
