/*
 * Runs one modal prompt at a time as a small state machine in which -1 is idle and each begin
 * method picks a state and fills the shared dialog or popup. render draws for the current state,
 * and update routes input to the matching handler, which sends the answer through the engine and
 * returns true once the prompt is settled. Nothing here sets state back to -1; begin, beginTimed,
 * beginDialog and beginBill take effect only while it is negative, while beginQuiz and
 * beginCountdown always overwrite it. Timed states count whole seconds from startTime on each
 * render.
 */
package unnamed;

public class PromptState implements ListCallback {
   private GameEngine game;
   public byte state;
   /**
    * Value sent along with the answer to the request chosen by actionId.
    */
   private int actionParam;
   /**
    * Scroll position taken from the notice scroll bar; draw2 passes it plus one to the text
    * renderer.
    */
   private int pendingValue;
   /**
    * Seconds left in state 4, recomputed only by render; updateTimer answers on its own once it
    * reaches 0.
    */
   private int countdown;
   private long startTime;
   MessageDialog dialog;
   /**
    * Number of notice lines that fit in the dialog list.
    */
   private int limit;
   /**
    * Line count of the laid-out notice; scrolling is enabled only when it exceeds limit.
    */
   private int count;
   /**
    * Quiz choices as given to beginQuiz; the dialog gets a separate array of the same strings.
    */
   private String[] answers;
   private RichText bill;
   PopupManager secondDialog;
   /**
    * Selects which engine request handleAction sends, 1 to 10.
    */
   private int actionId;

   PromptState(GameEngine game) {
      this.answers = new String[4];
      this.countdown = 30;
      this.game = game;
      this.state = -1;
      this.dialog = new MessageDialog();
      this.secondDialog = new PopupManager();
   }

   /**
    * Only type 2 answers the quiz, sending the chosen value; other results keep it open.
    */
   private boolean updateQuiz() {
      ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
      boolean handled = true;
      if(result.type == 2) {
         this.game.sendByteOneSixtyNine(result.value);
      } else {
         handled = false;
      }

      return handled;
   }

   /**
    * Plain message: either dialog button ends it.
    */
   private boolean updateDialog() {
      ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
      return result.type == 2 || result.type == 1;
   }

   /**
    * Type 1 sends each request with 0 and type 2 with 1; actions 3, 7 and 9 act only on type 2.
    * Any other result returns false and keeps the prompt.
    */
   private boolean handleAction() {
      Role hero = GameEngine.getHero();
      // these requests are accepted without asking when the matching setting is on
      if(hero.uiFlags != null && hero.uiFlags[2]) {
         // Only actions 4 and 5 are accepted this way, answering 1 without reading any input.
         if(this.actionId == 5) {
            this.game.sendOptionPair(1, this.actionParam);
            return true;
         }

         if(this.actionId == 4) {
            this.game.sendOptionQuad(1, this.actionParam);
            return true;
         }
      }

      ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
      if(result.type == 1) {
         if(this.actionId == 1) {
            this.game.sendPairFiftyThree(0, this.actionParam);
         } else if(this.actionId == 2) {
            this.game.sendPairTwo(0, this.actionParam);
         } else if(this.actionId == 3) {
            ;
         } else if(this.actionId == 4) {
            this.game.sendOptionQuad(0, this.actionParam);
         } else if(this.actionId == 5) {
            this.game.sendOptionPair(0, this.actionParam);
         } else if(this.actionId == 6) {
            this.game.sendPairFiftyFourTwo(0, this.actionParam);
         } else if(this.actionId == 7) {
            ;
         } else if(this.actionId == 8) {
            this.game.sendPairCommand(0, this.actionParam);
         } else if(this.actionId == 9) {
            ;
         } else if(this.actionId == 10) {
            this.game.sendByteAt(0, this.actionParam);
         }
      } else if(result.type == 2) {
         if(this.actionId == 1) {
            this.game.sendPairFiftyThree(1, this.actionParam);
         } else if(this.actionId == 2) {
            this.game.sendPairTwo(1, this.actionParam);
         } else if(this.actionId == 3) {
            this.game.sendTrade();
         } else if(this.actionId == 4) {
            this.game.sendOptionQuad(1, this.actionParam);
         } else if(this.actionId == 5) {
            this.game.sendOptionPair(1, this.actionParam);
         } else if(this.actionId == 6) {
            this.game.sendPairFiftyFourTwo(1, this.actionParam);
         } else if(this.actionId == 7) {
            GameEngine.connection.resetToMain();
         } else if(this.actionId == 8) {
            this.game.sendPairCommand(1, this.actionParam);
         } else if(this.actionId == 9) {
            this.game.sendByteEight();
         } else if(this.actionId == 10) {
            this.game.sendByteAt(1, this.actionParam);
         }
      } else {
         return false;
      }

      return true;
   }

   /**
    * Either button closes the notice; otherwise, if the text is longer than the visible lines,
    * scroll bar results 3, 4 and 11 set the new scroll position.
    */
   private boolean updateNotice() {
      ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
      boolean handled = true;
      if(result.type == 2 || result.type == 1) {
         return handled;
      } else {
         if(this.count > this.limit) {
            ClickResult barResult = ScrollBar.getNoticeInstance().onTouch(MainCanvas.getInstance().heroState);
            if(barResult.type == 3) {
               this.pendingValue = barResult.value;
            } else if(barResult.type == 4) {
               this.pendingValue = barResult.value;
            } else if(barResult.type == 11) {
               this.pendingValue = barResult.value;
            }
         }

         handled = false;
         return handled;
      }
   }

   /**
    * Type 2 from the number popup hands its value to the engine and ends the prompt; anything else
    * keeps it open.
    */
   private boolean updateSecondDialog() {
      ClickResult result = this.secondDialog.handleInput(MainCanvas.getInstance().heroState);
      boolean handled = false;
      if(result.type == 2) {
         this.game.setPendingParam(result.value);
         handled = true;
      }

      return handled;
   }

   /**
    * Setting flag 4 answers 0 at once and an expired countdown answers 1; otherwise type 2 answers
    * 1 and type 1 answers 0. Because countdown changes only in render, the timeout fires only
    * while frames keep being drawn.
    */
   private boolean updateTimer() {
      if(GameEngine.getHero().uiFlags[4]) {
         this.game.sendByte35(0);
         return true;
      } else if(this.countdown <= 0) {
         this.game.sendByte35(1);
         return true;
      } else {
         ClickResult result = this.dialog.resolveKey(MainCanvas.getInstance().heroState);
         boolean handled;
         if(result.type == 2) {
            this.game.sendByte35(1);
            handled = true;
            return handled;
         } else {
            if(result.type == 1) {
               this.game.sendByte35(0);
               handled = true;
            } else {
               handled = false;
            }

            return handled;
         }
      }
   }

   @Override
   public int draw2(CanvasGraphics graphics, int x, int y) {
      if(this.state == 2) {
         this.bill.draw(graphics, this.bill, x, y + 3, Tools.getFontHeight() + 2, this.pendingValue + 1, this.limit);
      }

      return 0;
   }

   @Override
   public int drawWith(CanvasGraphics graphics, int x, int y, int width) {
      return 0;
   }

   /**
    * Starts an action confirmation (state 1) only when idle; actionId and actionParam decide what
    * handleAction sends.
    */
   public void begin(int actionId, int actionParam, String text) {
      if(this.state < 0) {
         this.state = 1;
         this.actionId = actionId;
         this.actionParam = actionParam;
         this.dialog.showMessage(text);
      }

   }

   public void render(CanvasGraphics graphics) {
      if(this.state == 0) {
         this.dialog.drawDialog(graphics);
      } else if(this.state == 1) {
         this.dialog.drawDialog(graphics);
      } else if(this.state == 2) {
         this.dialog.drawDialog(graphics);
         // The full scroll bar appears only when the notice has more lines than fit; otherwise
         // just its frame is drawn.
         if(this.count > this.limit) {
            ScrollBar.getNoticeInstance().drawBar(graphics);
            return;
         }

         ScrollBar.getNoticeInstance().drawFrame(graphics);
      } else if(this.state == 3) {
         this.secondDialog.draw(graphics);
         Tools.resetClip(graphics);
         // States 3 and 5 only display 60 minus whole elapsed seconds, never below 0: started 61.5
         // s ago gives 60 - 61 = -1, shown as 0. Nothing here acts when it runs out.
         int remaining = 60 - (int)((System.currentTimeMillis() - this.startTime) / 1000L);
         int shown = remaining >= 0 ? remaining : 0;
         graphics.setColor(16777215);
         String label = "剩余时间：" + Integer.toString(shown) + "秒";
         graphics.drawString(label, MainCanvas.screenWidth >> 1, MessageDialog.panelY + MessageDialog.panelHeight - 10, 33);
      } else if(this.state == 4) {
         this.dialog.drawDialog(graphics);
         Tools.resetClip(graphics);
         // State 4 stores the remaining time so updateTimer can act on it: 12.4 s elapsed gives 30
         // - 12 = 18.
         this.countdown = 30 - (int)((System.currentTimeMillis() - this.startTime) / 1000L);
         if(this.countdown < 0) {
            this.countdown = 0;
         }

         String label = "剩余时间：" + Integer.toString(this.countdown) + "秒";
         graphics.drawString(label, MainCanvas.screenWidth >> 1, MessageDialog.panelY + MessageDialog.panelHeight - 10, 33);
      } else if(this.state == 5) {
         this.dialog.drawDialog(graphics);
         Tools.resetClip(graphics);
         int remaining = 60 - (int)((System.currentTimeMillis() - this.startTime) / 1000L);
         int shown = remaining >= 0 ? remaining : 0;
         graphics.setColor(16777215);
         String label = "剩余时间：" + Integer.toString(shown) + "秒";
         graphics.drawString(label, MainCanvas.screenWidth >> 1, MessageDialog.panelY + MessageDialog.panelHeight - 10, 33);
      }

   }

   /**
    * Starts the 30-second prompt of state 4 only when idle; its clock starts now.
    */
   public void beginTimed(String text) {
      if(this.state < 0) {
         this.state = 4;
         this.countdown = 30;
         this.startTime = System.currentTimeMillis();
         this.dialog.showMessage(text);
      }

   }

   /**
    * Always takes over, even from another prompt, and shows the four answers as options under the
    * question.
    */
   public void beginQuiz(String question, String answer1, String answer2, String answer3, String answer4) {
      this.state = 5;
      this.answers = new String[4];
      this.answers[0] = answer1;
      this.answers[1] = answer2;
      this.answers[2] = answer3;
      this.answers[3] = answer4;
      this.startTime = System.currentTimeMillis();
      String[] options = new String[]{answer1, answer2, answer3, answer4};
      this.dialog.showOptions("答题", options, question, null);
   }

   /**
    * Routes the current input to the handler for the state; idle or unknown states return false.
    */
   public boolean update() {
      if(this.state == 0) {
         return this.updateDialog();
      } else if(this.state == 1) {
         return this.handleAction();
      } else if(this.state == 2) {
         return this.updateNotice();
      } else if(this.state == 3) {
         return this.updateSecondDialog();
      } else if(this.state == 4) {
         return this.updateTimer();
      } else {
         return this.state == 5 ? this.updateQuiz() : false;
      }
   }

   public void beginDialog(String text) {
      if(this.state < 0) {
         this.state = 0;
         this.dialog.showMessage(text);
      }

   }

   /**
    * Lays out the notice at the dialog's text width and sizes its scroll bar. Example: a 100-pixel
    * list with 20-pixel lines gives limit 5, so a 7-line notice scrolls and a 5-line one does not.
    */
   public void beginBill(String text) {
      if(this.state < 0) {
         Tools.logDebug("promp setbill +" + text);
         this.state = 2;
         this.pendingValue = 0;
         this.bill = new RichText();
         this.bill.layout(text, MessageDialog.textWidth);
         this.count = this.bill.countLines();
         this.dialog.showOptions("系统公告", null, null, this);
         this.limit = MessageDialog.listHeight / Tools.lineHeight;
         ScrollBar.getNoticeInstance().init(ScrollBar._size3, ScrollBar._size4, ScrollBar._size5, this.count, this.limit);
      }

   }

   /**
    * Always takes over and opens the number popup with range 0 to 999999; render counts 60 seconds
    * down from now.
    */
   public void beginCountdown(String text) {
      this.state = 3;
      this.startTime = System.currentTimeMillis();
      this.secondDialog.setInputRange(0, 999999, "星灵仙子", null);
      this.secondDialog.showCaption(text);
   }
}
