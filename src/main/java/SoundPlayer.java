import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements SoundControl {

	/**
	 * Resource names for the sound files
	 */
	final String[] resourceNames;

	/**
	 * The loaded audio data
	 */
	final byte[][] samples;

	/**
	 * The sound player
	 */
	Player player = null;

	/**
	 * The current sound data
	 */
	byte[] currentData = null;

	/**
	 * Constructs a sound player with no sounds loaded
	 */
	SoundPlayer() {
		this.resourceNames = null;
		this.samples = null;
	}

	/**
	 * Construct the sound player
	 *
	 * @param rscNames Names of the sound files
	 * @throws java.io.IOException If an I/O error occurs
	 */
	SoundPlayer(String[] rscNames) throws IOException {
		this.resourceNames = rscNames;
		this.samples = new byte[resourceNames.length][];
		for(byte i=0; i<samples.length; i++) {
			samples[i] = readResource(resourceNames[i]);
		}
	}

	/**
	 * Plays the sound clip with the given index
	 *
	 * @param which The index of the sound clip
	 * @param bQueue Not used by this implementation
	 * @param force Not used by this implementation
	 */
	public final void play(int which, boolean bQueue, boolean force) {
		// An index out of range is ignored without sound or exception.
		if (which < 0 || which >= samples.length) return;
		startPlayback(samples[which],resourceNames[which],bQueue,force);
	}

	/**
	 * Plays a sound clip
	 *
	 * @param data The data for the sound file
	 * @param name The name of the sound file
	 * @param bQueue Not used by this implementation
	 * @param force Not used by this implementation
	 */
	public final synchronized void startPlayback(byte[] data, String name, boolean bQueue, boolean force) {

		// Any failure, including an unknown extension from mimeType, is swallowed, and the old
		// player is already closed, so the call ends silent.
		try {
			//  close and deallocate any player that exists
			if (null != player) {
				//  stop the player if it is still running
				if (Player.STARTED == player.getState()) {
					try {
						// A failed stop is ignored so the old player is still released.
						player.stop();
					}
					catch (Exception e) {}
				}
				if (Player.CLOSED != player.getState()) player.deallocate();
				player.close();
				player = null;
			}

			//  create the new player
			Player p = Manager.createPlayer(new ByteArrayInputStream(data),mimeType(name));

			//  start the new player, closing it if that fails
			try {
				p.start();
			}
			catch (Exception e) {
				p.close();
				throw e;
			}
			// These are set only after start succeeds, so after a failure player stays null.
			currentData = data;
			player = p;
		}
		catch (Exception e) {
			//  ignore
		}
	}

	public final synchronized void release() {
		if(null != player) {
			// A playing or finished player is freed here, and currentData is cleared in every case.
			if(Player.CLOSED != player.getState()) {
				//  close and deallocate the old player
				player.deallocate();
				player.close();
				player = null;
				System.gc();
			}
		}
		currentData = null;
	}

	/**
	 * Returns the MIME type of a given sound file. The correct MIME type must
	 * be used in order for your midlet to successfully play your audio. For
	 * example, a wav file should use the mime type "audio/x-wav", while a midi
	 * file should use the mime type "audio/midi".
	 *
	 * @param name The name of the media resource
	 * @return The mime type, suitable for calling Manager.createPlayer(stream,mimetype)
	 */
	protected final String mimeType(String name) {

		//  check type based on file extension
		if (name.toUpperCase().endsWith(".WAV")) {
			return "audio/x-wav";
		}
		if (name.toUpperCase().endsWith(".MID")) {
			return "audio/midi";
		}
		if (name.toUpperCase().endsWith(".AMR")) {
			return "audio/amr";
		}
		// Extensions match without regard to case, so "hit.Wav" gives "audio/x-wav".
		throw SoundPlayer.<RuntimeException>sneakyThrow(new Exception("Unknown MIME type: "+name));
	}

	/**
	 * A convenience method for reading sound files packaged with the midlet.
	 *
	 * @param resourceName The name of the resource
	 * @return The byte array
	 * @throws java.io.IOException If an I/O error occurs
	 */
	public final byte[] readResource(String resourceName) throws IOException {
		byte[] bites = new byte[20000];
		int read;
		// A missing resource gives null here, so the read fails with NullPointerException.
		InputStream in = this.getClass().getResourceAsStream(resourceName);
		try {
			// Reads through the 20000-byte buffer until the stream ends, so data holds the whole
			// resource, and an empty one gives an empty array.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			while ((read = in.read(bites)) != -1) {
				data.write(bites,0,read);
			}
			return data.toByteArray();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original exception propagates unchanged, and the return type
		// only lets callers write throw.
		throw (T) thrown;
	}
}
