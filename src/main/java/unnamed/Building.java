/*
 * Holds at most one actor; cancel clears only the actor and leaves pending as it was.
 */
package unnamed;

/**
 * A place that hands out one actor at a time. When its actor is removed the building drops it and
 * is marked pending, ready to hand out the next.
 */
public final class Building {
	public Actor actor;
	public int pending;

	public final void cancel() {
		actor = null;
	}
}
