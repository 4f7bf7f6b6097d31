/*
 * Constructors turn a type number into a hit box, a collision category, a weight, a fuse and flag
 * bits. update then runs that type's logic once a frame. It counts fuses down by
 * GameCanvasBase.frameTime and hands units, crates and contact shots to the ObjectManager passed
 * in. It sets flag 8 when an object explodes, sinks or leaves the map. explode checks flag 8 so
 * that a blast spawns only once, and spawnAt creates the explosion actor, carves the terrain and
 * adds puffs and a sound. draw uses the sprite sheet when there is one and otherwise fills a shape
 * coloured by category.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Every object in play: units (type 0), shots and grenades, explosions (2, 3, 4), crates (6, 7,
 * 8), mines and barrels, cursors and markers. Positions live in the MotionBody in 12-bit fixed
 * point. ObjectManager steps the physics and runs the per-type state machines through update.
 * Anything but a unit that sinks below the water line is gone; a unit that sinks drowns.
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
	/** A unit's own sheet, which it shows again after a teleport. */
	public SpriteSheet unitSheet;
	public String team = "";
	public int owner;
	public int slot;
	public long lastActionTime;
	public int fromBuilding;
	public int buildingIndex;
	public int cooldown;
	/** Milliseconds left before a grenade goes off; a mine's arming time. */
	public int fuse;

	/** An object of the given type at a pixel position. */
	public Actor(GameCanvas canvas, Game game, int type, int x, int y, int n, byte subtype) {
		this.canvas = canvas;
		this.game = game;
		this.type = type;
		this.subtype = subtype;
		// Shifting left by 12 turns pixels into 20.12 fixed point, so 100 px becomes 409600.
		body = new MotionBody(canvas, game, x << 12, y << 12, 4096);
		// The default weight is 2048, half of 4096; mines, grenades, units and the slow grenade
		// type 19 override it below.
		weight = 2048;
		lastActionTime = System.currentTimeMillis();
		switch (type) {
			case 2:
			case 3:
			case 4:
				// Explosions 30, 50 and 70 px across; reach is the damage at the centre, which
				// falls off with distance (Game.blastFalloff).
				category = 5;
				hitW = hitH = 10 + 20 * (type - 1);
				reach = type == 2 ? -35 : type == 3 ? -50 : -75;
				// The same 0x40 | 0x20 pair that the bomber gets, which crosses the map without
				// falling.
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
				sprite = Game.crateDropSprite;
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
				// A mine arms 2 s after it is laid, then a unit within 40 px sets it off.
				category = 4;
				hitW = hitH = 6;
				weight = 1024;
				fuse = 2000;
				flags |= 0x20;
				break;
			case 21:
			case 31:
				// Barrels and party targets stand until a blast or a shot sets them off.
				category = 4;
				hitW = 12;
				// Type 21 stands 12x20, type 31 is a 12x12 square.
				hitH = type == 21 ? 20 : 12;
				health = 1;
				flags |= 0x20;
				break;
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 28:
			case 30:
				// Grenades, dynamite and the chain bomb bounce until their fuse runs out.
				category = 6;
				hitW = hitH = 6;
				// Type 19 is lighter (1024 against 2458) and has a 5 s fuse like type 30; the
				// other bouncers go off after 3 s.
				weight = type == 19 ? 1024 : 2458;
				fuse = type == 19 || type == 30 ? 5000 : 3000;
				break;
			case 22:
				// The bomber crosses the top of the map without falling.
				hitW = 24;
				hitH = 10;
				flags |= 0x40 | 0x20;
				break;
			case 32:
			case 33:
				// The rope's hook and the bomb left at a unit's feet.
				hitW = hitH = 8;
				break;
			default:
				// Shots that explode on contact. The homing missile (20) flies at the target,
				// pulled by flag 0x40000 and left alone by gravity and wind, for at most 5 s.
				category = 2;
				hitW = hitH = 6;
				if (type == 20) {
					flags |= 0x40 | 0x20 | 0x40000;
					fuse = 5000;
				}
				break;
		}
		// Non-units anchor at the middle of their hit box, so a 6x6 shot anchors at (3, 3).
		anchorX = hitW >> 1;
		anchorY = hitH >> 1;
	}

	/**
	 * A unit of a team: its sheet, a pixel position, its health and its slot in the team. Its
	 * position is at its feet, the bottom middle of its sheet's cell.
	 */
	public Actor(GameCanvas canvas, Game game, SpriteSheet sheet, int type, int x, int y, int health, byte slot) {
		this.canvas = canvas;
		this.game = game;
		this.type = type;
		sprite = unitSheet = sheet;
		category = UNIT;
		body = new MotionBody(canvas, game, x << 12, y << 12, 4096);
		this.health = health;
		this.slot = slot;
		// Units stand against the wind.
		flags = 0x20;
		weight = 1024;
		// Without a sheet the unit still gets a 16x20 box.
		hitW = sheet != null ? sheet.cellWidth : 16;
		hitH = sheet != null ? sheet.cellHeight : 20;
		anchorX = hitW >> 1;
		// Unlike other objects, the anchor sits at the bottom edge, which is where the feet are.
		anchorY = hitH;
		lastActionTime = System.currentTimeMillis();
	}

	/** Enters a state and restarts its animation. */
	public final void setAction(int action) {
		this.action = action;
		// A new state always starts from its first frame with its tick counters at zero.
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
		// Worked example: heading 90 << 12 = 368640, divided by 180 gives 2048 (0.5), and times PI
		// gives 6434, about 1.571 rad. cos is then about 0 and sin about 4096, so all the power
		// goes into force.y, negated because screen y grows downwards.
		int radians = FixedPoint.mul(heading / 180, FixedPoint.PI);
		body.force.x = FixedPoint.mul(power, FixedPoint.cos(radians));
		body.force.y = -FixedPoint.mul(power, FixedPoint.sin(radians));
		// Only the whole degrees count: headings from 91 to 270 set flag 1, which draw passes on
		// as the mirror bit. Exactly 90 still faces +x.
		int degrees = heading >> 12;
		if (degrees > 90 && degrees <= 270) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}

	/**
	 * An explosion of the given type (2 small, 3 medium, 4 large) at a pixel position: it carves
	 * its circle out of the terrain there and joins the battle's objects.
	 */
	public final void spawnAt(int x, int y, byte kind) {
		// The blast's own hitW sets the hole, so kind 3 (50 px across) carves a 25 px radius.
		Actor blast = new Actor(canvas, game, kind, x, y, 0, (byte) 0);
		CollisionMap.carve(x, y, blast.hitW >> 1);
		// Terrain is carved even when no battle or manager exists to receive the blast.
		if (canvas.battle != null && canvas.battle.objectManager != null) {
			canvas.battle.objectManager.add(blast);
		}
		// The puffs are type 2 and their count is the blast kind, so a small blast leaves 2 puffs
		// and a large one 4.
		game.events.spawn((short) x, (short) y, (byte) 2, kind);
		if (Game.soundEnabled) {
			game.soundManager.play(7);
		}
	}

	/** Refreshes a unit's look after its health changed: a hurt unit flinches. */
	public final void updateFrame() {
		// Only an idle unit (type 0, action 0) with negative pending damage changes its frame;
		// other cases keep their frame.
		if (type == 0 && pendingDamage < 0 && action == 0) {
			frame = Game.hitFrames[0];
		}
	}

	/** Runs this object's state machine; cursors and markers pass null. */
	public final void update(ObjectManager manager) {
		// The body's fixed-point y shifted down to pixels is compared with the pixel water line.
		boolean sunk = body.position.y >> 12 > CollisionMap.waterLine;
		switch (type) {
			case 0:
				if ((flags & 0x400) != 0 && health <= 0 && action != 4) {
					// Dead, and a fall broke off its last animation: it stays finished.
					action = 5;
				}
				// The test on health + pendingDamage makes this run once. For example, with health
				// 60 and pending -10 the pending damage becomes -60, and on the next frame the sum
				// is 0. Clearing 0x200 and setting 0x40 match the bits set on floating objects.
				if (sunk && health + pendingDamage > 0) {
					// Drowned: held still under the water until its damage has been shown.
					pendingDamage = -health;
					flags = flags & ~0x200 | 0x40;
					body.stop();
					body.force.x = body.force.y = 0;
					setAction(0);
				}
				if (manager != null) {
					manager.updateActor(this);
				}
				// Units return before the sunk check at the end, so water never sets flag 8 on a
				// unit.
				return;
			case 2:
			case 3:
			case 4:
				ObjectManager.updateExplosion(this);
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
				// Cursors return before the water check as well, so they are never removed by
				// sinking.
				return;
			case 9:
				animTicks += GameCanvasBase.frameTime;
				// At one frame per 80 ms the marker reaches frame 7 at 560 ms and is flagged at
				// 601 ms, about the eight cells of its sheet.
				frame = (byte) (animTicks / 80);
				if (animTicks > 600) {
					flags |= 8;
				}
				break;
			case 12:
				// While arming, flag 0x200 is cleared every frame, so nothing that set it earlier
				// carries over. Once armed, the fuse keeps running below zero and the mine blows
				// when it reaches -1000.
				if (fuse > 0) {
					fuse -= GameCanvasBase.frameTime;
					flags &= ~0x200;
				} else if ((flags & 0x200) != 0) {
					// Set off: it goes up a second later.
					flags |= 0x8000;
					fuse -= GameCanvasBase.frameTime;
					if (fuse <= -1000) {
						explode(3);
					}
				}
				break;
			case 21:
			case 31:
				// A barrel (21) makes a medium blast and a target (31) a small one. The flag-8
				// test keeps a target from counting twice in Game.targetsDown.
				if (action == 1 && (flags & 8) == 0) {
					explode(type == 21 ? 3 : 2);
					if (type == 31) {
						Game.targetsDown++;
					}
				}
				break;
			case 22:
				updateBomber(manager);
				break;
			case 30:
				if (action == 2 && manager != null && (flags & 8) == 0) {
					// Set off by the fire key: it bursts and throws up the next one.
					explode(3);
					// The next bomb starts 4 px above with the same x speed and an upward speed of
					// 150 << 12. The return skips the water check, because explode has already set
					// flag 8.
					Actor next = new Actor(canvas, game, 30, body.position.x >> 12, (body.position.y >> 12) - 4, 0, (byte) 0);
					next.body.force.x = body.force.x;
					next.body.force.y = -150 << 12;
					manager.add(next);
					return;
				}
				updateFuse();
				break;
			case 32:
				updateCarrier(sunk);
				// The hook handles sinking itself, so it returns before the shared water check.
				return;
			case 33:
				if (action == 10) {
					explode(4);
					if (canvas.battle != null) {
						// Battle state 8 is the same state the rope's hook sets when it settles
						// the turn.
						canvas.battle.state = 8;
					}
				}
				break;
			default:
				if (category == 6) {
					updateFuse();
				} else if (manager != null) {
					// The fuse only counts down while a type 20 is still in action 0, because &&
					// stops the evaluation otherwise. After 5 s it switches to action 1.
					if (type == 20 && action == 0 && (fuse -= GameCanvasBase.frameTime) <= 0) {
						setAction(1);
					}
					manager.updateMove(this);
				}
				break;
		}
		if (sunk) {
			flags |= 8;
		}
	}

	/**
	 * Flag 0x8000 is set on every frame of the countdown. Types 15, 16, 18 and 19 end in a large
	 * blast, and the other bouncers (14, 28, 30) in a medium one.
	 */
	private void updateFuse() {
		fuse -= GameCanvasBase.frameTime;
		flags |= 0x8000;
		if (fuse <= 0) {
			explode(type == 15 || type == 16 || type == 18 || type == 19 ? 4 : 3);
		}
	}

	private void explode(int kind) {
		if ((flags & 8) == 0) {
			flags |= 8;
			spawnAt(body.position.x >> 12, body.position.y >> 12, (byte) kind);
		}
	}

	/**
	 * The bomber drops three bombs once it has passed over the target, then flies on off the
	 * map.
	 */
	private void updateBomber(ObjectManager manager) {
		flags |= 0x8000;
		int x = body.position.x >> 12;
		// The bomber drops once it reaches or passes the target x in its direction of travel;
		// toggle makes the drop happen only once.
		if (!toggle && manager != null && (body.force.x > 0 ? x >= Battle.targetX : x <= Battle.targetX)) {
			toggle = true;
			for (int i = -1; i <= 1; i++) {
				// Three bombs of type 13, which takes the constructor's contact-shot default, fall
				// 12 px apart and 8 px below the bomber, drifting at a quarter of its x speed.
				Actor bomb = new Actor(canvas, game, 13, x + i * 12, (body.position.y >> 12) + 8, 0, (byte) 0);
				bomb.body.force.x = body.force.x >> 2;
				manager.add(bomb);
			}
		}
		// The bomber is removed once it is more than 100 px beyond either edge of the map.
		if (toggle && (x < -100 || x > CollisionMap.WIDTH + 100)) {
			flags |= 8;
		}
	}

	/**
	 * The rope's hook takes its unit along: where it catches on the terrain (action 1, or flag 4
	 * as it lands) the unit drops in; if it leaves the map (action 10) the unit stays where it
	 * was. Either way the turn settles.
	 */
	private void updateCarrier(boolean sunk) {
		flags |= 0x8000;
		boolean lost = action == 10 || sunk;
		// Until the hook catches, lands or is lost, nothing happens to the unit.
		if (!lost && action != 1 && (flags & 4) == 0) {
			return;
		}
		// The unit moved is the active unit of the player at Battle.currentUnit.
		Actor unit = Game.players[Battle.currentUnit].activeUnit;
		if (!lost) {
			// The hook's position is already fixed point, so it is copied over without shifting.
			unit.setPos(body.position.x, body.position.y);
			unit.setAction(6);
		}
		// Bit 0x1000000 is cleared on the unit whether the hook caught or was lost.
		unit.flags &= ~0x1000000;
		flags |= 8;
		if (canvas.battle != null) {
			canvas.battle.state = 8;
		}
	}

	/** Draws the current frame at drawX, drawY, mirrored when facing -x. */
	public final void draw(Graphics g, int viewWidth, int viewHeight) {
		// Flag 0x800 hides every object but units.
		if ((flags & 0x800) != 0 && type != 0) {
			return;
		}
		// Only a sheet with a loaded sprite can mirror. paintClipped always draws unmirrored.
		if (sprite != null && sprite.sprite != null) {
			sprite.paint(g, frame, drawX, drawY, (byte) (flags & 1));
			return;
		}
		if (sprite != null) {
			sprite.paintClipped(g, frame, drawX, drawY);
			return;
		}
		switch (category) {
			case 1:
				// A unit without a sheet is between the two halves of a teleport.
				break;
			case 5:
				// Frames 0 to 2 draw pale yellow and later frames orange.
				g.setColor(frame < 3 ? 0xffff80 : 0xff8020);
				g.fillArc(drawX, drawY, hitW, hitH, 0, 360);
				break;
			case 4:
				g.setColor(0x404040);
				g.fillRect(drawX, drawY, hitW, hitH);
				break;
			default:
				// The bomber draws lighter grey than the other shots.
				g.setColor(type == 22 ? 0x606060 : 0x202020);
				g.fillArc(drawX, drawY, hitW, hitH, 0, 360);
				break;
		}
	}
}
