/*
 * Loads one spell's settings from a text entry in the shared resource archive and draws the
 * spell's animation moving toward its target. The constructor reads KEY=value lines through
 * findValue, getIntValue and getStringValue, using a default for each absent key, then builds the
 * Animation and fixes the start position from Sprite and the player. draw is meant to be called
 * once per frame: it advances the animation and, for moving spells, a step counter that sets how
 * far the effect has travelled.
 */
import javax.microedition.lcdui.Graphics;

public final class SpellData {

	String name;

	int id;

	int manaCost;

	int shapeType;

	int moveType;

	int animFrames;

	/**
	 * Number of steps the effect takes to cover travelDistance; it must be nonzero for move types
	 * 0 and 1, which divide by it.
	 */
	int burstSpeed;

	/**
	 * Number of draws between increments of stepCount.
	 */
	int effectDelay;

	int moveMode;

	// 0: the spell heals the caster
	int target;

	String message;

	String imageName;

	String animationFile;

	private String data;

	Animation animation;

//	start pos
	int startX;
	int startY;

	/**
	 * Horizontal distance from the start to Sprite.baseX, covered in burstSpeed steps.
	 */
	int travelDistance;

	/**
	 * frameCounter counts draws since the last step; stepCount counts steps taken since
	 * construction.
	 */
	int frameCounter = 0;
	int stepCount = 0;

	public SpellData(String filename) {
		ResourceArchive archive;

		int index = (archive = GameCanvas.resourceLoader).indexOf(filename);

		this.data = archive.getTextAt(index);

		this.id 		 = getIntValue(this.data, "ID", 0);
		this.name 		 = getStringValue(this.data, "NM", "X");
									 // LB and HF are read but their values are not kept.
									 getIntValue(this.data, "LB", 0);
		this.manaCost	 = getIntValue(this.data, "MP", 10);
		this.shapeType 	 = getIntValue(this.data, "SH", 10);
									 getIntValue(this.data, "HF", 10);
		this.moveType 	 = getIntValue(this.data, "MV", 0);
		this.animFrames  = getIntValue(this.data, "AF", 10);
		this.burstSpeed  = getIntValue(this.data, "BS", 10);
		this.effectDelay = getIntValue(this.data, "EF", 1);
		this.moveMode	 = getIntValue(this.data, "MM", 1);
		this.target		 = getIntValue(this.data, "ST", 0);
		this.message	 = getStringValue(this.data, "ME", "魔法的说明");
		this.imageName	 = getStringValue(this.data, "IM", "X");
		this.animationFile 	 = getStringValue(this.data, "SF", "X");

		// The raw text is needed only for parsing, so it is dropped before the animation is
		// loaded.
		this.data = null;

		System.gc();

		this.animation = new Animation(this.animationFile, this.imageName);

		this.animation.setAction(0);

		initPositions();
	}

	private void initPositions() {

		// The effect starts at Sprite.baseY horizontally and at half the player's height below
		// Sprite.originY.
		this.startX = Sprite.baseY;
		this.startY = Sprite.originY + GameCanvas.player.height / 2;

		this.travelDistance = this.startX - Sprite.baseX;
	}

	public final void draw(Graphics g) {

		this.animation.update();

		int targetX = 0;
		int targetY = 0;

		if (this.moveType == 0) {

			// With effectDelay 3, stepCount rises on the 4th, 7th and 10th draws, one step every
			// three frames.
			if (this.frameCounter >= this.effectDelay) {
				this.frameCounter = 0;
				this.stepCount++;
			}

			this.frameCounter++;

			// With startX 200, baseX 40 and burstSpeed 10, each step moves 16 pixels left,
			// reaching x 40 at step 10; move type 0 keeps moving past that point.
			targetX = this.startX - this.stepCount * this.travelDistance / this.burstSpeed;
			targetY = this.startY;

			this.animation.draw(g, targetX, targetY);

		} else if (this.moveType == 1) {

			if (this.frameCounter >= this.effectDelay) {
				this.frameCounter = 0;
				this.stepCount++;
			}
			this.frameCounter++;

			// Once the steps run out the spell switches to action 1 and is drawn at Sprite.baseX,
			// Sprite.originY.
			if (this.stepCount <= this.burstSpeed) {
				targetX = this.startX - this.stepCount * this.travelDistance / this.burstSpeed;
				targetY = this.startY;

				this.animation.draw(g, targetX, targetY);

			} else {

				if (this.animation.getAction() == 0) {
					this.animation.setAction(1);
				}

				targetX = Sprite.baseX;
				targetY = Sprite.originY;

				this.animation.draw(g, targetX, targetY);
			}
		} else if (this.moveType == 2) {

			// Move type 2 stays put: moveMode picks x at Sprite.baseX, midway to Sprite.baseY, or
			// at Sprite.baseY, and y is always the player-centred start height.
			if (this.moveMode == 0) {
				targetX = Sprite.baseX;
				targetY = 0;
			} else if (this.moveMode == 1) {
				targetX = Sprite.baseX + (Sprite.baseY - Sprite.baseX) / 2;
				targetY = 0;
			} else {
				targetX = Sprite.baseY;
				targetY = 0;
			}

			targetY = Sprite.originY + GameCanvas.player.height / 2;

			this.animation.draw(g, targetX, targetY);
		}
	}

	/**
	 * Returns the text after the first '=' following the key, up to the next CR or the end.
	 * Returns null if the key or the '=' is absent.
	 */
	private static String findValue(String text, String key) {
		int pos = 0;
		int endPos = 0;
		int keystart =0;

		// The key matches at its first occurrence anywhere in the text, and the value starts after
		// the first '=' from there; for "MP=25\rSH=3" the key MP yields "25".
		if((keystart = text.indexOf(key)) < 0)
			return null;

		for (int i = keystart; i < text.length(); i++) {
			if (text.charAt(i) == '=') {
				endPos = i + 1;
				break;
			}
		}

		if (endPos == 0) {
			return null;
		}

		for (int i = endPos; i < text.length(); i++) {
			if ((text.charAt(i) == '\r') || (i == text.length() - 1)) {
				// A value at the very end keeps its last character.
				pos = text.charAt(i) == '\r' ? i : i + 1;
				break;
			}
		}

		return new String(text.substring(endPos, pos));
	}

	/**
	 * An absent or blank value gives defValue; anything else is parsed by GameCanvas.parseInt.
	 */
	static int getIntValue(String text, String key, int defValue) {

		int value = 0;
		String valueStr = null;

		if (((valueStr = findValue(text, key)) == null) || (valueStr.trim().compareTo("") == 0))

			value = defValue;
		 else
			value = GameCanvas.parseInt(valueStr);


		return value;
	}

	/**
	 * An absent key gives defValue, or null when defValue is blank; every returned value is
	 * trimmed.
	 */
	static String getStringValue(String text, String key, String defValue) {

		String valueStr = null;
		if ((valueStr = findValue(text, key)) == null) {

			valueStr = defValue;

			if (defValue.trim().length() > 0) {
				valueStr = defValue;
			} else {
				return null;
			}
		}

		return valueStr.trim();
	}
}
