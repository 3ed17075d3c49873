/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves. It holds only
 * what MuActivity calls or overrides: it loads the native libraries, gives the main shared object's
 * name, puts a layout in mLayout, and declares the key natives that the game core implements.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;

    /** Names of the native libraries to load, the main one last. */
    protected String[] getLibraries() { return new String[]{"SDL2", "main"}; }

    public void loadLibraries() {
        for (String lib : getLibraries()) System.loadLibrary(lib);
    }

    /** File name of the library that holds the game's main. */
    protected String getMainSharedObject() {
        String[] libs = getLibraries();
        return System.mapLibraryName(libs[libs.length - 1]);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = null;
        try {
            loadLibraries();
        } catch (Throwable e) {
            System.err.println("SDL: cannot load the native libraries: " + e);
            return;
        }
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
