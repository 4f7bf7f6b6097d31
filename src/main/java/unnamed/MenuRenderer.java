/*
 * Draws a five-item menu over a filled background, moves the selection on key presses, and plays a
 * timed confirmation sequence before handing control back. The constructor syncs the frame
 * position and label frame with Game.menuSelection and resets the animation state. handleInput
 * changes the selection or sets confirming. paint draws each frame, and once confirming is set it
 * drives the sequence from the time of the first confirmed paint: a 1200 ms wait, then particles
 * until 3200 ms, then applyMenuSelection and gameScreen.state = 0. All animation fields are
 * static, so every instance shares them, and constructing a renderer resets them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Этот класс моделирует элемент меню в игре
 */
public final class MenuRenderer {
    /** Объект класса, описывающего  игровую сцену  */
    private GameCanvas gameScreen;

    /** Объект класса, представляющего игру */
    private Game game;

    /**
     * координаты селектов и их икон
     */
    private static int selectX, selectY;
    /**
     * Top-left positions of the selection frame, indexed by menuSelection 0..4; for example,
     * selection 2 puts the frame at (131, 96).
     */
    private static final int[] selectXs = {60, 116, 131, 116, 60};
    private static final int[] selectYs = {27, 48, 96, 144, 166};
    /**
     * Top-left positions of the icons, sitting 10 px above and 13 to 14 px left of their frame;
     * for example, icon 0 at (47, 17) against frame (60, 27).
     */
    private static final int[] iconX = {47, 102, 118, 102, 47};
    private static final int[] iconY = {17, 38, 86, 134, 155};


    /**
     * Кадр подписи выбранного пункта
     */
    private static byte cursorFrame;
    /**
     * Выбор пункта подтверждён, идёт анимация
     */
    private static boolean confirming;
    /**
     * Время начала анимации подтверждения
     */
    private static long confirmStart;

    /**
     * Частицы: x, y, смещение по x, время жизни
     */
    private static int[][] particles;
    /**
     * Индекс частицы, задающей смещение и кадр
     */
    private static byte particleIndex;
    /**
     * Накопленное время до следующего шага частиц
     */
    private static int particleTimer;

    /**
     * В конструкторе по выбранному пункту задаётся положение рамки выбора
     * и сбрасывается состояние анимации
     *
     * @param ourGameScreen игровой экран
     * @param ourGame       игра
     */
    public MenuRenderer(GameCanvas ourGameScreen, Game ourGame) {
        gameScreen = ourGameScreen;
        game = ourGame;
        // Game.menuSelection must already be in 0..4 or these lookups throw; cursorFrame starts
        // equal to it so the label matches the highlighted item.
        selectX = selectXs[Game.menuSelection];
        selectY = selectYs[Game.menuSelection];
        cursorFrame = (byte) Game.menuSelection;
        confirming = false;
        confirmStart = 0;
        // Ten particles, each holding x, y, horizontal drift and age.
        particles = new int[10][4];
        particleIndex = 0;
        particleTimer = 0;
    }

    /**
     * Метод-упрощение по очистке ресурсов, ненужных в меню
     */
    public final void update() {
        // Only drops Game's references to three resources, so the garbage collector can reclaim
        // them while the menu is shown.
        clearImages();
    }

    /**
     * Метод-упрощение по очистке ресурсов, ненужных в меню
     */
    private void clearImages() {
        if (Game.disposableResource1 != null) {
            Game.disposableResource1 = null;
        }
        if (Game.disposableResource2 != null) {
            Game.disposableResource2 = null;
        }
        if (Game.disposableResource3 != null) {
            Game.disposableResource3 = null;
        }
    }

    /**
     * Метод "отрисовывает" меню.
     * После подтверждения выбора: звук, 1200 мс мигания пункта, затем до 3200 мс
     * анимация частиц и переход к выбранному пункту.
     * @param graphics графический контекст
     */
    public final void paint(Graphics graphics) {
        int selectIndex;
        int index;

        // Draw the menu background.
        graphics.setColor(0x445684);
        // Covers the whole screen, so no previous frame shows through.
        graphics.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

        // Draw each of the menu items.
        for (selectIndex = 0; selectIndex < 5; selectIndex++) {

            // After 1200 ms of confirmation the chosen icon is hidden, which makes it blink out,
            // while the other icons stay drawn.
            if (!confirming || (System.currentTimeMillis() - confirmStart) < 1200 ||
                    (selectIndex != Game.menuSelection)) {
                // Game.languageIcons needs at least five images, one per item.
                graphics.drawImage(Game.languageIcons[selectIndex],
                        iconX[selectIndex], iconY[selectIndex],
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // Отрисовка select box
        selectX = selectXs[Game.menuSelection];
        // Recomputed on every paint so the frame follows selection changes made by handleInput.
        selectY = selectYs[Game.menuSelection];
        graphics.drawImage(game.selectionFrame.image, selectX, selectY, Graphics.TOP | Graphics.LEFT);

        game.paintOverlay(graphics);

        // Подписи пунктов меню
        Game.menuLabelBackground.paintClipped(graphics, 0, iconX[0] + 0xE,
                (gameScreen.screenHeight >> 1) - 0xE);
        // The label sheet's frame is cursorFrame, which handleInput keeps in step with the
        // selection; x is iconX[0] + 14 = 61 and y is 9 px above mid-screen, unmirrored.
        Game.menuItemLabels.paint(graphics, cursorFrame,
                iconX[0] + 0xE, (gameScreen.screenHeight >> 1) - 9,
                (byte) 0);

        if (confirming) {
            // A zero confirmStart marks the first paint after confirming; this branch records the
            // start, seeds the particles, requests sound 3 and returns, so no particles are drawn
            // on this frame.
            if (confirmStart == 0) {
                confirmStart = System.currentTimeMillis();
                particleTimer = 0;
                for (selectIndex = 0;
                     selectIndex < particles.length; selectIndex++) {
                    // Each particle starts up to 8 px either side of the frame's top-left corner;
                    // when randomRange(0, 1) returns 1 the offset is subtracted, otherwise it is
                    // added.
                    particles[selectIndex][0] = game.randomRange(0, 1) == 1 ? selectX -
                            game.randomRange(0, 8) : selectX + game.randomRange(0, 8);
                    particles[selectIndex][1] =
                            game.randomRange(0, 1) == 1 ? selectY -
                                    game.randomRange(0, 8) : selectY + game.randomRange(0, 8);
                    // Initial drift comes from randomRange(0, 2), and the age starts at 0.
                    particles[selectIndex][2] = game.randomRange(0, 2);
                    particles[selectIndex][3] = 0;
                }

                if (Game.soundEnabled) {
                    game.soundManager.play(3);
                }

                return;
            }

            // For the first 1200 ms nothing else is drawn and the chosen icon stays visible.
            if ((System.currentTimeMillis() - confirmStart) <= 1200) {
                // Sound 4 is requested on any frame whose next frameTime would cross 1200 ms; for
                // example, elapsed 1150 plus frameTime 60 gives 1210 > 1200.
                if ((System.currentTimeMillis() -
                        confirmStart + gameScreen.frameTime) >
                        1200 &&
                        Game.soundEnabled) {
                    game.soundManager.play(4);
                }
                return;
            }

            if ((System.currentTimeMillis() - confirmStart) <= 3200) {
                // Frame times accumulate, and the particles step only after more than 80 ms
                // (0x50); the counter then restarts at 0, dropping the overshoot.
                particleTimer += gameScreen.frameTime;

                if (particleTimer > 0x50) {
                    particleTimer = 0;
                    for (index = 0; index < particles.length; index++) {
                        // The drift stored in the particleIndex entry takes a random step of 0 or
                        // 1, clamped to [-4, 4], and every particle moves by that drift while
                        // rising 2 px.
                        if (game.randomRange(0, 1) ==
                                1) {
                            particles[particleIndex][2] +=
                                    game.randomRange(0,
                                            1);
                            if (particles[particleIndex][2] >
                                    4) {
                                particles[particleIndex][2] = 4;
                            }
                        } else {
                            particles[particleIndex][2] -=
                                    game.randomRange(0,
                                            1);
                            if (particles[particleIndex][2] < -4) {
                                particles[particleIndex][2] = -4;
                            }
                        }
                        particles[index][0] +=
                                particles[particleIndex][2];
                        particles[index][1] +=
                                -2;
                        // Age grows by one frameTime per step, not by the roughly 80 ms that
                        // passed.
                        particles[index][3] += gameScreen.frameTime;
                    }
                }

                for (index = 0; index < particles.length; index++) {
                    // 655 / 65536 is close to 1/100, so the frame is about age / 100; for example,
                    // age 1000 gives 655000 >> 16 = 9.
                    int frameIndex =
                            (655 *
                                    particles[particleIndex][3]) >> 0x10;
                    Game.particleSheet.paintClipped(graphics, frameIndex,
                            particles[index][0],
                            particles[index][1]);
                }
            } else {
                // Past 3200 ms the timer is cleared, the choice is applied and the screen state is
                // set to 0; confirming itself is reset only by the constructor.
                confirmStart = 0;
                game.applyMenuSelection();
                gameScreen.state = 0;
            }
        }
    }

    /**
     * Метод обработки нажатий: смена пункта и подтверждение выбора
     *
     */
    public final void handleInput() {
        // Input is ignored while confirming, and keyPressed is cleared at the end so one press
        // changes the selection only once.
        if (!confirming &&
                GameCanvasBase.keyPressed == 1) {
            if (((GameCanvasBase.keyFlags & 1) == 1) || ((GameCanvasBase.keyFlags &
                    4) ==
                    4) || ((GameCanvasBase.keyFlags & 1) == 1) ||
                    ((GameCanvasBase.keyFlags & 4) == 4)) {
                // Flags 1 or 4 move back with wraparound from 0 to 4, and cursorFrame moves in
                // step.
                if (--Game.menuSelection < 0) {
                    Game.menuSelection = 4;
                }

                if (--cursorFrame < 0) {
                    cursorFrame = 4;
                }
            }

            if (((GameCanvasBase.keyFlags & 2) == 2) || ((GameCanvasBase.keyFlags &
                    8) == 8) || ((GameCanvasBase.keyFlags & 2) == 2) ||
                    ((GameCanvasBase.keyFlags & 8) == 8)) {
                // Flags 2 or 8 move forward with wraparound from 4 to 0.
                if (++Game.menuSelection > 4) {
                    Game.menuSelection = 0;
                }

                if (++cursorFrame > 4) {
                    cursorFrame = 0;
                }
            }

            // Flags 0x10 or 0x200 confirm; the sequence itself starts on the next paint.
            if (((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512) || ((GameCanvasBase.keyFlags & 0x10) == 16)) {
                confirming = true;
            }

            GameCanvasBase.keyPressed = 0;
        }
    }

}
