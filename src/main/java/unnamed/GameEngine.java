package unnamed;

public class GameEngine {

    public static int serverMode;

    public static int currentState;

    public static boolean debugMode;

    public static MainCanvas mainCanvas;

    public static Role player;

    public static byte[] sendBuffer;

    public static Picture pictureCache;

    public static int maxRowCount = 130;

    static int maxRowHeight = 60;

    public Picture bgImage;

    public boolean forceRedraw;

    private ItemSelector battleScreen;

    private TaskPanel bagScreen;

    public TileMap currentMap;

    public EquipCraftPanel imageCache;

    public Picture binfoImage;

    public Picture actionImage2;

    private RoleSprite[] actors;

    public int npcStepIndex;

    private int actorCount;

    public boolean autoAttack;

    // Applies a single role attribute update; the type code selects the attribute.
    private void handleRoleUpdate(PacketReader reader) {
        // Fields must be read in this order (flag byte, type byte, int value) even for types that
        // ignore some of them, or the reader falls out of step with the packet.
        byte flag = reader.readByte();
        int type = reader.readByte();
        int value = reader.readInt();
        switch (type) {
            case 1:
                player.setExp(value);
                return;
            case 4:
                player.setHp(value);
                return;
            case 5:
                player.setMaxHp(value);
                return;
            case 6:
                player.setMp(value);
                return;
            case 7:
                player.setMaxMp(value);
                return;
            case 8:
                if (flag == 1) {
                    player.setLevel(value);
                }
                return;
            case 9:
                player.setAttack(value);
                return;
            case 10:
                player.setDefense(value);
                return;
            case 11:
                player.setSpeed(value);
                return;
            case 12:
                player.setHitRate(value);
                return;
            case 13:
                player.setDodgeRate(value);
                return;
            case 14:
                player.setCritRate(value);
                return;
            case 15:
                player.setFreePoints(value);
                return;
            case 16:
                player.setBaseStat(1, value);
                return;
            case 17:
                player.setBaseStat(2, value);
                return;
            case 18:
                player.setBaseStat(3, value);
                return;
            case 19:
                player.setBaseStat(4, value);
                return;
            case 20:
                player.setBaseStat(5, value);
                return;
            case 21:
                player.setBaseStatBonus(1, value);
                return;
            case 22:
                player.setBaseStatBonus(2, value);
                return;
            case 23:
                player.setBaseStatBonus(3, value);
                return;
            case 24:
                player.setBaseStatBonus(4, value);
                return;
            case 25:
                player.setBaseStatBonus(5, value);
                return;
            case 26:
                player.setGold(value);
                return;
            case 27:
                player.setSilver(value);
                return;
            case 28:
                player.setIngot(value);
                return;
            case 29:
                player.setContribution(value);
                return;
            case 30:
                player.setHonor(value);
                return;
            // Types 33 to 38 map onto resistance slots 0 to 5, so type 35 sets resistance 2. A new
            // resistance type must keep this contiguous range.
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                player.setResistance(type - 33, value);
                return;
            case 39:
                player.setVipLevel(value);
                return;
            case 40:
                player.setVipExp(value);
                return;
            case 41:
                player.setBagSize(value);
                return;
            case 42:
                player.setStorageSize(value);
                return;
            case 43:
                player.setPetLimit(value);
                return;
            case 44:
                player.setPkValue(value);
                return;
            // For type 45, values 0, 1 and 2 first reset the matching timed state with zero
            // arguments; every value, including unknown ones, still ends up as the service state.
            case 45:
                switch (value) {
                    case 0:
                        player.moveOffset(0, 0);
                        player.setServiceState(value);
                        return;
                    case 1:
                        player.applyMove(0, 0);
                        player.setServiceState(value);
                        return;
                    case 2:
                        player.setAvExpire(0, 0);
                        player.setServiceState(value);
                        return;
                    default:
                        player.setServiceState(value);
                        return;
                }
            // Type 46 leaves the switch with break rather than return, so it reaches the
            // setServiceState call after the switch. Every other handled type returns before that
            // point.
            case 46:
                break;
            case 47:
                player.chestTime = value;
                player.chestTimeStamp = System.currentTimeMillis();
                Tools.logDebug("ge,Get new Chest time:" + value);
                return;
            case 48:
                // A zero value clears the status text with null; any other value sets it to an
                // empty string.
                player.setStatusText(value == 0 ? null : "");
                return;
            // Unknown type codes are ignored without logging.
            default:
                return;
        }
        player.setServiceState(value);
    }

    /**
     * Applies a timed unlock. The type selects which of three timed states on the player is set;
     * any other type is ignored.
     */
    private void handleEnchantResult(PacketReader reader) {
		byte type = reader.readByte();
		byte day = reader.readByte();
		// The packet carries an absolute time in seconds, which is turned into seconds remaining
		// from now. For example, if the packet says 1000 and the clock is at 400 seconds, time is
		// 600. The result can be negative if the moment has already passed.
		int time = reader.readInt() - (int) (System.currentTimeMillis() / 1000);
		switch (type) {
		case 1:
			player.moveOffset(day, time);
			break;
		case 2:
			player.applyMove(day, time);
			// The confirmation messages need the battle screen, so they are skipped while it is
			// null. The player state is updated either way.
			if (battleScreen != null) {
				battleScreen.showMessage("开启成功,请找钱庄老板查看。");
			}
			break;
		case 3:
			player.setAvExpire(day, time);
			if (battleScreen != null) {
				battleScreen.showMessage("开启成功,请找宠物仙子查看。");
			}
			break;
		}
	}

    /**
     * Builds the tooltip text for an item as '|' separated lines, with the layout chosen by
     * item.kind. Returns null for a null or invalid item. Colour code 1 marks a requirement the
     * hero does not meet.
     */
    public static String buildItemText(Item target) {
        Role hero = getHero();
        Item item = target;
        StringBuffer buffer;
        if (item == null || !item.isValid()) {
            Tools.logDebug("ge makeItemText , pi not query s: " + (String) (null));
            return null;
        }
        buffer = new StringBuffer();
        // Kinds below 6 use the attack layout. These kinds also index elementNames with kind - 1,
        // so kind must be at least 1 here.
        if (item.kind < 6) {
            buffer.append("强化等级:");
            buffer.append(item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.def.requiredLevel) + "级";
            if (hero.level < item.def.requiredLevel) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            // The element name is shown in colour 1 when the hero's profession differs from the
            // item kind.
            if (hero.profession != item.kind) {
                buffer.append(RichText.wrapColor(GameConstants.elementNames[item.kind - 1], 1));
            } else {
                buffer.append(GameConstants.elementNames[item.kind - 1]);
            }
            buffer.append('|');
            buffer.append("攻击+" + item.attack);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                // Attribute ids are 1-based: effectNames is indexed with attrId - 1, so an id of 0
                // would index -1. Only the first attributeCount entries are shown.
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            // limitType is also 1-based into basicStatNames; 0 means no limit, so the line is left
            // out.
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind < 8) {
            buffer.append("强化等级:" + item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.def.requiredLevel) + "级";
            if (hero.level < item.def.requiredLevel) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            String genderText = levelText + item.def.requiredLevel + "级";
            if (item.def.female) {
                genderText = "女";
            } else {
                genderText = "男";
            }
            if (item.def.female != hero.female) {
                buffer.append(RichText.wrapColor(genderText, 1));
            } else {
                buffer.append(genderText);
            }
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("气血+" + item.blood);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    Tools.logDebug("---ge make green s = " + attrText + ", type = " + (int) item.attributes[i].attrId);
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind == 8) {
            buffer.append("强化等级:" + item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.def.requiredLevel) + "级";
            if (hero.level < item.def.requiredLevel) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("法力+" + item.magic);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind == 9) {
            buffer.append("强化等级:" + item.enhanceLevel);
            buffer.append('|');
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.def.requiredLevel) + "级";
            if (hero.level < item.def.requiredLevel) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("速度+" + item.speed);
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + ":" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            if (item.limitType > 0) {
                buffer.append("装备限制:");
                String limitText = GameConstants.basicStatNames[item.limitType - 1] + item.limitValue;
                if (!hero.hasSkillLevel(item.limitType, item.limitValue)) {
                    buffer.append(RichText.wrapColor(limitText, 1));
                } else {
                    buffer.append(limitText);
                }
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind < 13) {
            buffer.append("装备等级:");
            String levelText = Integer.toString(item.def.requiredLevel) + "级";
            if (hero.level < item.def.requiredLevel) {
                buffer.append(RichText.wrapColor(levelText, 1));
            } else {
                buffer.append(levelText);
            }
            // Kinds 10, 11 and 12 show one main stat: magic for 10, blood for 11, attack for
            // anything else in this range.
            buffer.append('|');
            buffer.append(item.kind == 10 ? "法力+" + item.magic : (item.kind == 11 ? "气血+" + item.blood : "攻击+" + item.attack));
            buffer.append('|');
            for (int i = 0; i < item.attributeCount; i++) {
                String attrText = GameConstants.effectNames[item.attributes[i].attrId - 1] + "+" + item.attributes[i].attrValue;
                if (GameConstants.isInPrimaryIds(item.attributes[i].attrId)) {
                    buffer.append(RichText.wrapColor(attrText, 2));
                } else {
                    buffer.append(RichText.wrapColor(attrText, 3));
                }
                buffer.append('|');
            }
            if (item.extraAttributes != null) {
                for (int i = 0; i < item.extraAttributes.length; i++) {
                    buffer.append(RichText.wrapColor(GameConstants.effectNames[item.extraAttributes[i].attrId - 1] + "+" + item.extraAttributes[i].attrValue + " (仙)", 7));
                    buffer.append('|');
                }
            }
            // Items 463 and 464 get an extra line naming tagValue and the hero, but only when
            // serverMode is 2.
            if ((item.def.id == 463 || item.def.id == 464) && serverMode == 2) {
                buffer.append(item.tagValue + "与" + hero.name + "的定情信物");
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind == 13) {
            // For items 2076 to 2078, the first attribute holds a slot count in attrId and a
            // number of days in attrValue. This branch reads attributes[0] directly without
            // checking attributeCount.
            if (item.itemId == 2076 || item.itemId == 2077 || item.itemId == 2078) {
                buffer.append(item.attributes[0].attrId + "格 有效期" + item.attributes[0].attrValue + "天");
            } else {
                if (item.level > 0) {
                    buffer.append("等级:" + item.level);
                    buffer.append('|');
                }
                if (item.attributeCount > 0) {
                    buffer.append(GameConstants.effectNames[item.attributes[0].attrId - 1] + "+" + item.attributes[0].attrValue);
                    buffer.append('|');
                    // For item 615, the text under the first attribute depends on whether its id
                    // is in the secondary id set.
                    if (item.itemId == 615) {
                        buffer.append(GameConstants.isInSecondaryIds(item.attributes[0].attrId) ? "可制作：武器" : "可制作：防具 玉佩 项链");
                        buffer.append('|');
                    }
                }
                if (item.def.description != null) {
                    buffer.append(item.def.description);
                }
            }
        } else if (item.kind == 14 || item.kind == 16) {
            if ((item.flags & 1) == 1) {
                buffer.append("气血+" + item.blood + "%");
                buffer.append('|');
            } else if ((item.flags & 2) == 2) {
                buffer.append("气血+" + item.blood);
                buffer.append('|');
            }
            if ((item.flags & 4) == 4) {
                buffer.append("法力+" + item.magic + "%");
                buffer.append('|');
            } else if ((item.flags & 8) == 8) {
                buffer.append("法力+" + item.magic);
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind == 15) {
            if (item.itemId == 1101 || item.itemId == 1102 || item.itemId == 1103) {
                buffer.append("剩余耐久:" + item.durability);
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind == 19) {
            if (item.isHpItem()) {
                buffer.append("剩余血量:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1805) {
                buffer.append("剩余法力:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1809) {
                buffer.append("剩余次数:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1815) {
                buffer.append("剩余次数:" + item.durability);
                buffer.append('|');
            } else if (item.itemId == 1827 || item.itemId == 1828 || item.itemId == 1829) {
                buffer.append("剩余耐久:" + item.durability);
                buffer.append('|');
            }
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.kind == 22) {
            buffer.append("装备等级:");
            buffer.append(Integer.toString(item.def.requiredLevel) + "级");
            buffer.append('|');
            buffer.append("防御+" + item.defense);
            buffer.append('|');
            buffer.append("速度+" + item.speed);
            buffer.append('|');
            // Attribute slots are split by index into three bands. With filledSlots 2 and
            // extraSlots 1, slots 0 and 1 are in the first band (colour 2), slot 2 is in the
            // second (colour 3), and slots 3 and up are uncoloured. An attrId of 0 marks an empty
            // socket, which shows the gem that band accepts.
            for (int i = 0; i < item.attributeCount; i++) {
                String slotText = null;
                if (item.attributes[i].attrId == 0) {
                    if (i < item.filledSlots) {
                        slotText = "可镶嵌祖母绿";
                    } else if (i < item.filledSlots + item.extraSlots) {
                        slotText = "可镶嵌海蓝宝";
                    } else {
                        slotText = "可镶嵌月光石";
                    }
                } else {
                    slotText = "已镶嵌：" + GameConstants.effectNames[item.attributes[i].attrId - 1] + "+" + item.attributes[i].attrValue;
                }
                if (i < item.filledSlots) {
                    buffer.append(RichText.wrapColor(slotText, 2));
                } else if (i < item.filledSlots + item.extraSlots) {
                    buffer.append(RichText.wrapColor(slotText, 3));
                } else {
                    buffer.append(slotText);
                }
                buffer.append('|');
            }
            buffer.append("耐久度:" + item.durability);
            buffer.append('|');
            if (item.def.description != null) {
                buffer.append(item.def.description);
            }
        } else if (item.def.description != null) {
            buffer.append(item.def.description);
        }
        // The item definition is unlocked on every path that builds text; the early null return
        // skips it.
        item.def.locked = false;
        Tools.logDebug("ge makeItemText return s: " + buffer.toString());
        return buffer.toString();
    }

    /**
     * Packet 84 layout: npcId as one byte, then each string as a short byte length (chars * 2)
     * followed by its raw chars, then packktype as a short. For example, a name "ab" and an empty
     * description give offsets 1, 3, 7, 9 and a length of 11. The channel id is appended as a
     * trailing short only when accounts are enabled.
     */
    public static void sendItemInfo(int npcId, String itemName, String itemDesc, int packktype) {
        // sendBuffer must be large enough for both strings at two bytes per char plus 7 header
        // bytes (9 with the channel id); no bounds check is made here.
        sendBuffer[0] = (byte) npcId;
        int offset = 1;
        Tools.writeShort(sendBuffer, offset, itemName.length() * 2);
        offset += 2;
        Tools.writeStringRaw(sendBuffer, offset, itemName);
        offset += itemName.length() * 2;
        Tools.writeShort(sendBuffer, offset, itemDesc.length() * 2);
        offset += 2;
        Tools.writeStringRaw(sendBuffer, offset, itemDesc);
        offset += itemDesc.length() * 2;
        Tools.writeShort(sendBuffer, offset, packktype);
        offset += 2;
        if (MainCanvas.accountEnabled) {
            Tools.writeShort(sendBuffer, offset, MainCanvas.channelId);
            offset += 2;
        }
        mainCanvas.sendRaw(84, sendBuffer, offset);
    }

    private void drawPortrait(CanvasGraphics g, int x, int y) {
        // The portrait region size depends on the layout mode. Any mode other than 0 or 1 draws
        // nothing.
        if (MainCanvas.layoutMode == 0) {
            Tools.drawImageRegion(g, bgImage, 0, 0, 119, 60, x, y);
        } else if (MainCanvas.layoutMode == 1) {
            Tools.drawImageRegion(g, bgImage, 0, 0, 85, 43, x, y);
        }
    }

    private void drawActor(CanvasGraphics g, WeaponSprite sprite) {
        // Converts the sprite's tile position into screen pixels, using 32-pixel tiles centred
        // horizontally with +16. For example, tileX 5 with camera X 3 gives 80 before the offsets.
        int sx = (sprite.tileX - currentMap.getCameraX()) * 32 + 16;
        sx += sprite.offsetX;
        // The bottom of the tile, less 2 and then 78 more, lifts the sprite so its feet stand on
        // the tile. Riding sprites are raised a further 18 pixels.
        int sy = (sprite.tileY - currentMap.getCameraY() + 1) * 32 - 2 + sprite.offsetY - 78;
        if (sprite.isRiding()) {
            sy -= 18;
        }
        sy -= currentMap.getOffsetY();
        sx -= currentMap.getOffsetX();
        // Sprites are drawn only when near the player's tile, so distant actors are skipped each
        // frame.
        if (isNear(player.tileX, player.tileY, sprite.tileX, sprite.tileY)) {
            sprite.draw2(g, sx, sy);
        }
    }

    /**
     * Draws text with a one-pixel black outline: four copies offset up, down, left and right, then
     * the coloured text on top. All five use the same anchor (20) so the outline lines up.
     */
    private void drawLabel(CanvasGraphics g, String text, int x, int y, int color) {
        g.setColor(0);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    // Keeps the actor list sorted by ascending depth.
    private void insertActor(RoleSprite newActor) {
        int maxCount = 50;
        int insertIndex = actorCount;
        if (actorCount >= maxCount) {
            return;
        }
        int i = 0;
        while (i < actorCount) {
            if (newActor.depth <= actors[i].depth) {
                insertIndex = i;
                break;
            }
            i++;
        }
        // Entries are shifted right from the end so none are overwritten before they are moved.
        // The array needs room for index actorCount, which is at most 49.
        i = actorCount;
        while (i > insertIndex) {
            actors[i] = actors[i - 1];
            i--;
        }
        actors[insertIndex] = newActor;
        actorCount++;
    }

    /**
     * Applies role info from a packet. Both fields are read even when allowEnter is false, so the
     * packet is always fully consumed.
     */
    private void setFlag(PacketReader reader, boolean allowEnter) {
        // The pending wait is cancelled before the packet is handled, whatever the outcome.
        cancelWait();
        short npcType = reader.readShort();
        String flagData = reader.readString();
        int code = player.setRoleInfo(npcType, flagData);
        if (allowEnter) {
            // The map state is entered before the task detail is opened with the code returned by
            // setRoleInfo.
            enterMapState();
            bagScreen.enterTaskDetail(code, allowEnter);
        }
    }
}
