/*
 * Holds one figure's drawing state and loads its art according to kind. load() runs once, guarded
 * by loaded, and must come before draw(). draw() picks the matching resource by kind and places it
 * relative to the foot point X+8, Y+16.
 */
package unnamed;

class NpcSprite {
	public byte kind;
	public short width;
	public short offsetX;
	public byte offsetY;
	public byte alpha;

	public byte direction;
	public byte actionIndex;
	public byte frameIndex;
	public short scale;
	public boolean flipped;
	private Picture image;
	private Animation btmSprite;
	private Animation bodySprite;
	public boolean loaded;
	private GameEngine world;
	private Animation shadowSprite;
	public short npcId;
	public short id;
	public byte layer;
	// A monster's looks from 97 (kinds other than 0, 2, 3 and 4): three ids, each with a level.
	public int firstId;
	public byte firstLevel;
	public int secondId;
	public byte secondLevel;
	public int thirdId;
	public byte thirdLevel;

	public NpcSprite(GameEngine world, int roleId) {
		this.world = world;
		this.id = (short) roleId;
		this.loaded = false;
	}

	private void loadPlaceholder() {
	}

	public void draw(CanvasGraphics g, int X, int Y) {
		if(this.kind == 0 || this.kind==2) {
			// The shadow is drawn 8 pixels below the figure's foot point.
			if(this.shadowSprite != null) {
				this.shadowSprite.draw(g, X + 8, Y + 16 + 8,0);
			}
			if (this.kind==2) {
				// A kind 2 figure whose tracker is ready draws the sprite named after its score
				// instead of the picture. The sprite is created here if load() did not create it,
				// and the picture step is then skipped.
				NpcData tracker = this.world.findItemSlot(npcId);
				if (tracker!=null && tracker.isReady()) {
					if (this.btmSprite==null) {
						this.btmSprite = SpriteCache.getInstance().loadPicture("btm"+tracker.getScore(), "btm"+tracker.getScore());
					}
					this.btmSprite.draw(g,X+8,Y+16,0);
					return;
				}
				
			}
				
			// Subtracts half the picture's width and its full height from the foot point.
			g.drawImage(this.image, X + 8 - this.image.getWidth() / 2, Y + 16 - this.image.getHeight(), 20);
		} else if(this.kind == 1) {
			this.bodySprite.drawFrame(g, 1,X + 8, Y + 16,true,0);
		} else if(this.kind == 4) {
			btmSprite.draw(g, X + 8, Y + 16,0);
		}else if(this.bodySprite != null){
			this.bodySprite.drawFrame(g, 1,X + 8, Y + 16,true,0);
		}
	}
	public boolean isLoaded() {
		return loaded;
	}
	public void load() {
		if(!(this.loaded)) {
			if(this.kind == 0) {
				// Ids under 10 get a leading zero, so npcId 7 loads npc07.png and 12 loads
				// npc12.png.
				String s = ((this.npcId < 10)?("npc0" + npcId+".png") :( "npc" + npcId+".png"));
				this.image = ImageManager.getInstance().getByName(("/res/pic/" + s));
			} else if(this.kind == 1) {
				this.loadPlaceholder();
			} else if(this.kind == 2) {
				this.shadowSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("shadow"), Tools.identityText("shadow"));
				String s = "btm" + this.npcId+".png";
				NpcData tracker = this.world.findItemSlot((short) this.npcId);
				if (tracker==null || tracker.isReady() == false) {
					this.image = ImageManager.getInstance().getByName("/res/pic/"+s);
				}else {
					String picName="";
					// Ids 100 to 102 have their own sprite names. Any other ready tracker uses btm
					// plus its score, so score 3 gives btm3.
					if (npcId==100) {
						picName = "r_calabash";
					}else if (npcId==101) {
						picName = "r_wolf";
					}else if (npcId==102) {
						picName = "r_kylin";
					}else {
						picName = "btm"+tracker.getScore();
					}
					btmSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough(picName), Tools.identityText(picName));
				}
				
			} else if(this.kind == 3) {
				String s = (npcId < 10)?("npc0" + npcId):("npc" + npcId);
				this.bodySprite = SpriteCache.getInstance().loadPicture(Tools.passThrough(s), Tools.identityText(s));
			} else if(this.kind == 4) {
				btmSprite = SpriteCache.getInstance().loadPicture(Tools.passThrough("btm" + this.npcId), Tools.identityText("btm" + this.npcId));
			}
			// Set even when no kind matched, so an unknown kind is never loaded again.
			this.loaded = true;
		}

	}
	
}
