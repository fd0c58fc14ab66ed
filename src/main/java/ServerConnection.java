/*
 * Base class for the game's link to a server, speaking in tagged chunks. Outgoing requests are
 * queued on the static outQueue while holding its lock, and every request carries a code in chunk
 * 4; moves, messages and keep-alives first send the session id in chunk 3. A flush thread drains
 * the queue to the output stream every 200 ms and queues a keep-alive after 20 seconds of silence.
 * The instance's run loop reads incoming chunks in processIncoming and hands them to the midlet,
 * screens and game state. startLink begins a session on an opened connection and closeLink ends
 * it; most fields are static and shared by every instance.
 */
import com.mobileap.libchunk.Chunk;
import com.mobileap.libchunk.ChunkQueue;
import com.mobileap.libchunk.ChunkReader;
import com.mobileap.utils.TimeFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

public abstract class ServerConnection implements NetworkHandler, Runnable {

	//  global static variables 
	public static GameMIDlet gameMidlet;

	public static boolean loggedIn = false;
	public static boolean closing;
	public static long sessionId = 0;
	public static ChunkQueue outQueue;
	// 1 = idle, 2 = connected
	public static int state; 
	public static String userName;
	public static String upperName = "";
	public static String password;
	
	protected GameMIDlet midlet;

	public static InputStream inputStream = null;
	public static OutputStream outputStream = null;
	
	public static Thread flushThread = null;
	
	public static int pageCount = 0;
	/**
	 * Pages are stored flat, three entries each: address (or the upper-cased name), title and
	 * body, so page n occupies indexes 3n to 3n+2.
	 */
	protected static Vector pages = null;
	
	public ServerConnection(GameMIDlet m) {
		
		gameMidlet = m;
		state = 1;
		midlet = null;
		pages = new Vector();
		pageCount = 0;
		outQueue = new ChunkQueue();
		// The flush thread is built here but started in startLink. Its loop runs only while state
		// is 2 and closing is false, pausing 200 ms between passes by waiting on its own object.
		flushThread = new Thread() {
			public final void run() {
				long flushStart = System.currentTimeMillis();
				boolean isActive = true;
				try {
					while (state == 2 && isActive) {
						synchronized (this) {
							wait(200);
						}
						// queue a keep-alive after 20 seconds without output
						if (System.currentTimeMillis() - flushStart > 20000) {
							ServerConnection.sendKeepAlive();
						}
						// A keep-alive queued just above is written in this same pass, which
						// resets the 20-second timer. A null output stream leaves the queue
						// untouched.
						if (outQueue.size() > 0 && ServerConnection.outputStream != null) {
							outQueue.writeTo(ServerConnection.outputStream);
							ServerConnection.outputStream.flush();
							flushStart = System.currentTimeMillis();
						}
						if (closing) {
							isActive = false;
						}
					}
				} catch (Exception e) {
					return;
				}
			}
		};
		
		outputStream = null;
		closing = false;
		
		MessageListScreen.loadIndexes();
		
	}
	
	public final void setMidlet(GameMIDlet m) {
		midlet = m; 
	}
	
	public final void flush() {

		// The game is encoded before the lock is taken. The three chunks are the session id,
		// request code 811, then chunk 811 holding the encoded bytes; write sends an already
		// encoded move the same way.
		byte[] gm = Codec.encodeGame();
		synchronized (outQueue) {
			Chunk chunk = new Chunk(3, Chunk.LONG, 8, new Long(sessionId));
			ServerConnection.outQueue.add(chunk);
			chunk.set(4, Chunk.INTEGER, 4, new Integer(811));
			ServerConnection.outQueue.add(chunk);
			chunk.set(811, Chunk.BYTES, gm.length, gm);
			ServerConnection.outQueue.add(chunk);
		}
		
	}
	
	public final void write(byte[] gameMove) {
		
		synchronized (outQueue) {
			Chunk chunk = new Chunk(3, Chunk.LONG, 8, new Long(sessionId));
			ServerConnection.outQueue.add(chunk);
			chunk.set(4, Chunk.INTEGER, 4, new Integer(811));
			ServerConnection.outQueue.add(chunk);
			chunk.set(811, Chunk.BYTES, gameMove.length, gameMove);
			ServerConnection.outQueue.add(chunk);
		}
		
	}
	
	public static void requestNewGame() {
		synchronized (outQueue) {
			// The three request methods differ only in the first code: 19, 24 or 23, which
			// processIncoming also handles as reply codes. Each is followed by chunk 800 with
			// value 4 and chunk 801 with the string "1.0.0".
			Chunk handshake = new Chunk(4, Chunk.INTEGER, 4, new Integer(19));
			outQueue.add(handshake);
			handshake.set(800, Chunk.INTEGER, 4, new Integer(4));
			outQueue.add(handshake);
			handshake.set(801, Chunk.STRING, "1.0.0".length(), "1.0.0");
			outQueue.add(handshake);
		}
	}
	
	public static void requestInvitedGames() {
		synchronized (outQueue) {
			Chunk handshake = new Chunk(4, Chunk.INTEGER, 4, new Integer(24));
			outQueue.add(handshake);
			handshake.set(800, Chunk.INTEGER, 4, new Integer(4));
			outQueue.add(handshake);
			handshake.set(801, Chunk.STRING, "1.0.0".length(), "1.0.0");
			outQueue.add(handshake);
		}
	}
	
	public static void requestSavedGames() {
		synchronized (outQueue) {
			Chunk handshake = new Chunk(4, Chunk.INTEGER, 4, new Integer(23));
			outQueue.add(handshake);
			handshake.set(800, Chunk.INTEGER, 4, new Integer(4));
			outQueue.add(handshake);
			handshake.set(801, Chunk.STRING, "1.0.0".length(), "1.0.0");
			outQueue.add(handshake);
		}
	}
	
	public final int read(byte[] response) {
		
		int result = 0;
		
		// Dispatches on the first byte only: 9 hosts and 10 joins through the subclass, and any
		// other value returns 0.
		switch (response[0]) {
		
			case 9:
				result = hostGame();
				break;
				
			case 10:
				result = joinGame();
				break;
				
			default:
				break;
		}

		return result;
		
	}
	
	public final int processIncoming() {
		
		// check the incoming queue for data
		int retVal = 0;
		if (inputStream != null) {
			try {
				Chunk incoming = ChunkReader.read(inputStream);
				// A null from ChunkReader.read ends the loop. A chunk with code 4 names the
				// message, and each handler reads its arguments from the chunks that follow;
				// chunks with other codes are skipped.
				while (incoming != null) {
					switch (incoming.code) {
						case 4:
							switch (((Integer) incoming.value).intValue()) {
								case 14:
									// connected: read the session id
									state = 2;
									sessionId = ((Long) ChunkReader.read(inputStream).value).longValue();
									byte[] msg = {18};
									midlet.handleMessage(msg);
									break;
								case 811:

									byte[] gm = (byte[]) ChunkReader.read(inputStream).value;
									midlet.handleMessage(gm);

									break;
								case 18:
									byte[] data = (byte[]) ChunkReader.read(inputStream).value;
									midlet.handleMessage(data);
									break;
								case 17:
									// load the received game
									if (((ServerConnection) gameMidlet.link).screen != null) {
										((ServerConnection) gameMidlet.link).screen.setMidlet(null);
									}
									Codec.parse((byte[]) ChunkReader.read(inputStream).value);
									GameScreen.remoteName = userName;
									GameScreen.gameType = 12;
									GameScreen.redrawBoard = true;
									GameMenu.enterGame();
									GameMIDlet.showGame();
									break;

								case 16:
									// The accepted name is kept upper-cased, so a later code 15
									// carrying the same name in any case marks the login as
									// denied; a code 15 for another name is ignored.
									upperName = ((String) ChunkReader.read(inputStream).value).toUpperCase();
									loggedIn = true;
									byte[] loginSucceededMsg = {11};
									if (midlet != null)
										midlet.handleMessage(loginSucceededMsg);
									break;
								case 15:
									String name = ((String) ChunkReader.read(inputStream).value).toUpperCase();
									if (name.equals(upperName)) {
										loggedIn = false;
										byte[] loginNameDeniedMsg = {12};
										if (midlet != null) {
											midlet.handleMessage(loginNameDeniedMsg);
										}
									}
									break;
								case 19:
									// A value of 0 opens game creation; any other value sets
									// request id 809 and opens the join screen.
									if (((Integer) ChunkReader.read(inputStream).value).intValue() == 0) {
										gameMidlet.showCreateGame();
										break;
									}
									GameConnection.requestId = 809;
									gameMidlet.showJoinGame();
									break;
								case 401:

									// The reply is an error code and a reason string. The progress
									// screen is detached, an alert shows both, and the midlet gets
									// message 17 followed by the code in four bytes, low byte
									// first: 258 becomes 17, 2, 1, 0, 0.
									int errorCode = ((Integer) ChunkReader.read(inputStream).value).intValue();
									String reason = (String) ChunkReader.read(inputStream).value;

									if (((ServerConnection) gameMidlet.link).screen != null) {
										((ServerConnection) gameMidlet.link).screen.setMidlet(null);
									}
									
									new Alert(GameMIDlet.display, LocaleStrings.getString("error"), errorCode + ": " + reason);

									// notify midlet
									byte[] disconnected = new byte[5];
									disconnected[0] = 17;
									disconnected[1] = (byte) (errorCode & 255);
									disconnected[2] = (byte) ((errorCode >>> 8) & 255);
									disconnected[3] = (byte) ((errorCode >>> 16) & 255);
									disconnected[4] = (byte) (errorCode >>> 24 & 255);
									midlet.handleMessage(disconnected);
									
									break;
								case 23:
									int savedGames = ((Integer) ChunkReader.read(inputStream).value).intValue();
									// A negative count throws, which ends the read loop with
									// result 9.
									if (savedGames < 0) {
										throw new IOException("invalid game count");
									}
									Vector savedNameList = new Vector();
									Vector savedStatusList = new Vector();
									for (int count = 0; count < savedGames; count++) {
										String savedName = (String) ChunkReader.read(inputStream).value;
										Chunk status = ChunkReader.read(inputStream);
										// Each saved game is a name chunk plus a boolean chunk.
										// The flag becomes a prefix, so "alpha" is listed as
										// "+alpha" when true and "-alpha" when false.
										if (((Boolean) status.value).booleanValue()) {
											savedName = "+" + savedName;
										} else {
											savedName = "-" + savedName;
										}
										savedNameList.addElement(savedName);
										savedStatusList.addElement(status.value);
									}
									String[] gameNames = new String[savedNameList.size()];
									savedNameList.copyInto(gameNames);
									boolean[] savedGamesStatus = new boolean[savedStatusList.size()];
									for (int count = 0; count < savedGamesStatus.length; count++) {
										savedGamesStatus[count] = ((Boolean) savedStatusList.elementAt(count)).booleanValue();
									}
									GameConnection.requestId = 810;
									gameMidlet.gameCanvas.showSavedOnServerGames(gameNames);
									break;
								case 24:
									int games = ((Integer) ChunkReader.read(inputStream).value).intValue();
									if (games < 0) {
										throw new IOException("invalid game count");
									}
									Vector inviteList = new Vector();
									for (int count = 0; count < games; count++) {
										inviteList.addElement((String) ChunkReader.read(inputStream).value);
										// the following chunk is skipped
										ChunkReader.read(inputStream);
									}
									String[] inviteNames = new String[inviteList.size()];
									inviteList.copyInto(inviteNames);
									GameConnection.requestId = 808;
									gameMidlet.gameCanvas.showInvitedGames(inviteNames);
									break;
								case 300:
									// The reply is a nick, a login time formatted for display and
									// the message text, stored as one page. This inner catch drops
									// a malformed page without ending the read loop.
									try {
										String nick = (String) ChunkReader.read(inputStream).value;
										long lastLogin = ((Long) ChunkReader.read(inputStream).value).longValue();
										String tail = (String) ChunkReader.read(inputStream).value;
										addPage(nick, TimeFormatter.format(lastLogin), tail);
										midlet.playMenuIntro();
									} catch (Exception e) {
										
									}
									break;
								default:
									break;
							}
						default:
							break;
					}
					incoming = ChunkReader.read(inputStream);
				}				
			} catch (Exception ex) {
				retVal = 9;
			}
			// The loop ends only at end of stream or on an exception (result 9). Either way the
			// link is marked down: not connected, logged out, board redraw requested and state 1.
			GameScreen.connected = false;
			loggedIn = false;
			GameScreen.redrawBoard = true;
			state = 1;
		} else {
			retVal = 15;
		}
		
		return retVal;
		
	}
	
	public final void run() {
		// processIncoming sets state to 1 whenever its read loop ends, so this loop normally runs
		// it once; afterwards GameState.phase becomes 2.
		while (state == 2) {
			processIncoming();
		}
		GameState.phase = 2;
	}
	
	public abstract void open(String serverURL) throws IOException;
	public abstract void close();
	public abstract int hostGame();
	public abstract int joinGame();
	public abstract int available();
	
	public static String getPageUrl(int pgNum) {
		// Page n's address is at index 3n, with its title and body at 3n+1 and 3n+2, so page 2's
		// title is element 7.
		return (String) pages.elementAt(pgNum * 3);
	}

	public static String getPageTitle(int pgNum) {
		return (String) pages.elementAt(pgNum * 3 + 1);
	}

	public static String getPageBody(int pgNum) {
		return (String) pages.elementAt(pgNum * 3 + 2);
	}

	public static void addPage(String pageUrl, String pageTitle, String pageBody) {
		// When GameMIDlet.state is 2, the address is replaced by the user's upper-cased name.
		if (GameMIDlet.state == 2)
			pageUrl = upperName;
		ServerConnection.pages.addElement(pageUrl);
		ServerConnection.pages.addElement(pageTitle);
		ServerConnection.pages.addElement(pageBody);
		ServerConnection.pageCount++;
	}

	public static void removePage(int pgNum) {
		for (int cnt = 0; cnt < 3; cnt++) {
			// Removing at index 3n three times takes the address, title and body, because each
			// removal shifts the next entry down into that index.
			pages.removeElementAt(pgNum * 3);
		}
		pageCount--;
		// When the last page is removed, the indicator reference is dropped between two collection
		// requests.
		if (pageCount == 0) {
			System.gc();
			GameMenu.indicator = null;
			System.gc();
		}
	}
	
	public final int sendRecord(String contact, long date, String contents) {
		
		// check if we should do it
		if (state != 2) {
			return 15;
		}
		// synchronize
		synchronized (outQueue) {
			
			// create and fill message chunk 
			Chunk chunk = new Chunk(
					3, Chunk.LONG, 8,
					new Long(sessionId));
			outQueue.add(chunk);
			chunk.set(4,
					Chunk.INTEGER,
					4,
					new Integer(300));
			outQueue.add(chunk);
			chunk.set(302, Chunk.STRING, contact.length(), contact);
			outQueue.add(chunk);
			chunk.set(303, Chunk.LONG, 8, new Long(date));
			outQueue.add(chunk);
			chunk.set(304, Chunk.STRING, contents.length(), contents);
			outQueue.add(chunk);
			
		}
		
		return 0;
		
	}
	
	protected static void sendKeepAlive() {
		
		synchronized (outQueue) {
			// A keep-alive is the session id followed by code 13, with no payload.
			Chunk keepAlive = new Chunk(
					3, Chunk.LONG, 8,
					new Long(ServerConnection.sessionId));
			outQueue.add(keepAlive);
			
			keepAlive.set(4,
					Chunk.INTEGER,
					4,
					new Integer(13));
			outQueue.add(keepAlive);
			
		}
		
	}

	public static void sendLogin() {
		synchronized (outQueue) {
			// No session id precedes the login: code 16, then chunk 8 holding the user name,
			// queued only when a name has been set.
			if (userName != null) {
				Chunk loginRequest = new Chunk(
						4, Chunk.INTEGER,
						4, new Integer(16));
				outQueue.add(loginRequest);
				Chunk name = new Chunk(
						8, Chunk.STRING, userName.length(), userName);
				outQueue.add(name);
			}
		}
	}
	
	public static void setUserName(String user) {
		userName = user;
	}
	
	public static void setUpperName(String user) {
		upperName = user;
	}
	
	/**
	 * Requires the static connection to be open already. Otherwise the open calls fail.
	 */
	public static void openStreams() throws IOException {
		
		inputStream = connection.openInputStream();

		ServerConnection.outputStream = connection.openOutputStream();
		
	}
	
	/**
	 * Takes an opened connection: opens its streams, marks the link connected and starts the
	 * flush thread and the reader. The flush thread's body is run on a new Thread each time,
	 * since a Thread object can start only once.
	 */
	protected final void startLink(StreamConnection opened) throws IOException {
		// connection must be set before openStreams, which reads the static field. state becomes 2
		// before either thread starts, because both loops exit at once otherwise.
		connection = opened;
		openStreams();
		closing = false;
		state = 2;
		new Thread(flushThread).start();
		new Thread(this).start();
	}

	/** Ends the session: state 1, session 0, streams and connection closed. Safe to call twice. */
	protected final void closeLink() {
		// closing stops the flush thread on its next pass. Nulling the streams afterwards makes it
		// skip writes in the meantime, and the fields are cleared even when a close throws.
		closing = true;
		state = 1;
		sessionId = 0;
		try {
			if (inputStream != null) inputStream.close();
			if (outputStream != null) outputStream.close();
			if (connection != null) connection.close();
		} catch (IOException e) {
		}
		inputStream = null;
		outputStream = null;
		connection = null;
		if (screen != null) {
			screen.setMidlet(null);
		}
	}

	/**
	 * openStreams, startLink and closeLink all use this one static connection. screen is the
	 * progress canvas, detached on errors and on close.
	 */
	public static StreamConnection connection;
	public ProgressCanvas screen;

}
