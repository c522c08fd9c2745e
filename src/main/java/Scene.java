/**
 * The game world's scene: it holds the canvas the world is played on.
 */
public final class Scene {

	GameCanvas canvas;

	public final void attach(GameCanvas canvas) {
		this.canvas = canvas;
	}
}
