/*
 * Shares the raw key code between the canvas key callback and its readers.
 */
package unnamed;

/**
 * The raw MIDP code of the last key pressed; a reader sets it to 0 once it has acted on it.
 */
public final class KeyState {
	public static int lastKey;
}
