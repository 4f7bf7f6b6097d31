/*
 * Runs one battle of a turn-based fight in which units aim and fire projectiles under gravity and
 * wind, drawn on a MIDP canvas. loadStep builds the terrain, players and props over repeated
 * calls. Afterwards render draws a frame and moves a byte-coded state machine on, while onKey
 * handles single presses, tick reads held keys and updateAi plays computer turns. Most turn data
 * lives in static fields of this class and of Game, so all of these entry points share
 * currentUnit, activeObject, angle, the timers and the flags. A turn runs from state 1 through
 * aiming, firing, flight and settling into the damage state 15 and back to 1, or ends in states 10
 * and 11. Every render ends with tickTimers, which drives the 100 ms message, charge and clock
 * timers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold the per-battle objects: canvas, game, objectManager, state and barValues.
 * Most turn data is static, so every Battle instance shares it. The constructor and loadStep are
 * the two places that reset that static data.
 */
public final class Battle
{
    private GameCanvas canvas;
    private Game game;
    /**
     * Wall-clock time of the last tickTimers pass. The constructor and loadStep both set it to
     * now, so the first 100 ms tick is counted from there.
     */
    public long lastTickTime;
    /**
     * Milliseconds spent in the current timed state. Render states 7, 8, 31 and 32 add
     * GameCanvasBase.frameTime to it, and tick state 5 and updateAi state 29 reset it to 0 before
     * a shot starts.
     */
    public int stateElapsed;
    /**
     * The current key action read by tick and scrollView. loadStep sets it to -99.
     */
    public static int lastKeyAction;
    /**
     * Bold monospace small font set by loadFonts. It is put on the Graphics at the end of every
     * drawScene and is null until loadFonts has run.
     */
    private static Font font;
    /**
     * Aim angle in degrees relative to the unit's facing, where positive aims upward. Tick states
     * 2 and 9 and updateAi states 26 and 27 clamp it per selected type, and getAngle turns it into
     * a world angle.
     */
    public static int angle;
    /**
     * spawnProjectile sets this to 1 when the charge sound starts, so the sound plays once per
     * shot. Render state 7 sets it back to 0.
     */
    private static byte fxPlayed = 0;
    /**
     * Counts 100 ms tickTimers passes. Each tenth pass takes one second off the turn and match
     * clocks.
     */
    private static int clockTicks;
    /**
     * Index into Game.players of the player whose turn it is, not an index of a unit.
     * advanceToNextUnit, resetToFirstUnit, loadStep and render state 10 change it.
     */
    public static int currentUnit;
    /**
     * The actor the camera follows and that several states act on. It can be the active unit, a
     * projectile in flight, a placement cursor, a dropped crate or a unit showing its damage.
     */
    public static Actor activeObject;
    /**
     * Camera focus in map pixels. updateCamera copies activeObject's position here unless
     * freeCamera is set, and scrollView moves it within 0..768 by 0..512.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Focus from the previous frame. It is restored when activeObject reports the position (0, 0).
     */
    public static int prevFocusX;
    public static int prevFocusY;
    /**
     * Selected cell of the 7 by 7 weapon grid, in 0..48. The row is cell / 7 and the column is
     * cell mod 7, so cell 10 is row 1, column 3.
     */
    private static byte cursorCell;
    /**
     * When true, updateCamera centres on focusX/focusY instead of following activeObject, and
     * drawOverlay also draws Game.hudBar.
     */
    public static boolean freeCamera;
    /**
     * Set when type 26 fires or when the AI considers it. While it is set, key 1 can't open free
     * look and scrollView ignores input. Turn changes and phase 0 of loadStep clear it.
     */
    public static boolean scanning;
    /**
     * While this is true, drawScene skips drawing the collision map. loadStep sets it to false.
     */
    private static boolean hudHidden;
    /**
     * True from the constructor until render state 1 starts the first turn. While it is true,
     * loadStep keeps currentUnit instead of moving on to the next player.
     */
    private static boolean firstPass;
    /**
     * Settle delay, unrelated to GameCanvas.isPaused. While paused is true, tickTimers counts
     * idleFrames up to 30 passes, about 3 s, and then clears paused. Render states 1, 8 and 32
     * wait for that before going on.
     */
    public static int idleFrames;
    public static boolean paused;
    /**
     * Actions taken this turn. Some types allow repeats: 26 up to 2 shots, 45 up to 5 placements
     * and 19 up to 3 triggers. chooseBestMove switches to its fallback when this is 1.
     */
    public static byte actionCount;
    /**
     * Time step passed to game.events, objectManager.update and the AI simulations. loadStep sets
     * it to 0.
     */
    public int frameStep;
    /**
     * Seconds left in the current turn, taken from timeLimitFor. tickTimers lowers it once a
     * second in states 2, 5, 8, 9 and 14.
     */
    private static int timeLeft;
    /**
     * Set when timeLeft reaches 0. From then on every drawOverlay call moves the battle to state
     * 15, until a new turn clears the flag.
     */
    private static boolean timeUp;
    /**
     * Window after a first key 13 press in which a second press changes the move. tickTimers
     * closes it after seven 100 ms passes.
     */
    private static boolean rotating;
    private static byte rotateTicks;
    /**
     * Set by the first key 12 press. tickTimers releases the charge on its own on the third pass
     * if no second press came.
     */
    private static boolean charging;
    private static byte chargeTicks;
    /**
     * Shot strength 0..400 while key 5 is held in state 6. drawRings draws it and sets it to 0 in
     * any other state.
     */
    private static int power;
    /**
     * Frame 0..3 of the AI thinking spinner, advanced by tickTimers while in state 17.
     */
    public static int animFrame;
    /**
     * True while a human turn waits in state 16 for the first key action. Meanwhile drawOverlay
     * shows "--" instead of the turn time.
     */
    private static boolean waitingForTarget;
    /**
     * Banner text from showMessage, with its remaining life counted in 100 ms passes. tickTimers
     * drops the text when the timer runs out.
     */
    private static String message;
    private static byte messageTimer;
    /**
     * Direction for type 28. False sends its actor in from the left edge and true from the right;
     * keys 12 and 13 set it in state 14.
     */
    public static boolean mirrored;
    /**
     * Map-pixel target picked in state 14. While aiming is true, drawScene draws Game.cursorSprite
     * there, and simulateMotion pulls actors with flag 0x40000 toward it.
     */
    public static int targetX;
    public static int targetY;
    public static boolean aiming;
    /** Set when an explosion has changed the terrain. */
    public static boolean needsRedraw;
    /**
     * Owns every world actor. Phase 0 of loadStep clears the old manager and creates a new one.
     */
    public ObjectManager objectManager;
    /**
     * Current state of the battle machine. render, tick, onKey and updateAi switch on it, and
     * helpers such as checkTurnEnd may change it in the middle of a frame.
     */
    public byte state;
    /**
     * Outcome code read by render state 10 and drawTurnInfo. 1 means no player has a living unit,
     * 2 means a decided or successful end, and 3 means a failure or a campaign or mission loss; 0
     * means no result yet.
     */
    public byte nextAction;
    /**
     * Start time of the damage popup shown by showPendingDamage, or 0 while no popup is running.
     */
    private long hitStartTime;
    /**
     * Fuse in ms for types 14 and 15. cycleHitDelay cycles it through 1000..5000, and each new
     * turn resets it to 3000.
     */
    private static int hitDelay;
    /**
     * Largest side health total seen at load, used as the full width of every health bar. The
     * constructor sets it to 0 and loadStep only raises it.
     */
    private static int maxBarValue;
    /**
     * Milliseconds of frames added up while type 26 is firing. Another shot leaves once the sum
     * passes 1000.
     */
    private static int hitCounter;
    /**
     * startShake sets these. updateCamera jitters the focus until shakeDuration ms have passed
     * since shakeStart, then sets the duration to 0.
     */
    private static long shakeStart;
    private static int shakeDuration;
    /**
     * Match clock in seconds, drawn on the weapon grid. When it reaches 0 in state 15, every unit
     * is dropped to 1 health and timeWarned is set.
     */
    public static int turnSeconds;
    public static boolean timeWarned;
    /**
     * One row per side that had units at load. [0] is the side's current health total and [1] is
     * the side number; updateBarValue changes the totals as damage lands.
     */
    public int[][] barValues;
    /**
     * Item types a random crate can hold. pickSpawnType weighs each one by
     * Game.itemSettings[typeIndex][2].
     */
    private static final byte spawnTypes[] = {
        7, 8, 9, 10, 
        11, 12, 14, 15, 
        16, 17, 18, 19, 
        20, 21, 22, 23, 
        24, 25, 26, 27, 
        28, 29, 30, 31, 
        32, 33, 34, 35, 
        36, 37, 38, 39, 
        40, 41
    };
    /**
     * Smaller pool used for crates made with kind 7. 0 and 2 appear twice, so their weights count
     * twice.
     */
    private static final byte spawnTypesSmall[] = {
        0, 1, 2, 3, 
        4, 2, 44, 0
    };

    /**
     * Resets static turn state shared by every instance. ProgressBar.currentValue 0 makes the next
     * loadStep rebuild the battle. 1800 seconds (30 minutes) matches turnLimitFor's fallback.
     */
    public Battle(GameCanvas canvas, Game game)
    {
        this.canvas = canvas;
        this.game = game;
        hitDelay = 3000;
        maxBarValue = 0;
        currentUnit = 0;
        firstPass = true;
        hitStartTime = 0L;
        stateElapsed = 0;
        hitCounter = 0;
        ProgressBar.currentValue = 0;
        turnSeconds = 1800;
        lastTickTime = System.currentTimeMillis();
    }

    public static void loadFonts()
    {
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Shown while GameCanvas.isPaused. GameCanvas.confirmingQuit picks which prompts appear, matching the
     * two-step keys at the end of onKey.
     */
    private void drawHintBar(Graphics g)
    {
        // updateCamera still runs here, so the shake timer and the event viewport stay current
        // while the world isn't drawn.
        updateCamera();
        clearScreen(g);
        if(!GameCanvas.confirmingQuit)
        {
            game.drawText(g, canvas.screenWidth >> 1, canvas.screenHeight >> 1, Game.texts[119], 0xffffff, true);
            // Text aligned to the right edge: its measured width plus a 5 px margin is taken off
            // the screen width.
            game.drawText(g, canvas.screenWidth - Game.smallFont.measureText(Game.texts[120]) - 5, canvas.screenHeight - 14, Game.texts[120], 0xffffff, false);
            game.drawText(g, 4, canvas.screenHeight - 14, Game.texts[8].toUpperCase(), 0xffffff, false);
        } else
        {
            game.drawText(g, canvas.screenWidth >> 1, canvas.screenHeight >> 1, Game.texts[124], 0xffffff, true);
            game.drawText(g, canvas.screenWidth - Game.smallFont.measureText(Game.texts[5]) - 5, canvas.screenHeight - 14, Game.texts[5], 0xffffff, false);
            game.drawText(g, 2, canvas.screenHeight - 14, Game.texts[6], 0xffffff, false);
        }
    }

    /**
     * Each call draws the current state and may move on to the next one. Any exception during the
     * frame is swallowed, and tickTimers runs afterwards in every case, including while
     * GameCanvas.isPaused.
     */
    public final void render(Graphics g)
    {
        try
        {
            if(!GameCanvas.isPaused)
            {
                switch(state)
                {
                case 1:
                    // Start of a turn. It waits until every object has stopped moving and the
                    // settle delay has run out; until then the else branch starts that delay.
                    if(objectManager.allFinished() && !paused)
                    {
                        // The first turn after loading keeps the player loadStep picked: a
                        // computer player starts thinking and a human waits in state 16. Later
                        // turns move on through advanceToNextUnit, or through resetToFirstUnit in
                        // party mode, and either one may end the battle by setting state 10.
                        if(firstPass)
                        {
                            if(Game.players[currentUnit].computerControlled)
                            {
                                startAnimation();
                            } else
                            {
                                waitingForTarget = true;
                                state = 16;
                            }
                            firstPass = false;
                        } else
                        if(!Game.partyMode)
                            advanceToNextUnit();
                        else
                            resetToFirstUnit();
                        if(!Game.partyMode)
                            showMessage((new StringBuffer()).append(Game.players[currentUnit].name).append(" ").append(Game.texts[106]).toString(), (byte)3);
                        // The grid cursor starts on the player's last type while it is still in
                        // stock, otherwise on Game.defaultType.
                        cursorCell = Game.players[currentUnit].counts[Game.players[currentUnit].selectedType] > 0 ? Game.players[currentUnit].selectedType : Game.defaultType;
                        angle = 0;
                        activeObject = Game.players[currentUnit].activeUnit;
                        hitDelay = 3000;
                    } else
                    if(!paused)
                    {
                        idleFrames = 0;
                        paused = true;
                    }
                    drawScene(g);
                    drawOverlay(g, 0);
                    break;

                case 2:
                    drawScene(g);
                    drawTargetIcon(g);
                    drawOverlay(g, 1);
                    break;

                case 3:
                    drawScene(g);
                    drawSpellGrid(g);
                    break;

                // These states only draw here. Their input and progress live in tick, onKey,
                // updateAi and the settle check in drawScene.
                case 4:
                case 5:
                case 6:
                case 16:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 33:
                case 34:
                case 35:
                case 36:
                    drawScene(g);
                    drawOverlay(g, 1);
                    break;

                // Projectile flight. It ends after 3000 ms, or at once when Game.lockedTurn is
                // set, and in both cases the overlay is not drawn that frame. Flag 8 on the
                // followed actor ends it early and starts the settle delay.
                case 7:
                    fxPlayed = 0;
                    drawScene(g);
                    stateElapsed += GameCanvasBase.frameTime;
                    if(stateElapsed <= 3000 && !Game.lockedTurn)
                    {
                        if((activeObject.flags & 8) == 8)
                        {
                            state = 8;
                            idleFrames = 0;
                            paused = true;
                        }
                        drawOverlay(g, 1);
                        break;
                    }
                    state = 8;
                    break;

                // Settling after a human action. Nothing happens until the settle delay is over.
                // Then pending damage leads to the popup state 15; otherwise the selected type
                // decides: 0 and 1 wait here for tick and onKey, the timed types end after 3000 ms
                // (type 19 after 5000), 26 and 45 allow repeats, and all others end at once.
                case 8:
                    drawScene(g);
                    if(!paused)
                    {
                        // When damage is pending, type 40 is spent here and the other types go to
                        // state 15 without being spent.
                        if(hasPendingDamage())
                        {
                            if(Game.players[currentUnit].selectedType == 40)
                                Game.players[currentUnit].spendWeapon();
                            state = 15;
                        } else
                        {
                            switch(Game.players[currentUnit].selectedType)
                            {
                            case 0:
                            case 1:
                                break;

                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 15:
                            case 17:
                            case 18:
                            case 19:
                            case 21:
                            case 39:
                                stateElapsed += GameCanvasBase.frameTime;
                                if(Game.players[currentUnit].selectedType == 19)
                                {
                                    if(stateElapsed > 5000)
                                    {
                                        Game.players[currentUnit].spendWeapon();
                                        state = 15;
                                    }
                                    break;
                                }
                                if(stateElapsed > 3000)
                                {
                                    Game.players[currentUnit].spendWeapon();
                                    state = 15;
                                }
                                break;

                            // Type 26 fires twice. After the first shot's popups end, state 9 lets
                            // the player aim again.
                            case 26:
                                if(actionCount < 2)
                                {
                                    if(showPendingDamage(g))
                                    {
                                        state = 9;
                                        activeObject = Game.players[currentUnit].activeUnit;
                                    }
                                    break;
                                }
                                Game.players[currentUnit].spendWeapon();
                                state = 15;
                                break;

                            case 40:
                                stateElapsed += GameCanvasBase.frameTime;
                                if(stateElapsed > 3000)
                                {
                                    Game.players[currentUnit].spendWeapon();
                                    state = 15;
                                }
                                break;

                            // Type 45 allows five placements. Each time the popups end, a new kind
                            // 5 cursor actor appears at the unit and state 14 places it.
                            case 45:
                                if(actionCount < 5)
                                {
                                    if(showPendingDamage(g))
                                    {
                                        state = 14;
                                        activeObject = new Actor(canvas, game, 5, Game.players[currentUnit].activeUnit.body.position.x >> 12, Game.players[currentUnit].activeUnit.body.position.y >> 12, 0, (byte)0);
                                    }
                                    break;
                                }
                                Game.players[currentUnit].spendWeapon();
                                Game.players[currentUnit].refreshAlive();
                                state = 15;
                                break;

                            default:
                                Game.players[currentUnit].spendWeapon();
                                state = 15;
                                break;
                            }
                        }
                        switch(Game.players[currentUnit].selectedType)
                        {
                        case 2:
                        case 43:
                            Game.players[currentUnit].refreshAlive();
                            break;
                        }
                        // checkTurnEnd can set state itself even when it returns false, for
                        // example 15 when the current unit has just died, or 10 with a party
                        // result. A true result forces state 10.
                        if(checkTurnEnd())
                            state = 10;
                    }
                    drawOverlay(g, 1);
                    break;

                case 9:
                    drawScene(g);
                    drawTargetIcon(g);
                    drawOverlay(g, 1);
                    break;

                // End of battle. The demo leaves at once. nextAction 2 plays action 99 on each
                // living unit the mode rules allow and gives the turn to the last player found
                // alive; nextAction 1 and 3 go straight to the result screen, and nextAction 0
                // leaves the state unchanged.
                case 10:
                    if(GameCanvas.gameSelect.equals("demo"))
                    {
                        canvas.state = 14;
                        break;
                    }
                    switch(nextAction)
                    {
                    case 1:
                        state = 11;
                        break;

                    case 2:
                        for(int p = 0; p < Game.playerCount; p++)
                        {
                            for(int u = 0; u < Game.players[p].units.size(); u++)
                                if((Game.players[p].aliveMask & 1 << u) == 1 << u)
                                {
                                    Actor a;
                                    activeObject = a = (Actor)Game.players[p].units.elementAt(u);
                                    a.body.force.x = 0;
                                    // Plain matches play it for every unit. In challenge or
                                    // mission mode it plays for players after the first only when
                                    // player 0 has no reserves left, and for player 0 only outside
                                    // missions.
                                    if(!Game.challengeMode && !Game.missionMode || p >= 1 && Game.players[0].reserveCount <= 0 || p == 0 && !Game.missionMode)
                                    {
                                        a.setAction(99);
                                        a.flags |= 1;
                                    }
                                    if(currentUnit != p)
                                    {
                                        currentUnit = p;
                                        Game.players[p].activeUnit = (Actor)Game.players[p].units.elementAt(u);
                                    }
                                }

                        }

                        state = 11;
                        break;

                    case 3:
                        state = 11;
                        break;
                    }
                    drawScene(g);
                    freeCamera = true;
                    break;

                case 11:
                    drawScene(g);
                    drawTurnInfo(g);
                    break;

                // Placement cursor. This actor isn't in objectManager, so its screen position,
                // update and drawing are done here by hand.
                case 14:
                    drawScene(g);
                    activeObject.drawX = (activeObject.body.position.x >> 12) - activeObject.anchorX - CollisionMap.offsetX();
                    activeObject.drawY = (activeObject.body.position.y >> 12) - activeObject.anchorY - CollisionMap.offsetY();
                    activeObject.update(null);
                    activeObject.draw(g, canvas.screenWidth, canvas.screenHeight);
                    drawOverlay(g, 1);
                    break;

                // Damage and end of turn. Once every object has stopped, showPendingDamage plays
                // one popup at a time and returns true when none are left. The turn then passes to
                // state 1, unless the match clock has run out.
                case 15:
                    drawScene(g);
                    drawOverlay(g, 0);
                    if(objectManager.allFinished())
                    {
                        if(showPendingDamage(g))
                        {
                            // The demo stops after 120 seconds of match clock, that is 1800 at the
                            // start minus 1680.
                            if(GameCanvas.gameSelect.equals("demo") && turnSeconds <= 1680)
                            {
                                canvas.state = 14;
                            } else
                            if(!timeWarned)
                            {
                                // Sudden death. Every living unit above 1 health gets
                                // pendingDamage that leaves it at exactly 1. The state stays 15,
                                // so the next frames show those popups, and after that the
                                // timeWarned branch below applies.
                                if(turnSeconds <= 0)
                                {
                                    timeWarned = true;
                                    for(int p = 0; p < Game.playerCount; p++)
                                    {
                                        for(int u = 0; u < Game.players[p].units.size(); u++)
                                        {
                                            Actor a;
                                            if((Game.players[p].aliveMask & 1 << u) == 1 << u && (a = (Actor)Game.players[p].units.elementAt(u)).health > 1)
                                                a.pendingDamage = -(a.health - 1);
                                        }

                                    }

                                    if(Game.soundEnabled)
                                        game.soundManager.play(12);
                                    showMessage(Game.texts[107], (byte)5);
                                } else
                                {
                                    aiming = false;
                                    state = 1;
                                }
                            } else
                            if(game.collisionMap.stepWater())
                            {
                                // After the warning, a new turn starts only once the water has stopped
                                // rising.
                                aiming = false;
                                state = 1;
                            }
                        }
                        break;
                    }
                    // While objects are still moving, the player may pan the view, and the settle
                    // delay restarts each time it has run out.
                    scrollView();
                    if(!paused)
                    {
                        idleFrames = 0;
                        paused = true;
                    }
                    break;

                // AI thinking. tickTimers moves animFrame up to 3, then finishAnimation switches
                // to state 18, where resolveAttack runs once and picks the next state.
                case 17:
                    drawScene(g);
                    drawOverlay(g, 0);
                    if(animFrame == 3)
                        finishAnimation();
                    break;

                case 18:
                    resolveAttack();
                    drawScene(g);
                    drawOverlay(g, 0);
                    break;

                // AI projectile flight. It works like state 7 but has no Game.lockedTurn exit.
                case 31:
                    drawScene(g);
                    stateElapsed += GameCanvasBase.frameTime;
                    if(stateElapsed > 3000)
                    {
                        state = 32;
                        break;
                    }
                    if((activeObject.flags & 8) == 8)
                    {
                        state = 32;
                        idleFrames = 0;
                        paused = true;
                    }
                    drawOverlay(g, 1);
                    break;

                // AI settling. After 3000 ms the camera goes back to the unit. Type 26 with fewer
                // than 2 actions goes to state 33, where updateAi restarts the thinking for a
                // second shot.
                case 32:
                    stateElapsed += GameCanvasBase.frameTime;
                    if(stateElapsed > 3000)
                        activeObject = Game.players[currentUnit].activeUnit;
                    drawScene(g);
                    if(!paused)
                    {
                        if(!hasPendingDamage())
                        {
                            switch(Game.players[currentUnit].selectedType)
                            {
                            case 26:
                                if(actionCount < 2)
                                {
                                    state = 33;
                                    break;
                                }
                                Game.players[currentUnit].spendWeapon();
                                state = 15;
                                break;

                            default:
                                Game.players[currentUnit].spendWeapon();
                                state = 15;
                                break;
                            }
                        } else
                        {
                            state = 15;
                        }
                        // Unlike in state 8, type 45 also refreshes the alive mask here.
                        switch(Game.players[currentUnit].selectedType)
                        {
                        case 2:
                        case 43:
                        case 45:
                            Game.players[currentUnit].refreshAlive();
                            break;
                        }
                        if(checkTurnEnd())
                            state = 10;
                    }
                    drawOverlay(g, 1);
                    break;

                default:
                    break;
                }
                // Drawn last, so the power rings lie on top of both the scene and the overlay.
                drawRings(g);
            } else
            {
                drawHintBar(g);
            }
        }
        catch(Exception e) { }
        tickTimers();
    }

    /**
     * Draws the charge as rings along the aim line, in state 6 only. In any other state power goes
     * back to 0, so a charge never carries over to a later shot.
     */
    private void drawRings(Graphics g)
    {
        if(state == 6)
        {
            int fg[] = {
                170, 0, 0
            };
            int bg[] = {
                232, 191, 90
            };
            // Degrees are scaled by 2/360 before being multiplied by FixedPoint.PI, and the
            // division happens first. For 90: (368640 / 360) * 2 = 2048, which is 0.5 in 12-bit
            // fixed point.
            int angleFixed = FixedPoint.mul((getAngle() << 12) / 360 * 2, FixedPoint.PI);
            // The origin is 10 px right of and 16 px below the unit's draw position, shifted into
            // 12-bit fixed point; + binds before <<.
            int x0 = Game.players[currentUnit].activeUnit.drawX + 10 << 12;
            int y0 = Game.players[currentUnit].activeUnit.drawY + 16 << 12;
            // One ring every 8 power, from power - 1 down to 1. Each ring sits ring / 5 px out
            // along the aim, is ring / 20 px wide and takes its colour from
            // ProgressBar.interpolate with ring against 400. At 400 power the 50 rings run from
            // 399, about 79 px out and 19 px wide, down to 7.
            for(int ring = power - 1; ring > 0; ring -= 8)
            {
                int blendTemp[] = ProgressBar.interpolate(fg, bg, 400, ring);
                g.setColor(blendTemp[0], blendTemp[1], blendTemp[2]);
                int distFixed = FixedPoint.div(ring << 12, 20480);
                int dx = FixedPoint.mul(distFixed, FixedPoint.cos(angleFixed));
                int dy = FixedPoint.mul(distFixed, -FixedPoint.sin(angleFixed));
                g.fillArc((dx + x0 >> 12) - ring / 40, (dy + y0 >> 12) - ring / 40, ring / 20, ring / 20, 0, 360);
            }

            return;
        }
        power = 0;
    }

    private void clearScreen(Graphics g)
    {
        g.setColor(3687009);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    /**
     * The timer counts 100 ms tickTimers passes, so 3 seconds becomes 30. The byte cast keeps
     * durations of up to 12 seconds intact. The text is shown in upper case.
     */
    public static void showMessage(String text, byte durationSec)
    {
        message = text.toUpperCase();
        messageTimer = (byte)(durationSec * 10);
    }

    /**
     * Draws the HUD over the scene. showPowerBar 1 adds the turn time at the bottom left. The wind
     * gauge and the health bars are drawn in every state, and while timeUp is set the call also
     * moves the battle to state 15.
     */
    private void drawOverlay(Graphics g, int showPowerBar)
    {
        if(state == 17 || state == 18)
        {
            // Clips a 24 by 25 window above the unit and slides Game.spinner 24 px left per
            // animFrame, so that one frame of the strip shows.
            g.setClip(activeObject.drawX + 10, activeObject.drawY - 16, 24, 25);
            g.drawImage(Game.spinner, (activeObject.drawX + 10) - animFrame * 24, activeObject.drawY - 16, 0);
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        }
        if(freeCamera)
            g.drawImage(Game.hudBar, 2, canvas.screenHeight - 41, Graphics.TOP | Graphics.LEFT);
        switch(state)
        {
        case 2:
        case 9:
        case 14:
            g.setClip(canvas.screenWidth - 18, canvas.screenHeight - 41, 16, 16);
            // Shows the selected type's cell of Game.cellSheet in a 16 px box. Cells are 15 px
            // apart, with column type mod 7 and row type / 7; type 10 shifts the sheet 45 px left
            // and 15 px up.
            g.drawImage(Game.cellSheet, (canvas.screenWidth - 20) - 15 * (Game.players[currentUnit].selectedType - (Game.players[currentUnit].selectedType / 7) * 7), (canvas.screenHeight - 43) - 15 * (Game.players[currentUnit].selectedType / 7), 0);
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            break;
        }
        if(message != null)
            game.drawText(g, canvas.screenWidth >> 1, 4, message, 0xffffff, true);
        if(Game.subtitle != null)
            game.drawText(g, canvas.screenWidth >> 1, canvas.screenHeight >> 1, Game.subtitle, 0xffffff, true);
        if(showPowerBar == 1)
            if(waitingForTarget)
                game.drawText(g, 3, canvas.screenHeight - 13, "--", 0xffffff, false);
            else
                game.drawText(g, 3, canvas.screenHeight - 13, (new StringBuffer()).append("").append(timeLeft).toString(), 0xffffff, false);
        drawPowerBar(g, canvas.screenWidth - 52, canvas.screenHeight - 14, 40, 10);
        // Health bars. The positive totals are copied out, sorted and drawn upward from the bottom
        // of the screen, so the smallest total sits lowest; [1] picks the side's colour from
        // Game.teamColors.
        int count = 0;
        for(int i = 0; i < barValues.length; i++)
            if(barValues[i][0] > 0)
                count++;

        int sorted[][] = new int[count][2];
        int comb[][] = new int[count][2];
        int j = 0;
        for(int i = 0; i < barValues.length; i++)
            if(barValues[i][0] > 0)
            {
                comb[j][0] = barValues[i][0];
                comb[j][1] = barValues[i][1];
                j++;
            }

        int temp[] = new int[2];
        // Each pair walks down sorted and swaps with any smaller entry, carrying the displaced
        // pair on. Setting j2 = 0 restarts the scan at 1 after the loop step. Totals 5 then 9 end
        // up as 9, 5, and 5, 9, 7 end up as 9, 7, 5.
        for(int i = 0; i < comb.length; i++)
        {
            for(int j2 = 0; j2 < comb.length; j2++)
            {
                if(comb[i][0] <= sorted[j2][0])
                    continue;
                temp[0] = sorted[j2][0];
                temp[1] = sorted[j2][1];
                sorted[j2][0] = comb[i][0];
                sorted[j2][1] = comb[i][1];
                comb[i][0] = temp[0];
                comb[i][1] = temp[1];
                j2 = 0;
            }

        }

        int row = 1;
        for(int j2 = sorted.length - 1; j2 >= 0; j2--)
        {
            drawHealthBar(g, (canvas.screenWidth >> 1) - 25, canvas.screenHeight - 12 * row, 50, Game.teamColors[sorted[j2][1]], sorted[j2][0], maxBarValue);
            row++;
        }

        if(timeUp)
            state = 15;
    }

    /**
     * Draws a wind gauge: a white centre line with a bar to the left or right sized by
     * ObjectManager.wind.x in pixels. For w = 40 and wind 140, (40 << 8) / 280 = 36, 36 * 140 >> 8
     * = 19, and half of that is drawn, reaching 9 px right of centre. Wind 280 gives about the
     * full width.
     */
    private void drawPowerBar(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xffffff);
        Game.drawRoundRect(g, x, y, w, h);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setColor(0xfa3ff);
        int wind = ObjectManager.wind.x >> 12;
        int windScaled = ((w << 8) / 280) * wind >> 8;
        if(wind < 0)
        {
            windScaled = -windScaled;
            g.fillRect(x + (w >> 1) - (windScaled >> 1), y + 1, windScaled >> 1, h - 1);
        }
        if(wind > 0)
            g.fillRect(x + (w >> 1), y + 1, windScaled >> 1, h - 1);
        g.setColor(0xffffff);
        g.drawLine(x + (w >> 1), y + 1, x + (w >> 1), (y + h) - 1);
    }

    /**
     * The fill width is value / max of w, worked in 16.16 fixed point. With w 50, max 400 and
     * value 200: (50 << 16) / 400 = 8192, then 8192 * 200 >> 16 = 25 px. max must be above 0, and
     * value 0 still draws a 2 px sliver because the fill is fg + 2 wide.
     */
    private void drawHealthBar(Graphics g, int x, int y, int w, int color, int value, int max)
    {
        int fg = (w << 16) / max;
        fg = (fg * value) >> 16;
        g.setColor(color);
        g.fillRect(x + 2, y + 2, fg + 2, 7);
        g.setColor(0xffffff);
        Game.drawRoundRect(g, x, y, w + 4, 10);
        g.setColor(0);
        Game.drawRoundRect(g, x + 1, y + 1, w + 2, 8);
    }

    private boolean hasPendingDamage()
    {
        return Game.players[currentUnit].activeUnit.pendingDamage != 0;
    }

    /**
     * Decides whether the battle is over, sets nextAction and returns true when it is. It also
     * removes units that died during the turn, so each call has side effects. In party mode, or
     * when the current unit has died, it may set state directly while returning false.
     */
    private boolean checkTurnEnd()
    {
        if(Game.partyMode)
        {
            // With pendingSelect 1, the party time is recorded on every check, so the player's
            // slot stops being -1.
            if(Game.pendingSelect == 1)
                Game.playerTimes[Game.currentPlayer] = timeLeft;
            // Fewer than 5 targetsDown plus a slot that is already set ends the run as a
            // failure.
            if(Game.targetsDown < 5 && Game.playerTimes[Game.currentPlayer] != -1)
            {
                Game.playerTimes[Game.currentPlayer] = -2;
                state = 10;
                nextAction = 3;
                return false;
            }
            // The party unit must be intact: none of flags 0x800, 0x1000 or 8, and at least 100
            // health. Anything else, or running out of time, records -2 as a failure.
            if((Game.players[currentUnit].activeUnit.flags & 0x800) != 2048 && (Game.players[currentUnit].activeUnit.flags & 0x1000) != 4096 && (Game.players[currentUnit].activeUnit.flags & 8) != 8 && Game.players[currentUnit].activeUnit.health >= 100)
            {
                if(timeLeft <= 0)
                {
                    Game.playerTimes[Game.currentPlayer] = -2;
                    state = 10;
                    nextAction = 3;
                    return false;
                }
                // A recorded time means the goal was met, so the run ends with nextAction 2. A
                // slot still at -1 means play goes on.
                if(Game.playerTimes[Game.currentPlayer] != -1)
                {
                    state = 10;
                    nextAction = 2;
                    return true;
                } else
                {
                    return false;
                }
            } else
            {
                Game.playerTimes[Game.currentPlayer] = -2;
                state = 10;
                nextAction = 3;
                return false;
            }
        }
        // Challenge levels 1 and 2 are won as soon as player 0 holds any of type 48.
        if(Game.challengeMode && Game.challengeLevel - 1 < 2 && Game.players[0].counts[48] > 0)
        {
            nextAction = 2;
            return true;
        }
        // Plain matches always run the casualty check. Campaign and mission run it only while
        // player 0 has reserves; otherwise the battle ends with nextAction 3.
        if(!Game.campaignMode && !Game.missionMode || Game.players[0].reserveCount >= 1)
        {
            int numProcessed = 0;
            boolean allDead = true;
            int firstTeamId = -1;
            for(int p = 0; p < Game.playerCount; p++)
            {
                int deadThisTurn = 0;
                for(int u = 0; u < Game.players[p].units.size(); u++)
                {
                    Actor a = (Actor)Game.players[p].units.elementAt(u);
                    // A unit counts as dead with flag 0x800, flag 8 or no health left. Flag 0x1000
                    // marks it as already removed, so each death is counted once.
                    if(((a.flags & 0x800) == 2048 || (a.flags & 8) == 8 || a.health <= 0) && (a.flags & 0x1000) != 4096)
                    {
                        a.flags |= 0x1000;
                        Game.players[p].removeUnit(u);
                        deadThisTurn++;
                        // When the current player's active unit dies, only the deaths counted so
                        // far are taken off reserveCount, and state 15 shows the damage first. The
                        // remaining deaths are found on a later call.
                        if(currentUnit == p && Game.players[currentUnit].activeIndex == u)
                        {
                            Game.players[p].reserveCount -= deadThisTurn;
                            state = 15;
                            return false;
                        }
                    }
                }

                Game.players[p].reserveCount -= deadThisTurn;
            }

            // Counts the players with at least one living unit (the break stops at the first one
            // found) and notes whether they all share one side.
            for(int p = 0; p < Game.playerCount; p++)
            {
                for(int u = 0; u < Game.players[p].units.size(); u++)
                    if((Game.players[p].aliveMask & 1 << u) == 1 << u)
                    {
                        numProcessed++;
                        if(firstTeamId == -1)
                            firstTeamId = Game.players[p].side;
                        if(Game.players[p].side != firstTeamId)
                            allDead = false;
                        break;
                    }

            }

            // No living unit left is a draw, nextAction 1. Otherwise, when every player that still
            // has a living unit is on one side, that side has won and nextAction is 2.
            if(numProcessed == 0)
            {
                nextAction = 1;
                return true;
            }
            if(allDead)
            {
                nextAction = 2;
                return true;
            }
            if(numProcessed == 1)
            {
                nextAction = 2;
                return true;
            } else
            {
                return false;
            }
        }
        nextAction = 3;
        return true;
    }

    /**
     * Advances the world one frame (game.update and objectManager.update) and draws it. ox and
     * oy are read before the update, so the aim cursor uses the previous frame's offset. In flight
     * and aiming states it also switches to settling (8 for players, 32 for the AI) once damage is
     * pending or the battle is over.
     */
    private void drawScene(Graphics g)
    {
        game.update();
        Game.backdrop.draw(g, Game.backdropIndex);
        updateCamera();
        int ox = CollisionMap.offsetX();
        int oy = CollisionMap.offsetY();
        game.events.setFrameStep(frameStep);
        if(!hudHidden && game.collisionMap.built)
            game.collisionMap.draw(g);
        game.events.draw(g);
        objectManager.update(frameStep);
        objectManager.draw(g, CollisionMap.offsetX(), CollisionMap.offsetY());
        objectManager.resolveCollisions();
        // The cursor is centred on targetX/targetY by subtracting half a sprite cell, using the
        // offsets read before the update.
        if(aiming)
            Game.cursorSprite.paintClipped(g, 0, targetX - (Game.cursorSprite.cellWidth >> 1) - ox, targetY - (Game.cursorSprite.cellHeight >> 1) - oy);
        switch(state)
        {
        default:
            break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 14:
            // checkTurnEnd runs only when no damage is pending, and it may remove dead units or
            // set state on its own.
            if(hasPendingDamage() || checkTurnEnd())
            {
                state = 8;
                idleFrames = 0;
                paused = true;
            }
            break;

        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 33:
            if(hasPendingDamage() || checkTurnEnd())
            {
                state = 32;
                idleFrames = 0;
                paused = true;
            }
            break;
        }
        g.setFont(font);
        if(Game.subtitle != null)
            game.drawText(g, canvas.screenWidth >> 1, canvas.screenHeight >> 1, Game.subtitle, 0xffffff, true);
    }

    /**
     * Chooses the camera focus, adds shake and points the collision map and the event system at
     * it. With no activeObject nothing changes, not even the shake timer.
     */
    private void updateCamera()
    {
        if(activeObject == null)
            return;
        if(freeCamera)
        {
            game.collisionMap.setCamera(focusX, focusY);
        } else
        {
            prevFocusX = focusX;
            prevFocusY = focusY;
            focusX = activeObject.body.position.x >> 12;
            focusY = activeObject.body.position.y >> 12;
            // A position of exactly (0, 0) is taken as no position, and the previous focus is
            // kept.
            if(focusX == 0 && focusY == 0)
            {
                focusX = prevFocusX;
                focusY = prevFocusY;
            }
        }
        // While the shake lasts, each axis moves randomRange(2, 8) px in a direction picked by a
        // coin flip, anew on every call.
        if(shakeDuration != 0)
            if(System.currentTimeMillis() - shakeStart < (long)shakeDuration)
            {
                if(game.randomRange(0, 1) == 1)
                    focusX += game.randomRange(2, 8);
                else
                    focusX -= game.randomRange(2, 8);
                if(game.randomRange(0, 1) == 1)
                    focusY += game.randomRange(2, 8);
                else
                    focusY -= game.randomRange(2, 8);
            } else
            {
                shakeDuration = 0;
            }
        game.collisionMap.setCamera(focusX, focusY);
        // The event viewport's top-left corner sits 384 px left of and 256 px above the focus.
        game.events.setViewport(focusX - 384, focusY - 256);
        game.events.clear();
    }

    /**
     * Result text for the end-of-battle screen, chosen by mode. A win in challenge, mission or
     * campaign sets the level's bit in the matching unlock mask and saves settings the first time;
     * a failed save is ignored.
     */
    private void drawTurnInfo(Graphics g)
    {
        if(Game.challengeMode)
        {
            // Challenge counts as won when player 0's first unit is still alive.
            if((Game.players[0].aliveMask & 1) == 1)
            {
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[109], 0xffff00, true);
                if((Game.challengeUnlocked & 1 << Game.challengeLevel) != 1 << Game.challengeLevel)
                {
                    Game.challengeUnlocked |= 1 << Game.challengeLevel;
                    try
                    {
                        game.saveSettings();
                    }
                    catch(Exception exception) { }
                }
            } else
            {
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[110], 0xff0000, true);
            }
            game.drawText(g, canvas.screenWidth - Game.smallFont.measureText(Game.texts[112]) - 5, canvas.screenHeight - 14, Game.texts[112], 0xffffff, false);
        } else
        if(Game.missionMode)
        {
            // A mission win needs player 0 to have reserves and pendingSelect to be 1.
            if(Game.players[0].reserveCount > 0 && Game.pendingSelect == 1)
            {
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[109], 0xffff00, true);
                if((Game.missionUnlocked & 1 << Game.missionLevel) != 1 << Game.missionLevel)
                {
                    Game.missionUnlocked |= 1 << Game.missionLevel;
                    try
                    {
                        game.saveSettings();
                    }
                    catch(Exception exception1) { }
                }
            } else
            {
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[110], 0xff0000, true);
            }
            game.drawText(g, canvas.screenWidth - Game.smallFont.measureText(Game.texts[112]) - 5, canvas.screenHeight - 14, Game.texts[112], 0xffffff, false);
        } else
        if(Game.campaignMode)
        {
            if(Game.players[0].reserveCount > 0)
            {
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[109], 0xffff00, true);
                if((Game.campaignUnlocked & 1 << Game.campaignLevel) != 1 << Game.campaignLevel)
                {
                    Game.campaignUnlocked |= 1 << Game.campaignLevel;
                    try
                    {
                        game.saveSettings();
                    }
                    catch(Exception exception2) { }
                }
            } else
            {
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[110], 0xff0000, true);
            }
            game.drawText(g, canvas.screenWidth - Game.smallFont.measureText(Game.texts[112]) - 5, canvas.screenHeight - 14, Game.texts[112], 0xffffff, false);
        } else
        if(Game.partyMode)
        {
            // Party: any negative recorded time shows the failure text.
            if(Game.playerTimes[Game.currentPlayer] < 0)
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[110], 0xff0000, true);
            else
                game.drawText(g, 0, canvas.screenHeight - 16, Game.texts[109], 0xffff00, true);
            game.drawText(g, canvas.screenWidth - Game.smallFont.measureText(Game.texts[112]) - 5, canvas.screenHeight - 14, Game.texts[112], 0xffffff, false);
        } else
        {
            // Plain match: an extra line appears for nextAction 1, and both exit keys are
            // labelled.
            if(nextAction == 1)
                game.drawText(g, 0, canvas.screenHeight - 36, Game.texts[70], 0xffffff, true);
            game.drawText(g, 0, canvas.screenHeight - 20, Game.texts[111], 0xffffff, true);
            game.drawText(g, 2, canvas.screenHeight - 12, Game.texts[6], 0xffffff, false);
            game.drawText(g, canvas.screenWidth - Game.smallFont.measureText(Game.texts[5]) - 5, canvas.screenHeight - 12, Game.texts[5], 0xffffff, false);
        }
    }

    /**
     * Draws the 7 by 7 weapon grid with 15 px cells from (36, 46). Empty stock is blacked out, and
     * locked types and an already used type 0 get Game.lockIcon. Then come the blinking cursor,
     * the item name and count, and, in plain matches, the match clock.
     */
    private void drawSpellGrid(Graphics g)
    {
        if(Game.partyMode)
            Game.jetPackUsed = false;
        // These counts are zeroed every time the grid is drawn, so these types can't be chosen
        // here. 28..34 survive only with Game.mapOption.
        if(!Game.mapOption)
        {
            Game.players[currentUnit].counts[28] = 0;
            Game.players[currentUnit].counts[29] = 0;
            Game.players[currentUnit].counts[30] = 0;
            Game.players[currentUnit].counts[31] = 0;
            Game.players[currentUnit].counts[32] = 0;
            Game.players[currentUnit].counts[33] = 0;
            Game.players[currentUnit].counts[34] = 0;
        }
        // In map mode 3, type 1 is emptied as well. Types 43 and 45 are emptied on every draw.
        if(game.collisionMap.mode == 3)
            Game.players[currentUnit].counts[1] = 0;
        Game.players[currentUnit].counts[43] = 0;
        Game.players[currentUnit].counts[45] = 0;
        g.drawImage(Game.cellSheet, 33, 43, 0);
        g.setColor(0);
        for(int i = 0; i < 49; i++)
            if(Game.players[currentUnit].counts[i] == 0)
                g.fillRect(36 + (i - 7 * (i / 7)) * 15, 46 + (i / 7) * 15, 14, 14);
            else
            {
                // A type stays locked until Game.elapsedTurns / Game.playerCount full rounds reach
                // itemSettings[..][1]. With 2 players and 5 turns that is 2 rounds, so a type
                // needing 3 still shows the lock. Challenge and party modes ignore the lock.
                if(Game.elapsedTurns / Game.playerCount < Game.itemSettings[Game.typeIndex(i)][1] && !Game.challengeMode && !Game.partyMode)
                    Game.lockIcon.paintClipped(g, 0, 36 + (i - 7 * (i / 7)) * 15, 46 + (i / 7) * 15);
                if(i == 0 && Game.jetPackUsed)
                    Game.lockIcon.paintClipped(g, 0, 36 + (i - 7 * (i / 7)) * 15, 46 + (i / 7) * 15);
            }

        // The cursor colour alternates with the parity of the current millisecond.
        g.setColor((System.currentTimeMillis() % 2L != 1L) ? 0xffffff : 0xffff00);
        g.drawRect(35 + (cursorCell - 7 * (cursorCell / 7)) * 15, 45 + (cursorCell / 7) * 15, 15, 15);
        if(Game.players[currentUnit].counts[cursorCell] != 0)
        {
            int wid = Game.smallFont.measureText(Game.itemNames[cursorCell]);
            Game.smallFont.drawText(g, Game.itemNames[cursorCell], 143 - wid - 2, 155);
            // Negative counts are shown as 99. Tick state 6 only lowers counts above 0, so such
            // stock never runs out.
            if(Game.players[currentUnit].counts[cursorCell] < 0)
                Game.smallFont.drawText(g, "99", 35, 155);
            else
                Game.smallFont.drawText(g, (new StringBuffer()).append("").append(Game.players[currentUnit].counts[cursorCell]).toString(), 35, 155);
        }
        // Match clock shown as minutes:seconds with the seconds zero-padded: 1800 gives 30:00 and
        // 65 gives 1:05.
        if(!Game.partyMode && !Game.campaignMode && !Game.missionMode && !Game.challengeMode && turnSeconds > 0)
        {
            byte minutes = (byte)(turnSeconds / 60);
            byte seconds = (byte)(turnSeconds - minutes * 60);
            String tm = (new StringBuffer()).append("").append(Game.texts[26].toUpperCase()).append(" ").toString();
            if(seconds < 10)
                tm = (new StringBuffer()).append(tm).append(minutes).append(":0").append(seconds).toString();
            else
                tm = (new StringBuffer()).append(tm).append(minutes).append(":").append(seconds).toString();
            game.drawText(g, 1, 3, tm, 0xffffff, false);
        }
    }

    /**
     * Called repeatedly while loading, with ProgressBar.currentValue driving it. Phase 0 tears down and
     * starts the landscape. Phases below 89 build it a step a call. Phase 89 builds the battle and
     * moves to 100, so the build runs once. Returns true once ProgressBar.currentValue reaches 100.
     */
    public final boolean loadStep()
    {
        if(ProgressBar.currentValue == 0)
        {
            // Phase 0 clears the per-battle flags, replaces the object manager and resets events
            // before the terrain is started.
            scanning = false;
            if(objectManager != null)
                objectManager.objects.clear();
            objectManager = new ObjectManager(canvas, game);
            if(game.events != null)
                game.events.reset();
            Game.floodUsed = false;
            Game.lockedTurn = false;
            // Challenge, mission and party clear the map and build it later. Other modes start a
            // generated landscape whose last argument is 1 with Game.mapOption and 0 without.
            if(Game.mapOption)
            {
                if(Game.challengeMode || Game.missionMode || Game.partyMode)
                    game.collisionMap.clear();
                else
                    game.collisionMap.startLandscape((byte)Game.landscapeShape, 1);
            } else
            if(Game.challengeMode || Game.missionMode || Game.partyMode)
                game.collisionMap.clear();
            else
                game.collisionMap.startLandscape((byte)Game.landscapeShape, 0);
        }
        if(ProgressBar.currentValue < 89)
        {
            // One build step per call, chosen by collisionMap.buildPass. Challenge builds the
            // arena, plain modes build and then finish the landscape, and mission and party use
            // the fixed ground.
            if(game.collisionMap.buildPass == 0)
            {
                if(Game.challengeMode)
                    game.collisionMap.buildArena();
                else
                if(!Game.missionMode && !Game.partyMode)
                    game.collisionMap.buildLandscapeStep();
                else
                    CollisionMap.buildFixedGround();
            } else
            if(game.collisionMap.buildPass == 1)
                if(Game.challengeMode)
                    game.collisionMap.buildArena();
                else
                if(!Game.missionMode && !Game.partyMode)
                    game.collisionMap.finishLandscape();
                else
                    CollisionMap.buildFixedGround();
            return false;
        }
        if(ProgressBar.currentValue == 89)
        {
            // Set to 100 first, so this block runs only once even if a later call arrives.
            ProgressBar.currentValue = 100;
            Game.playerCount = 0;
            // Slots with slotType below 9 become players, packed in slot order. Slots typed 0, 9,
            // 2, 9 give two players, made from slots 0 and 2.
            for(int i = 0; i < 4; i++)
                if(Game.slotType[i] < 9)
                {
                    Game.players[Game.playerCount] = new Player(canvas, game, game.collisionMap, Game.slotType[i], Game.slotTeam[i], Game.slotUnits[i]);
                    Game.playerCount++;
                }

            if(Game.missionMode)
                Game.setupMissionKit((byte)(Game.missionLevel - 1));
            if(Game.partyMode)
                Game.setupPartyKit((byte)(Game.partyLevel - 1));
            if(Game.missionMode)
            {
                Game.players[0].counts[17]++;
                Game.players[0].counts[18]++;
            }
            // When the first two slots share a team, fresh is cleared for every player before the
            // starting player is marked.
            if(Game.slotTeam[0] == Game.slotTeam[1])
            {
                for(int i = 0; i < Game.playerCount; i++)
                    Game.players[i].fresh = false;

            }
            for(int i = 0; i < Game.playerCount; i++)
                Game.players[i].ready = Game.players[i].computeReady();

            // Adds every unit to the object manager, numbers it within its player and sums health
            // per player into teamTotal and per side. totalByPlayer is indexed by side, 0..3.
            int totalByPlayer[] = new int[4];
            for(int i = 0; i < Game.playerCount; i++)
            {
                int totalValue = 0;
                for(int j = 0; j < Game.players[i].units.size(); j++)
                {
                    Actor a = (Actor)Game.players[i].units.elementAt(j);
                    objectManager.add(a);
                    a.slot = j;
                    a.owner = i;
                    totalValue += a.health;
                }

                Game.players[i].teamTotal = totalValue;
                totalByPlayer[Game.players[i].side] += totalValue;
            }

            // Counts the sides with any health and finds the largest total, which scales every
            // health bar.
            int uniqueTeams = 0;
            for(int i = 0; i < 4; i++)
            {
                if(totalByPlayer[i] != 0)
                    uniqueTeams++;
                if(totalByPlayer[i] > maxBarValue)
                    maxBarValue = totalByPlayer[i];
            }

            barValues = new int[uniqueTeams][2];
            int idx = 0;
            for(int i = 0; i < 4; i++)
                if(totalByPlayer[i] != 0)
                {
                    barValues[idx][0] = totalByPlayer[i];
                    barValues[idx][1] = i;
                    idx++;
                }

            // Outside challenge and party modes, 4 kind-12 and 4 kind-21 actors are scattered on
            // open ground.
            if(!Game.challengeMode && !Game.partyMode)
                spawnObjects(4, 12);
            if(!Game.challengeMode && !Game.partyMode)
                spawnObjects(4, 21);
            // Challenge levels 1 and 2 place a kind 6 actor carrying type 48 at a fixed spot.
            // checkTurnEnd counts those levels as won once player 0 holds type 48.
            if(Game.challengeMode && Game.challengeLevel - 1 < 2)
            {
                Actor a = new Actor(canvas, game, 6, 704, 150, 0, (byte)48);
                objectManager.add(a);
            }
            if(Game.missionMode && Game.missionMode)
            {
                // The listed mission levels get a type 48 actor at a fixed spot and pendingSelect
                // 0. Every other level gets pendingSelect 1, which drawTurnInfo requires for a
                // mission win.
                switch(Game.missionLevel - 1)
                {
                case 1:
                {
                    Game.pendingSelect = 0;
                    Actor a = new Actor(canvas, game, 6, 722, 306, 0, (byte)48);
                    objectManager.add(a);
                    break;
                }

                case 3:
                {
                    Game.pendingSelect = 0;
                    Actor a = new Actor(canvas, game, 6, 530, 338, 0, (byte)48);
                    objectManager.add(a);
                    break;
                }

                case 5:
                {
                    Game.pendingSelect = 0;
                    Actor a = new Actor(canvas, game, 6, 530, 338, 0, (byte)48);
                    objectManager.add(a);
                    break;
                }

                case 6:
                {
                    Game.pendingSelect = 0;
                    Actor a = new Actor(canvas, game, 6, 306, 82, 0, (byte)48);
                    objectManager.add(a);
                    break;
                }

                case 8:
                {
                    Game.pendingSelect = 0;
                    Actor a = new Actor(canvas, game, 6, 306, 82, 0, (byte)48);
                    objectManager.add(a);
                    break;
                }

                case 10:
                {
                    Game.pendingSelect = 0;
                    Actor a = new Actor(canvas, game, 6, 306, 34, 0, (byte)48);
                    objectManager.add(a);
                    break;
                }

                default:
                    Game.pendingSelect = 1;
                    break;
                }
            }
            // targetsDown starts at 5. Party levels 3 and 4 set it to 0 and add five kind 31
            // actors each, and the party checks fail a run while it is below 5 once a time is
            // recorded.
            Game.targetsDown = 5;
            if(Game.partyMode)
            {
                Actor a;
                switch(Game.partyLevel - 1)
                {
                default:
                    break;

                case 0:
                    a = new Actor(canvas, game, 6, 720, 84, 0, (byte)48);
                    objectManager.add(a);
                    break;

                case 1:
                    a = new Actor(canvas, game, 6, 732, 160, 0, (byte)48);
                    objectManager.add(a);
                    break;

                case 2:
                    a = new Actor(canvas, game, 6, 228, 298, 0, (byte)48);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 75, 97, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 255, 50, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 251, 124, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 421, 171, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 301, 320, 0, (byte)0);
                    objectManager.add(a);
                    Game.targetsDown = 0;
                    break;

                case 3:
                    a = new Actor(canvas, game, 6, 78, 304, 0, (byte)48);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 55, 127, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 406, 110, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 321, 224, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 395, 260, 0, (byte)0);
                    objectManager.add(a);
                    a = new Actor(canvas, game, 31, 487, 210, 0, (byte)0);
                    objectManager.add(a);
                    Game.targetsDown = 0;
                    break;

                case 4:
                    a = new Actor(canvas, game, 6, 614, 320, 0, (byte)48);
                    objectManager.add(a);
                    break;
                }
            }
            // lastKeyAction -99 makes tick's state 16 wait for a fresh key action.
            lastKeyAction = -99;
            clockTicks = 0;
            lastTickTime = System.currentTimeMillis();
            focusX = 0;
            focusY = 0;
            freeCamera = false;
            hudHidden = false;
            angle = 0;
            cursorCell = Game.defaultType;
            nextAction = 0;
            idleFrames = 0;
            paused = false;
            timeLeft = timeLimitFor();
            timeUp = false;
            mirrored = false;
            actionCount = 0;
            Game.elapsedTurns = 0;
            turnSeconds = turnLimitFor();
            timeWarned = false;
            Game.jetPackUsed = false;
            ObjectManager.wind.x = 0;
            // On a rebuilt battle the starting player moves one place on, wrapping to 0. On the
            // first battle of this instance, player 0 starts.
            if(!firstPass && ++currentUnit >= Game.playerCount)
                currentUnit = 0;
            Game.players[currentUnit].fresh = true;
            Game.players[currentUnit].prepareTurn();
            for(int i = 0; i < Game.playerCount; i++)
                Game.teamCounts[Game.players[i].side]++;

            System.gc();
            frameStep = 0;
            state = 1;
            // The camera starts on the starting player's active unit.
            activeObject = (Actor)Game.players[currentUnit].units.elementAt(Game.players[currentUnit].activeIndex);
            if(Game.soundEnabled)
                game.soundManager.updateAndPlay(20);
            Game.lastTickMs = 0L;
            Image selIcon;
            // Icon for drawTargetIcon, chosen by map mode. Unknown modes use the mode 0 icon.
            switch(game.collisionMap.mode)
            {
            case 0:
                selIcon = Game.iconBase0;
                break;

            case 1:
                selIcon = Game.iconBase1;
                break;

            case 2:
                selIcon = Game.iconBase2;
                break;

            case 3:
                selIcon = Game.iconBase3;
                break;

            default:
                selIcon = Game.iconBase0;
                break;
            }
            Game.iconImage = selIcon;
            if(Game.partyMode)
                Game.pendingSelect = 0;
        }
        return ProgressBar.currentValue >= 100;
    }

    /**
     * Match length from Game.matchTimeIndex. 0..5 give 5 to 30 minutes in 5-minute steps and any
     * other index gives 30; index 2 returns 900 seconds.
     */
    private int turnLimitFor()
    {
        int minutes = 30;
        switch(Game.matchTimeIndex)
        {
        case 0:
            minutes = 5;
            break;

        case 1:
            minutes = 10;
            break;

        case 2:
            minutes = 15;
            break;

        case 3:
            minutes = 20;
            break;

        case 4:
            minutes = 25;
            break;

        case 5:
            minutes = 30;
            break;
        }
        return minutes * 60;
    }

    /**
     * Turn length from Game.turnTimeIndex: 15, 20, 30, 45, 60 or 90 seconds for 0..5, and 45
     * otherwise. Party mode always gets 120.
     */
    private int timeLimitFor()
    {
        int seconds = 45;
        switch(Game.turnTimeIndex)
        {
        case 0:
            seconds = 15;
            break;

        case 1:
            seconds = 20;
            break;

        case 2:
            seconds = 30;
            break;

        case 3:
            seconds = 45;
            break;

        case 4:
            seconds = 60;
            break;

        case 5:
            seconds = 90;
            break;
        }
        if(Game.partyMode)
            seconds = 120;
        return seconds;
    }

    /**
     * Steps the fuse one second at a time and wraps: 3000, 4000, 5000, 1000, 2000. The banner
     * shows whole seconds.
     */
    private void cycleHitDelay()
    {
        hitDelay += 1000;
        if(hitDelay > 5000)
            hitDelay = 1000;
        showMessage((new StringBuffer()).append("").append(hitDelay / 1000).append(" ").append(Game.texts[108]).toString(), (byte)3);
    }

    /**
     * Handles single key presses. When not paused, every state branch returns, so the code after
     * the switch only handles the pause screen. KeyState.lastKey holds raw MIDP key codes
     * (Canvas.KEY_NUM1 and so on). It is zeroed once used, so a held key acts only once. key uses
     * the game's own codes, where 2, 8, 4 and 6 mean up, down, left and right, as in scrollView.
     */
    public final void onKey(int key)
    {
        if(!GameCanvas.isPaused)
        {
            if(!freeCamera)
            {
                // '7' cycles Game.musicSlot through 0..3 and '9' toggles Game.soundEnabled. Neither
                // works in free camera.
                if(KeyState.lastKey == Canvas.KEY_NUM7)
                {
                    KeyState.lastKey = 0;
                    Game.musicSlot++;
                    if(Game.musicSlot > 3)
                        Game.musicSlot = 0;
                }
                if(KeyState.lastKey == Canvas.KEY_NUM9)
                {
                    KeyState.lastKey = 0;
                    Game.soundEnabled = !Game.soundEnabled;
                }
            }
            // Key 11 pauses the battle, except on the result screen and in the AI-driven states.
            if(key == 11)
            {
                switch(state)
                {
                case 11:
                case 17:
                case 18:
                case 19:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 32:
                case 33:
                case 34:
                    break;

                default:
                    canvas.pause();
                    break;
                }
            }
            // States 0, 1, 5, 6, 10, 12 and 13 ignore keys here.
            switch(state)
            {
            case 0:
            case 1:
            case 5:
            case 6:
            case 10:
            case 12:
            case 13:
                return;

            case 2:
                if(!Game.lockedTurn)
                {
                    // Key 10 opens the weapon grid. Flag 2 on the active unit gates each action in
                    // this state.
                    if(key == 10 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        aiming = false;
                        state = 3;
                    }
                    if(KeyState.lastKey == Canvas.KEY_NUM1)
                    {
                        KeyState.lastKey = 0;
                        if(!scanning && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                        {
                            state = 4;
                            freeCamera = true;
                        }
                    }
                    // Key 3 changes the fuse only for types 14 and 15, which take hitDelay when
                    // they are fired.
                    if(KeyState.lastKey == Canvas.KEY_NUM3)
                    {
                        KeyState.lastKey = 0;
                        switch(Game.players[currentUnit].selectedType)
                        {
                        case 14:
                        case 15:
                            cycleHitDelay();
                            break;
                        }
                    }
                }
                // Firing with key 5 needs flag 2 and stock. Type 0 may fire only once per turn,
                // guarded by Game.jetPackUsed.
                if(!Game.lockedTurn && key == 5 && (Game.players[currentUnit].activeUnit.flags & 2) == 2 && Game.players[currentUnit].counts[Game.players[currentUnit].selectedType] != 0)
                    if(Game.players[currentUnit].selectedType == 0 && !Game.jetPackUsed)
                    {
                        // The once-per-turn flag for type 0 is set as it fires, so later type 0
                        // presses in the same turn do nothing.
                        Game.jetPackUsed = true;
                        state = 5;
                        freeCamera = false;
                    } else
                    if(Game.players[currentUnit].selectedType != 0)
                    {
                        state = 5;
                        freeCamera = false;
                    }
                // Key 12 takes two presses. The first starts a charge, which tickTimers releases
                // on its own after about 300 ms. A second press before then releases it with a
                // different target. Only human players use this; computer players go
                // through startAnimation.
                if(key == 12 && !Game.players[currentUnit].computerControlled && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    if(charging)
                    {
                        charging = false;
                        Game.players[currentUnit].activeUnit.flags &= ~2;
                        Game.players[currentUnit].activeUnit.setAction(2);
                        // Flag 1 is set when the unit turns left in tick. The target's second
                        // value, 70 or 110 after >> 12, follows the facing, while the first value
                        // is 90.
                        if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                            Game.players[currentUnit].activeUnit.setTarget(368640, 286720);
                        else
                            Game.players[currentUnit].activeUnit.setTarget(368640, 450560);
                    } else
                    {
                        charging = true;
                        chargeTicks = 0;
                        if(Game.soundEnabled)
                            game.soundManager.play(8);
                    }
                // The first key 13 press clears flag 2, sets the target (120, 90) after >> 12 with
                // action 2, and opens the rotating window. A second press inside that window
                // retargets to (100, 70) or (100, 110) by facing and sets action 14.
                if(key == 13 && !Game.players[currentUnit].computerControlled)
                {
                    if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        Game.players[currentUnit].activeUnit.flags &= ~2;
                        Game.players[currentUnit].activeUnit.setTarget(491520, 368640);
                        Game.players[currentUnit].activeUnit.setAction(2);
                        rotating = true;
                        rotateTicks = 0;
                        if(Game.soundEnabled)
                            game.soundManager.play(8);
                        return;
                    }
                    if(rotating)
                    {
                        rotating = false;
                        if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                            Game.players[currentUnit].activeUnit.setTarget(409600, 286720);
                        else
                            Game.players[currentUnit].activeUnit.setTarget(409600, 450560);
                        Game.players[currentUnit].activeUnit.setAction(14);
                        return;
                    }
                }
                return;

            // Cursor moves wrap across the 49 cells: up from 3 gives -4 + 49 = 45, down from 45
            // gives 52 - 49 = 3, and left from 0 or right from 48 wraps to the other end.
            case 3:
                if(key == 2)
                {
                    cursorCell -= 7;
                    if(cursorCell < 0)
                        cursorCell += 49;
                }
                if(key == 8)
                {
                    cursorCell += 7;
                    if(cursorCell > 48)
                        cursorCell -= 49;
                }
                if(key == 4 && --cursorCell < 0)
                    cursorCell = 48;
                if(key == 6 && ++cursorCell > 48)
                    cursorCell = 0;
                if(key != 10 && key != 5)
                    return;
                // An empty cell keeps the old selection, and the switch below still leaves the
                // grid with it.
                if(Game.players[currentUnit].counts[cursorCell] != 0)
                {
                    if(Game.elapsedTurns / Game.playerCount < Game.itemSettings[Game.typeIndex((int)cursorCell)][1] && !Game.challengeMode && !Game.partyMode)
                    {
                        if(Game.soundEnabled)
                            game.soundManager.play(22);
                        return;
                    }
                    // Types 0 and 1 can be used once per turn, tracked in Game.jetPackUsed and
                    // Game.floodUsed.
                    if(cursorCell == 0 && Game.jetPackUsed || cursorCell == 1 && Game.floodUsed)
                    {
                        if(Game.soundEnabled)
                            game.soundManager.play(22);
                        return;
                    }
                    Game.players[currentUnit].selectedType = cursorCell;
                    // In challenge mode the pick becomes Game.defaultType, except for the
                    // placement types listed.
                    if(Game.challengeMode && cursorCell != 2 && cursorCell != 9 && cursorCell != 28 && cursorCell != 43 && cursorCell != 11 && cursorCell != 29 && cursorCell != 30 && cursorCell != 31 && cursorCell != 32 && cursorCell != 34 && cursorCell != 45)
                        Game.defaultType = cursorCell;
                }
                // Types aimed at a map spot open the placement state 14 with a cursor actor at the
                // unit: kind 10 for a point, kind 5 for 43 and 45, whose frame picks the piece
                // placed. Every other type goes to the aiming state 2.
                switch(Game.players[currentUnit].selectedType)
                {
                case 2:
                case 9:
                case 11:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                    state = 14;
                    activeObject = new Actor(canvas, game, 10, Game.players[currentUnit].activeUnit.body.position.x >> 12, Game.players[currentUnit].activeUnit.body.position.y >> 12, 0, (byte)0);
                    return;

                case 43:
                case 45:
                    state = 14;
                    activeObject = new Actor(canvas, game, 5, Game.players[currentUnit].activeUnit.body.position.x >> 12, Game.players[currentUnit].activeUnit.body.position.y >> 12, 0, (byte)0);
                    return;

                default:
                    state = 2;
                    return;
                }

            // Leaving free look returns to state 9 if this turn has already acted, otherwise to
            // state 2.
            case 4:
                if(KeyState.lastKey == Canvas.KEY_NUM1)
                {
                    KeyState.lastKey = 0;
                    if(actionCount > 0)
                        state = 9;
                    else
                        state = 2;
                    freeCamera = false;
                }
                return;

            // In flight, the listed types keep keys 12 and 13. Using them points activeObject back
            // at the unit, so the camera leaves the projectile.
            case 7:
                if(!hasPendingDamage() && !checkTurnEnd())
                    switch(Game.players[currentUnit].selectedType)
                    {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 46:
                        if(key == 12 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                        {
                            activeObject = Game.players[currentUnit].activeUnit;
                            if(charging)
                            {
                                charging = false;
                                Game.players[currentUnit].activeUnit.flags &= ~2;
                                Game.players[currentUnit].activeUnit.setAction(2);
                                if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                                    Game.players[currentUnit].activeUnit.setTarget(368640, 286720);
                                else
                                    Game.players[currentUnit].activeUnit.setTarget(368640, 450560);
                            } else
                            {
                                charging = true;
                                chargeTicks = 0;
                                if(Game.soundEnabled)
                                    game.soundManager.play(8);
                            }
                        }
                        if(key == 13)
                        {
                            if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                            {
                                activeObject = Game.players[currentUnit].activeUnit;
                                Game.players[currentUnit].activeUnit.flags &= ~2;
                                Game.players[currentUnit].activeUnit.setTarget(491520, 368640);
                                Game.players[currentUnit].activeUnit.setAction(2);
                                rotating = true;
                                rotateTicks = 0;
                                if(Game.soundEnabled)
                                    game.soundManager.play(8);
                                return;
                            }
                            if(rotating)
                            {
                                rotating = false;
                                if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                                    Game.players[currentUnit].activeUnit.setTarget(409600, 286720);
                                else
                                    Game.players[currentUnit].activeUnit.setTarget(409600, 450560);
                                Game.players[currentUnit].activeUnit.setAction(14);
                                return;
                            }
                        }
                        return;

                    default:
                        return;
                    }
                return;

            case 8:
                if(!hasPendingDamage() && !checkTurnEnd())
                    switch(Game.players[currentUnit].selectedType)
                    {
                    // Type 0 ends when key 5 is pressed, when the unit's cooldown has fallen below
                    // 0, or when fewer than 2 seconds remain. The unit then takes action 6 and
                    // aiming starts again.
                    case 0:
                        if(key != 5 && activeObject.cooldown >= 0 && timeLeft >= 2)
                            return;
                        activeObject.setAction(6);
                        Game.players[currentUnit].refreshAlive();
                        state = 2;
                        return;

                    case 1:
                        Game.players[currentUnit].refreshAlive();
                        state = 2;
                        return;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 26:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 43:
                    case 45:
                    case 46:
                        if(key == 12 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                        {
                            activeObject = Game.players[currentUnit].activeUnit;
                            if(charging)
                            {
                                charging = false;
                                Game.players[currentUnit].activeUnit.flags &= ~2;
                                Game.players[currentUnit].activeUnit.setAction(2);
                                if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                                    Game.players[currentUnit].activeUnit.setTarget(368640, 286720);
                                else
                                    Game.players[currentUnit].activeUnit.setTarget(368640, 450560);
                            } else
                            {
                                charging = true;
                                chargeTicks = 0;
                                if(Game.soundEnabled)
                                    game.soundManager.play(8);
                            }
                        }
                        if(key == 13)
                        {
                            if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                            {
                                activeObject = Game.players[currentUnit].activeUnit;
                                Game.players[currentUnit].activeUnit.flags &= ~2;
                                Game.players[currentUnit].activeUnit.setTarget(491520, 368640);
                                Game.players[currentUnit].activeUnit.setAction(2);
                                rotating = true;
                                rotateTicks = 0;
                                if(Game.soundEnabled)
                                    game.soundManager.play(8);
                                return;
                            }
                            if(rotating)
                            {
                                rotating = false;
                                if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                                    Game.players[currentUnit].activeUnit.setTarget(409600, 286720);
                                else
                                    Game.players[currentUnit].activeUnit.setTarget(409600, 450560);
                                Game.players[currentUnit].activeUnit.setAction(14);
                                return;
                            }
                        }
                        return;

                    // Type 19 after firing: each key 5 press sets action 2 on the first idle kind
                    // 30 actor found and counts it. At 3 the weapon is spent and the turn moves to
                    // state 15.
                    case 19:
                        if(Game.lockedTurn)
                        {
                            if(key == 5 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                            {
                                boolean killed = false;
                                for(int i = 0; i < objectManager.objects.size; i++)
                                {
                                    Actor a;
                                    if((a = objectManager.objects.get(i)).type == 30 && a.action == 0)
                                    {
                                        killed = true;
                                        actionCount++;
                                        a.setAction(2);
                                    }
                                    if(killed)
                                        break;
                                }

                            }
                            if(actionCount >= 3)
                            {
                                Game.players[currentUnit].spendWeapon();
                                state = 15;
                            }
                            if(key == 12 && !Game.players[currentUnit].computerControlled && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                                if(charging)
                                {
                                    charging = false;
                                    Game.players[currentUnit].activeUnit.flags &= ~2;
                                    Game.players[currentUnit].activeUnit.setAction(2);
                                    if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                                        Game.players[currentUnit].activeUnit.setTarget(368640, 286720);
                                    else
                                        Game.players[currentUnit].activeUnit.setTarget(368640, 450560);
                                } else
                                {
                                    charging = true;
                                    chargeTicks = 0;
                                    if(Game.soundEnabled)
                                        game.soundManager.play(8);
                                }
                            if(key == 13 && !Game.players[currentUnit].computerControlled)
                            {
                                if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                                {
                                    Game.players[currentUnit].activeUnit.flags &= ~2;
                                    Game.players[currentUnit].activeUnit.setTarget(491520, 368640);
                                    Game.players[currentUnit].activeUnit.setAction(2);
                                    rotating = true;
                                    rotateTicks = 0;
                                    if(Game.soundEnabled)
                                        game.soundManager.play(8);
                                    return;
                                }
                                if(rotating)
                                {
                                    rotating = false;
                                    if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                                        Game.players[currentUnit].activeUnit.setTarget(409600, 286720);
                                    else
                                        Game.players[currentUnit].activeUnit.setTarget(409600, 450560);
                                    Game.players[currentUnit].activeUnit.setAction(14);
                                    return;
                                }
                                return;
                            }
                        }
                        return;

                    default:
                        return;
                    }
                return;

            // Second aiming state after an action. Key 5 fires without the stock check of state 2,
            // and keys 12 and 13 work as they do there.
            case 9:
                if(KeyState.lastKey == Canvas.KEY_NUM1)
                {
                    KeyState.lastKey = 0;
                    if(!scanning && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        state = 4;
                        freeCamera = true;
                    }
                }
                if(key == 5)
                {
                    activeObject = Game.players[currentUnit].activeUnit;
                    if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        state = 5;
                        freeCamera = false;
                    }
                }
                if(key == 12)
                {
                    activeObject = Game.players[currentUnit].activeUnit;
                    if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                        if(charging)
                        {
                            charging = false;
                            Game.players[currentUnit].activeUnit.flags &= ~2;
                            Game.players[currentUnit].activeUnit.setAction(2);
                            if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                                Game.players[currentUnit].activeUnit.setTarget(368640, 286720);
                            else
                                Game.players[currentUnit].activeUnit.setTarget(368640, 450560);
                        } else
                        {
                            charging = true;
                            chargeTicks = 0;
                            if(Game.soundEnabled)
                                game.soundManager.play(8);
                        }
                }
                if(key == 13)
                {
                    activeObject = Game.players[currentUnit].activeUnit;
                    if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        Game.players[currentUnit].activeUnit.flags &= ~2;
                        Game.players[currentUnit].activeUnit.setTarget(491520, 368640);
                        Game.players[currentUnit].activeUnit.setAction(2);
                        rotating = true;
                        rotateTicks = 0;
                        if(Game.soundEnabled)
                            game.soundManager.play(8);
                        return;
                    }
                    if(rotating)
                    {
                        rotating = false;
                        if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                            Game.players[currentUnit].activeUnit.setTarget(409600, 286720);
                        else
                            Game.players[currentUnit].activeUnit.setTarget(409600, 450560);
                        Game.players[currentUnit].activeUnit.setAction(14);
                        return;
                    }
                }
                return;

            // Result screen. In plain matches, key 10 leaves for screen 14, and key 11 resets
            // ProgressBar.currentValue to 0 so loadStep rebuilds the battle on screen 11. In other
            // modes, key 11 goes to screen 15.
            case 11:
                if(!Game.challengeMode && !Game.missionMode && !Game.campaignMode && !Game.partyMode)
                {
                    if(key == 10)
                        canvas.state = 14;
                    if(key == 11)
                    {
                        ProgressBar.currentValue = 0;
                        canvas.state = 11;
                        return;
                    }
                    return;
                }
                if(key == 11)
                {
                    if(Game.partyMode)
                        game.soundManager.stopAll();
                    canvas.state = 15;
                    return;
                }
                return;

            case 14:
                switch(Game.players[currentUnit].selectedType)
                {
                default:
                    break;

                // Type 2 needs a clear spot under the cursor. A kind 9 actor then appears at the
                // unit, the unit takes action 11 with the cursor as its home, and the shot state 5
                // follows; otherwise sound 22 plays.
                case 2:
                    if(key != 5)
                        break;
                    if(CollisionMap.isClear((short)(activeObject.body.position.x >> 12), (short)(activeObject.body.position.y >> 12)))
                    {
                        Actor a = new Actor(canvas, game, 9, Game.players[currentUnit].activeUnit.body.position.x >> 12, Game.players[currentUnit].activeUnit.body.position.y >> 12, 0, (byte)0);
                        objectManager.add(a);
                        Game.players[currentUnit].activeUnit.setAction(11);
                        Game.players[currentUnit].activeUnit.homeX = activeObject.body.position.x;
                        Game.players[currentUnit].activeUnit.homeY = activeObject.body.position.y;
                        state = 5;
                        if(Game.soundEnabled)
                            game.soundManager.play(21);
                        break;
                    }
                    if(Game.soundEnabled)
                        game.soundManager.play(22);
                    break;

                // Types 9 and 11 only store the target. Aiming in state 2 follows, and drawScene
                // shows the mark.
                case 9:
                case 11:
                    if(key != 5)
                        break;
                    targetX = activeObject.body.position.x >> 12;
                    targetY = activeObject.body.position.y >> 12;
                    aiming = true;
                    if(Game.soundEnabled)
                        game.soundManager.updateAndPlay(17);
                    activeObject = Game.players[currentUnit].activeUnit;
                    state = 2;
                    break;

                // Types 28..34: keys 13 and 12 choose the side as frame 0 or 1. Key 5 stores the
                // target with y at least 40 and goes straight to state 6.
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                    if(key == 13)
                    {
                        activeObject.frame = 0;
                        mirrored = false;
                    }
                    if(key == 12)
                    {
                        activeObject.frame = 1;
                        mirrored = true;
                    }
                    if(key != 5)
                        break;
                    targetX = activeObject.body.position.x >> 12;
                    targetY = activeObject.body.position.y >> 12;
                    if(targetY < 40)
                        targetY = 40;
                    aiming = true;
                    activeObject = Game.players[currentUnit].activeUnit;
                    state = 6;
                    break;

                // Types 43 and 45 rotate the piece through frames 0..3 with keys 13 and 12.
                case 43:
                case 45:
                    if(key == 13)
                    {
                        activeObject.frame--;
                        if(activeObject.frame < 0)
                            activeObject.frame = 3;
                    }
                    if(key == 12)
                    {
                        activeObject.frame++;
                        if(activeObject.frame > 3)
                            activeObject.frame = 0;
                    }
                    if(key != 5)
                        break;
                    boolean canPlace = true;
                    // Placement must be within 100 px of the unit and accepted by
                    // game.collisionMap.canPlace. The check is made 16 px back from the cursor on both
                    // axes.
                    if(IntPair.distance(Game.players[currentUnit].activeUnit.body.position, activeObject.body.position) >> 12 > 100)
                        canPlace = false;
                    if(canPlace)
                        canPlace = game.collisionMap.canPlace((short)((activeObject.body.position.x >> 12) - 16), (short)((activeObject.body.position.y >> 12) - 16), (byte)(activeObject.frame + 8));
                    if(canPlace)
                    {
                        // The piece is placed at the cursor as frame + 8, and a kind 9 actor
                        // appears 16 px below it.
                        game.collisionMap.place((short)(activeObject.body.position.x >> 12), (short)(activeObject.body.position.y >> 12), (byte)(activeObject.frame + 8), 1);
                        Actor a = new Actor(canvas, game, 9, activeObject.body.position.x >> 12, (activeObject.body.position.y >> 12) + 16, 0, (byte)0);
                        objectManager.add(a);
                        state = 5;
                        if(Game.soundEnabled)
                            game.soundManager.play(18);
                        break;
                    }
                    if(Game.soundEnabled)
                        game.soundManager.play(22);
                    break;
                }
                // Key 10 backs out to the grid unless a placement has just moved on to state 5.
                if(key == 10 && state != 5)
                    state = 3;
                return;

            // Key 5 triggers the first kind 33 actor, the one type 44 made, only once, because
            // action 10 is set only while its action is below 10.
            case 36:
            {
                if(key != 5)
                    return;
                Actor a;
                if((a = objectManager.findByType(33)) != null && a.action < 10)
                    a.setAction(10);
                return;
            }

            default:
                return;
            }
        }
        // Reached only while paused. Key 10 is a two-step confirm: the first press sets
        // GameCanvas.confirmingQuit, which switches drawHintBar's text, and the second leaves for screen
        // 13. Key 11 while confirming quits to screen 10 and clears battleReady; otherwise key 11
        // returns to screen 13.
        if(key == 10)
        {
            if(GameCanvas.confirmingQuit)
            {
                canvas.state = 13;
                GameCanvas.confirmingQuit = false;
            } else
            {
                GameCanvas.confirmingQuit = true;
            }
        }
        if(key == 11)
        {
            if(GameCanvas.confirmingQuit)
            {
                canvas.resume();
                game.soundManager.stopAll();
                MenuScreen.setScreen(1);
                if(GameCanvas.gameSelect.equals("demo"))
                    MenuScreen.setScreen(127);
                canvas.state = 10;
                GameCanvas.battleReady = false;
                return;
            }
            canvas.state = 13;
            canvas.resume();
        }
    }

    /**
     * Restarts the shake from now, replacing any shake already running.
     */
    public static void startShake(int durationMs)
    {
        shakeDuration = durationMs;
        shakeStart = System.currentTimeMillis();
    }

    /**
     * Handles held input once per frame through lastKeyAction, which uses the game codes 2, 8, 4
     * and 6 for up, down, left and right and 5 for fire. It also moves the firing states forward.
     */
    public final void tick()
    {
        // A human turn waits in state 16 until lastKeyAction is anything other than -99, and then
        // aiming starts.
        if(waitingForTarget && state == 16 && lastKeyAction != -99)
        {
            waitingForTarget = false;
            state = 2;
            return;
        }
        switch(state)
        {
        case 0:
        case 1:
        case 3:
            return;

        // Up and down move the angle 3 degrees per call. Type 4 stays in 0..90, type 13 in
        // -45..45, type 24 is unclamped, type 44 is held at 0, and all others stay in -90..90.
        // Left and right set or clear flag 1 and start walking with action 1.
        case 2:
            if(lastKeyAction == 2)
            {
                angle += 3;
                switch(Game.players[currentUnit].selectedType)
                {
                case 4:
                    if(angle > 90)
                        angle = 90;
                    break;

                case 13:
                    if(angle > 45)
                        angle = 45;
                    break;

                case 24:
                    break;

                case 44:
                    angle = 0;
                    break;

                default:
                    if(angle > 90)
                        angle = 90;
                    break;
                }
            }
            if(lastKeyAction == 8)
            {
                angle -= 3;
                switch(Game.players[currentUnit].selectedType)
                {
                case 4:
                    if(angle < 0)
                        angle = 0;
                    break;

                case 13:
                    if(angle < -45)
                        angle = -45;
                    break;

                case 24:
                    break;

                case 44:
                    angle = 0;
                    break;

                default:
                    if(angle < -90)
                        angle = -90;
                    break;
                }
            }
            if(lastKeyAction == 4 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
            {
                Game.players[currentUnit].activeUnit.flags |= 1;
                Game.players[currentUnit].activeUnit.setAction(1);
                activeObject = Game.players[currentUnit].activeUnit;
            }
            if(lastKeyAction == 6 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
            {
                Game.players[currentUnit].activeUnit.flags &= ~1;
                Game.players[currentUnit].activeUnit.setAction(1);
                activeObject = Game.players[currentUnit].activeUnit;
            }
            return;

        case 4:
            scrollView();
            return;

        // Fire was pressed. The listed types go to state 6 on the next call. Types 43 and 45 place
        // without a shot and go to settling with the delay, and unlisted types leave the state as
        // it is.
        case 5:
            switch(Game.players[currentUnit].selectedType)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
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
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 42:
            case 44:
            case 46:
                state = 6;
                break;

            case 40:
                state = 6;
                break;

            case 43:
            case 45:
                state = 8;
                idleFrames = 0;
                paused = true;
                actionCount++;
                break;

            default:
                break;
            }
            // The timers of the flight and settle states start from zero.
            stateElapsed = 0;
            return;

        // Carries out the selected type. The branches that return, spawnProjectile's included,
        // handle actionCount themselves or leave it. Only the breaks, for types 2, 38, 39, 40 and
        // 44, reach the shared actionCount++ at the end.
        case 6:
            switch(Game.players[currentUnit].selectedType)
            {
            // Type 0 starts the jet with action 16, a cooldown of 60 for moves and frame 22. Its
            // stock is lowered only while it is above 0.
            case 0:
                Game.players[currentUnit].activeUnit.setAction(16);
                Game.players[currentUnit].activeUnit.cooldown = 60;
                Game.players[currentUnit].activeUnit.frame = 22;
                if(Game.players[currentUnit].counts[Game.players[currentUnit].selectedType] > 0)
                    Game.players[currentUnit].counts[Game.players[currentUnit].selectedType]--;
                state = 8;
                return;

            // Type 1 marks the flood as used this turn, calls collisionMap.raiseWaterIfDue and
            // then settles.
            case 1:
                Game.floodUsed = true;
                game.collisionMap.raiseWaterIfDue();
                if(Game.players[currentUnit].counts[Game.players[currentUnit].selectedType] > 0)
                    Game.players[currentUnit].counts[Game.players[currentUnit].selectedType]--;
                state = 8;
                return;

            // Type 2 stays here until the unit's action is 13, and then settles with the delay.
            case 2:
                if(Game.players[currentUnit].activeUnit.action == 13)
                {
                    state = 8;
                    idleFrames = 0;
                    paused = true;
                    break;
                }
                return;

            case 3:
                spawnProjectile(13);
                return;

            // Type 4 launches a kind 32 actor at 200 power (819200 >> 12) along the aim. The actor
            // copies the unit's health, the unit gets flag 0x1000000, and state 35 follows.
            case 4:
            {
                Actor a = new Actor(canvas, game, 32, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                a.setTarget(819200, getAngle() << 12);
                objectManager.add(a);
                activeObject = a;
                state = 35;
                Game.players[currentUnit].activeUnit.flags |= 0x1000000;
                a.health = Game.players[currentUnit].activeUnit.health;
                actionCount++;
                if(Game.soundEnabled)
                    game.soundManager.play(4);
                return;
            }

            // These types do nothing here and stay in state 6.
            case 5:
            case 13:
            case 46:
                return;

            case 6:
                Game.players[currentUnit].activeUnit.setAction(25);
                state = 8;
                return;

            case 7:
                spawnProjectile(13);
                return;

            case 8:
                spawnProjectile(29);
                return;

            case 9:
                spawnProjectile(20);
                return;

            case 10:
                spawnProjectile(13);
                return;

            case 11:
                spawnProjectile(13);
                return;

            case 12:
                spawnProjectile(13);
                return;

            // Fuse types 14 and 15 take hitDelay, but only when the spawned actor has the expected
            // type.
            case 14:
                spawnProjectile(14);
                if(activeObject.type == 14)
                    activeObject.fuse = hitDelay;
                return;

            case 15:
                spawnProjectile(16);
                if(activeObject.type == 16)
                    activeObject.fuse = hitDelay;
                return;

            case 16:
                spawnProjectile(13);
                return;

            case 17:
                spawnProjectile(18);
                return;

            case 18:
                spawnProjectile(15);
                return;

            // Type 19 locks the turn, and onKey state 8 then triggers its pieces with key 5.
            case 19:
                Game.lockedTurn = true;
                spawnProjectile(30);
                return;

            case 20:
                balanceUnits();
                state = 8;
                return;

            case 21:
                Game.players[currentUnit].activeUnit.setAction(15);
                state = 8;
                return;

            case 22:
            case 23:
            case 24:
            case 25:
                spawnProjectile(13);
                return;

            // Type 26 plays its sound on the first call and fires one kind 1 actor at 200 power
            // once more than 1000 ms of frames have gone by. It holds state 6 until then.
            case 26:
                scanning = true;
                if(hitCounter == 0 && Game.soundEnabled)
                    game.soundManager.play(3);
                hitCounter += GameCanvasBase.frameTime;
                if(hitCounter > 1000)
                {
                    hitCounter = 0;
                    Actor a = game.spawn(canvas, 1, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                    a.team = Game.players[currentUnit].activeUnit.team;
                    a.setTarget(819200, getAngle() << 12);
                    objectManager.add(a);
                    activeObject = objectManager.last();
                    state = 7;
                    actionCount++;
                    if(Game.soundEnabled)
                        game.soundManager.play(4);
                }
                return;

            case 27:
                spawnProjectile(13);
                return;

            // Type 28 sends a kind 22 actor across the top of the map: from x -200 with force 300
            // to the right, or from x 968 to the left when mirrored. mirrored is reset afterwards.
            case 28:
            {
                Actor a;
                if(!mirrored)
                {
                    a = new Actor(canvas, game, 22, -200, 30, 0, (byte)0);
                    a.body.force.x = 1228800;
                } else
                {
                    a = new Actor(canvas, game, 22, 968, 30, 0, (byte)0);
                    a.body.force.x = -1228800;
                }
                mirrored = false;
                objectManager.add(a);
                activeObject = objectManager.last();
                state = 7;
                actionCount++;
                if(Game.soundEnabled)
                    game.soundManager.play(11);
                return;
            }

            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                spawnProjectile(13);
                return;

            // Types 38..40 drop their actor 12 px above the unit and 10 px along the aim. Type 40
            // goes straight to settling.
            case 38:
            {
                Actor a = game.spawn(canvas, 28, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                offsetByAngle(a, 10);
                objectManager.add(a);
                activeObject = objectManager.last();
                state = 7;
                break;
            }

            case 39:
            {
                Actor a = game.spawn(canvas, 19, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                offsetByAngle(a, 10);
                objectManager.add(a);
                activeObject = objectManager.last();
                state = 7;
                break;
            }

            case 40:
            {
                Actor a = game.spawn(canvas, 12, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                offsetByAngle(a, 10);
                objectManager.add(a);
                activeObject = objectManager.last();
                state = 8;
                break;
            }

            case 41:
            case 42:
                spawnProjectile(13);
                return;

            // Type 44 places a kind 33 actor at the unit with the unit's health. State 36 waits
            // for key 5 to trigger it while the camera stays on the unit.
            case 44:
            {
                Actor a = new Actor(canvas, game, 33, Game.players[currentUnit].activeUnit.body.position.x >> 12, Game.players[currentUnit].activeUnit.body.position.y >> 12, 0, (byte)0);
                objectManager.add(a);
                activeObject = Game.players[currentUnit].activeUnit;
                state = 36;
                a.health = Game.players[currentUnit].activeUnit.health;
                break;
            }

            case 45:
                spawnProjectile(13);
                return;

            default:
                return;
            }
            actionCount++;
            return;

        // In flight, the listed types may still walk with left and right, which also moves the
        // camera back to the unit.
        case 7:
            if(!hasPendingDamage() && !checkTurnEnd())
                switch(Game.players[currentUnit].selectedType)
                {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 26:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 46:
                    if(lastKeyAction == 4 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        activeObject = Game.players[currentUnit].activeUnit;
                        Game.players[currentUnit].activeUnit.flags |= 1;
                        Game.players[currentUnit].activeUnit.setAction(1);
                    }
                    if(lastKeyAction == 6 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        activeObject = Game.players[currentUnit].activeUnit;
                        Game.players[currentUnit].activeUnit.flags &= ~1;
                        Game.players[currentUnit].activeUnit.setAction(1);
                    }
                    return;

                default:
                    return;
                }
            return;

        case 8:
            if(!hasPendingDamage() && !checkTurnEnd())
                switch(Game.players[currentUnit].selectedType)
                {
                // Jet flight. The velocity is cleared on each call; then up gives y -350 and left
                // or right give x -300 or +300 after >> 12. Each move costs one cooldown, and left
                // or right also turns the unit. The jet ends under the same rules as onKey state
                // 8.
                case 0:
                    ObjectManager.jumpVelocity.x = 0;
                    ObjectManager.jumpVelocity.y = 0;
                    activeObject = Game.players[currentUnit].activeUnit;
                    activeObject.setAction(16);
                    if(lastKeyAction == 2)
                    {
                        ObjectManager.jumpVelocity.y = -1433600;
                        activeObject.cooldown--;
                        activeObject.setMode((byte)1);
                    }
                    if(lastKeyAction == 4)
                    {
                        ObjectManager.jumpVelocity.x = -1228800;
                        activeObject.flags |= 1;
                        activeObject.frame = 22;
                        activeObject.cooldown--;
                        activeObject.setMode((byte)1);
                    }
                    if(lastKeyAction == 6)
                    {
                        ObjectManager.jumpVelocity.x = 1228800;
                        activeObject.flags &= ~1;
                        activeObject.frame = 22;
                        activeObject.cooldown--;
                        activeObject.setMode((byte)1);
                    }
                    if(activeObject.cooldown >= 0 && timeLeft >= 2)
                        return;
                    activeObject.setAction(6);
                    Game.players[currentUnit].refreshAlive();
                    state = 2;
                    return;

                case 1:
                    Game.players[currentUnit].refreshAlive();
                    return;

                // The listed types may walk while settling; walking left also plays sound 9.
                case 7:
                case 8:
                case 9:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 26:
                case 38:
                case 39:
                case 40:
                case 43:
                case 45:
                    if(lastKeyAction == 4 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        activeObject = Game.players[currentUnit].activeUnit;
                        Game.players[currentUnit].activeUnit.flags |= 1;
                        Game.players[currentUnit].activeUnit.setAction(1);
                        if(Game.soundEnabled)
                            game.soundManager.updateAndPlay(9);
                    }
                    if(lastKeyAction == 6 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        activeObject = Game.players[currentUnit].activeUnit;
                        Game.players[currentUnit].activeUnit.flags &= ~1;
                        Game.players[currentUnit].activeUnit.setAction(1);
                    }
                    return;

                default:
                    return;
                }
            return;

        // Works like state 2, except the angle moves 2 degrees per call and activeObject returns
        // to the unit.
        case 9:
            if(lastKeyAction == 2)
            {
                activeObject = Game.players[currentUnit].activeUnit;
                angle += 2;
                switch(Game.players[currentUnit].selectedType)
                {
                case 4:
                    if(angle > 90)
                        angle = 90;
                    break;

                case 13:
                    if(angle > 45)
                        angle = 45;
                    break;

                case 24:
                    break;

                case 44:
                    angle = 0;
                    break;

                default:
                    if(angle > 90)
                        angle = 90;
                    break;
                }
            }
            if(lastKeyAction == 8)
            {
                activeObject = Game.players[currentUnit].activeUnit;
                angle -= 2;
                switch(Game.players[currentUnit].selectedType)
                {
                case 4:
                    if(angle < 0)
                        angle = 0;
                    break;

                case 13:
                    if(angle < -45)
                        angle = -45;
                    break;

                case 24:
                    break;

                case 44:
                    angle = 0;
                    break;

                default:
                    if(angle < -90)
                        angle = -90;
                    break;
                }
            }
            if(lastKeyAction == 4)
            {
                activeObject = Game.players[currentUnit].activeUnit;
                if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                {
                    Game.players[currentUnit].activeUnit.flags |= 1;
                    Game.players[currentUnit].activeUnit.setAction(1);
                }
            }
            if(lastKeyAction == 6)
            {
                activeObject = Game.players[currentUnit].activeUnit;
                if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                {
                    Game.players[currentUnit].activeUnit.flags &= ~1;
                    Game.players[currentUnit].activeUnit.setAction(1);
                    if(Game.soundEnabled)
                        game.soundManager.updateAndPlay(9);
                }
            }
            return;

        case 10:
        case 11:
        case 12:
        case 13:
            return;

        // Moves the placement cursor 4 px per call, or 2 px for types 43 and 45. It stays within y
        // 0..512 and x 10..758, which are 40960 and 0x2f6000 after >> 12.
        case 14:
        {
            int step = 4;
            if(Game.players[currentUnit].selectedType == 43 || Game.players[currentUnit].selectedType == 45)
                step = 2;
            if(lastKeyAction == 2)
            {
                activeObject.body.position.y -= step << 12;
                if(activeObject.body.position.y >> 12 < 0)
                    activeObject.body.position.y = 0;
            }
            if(lastKeyAction == 8)
            {
                activeObject.body.position.y += step << 12;
                if(activeObject.body.position.y >> 12 > 512)
                    activeObject.body.position.y = 0x200000;
            }
            if(lastKeyAction == 4)
            {
                activeObject.body.position.x -= step << 12;
                if(activeObject.body.position.x >> 12 < 10)
                    activeObject.body.position.x = 40960;
            }
            if(lastKeyAction == 6)
            {
                activeObject.body.position.x += step << 12;
                if(activeObject.body.position.x >> 12 > 758)
                    activeObject.body.position.x = 0x2f6000;
            }
            return;
        }

        default:
            return;
        }
    }

    /**
     * Free camera moves 8 px per update, with focus kept within 0..768 by 0..512, and is ignored
     * while scanning. Any move sets freeCamera, so updateCamera stops tracking activeObject.
     */
    private void scrollView()
    {
        if(!scanning)
        {
            if(lastKeyAction == 2)
            {
                focusY -= 8;
                if(focusY < 0)
                    focusY = 0;
                freeCamera = true;
            }
            if(lastKeyAction == 8)
            {
                focusY += 8;
                if(focusY > 512)
                    focusY = 512;
                freeCamera = true;
            }
            if(lastKeyAction == 4)
            {
                focusX -= 8;
                if(focusX < 0)
                    focusX = 0;
                freeCamera = true;
            }
            if(lastKeyAction == 6)
            {
                focusX += 8;
                if(focusX > 768)
                    focusX = 768;
                freeCamera = true;
            }
        }
    }

    /**
     * Runs at most once per 100 ms of wall time, so message and charge timers count tenths of a
     * second. Every tenth run is one second on the turn and overall clocks. While paused, only
     * the timestamp is updated.
     */
    private void tickTimers()
    {
        long elapsed = System.currentTimeMillis() - lastTickTime;
        if(elapsed < 100L)
            return;
        lastTickTime = System.currentTimeMillis();
        if(GameCanvas.isPaused)
            return;
        if(message != null && --messageTimer <= 0)
        {
            message = null;
            messageTimer = 0;
        }
        // The spinner stops on frame 3, which render state 17 waits for.
        if(state == 17 && ++animFrame > 3)
            animFrame = 3;
        // rotateTicks is compared before it is raised, so the rotating window closes on the
        // seventh pass, after about 700 ms.
        if(rotating && rotateTicks++ >= 6)
            rotating = false;
        // An unanswered charge releases on the third pass with the target (120, 130) when facing
        // left or (120, 50) otherwise, after >> 12.
        if(charging && chargeTicks++ >= 2)
        {
            Game.players[currentUnit].activeUnit.flags &= ~2;
            Game.players[currentUnit].activeUnit.setAction(2);
            if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
                Game.players[currentUnit].activeUnit.setTarget(491520, 0x82000);
            else
                Game.players[currentUnit].activeUnit.setTarget(491520, 204800);
            charging = false;
        }
        if(++clockTicks >= 10)
        {
            clockTicks = 0;
            // The turn time only runs in the listed states. At 0, timeUp makes drawOverlay force
            // state 15, and the placement types refresh the alive mask.
            switch(state)
            {
            case 2:
            case 5:
            case 8:
            case 9:
            case 14:
                if(--timeLeft <= 0)
                {
                    timeLeft = 0;
                    timeUp = true;
                    switch(Game.players[currentUnit].selectedType)
                    {
                    case 2:
                    case 9:
                    case 11:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 34:
                    case 43:
                    case 45:
                        Game.players[currentUnit].refreshAlive();
                        break;
                    }
                }
                // The match clock only runs down in plain matches. Other modes reset it to the
                // full limit every second, so the sudden-death branch of render state 15 never
                // starts there.
                turnSeconds = !Game.partyMode && !Game.campaignMode && !Game.missionMode && !Game.challengeMode ? turnSeconds - 1 : turnLimitFor();
                break;
            }
        }
        // Type 45 cancels the settle delay on every pass.
        switch(Game.players[currentUnit].selectedType)
        {
        case 45:
            idleFrames = 0;
            paused = false;
            break;
        }
        // The delay lasts 30 passes. On the tenth pass a crate may appear, if every object has
        // stopped and type 26 isn't selected.
        if(paused)
        {
            if(++idleFrames >= 30)
            {
                idleFrames = 0;
                paused = false;
            }
            if(idleFrames == 10 && objectManager.allFinished() && Game.players[currentUnit].selectedType != 26)
                spawnRandomItem();
        }
    }

    /**
     * May drop a crate at a random open spot, only in plain matches and outside the demo. It makes
     * up to 100 tries for a spot, chooses the contents, adds the crate and a kind 9 actor, and
     * moves the camera to the crate.
     */
    private void spawnRandomItem()
    {
        if(Game.challengeMode || Game.missionMode || Game.partyMode)
            return;
        if(GameCanvas.gameSelect.equals("demo"))
            return;
        // Goes on only when randomRange(0, 1) returns 0.
        if(game.randomRange(0, 1) != 0)
            return;
        boolean valid = false;
        int x = 0;
        int y = 0;
        int outerCount = 0;
        while(!valid && outerCount < 100) 
        {
            outerCount++;
            x = game.randomRange(80, 688);
            y = game.randomRange(20, 364);
            // Coordinates are made even because the block map has half the pixel resolution: row y
            // / 2, 32-bit word (x / 2) / 32, and bit (x / 2) mod 32. So x 101 becomes 102, which
            // is word 1, bit 19.
            if(x % 2 == 1)
                x++;
            if(y % 2 == 1)
                y++;
            int ty = y >> 1;
            int cy = y - 20 >> 1;
            int tryTilex = (x >> 1) / 32;
            int tryTileBase = (x >> 1) - 32 * tryTilex;
            // Both the spot and the cell 20 px above it must be open, and the spot must lie more
            // than 4 px above the water line.
            if(CollisionMap.onMap(tryTilex, ty, tryTileBase) && (CollisionMap.blockMap[ty][tryTilex] & 1 << tryTileBase) != 1 << tryTileBase && CollisionMap.onMap(tryTilex, cy, tryTileBase) && (CollisionMap.blockMap[cy][tryTilex] & 1 << tryTileBase) != 1 << tryTileBase && y < CollisionMap.waterLine - 4)
                valid = true;
        }
        if(!valid)
            return;
        // A choice below 2 makes a kind 7 crate from spawnTypesSmall, below 9 a kind 6 crate from
        // spawnTypes, and otherwise a kind 8 actor with no type.
        byte choice = (byte)game.randomRange(0, 9);
        Actor spawner;
        Actor t;
        if(choice < 2)
        {
            byte type;
            // No crate is made when the weighted pick fails.
            if((type = pickSpawnType(spawnTypesSmall)) < 0)
                return;
            spawner = new Actor(canvas, game, 7, x, y - 20, 0, type);
            t = new Actor(canvas, game, 9, x, y - 20 + 8, 0, (byte)0);
            if(Game.soundEnabled)
                game.soundManager.play(19);
        } else
        if(choice < 9)
        {
            byte type;
            if((type = pickSpawnType(spawnTypes)) < 0)
                return;
            // Types 28..34 are allowed only with Game.mapOption, matching the zeroed counts in
            // drawSpellGrid.
            if(!Game.mapOption && (type == 28 || type == 29 || type == 30 || type == 31 || type == 32 || type == 33 || type == 34))
                return;
            spawner = new Actor(canvas, game, 6, x, y - 20, 0, type);
            t = new Actor(canvas, game, 9, x, y - 20 + 6, 0, (byte)0);
            if(Game.soundEnabled)
                game.soundManager.play(19);
        } else
        {
            spawner = new Actor(canvas, game, 8, x, y - 20, 0, (byte)0);
            t = new Actor(canvas, game, 9, x, y - 20 + 8, 0, (byte)0);
            if(Game.soundEnabled)
                game.soundManager.play(19);
        }
        objectManager.add(spawner);
        objectManager.add(t);
        activeObject = spawner;
    }

    /**
     * Weighted pick. Each type's weight times unit = 1000 / total marks a bucket, and the pick
     * lands in the first bucket it lies strictly inside. Weights 2 and 3 give unit 200 and the
     * buckets (0, 400) and (400, 1000): 250 picks the first type, while 400 or 1000 match none and
     * return -1. A zero total returns -1, and totals above 1000 make unit 0, so every pick returns
     * -1.
     */
    private byte pickSpawnType(byte pool[])
    {
        int total = 0;
        for(int i = 0; i < pool.length; i++)
            total += Game.itemSettings[Game.typeIndex((int)pool[i])][2];

        if(total == 0)
            return -1;
        int unit = 1000 / total;
        int running = 0;
        byte result = -1;
        int pick = game.randomRange(0, 1000);
        for(int i = 0; i < pool.length; i++)
            if(pick <= running || pick >= running + Game.itemSettings[Game.typeIndex((int)pool[i])][2] * unit)
            {
                running += Game.itemSettings[Game.typeIndex((int)pool[i])][2] * unit;
            } else
            {
                result = pool[i];
                break;
            }

        return result;
    }

    /**
     * Turn change in party mode, where player 0 plays every turn. It resets the turn flags and
     * stops a walking unit, then applies the same success and failure rules as the party branch of
     * checkTurnEnd. If the run goes on, the turn waits in state 16 for input.
     */
    private void resetToFirstUnit()
    {
        currentUnit = 0;
        actionCount = 0;
        timeUp = false;
        freeCamera = false;
        scanning = false;
        Game.players[currentUnit].fresh = false;
        Game.players[currentUnit].refreshAlive();
        Game.players[currentUnit].prepareTurn();
        // A unit still walking (action 1) is stopped and its horizontal force cleared before the
        // next turn.
        if(Game.players[currentUnit].activeUnit.action == 1)
        {
            Game.players[currentUnit].activeUnit.setAction(0);
            Game.players[currentUnit].activeUnit.body.force.x = 0;
        }
        if(Game.pendingSelect == 1)
            Game.playerTimes[Game.currentPlayer] = timeLeft;
        if(Game.targetsDown < 5 && Game.playerTimes[Game.currentPlayer] != -1)
        {
            Game.playerTimes[Game.currentPlayer] = -2;
            state = 10;
            nextAction = 3;
            return;
        }
        if((Game.players[currentUnit].activeUnit.flags & 0x800) != 2048 && (Game.players[currentUnit].activeUnit.flags & 0x1000) != 4096 && (Game.players[currentUnit].activeUnit.flags & 8) != 8 && Game.players[currentUnit].activeUnit.health >= 100)
        {
            if(timeLeft <= 0)
            {
                Game.playerTimes[Game.currentPlayer] = -2;
                state = 10;
                nextAction = 3;
                return;
            }
            if(Game.playerTimes[Game.currentPlayer] != -1)
            {
                state = 10;
                nextAction = 2;
                return;
            } else
            {
                waitingForTarget = true;
                state = 16;
                return;
            }
        } else
        {
            Game.playerTimes[Game.currentPlayer] = -2;
            state = 10;
            nextAction = 3;
            return;
        }
    }

    /**
     * Ends the current player's turn and starts the next one. It clears per-turn flags, counts the
     * turn, rolls new wind, resets the turn timers and removes dead units. It then picks the next
     * eligible player, or ends the battle through state 10 when one or no player has living units
     * or nobody else can play.
     */
    private void advanceToNextUnit()
    {
        int countUnits = 0;
        boolean foundLiving = false;
        int nextUnit = currentUnit;
        boolean buffered = false;
        Game.floodUsed = false;
        Game.lockedTurn = false;
        game.collisionMap.raiseWaterIfDue();
        Game.players[currentUnit].movedThisTurn = false;
        Game.jetPackUsed = false;
        Game.elapsedTurns++;
        Game.players[currentUnit].refreshAlive();
        // Wind of up to 280 px either way, from randomRange and a coin flip. Challenge level 6 has
        // a fixed 280 to the right (0x118000 >> 12) and level 5 has none.
        if(Game.challengeMode)
        {
            if(Game.challengeLevel == 6)
                ObjectManager.wind.x = 0x118000;
            else
            if(Game.challengeLevel == 5)
            {
                ObjectManager.wind.x = 0;
            } else
            {
                ObjectManager.wind.x = game.randomRange(0, 280) << 12;
                if(game.randomRange(0, 1) == 0)
                    ObjectManager.wind.x = -ObjectManager.wind.x;
            }
        } else
        {
            ObjectManager.wind.x = game.randomRange(0, 280) << 12;
            if(game.randomRange(0, 1) == 0)
                ObjectManager.wind.x = -ObjectManager.wind.x;
        }
        actionCount = 0;
        timeLeft = timeLimitFor();
        timeUp = false;
        if(Game.players[currentUnit].activeUnit.action == 1)
        {
            Game.players[currentUnit].activeUnit.setAction(0);
            Game.players[currentUnit].activeUnit.body.force.x = 0;
        }
        freeCamera = false;
        scanning = false;
        // The same casualty sweep as checkTurnEnd, without the early exit.
        for(int p = 0; p < Game.playerCount; p++)
        {
            int deadThisTurn = 0;
            for(int u = 0; u < Game.players[p].units.size(); u++)
            {
                Actor a = (Actor)Game.players[p].units.elementAt(u);
                if(((a.flags & 0x800) == 2048 || (a.flags & 8) == 8 || a.health <= 0) && (a.flags & 0x1000) != 4096)
                {
                    a.flags |= 0x1000;
                    Game.players[p].removeUnit(u);
                    deadThisTurn++;
                }
            }

            Game.players[p].reserveCount -= deadThisTurn;
        }

        for(int p = 0; p < Game.playerCount; p++)
            Game.players[p].ready = Game.players[p].computeReady();

        for(int p = 0; p < Game.playerCount; p++)
        {
            for(int u = 0; u < Game.players[p].units.size(); u++)
                if((Game.players[p].aliveMask & 1 << u) == 1 << u)
                {
                    countUnits++;
                    break;
                }

        }

        // Campaign and mission stop with nextAction 3 once player 0 has no reserves.
        if(!Game.campaignMode && !Game.missionMode || Game.players[0].reserveCount >= 1)
        {
            if(countUnits == 1)
            {
                state = 10;
                nextAction = 2;
                return;
            }
            if(countUnits == 0)
            {
                state = 10;
                nextAction = 1;
                return;
            }
            // Round robin from the current player. A player is skipped when fresh and not ready,
            // out of reserves, or on the current player's side, which also rules out the current
            // player. fresh marks who has played this cycle, and the marks clear when everyone is
            // fresh. Coming back to the current player clears them too; a second return ends the
            // battle with nextAction 2.
            while(!foundLiving) 
            {
                nextUnit++;
                if(nextUnit == Game.playerCount)
                    nextUnit = 0;
                int freshCount = 0;
                for(int p = 0; p < Game.playerCount; p++)
                    if(Game.players[p].fresh)
                        freshCount++;

                if(freshCount == Game.playerCount)
                {
                    for(int p = 0; p < Game.playerCount; p++)
                        Game.players[p].fresh = false;

                }
                if(nextUnit == currentUnit)
                {
                    if(buffered)
                    {
                        state = 10;
                        nextAction = 2;
                        return;
                    }
                    buffered = true;
                    for(int p = 0; p < Game.playerCount; p++)
                        Game.players[p].fresh = false;

                }
                if(Game.players[nextUnit].fresh && !Game.players[nextUnit].ready || Game.players[nextUnit].reserveCount <= 0 || Game.players[nextUnit].side == Game.players[currentUnit].side)
                    continue;
                currentUnit = nextUnit;
                Game.players[currentUnit].fresh = true;
                Game.players[currentUnit].prepareTurn();
                if(Game.players[currentUnit].computerControlled)
                {
                    startAnimation();
                } else
                {
                    waitingForTarget = true;
                    state = 16;
                }
                foundLiving = true;
            }
            for(int p = 0; p < Game.playerCount; p++)
                Game.players[p].endTurnReset();

            return;
        }
        state = 10;
        nextAction = 3;
    }

    /**
     * Shows Game.iconImage 40 px (163840 >> 12) from the unit along the world aim angle. It
     * appears only for aimed types and only while the unit stands still with action 0.
     */
    private void drawTargetIcon(Graphics g)
    {
        if(Game.players[currentUnit].activeUnit.action != 0)
            return;
        switch(Game.players[currentUnit].selectedType)
        {
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 24:
        case 26:
            g.drawImage(Game.iconImage, Game.players[currentUnit].activeUnit.drawX + 4 + (FixedPoint.mul(163840, FixedPoint.cos(FixedPoint.mul((getAngle() << 12) / 360 * 2, FixedPoint.PI))) >> 12), Game.players[currentUnit].activeUnit.drawY + 4 + (FixedPoint.mul(163840, -FixedPoint.sin(FixedPoint.mul((getAngle() << 12) / 360 * 2, FixedPoint.PI))) >> 12), Graphics.TOP | Graphics.LEFT);
            return;

        default:
            return;
        }
    }

    /**
     * Moves an actor distance px along the world aim angle. y is negated because screen y grows
     * downward, so at 90 degrees dx is 0 and dy is -distance.
     */
    private void offsetByAngle(Actor a, int distance)
    {
        int angleFixed = FixedPoint.mul((getAngle() << 12) / 360 * 2, FixedPoint.PI);
        int distFixed = distance << 12;
        int dx = FixedPoint.mul(distFixed, FixedPoint.cos(angleFixed));
        int dy = FixedPoint.mul(distFixed, -FixedPoint.sin(angleFixed));
        a.body.position.x += dx;
        a.body.position.y += dy;
    }

    /**
     * Turns the relative angle into a world angle in 0..359, counted counterclockwise from the
     * right. Negative angles wrap around, and facing left (flag 1) mirrors the result about the
     * vertical: 30 becomes 150, and -30 (330) becomes 210.
     */
    private int getAngle()
    {
        int ang = angle < 0 ? 360 + angle : angle;
        if((Game.players[currentUnit].activeUnit.flags & 1) == 1)
            ang = ang < 180 ? 180 - ang : 180 + (360 - ang);
        return ang;
    }

    /**
     * Turns a world angle back into -90..90 relative to the facing, undoing getAngle for the
     * matching facing. 150 gives 30, 210 gives -30, 300 gives -60 and 45 stays 45. Values of 360
     * or more become 0, and negative ones give 0.
     */
    private static int normalizeAngle(int angle)
    {
        int value = 0;
        if(angle >= 360)
            angle = 0;
        if(angle >= 0 && angle <= 90)
            value = angle;
        if(angle > 90 && angle <= 180)
            value = FixedPoint.abs(angle - 180);
        if(angle > 180 && angle <= 270)
            value = -(angle - 180);
        if(angle > 270 && angle <= 359)
            value = angle - 360;
        return value;
    }

    /**
     * Fires a projectile of the given kind from 12 px above the unit. While key 5 is held, each
     * call adds 10 power, and the shot leaves by itself at 400. Releasing earlier fires at the
     * power reached, so 20 held calls fire at 200. Kind 29 starts at 400 and leaves at once.
     * Either way, state 7 and one more action follow.
     */
    private void spawnProjectile(int kind)
    {
        if(kind == 29)
            power = 400;
        Actor a;
        if(lastKeyAction != 5)
        {
            if(Game.soundEnabled)
            {
                game.soundManager.stopAll();
                if(kind != 13 && kind != 20 && kind != 29)
                    game.soundManager.updateAndPlay(14);
                else
                    game.soundManager.updateAndPlay(1);
            }
            activeObject = a = game.spawn(canvas, kind, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
            // Kinds 13, 20 and 29 start 15 px along the aim for an early release, and 40 px for a
            // full charge. Other kinds start at the unit.
            if(kind == 13 || kind == 20 || kind == 29)
                offsetByAngle(a, 15);
        } else
        {
            power += 10;
            // The charge sound starts once per shot through fxPlayed, and never for kind 29.
            if(kind != 29 && Game.soundEnabled && fxPlayed == 0)
            {
                fxPlayed = 1;
                game.soundManager.updateAndPlay(0);
            }
            if(power < 400)
                return;
            if(Game.soundEnabled)
            {
                game.soundManager.stopAll();
                if(kind != 13 && kind != 20 && kind != 29)
                    game.soundManager.updateAndPlay(14);
                else
                    game.soundManager.updateAndPlay(1);
            }
            power = 400;
            activeObject = a = game.spawn(canvas, kind, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
            if(kind == 13 || kind == 20 || kind == 29)
                offsetByAngle(a, 40);
        }
        a.setTarget(power << 12, getAngle() << 12);
        objectManager.add(a);
        state = 7;
        actionCount++;
    }

    /**
     * Plays damage popups one unit at a time, and returns true only when no living unit with a
     * sprite has pendingDamage left. Each call handles the first such unit found. The first call
     * starts the 2 s timer, updates the side's bar and picks the damaged frame. Later calls draw
     * the number at a y that Game.lerp moves from drawY - 13 to drawY - 60, and the call after 2 s
     * applies the damage.
     */
    private boolean showPendingDamage(Graphics g)
    {
        for(int p = 0; p < Game.playerCount; p++)
            for(int u = 0; u < Game.players[p].units.size(); u++)
            {
                if((Game.players[p].aliveMask & 1 << u) != 1 << u)
                    continue;
                Actor a = (Actor)Game.players[p].units.elementAt(u);
                if(a.sprite == null || a.pendingDamage == 0)
                    continue;
                activeObject = a;
                freeCamera = false;
                if(hitStartTime == 0L)
                {
                    hitStartTime = System.currentTimeMillis();
                    updateBarValue(a, p);
                    // Health is changed only long enough for updateFrame and then set back. With
                    // health 30 and pendingDamage -50, health is clamped to 0 for the frame and
                    // left at 50, and the final step brings it to 0.
                    a.health += a.pendingDamage;
                    if(a.health < 0)
                        a.health = 0;
                    a.updateFrame();
                    a.health -= a.pendingDamage;
                } else
                if(System.currentTimeMillis() - hitStartTime <= 2000L)
                {
                    int wid = Game.smallFont.measureText((new StringBuffer()).append("").append(a.pendingDamage).toString());
                    int nextY = Game.lerp(System.currentTimeMillis(), hitStartTime, 2000, a.drawY - 13, a.drawY - 60);
                    if(a.pendingDamage > 0)
                        game.drawText(g, (a.drawX + (a.sprite.cellWidth >> 1)) - (wid >> 1) - 4, nextY, (new StringBuffer()).append("").append(a.pendingDamage).toString(), 0xffffff, false);
                    else
                        game.drawText(g, (a.drawX + (a.sprite.cellWidth >> 1)) - (wid >> 1) - 4, nextY, (new StringBuffer()).append("").append(a.pendingDamage).toString(), 0xffffff, false);
                } else
                {
                    a.health += a.pendingDamage;
                    // A unit left at 0 health or less takes action 4.
                    if(a.health <= 0)
                        a.setAction(4);
                    a.pendingDamage = 0;
                    hitStartTime = 0L;
                }
                return false;
            }

        return true;
    }

    /**
     * Moves the unit's side total by the damage, and a lethal hit takes off only the remaining
     * health. With a side at 300, health 40 and pendingDamage -60, the total drops to 260;
     * pendingDamage -10 makes it 290.
     */
    public final void updateBarValue(Actor a, int playerIdx)
    {
        for(int i = 0; i < barValues.length; i++)
            if(barValues[i][1] == Game.players[playerIdx].side)
                if(a.health + a.pendingDamage <= 0)
                    barValues[i][0] -= a.health;
                else
                    barValues[i][0] += a.pendingDamage;

    }

    /**
     * Places amount actors of the given kind on open ground, with up to 100 random tries each; an
     * actor with no spot found is skipped. A spot needs an open cell with solid ground right below
     * it and open cells above it up to depth (4, or 32 for kind 21), and objectManager.isClear
     * must accept it. It uses the same half-resolution block map as spawnRandomItem.
     */
    private void spawnObjects(int amount, int kind)
    {
        for(int i = 0; i < amount; i++)
        {
            boolean valid = false;
            int outerCount = 0;
            while(!valid && outerCount < 100) 
            {
                outerCount++;
                int x = game.randomRange(20, 748);
                int y = game.randomRange(20, 364);
                if(x % 2 == 1)
                    x++;
                if(y % 2 == 1)
                    y++;
                int ty = y >> 1;
                int tryTilex = (x >> 1) / 32;
                int tryTileBase = (x >> 1) - 32 * tryTilex;
                if(!CollisionMap.onMap(tryTilex, ty, tryTileBase) || (CollisionMap.blockMap[ty][tryTilex] & 1 << tryTileBase) == 1 << tryTileBase || (CollisionMap.blockMap[ty + 1][tryTilex] & 1 << tryTileBase) != 1 << tryTileBase)
                    continue;
                int depth = 4;
                if(kind == 21)
                    depth = 32;
                boolean checkUp = true;
                for(int j = 1; j < depth; j++)
                    if(ty - j < 0 || (CollisionMap.blockMap[ty - j][tryTilex] & 1 << tryTileBase) == 1 << tryTileBase)
                        checkUp = false;

                if(checkUp && objectManager.isClear(x, y, kind))
                {
                    Actor a = new Actor(canvas, game, kind, x, y, 0, (byte)0);
                    objectManager.add(a);
                    valid = true;
                }
            }
        }

    }

    /**
     * Evens out health. The average of the players' load-time totals is shared among each player's
     * reserveCount, and each living unit gets pendingDamage that brings it to that share. Totals
     * 400 and 200 over 2 players give 300; with 3 reserves each unit aims for 100, so a unit at
     * 140 gets -40. A share of 0 or less becomes 10, and players without reserves are only reset.
     */
    private void balanceUnits()
    {
        int totalHealth = 0;
        for(int p = 0; p < Game.playerCount; p++)
            totalHealth += Game.players[p].teamTotal;

        int targetPower = totalHealth / Game.playerCount;
        for(int p = 0; p < Game.playerCount; p++)
        {
            if(Game.players[p].reserveCount == 0)
            {
                Game.players[p].endTurnReset();
                continue;
            }
            int share = targetPower / Game.players[p].reserveCount;
            for(int u = 0; u < Game.players[p].units.size(); u++)
            {
                if((Game.players[p].aliveMask & 1 << u) == 1 << u)
                {
                    Actor a = (Actor)Game.players[p].units.elementAt(u);
                    if(share <= 0)
                        share = 10;
                    a.pendingDamage = share - a.health;
                }
            }

            Game.players[p].endTurnReset();
        }

    }

    /**
     * Starts an AI turn. The spinner plays in state 17, and Game.soundEnabled stays off until
     * restoreSound; Game.soundWasOn remembers whether it was on. Challenge mode forces
     * selectedType 47.
     */
    private void startAnimation()
    {
        if(Game.challengeMode)
            Game.players[currentUnit].selectedType = 47;
        Game.soundWasOn = false;
        if(Game.soundEnabled)
        {
            Game.soundWasOn = true;
            Game.soundEnabled = false;
        }
        state = 17;
        animFrame = 0;
    }

    private void finishAnimation()
    {
        state = 18;
    }

    /**
     * Turns sound back on only if startAnimation switched it off, so repeated calls are
     * harmless.
     */
    private void restoreSound()
    {
        if(!Game.soundWasOn || GameCanvas.isPaused)
            return;
        Game.soundEnabled = true;
    }

    /**
     * Runs once the thinking spinner finishes. With a target: autoPlay just ends the turn, and a
     * chooseBestMove success goes to state 29. Otherwise the unit may walk once per turn toward a
     * spot simulateHit predicts (states 20 and 21), with facing flipped on every call and the other
     * way tried when the first is blocked. Without a target the turn ends.
     */
    private void resolveAttack()
    {
        if(findTarget())
        {
            // In challenge mode the AI ends its turn once a target is found.
            if(Game.challengeMode)
            {
                state = 15;
                restoreSound();
                return;
            }
            if(chooseBestMove())
            {
                state = 29;
                restoreSound();
            } else
            if(!Game.players[currentUnit].movedThisTurn)
            {
                Game.players[currentUnit].movedThisTurn = true;
                Actor a = (Actor)Game.players[currentUnit].units.elementAt(Game.players[currentUnit].activeIndex);
                int dir = 0;
                if(Game.players[currentUnit].targetUnit.body.position.x >> 12 < a.body.position.x >> 12)
                {
                    if(Game.players[currentUnit].facing != 1)
                    {
                        dir = 1;
                        Game.players[currentUnit].facing = 1;
                    } else
                    {
                        dir = 0;
                        Game.players[currentUnit].facing = 0;
                    }
                } else
                if(Game.players[currentUnit].facing == 0)
                {
                    dir = 1;
                    Game.players[currentUnit].facing = 1;
                } else
                {
                    dir = 0;
                    Game.players[currentUnit].facing = 0;
                }
                // Tries the chosen direction first and then the other one. State 20 walks left and
                // state 21 walks right; state 15 ends the turn when neither walk changes the x.
                if(simulateHit(a, (byte)dir) == 1)
                {
                    if(dir == 1)
                        state = 20;
                    else
                        state = 21;
                } else
                if(simulateHit(a, (byte)(dir ^= 1)) == 1)
                {
                    if(dir == 1)
                        state = 20;
                    else
                        state = 21;
                } else
                {
                    state = 15;
                }
                restoreSound();
            } else
            {
                state = 15;
                restoreSound();
            }
        } else
        {
            state = 15;
        }
        restoreSound();
    }

    /**
     * Finds the nearest enemy unit that hasn't been removed: on another side, and in missions only
     * among human players. It must be within 1000 px and is stored in targetUnit and
     * bestDistance. Returns false if nothing is closer than 1000.
     */
    private boolean findTarget()
    {
        Game.players[currentUnit].bestDistance = 1000;
        boolean achieved = false;
        Actor a = (Actor)Game.players[currentUnit].units.elementAt(Game.players[currentUnit].activeIndex);
        for(int p = 0; p < Game.playerCount; p++)
        {
            if(Game.players[p].side != Game.players[currentUnit].side && (Game.missionMode && !Game.players[p].computerControlled || !Game.missionMode))
                for(int u = 0; u < Game.players[p].units.size(); u++)
                {
                    Actor targetActor = (Actor)Game.players[p].units.elementAt(u);
                    if((targetActor.flags & 0x1000) == 4096)
                        continue;
                    int distVal = IntPair.distance(a.body.position, targetActor.body.position);
                    distVal >>= 12;
                    distVal = FixedPoint.abs(distVal);
                    if(distVal < Game.players[currentUnit].bestDistance)
                    {
                        Game.players[currentUnit].bestDistance = distVal;
                        achieved = true;
                        Game.players[currentUnit].targetUnit = targetActor;
                    }
                }
        }

        return achieved;
    }

    /**
     * Predicts a walk in the given direction, where 1 means left (flag 1). It turns both the real
     * unit and a throwaway walker, walks the copy with simulatePath and keeps the end x in
     * predictedX. The real unit keeps the tested facing. Returns 1 when the walk ends on a
     * different pixel column.
     */
    private byte simulateHit(Actor a, byte facing)
    {
        Actor sim = new Actor(canvas, game, game.unitKinds[0], 0, a.body.position.x >> 12, a.body.position.y >> 12, 100 + 50 * Game.energyIndex, (byte)0);
        sim.team = a.team;
        if(facing == 1)
        {
            a.flags |= 1;
            sim.flags |= 1;
        } else
        {
            a.flags &= ~1;
            sim.flags &= ~1;
        }
        sim.setAction(1);
        Game.players[currentUnit].predictedX = simulatePath(sim, frameStep);
        if(Game.players[currentUnit].predictedX >> 12 != a.body.position.x >> 12)
            return 1;
        else
            return 0;
    }

    // Walks the unit forward until it stops; returns the x it ends on.
    private int simulatePath(Actor a, int frameTime)
    {
        // Walking speed is ±0x1e000 (30 << 12), with the sign taken from flag 1. Each outer pass
        // is split into dt / Game.maxSubStep + 1 sub-steps, so there is always at least one. The walk
        // stops and restores the last position in four cases: flag 0x80, flag 0x400000, falling
        // faster than 80, or 20 sub-steps without any x change.
        int step = frameTime;
        int prevX = a.body.position.x;
        int count = 0;
        while((a.flags & 0x800) != 2048) 
        {
            int dt = step;
            if((a.flags & 1) == 1)
                a.body.force.x = -0x1e000;
            else
                a.body.force.x = 0x1e000;
            // Flag 8, set by a stop case below, becomes 0x800 on the next pass, and the position
            // reached is returned.
            if((a.flags & 8) == 8)
            {
                a.flags |= 0x800;
                return a.body.position.x;
            }
            if((a.flags & 0x80) != 128)
            {
                int iter;
                // The sub-step count is dt / maxSubStep rounded down, plus 1. Three times
                // maxSubStep gives 4 sub-steps, each a quarter of dt.
                if((iter = (FixedPoint.div(dt, Game.maxSubStep) >> 12) + 1) != 0)
                    dt = FixedPoint.div(dt, iter << 12);
                for(int i = 0; i < iter; i++)
                {
                    a.body.stop();
                    if((a.flags & 0x40) != 64)
                        a.body.accelerate(ObjectManager.gravity);
                    if(a.body.position.x == prevX)
                        count++;
                    prevX = a.body.position.x;
                    int prevY = a.body.position.y;
                    a.body.update(a, dt);
                    if((a.flags & 0x80) == 128)
                    {
                        a.body.position.x = prevX;
                        a.body.position.y = prevY;
                        a.flags |= 8;
                        break;
                    }
                    if(a.body.force.y >> 12 > 80)
                    {
                        a.body.position.x = prevX;
                        a.body.position.y = prevY;
                        a.flags |= 8;
                        break;
                    }
                    if(a.body.position.x >> 12 == prevX >> 12 && a.body.position.y >> 12 == prevY >> 12 && (a.flags & 0x400000) == 0x400000)
                    {
                        a.body.position.x = prevX;
                        a.body.position.y = prevY;
                        a.flags |= 8;
                        break;
                    }
                    if((a.flags & 0x400000) == 0x400000)
                    {
                        a.body.position.x = prevX;
                        a.body.position.y = prevY;
                        a.flags |= 8;
                        break;
                    }
                    if(count >= 20)
                    {
                        a.body.position.x = prevX;
                        a.body.position.y = prevY;
                        a.flags |= 8;
                        break;
                    }
                }

            }
        }
        return 0;
    }

    /**
     * Picks the AI's weapon, aim and fuse into aimAngle, aimPower, aimFuse and selectedType, and
     * returns true if it found one. For an action other than the second, it tries each stocked and
     * unlocked type among 7, 14, 21, 26 and 39 by simulating shots. A candidate replaces the best
     * only if its score is at least as high and it lands closer than any earlier one.
     */
    private boolean chooseBestMove()
    {
        boolean found = false;
        int bestScore = -1;
        int score = 0;
        int bestDist = 1000;
        Actor a = (Actor)Game.players[currentUnit].units.elementAt(Game.players[currentUnit].activeIndex);
        int shotPower = 0;
        int shotAngle = 0;
        if(actionCount != 1)
        {
            for(byte type = 0; type < 49; type++)
            {
                // A count of exactly 0 means none, while negative counts still qualify. Types
                // locked by the round count are skipped as well.
                if(Game.players[currentUnit].counts[type] >= 0 && Game.players[currentUnit].counts[type] <= 0 || Game.elapsedTurns / Game.playerCount < Game.itemSettings[Game.typeIndex((int)type)][1])
                    continue;
                switch(type)
                {
                // Type 7, score 25, is skipped within 40 px of the target. Facing the target, it
                // tries 32 angles 5 degrees apart, rising from 0 (or falling from 180 when facing
                // left), at powers 400 down to 50 in steps of 50, each simulated from 12 px above
                // the unit. A landing under 100 px from the target and over 100 px from the
                // shooter counts, and one within 32 px ends the search.
                case 7:
                {
                    score = 25;
                    if(bestScore > 25 || Game.players[currentUnit].bestDistance <= 40)
                        break;
                    if(a.body.position.x <= Game.players[currentUnit].targetUnit.body.position.x)
                    {
                        a.flags &= ~1;
                        shotAngle = -5;
                    } else
                    {
                        a.flags |= 1;
                        shotAngle = 185;
                    }
                    Actor sim = new Actor(canvas, game, 13, a.body.position.x >> 12, (a.body.position.y >> 12) - 12, 0, (byte)0);
                    for(int j = 0; j < 32; j++)
                    {
                        if((a.flags & 1) == 1)
                            shotAngle -= 5;
                        else
                            shotAngle += 5;
                        for(shotPower = 400; shotPower > 0; shotPower -= 50)
                        {
                            sim.setTarget(shotPower << 12, shotAngle << 12);
                            sim.body.position.x = a.body.position.x;
                            sim.body.position.y = a.body.position.y - 49152;
                            sim.flags &= ~4;
                            sim.flags &= ~8;
                            sim.flags &= ~0x80;
                            sim.flags &= ~0x800;
                            simulateMotion(sim, frameStep);
                            int dist = FixedPoint.abs(IntPair.distance(sim.body.position, Game.players[currentUnit].targetUnit.body.position) >> 12);
                            if(dist < bestDist && dist < 100 && FixedPoint.abs(IntPair.distance(sim.body.position, a.body.position) >> 12) > 100 && 25 >= bestScore)
                            {
                                bestScore = 25;
                                bestDist = dist;
                                Game.players[currentUnit].aimAngle = shotAngle;
                                Game.players[currentUnit].aimPower = shotPower;
                                Game.players[currentUnit].aimFuse = 3000;
                                Game.players[currentUnit].selectedType = type;
                                found = true;
                                // The facing follows the chosen world angle: for angles above 90
                                // and up to 270 the unit faces left.
                                if(shotAngle > 90 && shotAngle <= 270)
                                    a.flags |= 1;
                                else
                                    a.flags &= ~1;
                                if(bestDist <= 32)
                                {
                                    shotPower = 350;
                                    j = 32;
                                    break;
                                }
                            }
                        }

                    }

                    break;
                }

                // Type 14, score 30: 16 angles and powers 400 down to 20 in steps of 20. A landing
                // must be within 40 px of the target and over 80 px from the shooter. The
                // simulated flight time becomes the fuse, kept within 100..10000 ms, and the type
                // comes from randomRange(14, 18), with 16 turned into 15.
                case 14:
                {
                    if(type == 14)
                        score = 30;
                    if(bestScore > score || Game.players[currentUnit].bestDistance <= 40)
                        break;
                    if(a.body.position.x <= Game.players[currentUnit].targetUnit.body.position.x)
                    {
                        a.flags &= ~1;
                        shotAngle = -5;
                    } else
                    {
                        a.flags |= 1;
                        shotAngle = 185;
                    }
                    Actor sim = new Actor(canvas, game, 14, a.body.position.x >> 12, (a.body.position.y >> 12) - 12, 0, (byte)0);
                    for(int j = 0; j < 16; j++)
                    {
                        if((a.flags & 1) == 1)
                            shotAngle -= 5;
                        else
                            shotAngle += 5;
                        for(shotPower = 400; shotPower > 0; shotPower -= 20)
                        {
                            sim.setTarget(shotPower << 12, shotAngle << 12);
                            sim.body.position.x = a.body.position.x;
                            sim.body.position.y = a.body.position.y - 49152;
                            sim.flags &= ~4;
                            sim.flags &= ~8;
                            sim.flags &= ~0x80;
                            sim.flags &= ~0x800;
                            int fuse = simulateMotion(sim, frameStep);
                            int dist = FixedPoint.abs(IntPair.distance(sim.body.position, Game.players[currentUnit].targetUnit.body.position) >> 12);
                            if(dist < bestDist && dist <= 40 && FixedPoint.abs(IntPair.distance(sim.body.position, a.body.position) >> 12) > 80 && score >= bestScore)
                            {
                                bestScore = score;
                                bestDist = dist;
                                Game.players[currentUnit].aimAngle = shotAngle;
                                Game.players[currentUnit].aimPower = shotPower;
                                Game.players[currentUnit].aimFuse = fuse;
                                if(Game.players[currentUnit].aimFuse < 100)
                                    Game.players[currentUnit].aimFuse = 100;
                                if(Game.players[currentUnit].aimFuse > 10000)
                                    Game.players[currentUnit].aimFuse = 10000;
                                Game.players[currentUnit].selectedType = (byte)game.randomRange(14, 18);
                                if(Game.players[currentUnit].selectedType == 16)
                                    Game.players[currentUnit].selectedType = 15;
                                found = true;
                                if(bestDist <= 32)
                                {
                                    shotPower = 350;
                                    j = 16;
                                    break;
                                }
                            }
                        }

                    }

                    break;
                }

                // Type 21, score 100, applies only within 20 px of the target, and it just turns
                // the unit to face the target.
                case 21:
                    score = 100;
                    if(bestScore > 100 || Game.players[currentUnit].bestDistance > 20)
                        break;
                    if(a.body.position.x <= Game.players[currentUnit].targetUnit.body.position.x)
                        a.flags &= ~1;
                    else
                        a.flags |= 1;
                    bestScore = 100;
                    Game.players[currentUnit].aimAngle = 0;
                    Game.players[currentUnit].aimPower = shotPower;
                    Game.players[currentUnit].aimFuse = 3000;
                    Game.players[currentUnit].selectedType = type;
                    found = true;
                    break;

                // Type 26, score 31: one shot at 200 power aimed 10 px below the target (40960 >>
                // 12). It is accepted if it lands more than 40 px from the shooter.
                case 26:
                {
                    scanning = true;
                    score = 31;
                    if(bestScore > 31)
                        break;
                    Actor sim = new Actor(canvas, game, 1, a.body.position.x >> 12, (a.body.position.y >> 12) - 12, 0, (byte)0);
                    IntPair aim = new IntPair(Game.players[currentUnit].targetUnit.body.position.x, Game.players[currentUnit].targetUnit.body.position.y + 40960);
                    shotAngle = sim.body.position.angleTo(aim) >> 12;
                    shotPower = 200;
                    sim.setTarget(200 << 12, shotAngle << 12);
                    simulateMotion(sim, frameStep);
                    int dist = FixedPoint.abs(IntPair.distance(sim.body.position, Game.players[currentUnit].targetUnit.body.position) >> 12);
                    if(dist < bestDist && FixedPoint.abs(IntPair.distance(sim.body.position, a.body.position) >> 12) > 40 && 31 >= bestScore)
                    {
                        bestScore = 31;
                        bestDist = dist;
                        Game.players[currentUnit].aimAngle = shotAngle;
                        Game.players[currentUnit].aimPower = 200;
                        Game.players[currentUnit].aimFuse = 0;
                        Game.players[currentUnit].selectedType = type;
                        found = true;
                        if(shotAngle > 90 && shotAngle <= 270)
                            a.flags |= 1;
                        else
                            a.flags &= ~1;
                    }
                    break;
                }

                // Type 39, score 34: a kind 19 actor dropped 12 px toward the target's side,
                // accepted if it comes to rest more than 80 px from the shooter. The type comes
                // from randomRange(38, 40).
                case 39:
                {
                    if(type == 39)
                        score = 34;
                    if(bestScore > score)
                        break;
                    Actor sim;
                    if(a.body.position.x <= Game.players[currentUnit].targetUnit.body.position.x)
                    {
                        a.flags &= ~1;
                        sim = new Actor(canvas, game, 19, (a.body.position.x >> 12) + 12, (a.body.position.y >> 12) - 12, 0, (byte)0);
                    } else
                    {
                        a.flags |= 1;
                        sim = new Actor(canvas, game, 19, (a.body.position.x >> 12) - 12, (a.body.position.y >> 12) - 12, 0, (byte)0);
                    }
                    simulateMotion(sim, frameStep);
                    int dist = FixedPoint.abs(IntPair.distance(sim.body.position, Game.players[currentUnit].targetUnit.body.position) >> 12);
                    if(dist < bestDist && FixedPoint.abs(IntPair.distance(sim.body.position, a.body.position) >> 12) > 80 && score >= bestScore)
                    {
                        bestScore = score;
                        bestDist = dist;
                        Game.players[currentUnit].aimAngle = shotAngle;
                        Game.players[currentUnit].aimPower = shotPower;
                        Game.players[currentUnit].aimFuse = 5000;
                        Game.players[currentUnit].selectedType = (byte)game.randomRange(38, 40);
                        found = true;
                    }
                    break;
                }

                default:
                    break;
                }
            }

            return found;
        }
        // Second action: type 26 aimed straight at the target. A landing 40 px or less from the
        // shooter leaves the previous choice but still returns true.
        scanning = true;
        Actor sim = new Actor(canvas, game, 1, a.body.position.x >> 12, (a.body.position.y >> 12) - 12, 0, (byte)0);
        IntPair aim = new IntPair(Game.players[currentUnit].targetUnit.body.position.x, Game.players[currentUnit].targetUnit.body.position.y + 40960);
        int fallbackAngle = sim.body.position.angleTo(aim) >> 12;
        sim.setTarget(200 << 12, fallbackAngle << 12);
        simulateMotion(sim, frameStep);
        if(FixedPoint.abs(IntPair.distance(sim.body.position, a.body.position) >> 12) > 40)
        {
            Game.players[currentUnit].aimAngle = fallbackAngle;
            Game.players[currentUnit].aimPower = 200;
            Game.players[currentUnit].aimFuse = 0;
            Game.players[currentUnit].selectedType = 26;
            found = true;
            if(fallbackAngle > 90 && fallbackAngle <= 270)
                a.flags |= 1;
            else
                a.flags &= ~1;
        } else
        {
            found = true;
        }
        return found;
    }

    private static int peekCharge()
    {
        return 0;
    }

    private void restartAnimation()
    {
        startAnimation();
    }

    /**
     * Steps of a computer turn after resolveAttack has chosen a state: walking in states 20 and
     * 21, angle sweeps in 26 and 27, aim setup in 29, firing in 30 and restarting the thinking in
     * 33.
     */
    public final void updateAi()
    {
        switch(state)
        {
        case 19:
            return;

        // Walks left until x is at most predictedX + 8 px (32768 >> 12), or until flag 0x400000
        // appears. The unit then stands exactly there and the turn ends.
        case 20:
            if((Game.players[currentUnit].activeUnit.flags & 0x400000) == 0x400000)
            {
                Game.players[currentUnit].activeUnit.setAction(0);
                Game.players[currentUnit].activeUnit.body.position.x = Game.players[currentUnit].predictedX + 32768;
                Game.players[currentUnit].activeUnit.body.force.x = 0;
                Game.players[currentUnit].activeUnit.body.force.y = 0;
                state = 15;
                return;
            }
            if(Game.players[currentUnit].activeUnit.body.position.x > Game.players[currentUnit].predictedX + 32768)
            {
                if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                {
                    Game.players[currentUnit].activeUnit.flags |= 1;
                    Game.players[currentUnit].activeUnit.setAction(1);
                }
                return;
            }
            Game.players[currentUnit].activeUnit.setAction(0);
            Game.players[currentUnit].activeUnit.body.position.x = Game.players[currentUnit].predictedX + 32768;
            Game.players[currentUnit].activeUnit.body.force.x = 0;
            Game.players[currentUnit].activeUnit.body.force.y = 0;
            state = 15;
            return;

        // Mirror of state 20: walks right to predictedX - 8 px.
        case 21:
            if((Game.players[currentUnit].activeUnit.flags & 0x400000) == 0x400000)
            {
                Game.players[currentUnit].activeUnit.setAction(0);
                Game.players[currentUnit].activeUnit.body.position.x = Game.players[currentUnit].predictedX - 32768;
                Game.players[currentUnit].activeUnit.body.force.x = 0;
                Game.players[currentUnit].activeUnit.body.force.y = 0;
                state = 15;
                return;
            }
            if(Game.players[currentUnit].activeUnit.body.position.x < Game.players[currentUnit].predictedX - 32768)
            {
                if((Game.players[currentUnit].activeUnit.flags & 2) == 2)
                {
                    Game.players[currentUnit].activeUnit.flags &= ~1;
                    Game.players[currentUnit].activeUnit.setAction(1);
                }
                return;
            }
            Game.players[currentUnit].activeUnit.setAction(0);
            Game.players[currentUnit].activeUnit.body.position.x = Game.players[currentUnit].predictedX - 32768;
            Game.players[currentUnit].activeUnit.body.force.x = 0;
            Game.players[currentUnit].activeUnit.body.force.y = 0;
            state = 15;
            return;

        case 22:
        case 23:
        case 24:
        case 25:
            return;

        case 26:
            angle += 3;
            switch(Game.players[currentUnit].selectedType)
            {
            case 4:
                if(angle > 90)
                    angle = 90;
                break;

            case 13:
                if(angle > 45)
                    angle = 45;
                break;

            case 24:
                break;

            case 44:
                angle = 0;
                break;

            default:
                if(angle > 90)
                    angle = 90;
                break;
            }
            break;

        case 27:
            angle -= 3;
            switch(Game.players[currentUnit].selectedType)
            {
            case 4:
                if(angle < 0)
                    angle = 0;
                break;

            case 13:
                if(angle < -45)
                    angle = -45;
                break;

            case 24:
                break;

            case 44:
                angle = 0;
                break;

            default:
                if(angle < -90)
                    angle = -90;
                break;
            }
            break;

        case 28:
            return;

        // The world aimAngle becomes a relative angle for drawing and for getAngle. The listed
        // types fire on the next call, and others stay in this state.
        case 29:
            angle = normalizeAngle(Game.players[currentUnit].aimAngle);
            switch(Game.players[currentUnit].selectedType)
            {
            case 2:
            case 7:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 26:
            case 38:
            case 39:
            case 40:
                state = 30;
                break;
            }
            stateElapsed = 0;
            return;

        // Fires the chosen type. Most spawn through launchSprite with the planned power, angle and
        // fuse. Type 21 uses finishCharge, 38..40 drop an actor 12 px toward the target's side,
        // and type 2 waits for action 13 and then settles in state 32. The others go to state 31.
        case 30:
        {
            Actor a;
            switch(Game.players[currentUnit].selectedType)
            {
            case 2:
                if(Game.players[currentUnit].activeUnit.action == 13)
                {
                    state = 32;
                    idleFrames = 0;
                    paused = true;
                    break;
                }
                return;

            case 7:
                launchSprite(13);
                return;

            case 14:
                launchSprite(14);
                return;

            case 15:
                launchSprite(16);
                return;

            case 17:
            case 19:
                launchSprite(18);
                return;

            case 18:
                launchSprite(15);
                return;

            case 21:
                finishCharge();
                return;

            case 26:
                launchSprite(1);
                return;

            case 38:
                if(Game.players[currentUnit].activeUnit.body.position.x <= Game.players[currentUnit].targetUnit.body.position.x)
                    a = game.spawn(canvas, 28, (Game.players[currentUnit].activeUnit.body.position.x >> 12) + 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                else
                    a = game.spawn(canvas, 28, (Game.players[currentUnit].activeUnit.body.position.x >> 12) - 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                objectManager.add(a);
                activeObject = objectManager.last();
                state = 31;
                break;

            case 39:
                if(Game.players[currentUnit].activeUnit.body.position.x <= Game.players[currentUnit].targetUnit.body.position.x)
                    a = game.spawn(canvas, 19, (Game.players[currentUnit].activeUnit.body.position.x >> 12) + 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                else
                    a = game.spawn(canvas, 19, (Game.players[currentUnit].activeUnit.body.position.x >> 12) - 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                objectManager.add(a);
                activeObject = objectManager.last();
                state = 31;
                break;

            case 40:
                if(Game.players[currentUnit].activeUnit.body.position.x <= Game.players[currentUnit].targetUnit.body.position.x)
                    a = game.spawn(canvas, 12, (Game.players[currentUnit].activeUnit.body.position.x >> 12) + 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                else
                    a = game.spawn(canvas, 12, (Game.players[currentUnit].activeUnit.body.position.x >> 12) - 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
                objectManager.add(a);
                activeObject = objectManager.last();
                state = 31;
                break;

            default:
                return;
            }
            actionCount++;
            return;
        }

        case 31:
        case 32:
            if(!hasPendingDamage() && !checkTurnEnd())
                switch(Game.players[currentUnit].selectedType)
                {
                case 7:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 26:
                case 38:
                case 39:
                case 40:
                    int gotIcon = peekCharge();
                    if(gotIcon == -1 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        activeObject = Game.players[currentUnit].activeUnit;
                        Game.players[currentUnit].activeUnit.flags |= 1;
                        Game.players[currentUnit].activeUnit.setAction(1);
                    }
                    if(gotIcon == 1 && (Game.players[currentUnit].activeUnit.flags & 2) == 2)
                    {
                        activeObject = Game.players[currentUnit].activeUnit;
                        Game.players[currentUnit].activeUnit.flags &= ~1;
                        Game.players[currentUnit].activeUnit.setAction(1);
                    }
                    return;
                }
            break;

        case 33:
            restartAnimation();
            break;

        default:
            break;
        }
    }

    // Runs the projectile forward; returns an estimated fuse time in ms.
    private int simulateMotion(Actor a, int frameTime)
    {
        int count = 0;
        if(a == null)
            return 3000;
        int step = frameTime;
        while((a.flags & 0x800) != 2048) 
        {
            int dt = step;
            if((a.flags & 8) == 8)
            {
                a.flags |= 0x800;
                // Flight time is step times the number of outer passes, cut to whole units before
                // being multiplied by 1000. A step of 0.5 (2048) over 7 passes is 3.5, which gives
                // 3000.
                return (FixedPoint.mul(step, count << 12) >> 12) * 1000;
            }
            if((a.flags & 0x80) != 128)
            {
                int iter;
                if((iter = (FixedPoint.div(dt, Game.maxSubStep) >> 12) + 1) != 0)
                    dt = FixedPoint.div(dt, iter << 12);
                for(int idx = 0; idx < iter; idx++)
                {
                    a.body.stop();
                    if((a.flags & 0x40) != 64)
                        a.body.accelerate(ObjectManager.gravity);
                    // Wind applies unless flag 0x20 is set, and flag 0x40000 adds a pull of four
                    // times the gap to targetX/targetY.
                    if((a.flags & 0x20) != 32)
                        a.body.accelerate(ObjectManager.wind);
                    if((a.flags & 0x40000) == 0x40000)
                    {
                        IntPair pull = new IntPair();
                        pull.x = (targetX << 12) - a.body.position.x << 2;
                        pull.y = (targetY << 12) - a.body.position.y << 2;
                        a.body.accelerate(pull);
                    }
                    // Only these kinds move here. Kinds 1, 12, 13 and 19 stop on flag 0x80 or 4,
                    // while 14 and 16 stop only on 0x80.
                    switch(a.type)
                    {
                    case 1:
                    case 12:
                    case 13:
                    case 19:
                        a.body.updateAlt(a, dt);
                        if((a.flags & 0x80) == 128 || (a.flags & 4) == 4)
                            a.flags |= 8;
                        break;

                    case 14:
                    case 16:
                        a.body.updateAlt(a, dt);
                        if((a.flags & 0x80) == 128)
                            a.flags |= 8;
                        break;

                    default:
                        break;
                    }
                }

                // After 200 outer passes the estimate gives up at 3000 ms, which is also the
                // result for kinds that never move.
                if(++count > 200)
                    return 3000;
            }
        }
        return 3000;
    }

    /**
     * AI type 21: the unit takes action 15 itself, and the move counts as an action, as tick state
     * 6 does for a player.
     */
    private void finishCharge()
    {
        Game.players[currentUnit].activeUnit.setAction(15);
        state = 31;
        actionCount++;
    }

    /**
     * Spawns the AI's projectile 12 px above the unit with aimPower, aimAngle and aimFuse.
     * aimAngle is already a world angle, so getAngle is not used.
     */
    private void launchSprite(int projectileSubtype)
    {
        Actor a;
        activeObject = a = game.spawn(canvas, projectileSubtype, Game.players[currentUnit].activeUnit.body.position.x >> 12, (Game.players[currentUnit].activeUnit.body.position.y >> 12) - 12, 0, (byte)0);
        a.setTarget(Game.players[currentUnit].aimPower << 12, Game.players[currentUnit].aimAngle << 12);
        a.fuse = Game.players[currentUnit].aimFuse;
        objectManager.add(a);
        state = 31;
        actionCount++;
    }
}
