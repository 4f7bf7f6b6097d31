/*
 * Growable array of any objects, nulls included, with unchecked appends and the same growth rule
 * as EntityList.
 */
package unnamed;

public final class ObjectList {
	private Object[] items;
	private int growth;
	public int size;

	public ObjectList() {
		this(32, 32);
	}

	private ObjectList(int i, int j) {
		this.items = new Object[i];
		this.growth = j;
	}

	public final Object get(int index) {
		// Checks only the array bounds, so an index at or past size but within capacity returns
		// null instead of throwing.
		return this.items[index];
	}

	public final void add(Object object) {
		if (this.size >= this.items.length) {
			this.grow();
		}

		this.items[this.size] = object;
		++this.size;
	}

	private void grow() {
		int i = this.items.length;
		int j = i + this.growth;
		if (j == i) {
			++j;
		}

		Object[] array = new Object[j];
		System.arraycopy(this.items, 0, array, 0, this.size);
		this.items = array;
	}
}
