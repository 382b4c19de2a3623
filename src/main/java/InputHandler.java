/**
 * Times and draws a screen transition: start sets the type, phase 1 and its duration, tick counts
 * the timer down, and render draws rectangles sized by the time left. Type 3 can run a second
 * phase, state -1. Type 1 sets a timer, but render draws nothing for it. The constructor ignores
 * its argument.
 */
public final class InputHandler {

    private static final int TIME_WHITEOUT = 800;
    private static final int TIME_WHITEOUT_POPUP = 500;
    private static final int WHITEOUT_CORNER = 1;
    private static final int WHITEOUT_HORZ = 2;
    private static final int WHITEOUT_VERT = 3;
    public int effectType;
    private int timer;
    private int state;
    public boolean running;
    public boolean enabled;

    public InputHandler(GameEngine game) {
        running = false;
        enabled = false;
    }

    /**
     * Only type 3 in phase 1 gets a second 500 ms phase; anything else ends the effect.
     */
    private void advancePhase() {
        if (effectType == WHITEOUT_VERT && state == 1) {
            state = -1;
            timer = TIME_WHITEOUT_POPUP;
        } else {
            running = false;
        }
    }

    public final void start(int type) {
        running = true;
        effectType = type;
        state = 1;
        switch (type) {
            case WHITEOUT_CORNER:
            case WHITEOUT_HORZ:
                timer = TIME_WHITEOUT;
                break;

            case WHITEOUT_VERT:
                timer = TIME_WHITEOUT_POPUP;
                break;
        }
    }

    public final void render(GameCanvas g) {
        if (!running || timer < 0)
            return;
        switch (effectType) {
            case WHITEOUT_HORZ: {
                // A 4 by 5 grid of cells whose width falls with the timer, with every other row
                // shifted half a cell; with dx 61 and timer 400, cells are 30 wide.
                int dx = GameCanvas.screenWidth / 3 + 3;
                int dy = GameCanvas.screenHeight / 5 + 5;
                int width = (dx * timer) / 800;
                int height = dy;
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < 5; j++) {
                        int h = height;
                        int w = width;
                        int ox = 0;
                        if (j % 2 == 0)
                            ox = -dx / 2;
                        g.fillScreenRect((i * dx + (dx - w) / 2) + ox, j * dy, w, h, 0);
                    }

                break;
            }

            case WHITEOUT_VERT:
                // In phase 1 the bars grow from 0 at timer 500 to 10 pixels at timer 0; in phase
                // -1 they shrink from 10 back to 0.
                int letterBoxWidth = (state * 10 * timer) / 500;
                if (state < 0)
                    letterBoxWidth += 10;
                g.fillScreenRect(0, 0, GameCanvas.screenWidth, 10 - letterBoxWidth, 0);
                g.fillScreenRect(0, GameCanvas.screenHeight - 10 + letterBoxWidth, GameCanvas.screenWidth, 10 - letterBoxWidth, 0);
                break;
        }
    }

    public final void tick(int elapsed) {
        // For type 3 in phase 1 the timer stops at 0 without advancing the phase. Later ticks
        // return early, so its full bars stay drawn while running is true.
        if (!running || timer <= 0)
            return;
        timer -= elapsed;
        if (timer <= 0) {
            if (effectType != WHITEOUT_VERT || state == -1)
                advancePhase();
            timer = 0;
        }
    }
}
