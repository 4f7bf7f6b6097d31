/*
 * Base for named record stores. open creates the store if needed and then either writes a default
 * record or reads the existing records, through the two abstract hooks that subclasses supply.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public abstract class PersistentStore {
	public String name;
	public RecordStore store;

	public PersistentStore(String storeName) {
		this.name = storeName;
	}

	/**
	 * The true flag makes openRecordStore create a missing store.
	 */
	public final void open(boolean readData) throws Exception {
		try {
			this.store = RecordStore.openRecordStore(this.name, true);
		} catch (Exception ex) {
			throw new Exception(this.name + "::open::" + ex);
		}

		try {
			// An empty store gets its default record and returns without reading, even when
			// readData is true. A store with records is read only when readData is true. Every
			// failure is rethrown with the store name and the operation prefixed.
			if (this.store.getNumRecords() <= 0) {
				this.createDefaultRecord();
				return;
			}

			if (!readData) {
				return;
			}

			this.readRecords();
		} catch (Exception ex) {
			throw new Exception(this.name + "::open::" + ex);
		}

	}

	/**
	 * Does nothing if open never set store.
	 */
	public final void close() throws Exception {
		if (this.store != null) {
			try {
				this.store.closeRecordStore();
			} catch (Exception ex) {
				throw new Exception(this.name + "::close::" + ex);
			}
		}

	}

	public abstract void readRecords() throws Exception;

	public abstract void createDefaultRecord() throws Exception;
}
