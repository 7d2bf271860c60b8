/*
 * Stand-in for the port's native engine (libSDL3.so, libresot_demo.so, libresot_retail.so), which
 * is not in this repository. It keeps what the Java side hands to the engine (viewport aspect, pad
 * state, menu pointer, frame limit, start arguments) and answers the engine's questions (scene,
 * rumble, FPS counter) from state that standin.Engine sets and reads.
 *
 * One class loader binds a native method to whichever of its loaded libraries it meets first, so
 * the state lives in libSDL3.so alone, which every start loads first; the game libraries are built
 * from this file with RESOT_GAME_SHELL and hold no symbols of their own.
 */
#include <jni.h>

#ifndef RESOT_GAME_SHELL

static float viewport_aspect;
static jint pad[7];
static jfloat pointer[3];
static jint frame_limit;
static jboolean fps_visible;
static jint scene;
static jint rumble;
static jobjectArray arguments;

JNIEXPORT void JNICALL
Java_com_valravo_resot_TouchControls_nativeViewport(JNIEnv *env, jclass type, jfloat aspect) {
    viewport_aspect = aspect;
}

JNIEXPORT void JNICALL
Java_com_valravo_resot_TouchControls_nativeState(JNIEnv *env, jclass type, jint move_x,
        jint move_y, jint cam_x, jint cam_y, jint left, jint right, jint buttons) {
    jint state[7] = {move_x, move_y, cam_x, cam_y, left, right, buttons};
    for (int i = 0; i < 7; i++) pad[i] = state[i];
}

JNIEXPORT jint JNICALL
Java_com_valravo_resot_TouchControls_nativeScene(JNIEnv *env, jclass type) {
    return scene;
}

JNIEXPORT jint JNICALL
Java_com_valravo_resot_TouchControls_nativeRumble(JNIEnv *env, jclass type) {
    return rumble;
}

JNIEXPORT void JNICALL
Java_com_valravo_resot_TouchControls_nativePointer(JNIEnv *env, jclass type, jfloat x, jfloat y,
        jint kind) {
    pointer[0] = x;
    pointer[1] = y;
    pointer[2] = (jfloat) kind;
}

JNIEXPORT void JNICALL
Java_com_valravo_resot_TouchControls_nativeToggleFps(JNIEnv *env, jclass type) {
    fps_visible = !fps_visible;
}

JNIEXPORT jboolean JNICALL
Java_com_valravo_resot_TouchControls_nativeFpsVisible(JNIEnv *env, jclass type) {
    return fps_visible;
}

JNIEXPORT void JNICALL
Java_com_valravo_resot_GameActivity_nativeThermalFrameLimit(JNIEnv *env, jclass type, jint limit) {
    frame_limit = limit;
}

/* The engine's entry point: SDL's activity hands over the game's arguments. */
JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass type, jobjectArray args) {
    if (arguments != NULL) (*env)->DeleteGlobalRef(env, arguments);
    arguments = (*env)->NewGlobalRef(env, args);
}

JNIEXPORT void JNICALL
Java_standin_Engine_setScene(JNIEnv *env, jclass type, jint value) {
    scene = value;
}

JNIEXPORT void JNICALL
Java_standin_Engine_setRumble(JNIEnv *env, jclass type, jint value) {
    rumble = value;
}

JNIEXPORT jfloat JNICALL
Java_standin_Engine_viewportAspect(JNIEnv *env, jclass type) {
    return viewport_aspect;
}

JNIEXPORT jintArray JNICALL
Java_standin_Engine_padState(JNIEnv *env, jclass type) {
    jintArray copy = (*env)->NewIntArray(env, 7);
    (*env)->SetIntArrayRegion(env, copy, 0, 7, pad);
    return copy;
}

JNIEXPORT jfloatArray JNICALL
Java_standin_Engine_pointer(JNIEnv *env, jclass type) {
    jfloatArray copy = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, copy, 0, 3, pointer);
    return copy;
}

JNIEXPORT jint JNICALL
Java_standin_Engine_frameLimit(JNIEnv *env, jclass type) {
    return frame_limit;
}

JNIEXPORT jobjectArray JNICALL
Java_standin_Engine_arguments(JNIEnv *env, jclass type) {
    return arguments;
}

#endif
