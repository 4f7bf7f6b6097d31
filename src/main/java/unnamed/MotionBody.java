/*
 * Moves a body through a bitmap collision grid in 12-bit fixed point, one frame per update or
 * updateAlt call. Each call first adds velocity divided by dampShift, times dt, into force. It
 * then clamps force and position and advances position by force in sub-steps, testing the grid
 * cell after each one. update resolves the x and y axes separately, steps up over low ledges and
 * sets landing, falling and damage state on the actor. updateAlt uses one combined cell test,
 * makes some actor types bounce and calls playHit to sound the impact.
 */
package unnamed;

/*
 * 2D Physics and Collisions
 * 
 */
public final class MotionBody
{
    /** Damping divisor applied to the velocity */
	public int dampShift;	
	/** Position **/
	public IntPair position = new IntPair(); 
	/** Directional force **/
	public IntPair force = new IntPair();
	/** Velocity vector **/
	public IntPair velocity = new IntPair(); 

	
	/**
	 * Used only by updateAlt, which passes it to playHit.
	 */
	private Game game;
	/**
	 * Shared by every MotionBody. Each sub-step reloads it from position, builds the candidate
	 * position in it and copies it back, so updates of different bodies must not interleave.
	 */
	private static IntPair scratch = new IntPair();
	
	/** Create physics body */
	public MotionBody(GameCanvas engine, Game ri,int x, int y, int damp)
	{
		game = ri;
		dampShift = damp;
		// Coordinates are stored as given, and update treats them as 12-bit fixed point (pixel <<
		// 12).
		this.position.x = x;
		this.position.y = y;
	}
	
	/** Set position and damping, reset velocity and forces to zero */
	public final void set(int x, int y, int damp)
	{
		// Force must be zeroed as well as velocity because update moves position by force; a
		// leftover force would keep the body moving after it is reset.
		dampShift = damp;
		position.x = x;	
		position.y = y;
		force.x = 0;
		force.y = 0;
		velocity.x = 0;
		velocity.y = 0;
	}
	
	/** Accelerate by velocity vector */
	public final void accelerate(IntPair vel)
	{
		// The change only reaches position through the next update, which folds velocity into
		// force.
		velocity.x += vel.x;
		velocity.y += vel.y;
	}
	
	/** Accelerate */
	public final void accelerate(int vx, int vy)
	{
		velocity.x += vx;
		velocity.y += vy;
	}
	
	/** Stop */
	public final void stop()
	{
		// Clears only velocity. Force is untouched, so the body keeps moving until collisions or
		// the clamps change force.
		velocity.x = 0;
		velocity.y = 0;
	}
	
	/** Update */
	public final void update(Actor actor,int dt)
	{
		force.x += FixedPoint.mul(FixedPoint.div(velocity.x,dampShift),dt);
		force.y += FixedPoint.mul(FixedPoint.div(velocity.y,dampShift),dt);
		
		// values are 12-bit fixed point
		if (force.x > (400 << 12)) force.x = (400 << 12);
		if (force.y > (400 << 12)) force.y = (400 << 12);
		if (force.x < (-400 << 12)) force.x = (-400 << 12);
		if (force.y < (-400 << 12)) force.y = (-400 << 12);
		
		// Force is limited to ±400 and x to -200..968 pixels, while y is bounded only from below.
		// Rows past the grid are caught by the bounds test in the loop.
		if (position.x > (968 << 12)) position.x = (968 << 12);
		if (position.x < (-200 << 12)) position.x = (-200 << 12);
		if (position.y < (-200 << 12)) position.y = (-200 << 12);

		// The integer part of fLen sets the number of sub-steps, and each sub-step adds
		// force*dt/fLen. For example, fLen of 5.5 in fixed point gives 5 sub-steps. If fLen is
		// below 1<<12 the loop does not run and the body does not move this frame.
		int fLen = (FixedPoint.mul(force.length(),dt));
		scratch.x = 0;
		scratch.y = 0;
		
		int cx   = 0;
		int cy   = 0;
		int bitPos = 0;

		for (int i=fLen >> 12; i>0; i--)
		{
			scratch.set(position);
			scratch.x += FixedPoint.div(FixedPoint.mul(force.x, dt), fLen);
			scratch.y += FixedPoint.div(FixedPoint.mul(force.y, dt), fLen);
			// A grid cell is 2 pixels wide. Column = (x>>12)>>1, cx picks the 32-bit word and
			// bitPos the bit within it. For x = 100<<12 that is column 50, cx 1, bitPos 18. The
			// grid is 12 words by 192 rows.
			cx	   = (((scratch.x >> 12) >> 1)/32);
			cy	   = ((scratch.y >> 12) >> 1);
			// For negative columns, division truncates toward zero: column -1 gives cx 0 but
			// bitPos -1, so the bitPos range check catches it.
			bitPos = (((scratch.x >> 12) >> 1) - (cx * 32));
			
			// 0x80: outside the collision map
			if ( (cy >= 0 && cy < 192)
			  && (cx >= 0 && cx < 12) 
			  && (bitPos >= 0 && bitPos < 32))
			{
				actor.flags &= ~0x80;
			}else
			{
				actor.flags |= 0x80;
			}
			
			// Cleared every sub-step and set again only when a wall four or more cells high blocks
			// the move.
			actor.flags &= ~0x400000;
			// The x move is tested alone from the old position, then the y move is added on top of
			// the accepted x.
			scratch.set(position);
			
			/** X-Axis **/
			if ((force.x >> 12) != 0)
			{
				scratch.x += FixedPoint.div(FixedPoint.mul(force.x,dt),fLen);
				
				cx = ((((scratch.x >> 12) >> 1)/32));
				cy = ((scratch.y >> 12) >> 1);
				bitPos = (((scratch.x >> 12) >> 1) - (cx * 32));			
				
				// blockMap is indexed only when flag 0x80 says the combined move lies inside the
				// grid. Row 0 never blocks horizontal moves.
				if ((  (actor.flags & 0x80) != 0x80)
					&& (cy > 0)
					&& ((CollisionMap.blockMap[cy][cx] & (1 << bitPos)) == (1 << bitPos)))
				{
					actor.flags |= 4;

					// cy > 3 keeps cy-3 a valid row. If the blocked cell has free space 1, 2 or 3
					// rows above, the body is lifted 3, 5 or 7 pixels; the 2-row and 3-row cases
					// also reflect force.x scaled by actor.weight. A taller wall reflects force.x,
					// keeps the old x and sets 0x400000.
					if (cy > 3)
					{
						// step up over low obstacles
						if ((CollisionMap.blockMap[cy-1][cx] & (1 << bitPos)) != (1 << bitPos))
						{
							scratch.y -= (3 << 12);
						}
						else if ((CollisionMap.blockMap[cy-2][cx] & (1 << bitPos)) != (1 << bitPos))
						{
							force.x = -FixedPoint.mul(actor.weight,force.x);
							scratch.y -= (5 << 12);
						}
						else if ((CollisionMap.blockMap[cy-3][cx] & (1 << bitPos)) != (1 << bitPos))
						{
							force.x = -FixedPoint.mul(actor.weight,force.x);
							scratch.y -= (7 << 12);
						}else
						{
							actor.flags |= 0x400000; 
							force.x = -FixedPoint.mul(actor.weight,force.x);
							scratch.x = position.x;
						}
					}
					else
					{
						// Near the top rows the ledge checks are skipped and the body simply
						// rebounds off the wall.
						force.x = -FixedPoint.mul(actor.weight,force.x);
						scratch.x = position.x;
					}
				}
			}
			/** Y-Axis **/
			if ((force.y >> 12) < 0) // moving up
			{
				// Moving up into a blocked cell reflects force.y by actor.weight and keeps the old
				// y; moving into free space clears flag 2.
				scratch.y += FixedPoint.div(FixedPoint.mul(force.y, dt), fLen);
				
				cx =  (((scratch.x >> 12) >> 1)/32);
				cy =  ((scratch.y >> 12) >> 1);
				bitPos = (((scratch.x >> 12) >> 1) - (cx * 32));
				
				if ((actor.flags & 0x80) != 0x80)
				{
					if ((CollisionMap.blockMap[cy][cx] & (1 << bitPos)) == (1 << bitPos))
					{
						force.y = -FixedPoint.mul(actor.weight,force.y);
						scratch.y = position.y;
					}
					else
					{
						actor.flags &= ~2;
					}
				}
			}
			else
			{
				// This branch runs when force.y >> 12 is zero or positive, i.e. falling or level.
				scratch.y += FixedPoint.div(FixedPoint.mul(force.y, dt), fLen);
				
				cx =  (((scratch.x >> 12) >> 1)/32);
				cy =  ((scratch.y >> 12) >> 1);
				bitPos = (((scratch.x >> 12) >> 1) - (cx * 32));
				
				if ((actor.flags & 0x80) != 0x80)
				{
					if ((CollisionMap.blockMap[cy][cx] & (1 << bitPos)) == (1 << bitPos))
					{
						// A landing at 180 or more is a hard landing. It subtracts impact/16 from
						// pendingDamage (200 gives 12) unless flag 2 or 0x200000 is set. This runs
						// before force.y is zeroed below, so the impact speed is still available.
						if ((force.y >> 12) >= 180)
						{		
								if (  (actor.flags & 2)  != 2
								&&	(actor.flags & 0x200000) != 0x200000)
								{
									actor.pendingDamage -= ((force.y >> 12)/16);
									// A nearly vertical impact (|force.x| under 10) stops the body
									// with action 8. Otherwise flag 0x10000 marks a slide with
									// action 9.
									if (force.x < (10 << 12) && force.x > (-10 << 12))
									{
										force.x = force.y = 0;
										actor.setAction(8);
									}
									else
									{
										actor.flags |= 0x10000;
										actor.setAction(9);
									}
								}
						}
						else if ((actor.flags & 0x200) == 0x200) {
							actor.flags |= 2;
							actor.flags |= 0x10000;
							actor.setAction(9);
						}
						
						// Every landing sets flags 2 and 4, cancels vertical motion and keeps the
						// old y, so the body rests on top of the blocked cell.
						actor.flags |= 2;		
						actor.flags |= 4;
						force.y = 0;
	
						scratch.y = position.y;	
						
						// While sliding, force.x is multiplied by Game.dampingFactor on each
						// landing sub-step and snapped to zero once it is within 2. A slide that
						// starts within 1 ends at once, clearing 0x10000 and setting action 0.
						// Without the slide flag, landing stops horizontal motion outright.
						if ((actor.flags & 0x10000) == 0x10000)
						{
							if (force.x > (1 << 12))
							{
								force.x = FixedPoint.mul(force.x, Game.dampingFactor);
								if (force.x <= (2 << 12))
								{
									force.x = 0;
								}
							}
							else if (force.x < (-1 << 12))
							{
								force.x = FixedPoint.mul(force.x, Game.dampingFactor);
								if (force.x >= (-2 << 12))
								{
									force.x = 0;
								}
							}
							else
							{
								force.x = 0;
								actor.flags |= 2;
								actor.flags &= ~0x10000;	
								actor.setAction(0);
							}
						}
						else {
							force.x = 0;
						}
					}
					else
					{
						// When nothing is below and 0x200000 is clear, flag 2 is cleared. For
						// types other than 7 and 3, a fall faster than 80 sets action 6 (except
						// for type 6) and 180 or more sets action 7. Type 1 also loses its
						// horizontal motion.
						if ((actor.flags & 0x200000) != 0x200000)
						{
							actor.flags &= ~2;
							
							if (actor.type != 7 && actor.type != 3)
							{
								if (actor.type == 1)	force.x = 0;					
								
								if ((force.y >> 12) > 80)
								{
									if ((force.y >> 12) >= 180)
									{
										actor.setAction(7);
									}
									else if (actor.type != 6)
									{
										actor.setAction(6);	
									}
										
								}
							}
						}
					}
				}
			}
			
			// The accepted candidate becomes the position only here, so each sub-step starts from
			// the last accepted point.
			position.set(scratch);
			
			// Horizontal speed beyond 50 clears flag 2 even right after a landing.
			if ((force.x >> 12) > 50 || (force.x >> 12) < -50)
				actor.flags &= ~2;
		}
	}
	
	/** Update (lighter version) */
	public final void updateAlt(Actor actor, int dt)
	{
		// Same integration and clamps as update, but with no step-up, damage or fall actions.
		force.x += FixedPoint.mul(FixedPoint.div(velocity.x,dampShift),dt);
		force.y += FixedPoint.mul(FixedPoint.div(velocity.y,dampShift),dt);
		
		if (force.x > (400 << 12)) force.x = (400 << 12);
		if (force.y > (400 << 12)) force.y = (400 << 12);
		if (force.x < (-400 << 12)) force.x = (-400 << 12);
		if (force.y < (-400 << 12)) force.y = (-400 << 12);
		
		if (position.x > (968 << 12)) position.x = (968 << 12);
		if (position.x < (-200 << 12)) position.x = (-200 << 12);
		if (position.y < (-200 << 12)) position.y = (-200 << 12);

		int fLen = (FixedPoint.mul(force.length(),dt));
		scratch.x = 0;
		scratch.y = 0;
		
		int cx   = 0;
		int cy   = 0;
		int bitPos = 0;
		for (int i=fLen >> 12; i>0; i--)
		{
			scratch.set(position);
			scratch.x += FixedPoint.div(FixedPoint.mul(force.x, dt), fLen);
			scratch.y += FixedPoint.div(FixedPoint.mul(force.y, dt), fLen);
			cx	   = (((scratch.x >> 12) >> 1)/32);
			cy	   = ((scratch.y >> 12) >> 1);
			bitPos = (((scratch.x >> 12) >> 1) - (cx * 32));
			if ( (cy >= 0 && cy < 192)
			  && (cx >= 0 && cx < 12) 
			  && (bitPos >= 0 && bitPos < 32))
			{
				actor.flags &= ~0x80;
			}else
			{
				actor.flags |= 0x80;
				// Type 32 gets action 10 on every sub-step spent outside the grid.
				if (actor.type == 32)
				{
					actor.setAction(10);
				}
			}
			
			/** X-Axis **/
			if ((force.x >> 12) != 0)
			{
				if ((actor.flags & 0x80) != 0x80)
				{
					// Both axes test the cell of the combined move. On a hit, category 6 and types
					// 12, 18 and 30 reflect by weight and call playHit; type 32 gets action 1 with
					// force unchanged; all others stop on that axis. In every case the old
					// coordinate is kept.
					if ((CollisionMap.blockMap[cy][cx] & (1 << bitPos)) == (1 << bitPos))
					{
						actor.flags |= 4;
						
						// these actors bounce off walls
						if (actor.category == 6 || actor.type == 12 
						|| actor.type == 18
						|| actor.type == 30)
						{
							force.x = -FixedPoint.mul(actor.weight,force.x);
							playHit(game,actor.type,force.y);
						}else if (actor.type == 32)
						{
							actor.setAction(1);
						}
						else
						{
							force.x = 0;
						}
						scratch.x = position.x;
					}
				}				
			}
			
			/** Y-Axis **/
			if ((force.y >> 12) < 0) // moving up
			{
				if ((actor.flags & 0x80) != 0x80)
				{
					if ((CollisionMap.blockMap[cy][cx] & (1 << bitPos)) == (1 << bitPos))
					{
						actor.flags |= 4;
						
						if (  (actor.category == 6 || actor.type == 12 
						|| actor.type == 18
						|| actor.type == 30))
						{
							force.y = -FixedPoint.mul(actor.weight,force.y);	
							playHit(game,actor.type,force.y);
						}else if (actor.type == 32)
						{
							actor.setAction(1);
						}
						else
						{
							force.y = 0;
						}
						
						scratch.y = position.y;
					}
				}
			}
			else
			{
				if ((actor.flags & 0x80) != 0x80)
				{
					if ((CollisionMap.blockMap[cy][cx] & (1 << bitPos)) == (1 << bitPos))
					{
						actor.flags |= 4;
						
						if (  (actor.category == 6 || actor.type == 12 
						|| actor.type == 18
						|| actor.type == 30))
						{
							force.y = -FixedPoint.mul(actor.weight,force.y);
							
							// A bouncer comes to rest once its rebound is under 5 either way,
							// zeroing both axes and setting flag 2.
							if ((force.y < (5 << 12)) && (force.y > (-5 << 12)))
							{
								force.y = 0;
								force.x = 0;
								actor.flags |= 2;
							}
							else
							{
								if (actor.type == 32)
									actor.setAction(1);
								else
									playHit(game,actor.type,force.y);
							}
						}
						else
						{
							// Non-bouncing actors land: flag 2 is set and vertical motion stops.
							actor.flags |= 2;	
							force.y = 0;
						}
						
						
						scratch.y = position.y;	
					}
				}
			}
			
			position.set(scratch);
		}
	}
	
	/**
	 * Plays an impact sound chosen by actor type, only when sound is enabled and y_velocity is
	 * nonzero, so a wall hit with no vertical force is silent. A clip already playing is not
	 * restarted, and type 15 also waits while sound 9 plays. Other types play nothing.
	 */
	private static void playHit(Game engine, int type, int y_velocity)
	{
		if (!Game.soundEnabled)
			return;
		
		if (y_velocity != 0) {
			if (type == 18) {
				if (engine.soundManager.isPlaying(6)) return;
				engine.soundManager.play(6);
			} else if (type == 15) {
				if (engine.soundManager.isPlaying(10) || engine.soundManager.isPlaying(9)) return;
				engine.soundManager.play(10);		
			} else if (type == 14 || type == 16) {
				if (engine.soundManager.isPlaying(5)) return;
				engine.soundManager.play(5);	
			}
		}
	}
}
