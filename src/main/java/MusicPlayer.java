import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer extends Thread implements PlayerListener {
	public Player player;
	public boolean active;

	/**
	 * Playback does not begin until play() or start() is called.
	 */
	public MusicPlayer(String fileName, String format) {
		this.active = false;
		this.player = createPlayer(fileName, format);

		// With no player there is no music: play and stopPlayback do nothing.
		if (this.player != null) {
			this.player.addPlayerListener(this);
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	private static Player createPlayer(String fileName, String format) {
		Player player = null;
		InputStream is = null;
		try {
			is = MusicPlayer.class.getResourceAsStream(fileName);
			player = Manager.createPlayer(is, format);

			// The player is realized and prefetched here, so start() needs no further acquisition.
			// A loop count of -1 repeats the track forever.
			player.realize();
			player.setLoopCount(-1);
			player.prefetch();
		} catch (Exception exception) {
			// A missing resource or an unsupported format leaves no player, and the stream is
			// closed here. A player that failed to realize keeps its stream until release().
			if (player == null && is != null) {
				try {
					is.close();
				} catch (IOException closeException) {
				}
			}
		}

		return player;
	}

	public final void play() {

		if (player == null) {
			return;
		}
		try {
			if (this.player.getState() == Player.STARTED) {
				this.player.realize();
			}

			// After stop(), start() resumes from the current position.
			this.player.start();
		} catch (MediaException mediaexception) {
			mediaexception.printStackTrace();
		}
	}

	public final void run() {
		play();
	}

	public final void stopPlayback() {
		try {

			if (player == null) {
				return;
			}

			System.out.println("llll");
			player.stop();
		} catch (MediaException localMediaException) {

		}
	}

	/**
	 * close() is final, so the player cannot be played again afterwards.
	 */
	public final void release() {

		if (this.player == null) {
			return;
		}
		this.player.deallocate();
		this.player.close();
	}
}
