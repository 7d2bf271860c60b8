package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for SDL's Java activity, which no registry serves. It loads the libraries that
 * getLibraries() names and hands getArguments() to the engine (stubs/native/engine.c); when
 * loading fails it shows the error and finishes, leaving mLayout null.
 */
public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = null;
        try {
            for (String library : getLibraries()) {
                System.loadLibrary(library);
            }
        } catch (RuntimeException | UnsatisfiedLinkError error) {
            new AlertDialog.Builder(this)
                    .setTitle("SDL Error")
                    .setMessage(error.getMessage())
                    .setPositiveButton("Exit", (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
        // Runs main synchronously here; SDL runs main on its own thread.
        nativeRunMain(getArguments());
    }

    private static native void nativeRunMain(String[] arguments);
}
