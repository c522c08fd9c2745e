import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero, the NPCs and the monsters. A sprite is read from a text entry of KEY=value lines (the
 * keys are listed in the README) in the level archive or, failing that, in resourceLoader; its
 * frames are cut from the image the entry names, one row of frameCount frames per facing.
 */
public final class Sprite {

	// The battle view: the enemy's x, the hero's x, and the top of both.
	static int baseX = 60;
	static int baseY = 180;
	static int originY = 120;

	String name;
	int kind;
	// Run when the hero talks to or bumps into the sprite, and after it is beaten.
	String talkScript;
	String defeatScript;

	Image[] frames;
	int frameCount;
	int frameIndex;
	int width;
	int height;
	int hitX;
	int hitY;
	int hitW;
	int hitH;
	int step;

	// posX, posY on the map; screenX, screenY on the screen. Facing: 1 down, 2 left, 3 up, 4 right.
	int posX;
	int posY;
	int screenX;
	int screenY;
	byte facing = 1;

	int level;
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int attack;
	int defense;
	int exp;
	int money;
	int aggression;
	int state;

	boolean canFlee;
	boolean animating = true;
	boolean active;
	boolean visible = true;

	private int shakeCount;
	// -1 for none; 0 lunges toward the facing, 1 blinks. An end of 0 lasts until changed.
	private int effect = -1;
	private long effectEnd;

	public Sprite(String file, int kind) {
		ResourceArchive archive = GameCanvas.levelArchive;

		if (archive == null || archive.indexOf(file) < 0) {
			archive = GameCanvas.resourceLoader;
		}
		String data = archive.getText(file);

		this.kind = kind;
		this.name = SpellData.getStringValue(data, "NM", "X");
		this.width = SpellData.getIntValue(data, "FW", 16);
		this.height = SpellData.getIntValue(data, "FH", 16);
		this.frameCount = SpellData.getIntValue(data, "FC", 1);
		this.hitX = SpellData.getIntValue(data, "HX", 0);
		this.hitY = SpellData.getIntValue(data, "HY", 0);
		this.hitW = SpellData.getIntValue(data, "HW", this.width);
		this.hitH = SpellData.getIntValue(data, "HH", this.height);
		this.step = SpellData.getIntValue(data, "SP", 4);
		this.level = SpellData.getIntValue(data, "LV", 1);
		this.hp = this.maxHp = SpellData.getIntValue(data, "HP", 100);
		this.mp = this.maxMp = SpellData.getIntValue(data, "MP", 0);
		this.attack = SpellData.getIntValue(data, "AT", 10);
		this.defense = SpellData.getIntValue(data, "DF", 5);
		this.exp = SpellData.getIntValue(data, "EX", 0);
		this.money = SpellData.getIntValue(data, "MO", 0);
		this.aggression = SpellData.getIntValue(data, "AG", 0);
		this.canFlee = SpellData.getIntValue(data, "LP", 1) == 1;
		this.active = SpellData.getIntValue(data, "AC", 1) == 1;
		this.talkScript = SpellData.getStringValue(data, "TS", "");
		this.defeatScript = SpellData.getStringValue(data, "BS", "");
		this.frames = GameCanvas.loadImages(archive, SpellData.getStringValue(data, "IM", "X"), -1, this.width, this.height);
	}

	/**
	 * The battle pose: the hero at baseY facing left, any other sprite at baseX facing right.
	 */
	public final void draw(Graphics g) {
		drawPose(g, 0, 0);
	}

	/**
	 * On the map (dx, dy) is the view offset; in battle, while the canvas holds its battle menu, it
	 * moves the battle pose. A shake adds a small sideways jolt.
	 */
	public final void draw(Graphics g, int dx, int dy) {
		if (this.shakeCount > 0) {
			dx += this.shakeCount-- % 2 == 0 ? 2 : -2;
		}
		if (iApp.screen.battleMenu != null) {
			drawPose(g, dx, dy);
		} else {
			drawFrame(g, this.posX + dx, this.posY + dy, this.facing);
		}
	}

	private void drawPose(Graphics g, int dx, int dy) {
		drawFrame(g, (this.kind == 0 ? baseY : baseX) - this.width / 2 + dx, originY + dy, this.kind == 0 ? 2 : 4);
	}

	private void drawFrame(Graphics g, int x, int y, int face) {
		if (this.effect >= 0 && this.effectEnd != 0 && System.currentTimeMillis() > this.effectEnd) {
			this.effect = -1;
		}
		if (this.effect == 0) {
			x += face == 2 ? -8 : face == 4 ? 8 : 0;
			y += face == 1 ? 8 : face == 3 ? -8 : 0;
		} else if (this.effect == 1 && System.currentTimeMillis() / 100 % 2 == 0) {
			return;
		}
		g.drawImage(this.frames[((face - 1) * this.frameCount + this.frameIndex) % this.frames.length], x, y, 20);
	}

	public final void setFacing(int d) {
		this.facing = (byte) d;
	}

	/**
	 * Takes a key direction (1 up, 2 right, 3 down, 4 left).
	 */
	public final void faceOpposite(int d) {
		this.facing = (byte) GameCanvas.oppositeDirection(d);
	}

	/**
	 * One step on the map in a key direction, advancing the walking frame.
	 */
	public final void step(int d) {
		switch (d) {
		case 1:
			this.posY -= this.step;
			break;
		case 2:
			this.posX += this.step;
			break;
		case 3:
			this.posY += this.step;
			break;
		case 4:
			this.posX -= this.step;
			break;
		}
		if (++this.frameIndex >= this.frameCount) {
			this.frameIndex = 0;
		}
	}

	/**
	 * One step on the map and on the screen, unless the screen position would leave the bounds.
	 */
	public final void move(int d, int minX, int minY, int maxX, int maxY) {
		int x = this.screenX + (d == 2 ? this.step : d == 4 ? -this.step : 0);
		int y = this.screenY + (d == 3 ? this.step : d == 1 ? -this.step : 0);

		if (x < minX || y < minY || x + this.width > maxX || y + this.height > maxY) {
			return;
		}
		this.screenX = x;
		this.screenY = y;
		step(d);
	}

	/**
	 * Whether the map point lies in the hit box.
	 */
	public final boolean contains(int x, int y) {
		return x >= this.posX + this.hitX && x <= this.posX + this.hitX + this.hitW
				&& y >= this.posY + this.hitY && y <= this.posY + this.hitY + this.hitH;
	}

	public final void shake(int frames) {
		this.shakeCount = frames;
	}

	/**
	 * Back to the map's top-left corner.
	 */
	public final void reset() {
		this.posX = this.posY = this.screenX = this.screenY = 0;
		resetTick();
	}

	public final void resetTick() {
		this.frameIndex = 0;
		this.shakeCount = 0;
		this.effect = -1;
	}

	public final void setEffect(int effect) {
		this.effect = effect;
		this.effectEnd = 0;
	}

	/**
	 * Plays the effect for the given milliseconds; 0 ends any effect.
	 */
	public final void playEffect(int effect, int millis) {
		this.effect = millis > 0 ? effect : -1;
		this.effectEnd = System.currentTimeMillis() + millis;
	}
}
