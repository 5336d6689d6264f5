/*
 * Drives a guild panel that shows one of several views chosen by viewMode: info fields (1), the
 * guild list (2), applicants (3), members (4, or 6 when adjusting ranks), the management menu (5)
 * and nearby players (7). The on... packet handlers read a PacketReader, fill the entry arrays,
 * rebuild the ButtonGroup list views and switch viewMode; the list views call back into drawItemIn
 * to paint rows. Within a view the byte field state picks the list or an overlay (popup menu,
 * option dialog, confirm dialog), while dialogOpen puts the shared MessageDialog in front of every
 * view. draw and update dispatch on the same viewMode values, so a new view needs a branch in
 * both.
 */
package unnamed;

public class GuildPanel implements ListCallback, BattleRenderer, SlotDrawer {
	/**
	 * Each entry indexes GameConstants.menuItemNames and becomes one vertically stacked tab; its
	 * array position is the tab index passed to host.handleBangRequest.
	 */
	static int[] tabTypes;
	public static String[] rankNames;
	public static String[] positionNames;
	public static String[] promoteDemoteOptions;
	public static String transferHint;
	public static String transferSuccessMsg;
	public static String transferCancelledMsg;
	public static String[] transferOptions;
	/**
	 * Says what confirming the shared MessageDialog does: 1 sends the retire state, 2 requests the
	 * recruit list, and any other value only closes it.
	 */
	byte dialogMode;
	boolean dialogOpen;
	boolean suspended;
	int selectedTab;
	/**
	 * Filled by both onTargetList (applicants, view 3) and onNearPlayers (view 7), so those views
	 * read whichever list arrived last.
	 */
	private FriendEntry[] nearPlayers;
	/**
	 * Grows in pages of 20 through onMemberList; slots past listSize may be null.
	 */
	private FriendEntry[] memberList;
	private int memberPage;
	private FriendEntry[] bangList;
	private int bangPage;
	/**
	 * Overlay sub-state of the current view: 0 is the bare list, 1 is a popup or text input, and 2
	 * to 4 are view-specific dialogs; every handler returns to 0 once its overlay is answered or
	 * cancelled.
	 */
	private byte state;
	MessageDialog infoDialog;
	MessageDialog adjustDialog;
	boolean memberHasMore;
	public String bangName;
	public int bangId;
	public String leaderName;
	public String introduction;
	public String announcement;
	public byte level;
	public int ranking;
	public int activity;
	public int prosperity;
	InfoWidget infoWidget;
	ButtonGroup bangListView;
	ButtonGroup targetListView;
	ButtonGroup memberListView;
	ButtonGroup menuListView;
	ButtonGroup nearPlayerListView;
	int selectedBangIndex;
	boolean memberLoadRequested = false;
	boolean bangListLoading = false;
	boolean bangHasMore = true;
	/**
	 * Row count shared by the guild list, member list and applicant list; each handler that
	 * rebuilds one of them overwrites it.
	 */
	private int listSize = 0;
	private GameEngine host;
	private boolean menuOpened;
	/**
	 * Stays 0 until a packet handler or setViewMode picks a view, and draw and update do nothing
	 * view-specific at 0.
	 */
	private int viewMode;

	public GuildPanel(GameEngine host) {
		this.host = host;
		this.menuOpened = false;
		this.viewMode = 0;
	}

	/**
	 * Takes the row to drop from targetListView's current selection, not from the argument. It
	 * shifts later applicants left by one and shrinks listSize. Example: listSize 3 with row 0
	 * selected moves rows 1 and 2 to 0 and 1, clears slot 2, and leaves listSize 2.
	 */
	private void removeEntry(int entryIndex) {
		int index = this.targetListView.getSelectedIndex();
		this.nearPlayers[index] = null;

		while (index < this.listSize - 1) {
			this.nearPlayers[index] = this.nearPlayers[index + 1];
			index++;
		}
		// After the shift the last live slot still holds a copy of its neighbour, so it is
		// cleared.
		this.nearPlayers[this.listSize - 1] = null;
		this.listSize--;

		// The view is rebuilt for the new row count, and its selection is read first because the
		// old view is replaced. The new selection moves one row up, so removing row 2 selects row
		// 1; removing row 0 leaves the new view's default selection.
		if (this.listSize != 0) {
			int savedIndex = this.targetListView.getSelectedIndex();
			this.targetListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, this.listSize, 20);
			this.targetListView.setRenderer(this);
			if (savedIndex > 0) {
				this.targetListView.setSelectedIndex(savedIndex - 1);
			}
		} else {
			this.targetListView = null;
		}
	}

	private void drawPopup(CanvasGraphics g) {
		PopupMenu.getInstance().draw(g);
	}

	private void drawInfoDialog(CanvasGraphics g) {
		this.infoDialog.drawDialog(g);
	}

	/**
	 * Draws two column headers and the guild rows. It then draws the overlay for state: 1 is the
	 * join/detail popup, and 2 is the detail dialog built by onBangDetail.
	 */
	private void drawBangInfo(CanvasGraphics g) {
		this.host.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "名称", 20);
		this.host.drawInfoBanner(g, Tools.bannerWidth, Tools.cardX, "繁荣度", 20);
		if (this.bangListView != null) {
			this.bangListView.draw(g);
		}
		MainCanvas.drawFooterPanel(g);
		if (state == 1) {
			drawPopup(g);
		} else if (state == 2) {
			drawInfoDialog(g);
		}
	}

	/**
	 * Returns true only for the back key on the list, or when there is no list and host flag
	 * 0x20000 or 0x40000 is set; every other path returns false. In state 0 a row confirm (type 2)
	 * opens a two-option popup and type 10 reports the row reached by scrolling.
	 */
	private boolean handleBangListInput() {
		boolean consumed = true;
		if (this.state == 0) {
			updateTabSelection();
			if (this.bangListView != null) {
				ClickResult result = this.bangListView.handleKey(MainCanvas.getInstance().heroState);
				if (result.type == 2) {
					this.state = 1;
					this.selectedBangIndex = result.value;
					String[] options = new String[] { "帮派信息", "申请加入" };
					// The popup's y is the row's position among the visible rows times cellSize
					// plus 150, so it opens beside the chosen row.
					PopupMenu.getInstance().show(350, (this.bangListView.getRelativeIndex() * Tools.cellSize) + 150, options, true);
				} else if (result.type == 10) {
					// reaching the end of a full page asks for the next one
					if ((result.value % 20) == 0 && this.bangHasMore && !this.bangListLoading) {
						// This flag blocks repeat requests until onBangList clears it. Example:
						// reaching row value 40 while on page 2 requests page 3 once.
						this.bangListLoading = true;
						Tools.logDebug("will load next page ----");
						this.host.requestGeneralPage(this.bangPage + 1);
					}
				} else if (result.type == 1) {
					return consumed;
				}
			} else if (this.host.hasFlag(0x20000) || this.host.hasFlag(0x40000)) {
				return consumed;
			}
		} else if (this.state == 1) {
			ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				// The touch y is moved off screen after closing a popup. The same value is used
				// everywhere a dialog is dismissed.
				TouchKeyView.touchY = -1000;
				// Option 0 calls recruitGeneral with the guild id, and any other option calls
				// requestGeneralDetail, whose reply in onBangDetail opens the state 2 dialog.
				if (result.value == 0) {
					this.host.recruitGeneral(this.bangList[this.selectedBangIndex].id);
				} else {
					this.host.requestGeneralDetail(this.bangList[this.selectedBangIndex].id);
				}
				this.state = 0;
			} else if (result.type == 1) {
				TouchKeyView.touchY = -1000;
				this.state = 0;
			}
		} else if (state == 2) {
			// Resolves the detail dialog from onBangDetail; confirming sends requestGeneralDetail
			// again for the same selected guild.
			ClickResult result = this.infoDialog.resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				TouchKeyView.touchY = -1000;
				this.state = 0;
				this.host.requestGeneralDetail(this.bangList[this.selectedBangIndex].id);
			} else if (result.type == 1) {
				TouchKeyView.touchY = -1000;
				this.state = 0;
			}
		}
		return false;
	}

	private void drawMenu(CanvasGraphics g) {
		PopupMenu.getInstance().draw(g);
	}

	/**
	 * Handles the applicant list (view 3). Choices 1 and 2 send sendPairFiftyFour with flag 1 or 0
	 * and drop the applicant locally. Choices 0, 3 and 4 send the view-info, friend and mail
	 * requests and keep the row.
	 */
	private boolean handleApplicantInput() {
		boolean consumed = true;
		if (this.state == 0) {
			updateTabSelection();
			if (this.targetListView != null) {
				ClickResult result = this.targetListView.handleKey(MainCanvas.getInstance().heroState);
				if (result.type == 2) {
					this.state = 1;
					String[] options = new String[] { "查看信息", "招收入帮", "拒绝入帮", "加为好友", "发送信件" };
					int y = this.targetListView.getRelativeIndex() * Tools.cellSize + 70;
					PopupMenu.getInstance().show(200, y, options, true);
				} else if (result.type == 1) {
					// Once the management menu has been used, back returns to view 5 and reports
					// false. Otherwise back returns true to the caller.
					if (!this.menuOpened) {
						return consumed;
					}
					this.viewMode = 5;
				}
			} else if (this.host.hasFlag(0x20000) || this.host.hasFlag(0x40000)) {
				if (!this.menuOpened) {
					return consumed;
				}
				this.viewMode = 5;
			}
		} else if (this.state == 1) {
			ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				// The state is reset before acting, and the index is read before removeEntry,
				// because removeEntry replaces targetListView.
				this.state = 0;
				int choice = result.value;
				int index = this.targetListView.getSelectedIndex();
				if (choice == 0) {
					this.host.sendCommandTwenty(2, this.nearPlayers[index].id);
					return consumed;
				}
				if (choice == 1) {
					// sendPairFiftyFour sends the applicant id with flag 1 for choice 1 and flag 0
					// for choice 2; in both cases removeEntry then drops the row locally, so the
					// list does not wait for a server reply.
					this.host.sendPairFiftyFour(this.nearPlayers[index].id, 1);
					removeEntry(index);
				} else if (choice == 2) {
					this.host.sendPairFiftyFour(this.nearPlayers[index].id, 0);
					removeEntry(index);
				} else if (choice == 3) {
					this.host.sendIntValue43(this.nearPlayers[index].id);
				} else if (choice == 4) {
					this.host.sendNamed(this.nearPlayers[index].id, this.nearPlayers[index].name);
				}
			} else if (result.type == 1) {
				this.state = 0;
			}
		}
		return false;
	}

	private void drawDialogOverlayAlt(CanvasGraphics g) {
		MessageDialog.getInstance().drawDialog(g);
	}

	/**
	 * Handles the member list in view 4 (popup of contact actions) and view 6 (rank adjustment). A
	 * smaller guild rank number outranks a larger one, so the hero may only adjust members whose
	 * grade number is larger than the hero's rank.
	 */
	private boolean handleMemberInput() {
		boolean consumed = true;
		if (this.state == 0) {
			updateTabSelection();
			if (this.memberListView != null) {
				ClickResult result = this.memberListView.handleKey(MainCanvas.getInstance().heroState);
				if (result.type == 2) {
					Tools.logDebug("bangpai , press ok ---");
					if (this.viewMode == 6) {
						Tools.logDebug("bangpai , press ok1 ---");
						// Ranks 1 and 2 open the full rank list (state 2). Rank 3 may only toggle
						// a grade 6 member between the hero's own hall (relationState) and no hall
						// (titleId 0), which uses state 4. Other ranks get nothing.
						if (GameEngine.getHero().getGuildRank() < this.memberList[result.value].grade) {
							if (GameEngine.getHero().getGuildRank() != 1 && GameEngine.getHero().getGuildRank() != 2) {
								if (GameEngine.getHero().getGuildRank() == 3) {
									Tools.logDebug("bangpai , tangzhu is ---");
									if (this.memberList[result.value].grade == 6
											&& (this.memberList[result.value].titleId == GameEngine.getHero().relationState
													|| this.memberList[result.value].titleId == 0)) {
										this.state = 4;
										// Offers option text 1 when the member already sits in the
										// hero's hall and option text 0 otherwise, as a
										// single-entry dialog.
										String option = promoteDemoteOptions[this.memberList[result.value].titleId == GameEngine
												.getHero().relationState ? 1 : 0];
										this.adjustDialog = new MessageDialog();
										this.adjustDialog.showOptions("调整位阶", new String[] { option }, "请选择要调整的位阶", null);
									}
								}
							} else {
								this.state = 2;
								this.adjustDialog = new MessageDialog();
								// Rank 1 gets 10 options: index 0 is rankNames[1], 1 to 4 are each
								// hall plus rankNames[2], 5 to 8 are each hall plus rankNames[3],
								// and 9 is the plain member label. Rank 2 gets the same list
								// without the first entry, so every later index is one lower.
								String[] options = new String[GameEngine.getHero().getGuildRank() == 1 ? 10 : 9];
								int i;
								if (GameEngine.getHero().getGuildRank() == 1) {
									options[0] = rankNames[1];
									for (i = 0; i < 4; i++) {
										options[i + 1] = String.valueOf(positionNames[i + 1]) + rankNames[2];
									}
									for (i = 0; i < 4; i++) {
										options[i + 5] = String.valueOf(positionNames[i + 1]) + rankNames[3];
									}
									options[9] = "帮众";
								} else {
									for (i = 0; i < 4; i++) {
										options[i] = String.valueOf(positionNames[i + 1]) + rankNames[2];
									}
									for (i = 0; i < 4; i++) {
										options[i + 4] = String.valueOf(positionNames[i + 1]) + rankNames[3];
									}
									options[8] = "帮众";
								}
								this.adjustDialog.showOptions("调整位阶", options, "请选择要调整的位阶", null);
							}
						}
					} else {
						Tools.logDebug("bangpai , press ok 2 ---");
						// No popup opens for the hero's own row.
						if (this.memberList[result.value].id != GameEngine.getHero().roleId) {
							this.state = 1;
							// Only ranks 1 and 2 get the fourth option, which leads to the expel
							// confirmation in state 3.
							String[] options = GameEngine.getHero().getGuildRank() != 1
									&& GameEngine.getHero().getGuildRank() != 2
											? new String[] { "查看信息", "加为好友", "发送信件" }
											: new String[] { "查看信息", "加为好友", "发送信件", "逐出帮派" };
							// Uses a fixed row height of 32 here, while the other popups use
							// Tools.cellSize.
							int y = this.memberListView.getRelativeIndex() * 32 + 70;
							PopupMenu.getInstance().show(300, y, options, true);
						}
					}
				} else if (result.type == 10) {
					// Paging works as in the guild list; the second argument to requestDataLoad is
					// 1 in view 6 and 0 in view 4, matching the page 1 load sent from the
					// management menu.
					if (result.value % 20 == 0 && this.memberHasMore && !this.memberLoadRequested) {
						this.memberLoadRequested = true;
						Tools.logDebug("bangpai will load member next page ----");
						if (this.viewMode == 6) {
							this.host.requestDataLoad(this.memberPage + 1, 1);
						} else {
							this.host.requestDataLoad(this.memberPage + 1, 0);
						}
					}
				} else if (result.type == 1) {
					// Back in view 4 returns true; in view 6 it returns to the management menu
					// without rebuilding it.
					if (this.viewMode != 6) {
						return consumed;
					}
					this.viewMode = 5;
				}
			} else if (this.host.hasFlag(0x20000) || this.host.hasFlag(0x40000)) {
				return consumed;
			}
		} else if (state == 1) {
			ClickResult result = PopupMenu.getInstance().getResult(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				int choice = result.value;
				int index = this.memberListView.getSelectedIndex();
				if (choice == 0) {
					this.host.sendCommandTwenty(2, memberList[index].id);
					this.state = 0;
				} else if (choice == 1) {
					this.host.sendIntValue43(memberList[index].id);
					this.state = 0;
				} else if (choice == 2) {
					this.host.sendNamed(memberList[index].id, memberList[index].name);
					this.state = 0;
				} else if (choice == 3) {
					// The confirmation uses the shared MessageDialog singleton, which
					// drawDialogOverlayAlt draws while state is 3.
					this.state = 3;
					String confirmText = "是否真的要将" + memberList[index].name + "逐出帮派？";
					MessageDialog.getInstance().showMessage(confirmText);
				}
			} else if (result.type == 1) {
				this.state = 0;
			}
		} else if (state == 2) {
			ClickResult result = this.adjustDialog.resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				Tools.logDebug("bangpai key value = " + result.value);
				int index = this.memberListView.getSelectedIndex();
				// requiredRank turns the option into the grade it grants, and the request is sent
				// only if the hero outranks that grade. Example: a rank 2 hero picking option 5
				// gives required grade 4; 2 < 4, so sendWaitRequest(id, 4, 5 - 3 = 2) is sent.
				if (GameEngine.getHero().getGuildRank() < requiredRank(result.value)) {
					if (GameEngine.getHero().getGuildRank() == 1) {
						if (result.value == 0) {
							this.host.sendWaitRequest(memberList[index].id, 2, 0);
						} else if (result.value >= 1 && result.value <= 4) {
							this.host.sendWaitRequest(memberList[index].id, 3, result.value);
						} else if (result.value >= 5 && result.value <= 8) {
							this.host.sendWaitRequest(memberList[index].id, 4, result.value - 4);
						} else if (result.value == 9) {
							this.host.sendWaitRequest(memberList[index].id, 6, 0);
						}
					} else if (GameEngine.getHero().getGuildRank() == 2) {
						if (result.value >= 0 && result.value <= 3) {
							this.host.sendWaitRequest(memberList[index].id, 3, result.value + 1);
						} else if (result.value >= 4 && result.value <= 7) {
							this.host.sendWaitRequest(memberList[index].id, 4, result.value - 3);
						} else if (result.value == 8) {
							this.host.sendWaitRequest(memberList[index].id, 6, 0);
						}
					}
					// When the rank check fails, state stays 2, so the dialog stays open for
					// another choice.
					this.state = 0;
				}
			} else if (result.type == 1) {
				this.state = 0;
			}
		} else if (state == 3) {
			ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				this.host.dismissGeneral(memberList[this.memberListView.getSelectedIndex()].id);
				this.state = 0;
			} else if (result.type == 1) {
				this.state = 0;
			}
		} else if (state == 4) {
			// Resolves the single-option hall toggle built for rank 3 heroes.
			ClickResult result = this.adjustDialog.resolveKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				int index = this.memberListView.getSelectedIndex();
				if (result.value == 0) {
					// Updating titleId locally means the next tap on this member offers the
					// opposite option.
					if (memberList[index].titleId == 0) {
						this.host.sendWaitRequest(memberList[index].id, 6, GameEngine.getHero().relationState);
						memberList[index].titleId = GameEngine.getHero().relationState;
					} else {
						this.host.sendWaitRequest(memberList[index].id, 6, 0);
						memberList[index].titleId = 0;
					}
					this.state = 0;
				}
			} else if (result.type == 1) {
				this.state = 0;
			}
		}
		return false;
	}

	/**
	 * Draws three column headers, then grid rows (8 in layout 0, 7 in layout 1), then the overlay
	 * for state; states 2 and 4 both reuse adjustDialog.
	 */
	private void drawMemberList(CanvasGraphics g) {
		this.host.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "帮众名称", 20);
		this.host.drawInfoBanner(g, Tools.cardY, Tools.cardX, "帮派位阶", 20);
		this.host.drawInfoBanner(g, Tools.bannerWidth, Tools.cardX, "贡献度", 20);
		if (this.memberListView != null) {
			this.memberListView.draw(g);
		}
		if (MainCanvas.layoutMode == 0) {
			MainCanvas.drawGridRows(g, 14923881, 8, Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize);
		} else if (MainCanvas.layoutMode == 1) {
			MainCanvas.drawGridRows(g, 14923881, 7, Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize);
		}
		if (state == 1) {
			drawMenu(g);
		} else if (state == 2) {
			this.adjustDialog.drawDialog(g);
		} else if (state == 3) {
			drawDialogOverlayAlt(g);
		} else if (state == 4) {
			this.adjustDialog.drawDialog(g);
		}
	}

	/**
	 * Has no overlay states: a row confirm sends promoteGeneral for that nearby player at once.
	 */
	private boolean handleNearbyInput() {
		boolean consumed = true;
		updateTabSelection();
		if (this.nearPlayerListView != null) {
			ClickResult result = this.nearPlayerListView.handleKey(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				this.host.promoteGeneral(this.nearPlayers[result.value].id);
				return consumed;
			}
			if (result.type == 1) {
				return consumed;
			}
		} else if (this.host.hasFlag(0x20000) || this.host.hasFlag(0x40000)) {
			return consumed;
		}
		return false;
	}

	private void drawRequestPopup(CanvasGraphics g) {
		PopupMenu.getInstance().draw(g);
	}

	/**
	 * Reads the shared MessageDialog every frame; a true result makes update close dialogOpen.
	 */
	private boolean handleDialogInput() {
		boolean consumed = true;
		ClickResult result = MessageDialog.getInstance().resolveKey(MainCanvas.getInstance().heroState);
		// In mode 1, confirming option 0 sends the hero's current retire state. The same state
		// chose the text of that option in handleManageInput, so the button and the request stay
		// in step.
		if (this.dialogMode == 1) {
			if (result.type == 1) {
				TouchKeyView.touchY = -1000;
				return consumed;
			}
			if (result.type == 2) {
				TouchKeyView.touchY = -1000;
				if (result.value == 0) {
					this.host.sendByteNineteen(GameEngine.getHero().getRetireState());
				}
				return consumed;
			}
		} else if (this.dialogMode == 2) {
			if (result.type == 1) {
				TouchKeyView.touchY = -1000;
				return consumed;
			}
			if (result.type == 2) {
				TouchKeyView.touchY = -1000;
				this.host.requestRecruitList();
				return consumed;
			}
		} else if (result.type == 2 || result.type == 1) {
			return consumed;
		}
		return false;
	}

	private void drawApplicantList(CanvasGraphics g) {
		this.host.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "申请人", 20);
		this.host.drawInfoBanner(g, Tools.bannerWidth, Tools.cardX, "等级", 20);
		if (this.targetListView != null) {
			this.targetListView.draw(g);
		}
		MainCanvas.drawFooterPanel(g);
		if (this.state == 1) {
			drawRequestPopup(g);
		}
	}

	/**
	 * View 1 has no list of its own; it only reacts to tab taps and the two host flags.
	 */
	private boolean handleIdleInput() {
		boolean consumed = true;
		if (this.state == 0) {
			updateTabSelection();
			if (this.host.hasFlag(0x20000) || this.host.hasFlag(0x40000)) {
				return consumed;
			}
		}
		return false;
	}

	private void drawNearbyList(CanvasGraphics g) {
		this.host.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "玩家名称", 20);
		this.host.drawInfoBanner(g, Tools.bannerWidth, Tools.cardX, "玩家等级", 20);
		if (this.nearPlayerListView != null) {
			this.nearPlayerListView.draw(g);
		}
		MainCanvas.drawFooterPanel(g);
	}

	/**
	 * A row is picked by type 2 or type 8. Rank 1 has six entries and ranks 2 and 3 have four,
	 * matching the row counts in openManagePanel and the labels in drawItemIn; other ranks get two
	 * rows that trigger nothing. Returns true only for the back key on the menu.
	 */
	private boolean handleManageInput() {
		boolean consumed = false;
		if (state == 0) {
			int index;
			updateTabSelection();
			ClickResult result;
			if ((result = this.menuListView.handleKey(MainCanvas.getInstance().heroState)).type != 2
					&& result.type != 8) {
				if (result.type == 1) {
					return true;
				}
			} else {
				// menuOpened lets back in the applicant and member views return here instead of
				// leaving the panel.
				this.menuOpened = true;
				index = this.menuListView.getSelectedIndex();
				if (GameEngine.getHero().getGuildRank() == 1) {
					if (index == 0) {
						this.host.requestGeneralList();
					} else if (index == 1) {
						// Resets paging before loading page 1 of the rank-adjust list, because
						// onMemberList only ever clears memberHasMore.
						this.memberHasMore = true;
						this.host.requestDataLoad(1, 1);
					} else if (index == 2) {
						this.host.sendCommandH(22);
					} else if (index == 3) {
						this.host.sendCommandH(23);
					} else if (index == 4) {
						// Opens a text input with id 24; its confirmed value goes to
						// requestGeneralsByType in state 1, and update skips flushBuffer while it
						// is open.
						this.state = 1;
						PopupManager.getInstance().setInput(24, "修改帮派活动时间", null);
						PopupManager.getInstance().showCaption("时间");
					} else if (index == 5) {
						Tools.logDebug("bangpai enter bangzhu ");
						// The first option shows transferOptions[0] or [1] depending on the retire
						// state; handleDialogInput acts only on index 0.
						String[] options = new String[] {
								GameEngine.getHero().getRetireState() == 0 ? transferOptions[0] : transferOptions[1],
								transferOptions[2] };
						MessageDialog.getInstance().showOptions("帮主传位", options, transferHint, null);
						this.dialogOpen = true;
						this.dialogMode = 1;
					}
				} else if (GameEngine.getHero().getGuildRank() == 2 || GameEngine.getHero().getGuildRank() == 3) {
					if (index == 0) {
						this.host.requestGeneralList();
					} else if (index == 1) {
						this.memberHasMore = true;
						this.host.requestDataLoad(1, 1);
					} else if (index == 2) {
						this.host.sendCommandH(22);
					} else if (index == 3) {
						this.state = 1;
						PopupManager.getInstance().setInput(24, "修改帮派活动时间", null);
						PopupManager.getInstance().showCaption("时间");
					}
				}
			}
		} else if (this.state == 1) {
			ClickResult result = PopupManager.getInstance().handleInput(MainCanvas.getInstance().heroState);
			if (result.type == 2) {
				this.host.requestGeneralsByType(result.value);
				this.state = 0;
			} else if (result.type == 1) {
				this.state = 0;
			}
		}
		return consumed;
	}

	/**
	 * Layout 0 offsets every box by MainCanvas.offsetX/offsetY, while layout 1 uses absolute
	 * coordinates. The infoWidget then calls back into draw(g, component, ...) for each field.
	 */
	private void drawBackground(CanvasGraphics g) {
		if (MainCanvas.layoutMode == 0) {
			MainCanvas.drawBox(g, Tools.panelX + MainCanvas.offsetX, Tools.panelY + MainCanvas.offsetY, 111,
					Tools.panelHeight);
			MainCanvas.drawBox(g, MainCanvas.offsetX + 123, Tools.panelY + MainCanvas.offsetY, 668, 91);
			MainCanvas.drawBox(g, MainCanvas.offsetX + 123, MainCanvas.offsetY + 155, 334, 260);
			MainCanvas.drawBox(g, MainCanvas.offsetX + 460, MainCanvas.offsetY + 155, 331, 260);
			MainCanvas.drawBorderBox(g, MainCanvas.offsetX + 15, MainCanvas.offsetY + 66, 99, 344);
		} else if (MainCanvas.layoutMode == 1) {
			MainCanvas.drawBox(g, Tools.panelX, Tools.panelY, 88, Tools.panelHeight);
			MainCanvas.drawBox(g, 94, Tools.panelY, 382, 66);
			MainCanvas.drawBox(g, 94, 109, 189, 170);
			MainCanvas.drawBox(g, 287, 109, 189, 170);
			MainCanvas.drawBorderBox(g, 8, 45, 79, 230);
		}
		// infoWidget is created in onBangInfo, and draw reaches this method only in view 1.
		this.infoWidget.draw(g);
	}

	private void drawTimeDialog(CanvasGraphics g) {
		PopupManager.getInstance().draw(g);
	}

	private void drawManageList(CanvasGraphics g) {
		this.host.drawInfoBanner(g, Tools.cardWidth, Tools.cardX, "管理项目", 20);
		this.menuListView.draw(g);
		MainCanvas.drawFooterPanel(g);
		if (state == 1) {
			drawTimeDialog(g);
		}
	}

	/**
	 * Maps a rank-adjust option index to the grade it grants. For a rank 1 hero, 0 gives 2, 1 to 4
	 * give 3, 5 to 8 give 4, and anything else gives 6. For other ranks, 0 to 3 give 3, 4 to 7
	 * give 4, and anything else gives 6. Grades are rankNames indexes plus one.
	 */
	int requiredRank(int choice) {
		int rank = 3;
		if (GameEngine.getHero().getGuildRank() == 1) {
			if (choice == 0) {
				rank = 2;
			} else if (choice < 1 || choice > 4) {
				rank = choice >= 5 && choice <= 8 ? 4 : 6;
			}
		} else if (choice < 0 || choice > 3) {
			rank = choice >= 4 && choice <= 7 ? 4 : 6;
		}
		return rank;
	}

	@Override
	public int draw2(CanvasGraphics g, int x, int y) {
		return 0;
	}

	@Override
	public int drawWith(CanvasGraphics g, int x, int y, int width) {
		return 0;
	}

	/**
	 * The tab rectangles here must match the hit test in updateTabSelection: x hintX, y hintY plus
	 * hintWidth per tab.
	 */
	public void drawTabs(CanvasGraphics g) {
		int y = Tools.hintY;
		for (int i = 0; i < tabTypes.length; i++) {
			if (i == this.selectedTab) {
				g.setColor(5242367);
			} else {
				g.setColor(11053224);
			}
			this.host.drawLabelBox(g, Tools.hintX, y, GameConstants.menuItemNames[tabTypes[i]], 20);
			y += Tools.hintWidth;
		}
	}

	@Override
	public void drawFocusedItem(CanvasGraphics g, int i, int x, int y, int w, int h, int style) {
		MainCanvas.drawFrameSmall(g, x, y, w);
	}

	@Override
	public void drawFocusedItemIn(CanvasGraphics g, int i, int x, int y, int w, int h, int style,
			ButtonGroup box) {
	}

	/**
	 * InfoWidget callback, active only in view 1. Components 100 to 105 draw one framed value
	 * each; 108 and 109 draw the announcement and introduction wrapped into a five-row grid, with
	 * a banner one cell above.
	 */
	@Override
	public void draw(CanvasGraphics g, int component, short x, short y, short w) {
		if (this.viewMode == 1) {
			if (component >= 100 && component <= 105) {
				MainCanvas.getInstance().drawFrameBar(g, x, y, w, 20);
				int tx = x + 6;
				int ty = y + 3;
				switch (component) {
					case 100: {
						g.drawString(this.bangName, tx, ty, 20);
						break;
					}
					case 101: {
						g.drawString(new StringBuilder(String.valueOf(this.level)).toString(), tx, ty, 20);
						break;
					}
					case 102: {
						g.drawString(new StringBuilder(String.valueOf(this.ranking)).toString(), tx, ty, 20);
						break;
					}
					case 103: {
						g.drawString(this.leaderName, tx, ty, 20);
						break;
					}
					case 104: {
						g.drawString(new StringBuilder(String.valueOf(this.prosperity)).toString(), tx, ty, 20);
						break;
					}
					case 105: {
						g.drawString(new StringBuilder(String.valueOf(this.activity)).toString(), tx, ty, 20);
						break;
					}
				}
			} else if (component == 108) {
				this.host.drawInfoBanner(g, x, y - Tools.cellSize, "帮派公告", 20);
				MainCanvas.drawGridRows(g, 14923881, 5, x, y, w, Tools.cellSize);
				Tools.drawWrappedLines(g, this.announcement, x, y + Tools.offsetX, w, 0, Tools.cellSize);
			} else if (component == 109) {
				this.host.drawInfoBanner(g, x, y - Tools.cellSize, "帮派介绍", 20);
				MainCanvas.drawGridRows(g, 14923881, 5, x, y, w, Tools.cellSize);
				Tools.drawWrappedLines(g, this.introduction, x, y + Tools.offsetX, w, 0, Tools.cellSize);
			}
		}
	}

	/**
	 * Reads a page number, a count, and then count records of int id, string name, int
	 * contribution, short grade and short titleId. A count below 20 marks the last page.
	 */
	public void onBangList(PacketReader reader) {
		if (this.bangList == null) {
			this.bangList = new FriendEntry[20];
		}
		this.bangListLoading = false;
		this.bangPage = reader.readByte();
		byte num = reader.readByte();
		Tools.logDebug("bangpai got list , page = " + this.bangPage + ", num = " + num);
		if (num < 20) {
			this.bangHasMore = false;
		} else {
			this.bangHasMore = true;
		}
		FriendEntry[] list = new FriendEntry[num];
		for (int i = 0; i < num; i++) {
			FriendEntry member = new FriendEntry();
			member.id = reader.readInt();
			member.name = reader.readString();
			member.contribution = reader.readInt();
			member.grade = reader.readShort();
			member.titleId = reader.readShort();
			list[i] = member;
		}
		// Later pages are appended, which needs the old list to hold the previous (page - 1) * 20
		// entries, so pages must arrive in order. Example: page 3 with 7 entries makes a 60-slot
		// array, keeps 40 old entries, adds the new ones at 40 to 46, and sets listSize to 47.
		if (this.bangPage > 1) {
			FriendEntry[] merged = new FriendEntry[this.bangPage * 20];
			System.arraycopy(this.bangList, 0, merged, 0, (this.bangPage - 1) * 20);
			System.arraycopy(list, 0, merged, (this.bangPage - 1) * 20, num);
			this.listSize = (this.bangPage - 1) * 20 + num;
			this.bangList = merged;
			this.bangListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, this.listSize, 20);
			this.bangListView.setRenderer(this);
			// Selects the first row of the new page and scrolls so that rowGap rows before it stay
			// visible.
			this.bangListView.setSelectedIndex((this.bangPage - 1) * 20);
			this.bangListView.getScrollBar().setOffset((this.bangPage - 1) * 20 - Tools.rowGap);
		} else {
			this.bangList = list;
			this.listSize = num;
			if (this.listSize > 0) {
				this.bangListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
						Tools.rowGap, this.listSize, 20);
				this.bangListView.setRenderer(this);
			} else {
				this.bangListView = null;
			}
			// flushBuffer is called here only when the first page arrives.
			this.host.flushBuffer();
		}
		this.viewMode = 2;
		Tools.logDebug("--bang get type_bang_list");
	}

	/**
	 * Mode 0 means any confirm or back closes the message.
	 */
	public void showMessage(String message) {
		MessageDialog.getInstance().showMessage(message);
		this.dialogOpen = true;
		this.dialogMode = 0;
	}

	/**
	 * The mode tells handleDialogInput what a confirm does; mode 2 requests the recruit list.
	 */
	public void showDialog(String message, int mode) {
		MessageDialog.getInstance().showMessage(message);
		this.dialogOpen = true;
		this.dialogMode = (byte) mode;
	}

	/**
	 * Returns what the active handler reports, which is mostly true for a back key. An open dialog
	 * takes all input, and suspended blocks the view handlers but not the dialog.
	 */
	public boolean update() {
		boolean consumed = false;
		// flushBuffer runs every frame except while the management time input (state 1 in view 5)
		// is open.
		if (this.state != 1 || this.viewMode != 5) {
			this.host.flushBuffer();
		}
		if (this.dialogOpen) {
			if (handleDialogInput()) {
				this.dialogOpen = false;
			}
		} else if (!this.suspended) {
			if (this.viewMode == 1) {
				consumed = handleIdleInput();
			} else if (this.viewMode == 2) {
				consumed = handleBangListInput();
			} else if (this.viewMode == 3) {
				consumed = handleApplicantInput();
			} else if (this.viewMode == 4 || this.viewMode == 6) {
				consumed = handleMemberInput();
			} else if (this.viewMode == 5) {
				consumed = handleManageInput();
			} else if (this.viewMode == 7) {
				consumed = handleNearbyInput();
			}
		}
		return consumed;
	}

	@Override
	public ClickResult pollEvent() {
		return null;
	}

	public void setViewMode(int mode) {
		this.viewMode = mode;
	}

	/**
	 * The shared dialog is drawn last so it sits above whichever view is active.
	 */
	public void draw(CanvasGraphics g) {
		MainCanvas.getInstance();
		MainCanvas.drawDialogAtPosition(g, "帮派", "确定", "返回");
		if (this.viewMode != 1) {
			MainCanvas.drawPanelFrame(g, MainCanvas.layoutMode);
		}
		if (this.viewMode == 1) {
			drawBackground(g);
			drawTabs(g);
		} else if (this.viewMode == 2) {
			drawTabs(g);
			drawBangInfo(g);
		} else if (this.viewMode == 3) {
			drawTabs(g);
			drawApplicantList(g);
		} else if (this.viewMode == 4 || this.viewMode == 6) {
			drawTabs(g);
			drawMemberList(g);
		} else if (this.viewMode == 5) {
			drawTabs(g);
			drawManageList(g);
		} else if (this.viewMode == 7) {
			drawTabs(g);
			drawNearbyList(g);
		}
		if (this.dialogOpen) {
			MessageDialog.getInstance().drawDialog(g);
		}
	}

	@Override
	public void drawItem(CanvasGraphics g, int i, int x, int y, int w, int h, int style) {
		g.setColor(16637580);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Paints one row for the list view that owns it. The highlighted row is drawn in red and the
	 * others in black; the columns depend on viewMode.
	 */
	@Override
	public void drawItemIn(CanvasGraphics g, int i, int x, int y, int w, int h, int style, ButtonGroup box) {
		if (this.viewMode == 2) {
			g.setColor(0);
			if (box.isHighlighted(i)) {
				g.setColor(16711680);
			}
			int textY = y + Tools.offsetX;
			int textX = x + 10;
			// Each set grade bit in a guild entry draws a different 12x12 region of state.png
			// before the name. The image is loaded once into host.actionImage.
			if (this.bangList != null && this.bangList[i] != null) {
				if (this.bangList[i].grade != 0) {
					if (this.host.actionImage == null) {
						this.host.actionImage = Tools.loadVipImage("/res/pic/state.png");
					}
					if ((this.bangList[i].grade & 1) != 0) {
						Tools.drawImageRegion(g, this.host.actionImage, 0, 12, 12, 12, textX - 15, textY);
					}
					if ((this.bangList[i].grade & 2) != 0) {
						Tools.drawImageRegion(g, this.host.actionImage, 0, 36, 12, 12, textX - 15, textY);
					}
				}
				g.drawString(this.bangList[i].name, textX, textY, 20);
				short contributionX = Tools.bannerWidth;
				g.drawString(Integer.toString(this.bangList[i].contribution), contributionX, textY, 20);
			}
		} else if (this.viewMode == 3) {
			g.setColor(0);
			if (box.isHighlighted(i)) {
				g.setColor(16711680);
			}
			int textY = Tools.offsetX + y;
			g.drawString(this.nearPlayers[i].name, x + 10, textY, 20);
			g.drawString(Integer.toString(this.nearPlayers[i].contribution), Tools.bannerWidth, textY, 20);
		} else if (this.viewMode == 7) {
			g.setColor(0);
			if (box.isHighlighted(i)) {
				g.setColor(16711680);
			}
			int textX = x + 10;
			int textY = Tools.offsetX + y;
			g.drawString(this.nearPlayers[i].name, textX, textY, 20);
			g.drawString(Integer.toString(this.nearPlayers[i].contribution), Tools.bannerWidth, textY, 20);
		} else if (this.viewMode == 4 || this.viewMode == 6) {
			int textY = y + Tools.offsetX;
			g.setColor(0);
			if (box.isHighlighted(i)) {
				g.setColor(16711680);
			}
			// Rows past the filled part of a merged page array can be null, so they are skipped.
			if (this.memberList == null || i >= this.memberList.length || this.memberList[i] == null) {
				return;
			}

			if (this.memberList[i].name != null) {
				g.drawString(this.memberList[i].name, x + 10, textY, 20);
			}
			// hall ranks are shown with their hall name in front
			String rankText = (this.memberList[i].grade == 3 || this.memberList[i].grade == 4
					|| this.memberList[i].grade == 6)
							? (String.valueOf(positionNames[this.memberList[i].titleId]) + rankNames[this.memberList[i].grade - 1])
							: rankNames[this.memberList[i].grade - 1];
			// rankNames is indexed by grade minus 1, so grade runs 1 to 6. positionNames[0] is
			// empty, so a titleId of 0 shows only the rank.
			g.drawString(rankText, Tools.cardY, textY, 20);
			g.drawString(Integer.toString(this.memberList[i].contribution), Tools.bannerWidth, textY, 20);
		} else if (this.viewMode == 5) {
			// The entry order must match the index branches in handleManageInput; ranks 2 and 3
			// have no slogan entry, so the time entry is index 3 for them.
			String entryText = "";
			int textY = Tools.offsetX + y;
			if (GameEngine.getHero().getGuildRank() == 1) {
				switch (i) {
					case 0: {
						entryText = "1.招收帮众";
						break;
					}
					case 1: {
						entryText = "2.调整位价";
						break;
					}
					case 2: {
						entryText = "3.变更帮派公告";
						break;
					}
					case 3: {
						entryText = "4.修改帮派口号";
						break;
					}
					case 4: {
						entryText = "5.修改帮派活动时间";
						break;
					}
					case 5: {
						entryText = "6.帮主传位";
						break;
					}
				}
			} else if (GameEngine.getHero().getGuildRank() == 2 || GameEngine.getHero().getGuildRank() == 3) {
				switch (i) {
					case 0: {
						entryText = "1.招收帮众";
						break;
					}
					case 1: {
						entryText = "2.调整位价";
						break;
					}
					case 2: {
						entryText = "3.变更帮派公告";
						break;
					}
					case 3: {
						entryText = "4.修改帮派活动时间";
						break;
					}
				}
			}
			g.setColor(0);
			if (box.isHighlighted(i)) {
				g.setColor(16711680);
			}
			g.drawString(entryText, x + 10, textY, 20);
		}
	}

	/**
	 * Reads, in order: int id, name, leader, byte level, unsigned short ranking, unsigned short
	 * prosperity, int activity, announcement and introduction. Then it builds the info widget with
	 * this panel as its renderer and switches to view 1.
	 */
	public void onBangInfo(PacketReader reader) {
		this.bangId = reader.readInt();
		this.bangName = reader.readString();
		this.leaderName = reader.readString();
		this.level = reader.readByte();
		this.ranking = reader.readUnsignedShort();
		this.prosperity = reader.readUnsignedShort();
		this.activity = reader.readInt();
		this.announcement = reader.readString();
		this.introduction = reader.readString();
		this.infoWidget = new InfoWidget(this, null, "/res/ui/widget_bang_info.xma");
		this.viewMode = 1;
		this.host.flushBuffer();
	}

	/**
	 * This reply has no prosperity or announcement. It leaves viewMode unchanged and sets state 2,
	 * so drawBangInfo and handleBangListInput show and resolve the dialog in view 2.
	 */
	public void onBangDetail(PacketReader reader) {
		this.bangId = reader.readInt();
		this.bangName = reader.readString();
		this.leaderName = reader.readString();
		this.level = reader.readByte();
		this.ranking = reader.readUnsignedShort();
		this.activity = reader.readInt();
		this.introduction = reader.readString();
		this.state = 2;
		this.infoDialog = new MessageDialog();
		StringBuffer buffer = new StringBuffer();
		buffer.append("名称:").append(this.bangName).append('|');
		buffer.append("帮主:").append(this.leaderName).append('|');
		buffer.append("等级:").append(this.level).append('|');
		buffer.append("排名:").append(this.ranking).append('|');
		buffer.append("活跃:").append(this.activity).append('|');
		buffer.append("口号:").append(this.introduction);
		// Each field is separated by '|' inside the labelled dialog text.
		this.infoDialog.showOptionsWithLabels("帮派信息", null, new String[] { "申请加入", "取消" }, buffer.toString(), null);
		this.host.flushBuffer();
	}

	/**
	 * Finds the first tab under the touch. Only a change of tab calls host.handleBangRequest,
	 * whose result is returned. Example: a tap on tab 2 while tab 0 is selected sets selectedTab
	 * to 2 and forwards 2.
	 */
	public boolean updateTabSelection() {
		boolean consumed = false;
		int i = 0;
		while (i < tabTypes.length) {
			if (!this.host.hitTest(Tools.hintX, Tools.hintY + Tools.hintWidth * i, Tools.itemWidth,
					Tools.itemHeight, false)) {
				++i;
				continue;
			}
			if (i != this.selectedTab) {
				this.selectedTab = i;
				consumed = this.host.handleBangRequest(i);
			}
			break;
		}
		return consumed;
	}

	/**
	 * The row count (6, 4 or 2 by guild rank) must match the labels in drawItemIn and the branches
	 * in handleManageInput.
	 */
	public void openManagePanel() {
		this.viewMode = 5;
		if (GameEngine.getHero().getGuildRank() == 1) {
			this.menuListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, 6, 20);
		} else if (GameEngine.getHero().getGuildRank() == 2 || GameEngine.getHero().getGuildRank() == 3) {
			this.menuListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, 4, 20);
		} else {
			this.menuListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, 2, 20);
		}
		this.menuListView.setRenderer(this);
	}

	/**
	 * Option 1 carries the transfer result. Flag 0 sets the retire state to 1, which flips the
	 * first transfer option the next time the menu opens; flag 1 resets it to 0. Any other option
	 * is followed by a message string.
	 */
	public void onTipResult(PacketReader reader) {
		byte flag = reader.readByte();
		byte option = reader.readByte();
		Tools.logDebug("bangpai go tip flg = " + flag + ", opt = " + option);
		if (option == 1) {
			if (flag == 0) {
				GameEngine.getHero().setRetireState((byte) 1);
				this.showMessage(transferSuccessMsg);
			} else {
				this.showMessage(transferCancelledMsg);
				GameEngine.getHero().setRetireState((byte) 0);
			}
		} else {
			this.showMessage(reader.readString());
		}
	}

	/**
	 * Applies the new grade and hall to whichever member row is selected now; a different member
	 * id in the reply is only logged.
	 */
	public void onRankTip(PacketReader reader) {
		Tools.logDebug("bangpai go ranktip ");
		byte flag = reader.readByte();
		if (flag == 1) {
			int memberId = reader.readInt();
			byte rank = reader.readByte();
			byte hall = reader.readByte();
			this.memberList[this.memberListView.getSelectedIndex()].grade = rank;
			this.memberList[this.memberListView.getSelectedIndex()].titleId = hall;
			Tools.logDebug("bangpai tip rank = " + rank + ", rank2 = " + hall);
			if (this.memberList[this.memberListView.getSelectedIndex()].id != memberId) {
				Tools.logDebug("error !!!!!!!!!!");
			}
		} else {
			this.showMessage(reader.readString());
		}
	}

	/**
	 * Each record is an int id, a name and a short value stored as contribution and shown as the
	 * player's level.
	 */
	public void onNearPlayers(PacketReader reader) {
		byte count = reader.readByte();
		this.nearPlayers = new FriendEntry[count];
		int i = 0;
		while (i < count) {
			int id = reader.readInt();
			String name = reader.readString();
			this.nearPlayers[i] = new FriendEntry(id, name);
			this.nearPlayers[i].contribution = reader.readShort();
			++i;
		}
		if (count > 0) {
			this.nearPlayerListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, count, 20);
			this.nearPlayerListView.setRenderer(this);
		} else {
			this.nearPlayerListView = null;
		}
		this.viewMode = 7;
		Tools.logDebug("-----bangpai type_bang_nearplayer");
		this.host.flushBuffer();
	}

	/**
	 * The count is read as a signed byte, and zero leaves targetListView null. State is reset so a
	 * popup left from an earlier list does not reappear.
	 */
	public void onTargetList(PacketReader reader) {
		this.listSize = reader.readByte();
		if (this.listSize != 0) {
			this.nearPlayers = new FriendEntry[this.listSize];
			int i = 0;
			while (i < this.listSize) {
				FriendEntry member = new FriendEntry();
				member.id = reader.readInt();
				member.name = reader.readString();
				Tools.logDebug("tobj name = " + member.name + ", i = " + i);
				member.contribution = reader.readShort();
				this.nearPlayers[i] = member;
				++i;
			}
			this.targetListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, this.listSize, 20);
			this.targetListView.setRenderer(this);
		} else {
			this.targetListView = null;
		}
		this.viewMode = 3;
		this.state = 0;
		this.host.flushBuffer();
	}

	/**
	 * Member records differ from guild records: int id, name, byte grade, byte titleId, then int
	 * contribution. memberHasMore is only cleared here and is set again by the management menu.
	 */
	public void onMemberList(PacketReader reader) {
		if (this.memberList == null) {
			this.memberList = new FriendEntry[20];
		}
		this.memberLoadRequested = false;
		this.memberPage = reader.readByte();
		byte num = reader.readByte();
		Tools.logDebug("bangpai got member pageMemberList = " + this.memberPage + ", num = " + num);
		if (num < 20) {
			this.memberHasMore = false;
		}
		FriendEntry[] list = new FriendEntry[num];
		for (int i = 0; i < num; i++) {
			FriendEntry member = new FriendEntry();
			member.id = reader.readInt();
			member.name = reader.readString();
			member.grade = reader.readByte();
			member.titleId = reader.readByte();
			member.contribution = reader.readInt();
			list[i] = member;
		}
		// Merging follows onBangList: page 3 with 5 entries keeps 40 old entries and gives
		// listSize 45. setTop and the scroll offset both start rowGap rows before the new page.
		if (this.memberPage > 1) {
			FriendEntry[] merged = new FriendEntry[this.memberPage * 20];
			System.arraycopy(this.memberList, 0, merged, 0, (this.memberPage - 1) * 20);
			System.arraycopy(list, 0, merged, (this.memberPage - 1) * 20, num);

			this.memberList = merged;
			this.listSize = (this.memberPage - 1) * 20 + num;
			this.memberListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
					Tools.rowGap, this.listSize, 20);
			this.memberListView.setRenderer(this);
			this.memberListView.setTop((this.memberPage - 1) * 20 - Tools.rowGap);
			this.memberListView.getScrollBar().setOffset((this.memberPage - 1) * 20 - Tools.rowGap);
		} else {
			this.memberList = list;
			this.listSize = num;
			if (this.listSize > 0) {
				this.memberListView = new ButtonGroup(Tools.boxWidth, Tools.boxX, Tools.bannerHeight, Tools.cellSize,
						Tools.rowGap, listSize, 20);
				this.memberListView.setRenderer(this);
			} else {
				this.memberListView = null;
			}
		}
		// Only an unset view becomes 4, so a page loaded for rank adjustment stays in view 6.
		if (this.viewMode == 0) {
			this.viewMode = 4;
		}
		this.host.flushBuffer();
	}

	static {
		// rankNames is indexed by grade minus 1, and positionNames by titleId with 0 meaning no
		// hall.
		rankNames = new String[] { "帮主", "副帮主", "堂主", "香主", "精英", "帮众" };
		positionNames = new String[] { "", "兵器堂", "百草堂", "试炼堂", "守御堂" };
		promoteDemoteOptions = new String[] { "升至本堂帮众", "降为普通帮众" };
		// The transfer texts are used by the management menu and onTipResult; transferOptions
		// indexes 0 and 1 are picked by retire state, and index 2 is the remaining option.
		transferHint = "\u60a8\u53ef\u4ee5\u5c06\u5e2e\u4e3b\u4e4b\u4f4d\u4f20\u7ed9\u5e2e\u6d3e\u7684\u526f\u5e2e\u4e3b\uff0c\u4f20\u4f4d\u529f\u80fd\u5c06\u4e8e24\u5c0f\u65f6\u540e\u81ea\u52a8\u751f\u6548\uff0c24\u5c0f\u65f6\u5185\u60a8\u53ef\u4ee5\u968f\u65f6\u64a4\u6d88\u4f20\u4f4d\u64cd\u4f5c\u6216\u9000\u51fa\u5e2e\u6d3e";
		transferSuccessMsg = "\u4f20\u4f4d\u6210\u529f\uff0c24\u5c0f\u65f6\u5185\u60a8\u53ef\u4ee5\u968f\u65f6\u64a4\u6d88\u4f20\u4f4d\u64cd\u4f5c";
		transferCancelledMsg = "\u5df2\u64a4\u6d88\u4f20\u4f4d\u72b6\u6001";
		transferOptions = new String[] { "\u7acb\u5373\u4f20\u4f4d", "\u64a4\u6d88\u4f20\u4f4d", "\u5173\u95ed" };
	}
}
