package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Every object in play: units (type 0), shots and grenades, explosions (2, 3, 4), crates (6, 7,
 * 8), mines and barrels, cursors and markers. Positions live in the MotionBody in 12-bit fixed
 * point. ObjectManager steps the physics and runs the per-type state machines through update.
 */
public final class Actor {
	/** Collision classes: 1 unit, 2 contact shot, 3 crate, 4 mine or barrel, 5 explosion, 6 bouncing. */
	public static final int UNIT = 1;

	private GameCanvas canvas;
	private Game game;
	public int type;
	public byte subtype;
	public int category;
	public MotionBody body;
	public int flags;
	public int action;
	public int health;
	public int pendingDamage;
	public int reach;
	public int weight;
	public byte frame;
	public int frameIndex;
	public int frameMax;
	public int animTicks;
	public int walkTicks;
	public int attackTicks;
	public boolean toggle;
	public byte mode;
	public int homeX;
	public int homeY;
	public int drawX;
	public int drawY;
	public int anchorX;
	public int anchorY;
	public int hitW;
	public int hitH;
	public SpriteSheet sprite;
	public String team = "";
	public int owner;
	public int slot;
	public long lastActionTime;
	public int fromBuilding;
	public int buildingIndex;
	public int cooldown;
	/** Milliseconds left before a grenade goes off. */
	public int fuse;

	/** An object of the given type at a pixel position. */
	public Actor(GameCanvas canvas, Game game, int type, int x, int y, int n, byte subtype) {
		this.canvas = canvas;
		this.game = game;
		this.type = type;
		this.subtype = subtype;
		body = new MotionBody(canvas, game, x << 12, y << 12, 4096);
		weight = 2048;
		lastActionTime = System.currentTimeMillis();
		switch (type) {
			case 2:
			case 3:
			case 4:
				// Explosions: 30, 50 and 70 px across, carving the terrain as they appear.
				category = 5;
				hitW = hitH = 10 + 20 * (type - 1);
				reach = 10 * (type - 1);
				flags |= 0x40 | 0x20;
				break;
			case 5:
			case 10:
				// Placement and target cursors, moved by keys.
				sprite = Game.cursorSprite;
				hitW = hitH = 16;
				flags |= 0x40 | 0x20;
				break;
			case 6:
			case 7:
			case 8:
				// Crates drop in with their build animation, then fall.
				sprite = Game.buildSprite;
				hitW = hitH = 14;
				flags |= 0x40 | 0x20;
				health = 1;
				break;
			case 9:
				// A short-lived marker: a crate's landing spot or a teleport's flash.
				sprite = Game.stunSprite;
				hitW = hitH = 8;
				flags |= 0x40 | 0x20;
				break;
			case 12:
			case 21:
			case 31:
				// Mines, barrels and party targets: still until something sets them off.
				category = 4;
				hitW = hitH = type == 12 ? 6 : 12;
				reach = 30;
				health = 1;
				weight = 1024;
				break;
			case 14:
			case 16:
			case 18:
			case 28:
			case 30:
				// Grenades bounce until their fuse runs out.
				category = 6;
				hitW = hitH = 6;
				weight = 2458;
				fuse = 3000;
				break;
			case 22:
				// The bomber crosses the top of the map without falling.
				hitW = 24;
				hitH = 10;
				flags |= 0x40 | 0x20;
				break;
			case 32:
			case 33:
				hitW = hitH = 8;
				break;
			default:
				// Shots that explode on contact.
				category = 2;
				hitW = hitH = 6;
				break;
		}
		anchorX = hitW >> 1;
		anchorY = hitH >> 1;
	}

	/** A unit of a team: its sheet, a pixel position, its health and its slot in the team. */
	public Actor(GameCanvas canvas, Game game, SpriteSheet sheet, int type, int x, int y, int health, byte slot) {
		this.canvas = canvas;
		this.game = game;
		this.type = type;
		sprite = sheet;
		category = UNIT;
		body = new MotionBody(canvas, game, x << 12, y << 12, 4096);
		this.health = health;
		this.slot = slot;
		weight = 1024;
		hitW = 10;
		hitH = 16;
		anchorX = sheet != null ? sheet.cellWidth >> 1 : 5;
		anchorY = sheet != null ? sheet.cellHeight - 8 : 8;
		lastActionTime = System.currentTimeMillis();
	}

	/** Enters a state and restarts its animation. */
	public final void setAction(int action) {
		this.action = action;
		frameIndex = 0;
		animTicks = 0;
		attackTicks = 0;
		lastActionTime = System.currentTimeMillis();
	}

	public final void setMode(byte mode) {
		this.mode = mode;
	}

	/** Moves to a fixed-point position and stops. */
	public final void setPos(int x, int y) {
		body.set(x, y, body.dampShift);
	}

	/** Launches at a fixed-point speed along a heading in fixed-point degrees, 0 towards +x, 90 up. */
	public final void setTarget(int power, int heading) {
		int radians = FixedPoint.mul(heading / 180, FixedPoint.PI);
		body.force.x = FixedPoint.mul(power, FixedPoint.cos(radians));
		body.force.y = -FixedPoint.mul(power, FixedPoint.sin(radians));
		int degrees = heading >> 12;
		if (degrees > 90 && degrees <= 270) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}

	/**
	 * An explosion of the given type (2 small, 3 medium, 4 large) at a pixel position: it carves
	 * the terrain there and joins the battle's objects.
	 */
	public final void spawnAt(int x, int y, byte kind) {
		Actor blast = new Actor(canvas, game, kind, x, y, 0, (byte) 0);
		CollisionMap.carve(x, y, blast.hitW);
		if (canvas.battle != null && canvas.battle.objectManager != null) {
			canvas.battle.objectManager.add(blast);
		}
		game.events.spawn((short) x, (short) y, (byte) 2, kind);
		if (Game.soundEnabled) {
			game.soundManager.play(7);
		}
	}

	/** Refreshes a unit's look after its health changed: a hurt unit flinches. */
	public final void updateFrame() {
		if (type == 0 && pendingDamage < 0 && action == 0) {
			frame = Game.hitFrames[0];
		}
	}

	/** Runs this object's state machine; cursors and markers pass null. */
	public final void update(ObjectManager manager) {
		switch (type) {
			case 0:
				if (manager != null) {
					manager.updateActor(this);
				}
				break;
			case 2:
			case 3:
			case 4:
				ObjectManager.upgradeLevel(this);
				break;
			case 6:
			case 7:
			case 8:
				if (manager != null) {
					manager.updateBuild(this);
				}
				break;
			case 5:
			case 10:
				break;
			case 9:
				animTicks += GameCanvasBase.frameTime;
				frame = (byte) (animTicks / 80);
				if (animTicks > 600) {
					flags |= 8;
				}
				break;
			case 12:
			case 21:
			case 31:
				// Set off by a unit nearby or by an explosion.
				if ((flags & 0x200) != 0) {
					fuse -= GameCanvasBase.frameTime;
					if (fuse <= -1000) {
						explode(3);
					}
				}
				break;
			case 22:
				updateBomber(manager);
				break;
			case 32:
				updateCarrier();
				break;
			case 33:
				if (action == 10) {
					explode(4);
					if (canvas.battle != null) {
						canvas.battle.state = 8;
					}
				}
				break;
			default:
				if (category == 6) {
					fuse -= GameCanvasBase.frameTime;
					flags |= 0x8000;
					if (fuse <= 0) {
						explode(type == 16 ? 4 : 3);
					}
				} else if (manager != null) {
					manager.updateMove(this);
				}
				break;
		}
	}

	private void explode(int kind) {
		if ((flags & 8) == 0) {
			flags |= 8;
			spawnAt(body.position.x >> 12, body.position.y >> 12, (byte) kind);
		}
	}

	/** The bomber drops three bombs over the target, then flies on off the map. */
	private void updateBomber(ObjectManager manager) {
		flags |= 0x8000;
		int x = body.position.x >> 12;
		if (!toggle && manager != null && Math.abs(x - Battle.targetX) < 12) {
			toggle = true;
			for (int i = -1; i <= 1; i++) {
				Actor bomb = new Actor(canvas, game, 13, x + i * 12, (body.position.y >> 12) + 8, 0, (byte) 0);
				bomb.body.force.x = body.force.x >> 2;
				manager.add(bomb);
			}
		}
		if ((flags & 0x80) != 0 && (x < -100 || x > 868)) {
			flags |= 8;
		}
	}

	/**
	 * The carrier takes its unit along: where it lands (action 1) the unit appears; if it leaves
	 * the map (action 10) the unit stays. Either way the turn settles.
	 */
	private void updateCarrier() {
		flags |= 0x8000;
		if (action != 1 && action != 10) {
			return;
		}
		Actor unit = Game.players[Battle.currentUnit].activeUnit;
		if (action == 1) {
			unit.setPos(body.position.x, body.position.y - (8 << 12));
		}
		unit.flags &= ~0x1000000;
		flags |= 8;
		if (canvas.battle != null) {
			canvas.battle.state = 8;
		}
	}

	/** Draws the current frame at drawX, drawY, mirrored when facing -x. */
	public final void draw(Graphics g, int viewWidth, int viewHeight) {
		if ((flags & 0x800) != 0 && type != 0) {
			return;
		}
		if (sprite != null && sprite.sprite != null) {
			sprite.paint(g, frame, drawX, drawY, (byte) (flags & 1));
			return;
		}
		if (sprite != null) {
			sprite.paintClipped(g, frame, drawX, drawY);
			return;
		}
		switch (category) {
			case 5:
				g.setColor(frame < 3 ? 0xffff80 : 0xff8020);
				g.fillArc(drawX, drawY, hitW, hitH, 0, 360);
				break;
			case 4:
				g.setColor(0x404040);
				g.fillRect(drawX, drawY, hitW, hitH);
				break;
			default:
				g.setColor(type == 22 ? 0x606060 : 0x202020);
				g.fillArc(drawX, drawY, hitW, hitH, 0, 360);
				break;
		}
	}
}
