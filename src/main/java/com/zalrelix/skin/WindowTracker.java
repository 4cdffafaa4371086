/*
 * Keeps one static list of windows for the whole process and ignores repeat adds; getWindows
 * returns an array snapshot, so callers can iterate while other threads add or remove.
 */
package com.zalrelix.skin;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WindowTracker {

    private static final List<Window> windows = Collections.synchronizedList(new ArrayList<Window>());

    public static void add(Window window) {

        if (!windows.contains(window)) {
            windows.add(window);
        }

    }

    public static void remove(Window window) {
        windows.remove(window);
    }

    public static Window[] getWindows() {

        return windows.toArray(new Window[0]);

    }

}
