/*
 * Declares the play, stop, volume and status calls that each sound implements, plus an optional
 * per-frame update hook.
 */
package unnamed;

/**
 * One playable sound, as SoundManager drives it.
 */
public abstract class SoundBase {
	public abstract void play();

	public abstract boolean isPlaying();

	public abstract void setVolume(int volume);

	public abstract void stop();

	/** Called every frame; a sound with nothing to do per frame leaves it empty. */
	public void update() {
	}
}
