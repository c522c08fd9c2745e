import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation. The animation file beside the image gives the frame width and height on its
 * first line, then one line per action: triples of frame number, x offset and y offset, separated
 * by commas. Frames are cut from the image row by row and drawn centred on the point given, moved
 * by their offset.
 */
public final class Animation {

	private Image image;
	private int frameW;
	private int frameH;
	private int[][] actions;
	private int action;
	private int frame;

	public Animation(String animFile, String imageFile) {
		try {
			this.image = Image.createImage(imageFile);
			InputStream in = Animation.class.getResourceAsStream(animFile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}
			in.close();
			String text = new String(out.toByteArray());
			Vector lines = new Vector();
			int start = 0;

			for (int i = 0; i <= text.length(); i++) {
				if (i == text.length() || text.charAt(i) == '\n' || text.charAt(i) == '\r') {
					String line = text.substring(start, i).trim();

					if (line.length() > 0) {
						lines.addElement(numbers(line));
					}
					start = i + 1;
				}
			}
			this.frameW = ((int[]) lines.elementAt(0))[0];
			this.frameH = ((int[]) lines.elementAt(0))[1];
			this.actions = new int[lines.size() - 1][];
			for (int i = 0; i < this.actions.length; i++) {
				this.actions[i] = (int[]) lines.elementAt(i + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int[] numbers(String line) {
		int count = 1;

		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == ',') {
				count++;
			}
		}
		int[] values = new int[count];

		for (int i = 0; i < count; i++) {
			values[i] = GameCanvas.parseInt(GameCanvas.getField(line, i + 1, ",").trim());
		}
		return values;
	}

	public final void setAction(int action) {
		this.action = action;
		this.frame = 0;
	}

	public final int getAction() {
		return this.action;
	}

	/**
	 * The position within the current action.
	 */
	public final int getFrame() {
		return this.frame;
	}

	public final int getFrameCount() {
		return this.actions[this.action].length / 3;
	}

	/**
	 * Steps to the next frame of the action, back to its first after the last.
	 */
	public final void nextFrame() {
		this.frame = (this.frame + 1) % getFrameCount();
	}

	public final void update() {
		nextFrame();
	}

	public final void draw(Graphics g, int x, int y) {
		int[] frames = this.actions[this.action];
		int n = frames[this.frame * 3];
		int cols = this.image.getWidth() / this.frameW;

		g.drawRegion(this.image, n % cols * this.frameW, n / cols * this.frameH, this.frameW, this.frameH, 0,
				x + frames[this.frame * 3 + 1], y + frames[this.frame * 3 + 2], 3);
	}
}
