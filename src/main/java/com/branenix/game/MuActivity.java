/*
 * Runs the game as an SDL activity. Before start, it loads either the downloaded native core that
 * NativeUpdate.pick returns or the bundled library. It then forwards launcher login extras to
 * native code and keeps the window immersive. A full-screen overlay turns touches into normalized
 * pointer events, and the back key becomes ESC. The static running flag is true between onCreate
 * and onDestroy.
 */
package com.branenix.game;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.libsdl.app.SDLActivity;

public class MuActivity extends SDLActivity {
    /**
     * Volatile so that threads other than the UI thread see the flag set in onCreate and cleared
     * in onDestroy.
     */
    static volatile boolean running;
    /**
     * Absolute path of the updated core that was actually loaded, or null when the bundled library
     * is in use.
     */
    String updatedLib;

    @Override protected String[] getLibraries() { return new String[]{"main"}; }

    @Override public void loadLibraries() {
        updatedLib = NativeUpdate.pick(this);
        // If System.load throws, updatedLib goes back to null so the bundled library is loaded and
        // getMainSharedObject points to it; pick has already counted this start.
        if (updatedLib != null) try { System.load(updatedLib); return; } catch (Throwable ignore) { updatedLib = null; }
        super.loadLibraries();
    }

    @Override protected String getMainSharedObject() {
        // SDL must look up its entry point in the same shared object that loadLibraries loaded.
        return updatedLib != null ? updatedLib : super.getMainSharedObject();
    }

    @Override protected void onCreate(Bundle state) {
        CrashLog.install(this);
        super.onCreate(state);
        running = true;
        if (mLayout == null) return; // SDLActivity did not set up its layout; nothing more to attach
        try {
            String u = getIntent().getStringExtra("user"), w = getIntent().getStringExtra("pass");
            // Login is forwarded only when both extras are present and non-empty; any failure is
            // ignored so the game still starts.
            if (u != null && w != null && !u.isEmpty() && !w.isEmpty()) nativeSetLogin(u, w);
        } catch (Throwable ignore) { }
        hideSystemBars();
        // Reset the updated core's start counter only once the game has stayed up for 45s.
        new Handler(Looper.getMainLooper()).postDelayed(() -> NativeUpdate.started(this), 45000);
        // Full-screen overlay that forwards touches to native code as normalized pointer events.
        View touch = new View(this) {
            @Override public boolean onTouchEvent(MotionEvent e) {
                // Clamping to 1 avoids division by zero before layout; for example, x=540 on a
                // 1080-pixel-wide view sends 0.5.
                int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
                try {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: {
                            int i = e.getActionIndex();
                            // Action codes sent to native: 0 = down, 1 = move, 2 = up.
                            nativeTouch(e.getPointerId(i), 0, e.getX(i) / w, e.getY(i) / h); break;
                        }
                        case MotionEvent.ACTION_MOVE:
                            // MOVE events carry every active pointer, so each one is reported.
                            for (int i = 0; i < e.getPointerCount(); i++)
                                nativeTouch(e.getPointerId(i), 1, e.getX(i) / w, e.getY(i) / h);
                            break;
                        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: {
                            int i = e.getActionIndex();
                            nativeTouch(e.getPointerId(i), 2, e.getX(i) / w, e.getY(i) / h); break;
                        }
                        // CANCEL reports every remaining pointer as up (2) so native code holds no
                        // stuck touches.
                        case MotionEvent.ACTION_CANCEL:
                            for (int i = 0; i < e.getPointerCount(); i++)
                                nativeTouch(e.getPointerId(i), 2, e.getX(i) / w, e.getY(i) / h);
                            break;
                    }
                } catch (Throwable ignore) { }
                // Returning true consumes the whole gesture, so this view keeps receiving its move
                // and up events.
                return true;
            }
        };
        mLayout.addView(touch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again each time focus returns, since the system can show them while
        // focus is elsewhere.
        if (hasFocus) hideSystemBars();
    }

    void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView();
            // On Android 11+ the insets controller is used, and a swipe shows the bars only
            // transiently.
            WindowInsetsController c = null; try { c = getWindow().getInsetsController(); } catch (Throwable ignore) { }
            if (c != null) { c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override protected void onDestroy() { running = false; super.onDestroy(); }

    static native void nativeToggleKeyboard();

    static native void nativeSetLogin(String user, String pass);

    /** Dispatch a point event (x/y normalized 0..1) to native code. */
    static native void nativeTouch(int id, int action, float x, float y);

    /**
     * Sends a press followed at once by a release through SDL's key handlers.
     */
    static void key(int k) { onNativeKeyDown(k); onNativeKeyUp(k); }

    // Android back button → sends ESC to the game instead of the default back handling.
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // ESC is sent only on key-up, so one back press gives exactly one ESC.
            if (e.getAction() == KeyEvent.ACTION_UP) key(KeyEvent.KEYCODE_ESCAPE);
            return true;                                       // swallow both key-down and key-up
        }
        return super.dispatchKeyEvent(e);
    }

}
