import javax.microedition.media.Player;

public final class MusicThread implements Runnable {

	private boolean stopped = false;
	private Player activePlayer = null;
	private Player pendingPlayer = null;
	private Object lock = new Object();

	public MusicThread(Player player) {


		pendingPlayer = player;
		// start a thread
		try {
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Puts the specified player in the queue. The object, waiting for event,
	 * will be notified
	 */
	public void queuePlayer(Player player) {
		synchronized (lock) {
			// A newer call replaces a player not yet started, so only the latest queued player
			// plays.
			pendingPlayer = player;
			lock.notify();
		}
	}

	// stops and closes the active player & waits a brief period of time
	public synchronized void releasePlayer() {
		try {
			activePlayer.stop();
			activePlayer.close();
			// Waits on this object's monitor, which only pauses briefly; it is not the lock that
			// run waits on.
			wait(50);
		} catch (Exception ex) {
		}
	}

	// returns a true (if the player is playing)
	public boolean isPlaying() {
		return activePlayer == null ? false : activePlayer.getState() == Player.STARTED;
	}

	// run method of thread
	public void run() {

		// Nothing in this class sets stopped, so the loop keeps waiting for new players.
		while (!stopped) {
			// process sound events
			synchronized (lock) {

				if (pendingPlayer != null) {
					activePlayer = pendingPlayer;
					pendingPlayer = null;

					try {
						activePlayer.start(); // start new
					} catch (Exception ex) {
					}
				}

				try {
					// Waiting releases lock, letting queuePlayer store the next player and wake
					// this thread.
					lock.wait(); // wait for next call
				} catch (InterruptedException ex) {
				}
			}
		}

		releasePlayer();
		activePlayer = null;
		pendingPlayer = null;
	}
}
