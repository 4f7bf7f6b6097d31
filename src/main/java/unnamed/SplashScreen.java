package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Этот класс представляет модель заставки в игре
 */
public final class SplashScreen {
    /**
     * Time the current splash started; reset whenever at least 1000 ms have passed, so any time
     * beyond 1000 ms is dropped, not carried over.
     */
    public long phaseStartTime;
    private GameCanvas gameScreen;
    private Game game;

    /**
     * Static, so shared by every instance; the constructor resets both to 0.
     */
    private static int tickCount;
    private static int phase;

    /**
     * Конструктор класса, принимает 2 параметра, объект класса, описывающий игровую сцену,
     * и объект класса, представляющего игру.
     * Сбрасывает счётчики и запоминает время начала первой заставки.
     *
     * @param gameScreen игровой экран
     * @param game       игра
     */
    public SplashScreen(GameCanvas gameScreen, Game game) {
        this.gameScreen = gameScreen;
        this.game = game;
        tickCount = 0;
        phase = 0;
        phaseStartTime = System.currentTimeMillis();
    }

    /**
     * Метод "отрисовывает" текущую заставку: заливает экран её цветом
     * и рисует её картинку по центру. Перед отрисовкой продвигает таймер заставок.
     */
    public final void paint(Graphics G) {
        int width = gameScreen.screenWidth;
        int height = gameScreen.screenHeight;
        // Steps the timer first, so the image drawn always matches the phase after this tick. When
        // the phase reaches 3, no case matches and nothing is drawn.
        advancePhase();
        try {
            switch (phase) {
                case 0:
                    G.setColor(0xFFFFFF);
                    G.fillRect(0, 0, width, height);
                    // Centres the image, e.g. width 176 and image 100 wide give x = 88 - 50 = 38;
                    // anchor 0 means top-left.
                    G.drawImage(Game.splashImage0, (width >> 1) - (Game.splashImage0.getWidth() >> 1),
                            (height >> 1) - (Game.splashImage0.getHeight() >> 1), 0);
                    break;
                case 1:
                    G.setColor(0x2F63B3);
                    G.fillRect(0, 0, width, height);
                    G.drawImage(Game.splashImage1, (width >> 1) - (Game.splashImage1.getWidth() >> 1),
                            (height >> 1) - (Game.splashImage1.getHeight() >> 1), 0);
                    break;
                case 2:
                    G.setColor(0x7C87A9);
                    G.fillRect(0, 0, width, height);
                    G.drawImage(Game.splashImage2, (width >> 1) - (Game.splashImage2.getWidth() >> 1),
                            (height >> 1) - (Game.splashImage2.getHeight() >> 1), 0);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Метод обрабатывает нажатие клавиши выбора: переход к следующей заставке,
     * после последней — смена состояния экрана.
     */
    public final void update() {
        if (GameCanvasBase.keyPressed == 1) {
            if (((GameCanvasBase.keyFlags & 0x10) == 16) || ((GameCanvasBase.keyFlags & 0x200) == 512) || ((GameCanvasBase.keyFlags & 0x10) == 16)) {
                // After the last splash the phase is stepped back to 2, so the last image stays on
                // screen while the state changes.
                if (++phase > 2) {
                    --phase;
                    gameScreen.state = 0;
                }
            }
            // Clearing the flag makes one press advance exactly one splash.
            GameCanvasBase.keyPressed = 0;
        }
    }

    /**
     * Метод "переключатель": раз в секунду увеличивает счётчик, каждые 3 секунды
     * переходит к следующей заставке
     *
     */
    private void advancePhase() {
        long elapsed;

        if ((elapsed = System.currentTimeMillis() - phaseStartTime) >= 1000) {
            phaseStartTime = System.currentTimeMillis();
            // Three ticks of at least 1000 ms each, so each splash lasts about 3 s.
            if (++tickCount == 3) {
                tickCount = 0;
                if (++phase > 2) {

                    // ...and switch game states.
                    gameScreen.state = 0;
                }
            }
        }
    }

}
