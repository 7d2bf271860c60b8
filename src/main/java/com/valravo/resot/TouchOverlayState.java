/*
 * Tracks whether touch controls show. In the gameplay scene (0) they follow gameplayVisible, and
 * in any other scene they follow an override that each scene change clears. Each change records
 * the time the controls were hidden, or -1 while they show, and toggleAlpha and fading derive a
 * 450 ms linear fade from that time.
 */
package com.valravo.resot;

/** Pure visibility model shared by menu, gameplay and editor flows. */
final class TouchOverlayState {
    static final long FADE_MS = 450L;

    private static final int GAMEPLAY = 0;
    private static final int DEFAULT_SCENE = 2;

    /**
     * Starting in scene 2 means the constructor's gameplayVisible does not show controls until a
     * gameplay scene is reported.
     */
    private int scene = DEFAULT_SCENE;
    private boolean gameplayVisible;
    private boolean sceneOverride;
    private long fadeStarted;

    TouchOverlayState(boolean gameplayVisible, long now) {
        this.gameplayVisible = gameplayVisible;
        fadeStarted = controlsVisible() ? -1L : now;
    }

    boolean gameplayVisible() { return gameplayVisible; }

    boolean controlsVisible() {
        return scene == GAMEPLAY ? gameplayVisible : sceneOverride;
    }

    boolean navigationVisible() { return scene != GAMEPLAY && !controlsVisible(); }

    void sceneChanged(int scene, long now) {
        this.scene = scene;
        sceneOverride = false;
        fadeStarted = controlsVisible() ? -1L : now;
    }

    void toggle(long now) {
        if (scene == GAMEPLAY) gameplayVisible = !gameplayVisible;
        else sceneOverride = !sceneOverride;
        fadeStarted = controlsVisible() ? -1L : now;
    }

    void setGameplayVisible(boolean visible, long now) {
        gameplayVisible = visible;
        if (!visible) sceneOverride = false;
        fadeStarted = controlsVisible() ? -1L : now;
    }

    void showForEditing() {
        gameplayVisible = true;
        sceneOverride = true;
        fadeStarted = -1L;
    }

    float toggleAlpha(long now) {
        if (controlsVisible() || fadeStarted < 0L) return 1f;
        // A clock reading before fadeStarted counts as zero elapsed; halfway through, at 225 ms,
        // alpha is 0.5.
        long elapsed = Math.max(0L, now - fadeStarted);
        return Math.max(0f, 1f - elapsed / (float) FADE_MS);
    }

    boolean fpsButtonVisible(boolean likelyPauseMenu) {
        return controlsVisible() && !likelyPauseMenu;
    }

    boolean fading(long now) {
        return !controlsVisible() && fadeStarted >= 0L && now - fadeStarted < FADE_MS;
    }
}
