/*
 * Holds every actor in play and runs its frame. update() steps each actor's body in equal physics
 * sub-steps and removes or retires actors flagged for removal. draw() sets screen positions, calls
 * each actor's own update with this manager, culls off-screen sprites and rebuilds drawList.
 * resolveCollisions() then pairs the actors in drawList and hands touching pairs to collide(),
 * whose handlers set flags, pendingDamage, forces, health and states. The per-state methods
 * updateActor, updateMove, updateExplosion and updateBuild advance animations and turn those flags
 * into state changes, while gravity, wind and jumpVelocity are static vectors shared by every
 * body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Tracks every actor in play: it steps their physics, draws and culls them, resolves collisions
 * and runs each actor's per-state animation. Flag bits as this class uses them: 1 faces negative
 * x, 8 pending removal, 0x40 and 0x1000000 disable gravity, 0x80 forces drawing and exposes the
 * actor to the defeated-owner kill, 0x200 already hit, 0x400, 0x800 and 0x10000 block the hit
 * reaction, 0x800 also marks finished, 0x8000 still animating, 0x20 ignores the wind, 0x200000 takes the jet pack's thrust, 0x40000 takes
 * the position force. Positions and velocities are fixed point with 12 fractional bits, so x << 12
 * is x pixels and 4096 is 1.0.
 */
public final class ObjectManager {

    // Tracks all of the game objects that are currently in play
    private GameCanvas canvas;
    /**
     * Passed to each Actor built here; it supplies buildings, sounds, random numbers and scheduled
     * events.
     */
    private Game game;
    /**
     * Master list walked by update(), allFinished(), isClear() and findByType(). Removal happens
     * only in update(), which fixes up its own loop index.
     */
    public EntityList objects;
    /**
     * Rebuilt by every draw() call and read only by resolveCollisions(), so collisions see the
     * actors of the last draw, including culled ones, and none added since.
     */
    public EntityList drawList;
    /**
     * Number of actors put in drawList by the last draw(); resolveCollisions() uses it as its
     * inner loop bound and exits early when it is below 2.
     */
    private int drawCount;
    /**
     * Static, so every body in every manager reads the same vector; each constructor replaces it
     * with (0, Game.gravity).
     */
    public static IntPair gravity;
    /**
     * Starts at zero and is never changed in this class; update() adds it only to actors carrying
     * 0x200000, which updateActor sets only in state 16.
     */
    public static IntPair jumpVelocity = new IntPair(0, 0);
    /**
     * Reset to zero by each constructor; update() adds it to every actor that lacks 0x20.
     */
    public static IntPair wind;
    
    /**
     * Building a manager resets the shared gravity and wind before any actor is added, so values
     * left by an earlier manager do not carry over.
     */
    public ObjectManager(GameCanvas s, Game g)
    {
        canvas = s;
        game = g;
        gravity = new IntPair(0, Game.gravity);
        wind = new IntPair(0, 0);
        objects = new EntityList(40, 10);
        drawList = new EntityList(40, 10);
    }
    
    public final void add(Actor obj)
    {
        objects.add(obj);
    }
    
    /**
     * Reads index size - 1 directly; on an empty list that index is -1.
     */
    public final Actor last()
    { 
        return objects.get(objects.size - 1); 
    }
    
    // Returns the first object of the given type, or null if none matches
    public final Actor findByType(int type)
    {
        Actor temp = null;
        int i = 0;
        
        while(i < objects.size)
        {
            temp = objects.get(i);
            
            if(temp.type == type) 
                return temp;
            
            i++;
        }
        
        return null;
    }
    
    /**
     * frameStep is split into equal sub-steps, and every actor not flagged 8 gets the same number
     * of them in a call. Actors flagged 8 skip physics entirely on this pass.
     */
    public final void update(int frameStep)
    {
        int stepRate = Game.subStepsPerSecond, i = 0, steps, tempFrameDelta, frameDelta;
        Actor temp;
        
        while(i < objects.size)
        {
            temp = objects.get(i);
            
            if(temp != null)
            {
                // Removal is handled before any physics, so an actor flagged during collisions or
                // state updates does not move again; actors of a non-zero type leave the list on
                // this pass.
                if((temp.flags & 8) == 8)
                {
                    // Destroying a type 6 actor with subtype 48 ends the round through
                    // pendingCount and outcome. In the tutorial, phase 0 gives outcome 3 and a
                    // later phase gives outcome 2 once no other player has units. A party game in
                    // phase 0, or before its five targets are down (targetsDown), gives outcome 3.
                    if(temp.type == 6 && temp.subtype == 48)
                    {
                        if (Game.missionMode)
                        {
                            // applyPickup() sets pendingSelect to 1 when it collects a subtype 48
                            // item, so this branch separates removal after a pickup from removal
                            // without one.
                            if (Game.pendingSelect != 0) {
                                boolean cleared = true;
                                // The loop starts at player 1, so player 0's aliveMask never
                                // blocks the result; with playerCount 1 or less the body never
                                // runs and cleared stays true.
                                for (int p = 1; p < Game.playerCount; p++) {
                                    if (Game.players[p].aliveMask != 0) {
                                        cleared = false;
                                        break;
                                    }
                                }
                                if (cleared) {
                                    canvas.battle.state = 10;
                                    canvas.battle.nextAction = 2;
                                }
                            } else {
                                canvas.battle.state = 10;
                                canvas.battle.nextAction = 3;
                            }
                        }
                        // This test runs after the mission test, so when both modes are set, the
                        // state and nextAction written here are the ones left in place.
                        if(Game.partyMode && (Game.pendingSelect == 0 || Game.targetsDown < 5))
                        {
                            canvas.battle.state = 10;
                            canvas.battle.nextAction = 3;
                        }
                    }
                    
                    // Setting 0x800 makes resolveCollisions() and allFinished() ignore the actor
                    // even before it leaves the list; on a type 0 actor the bit stays on the
                    // retained actor.
                    temp.flags |= 0x800;
                    // Type 0 actors are never removed here. They are put into state 5 instead, and
                    // since nothing in update() clears flag 8, they come back to this branch and
                    // skip physics on every later pass.
                    if(temp.type != 0)
                    {
                        // The post-decrement keeps the loop on the same index after the list
                        // shifts down, so the ++i at the end lands on the actor that moved into
                        // this slot.
                        objects.remove(i--);
                        
                        // Hand the slot back to the building that spawned this object
                        if(temp.fromBuilding == 1)
                        {
                            // buildingIndex must index game.buildings. cancel() runs before
                            // pending is set to 1; an object not from a building requests a
                            // garbage collection instead.
                            game.buildings[temp.buildingIndex].cancel();
                            game.buildings[temp.buildingIndex].pending = 1;
                        }
                        else System.gc();
                    }
                    else temp.setAction(5);
                }
                else
                {
                    // Split the frame time into a number of physics steps
                    frameDelta = frameStep;
                    // Worked example, taking mul, div and fromInt as 12-bit fixed point: a product
                    // of 2.5 (10240) gives toInt 2 and steps 3, so frameDelta becomes frameStep /
                    // 3.0. A product below 1.0 still gives one step covering the whole frame.
                    if((steps = FixedPoint.toInt(FixedPoint.mul(frameDelta, stepRate)) + 1) != 0)
                        frameDelta = FixedPoint.div(frameDelta, FixedPoint.fromInt(steps));
                    for(int x = 0; x < steps; ++x)
                    {
                        // Every sub-step begins with stop() and then adds gravity, wind, jet
                        // thrust and the position pull as the flags allow. The pull is four times
                        // FixedPoint.difference of Battle's target and the body position on each
                        // axis, so a difference of 10 pixels (40960) adds 163840.
                        temp.body.stop();
                        
                        // Apply gravity unless it's disabled
                        if((temp.flags & 0x40) != 64 && 
                           (temp.flags & 0x1000000) != 16777216)
                            temp.body.accelerate(gravity);
                       
                        // Apply the wind effect unless the object ignores it
                        if((temp.flags & 0x20) != 32) temp.body.accelerate(wind);

                        // Apply the jet pack's thrust
                        if((temp.flags & 0x200000) == 2097152) temp.body.accelerate(jumpVelocity);
                        
                        // Apply a force that depends on the object's position
                        if((temp.flags & 0x40000) == 262144) 
                            temp.body.accelerate(FixedPoint.difference(Battle.targetX << 12, temp.body.position.x) << 2, 
                                                 FixedPoint.difference(Battle.targetY << 12, temp.body.position.y) << 2);

                        // The body step depends on type: type 0 uses update(), the listed types
                        // use updateAlt(), type 32 moves only in state 0 and type 34 is integrated
                        // here. Any other type gets the accelerations above but no position step
                        // in this method.
                        switch(temp.type)
                        {
                            case 0:
                                // A type 0 actor in state 4 or 5 loses its horizontal force and
                                // velocity on each sub-step, so only vertical motion remains.
                                if (temp.action == 5 || temp.action == 4) {
                                    temp.body.force.x = 0;
                                    temp.body.velocity.x = 0;
                                }
                                temp.body.update(temp, frameDelta);
                                
                                // 0x100000 is cleared after each type 0 body step;
                                // resolveCollisions() also clears it for type 0 actors that come
                                // first in a pair.
                                temp.flags &= ~0x100000;
                                
                                break;
                            case 1:
                            case 6:
                            case 7:
                            case 8:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 28:
                            case 29:
                            case 30:
                                // These types share updateAlt() with no type-specific handling
                                // here.
                                temp.body.updateAlt(temp, frameDelta);
                                
                                break;
                            case 32:
                                if (temp.action == 0) temp.body.updateAlt(temp, frameDelta);
                                    
                                break;
                            case 34:
                                // Update the velocity from the acceleration and friction, then move in sub-steps
                                temp.body.force.x += FixedPoint.div(FixedPoint.mul(temp.body.velocity.x, temp.body.dampShift), frameDelta);
                                temp.body.force.y += FixedPoint.div(FixedPoint.mul(temp.body.velocity.y, temp.body.dampShift), frameDelta);
                                // tempFrameDelta is the force length per unit of time. Only its
                                // whole part counts the moves, so a value below 1.0 (4096) leaves
                                // the position unchanged this sub-step.
                                tempFrameDelta = FixedPoint.div(temp.body.force.length(), frameDelta);
                                int j = tempFrameDelta >> 12;
                                // Worked example in 12-bit fixed point, taking length() as the
                                // fixed-point magnitude: force length 2.0 and frameDelta 0.5 give
                                // tempFrameDelta 4.0 and four passes. Each pass adds force / 0.5 *
                                // 4.0, so each axis moves by 32 times its force component in this
                                // sub-step.
                                for(; j > 0; --j)
                                {
                                    temp.body.position.x += FixedPoint.mul(FixedPoint.div(temp.body.force.x, frameDelta), tempFrameDelta);
                                    temp.body.position.y += FixedPoint.mul(FixedPoint.div(temp.body.force.y, frameDelta), tempFrameDelta);
                                }
                                
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            
            ++i;
        }
    }
    
    /**
     * offsetX and offsetY are pixel offsets subtracted from every actor's pixel position. drawList
     * and drawCount are rebuilt here, so draw() must run before resolveCollisions() in a frame for
     * collisions to see the current actors.
     */
    public final void draw(Graphics g, int offsetX, int offsetY)
    {
        
        int i = 0;

        // An exception from any actor stops the loop: the actors after it are neither drawn nor
        // placed in drawList this frame.
        try 
        {
            Actor temp;
            
            // Both are reset together, so drawCount equals drawList.size once the loop ends.
            drawList.clear();
            drawCount = 0;
            
            while(i < objects.size)
            {
                temp = objects.get(i);
            
                if(temp != null)
                {
                    // Set up the object's drawing position
                    temp.drawX = (temp.body.position.x >> 12) - temp.anchorX - offsetX;
                    // drawX and drawY are the pixel coordinates of the sprite's top-left corner.
                    // They come from dropping the 12 fraction bits, then subtracting the anchor
                    // and the camera offset.
                    temp.drawY = (temp.body.position.y >> 12) - temp.anchorY - offsetY;
                    // The actor's own update runs after its screen position is set but before the
                    // cull test. Changes it makes to sprite, flags or type decide how it is culled
                    // this frame, while a position change shows only next frame.
                    temp.update(this);

                    // Cull any actors that are off screen
                    if(temp.sprite != null)
                    {
                        // A sprite is drawn when its cell overlaps the screen, edges included:
                        // with cellWidth 32, drawX -32 is drawn and -33 is culled. Type 32 and
                        // actors with 0x80 are drawn wherever they are.
                        if((temp.drawX >= -temp.sprite.cellWidth && temp.drawX <= canvas.screenWidth &&
                           temp.drawY >= -temp.sprite.cellHeight && temp.drawY <= canvas.screenHeight) ||
                           temp.type == 32)
                            temp.draw(g, canvas.screenWidth, canvas.screenHeight);
                        else if((temp.flags & 0x80) == 128)
                            temp.draw(g, canvas.screenWidth, canvas.screenHeight);
                    }
                    else if(temp.drawX >= -temp.hitW && temp.drawX <= canvas.screenWidth &&
                            temp.drawY >= -temp.hitH && temp.drawY <= canvas.screenHeight)
                    {
                        // Without a sprite, the hitbox size takes the place of the cell size in
                        // the same overlap test.
                        temp.draw(g, canvas.screenWidth, canvas.screenHeight);
                    }
                    
                    // Store the object in a list for collision checks
                    drawList.add(temp);
                    // Every non-null actor is counted and added whether drawn or not, so
                    // off-screen actors still collide.
                    ++drawCount;
                }
                
                ++i;
            }
        }
        catch(Exception e)
        {
            // Nothing else is done with the exception, so draw() returns normally after it.
            new StringBuffer().append("EXCEPTION IN displayObjects(): ").append(e);
        }
    }
    
    // Checks to see if all the objects have finished animating
    public final boolean allFinished()
    {
        // Returns false as soon as one actor is still animating (0x8000) without being finished
        // (0x800); an empty list gives true. The result reflects the 0x8000 bits left by the last
        // per-state update calls.
        Actor temp;
        boolean done = true;
        int i = 0;
        
        // Check each object
        while(i < objects.size)
        {
            temp = objects.get(i);
            
            if((temp.flags & 0x8000) == 32768 && 
              (temp.flags & 0x800) != 2048)
               done = false;    
            
            if(!done) break;
            
            ++i;
        }
        
        return done;
    }
    
    /**
     * Tests whether a point given in pixels is at least a type-specific gap away from every actor
     * in the list.
     */
    public final boolean isClear(int x, int y, int type)
    {
        // The point is shifted into fixed point so it can be compared with body positions.
        IntPair TL = new IntPair(x << 12, y << 12);
        int j = 0, minimum = 0;
        Actor temp;
        
        while(j < objects.size)
        {
            temp = objects.get(j);
            
            // Customize how much space is given to each object
            switch(type)
            {
                // The gap depends only on the type argument, not on the actor tested: 80, 50 or 30
                // pixels for types 0, 12 and 21, and 0 otherwise, which lets any non-negative
                // distance pass.
                case 0: minimum = 80 << 12; break;
                case 12: minimum = 50 << 12; break;
                case 21: minimum = 30 << 12; break;
                default: break;
            }
            
            // Worked example, if distance() returns the fixed-point straight-line length: type 0
            // at (100, 100) with an actor at pixel (150, 100) gives 50 pixels (204800), below 80
            // pixels (327680), so the point is not clear.
            if(IntPair.distance(TL, temp.body.position) < minimum) return false;
            
            j++;
        }
        
        return true;
    }
    
    /**
     * Visits each unordered pair in drawList once, the earlier actor as temp and the later one as
     * temp2, so list order decides which row of the category table applies.
     */
    public final void resolveCollisions()
    {
        // If there's no match possibility, don't bother performing any more work
        if(drawCount < 2) return;
        
        int i = 0, j, deltaX, deltaY;
        boolean match;
        Actor temp, temp2;
        
        // The outer loop stops one short of drawList.size and the inner one at drawCount; after a
        // complete draw() these are the same count.
        while(i < drawList.size - 1)
        {
            temp = drawList.get(i);
            
            // Only type 0 actors in the first place of a pair are cleared here. The last actor in
            // the list never takes that place.
            if(temp.type == 0) temp.flags &= ~0x100000;
            
            for(j = i + 1; j < drawCount; ++j)
            {
                temp2 = drawList.get(j);
                
                // Mark a type 12 object that is close to a type 0 object
                if(temp.type == 0 && temp2.type == 12)
                {
                    // The mine check needs the type 0 actor earlier in drawList than the type 12
                    // actor; the reverse order is not tested.
                    deltaX = temp.body.position.x - temp2.body.position.x;
                    deltaY = temp.body.position.y - temp2.body.position.y;
                    
                    // 163840 is 40 pixels, and this per-axis box test runs before distance(). A
                    // continue here skips the rest of this pair, including the category check and
                    // collide().
                    if((temp.flags & 8) == 8 ||
                       temp.action == 4 ||
                       temp.action == 5 ||
                       deltaX < -163840 || deltaX > 163840 ||
                       deltaY < -163840 || deltaY > 163840)
                        continue;
                    
                    // Worked example: offsets of 30 pixels on both axes pass the box test, but the
                    // straight-line distance of about 42.4 pixels is not below 40, so the mine is
                    // not marked. applyMineTouch() returns early once this 0x200 is set.
                    if(IntPair.distance(temp.body.position, temp2.body.position) < 163840)
                        temp2.flags |= 0x200;
                }
                
                // Check to see if the object is allowed to interact with
                // the other object at all
                match = false;
                
                // Allowed pairs: 1 with 1 to 5; 2 with 1, 3 and 4; 3 with 1, 2, 4 and 5; 4 with 1
                // to 5; 5 with 1, 3 and 4; 6 with 1, 3 and 4. Every pair is symmetric except
                // category 6, which matches only as the earlier actor. A match only reaches
                // collide(), which has no handler for some allowed pairs, such as 4 with 4 or any
                // pair with 6 first.
                switch(temp.category)
                {
                    case 1:
                        switch(temp2.category)
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                match = true;
                                
                                break;
                        }
                        
                        break;
                    case 2:
                        switch(temp2.category)
                        {
                            case 1:
                            case 3:
                            case 4:
                                match = true;
                                
                                break;
                        }
                        
                        break;
                    case 3:
                        switch(temp2.category)
                        {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                match = true;
                                
                                break;
                        }
                        
                        break;
                    case 4:
                        switch(temp2.category)
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                match = true;
                                
                                break;
                        }
                        
                        break;
                    case 5: 
                        switch(temp2.category)
                        {
                            case 1:
                            case 3:
                            case 4:
                                match = true;
                                
                                break;
                        }
                        
                        break;
                    case 6:
                        switch(temp2.category)
                        {
                            case 1:
                            case 3:
                            case 4:
                                match = true;
                                
                                break;
                        }
                        
                        break;
                    default: break;
                }
                
                // No objects will match if one is being destroyed
                if((temp.flags & 8) == 8 ||
                   (temp2.flags & 8) == 8) match = false;
                
                // No objects will match if one has already finished
                if((temp.flags & 0x800) == 2048 ||
                   (temp2.flags & 0x800) == 2048) match = false;
                
                // Between categories 1 and 2, skip hits from the same source
                // and hits repeated within the last 5 frames
                if(temp.category == 2 && temp2.category == 1 && match ||
                   temp.category == 1 && temp2.category == 2 && match)
                {
                    // When a type 1 actor comes first and a type 0 second, a shared team blocks
                    // the hit; the next test handles the reverse order.
                    if(temp.type == 1 && temp2.type == 0 &&
                       temp.team.equals(temp2.team))
                        match = false;
                    
                    // For a type 0 / type 1 pair, a matching name blocks the hit. Otherwise the
                    // category 2 actor's lastActionTime blocks it for five frames: with
                    // GameCanvasBase.frameTime at 50, any hit within 250 ms of its last action is
                    // dropped.
                    if(temp.type == 0 && temp2.type == 1 ? temp.team.equals(temp2.team)
                       : temp.category == 2 ? System.currentTimeMillis() - temp.lastActionTime < GameCanvasBase.frameTime * 5L
                       : System.currentTimeMillis() - temp2.lastActionTime < GameCanvasBase.frameTime * 5L)
                        match = false;
                }
                
                // Run the matched objects through their interaction filters
                if(match) collide(temp, temp2);
            }
            
            ++i;
        }
    }
    
    /**
     * Contact uses pixel boxes built from each actor's anchored top-left and its hitW by hitH, and
     * touching edges count. With firstX 10 and hitW 20, an actor at secondX 30 still collides and
     * one at 31 does not.
     */
    private void collide(Actor temp1, Actor temp2)
    {
        // First, a check is performed between the physical hitboxes of the
        // objects to see if they've actually made contact
        int firstX = (temp1.body.position.x >> 12) - temp1.anchorX;
        int firstY = (temp1.body.position.y >> 12) - temp1.anchorY;
        int secondX = (temp2.body.position.x >> 12) - temp2.anchorX;
        int secondY = (temp2.body.position.y >> 12) - temp2.anchorY;
        
        if(firstX + temp1.hitW < secondX) return;
        if(secondX + temp2.hitW < firstX) return;
        if(firstY + temp1.hitH < secondY) return;
        if(secondY + temp2.hitH < firstY) return;
        
        // The two actors now interact depending on their categories
        switch(temp1.category)
        {
            // Category 0 never interacts. Each handler takes its actors in a fixed category order
            // whatever the list order: applyShotOnUnit gets the category 1 actor first, applyPickup the
            // unit then the item, applyShotOnCrate the category 2 actor first. Category 5 acts only
            // while its frame is 1.
            case 0:
                return;
            case 1:
                switch(temp2.category)
                {
                    case 1: 
                        applyAttack(temp1, temp2);
                        break;
                    case 2: 
                        applyShotOnUnit(temp1, temp2);
                        break;
                    case 3: 
                        applyPickup(temp1, temp2);
                        break;
                    case 4: 
                        applyMineTouch(temp2);
                        break;
                    case 5:
                        if(temp2.frame == 1) applyBlastOnUnit(temp1, temp2);
                        break;
                }
                
                break;
            case 2:
                switch(temp2.category)
                {
                    case 1: 
                        applyShotOnUnit(temp2, temp1);
                        break;
                    case 3: 
                        applyShotOnCrate(temp1, temp2);
                        break;
                    case 4: 
                        applyShotOnMine(temp1, temp2);
                        break;
                }
                
                break;
            case 3:
                switch(temp2.category)
                {
                    case 1: 
                        applyPickup(temp2, temp1);
                        break;
                    case 2: 
                        applyShotOnCrate(temp2, temp1);
                        break;
                    case 5: 
                        if(temp2.frame == 1) applyBlastOnCrate(temp1);
                        break;
                }
                
                break;
            case 4:
                switch(temp2.category)
                {
                    case 1: 
                        applyMineTouch(temp1);
                        break;
                    case 2: 
                        applyShotOnMine(temp2, temp1);
                        break;
                    case 5: 
                        if(temp2.frame == 1) applyBlastOnMine(temp1, temp2);
                        break;
                }
                
                break;
            case 5:
                if(temp1.frame == 1)
                {
                    switch(temp2.category)
                    {
                        case 1:
                            applyBlastOnUnit(temp2, temp1);
                            break;
                        case 3:
                            applyBlastOnCrate(temp2);
                            break;
                        case 4:
                            applyBlastOnMine(temp2, temp1);
                            break;
                    }
                }
                
                break;
            default:break;
        }
    }
    
    /**
     * Takes the category 2 actor first and the category 4 actor second, as collide() passes them.
     */
    private static void applyShotOnMine(Actor temp1, Actor temp2)
    {
        // A type 31 actor on either side is put into state 1 before the shot's own handling.
        if(temp2.type == 31) temp2.setAction(1);
        if(temp1.type == 31) temp1.setAction(1);
        
        switch(temp1.type)
        {
            case 1:
            case 13:
            case 20:
            case 21:
            case 23:
                // Shot types 1, 13, 20, 21 and 23 go to state 1; when the mine is type 21, they
                // are also flagged for removal first.
                if(temp2.type == 21) temp1.flags |= 8;
                
                temp1.setAction(1);
                break;
            default: break;
        }
    }
    
    /**
     * Takes the category 1 actor first and the category 2 actor second. A unit that already
     * carries 0x200 is skipped, and this method does not set that bit itself.
     */
    private static void applyShotOnUnit(Actor temp1, Actor temp2)
    {
        // Do nothing if the object has already been hit
        if((temp1.flags & 0x200) == 512) return;
        
        // Only the shot changes state here: types 1, 13, 20 and 23 go to state 1, type 18 to state
        // 2, and other types are left unchanged.
        switch(temp2.type)
        {
            case 1:
                // A type 0 unit struck by a type 1 shot takes a quarter of the shot's force in
                // place of its own. >> 2 rounds toward negative values, so 40960 becomes 10240 and
                // -40961 becomes -10241.
                if(temp1.type == 0 && temp2.type == 1)
                {
                    temp1.body.force.x = (temp2.body.force.x >> 2);
                    temp1.body.force.y = (temp2.body.force.y >> 2);
                }
                temp2.setAction(1);
                
                break;
            case 13: 
                temp2.setAction(1); 
                
                break;
            case 18: 
                temp2.setAction(2);
                
                break;
            case 20: 
                temp2.setAction(1); 
                
                break;
            case 23: 
                temp2.setAction(1); 
                
                break;
            default: break;
        }
    }
    
    /**
     * Shot first, crate second: both are flagged for removal, and the shot's spawnAt() runs at the
     * shot's pixel position.
     */
    private void applyShotOnCrate(Actor temp1, Actor temp2)
    {
        temp1.flags |= 8;
        temp2.flags |= 8;
        
        temp1.spawnAt(temp1.body.position.x >> 12, temp1.body.position.y >> 12, (byte) 2);
        
        Battle.needsRedraw = true;
    }
    
    /**
     * Both actors are category 1, and states 15 and 25 count as attacking. If temp1 is not
     * attacking, it is struck only when temp2 attacks; if temp1 attacks, temp2 is struck whatever
     * its state. 0x200 on the struck actor blocks further strikes until updateActor() clears it
     * when the actor comes to rest in state 3.
     */
    private void applyAttack(Actor temp1, Actor temp2)
    {
        if(temp1.action != 15 && temp1.action != 25)
        {
            if(temp2.action != 15 && temp2.action != 25) return;
            
            if((temp1.flags & 0x200) == 512) return;
            
            temp1.flags |= 0x200;
            
            // State 25 subtracts 999 with impulse 90112. State 15 subtracts 30 with impulse 204800
            // here but 409600 in the other branch, so the push depends on which actor is earlier
            // in drawList.
            if(temp2.action == 25)
            {
                temp1.pendingDamage -= 999;
                applyImpulse(temp1, temp2, 90112);
            }
            else
            {
                temp1.pendingDamage -= 30;
                applyImpulse(temp1, temp2, 204800);
            }
            
            // Returning here skips only the sound; the hit is already applied.
            if(!Game.soundEnabled) return;
            game.soundManager.play(28);
        }
        else
        {
            if((temp2.flags & 0x200) == 512) return;
            
            temp2.flags |= 0x200;
            
            if(temp1.action == 25)
            {
                temp2.pendingDamage -= 999;
                applyImpulse(temp2, temp1, 90112);
            }
            else
            {
                temp2.pendingDamage -= 30;
                applyImpulse(temp2, temp1, 409600);
            }
            
            if(!Game.soundEnabled) return;
            game.soundManager.play(15);
        }
    }
    
    /**
     * collide() passes the category 1 actor first and the category 3 actor second.
     */
    private void applyPickup(Actor temp1, Actor temp2)
    {
        // Temp1 will always be the unit, and temp2 will always be the item
        
        if(temp1.type != 0) return;
        
        switch(temp2.type)
        {
            case 6:
            case 7:
                // A subtype 48 item is collected only while its owner's player is alive. With a
                // dead owner neither branch runs and the item stays.
                if(temp2.subtype == 48 && !Game.players[temp1.owner].dead)
                {
                    // update() reads this value when the collected subtype 48 actor is removed.
                    Game.pendingSelect = 1;
                    
                    if(Game.missionMode) Game.setGold((byte) (Game.gold - 1));
                    
                    temp2.flags |= 8;
                    // The count is raised only from 0 to 98, so it never passes 99 and a negative
                    // count is left unchanged: 98 becomes 99 and 99 stays 99.
                    if(Game.players[temp1.owner].counts[temp2.subtype] >= 0 && 
                            Game.players[temp1.owner].counts[temp2.subtype] < 99)
                        ++Game.players[temp1.owner].counts[temp2.subtype];
                    
                    // In quick-build, mission or party games the message is a question mark;
                    // otherwise the item name is shown.
                    Battle.showMessage(((Game.quickBuild) || Game.missionMode || Game.partyMode) ? "?" : (" 1 x " + Game.itemNames[temp2.subtype] + " "), (byte) 3);
                    
                    if(!Game.soundEnabled) return;
                    game.soundManager.play(3);
                    
                    return;
                }
                else if(temp2.subtype != 48)
                {
                    temp2.flags |= 8;
                    if(Game.players[temp1.owner].counts[temp2.subtype] >= 0 && 
                            Game.players[temp1.owner].counts[temp2.subtype] < 99)
                        ++Game.players[temp1.owner].counts[temp2.subtype];
                    
                    // Unlike the subtype 48 case, party mode does not replace the text here.
                    Battle.showMessage((Game.quickBuild || Game.missionMode) ? "?" : (" 1 x " + Game.itemNames[temp2.subtype] + " "), (byte) 3);
                    
                    if(!Game.soundEnabled) return;
                    game.soundManager.play(3);
                    
                    return;
                }
                
                break;
            case 8:
                // A type 8 item adds 25 health, capped at 200, so 190 becomes 200; updateFrame()
                // runs after the cap.
                temp2.flags |= 8;
                temp1.health += 25;
                
                if(temp1.health > 200) temp1.health = 200;
                
                temp1.updateFrame();
                
                break;
            default: break;
        }
    }
    
    /**
     * Receives the category 4 actor. Only type 12 is marked, and only once, since the 0x200 test
     * returns early on later touches; the unit is not changed.
     */
    private static void applyMineTouch(Actor temp)
    {
        // Do nothing if the object has already been hit
        if((temp.flags & 0x200) == 512) return;

        switch(temp.type)
        {
            case 12: 
                temp.flags |= 0x200;
                
                break;
            default:break;
        }
    }
    
    private void applyBlastOnUnit(Actor temp1, Actor temp2)
    {
        // The check reads the category 5 actor's 0x200, while the flag set below goes on the
        // unit.
        if((temp2.flags & 0x200) == 512) return;
        
        // Calculate damage based on the distance of the impact
        int distance = IntPair.distance(temp1.body.position, temp2.body.position);
        // Worked example, taking mul and div as 12-bit fixed point: distance equal to Game.blastFalloff
        // gives 1.0 (4096). With hitW 20 the next line gives 1.0 - 1.0 * 10.0 = -9.0, and reach 18
        // gives 18.0 / -9.0 = -2, so damage goes down by 2. Any result of 0 or more is replaced by
        // a random negative value, so this hit always lowers damage.
        distance = FixedPoint.div(distance, Game.blastFalloff);
        distance = 4096 - FixedPoint.mul(distance, (temp2.hitW >> 1) << 12);
        distance = (FixedPoint.div(temp2.reach << 12, distance) >> 12);
        if(distance >= 0) distance = -game.randomRange(4, 15);
        temp1.pendingDamage += distance;
        
        // 0x200 on the unit blocks applyShotOnUnit() and further applyAttack() strikes, and it
        // starts the hit reaction at the top of updateActor().
        temp1.flags |= 0x200;
        
        // The push grows with blast type: 40960, 90112 and 163840 for types 2, 3 and 4. Other
        // types do damage without pushing.
        switch(temp2.type)
        {
            case 2: 
                applyImpulse(temp1, temp2, 40960);
                
                break;
            case 3: 
                applyImpulse(temp1, temp2, 90112);
                
                break;
            case 4: 
                applyImpulse(temp1, temp2, 163840);
                break;
            default: break;
        }
        
        // The unit hit becomes the battle's selected actor.
        Battle.activeObject = temp1;
    }
    
    /**
     * Flags the crate for removal, spawns an event at its pixel position and adds a new type 3
     * actor there. The new actor joins objects at once but reaches drawList only at the next
     * draw().
     */
    private void applyBlastOnCrate(Actor victim)
    {
        victim.flags |= 8;
        
        game.events.spawn((short) (victim.body.position.x >> 12), (short) (victim.body.position.y >> 12), (byte) 2, 1);
        add(new Actor(canvas, game, 3, victim.body.position.x >> 12, victim.body.position.y >> 12, 1, (byte) 0));
    }
    
    /**
     * Mine first, blast second. Type 12 mines are pushed with the same strengths applyBlastOnUnit
     * gives units, types 21 and 31 go to state 1, and no damage or 0x200 is set.
     */
    private void applyBlastOnMine(Actor temp1, Actor temp2)
    {
        switch(temp1.type)
        {
            case 12:
                switch(temp2.type)
                {
                    case 2: 
                        applyImpulse(temp1, temp2, 40960);
                        
                        break;
                    case 3: 
                        applyImpulse(temp1, temp2, 90112);
                        
                        break;
                    case 4: 
                        applyImpulse(temp1, temp2, 163840);
                        
                        break;
                    default: return;
                }
                
                break;
            case 21:
            case 31:
                temp1.setAction(1);
                break;
            default: break;
        }
    }
    
    // Pushes temp1 away from temp2 with the given strength
    private void applyImpulse(Actor temp1, Actor temp2, int impulse)
    {
        // Worked in real values, ignoring rounding: mass is temp2's hitW times distance and
        // splitForce is that hitW divided by the offset, so each axis gains impulse times offset
        // over hitW. With impulse 50.0 (204800), hitW 20 and an x offset of 10 pixels, force.x
        // rises by 25.0 (102400).
        int distance, mass, splitForce, deltaX, deltaY;
        
        distance = IntPair.distance(temp1.body.position, temp2.body.position);
        // Set a minimum distance for objects that are very close together
        if(distance < 40960) distance = 40960;
        mass = FixedPoint.mul(temp2.hitW << 12, distance);

        deltaX = temp1.body.position.x - temp2.body.position.x;
        splitForce = FixedPoint.div(mass, FixedPoint.mul(deltaX, distance));
        temp1.body.force.x += FixedPoint.div(impulse, splitForce);

        // The vertical offset is measured from a point 10 pixels (40960) above temp1, so an actor
        // level with the source gets an offset of -10 pixels and is pushed toward negative y.
        deltaY = temp1.body.position.y - 40960 - temp2.body.position.y;
        splitForce = FixedPoint.div(mass, FixedPoint.mul(deltaY, distance));
        temp1.body.force.y += FixedPoint.div(impulse, splitForce);
    }

    /**
     * Runs a unit's per-state animation. The hit reaction and the defeated-owner kill come first,
     * then the switch on action picks a frame, moves between states and sets 0x8000 while the
     * state is still running.
     */
    public final void updateActor(Actor obj)
    {
        // An object that has been hit goes into state 3 unless it is protected
        if((obj.flags & 0x200) == 512 &&
          (obj.flags & 0x400) != 1024 &&
          (obj.flags & 0x800) != 2048 &&
          (obj.flags & 0x10000) != 65536)
        {
            // Only the current player's active unit notifies its player before it enters state 3.
            if(obj == Game.players[Battle.currentUnit].activeUnit) Game.players[Battle.currentUnit].onHit();
            obj.setAction(3);
        }
        
        // Kill objects of a defeated owner
        if((obj.flags & 0x400) != 1024 && 
          (obj.flags & 0x800) != 2048)
            if((obj.flags & 0x80) == 128 ||
               obj.body.position.y >> 12 <= 0)
                if(Game.players[obj.owner].dead && 
                   obj.health > 0)
                    obj.pendingDamage = -obj.health;
        
        // temp carries the chosen frame for the states that break out of the switch; states that
        // return set obj.frame themselves or leave it as it was.
        byte temp = 0;
        // Both bits are cleared on every call. Only states still running set 0x8000 again, so
        // allFinished() sees this call's result. Only state 16 sets 0x200000, the bit update()
        // checks for the jet pack's thrust, so the thrust pushes only actors in state 16.
        obj.flags &= ~0x8000;
        obj.flags &= ~0x200000;
        
        switch(obj.action)
        {
            case 0:
                // Idle
                obj.frameMax = 0;
                
                // With frameMax 0 the index is forced back to 0, so idle always shows
                // idleFrames[0].
                if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;
                
                temp = Game.idleFrames[obj.frameIndex];
                
                break;
            case 1:
                obj.flags |= 0x8000;
                // Each call sets a horizontal force of 120.0 (491520) toward the facing side,
                // negative when 0x1 is set.
                if((obj.flags & 1) == 1) obj.body.force.x = -491520;
                else obj.body.force.x = 491520;
                
                // GameCanvasBase.frameTime is compared with currentTimeMillis() differences in
                // resolveCollisions(), so ticks are milliseconds. At 50 ms per frame the animation
                // advances every second call, at 100 accumulated ticks.
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                // Six move frames, indexes 0 to 5, looping.
                obj.frameMax = 5;

                if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;
                
                temp = Game.moveFrames[obj.frameIndex];
                
                break;
            case 2:
                // A dead owner's unit gets setPos(0, 0), flag 2 and state 0 without running the
                // animation.
                if(Game.players[obj.owner].dead)
                {
                    obj.setPos(0, 0);
                    obj.flags |= 2;
                    obj.setAction(0);
                    
                    return;
                }
                
                obj.flags |= 0x8000;

                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }

                obj.frameMax = 2;

                if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;

                obj.frame = Game.restFrames[obj.frameIndex];

                // Flag 2 ends the rest loop; states 6, 14 and 15 use the same check.
                if((obj.flags & 2) == 2) obj.setAction(0);
                
                return;
            case 3:
                // State 3 is the hit reaction entered from the top of this method; it clears
                // 0x10000, the protection that state 9 sets.
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }

                obj.flags &= ~0x10000;

                // While flag 2 is clear, the unit faces along its horizontal force, with zero
                // counted as negative, and cycles eight walk frames.
                if((obj.flags & 2) != 2)
                {
                    obj.flags |= 0x8000;
                    
                    // Face the direction of movement
                    if(obj.body.force.x >> 12 <= 0) obj.flags |= 1;
                    else obj.flags &= ~1;

                    // Advance the walk cycle in proportion to the speed
                    int min = FixedPoint.mul(FixedPoint.abs(obj.body.force.x), 614400);
                    // The step is frameTime divided by 150.0 times |force.x|, cut to whole ticks,
                    // so smaller horizontal forces advance the cycle faster. At frameTime 50,
                    // |force.x| 0.1 (409) gives min 61350 and adds 3 ticks, while |force.x| 1.0
                    // adds 0.
                    obj.walkTicks += FixedPoint.div((int) GameCanvasBase.frameTime << 12, min) >> 12;
                    if(obj.walkTicks > 80)
                    {
                        ++obj.frameIndex;
                        obj.walkTicks = 0;
                    }

                    if(obj.frameIndex > 7) obj.frameIndex = 0;

                    obj.frame = Game.walkFrames[obj.frameIndex];
                }
                else
                {
                    obj.frameMax = 0;

                    if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;

                    obj.frame = Game.idleFrames[obj.frameIndex];
                }
            
                // Has the object come to rest?
                if(obj.body.force.x >> 12 == 0 && obj.body.force.y >> 12 == 0 &&
                   (obj.flags & 2) == 2)
                {
                    // At rest with flag 2, 0x200 is cleared so the unit can be hit again. A unit
                    // with no health left is flagged for removal and sent to state 4; for type 0,
                    // update() then puts it into state 5.
                    obj.flags &= ~0x200;

                    if(obj.health <= 0)
                    {
                        obj.flags |= 8;
                        obj.setAction(4);

                        return;
                    }
                    
                    obj.setAction(0);
                }
                
                return;
            case 4:
                // State 4 clears any queued damage on every call and sets 0x400, which blocks both
                // the hit reaction and the defeated-owner kill.
                obj.pendingDamage = 0;
                
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                obj.flags |= 0x8000;
                
                // The unit switches to Game.stunSprite with fixed anchors 15, 31, faces positive x
                // and has mode set to 0.
                obj.sprite = Game.stunSprite;
                
                obj.flags &= ~1;
                
                obj.mode = 0;
                
                obj.anchorX = 15;
                obj.anchorY = 31;
                
                obj.flags |= 0x400;
                
                obj.frameMax = 13;
                
                // animTicks is 0 only on the call that advanced frameIndex, so spawnAt(),
                // needsRedraw and sound 7 fire once, on the call that moves the index to 8, 10
                // pixels below the body.
                if(obj.frameIndex == 8 && obj.animTicks == 0)
                {
                    obj.spawnAt(obj.body.position.x >> 12, (obj.body.position.y >> 12) + 10, (byte) 2);
                    Battle.needsRedraw = true;
                    if(Game.soundEnabled) game.soundManager.play(7);
                }
                            
                if(obj.frameIndex > obj.frameMax)
                {
                    // The state is assigned directly and the index is held at 13, so this call and
                    // every state 5 call show attackFrames[13].
                    obj.action = 5;
                    obj.frameIndex = 13;
                }
                            
                temp = Game.attackFrames[obj.frameIndex];
                
                break;
            case 5:
                obj.pendingDamage = 0;
                // State 5 is the end state: it stops counting as animating, marks the unit
                // finished so collisions skip it, and clears 0x40 so gravity applies again unless
                // 0x1000000 is set.
                obj.flags &= ~0x8000;
                obj.flags |= 0x800;
                obj.flags &= ~0x40;
                
                temp = Game.attackFrames[13];
                
                break;
            // Same rest loop as state 2, without the owner check.
            case 6:
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                obj.flags |= 0x8000;
                
                obj.frameMax = 2;
                
                if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;
                
                obj.frame = Game.restFrames[obj.frameIndex];
                
                if((obj.flags & 2) == 2) obj.setAction(0);
                
                return;
            case 7:
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                obj.flags |= 0x8000;
                
                obj.frameMax = 7;
                
                if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;
                
                obj.frame = Game.walkFrames[obj.frameIndex];
                
                // Flag 2 ends the walk loop by way of state 8.
                if((obj.flags & 2) == 2) obj.setAction(8);
                
                return;
            case 8:
                obj.flags |= 0x8000;
                
                // State 8 decides at once from the frame shown: below 7 leads to state 9,
                // otherwise to state 10.
                if(obj.frame < 7) obj.setAction(9);
                else obj.setAction(10);

                return;
            case 9:
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                obj.flags |= 0x8000;
                // 0x10000 shields the unit from the hit reaction while in state 9; state 3 clears
                // it.
                obj.flags |= 0x10000;
                
                obj.frameMax = 3;
                
                if(obj.body.force.x >> 12 <= 0) obj.flags |= 1;
                else obj.flags &= ~1;
                
                if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;
                
                obj.frame = Game.hitFrames[obj.frameIndex];
                
                // Events are considered only while flag 2 is set or force.y is below 10 pixels.
                if((obj.flags & 2) == 2 || obj.body.force.y >> 12 < 10)
                {
                    // Schedule an event on every second pass, once the horizontal speed is high enough
                    if(obj.toggle) 
                    {
                        // toggle stays true while force.x >> 12 lies in -10..10, so the event
                        // fires on the first qualifying call with more speed. After it fires, the
                        // next qualifying call only re-arms toggle.
                        if (obj.body.force.x >> 12 >= -10 && obj.body.force.x >> 12 <= 10) return;

                        // Event type 0 is scheduled 4 pixels above the body with arguments 0, -1
                        // and 1500.
                        game.events.schedule((byte) 0, (obj.body.position.x >> 12), 
                                ((obj.body.position.y >> 12) - 4), 0, -1, 1500);
                        obj.toggle = false;
                    }
                    else obj.toggle = true;
                }
                
                return;
            case 10:
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                obj.flags |= 0x8000;
                
                obj.frameMax = 7;
                
                // After eight death frames sound 15 plays and the unit returns to state 0.
                // frameIndex is reset first, so this call shows deathFrames[0].
                if(obj.frameIndex > obj.frameMax)
                {
                    if(Game.soundEnabled) game.soundManager.play(15);

                    obj.frameIndex = 0;
                    obj.setAction(0);
                }
                
                temp = Game.deathFrames[obj.frameIndex];
                
                break;
            case 11:
                obj.flags |= 0x8000;
                obj.frameMax = 3;
                
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                // After four frames state 12 begins with no sprite, so draw() culls it by hitbox,
                // and with 0x40 set so gravity no longer pulls it; 0x4000 is cleared.
                if(obj.frameIndex > obj.frameMax)
                {
                    obj.setAction(12);
                    obj.sprite = null;
                    obj.flags &= ~0x4000;
                    obj.flags |= 0x40;
                }
                
                temp = 0;
                
                break;
            case 12:
                obj.flags |= 0x8000;
                obj.frameMax = 8;
                
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                // Move back to the home position
                if(obj.frameIndex == 2)
                {
                    // The body is placed at homeX, homeY on each call made while the index is 2.
                    obj.body.position.x = obj.homeX;
                    obj.body.position.y = obj.homeY;
                }
                
                if(obj.frameIndex > obj.frameMax)
                {
                    // After nine frames state 13 begins and a type 9 actor is added at the unit's
                    // pixel position.
                    obj.setAction(13);
                    add(new Actor(canvas, game, 9, (obj.body.position.x >> 12), (obj.body.position.y >> 12), 0, (byte) 0));
                }
                
                temp = 0;
                
                break;
            case 13:
                obj.flags |= 0x8000;
                obj.frameMax = 5;
                
                // Sound 19 is requested on each call while frameIndex is 0, before the tick count
                // has advanced it.
                if(obj.frameIndex == 0)
                {
                    if(Game.soundEnabled) game.soundManager.play(19);
                }
                
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }

                if(obj.frameIndex == 3)
                {
                    // At index 3 the unit gets unitSheet back as its sprite and gravity is
                    // restored, undoing what state 11 did.
                    obj.sprite = obj.unitSheet;
                    obj.flags &= ~0x40;                    
                }
                
                if(obj.frameIndex > obj.frameMax) obj.setAction(0);
                
                temp = 0;
                
                break;
            case 14:
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                obj.flags |= 0x8000;
                
                // While force.y is zero or positive, the rest frames loop over 3 frames; while it
                // is negative, sleepFrames loop over 8.
                if(obj.body.force.y >> 12 >= 0)
                {
                    obj.frameMax = 2;
                    
                    if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;
                    
                    obj.frame = Game.restFrames[obj.frameIndex];
                }
                else
                {
                    obj.frameMax = 7;
                    
                    if(obj.frameIndex > obj.frameMax) obj.frameIndex = 0;
                    
                    obj.frame = Game.sleepFrames[obj.frameIndex];
                }
                
                if((obj.flags & 2) == 2) obj.setAction(0);
                
                return;
            case 15:
                obj.flags |= 0x8000;
                
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                // Indexes 0 and 1 show frame 20. At index 2, force.y is set to -160.0 (-655360) on
                // each such call and the frame is not changed; from index 3 frame 21 is shown.
                if(obj.frameIndex < 2)
                {
                    temp = 20;
                    break;
                }
                else if(obj.frameIndex == 2) 
                { 
                    obj.body.force.y = -655360; 
                    
                    return; 
                }
                else
                {
                    obj.frame = 21; 

                    if(obj.body.force.y < 0) 
                    {
                        // While force.y is negative, the emitter fires whenever attackTicks passes
                        // 20, which at frameTime 50 is every call.
                        obj.attackTicks += GameCanvasBase.frameTime;
                        if(obj.attackTicks > 20)
                        {
                            obj.attackTicks = 0;
                            // Schedule three events with a random direction and count
                            int tempX = obj.body.position.x >> 12;
                            // In mode 0 the origin shifts left by half a cell width.
                            if(obj.mode == 0) tempX -= obj.sprite.cellWidth >> 1;
                            int tempY = obj.body.position.y >> 12;
                            int direction = 0, count = 0, roll;
                            count = game.randomRange(0, 1);
                            // Each of the three events gets a count from randomRange(0, 1) and a
                            // direction from a roll: 0 gives 1, 1 gives -1, any other roll 0. The
                            // delays are 0, 50 and 100.
                            if((roll = game.randomRange(0, 2)) == 0) direction = 1;
                            else if(roll == 1) direction = -1;
                            game.events.schedule((byte) 4, tempX, tempY, direction, count, 0);
                            direction = 0;
                            count = game.randomRange(0, 1);
                            if((roll = game.randomRange(0, 2)) == 0) direction = 1;
                            else if(roll == 1) direction = -1;
                            game.events.schedule((byte) 4, tempX, tempY, direction, count, 50);
                            direction = 0;
                            count = game.randomRange(0, 1);
                            if((roll = game.randomRange(0, 2)) == 0) direction = 1;
                            else if(roll == 1) direction = -1;
                            game.events.schedule((byte) 4, tempX, tempY, direction, count, 100);
                        }
                    }
                }
                
                if((obj.flags & 2) == 2) obj.setAction(0);
                
                return;
            case 16:
                obj.flags |= 0x8000;
                obj.flags |= 0x200000;
                return;
            case 25:
                obj.flags |= 0x8000;
                
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                // Indexes 0 to 2 show frames 23, 24 and 25; at index 3 the frame is reset to 0 and
                // the unit returns to state 0. applyAttack() treats this state as the 999-damage
                // strike.
                obj.frame = (byte) (23 + obj.frameIndex);
                
                if(obj.frameIndex == 3) 
                {
                    obj.frame = 0;
                    obj.setAction(0);
                }
                
                return;
            case 99:
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                // Restart the animation at a fixed position when flag 2 is set
                if((obj.flags & 2) == 2)
                {
                    obj.flags &= ~2;
                    obj.frameIndex = 0;
                    // Flag 2 is consumed here, unlike the other states, which only read it.
                    obj.setPos(245760, 368640);
                }

                obj.frameMax = 2;
                
                // The index is held at 2 instead of wrapping, so the last flat frame stays on
                // screen.
                if(obj.frameIndex > obj.frameMax) obj.frameIndex = 2;

                temp = Game.flatFrames[obj.frameIndex];
                
                break;
            // Unknown states return early and leave obj.frame unchanged.
            default:
                return;
        }
        
        obj.frame = temp;
    }
    
    /**
     * A smaller state machine: state 0 waits, state 1 spawns and flags removal, state 2 waits for
     * 0x800, and state 3 has no case. action is written directly at the end, not through
     * setAction().
     */
    public final void updateMove(Actor obj)
    {
        int x = obj.body.position.x >> 12, y = obj.body.position.y >> 12, temp = 0;
        
        switch(obj.action)
        {
            case 0:
                obj.flags |= 0x8000;
                
                // State 0 waits until flag 4 or 0x80 is set before it moves to state 1.
                if((obj.flags & 4) != 4 && 
                   (obj.flags & 0x80) != 128) return;
                
                temp = 1;

                break;
            case 1:
                obj.flags |= 0x8000;
                obj.flags |= 8;
                
                // Keep the effect inside the play field
                if(x < 0) x = 0;
                // x is clamped to 0..765 and y to at least 0 pixels before spawnAt().
                if(x > 765) x = 765;
                if(y < 0) y = 0;
                
                obj.spawnAt(x, y, (byte) 2);
                Battle.needsRedraw = true;
                
                temp = 2;
                
                break;
            case 2:
                obj.flags |= 0x8000;
                
                // update() sets 0x800 when it handles flag 8, so state 2 ends once that has
                // happened.
                if((obj.flags & 0x800) == 2048)
                {
                    temp = 3;
                    break;
                }
                
                return;
            default:
                return;
        }

        obj.action = temp;
    }
    
    /**
     * frame counts up once per call. Starting at 0, it is 1 on the next call, the only value at
     * which collide() applies blasts. From frame 2 on, 0x200 is set before the count, which makes
     * applyBlastOnUnit() return early. Past frame 5 the actor is flagged for removal and moves to
     * state 1, which has no case.
     */
    public static final void updateExplosion(Actor obj)
    {
        switch(obj.action)
        {
            case 0:
                obj.flags |= 0x8000;
                
                if(obj.frame >= 2) obj.flags |= 0x200;
                
                ++obj.frame;
                
                if(obj.frame > 5)
                {
                    obj.flags |= 8;
                    obj.action = 1;
                }
                
                break;
        }
    }
    
    /**
     * Crate lifecycle: state 0 plays a four-frame build with frame 0, state 1 turns the actor into
     * a category 3 actor under gravity, and state 2 removes it with spawnAt().
     */
    public final void updateBuild(Actor obj)
    {
        switch(obj.action)
        {
            case 0:
                obj.flags |= 0x8000;
                
                obj.animTicks += GameCanvasBase.frameTime;
                if(obj.animTicks > 80)
                {
                    obj.animTicks = 0;
                    ++obj.frameIndex;
                }
                
                obj.frameMax = 3;
                
                if(obj.frameIndex > obj.frameMax) 
                {
                    // After four build frames the finished sprite is chosen by type 6, 7 or 8;
                    // other types keep their sprite.
                    obj.setAction(1);
                    
                    // Switch to the finished sprite for the object type
                    if(obj.type == 6)
                        obj.sprite = Game.weaponCrateSprite;
                    
                    if(obj.type == 7)
                        obj.sprite = Game.toolCrateSprite;
                    
                    if(obj.type == 8)
                        obj.sprite = Game.healthCrateSprite;
                }
                
                obj.frame = 0;
                
                return;
            case 1:
                obj.flags |= 0x8000;
                obj.frame = 0;
                // Category 3 routes the actor through applyPickup() and applyShotOnCrate() in
                // collide(), and clearing 0x40 lets gravity act.
                obj.category = 3;
                obj.flags &= ~0x40;
                
                // With flag 2 the actor stops counting as animating, so allFinished() no longer
                // waits for it.
                if((obj.flags & 2) == 2) 
                {
                    obj.flags &= ~0x8000;
                    return;
                }
                
                break;
            case 2:
                obj.flags |= 8;
                // spawnAt() takes the pixel position and (byte) 4, then the actor moves to state
                // 3, which has no case.
                obj.spawnAt(obj.body.position.x >> 12, obj.body.position.y >> 12, (byte) 4);
                obj.setAction(3);
                
                break;
        }
    }
}
