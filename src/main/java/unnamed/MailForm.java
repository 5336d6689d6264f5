/*
 * Builds the mail compose form: a title, a recipient field labelled by target, a hint, and send,
 * add-emoji and back buttons. The form is its own listener, so presses reach onSkillEvent. A send
 * hands the complaint id to MainCanvas.sendFeedback, and the getters expose the recipient and the
 * typed text.
 */
package unnamed;

/**
 * Mail form: targetName, then targetId, picks the recipient; id 0 with no name means the game
 * administrator.
 */
public class MailForm extends Form implements
		SkillEventListener {
	private MenuButton backButton;

	private String targetName;
	private TextArea hintLabel;
	private MenuButton sendButton;
	private MenuButton emojiButton;
	private MainCanvas game;
	private TextField inputField = null;
	private int targetId;
	/**
	 * -1 means this is not a complaint; other values are shown in the hint and turn on the
	 * 60-second limit.
	 */
	private int complaintId=-1;

	public MailForm(MainCanvas game, int complaintId) {
		super("");
		this.complaintId=complaintId;
		this.game = game;
		this.targetId = 0;
		this.targetName = null;
		setCommandListener(this);
		buildUi();
	}
	
	/**
	 * Plain mail to the administrator; complaintId stays -1.
	 */
	public MailForm(MainCanvas game) {
		super("");
		this.game = game;
		this.targetId = 0;
		this.targetName = null;
		setCommandListener(this);
		buildUi();
	}	
	
	/**
	 * Mail to a known player; a non-null name is shown in place of the id.
	 */
	public MailForm(MainCanvas game, int targetId, String targetName) {
		super("");
		this.game = game;
		this.targetName = targetName;
		this.targetId = targetId;
		setCommandListener(this);
		buildUi();
	}

	private void buildUi() {
		setTitle("发送信件");
		// This default hint stays for mail to a player, whether by id or by name; the
		// administrator branch replaces it with a longer text.
		hintLabel=new TextArea(null, "输入内容(50个字符以内)");
		if (this.targetName == null) {
			// Only the administrator case keeps a hint; messages to a player append a null hint.
			if (this.targetId == 0) {
				inputField = new TextField("收信人:游戏管理员", "", 50, 2048);
				hintLabel=null;
				if(complaintId!=-1){
					// The id is appended after a literal 0, so complaintId 5 appears as 05.
					hintLabel=new TextArea(null, "输入内容(50个字符以内)\n\n（您要投诉的是客服0"+complaintId+"，请将您投诉的原因告诉我们，谢谢您的配合，祝您游戏愉快！60秒内不能再次投诉。）");
				}else{
					hintLabel=new TextArea(null, "输入内容(50个字符以内)\n\n（可提交对于游戏的一切意见和建议，您遇到的错误代码、功能设置、游戏规则、充值等问题。我们会在1-2个工作日内回复您，请保持信箱未满状态，谢谢。）");					
				}

			} else {
				inputField = new TextField("收信人:" + this.targetId, "", 50, 2048);
			}
		}else{
			inputField = new TextField("收信人:" + this.targetName, "", 50, 2048);
		}
		append(inputField);
		append(hintLabel);
		emojiButton=new MenuButton("加入表情", 7, 1);
		backButton = new MenuButton("返回", 1, 1);
		sendButton = new MenuButton("发送", 7, 1);		
		addButton(sendButton);
		addButton(emojiButton);
		addButton(backButton);
	}

	public void insertEmoji(int index) {
		// Emoji are written as a "[#n]" token at the caret; insert failures are only printed.
		String text = "[#" + index + "]";
		try {
			inputField.insert(text, inputField.getCaretPosition());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSkillEvent(MenuButton b, Event d) {
		if (b == sendButton) {
			if(complaintId != -1){
				// Complaints within 60 seconds of game.lastTickTime are refused and the form goes
				// to state 0; the time is only updated on a sent complaint.
				if((System.currentTimeMillis() - game.lastTickTime) / 1000 <= 60){
					game.getGameView().showMessage("请一分钟后再提交！");
					game.closeDialog(0);
					return;
				}
				game.lastTickTime = System.currentTimeMillis();
			}
			
			game.sendFeedback(complaintId);
		} else if (b == backButton) {
			game.closeDialog(0);
		} else if(b == emojiButton){
			// The emoji button only calls deactivateCanvas here; insertEmoji is the method that
			// adds the chosen emoji to the text.
			game.deactivateCanvas();
		}
	}

	public int getTargetId() {
		return this.targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getInputText() {
		return inputField.getText();
	}
}
