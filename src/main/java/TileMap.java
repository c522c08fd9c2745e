import javax.microedition.lcdui.Graphics;

/**
 * Draws the ground layer of the map from GameCanvas.mapImage, as drawOverlayLayer draws the layer
 * over the sprites: tile 0 is empty and tile n is cell n - 1 of the tileset, the map indexed
 * [column][row].
 */
public final class TileMap {

	private int tileW;
	private int tileH;
	private byte[][] map;
	private int offX;
	private int offY;

	public TileMap(int tileW, int tileH) {
		this.tileW = tileW;
		this.tileH = tileH;
	}

	public final void setView(byte[][] map, int offX, int offY) {
		this.map = map;
		this.offX = offX;
		this.offY = offY;
	}

	public final void paint(Graphics g) {
		int perRow = GameCanvas.mapImage.getWidth() / this.tileW;
		int startCol = -this.offX / this.tileW;
		int startRow = -this.offY / this.tileH;

		for (int row = startRow; row <= startRow + iApp.screenHeight / this.tileH; row++) {
			for (int col = startCol; col <= startCol + iApp.screenWidth / this.tileW; col++) {
				int tile;

				if (row >= 0 && col >= 0 && col < this.map.length && row < this.map[col].length && (tile = this.map[col][row]) != 0) {
					g.drawRegion(GameCanvas.mapImage, (tile - 1) % perRow * this.tileW, (tile - 1) / perRow * this.tileH,
							this.tileW, this.tileH, 0, col * this.tileW + this.offX, row * this.tileH + this.offY, 20);
				}
			}
		}
	}
}
