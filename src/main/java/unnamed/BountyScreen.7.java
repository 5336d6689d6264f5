package unnamed;

public class BountyScreen implements ListCallback, Paintable, BattleRenderer, SlotDrawer
{
    static int WIDTH = 100;
    static int HEIGHT = 70;
    static int PANEL_WIDTH = 420;
    private ButtonGroup shopButtons;
    private ButtonGroup itemSelector;
    private ButtonGroup rankView;
    private ButtonGroup detailBox;
    private ButtonGroup donateView;
    private ButtonGroup costWidget;
    private ButtonGroup dropSelector;
    private ButtonGroup confirmSelector;
    private ItemSelector cursor;
    private ShopPanel inventoryRef;
    private String[] options;
    private String[] smsTexts;
    private String[] menuLabels;
    private int[] levelCosts;
    private int filterType;
    private int selectIndex;
    private int scrollOffset;
    private boolean choiceSent;
    private int cursorIndex;
    private int mode;
    private int appraisalFee;
    public int flagValue;
    private int slotCount;
    private Item[] items;
    private int itemCount;
    private Item heldItem;
    private FriendEntry[] disciples;
    private int disciplesCount;
    private int lastPage;
    private int pageIndex;
    private String[] itemNames;
    private Bounds[] npcList;
    private int frameCounter;
    private int gridRows;
    private int countdownBase;
    private String label;
    private long countdownStartMillis;
    private boolean menuHidden;
    private Hero[] equipSlots;
    private int actionCode;
    public String targetName;
    public int optionCount;
    public int mode2;
    public ForgeRecipe session;
    String hint;
    ButtonGroup actionSelector;
    InfoWidget listPanelA;
    InfoWidget bottomOverlay;
    private int[] selectedIds;
    boolean closed;
    boolean blinkOn;
    private int amount;
    private int lastClickIndex;
    private int lastHoverIndex;
    private GameEngine screen;
    MessageDialog actionDispatcher;
    private int state;
    
    public void handlePacket(final PacketReader reader) {
        final int code = reader.readByte();
        this.choiceSent = false;
        Tools.logDebug("interact op = " + code);
        if (code == 1) {
            final String message = reader.readString();
            final String password = reader.readString();
            this.showMessage(message, password);
        }
        else if (code == 2) {
            final String eventTitle = reader.readString();
            final String eventBody = reader.readString();
            byte page;
            page = (byte)(this.optionCount = reader.readByte());
            this.options = new String[this.optionCount];
            this.levelCosts = new int[this.optionCount];
            this.menuLabels = new String[this.optionCount];
            this.smsTexts = new String[this.optionCount];
            for (byte i = 0; i < page; ++i) {
                this.levelCosts[i] = reader.readInt();
                this.options[i] = reader.readString();
                Tools.logDebug("Interact option i :" + this.options[i]);
                // An option may carry a "[p]label,text[/p]" prefix
                final int btnStart = this.options[i].indexOf("[p]");
                final int btnEnd = this.options[i].indexOf("[/p]");
                if (btnStart != -1 && btnEnd != -1) {
                    final String menu_title = this.options[i].substring(btnStart + 3, btnEnd);
                    this.options[i] = this.options[i].substring(btnEnd + 4);
                    final int index = menu_title.indexOf(44);
                    this.menuLabels[i] = menu_title.substring(0, index);
                    this.smsTexts[i] = menu_title.substring(index + 1);
                }
                else {
                    this.menuLabels[i] = null;
                    this.smsTexts[i] = null;
                }
            }
            this.openChoice(eventTitle, eventBody);
        }
        else if (code == 3) {
            final int count = reader.readByte();
            final int item_count = reader.readByte();
            this.openItemSubmit(count, item_count);
        }
        else if (code == 4) {
            final int page2 = reader.readByte();
            final int count2 = reader.readByte();
            this.inventoryRef = new ShopPanel(this.screen, 1);
            this.inventoryRef.setCapacity(count2);
            for (int j = 0; j < count2; ++j) {
                final short item_index = reader.readShort();
                final Item item = new Item(item_index);
                this.screen.readItemEntry(item, reader);
                final int gold = reader.readInt();
                this.inventoryRef.addGoods(item, gold);
            }
            this.inventoryRef.setCategory(page2);
            this.state = 4;
        }
        else if (code == 5) {
            final String openSkillMsg = reader.readString();
            this.state = 5;
            this.actionDispatcher.showMessage(openSkillMsg);
            this.choiceSent = false;
        }
        else if (code == 6) {
            this.targetName = reader.readString();
            reader.readString();
            this.filterType = reader.readShort();
            this.state = 6;
            final Role player1 = GameEngine.getHero();
            int count3 = 0;
            for (int m = 0; m < player1.getPetCount(); ++m) {
                final Hero pet = player1.getBagItem(m);
                if (this.filterType == 0 || pet.code == this.filterType) {
                    ++count3;
                }
            }
            if (count3 != 0) {
                final String[] openSkillPets = new String[count3];
                for (int n = 0, ne = 0; n < player1.getPetCount(); ++n) {
                    final Hero pet2 = player1.getBagItem(n);
                    if (this.filterType == 0 || pet2.code == this.filterType) {
                        openSkillPets[ne] = String.valueOf(pet2.name) + "(" + Integer.toString(pet2.level) + "级)";
                        ++ne;
                    }
                }
                this.actionDispatcher.showOptions("\u9009\u62e9\u5ba0\u7269", openSkillPets, "\u8bf7\u9009\u62e9\u5ba0\u7269", null);
            }
            else {
                this.actionDispatcher.showOptions("\u9009\u62e9\u5ba0\u7269", null, "\u8bf7\u9009\u62e9\u5ba0\u7269", null);
            }
        }
        else if (code == 7) {
            if (this.cursor == null) {
                this.cursor = new ItemSelector(this.screen, 1);
            }
            this.cursor.setMode(reader.readByte());
            this.state = 7;
        }
        else if (code == 8) {
            this.frameCounter = reader.readByte();
            this.npcList = new Bounds[this.frameCounter];
            for (int n2 = 0; n2 < this.frameCounter; ++n2) {
                this.npcList[n2] = new Bounds();
                this.npcList[n2].offsetX = reader.readShort();
                this.npcList[n2].offsetY = reader.readShort();
                this.npcList[n2].sizeX = reader.readInt();
                this.npcList[n2].sizeY = reader.readInt();
            }
            this.shopButtons = new ButtonGroup(Tools.arrowY, Tools.cardX + Tools.cellSize, LearnSkillPanel.listWidth, Tools.cellSize, Tools.rowGap - 3, this.frameCounter, 20);
            this.shopButtons.setRenderer(this);
            if (this.screen.findNpcById2(this.npcList[0].offsetX).data == null) {
                this.screen.sendCount(this.npcList[0].offsetX);
            }
            this.scrollOffset = (this.selectIndex = 0);
            this.state = 8;
            this.mode2 = 0;
        }
        else if (code == 9) {
            final String openSkillTargets = reader.readString();
            this.state = 9;
            this.screen.sendCommand(32, openSkillTargets);
        }
        else if (code == 10) {
            this.mode = reader.readByte();
            this.appraisalFee = reader.readInt();
            this.state = 10;
            final Role self = GameEngine.getHero();
            if (this.mode == 0) {
                PopupManager.getInstance().setInput(GameEngine.getHero().getCash(), "\u5b58\u5165\u91d1\u94b1", this);
                PopupManager.getInstance().showFourLines("\u73b0\u91d1", self.getCash(), "\u4e0a\u9650", self.bankLevel * self.bankLevel * 1000, "\u5b58\u6b3e", this.appraisalFee, "\u5b58\u5165");
            }
            else {
                PopupManager.getInstance().setInput(this.appraisalFee, "\u53d6\u51fa\u91d1\u94b1", this);
                PopupManager.getInstance().showFourLines("\u73b0\u91d1", self.getCash(), "\u4e0a\u9650", self.bankLevel * self.bankLevel * 500 + 1000, "\u5b58\u6b3e", this.appraisalFee, "\u53d6\u51fa");
            }
        }
        else if (code == 11) {
            this.readItems(reader);
        }
        else if (code == 12) {
            this.state = 12;
            this.appraisalFee = reader.readShort();
            this.mode2 = 1;
            this.actionDispatcher.showOptions("\u9970\u54c1\u9274\u5b9a", null, null, this);
        }
        else if (code == 13) {
            this.state = 13;
            this.mode2 = 1;
            this.actionDispatcher.showOptions("\u5347\u7ea7\u9970\u54c1", null, null, this);
        }
        else if (code == 14) {
            this.state = 14;
            this.mode2 = 1;
            this.mode = reader.readByte();
            this.selectIndex = 0;
            if (this.mode == 6) {
                for (int n3 = 0; n3 < 5; ++n3) {
                    this.selectedIds[n3] = -1;
                }
            }
            else if (this.mode == 10) {
                this.setSlot(2, GameEngine.getHero().indexOfItem(616), 1);
            }
            String title_str = null;
            switch (this.mode) {
                case 8:
                case 9: {
                    title_str = "\u9644\u7740\u5c5e\u6027";
                    break;
                }
                case 7:
                case 11: {
                    title_str = "\u5206\u89e3\u88c5\u5907";
                    break;
                }
                case 6: {
                    title_str = "\u653e\u5165\u84dd\u6c34\u6676";
                    break;
                }
                case 2: {
                    title_str = "\u8f6c\u6362\u5c5e\u6027";
                    break;
                }
                case 1: {
                    title_str = "\u9274\u5b9a\u84dd\u6c34\u6676";
                    break;
                }
                case 10: {
                    title_str = "\u5408\u6210\u84dd\u6c34\u6676";
                    break;
                }
                case 3: {
                    title_str = "\u70bc\u5316\u77f3\u5408\u6210";
                    break;
                }
                case 4: {
                    title_str = "\u4fee\u7406\u88c5\u5907";
                    break;
                }
                case 5: {
                    title_str = "\u653e\u5165\u88c5\u5907";
                    break;
                }
            }
            this.actionDispatcher.showOptions(title_str, null, null, this);
            Tools.logDebug("interact op 14 , ctype = " + this.mode);
        }
        else if (code == 15) {
            this.state = 15;
            this.itemCount = reader.readByte();
            if (this.itemCount > 0) {
                this.items = new Item[this.itemCount];
                for (int n4 = 0; n4 < this.itemCount; ++n4) {
                    final short item_id = reader.readShort();
                    this.items[n4] = new Item(item_id);
                }
            }
            this.actionDispatcher.showOptions("\u9009\u62e9\u7269\u54c1", null, null, this);
            PetMenu.getNoticeInstance().init(PetMenu.barWidth, PetMenu.barY, PetMenu.barX, this.itemCount, 3);
            this.selectIndex = 0;
        }
        else if (code == 16) {
            this.state = 16;
            final short make_id = reader.readShort();
            this.heldItem = new Item(make_id);
            this.itemCount = reader.readByte();
            if (this.itemCount > 0) {
                this.items = new Item[this.itemCount];
                for (int n5 = 0; n5 < this.itemCount; ++n5) {
                    final short item_id2 = reader.readShort();
                    this.items[n5] = new Item(item_id2);
                    this.items[n5].count = reader.readByte();
                    this.items[n5].flags = reader.readByte();
                }
                this.amount = reader.readInt();
            }
            for (int n6 = 0; n6 < 5; ++n6) {
                this.selectedIds[n6] = -1;
            }
            if (this.itemCount == 4) {
                final int equip_index = GameEngine.getHero().indexOfItem(this.items[0].itemCode);
                if (equip_index != -1) {
                    this.selectedIds[0] = equip_index;
                }
            }
            this.selectIndex = 0;
            this.mode2 = 0;
            this.actionDispatcher.showOptions("\u5236\u4f5c\u7269\u54c1", null, null, this);
        }
        else if (code == 17) {
            this.state = 17;
            reader.skip(1);
            this.targetName = reader.readString();
            this.disciplesCount = reader.readByte();
            Tools.logDebug("interact m_nrank = " + this.disciplesCount);
            this.disciples = new FriendEntry[this.disciplesCount];
            for (int n7 = 0; n7 < this.disciplesCount; ++n7) {
                final int id = reader.readInt();
                final String username = reader.readString();
                final FriendEntry entry = new FriendEntry(id, username);
                entry.level = reader.readInt();
                this.disciples[n7] = entry;
            }
            this.rankView = new ButtonGroup(Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
            this.rankView.setRenderer(this);
        }
        else if (code == 18) {
            this.state = 18;
            this.appraisalFee = reader.readByte();
            this.selectIndex = 0;
            this.actionDispatcher.showOptions("\u9009\u62e9\u5c5e\u6027", null, null, this);
        }
        else if (code == 19) {
            this.state = 19;
            if (this.disciples == null) {
                this.disciples = new FriendEntry[20];
            }
            this.closed = false;
            this.pageIndex = reader.readByte();
            Tools.logDebug("interact recv page = " + this.pageIndex);
            final byte get_num = reader.readByte();
            Tools.logDebug("bangpai got list , page = " + this.pageIndex + ", num = " + get_num);
            // A full page of 20 means more pages may follow
            if (get_num < 20) {
                this.blinkOn = false;
            }
            else {
                this.blinkOn = true;
            }
            final FriendEntry[] tlist = new FriendEntry[Math.max(0, get_num)];
            for (int n8 = 0; n8 < get_num; ++n8) {
                final FriendEntry entry2 = new FriendEntry();
                entry2.id = reader.readInt();
                entry2.name = reader.readString();
                entry2.level = reader.readInt();
                entry2.status = reader.readUnsignedByte();
                entry2.value = reader.readUnsignedByte();
                tlist[n8] = entry2;
            }
            if (this.pageIndex > 1) {
                final int kept = Math.min((this.pageIndex - 1) * 20, this.disciples.length);
                final FriendEntry[] dest = new FriendEntry[Math.max(this.pageIndex * 20, kept + tlist.length)];
                System.arraycopy(this.disciples, 0, dest, 0, kept);
                System.arraycopy(tlist, 0, dest, kept, tlist.length);
                this.disciplesCount = tlist.length + kept;
                this.disciples = dest;
                this.confirmSelector = new ButtonGroup(Tools.listX, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.confirmSelector.setRenderer(this);
                this.confirmSelector.setMax(kept);
                this.confirmSelector.getScrollBar().setOffsetClamped(kept - Tools.rowGap);
            }
            else {
                this.disciples = tlist;
                this.disciplesCount = tlist.length;
                if (this.disciplesCount > 0) {
                    this.confirmSelector = new ButtonGroup(Tools.listX, Tools.boxX, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                    this.confirmSelector.setRenderer(this);
                }
                else {
                    this.confirmSelector = null;
                }
                this.screen.cancelWait();
            }
            if (this.disciplesCount > 0) {
                this.confirmSelector = new ButtonGroup(Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.confirmSelector.setRenderer(this);
            }
            this.scrollOffset = (this.selectIndex = 0);
        }
        else if (code == 20) {
            this.state = 20;
            this.itemCount = reader.readByte();
            if (this.itemCount > 0) {
                this.items = new Item[this.itemCount];
                for (int n9 = 0; n9 < this.itemCount; ++n9) {
                    final int bind_type = reader.readUnsignedByte();
                    final short item_id3 = reader.readShort();
                    this.items[n9] = new Item(item_id3);
                    this.items[n9].bindType = (byte)bind_type;
                    this.items[n9].tier = reader.readByte();
                    this.items[n9].quality = reader.readByte();
                    this.items[n9].extra = reader.readInt();
                }
            }
            this.selectIndex = 0;
            this.mode2 = 0;
        }
        else if (code == 21) {
            this.state = 21;
            GameEngine.getHero().interactPoints = reader.readInt();
            this.disciplesCount = reader.readByte();
            if (this.disciplesCount > 0) {
                this.disciples = new FriendEntry[this.disciplesCount];
                for (int n10 = 0; n10 < this.disciplesCount; ++n10) {
                    this.disciples[n10] = new FriendEntry();
                    this.disciples[n10].status = reader.readByte();
                    this.disciples[n10].level = reader.readUnsignedShort();
                    this.disciples[n10].value = reader.readInt();
                }
                this.donateView = new ButtonGroup(Tools.boxY, Tools.boxX + Tools.cellSize, Tools.bannerWidth, Tools.cellSize, Tools.rowGap - 1, this.disciplesCount, 20);
                this.donateView.setRenderer(this);
            }
            this.selectIndex = 0;
            this.mode2 = 0;
        }
        else if (code == 22) {
            this.appraisalFee = reader.readInt();
            this.slotCount = reader.readInt();
            this.state = 22;
            final Role self = GameEngine.getHero();
            PopupManager.getInstance().setInput(GameEngine.getHero().getCash(), "\u6350\u732e\u5e2e\u6d3e\u8d44\u91d1", this);
            PopupManager.getInstance().showFourLines("\u73b0\u91d1", self.getCash(), "\u8d44\u91d1", this.appraisalFee, "\u4e0a\u9650", this.slotCount, "\u5b58\u5165");
        }
        else if (code == 23) {
            this.state = 23;
            final byte gift_num = reader.readByte();
            this.scrollOffset = (this.selectIndex = 0);
            if (gift_num != 0) {
                this.itemNames = new String[gift_num];
                for (int n11 = 0; n11 < gift_num; ++n11) {
                    this.itemNames[n11] = reader.readString();
                }
                if (gift_num > 0) {
                    this.dropSelector = new ButtonGroup(Tools.boxY, Tools.arrowX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap + 1, gift_num, 20);
                    this.dropSelector.setRenderer(this);
                }
            }
        }
        else if (code == 24) {
            this.state = 24;
            this.disciplesCount = reader.readByte();
            if (this.disciples == null || this.disciples.length < this.disciplesCount) {
                this.disciples = new FriendEntry[Math.max(20, this.disciplesCount)];
            }
            if (this.disciplesCount != 0) {
                for (int n12 = 0; n12 < this.disciplesCount; ++n12) {
                    final FriendEntry entry3 = new FriendEntry();
                    entry3.id = reader.readInt();
                    entry3.text = reader.readString();
                    this.disciples[n12] = entry3;
                }
                this.itemSelector = new ButtonGroup(Tools.boxY, Tools.arrowX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.itemSelector.setRenderer(this);
            }
            else {
                this.itemSelector = null;
            }
            this.scrollOffset = (this.selectIndex = 0);
        }
        else if (code == 25) {
            this.state = 25;
            this.appraisalFee = reader.readShort();
            PopupManager.getInstance().setInput(99, "\u8f93\u5165\u6570\u91cf", this);
            PopupManager.getInstance().showCaption("\u6570\u91cf");
        }
        else if (code == 26 || code == 27) {
            if (code == 26) {
                this.state = 26;
            }
            else if (code == 27) {
                this.state = 27;
            }
            this.disciplesCount = reader.readByte();
            this.disciples = null;
            this.disciples = new FriendEntry[this.disciplesCount];
            for (int n13 = 0; n13 < this.disciplesCount; ++n13) {
                final FriendEntry entry4 = new FriendEntry();
                entry4.id = reader.readInt();
                entry4.text = reader.readString();
                entry4.level = reader.readByte();
                entry4.value = reader.readByte();
                entry4.amount = reader.readInt();
                entry4.cost = reader.readInt();
                // Seconds to whole minutes, rounded up
                entry4.cost = entry4.cost / 60 + ((entry4.cost % 60 != 0) ? 1 : 0);
                entry4.status = reader.readByte();
                this.disciples[n13] = entry4;
            }
            this.moveOnlineFirst();
            this.lastPage = 0;
            this.mode2 = 0;
            this.detailBox = new ButtonGroup(Tools.cardWidth, Tools.cardX + Tools.cellSize, Tools.bannerHeight, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
            this.detailBox.setRenderer(this);
        }
        else if (code == 28) {
            this.state = 28;
            this.selectIndex = 0;
            this.mode2 = 0;
            this.cursorIndex = 0;
            this.targetName = "";
            this.amount = 0;
            this.optionCount = 0;
        }
        else if (code == 29) {
            this.state = 29;
            this.selectIndex = 0;
            this.mode2 = 0;
            this.cursorIndex = 0;
            this.targetName = "";
            this.amount = 0;
            this.optionCount = 0;
            this.disciplesCount = reader.readByte();
            this.disciples = null;
            this.disciples = new FriendEntry[this.disciplesCount + 1];
            for (int n14 = 0; n14 < this.disciplesCount; ++n14) {
                final FriendEntry entry5 = new FriendEntry();
                entry5.status = reader.readByte();
                entry5.id = reader.readInt();
                entry5.level = reader.readByte();
                entry5.value = reader.readByte();
                entry5.amount = reader.readByte();
                entry5.cost = reader.readByte();
                entry5.extra = reader.readByte();
                this.disciples[n14] = entry5;
            }
            // The extra last entry holds the totals
            this.disciples[this.disciplesCount] = new FriendEntry();
            this.disciples[this.disciplesCount].level = reader.readByte();
            this.disciples[this.disciplesCount].value = reader.readByte();
            this.disciples[this.disciplesCount].amount = reader.readByte();
            this.disciples[this.disciplesCount].cost = reader.readByte();
            this.disciples[this.disciplesCount].extra = reader.readByte();
            this.costWidget = new ButtonGroup(Tools.boxY, 117, Tools.bannerWidth, Tools.cellSize, 6, this.disciplesCount, 20);
        }
        else if (code == 30) {
            this.state = 30;
            final byte get_pet_num = reader.readByte();
            this.equipSlots = new Hero[Math.max(6, get_pet_num)];
            for (int n15 = 0; n15 < get_pet_num; ++n15) {
                final short pet_bank_pet_type_id = reader.readShort();
                this.equipSlots[n15] = new Hero(pet_bank_pet_type_id);
                this.screen.readBankPet(this.equipSlots[n15], reader);
                this.equipSlots[n15].enabled = true;
            }
            this.listPanelA = new InfoWidget(this, null, "/res/ui/widget_pet_bank.xma");
            this.bottomOverlay = new InfoWidget(this, null, "/res/ui/widget_personal_shop_pet.xma");
            this.selectIndex = 0;
        }
        else if (code == 31) {
            this.state = 31;
            this.disciplesCount = reader.readByte();
            Tools.logDebug("inter num = " + this.disciplesCount);
            this.disciples = null;
            this.disciples = new FriendEntry[this.disciplesCount];
            for (int n16 = 0; n16 < this.disciplesCount; ++n16) {
                final FriendEntry entry6 = new FriendEntry();
                entry6.id = reader.readInt();
                entry6.name = reader.readString();
                entry6.level = reader.readByte();
                entry6.value = reader.readByte();
                entry6.amount = reader.readByte();
                entry6.cost = reader.readByte();
                this.disciples[n16] = entry6;
            }
            if (this.disciplesCount > 0) {
                this.confirmSelector = new ButtonGroup(Tools.boxY, Tools.boxX, Tools.bannerWidth, Tools.cellSize, Tools.rowGap, this.disciplesCount, 20);
                this.confirmSelector.setRenderer(this);
            }
            else {
                this.confirmSelector = null;
            }
            this.scrollOffset = 0;
            this.selectIndex = 0;
        }
        else if (code == 32) {
            final String openPetBank = reader.readString();
            this.state = 9;
            this.screen.sendCommand(38, openPetBank);
        }
        else if (code == 33) {
            this.state = 33;
            this.gridRows = 0;
            final String title2 = reader.readString();
            final String body2 = reader.readString();
            final byte num_option = reader.readByte();
            Tools.logDebug("INTERACT_EXAMINATION name = " + title2 + ", msg = " + body2 + ", num = " + num_option);
            this.optionCount = num_option;
            this.options = new String[num_option];
            this.levelCosts = new int[num_option];
            for (int n17 = 0; n17 < num_option; ++n17) {
                this.levelCosts[n17] = reader.readInt();
                this.options[n17] = reader.readString();
                if (num_option > 4) {
                    if (this.levelCosts[n17] == 5) {
                        this.gridRows |= 0x20;
                    }
                    else if (this.levelCosts[n17] == 6) {
                        this.gridRows |= 0x40;
                    }
                    else if (this.levelCosts[n17] == 7) {
                        this.gridRows |= 0x80;
                    }
                }
            }
            this.actionSelector = new ButtonGroup(MessageDialog.panelX, MessageDialog.panelY, MessageDialog.textWidth, Tools.cellSize, 6, 4, 20);
            this.actionSelector.setRenderer(this);
            this.actionSelector.setScrollable(true);
            this.actionSelector.getScrollBar().setX(PetMenu.barWidth);
            this.actionSelector.getScrollBar().setY(PetMenu.barY);
            this.actionSelector.getScrollBar().setHeight(PetMenu.barX);
            this.actionDispatcher.showOptions(title2, null, null, this);
            final StringBuffer buff = new StringBuffer();
            this.countdownBase = reader.readByte();
            this.hint = String.valueOf(this.countdownBase) + "." + body2;
            final short rank = reader.readShort();
            final short score = reader.readShort();
            buff.append("您当前第").append(rank).append("名，").append(score).append("分。");
            for (byte top_num = reader.readByte(), n18 = 0; n18 < top_num; ++n18) {
                final String name = reader.readString();
                final short b = reader.readShort();
                buff.append("第").append(n18 + 1).append("名:").append(name).append("(").append(b).append("分) ");
            }
            this.label = buff.toString();
            Tools.logDebug("inter exam m_tipMsg = " + this.label);
            this.lastClickIndex = -1;
            this.lastHoverIndex = -1;
            this.menuHidden = false;
            this.countdownStartMillis = System.currentTimeMillis();
        }
        else if (code == 34) {
            this.lastClickIndex = reader.readByte();
            this.menuHidden = true;
        }
        else if (code == 35) {
            this.state = 35;
            final String title3 = reader.readString();
            final String body3 = reader.readString();
            final byte num2 = reader.readByte();
            this.options = new String[num2];
            this.levelCosts = new int[num2];
            for (int n19 = 0; n19 < num2; ++n19) {
                this.levelCosts[n19] = reader.readInt();
                this.options[n19] = reader.readString();
            }
            this.actionDispatcher.showOptions(title3, this.options, body3, null);
            this.countdownStartMillis = System.currentTimeMillis();
        }
        else if (code == 36) {
            this.state = 36;
            this.mode2 = reader.readByte();
            this.actionDispatcher.showOptions("\u5236\u4f5c\u4ed9\u5668", null, null, this);
        }
        else if (code == 37) {
            this.state = 37;
            (this.session = new ForgeRecipe()).read(reader);
            this.session.result = this.session.base;
            this.openOptionMenu();
        }
    }
    
    public void setTitle(final String str) {
        this.targetName = str;
        this.mode2 = 0;
    }
    
    @Override
    public ClickResult pollEvent() {
        return null;
    }
    
    public void drawGangList(final CanvasGraphics g) {
        MainCanvas.getInstance();
        MainCanvas.drawDialog(g, "\u5e2e\u6d3e\u5217\u8868", "确定", "返回");
        this.screen.drawInfoBanner(g, Tools.arrowY, Tools.cardX, "\u540d\u79f0", 20);
        this.screen.drawInfoBanner(g, Tools.cardHeight, Tools.cardX, "\u7e41\u8363\u5ea6", 20);
        if (this.confirmSelector != null) {
            this.confirmSelector.draw(g);
        }
        MainCanvas.drawHeaderPanel(g);
    }
}
