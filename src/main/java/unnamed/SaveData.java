/*
 * Holds values set by configure and setKeys; setKeys keeps the caller's array itself, so later
 * changes to that array show through keys.
 */
package unnamed;

/**
 * The settings that the sound choice hands on: an application id, a version, a size and a name,
 * and the unlock keys. Nothing in the game reads them back.
 */
public final class SaveData {
	public int appId;
	public int version;
	public int size;
	public String appName;
	public long[] keys;

	public final void configure(int appId, int version, int size, String appName) {
		this.appId = appId;
		this.version = version;
		this.size = size;
		this.appName = appName;
	}

	public final void setKeys(long[] keys) {
		this.keys = keys;
	}
}
