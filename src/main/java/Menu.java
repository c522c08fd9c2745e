import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A framed list or dialog, drawn with GameCanvas.drawPanel: an optional title line, then rows of
 * 20 pixels. Up and down move the selection of an enabled menu, or scroll a disabled one; an
 * action key on an enabled menu hands the selection to the owner's onMenuAction.
 */
public final class Menu {

	private static GameCanvas owner;
	private static Menu focused;

	String title;
	String[] items;
	int selected;
	boolean enabled = true;
	boolean showFrame = true;
	boolean autoScroll;
	// 0 left, 1 centred
	int align;
	int rows;
	int x;
	int y;
	int width;

	private int top;
	private int ticks;

	public Menu(String title, String[] items, int x, int y, int rows, int cols, int width) {
		this.title = title;
		this.items = items;
		this.x = x;
		this.y = y;
		this.rows = rows;
		this.width = width;
	}

	public static void setOwner(GameCanvas canvas) {
		owner = canvas;
	}

	/**
	 * The focused menu draws its selection bright, the others dim.
	 */
	public final void focus() {
		focused = this;
	}

	/**
	 * -1 for an empty list.
	 */
	public final int getSelected() {
		return this.items.length > 0 ? this.selected : -1;
	}

	/**
	 * Shows the list from its first row again, after a new title or new items.
	 */
	public final void show() {
		this.selected = 0;
		this.top = 0;
	}

	public final void handleKey(int key) {
		if (GameCanvas.isFireKey(key)) {
			if (this.enabled && this.items.length > 0) {
				owner.onMenuAction(this, this.selected);
			}
			return;
		}
		int d = key == -1 || key == Canvas.KEY_NUM2 ? -1 : key == -2 || key == Canvas.KEY_NUM8 ? 1 : 0;

		if (d == 0 || this.items.length == 0) {
			return;
		}
		if (!this.enabled) {
			this.top = Math.max(0, Math.min(this.items.length - this.rows, this.top + d));
			return;
		}
		this.selected = Math.max(0, Math.min(this.items.length - 1, this.selected + d));
		if (this.selected < this.top) {
			this.top = this.selected;
		}
		if (this.selected >= this.top + this.rows) {
			this.top = this.selected - this.rows + 1;
		}
	}

	/**
	 * An auto-scrolling text moves up a line a second and starts over after its end.
	 */
	public final void tickScroll() {
		if (this.autoScroll && ++this.ticks % 20 == 0) {
			this.top = this.top + this.rows < this.items.length ? this.top + 1 : 0;
		}
	}

	public final void removeItem(int index) {
		String[] rest = new String[this.items.length - 1];

		System.arraycopy(this.items, 0, rest, 0, index);
		System.arraycopy(this.items, index + 1, rest, index, rest.length - index);
		this.items = rest;
		if (this.selected >= rest.length && this.selected > 0) {
			this.selected--;
		}
		if (this.top > 0 && this.top + this.rows > rest.length) {
			this.top--;
		}
	}

	public final void centerX() {
		this.x = (iApp.screenWidth - this.width) / 2;
	}

	public final void centerY() {
		this.y = (iApp.screenHeight - height()) / 2;
	}

	private int height() {
		return (this.rows + (this.title != null ? 1 : 0)) * 20 + 10;
	}

	public final void paint(Graphics g) {
		if (this.showFrame) {
			GameCanvas.drawPanel(g, this.x, this.y, this.width, height(), true);
		}
		g.setClip(this.x, this.y, this.width, height());
		int lineY = this.y + 6;

		if (this.title != null) {
			g.setColor(0xffff00);
			g.drawString(this.title, this.x + 8, lineY, 20);
			lineY += 20;
		}
		for (int i = this.top; i < this.items.length && i < this.top + this.rows; i++, lineY += 20) {
			if (this.enabled && i == this.selected) {
				g.setColor(this == focused ? 0xe0a040 : 0x80502a);
				g.fillRect(this.x + 4, lineY - 2, this.width - 8, 20);
			}
			g.setColor(0xffffff);
			if (this.align == 1) {
				g.drawString(this.items[i], this.x + this.width / 2, lineY, 17);
			} else {
				g.drawString(this.items[i], this.x + 8, lineY, 20);
			}
		}
		g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
	}
}
