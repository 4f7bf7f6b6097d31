/*
 * Growable array of non-null Actor references with bounds-checked access. Elements stay packed in
 * the first size slots in insertion order.
 */
package unnamed;

public final class EntityList {
	private Actor[] items;
	private int growth;
	public int size;

	public EntityList() {
		this(32, 32);
	}

	/**
	 * When the array is full, add grows it by growthIncrement slots.
	 */
	public EntityList(int initialCapacity, int growthIncrement) {
		this.items = new Actor[initialCapacity];
		this.growth = growthIncrement;
	}

	public final Actor get(int i) {
		if (i >= 0 && i < this.size) {
			return this.items[i];
		} else {
			throw new IndexOutOfBoundsException("the index [" + i
					+ "] is not valid for this list with the size ["
					+ this.size + "].");
		}
	}

	public final Actor remove(int index) {
		if (index >= 0 && index < this.size) {
			Actor removed = this.items[index];

			// Shifts each later element one slot left, so removal costs time in proportion to the
			// elements after index and keeps their order.
			for (int j = index + 1; j < this.size; ++j) {
				this.items[j - 1] = this.items[j];
			}

			--this.size;
			return removed;
		} else {
			throw new IndexOutOfBoundsException("the index [" + index
					+ "] is not valid for this list with the size ["
					+ this.size + "].");
		}
	}

	/**
	 * Clears the references so the removed actors can be garbage collected; the capacity stays as
	 * it is.
	 */
	public final void clear() {
		for (int i = 0; i < this.size; ++i) {
			this.items[i] = null;
		}

		this.size = 0;
	}

	public final void add(Actor actor) {
		if (actor == null) {
			throw new IllegalArgumentException(
					"crlArrayList cannot contain null.");
		} else {
			if (this.size >= this.items.length) {
				this.grow();
			}

			this.items[this.size] = actor;
			++this.size;
		}
	}

	/**
	 * Grows the array by the growth step and copies only the live elements. A growth of 0 still
	 * adds one slot, so add always finds room. Example: 32 becomes 64.
	 */
	private void grow() {
		int length = this.items.length;
		int newLength = length + this.growth;
		if (newLength == length) {
			++newLength;
		}

		Actor[] arr = new Actor[newLength];
		System.arraycopy(this.items, 0, arr, 0, this.size);
		this.items = arr;
	}
}
