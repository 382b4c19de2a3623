/**
 * A Board with moveMode 0 and empty update and render, so it never simulates or draws itself.
 */
public final class GameData extends Board {
    public GameData(final ActorManager map) {
        super(map);
        this.moveMode = 0;
    }
    
    // @override
    public final void update(final int n) {
    }
    
    // @override
    public final void render(final GameCanvas gameCanvas) {
    }
}
