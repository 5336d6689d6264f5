package unnamed;

public class GameScreen {
   public static int pendingCount;
   public static MainCanvas connection;
   public static byte[] sendBuffer;
   public static Picture canvas;
   public static int dirtyFlag = 0;
   static int facePickerX = 100;
   static int facePickerY = 100;
   static int faceStepX = 71;
   static int faceStepY = 75;
   static int margin = 60;
   public Picture infoImage;
   public Animation guideArrow;
   public int state;
   private Picture barImage;
   private Picture faceSheetImage;
   private Picture guideArrowImage;
   private FlowerEffect[] flowerEffects;
   private boolean paused;
   public boolean active;
   public TileMap currentMission;
   public int currentState;
   public Panel panel;
   public Picture binfoImage;
   public Picture backgroundImage;

   /**
    * Packet layout is a command byte, a count byte, then 5 bytes per id: a zero byte followed by
    * the 4-byte int. For example, 3 ids give 2 + 3 * 5 = 17 bytes. sendBuffer must hold at least 2
    * + 5 * itemCount bytes.
    */
   public void sendItemIds(int commandId, int[] listIds, int itemCount) {
      sendBuffer[0] = (byte)commandId;
      sendBuffer[1] = (byte)itemCount;
      int bufferOffset = 2;

      for(int i = 0; i < itemCount; ++i) {
         sendBuffer[bufferOffset++] = 0;
         // The zero byte written just before each int is part of every entry and must stay in step
         // with the receiver.
         Tools.writeInt(sendBuffer, bufferOffset, listIds[i]);
         bufferOffset += 4;
      }

      connection.sendPacket(13, sendBuffer, bufferOffset);
   }

   /**
    * Same layout as sendItemIds, but each pair adds two 5-byte entries. For example, 2 pairs give
    * 2 + 2 * 10 = 22 bytes.
    */
   public void sendItemPairs(int commandId, int[] primaryIds, int[] secondaryIds, int pairCount) {
      sendBuffer[0] = (byte)commandId;
      // The count byte holds the number of single entries, not pairs, so it is twice pairCount.
      sendBuffer[1] = (byte)(2 * pairCount);
      int bufferOffset = 2;

      for(int i = 0; i < pairCount; ++i) {
         sendBuffer[bufferOffset++] = 0;
         Tools.writeInt(sendBuffer, bufferOffset, primaryIds[i]);
         bufferOffset += 4;
         sendBuffer[bufferOffset++] = 0;
         Tools.writeInt(sendBuffer, bufferOffset, secondaryIds[i]);
         bufferOffset += 4;
      }

      connection.sendPacket(13, sendBuffer, bufferOffset);
   }

   /**
    * Runs only while FlowerEffect.timerState is nonzero and a mission is set. The slot array is
    * sized to FlowerEffect.maxWait and created lazily.
    */
   public void updateEffects(CanvasGraphics g) {
      if (FlowerEffect.timerState != 0 && this.currentMission != null) {
         int availableSlot = -1;
         int emptySlot = -1;
         FlowerEffect.checkTimeout();
         if (this.flowerEffects == null) {
            this.flowerEffects = new FlowerEffect[FlowerEffect.maxWait];
         }

         // availableSlot records any slot that held an effect at the start of this frame, even one
         // that just finished. So state 2 is cleared only on a later frame that begins with every
         // slot already empty.
         for(int i = 0; i < FlowerEffect.maxWait; ++i) {
            if (this.flowerEffects[i] != null) {
               boolean finished = this.flowerEffects[i].update(g);
               if (finished) {
                  this.flowerEffects[i] = null;
                  availableSlot = i;
               } else {
                  availableSlot = i;
               }
            } else if (emptySlot == -1) {
               emptySlot = i;
            }
         }

         // State 1 keeps spawning effects; state 2 ends once no effect is left running.
         if (emptySlot != -1 && FlowerEffect.timerState == 1) {
            // A slot freed during this frame is not reused until the next frame, because emptySlot
            // only records slots that were already null.
            this.flowerEffects[emptySlot] = new FlowerEffect();
            this.flowerEffects[emptySlot].start(this.currentMission);
         }

         if (availableSlot == -1 && FlowerEffect.timerState == 2) {
            FlowerEffect.timerState = 0;
            this.flowerEffects = null;
         }

      }
   }

   /**
    * Faces form a 9-column by 4-row grid of 25x25 cells on the sheet. The 36x36 highlight frame at
    * sheet y 100 switches between x 0 and x 36 with currentState parity, which makes it blink.
    */
   public void drawFacePicker(CanvasGraphics g, int faceId) {
      if (this.faceSheetImage == null) {
         this.faceSheetImage = Tools.loadVipImage("/res/pic/face.png");
      }

      MainCanvas.drawDialog(g, "选择表情", "确定", "返回");
      int originX = facePickerX;
      int originY = facePickerY;
      int stepX = faceStepX;
      int stepY = faceStepY;
      // The highlight is shifted back 5 px to surround the 25 px cell. For example, faceId 10 is
      // column 1, row 1, so the frame is drawn at (166, 170).
      Tools.drawImageRegion(g, this.faceSheetImage, this.currentState % 2 * 36, 100, 36, 36, faceId % 9 * stepX + originX - 5, faceId / 9 * stepY + originY - 5);

      for(int i = 0; i < 36; ++i) {
         int cellX = originX + i % 9 * stepX;
         int cellY = originY + i / 9 * stepY;
         int srcX = i % 9 * 25;
         int srcY = i / 9 * 25;
         Tools.drawImageRegion(g, this.faceSheetImage, srcX, srcY, 25, 25, cellX, cellY);
      }

   }

   /**
    * Uses the same 9-column, 25 px layout as drawFacePicker, so a faceId picks the same image in
    * both places.
    */
   public void drawFaceCell(CanvasGraphics g, int faceId, int screenX, int screenY) {
      int srcX = faceId % 9 * 25;
      int srcY = faceId / 9 * 25;
      if (this.faceSheetImage == null) {
         this.faceSheetImage = Tools.loadVipImage("/res/pic/face.png");
      }

      Tools.drawImageRegion(g, this.faceSheetImage, srcX, srcY, 25, 25, screenX, screenY);
   }

   /**
    * Only types 0 and 20 draw the bar directly. Type 17 centers the bar on x and redraws it as
    * type 0. Any other type draws nothing.
    */
   public void drawHorizontalBar(CanvasGraphics g, int x, int y, int width, int barType) {
      if (barType != 20 && barType != 0) {
         if (barType == 17) {
            this.drawHorizontalBar(g, x - (width >> 1), y, width, 0);
         }

      } else {
         // The bar is built from 6 px end caps plus the middle, tiled from a 100 px strip. For
         // example, width 250 gives 2 full tiles, then a 38 px remainder.
         int middleCount = (width - 12) / 100;
         g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
         Tools.drawImageRegion(g, this.infoImage, 0, 0, 6, 32, x, y);
         int startX = x + 6;
         int clipWidth = width - 12;
         // Clipping to the middle area keeps tiles out of the cap regions. The clip is reset
         // before the right cap so the cap is not cut off.
         g.setClipRect(startX, y, clipWidth, 32);

         for(int i = 0; i < middleCount; ++i) {
            Tools.drawImageRegion(g, this.infoImage, 6, 0, 100, 32, startX, y);
            startX += 100;
         }

         int endX = width + x - 6;
         // The remainder tile covers the gap from the last full tile to the right cap. When width
         // is less than 112, this is the only middle piece drawn.
         Tools.drawImageRegion(g, this.infoImage, 6, 0, endX - startX, 32, startX, y);
         g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
         Tools.drawImageRegion(g, this.infoImage, 153, 0, 6, 32, x + width - 6, y);
      }
   }

   public void drawGuideArrow(CanvasGraphics g, int targetX, int targetY, String text) {
      if (this.guideArrow == null) {
         this.guideArrow = new Animation();
         this.guideArrow.loadFromScreen("guideArrow", "guideArrow");
         this.guideArrow.setSequence(0);
         this.guideArrow.setLooping(true);
      }

      if (this.guideArrowImage == null) {
         this.guideArrowImage = Tools.loadVipImage("/res/pic/guideArrowP.png");
      }

      if (MainCanvas.layoutMode == 0) {
         targetX -= 10;
         targetY += 16;
         this.guideArrow.draw(g, targetX, targetY, 0);
         int textX = targetX - 30 - this.guideArrowImage.getWidth();
         int textY = targetY - 26;
         Tools.drawImageAt(g, this.guideArrowImage, textX, textY);
         Tools.drawWrappedLines(g, text, textX + 4, textY + 2, this.guideArrowImage.getWidth() - 2, 0, Tools.lineHeight);
      } else if (MainCanvas.layoutMode == 1) {
         targetX -= 10;
         targetY += 16;
         this.guideArrow.draw(g, targetX, targetY, 0);
         int textX = targetX - 20 - this.guideArrowImage.getWidth();
         int textY = targetY - 21;
         Tools.drawImageAt(g, this.guideArrowImage, textX, textY);
         Tools.drawWrappedLines(g, text, textX + 4, textY + 2, this.guideArrowImage.getWidth() - 12, 0, Tools.lineHeight);
      }

   }

   public void drawInfoBanner(CanvasGraphics g, int x, int y, String title, int alignment) {
      if (this.binfoImage == null) {
         this.binfoImage = Tools.loadVipImage("/res/pic/binfo.png");
      }

      int imageWidth = this.binfoImage.getWidth();
      short height = Tools.itemSpacing;
      // With alignment 17, x moves right by half the image width.
      if (alignment == 17) {
         x += imageWidth >> 1;
      }

      g.setClipRect(x, y, imageWidth, height);
      g.drawImage(this.binfoImage, x, y, 20);
      g.setColor(16777215);
      // Shift binds looser than minus, so this computes (height - fontHeight) / 2, which centers
      // the text vertically.
      g.drawString(title, x + (imageWidth >> 1), y + (height - Tools.getFontHeight() >> 1), 17);
      Tools.clearScreen(g);
   }

   public void drawWideBanner(CanvasGraphics g, int x, int y, String title, int width, int alignment, int textColor) {
      if (this.binfoImage == null) {
         this.binfoImage = Tools.loadVipImage("/res/pic/binfo.png");
      }

      int imageWidth = this.binfoImage.getWidth();
      short height = Tools.itemSpacing;
      int halfWidth = width >> 1;
      if (alignment == 17) {
         x += halfWidth;
      }

      // The first clip shows only the 16 px left cap from the image.
      g.setClipRect(x, y, 16, height);
      g.drawImage(this.binfoImage, x, y, 20);
      // One extra tile is drawn beyond the count so the middle is always fully covered. The width
      // clip trims any overrun.
      int tileCount = (width - 32) / 70;
      int tileX = x;
      int tileOffset = 16;
      short tileWidth = 70;
      g.setClipRect(x, y, width, height);

      // Tiles are drawn at the fixed x offset 14 in the source image and placed starting 16 px
      // right of x.
      for(int i = 0; i < tileCount + 1; ++i) {
         g.drawImageRegion(this.binfoImage, 14, 0, tileWidth, height, 0, tileX + tileOffset, y, 20);
         tileOffset += tileWidth;
      }

      int rightX = x + width;
      int capWidth = 16;
      // The right cap is the last 16 px of the image. It is drawn with anchor 24 at x + width,
      // unlike the other pieces, which use anchor 20.
      g.drawImageRegion(this.binfoImage, imageWidth - capWidth, 0, capWidth, height, 0, rightX, y, 24);
      if (title != null) {
         g.setColor(textColor);
         g.drawString(title, x + halfWidth, y + (height - Tools.getFontHeight() >> 1), 17);
      }

      g.setClipRect(0, 0, GameConstants.width, GameConstants.height);
   }

   /**
    * Builds one line of text: an optional "+level" and quality prefix, the name, and a suffix
    * chosen by category and itemId. Color comes from getQualityPrefix through g.getColor().
    * Nothing is drawn for a null item, a null template, or a template that is not loaded. Items
    * without details show only the plain name.
    */
   public void drawItemTooltip(CanvasGraphics g, Item item, String extraSuffix, int centerX, int y, int alignment, int maxWidth) {
      int color = 0;
      if (item != null && item.template != null) {
         if (item.template != null && !item.template.isLoaded()) {
            Tools.logDebug("ge draw simple not ok !!!");
         } else if (item.hasDetails()) {
            g.setColor(0);
            String text = item.template.name;
            if (item.template.category < 10) {
               // getQualityPrefix sets the color on g as a side effect, so the color must be read
               // right after this call.
               String prefix = item.getQualityPrefix(g);
               color = g.getColor();
               if (item.enhanceLevel > 0) {
                  text = "+" + (int) item.enhanceLevel + prefix + item.template.name;
               } else {
                  text = prefix + item.template.name;
               }

               if (item.fairyAttr != null) {
                  text = text + "(仙)";
               }
            } else if (item.template.category < 13) {
               text = item.getQualityPrefix(g) + text;
               if (item.fairyAttr != null) {
                  text = text + "(仙)";
               }

               color = g.getColor();
               if ((item.template.id == 463 || item.template.id == 464) && item.ownerName != null && item.ownerName.length() != 0) {
                  text = item.ownerName + "的" + text;
               }
            } else if (item.template.category == 13) {
               if (item.itemId == 610) {
                  text = text + " 用于强化装备";
               } else if (item.itemId != 611 && item.itemId != 640 && item.itemId != 641 && item.itemId != 642) {
                  if (item.itemId == 612) {
                     text = text + "用于强化附加属性";
                  } else if (item.itemId == 615) {
                     if (item.attrCount > 0) {
                        // attrs[0].type is 1-based here, hence the -1 when indexing effectNames.
                        text = item.template.name + " " + GameConstants.effectNames[item.attrs[0].type - 1] + "+" + item.attrs[0].value;
                        if (GameConstants.isInSecondaryIds(item.attrs[0].type)) {
                           text = text + ",武器";
                           color = 16711680;
                        } else {
                           text = text + ",防具";
                           color = 8936207;
                        }
                     }
                  } else if (item.itemId == 622) {
                     text = text + " 用于制作绿装";
                  } else if (item.itemId == 623) {
                     text = text + " 用于改变属性限制";
                  } else if (item.itemId == 630) {
                     text = text + " 用于制作绿色首饰";
                  } else if (item.itemId == 631) {
                     text = text + " 用于强化宠物的成长值";
                  } else if (item.itemId != 633 && item.itemId != 634 && item.itemId != 635) {
                     if (item.itemId == 2076 || item.itemId == 2077 || item.itemId == 2078) {
                        text = item.template.name;
                        if (item.attrs != null) {
                           text = text + " " + item.attrs[0].type + "格 有效期" + item.attrs[0].value + "天";
                        }
                     }
                  } else if (item.attrCount > 0) {
                     text = item.template.name + " " + GameConstants.effectNames[item.attrs[0].type - 1] + "+" + item.attrs[0].value;
                     if (GameConstants.isInPrimaryIds(item.attrs[0].type)) {
                        color = 49170;
                     } else {
                        color = 255;
                     }
                  }
               } else {
                  text = text + " 等级" + item.level;
               }
            } else if (item.template.category == 15) {
               if (item.itemId == 1101 || item.itemId == 1102 || item.itemId == 1103) {
                  text = text + " 剩余使用次数:" + item.usageValue;
               }
            } else if (item.template.category == 14 || item.template.category == 16) {
               // The MP checks come after the HP checks and replace the text, so when both kinds
               // of flag are set only the MP bonus shows.
               if ((item.flags & 1) == 1) {
                  text = item.template.name + " 气血+" + item.hpBonus + "%";
               } else if ((item.flags & 2) == 2) {
                  text = item.template.name + " 气血+" + item.hpBonus;
               }

               if ((item.flags & 4) == 4) {
                  text = item.template.name + " 法力+" + item.mpBonus + "%";
               } else if ((item.flags & 8) == 8) {
                  text = item.template.name + " 法力+" + item.mpBonus;
               }
            } else if (item.template.category == 17) {
               if (item.itemId == 1005) {
                  text = text + " 等级" + item.level + " 经验值：" + item.usageValue;
               } else if (item.itemId == 1006) {
                  text = text + " 吸收数:" + item.usageValue + "/50";
               }
            } else if (item.template.category == 19) {
               if (item.itemId == 1801) {
                  text = text + " 人宠打怪经验翻倍";
               } else if (item.itemId == 1802) {
                  text = text + " 宠物打怪经验再翻倍";
               } else if (item.itemId == 1803) {
                  text = text + " 不受经验惩罚的限制";
               } else if (item.isHpRestoreItem()) {
                  text = text + " 剩余血量" + item.usageValue;
               } else if (item.itemId == 1805) {
                  text = text + " 剩余魔力" + item.usageValue;
               } else if (item.itemId == 683) {
                  text = text + " 剩余血量" + item.usageValue;
               } else if (item.itemId == 684) {
                  text = text + " 剩余魔力" + item.usageValue;
               } else if (item.itemId == 1809) {
                  text = text + " 剩余使用次数:" + item.usageValue;
               } else if (item.itemId == 1810) {
                  text = text + " 加速遇敌";
               } else if (item.itemId == 1811) {
                  text = text + " 增加遇敌数量";
               } else if (item.itemId == 1812) {
                  text = text + " 削弱遇怪的强度";
               } else if (item.itemId == 1813) {
                  text = text + " 不遇敌";
               } else if (item.itemId == 1814) {
                  text = text + " 消除不遇敌状态";
               } else if (item.itemId == 1815) {
                  text = text + " 剩余使用次数:" + item.usageValue;
               } else if (item.itemId == 1816) {
                  text = text + " 用于创建帮派";
               } else if (item.itemId == 1817) {
                  text = text + " 用于强化宠物天生技能";
               } else if (item.itemId == 1843 && item.ownerName != null && item.ownerName.length() != 0) {
                  text = item.ownerName + "的" + text;
               }
            }

            if (extraSuffix != null) {
               text = text + extraSuffix;
            }

            // With alignment 0, text wider than maxWidth scrolls inside that width and shorter
            // text is drawn directly. Alignment 1 wraps instead. Other values draw nothing.
            if (alignment == 0) {
               if (Tools.getStringWidth(text) > maxWidth) {
                  Tools.scrollText(g, text, centerX, y, maxWidth, 5, color);
               } else {
                  g.setColor(color);
                  g.drawString(text, centerX, y, 20);
               }
            } else if (alignment == 1) {
               Tools.drawWrappedLines(g, text, centerX, y, maxWidth, color, Tools.tooltipLineHeight);
            }
         } else {
            g.drawString(item.template.name, centerX, y, 20);
         }
      }

   }

   /**
    * currentHP is used as the bar width in pixels. The first 40 px come from a fixed left piece,
    * and the rest is cut from the right end of the frame strip. The fill is scaled to width minus
    * 2. For example, a width of 100 with value 50 of 200 fills 98 * 50 / 200 = 24 px.
    */
   void drawHpBar(CanvasGraphics g, short x, short y, short currentHP, int value, int maxValue) {
      if (MainCanvas.layoutMode == 0) {
         g.drawImageRegion(this.barImage, 0, 96, 40, 32, 0, x, y, 20);
         g.drawImageRegion(this.barImage, 131 - (currentHP - 40), 96, currentHP - 40, 32, 0, x + 40, y, 20);
         int fillWidth = (currentHP - 2) * value / maxValue;
         g.drawImageRegion(this.barImage, 0, 0, fillWidth, 32, 0, x, y, 20);
      } else if (MainCanvas.layoutMode == 1) {
         g.drawImageRegion(this.barImage, 0, 72, 40, 24, 0, x, y, 20);
         g.drawImageRegion(this.barImage, 83 - (currentHP - 40), 72, currentHP - 40, 24, 0, x + 40, y, 20);
         int fillWidth = (currentHP - 2) * value / maxValue;
         g.drawImageRegion(this.barImage, 0, 0, fillWidth, 24, 0, x, y, 20);
      }

      drawLabel(g, x + 6, y + 10, value, maxValue);
      g.setColor(0);
   }

   /**
    * Fields are read in wire order, so any change here must match the sender byte for byte. A null
    * target skips the read, leaving the stream unconsumed.
    */
   public void readEntityState(Hero target, PacketReader ds) {
      if (target != null) {
         target.id = ds.readShort();
         target.online = ds.readByte() == 1;
         target.setName(ds.readString());
         target.job = ds.readByte();
         byte prevBuffState = target.statusFlags;
         target.statusFlags = ds.readByte();
         // A dirty flag is raised only when bit 8 of the status byte changes, in either direction.
         if (((prevBuffState ^ target.statusFlags) & 8) != 0) {
            dirtyFlag = 1;
         }

         target.level = ds.readByte();
         target.rank = ds.readByte();
         target.hp = ds.readInt();
         target.maxHp = ds.readInt();
         target.mp = ds.readInt();
         target.maxMp = ds.readInt();
         target.attack = ds.readInt();
         target.defense = ds.readInt();
         target.speed = ds.readInt();
         target.spirit = ds.readShort();
         target.exp = ds.readInt();
         target.maxExp = ds.readInt();
         target.money = ds.readInt();
         target.freePoints = ds.readShort();
         target.pkState = ds.readByte();
         target.honor = ds.readInt();
         short prevFA = target.fashionId;
         target.fashionId = ds.readShort();
         // A change of fashion marks the screen dirty only for the player's own hero.
         if (prevFA != target.fashionId) {
            if (target.isSelf()) {
               dirtyFlag = 1;
            }
         }

         // Item data follows in the stream only when fashionId is nonzero. Skipping readItemData
         // would misalign every later field.
         if (target.fashionId != 0) {
            target.fashionItem = new Item(target.fashionId);
            this.readItemData(target.fashionItem, ds);
            target.fashionAppearance = target.fashionItem.appearance;
         } else {
            target.fashionItem = null;
            target.fashionAppearance = 0;
         }

         target.direction = ds.readByte();

         for(int i = 0; i < 5; ++i) {
            target.setEquipId(i, ds.readShort());
         }

         target.mountId = ds.readShort();

         for(int i = 0; i < 5; ++i) {
            short shortcutId = ds.readShort();
            target.shortcutIds[i] = (short)shortcutId;
         }

         // refresh runs after equipment and shortcuts are read, but before buffs are added.
         target.refresh();
         // The count byte gives how many 3-byte buff entries follow: a short id and a byte level.
         byte bufferLength = ds.readByte();

         for(int i = 0; i < bufferLength; ++i) {
            short buffId = ds.readShort();
            byte buffLevel = ds.readByte();
            target.addBuff(buffId, buffLevel);
         }

         target.setItemSlot(this.findItemSlot(target.id));
      }

   }
}
