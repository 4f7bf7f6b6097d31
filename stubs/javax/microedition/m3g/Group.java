/*
 * Stand-in for the JSR-184 (javax.microedition.m3g) renderer, which no package registry serves.
 * It holds only the members the game calls and keeps what it is given; it draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private final Vector children = new Vector();

	/**
	 * M3G rejects already-parented children; this stub accepts them.
	 */
	public void addChild(Node child) {
		children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		children.removeElement(child);
		child.parent = null;
	}
}
