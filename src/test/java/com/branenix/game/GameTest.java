/*
 * Tests MuActivity when it is started with "user" and "pass" extras. The "core:" lines are what
 * the game core prints, captured with printed. These lines check the login, touch and key
 * forwarding, and the timer that clears the nativeStarts counter.
 */
package com.branenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class GameTest extends AppCase {
    /**
     * NativeUpdateTest also uses this to start the game.
     */
    static MuActivity start(String user, String token) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MuActivity.class).putExtra("user", user).putExtra("pass", token);
        return Robolectric.buildActivity(MuActivity.class, i).setup().get();
    }

    @Test public void startsCoreWithLoginAndForwardsTouchAndBack() {
        MuActivity[] started = new MuActivity[1];
        String login = printed(() -> started[0] = start("Player1", "AbCdE12345"));
        MuActivity a = started[0];
        // No downloaded core is stored in this test, so no updated library path is set.
        assertNull(a.updatedLib);
        assertTrue(MuActivity.running);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLog.Handler);
        assertTrue(login, login.contains("core: login Player1"));
        // The status bar is hidden while the game runs.
        assertFalse(a.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));

        // The touch target is the first child of the first child of the content frame.
        View touch = ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // A quarter of the width and half of the height give normalized coordinates 0.250 and
        // 0.500; moving to x * 2 gives 0.500.
        float x = touch.getWidth() / 4f, y = touch.getHeight() / 2f;
        String touches = printed(() -> {
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x * 2, y, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x * 2, y, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_CANCEL, x, y, 0));
        });
        // The expected lines map down to 0, move to 1, and both up and cancel to 2. Coordinates
        // are fractions of the view's size, and the first field stays 0 for this single-finger
        // gesture.
        assertTrue(touches, touches.contains(
                "core: touch 0 0 0.250 0.500\ncore: touch 0 1 0.500 0.500\ncore: touch 0 2 0.500 0.500\ncore: touch 0 2 0.250 0.500\n"));

        String keys = printed(() -> {
            assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        });
        // Back reaches the core as code 111 on both down and up, and both dispatches return true.
        assertTrue(keys, keys.endsWith("core: key down 111\ncore: key up 111\n"));
        // The activity must not finish on Back.
        assertTrue(!a.isFinishing());
    }

    @Test public void resetsStartCounterAfter45Seconds() {
        android.content.SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("branenix", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is in place before the activity starts.
        sp.edit().putInt("nativeStarts", 2).commit();
        start("Player1", "AbCdE12345");
        // The value written before start is still 2 at 44 s of looper time and 0 after 46 s, so
        // the reset fires between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertEquals(2, sp.getInt("nativeStarts", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, sp.getInt("nativeStarts", -1));
    }
}
