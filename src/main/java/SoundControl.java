/**
 * Sound output as the canvas uses it: clips are played by their index in the list the player was
 * made with, and release stops what is playing.
 */
public interface SoundControl {
	void play(int which, boolean bQueue, boolean force);

	void release();
}
