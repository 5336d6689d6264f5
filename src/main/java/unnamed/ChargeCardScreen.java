/*
 * Builds a form where the player types a charge card's number and password, with each field's
 * length set by the company id passed in, followed by a notice and confirm and back buttons.
 * Pressing confirm hands both texts to the game's login call, and pressing back closes dialog 0.
 */
package unnamed;

public class ChargeCardScreen extends Form implements SkillEventListener {
	private int cardDigits;
	private int pwdDigits;
	TextField cardNoInput = null;
	TextField passwordInput = null;
	TextArea noticeArea;
	MenuButton backButton;
	MenuButton okButton;
	MainCanvas game;

	public ChargeCardScreen(MainCanvas game, int companyId) {
		super("");
		this.game = game;
		// Each known company id sets the card and password lengths. For example, id 3 gives 10 and
		// 8. Ids with no case, such as 7, leave both at 0.
		switch (companyId) {
		case 1:
			cardDigits = 17;
			pwdDigits = 18;
			break;
		
		case 2:
			cardDigits = 16;
			pwdDigits = 17;
			break;
		
		case 3:
			cardDigits = 10;
			pwdDigits = 8;
			break;
		
		case 5:
			cardDigits = 17;
			pwdDigits = 18;
			break;
		
		case 6:
			cardDigits = 16;
			pwdDigits = 17;
			break;
		
		case 4:
			cardDigits = 16;
			pwdDigits = 21;
			break;
		
		case 10:
			cardDigits = 15;
			pwdDigits = 19;
			break;
		
		case 11:
			cardDigits = 15;
			pwdDigits = 8;
			break;
		
		case 12:
			cardDigits = 16;
			pwdDigits = 8;
			break;

		}
		setCommandListener(this);
		initComponents();
	}
	
	private void initComponents() {
		setTitle("游戏充值");
		// Each digit count appears in its field's label and also sets that field's maximum size.
		cardNoInput = new TextField("输入卡号(" + cardDigits + "位):", "", cardDigits,2048);
		passwordInput = new TextField("输入密码(" +pwdDigits + "位):", "", pwdDigits,2048);
		append(cardNoInput);
		append(passwordInput);
		noticeArea = new TextArea("","请确认卡的面额和充值金额相符，否则充值失败造成的损失由玩家自行承担。客服电话:000-00000000");
		append(noticeArea);
		backButton = new MenuButton("返回", 1, 1);
		okButton = new MenuButton("确定", 7, 1);
		addButton(okButton);
		addButton(backButton);
	}
	

	@Override
	public void onSkillEvent( MenuButton cmp, Event ev) {
	
		if ( cmp == okButton ) {
			
			game.login(cardNoInput.getText(), passwordInput
					.getText());
		} else if (cmp == backButton) {
			game.closeDialog(0);
		}
	}

}
