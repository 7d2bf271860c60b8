package standin;

/**
 * Control for the native engine stand-in (stubs/native/engine.c): lets a test or a try set what
 * the engine reports (scene, rumble) and read back what the Java side handed to it.
 */
public final class Engine {
    static {
        System.loadLibrary("SDL3");
    }

    private Engine() {}

    /** 0 is gameplay; any other value is a menu or cutscene. */
    public static native void setScene(int scene);

    public static native void setRumble(int amplitude);

    public static native float viewportAspect();

    /** moveX, moveY, camX, camY, left trigger, right trigger, button mask. */
    public static native int[] padState();

    /** x, y (0 to 1) and kind of the latest menu pointer event. */
    public static native float[] pointer();

    public static native int frameLimit();

    /** The arguments SDL's activity stand-in handed to the engine, or null before a start. */
    public static native String[] arguments();
}
