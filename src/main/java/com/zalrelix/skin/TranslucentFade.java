/*
 * Shows a skin frame's window and, where translucency is supported, fades it in. Opacity starts at
 * 0, and a repeating Swing timer raises it by step percent every delay milliseconds until it
 * passes 100.
 */
package com.zalrelix.skin;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Fades in a frame's window when translucency is supported.
 * Otherwise the window is simply shown.
 */
public class TranslucentFade {
    private SkinFrame frame;
    private int delay;
    private int step;
    private Timer timer;
    private int progress = 0;

    public TranslucentFade(SkinFrame frame, int delay, int step) {
        this.frame = frame;
        this.delay = delay;
        this.step = step;
    }

    public void show() {
        final Window window = frame.getWindow();

        if (window != null) {
            // Opacity is set to 0 before the window becomes visible, so it first appears fully
            // transparent.
            if (TranslucentTools.getInstance().isTranslucentSupported()) {
                // Set initial transparency
                TranslucentTools.getInstance()
                    .setWindowOpacity(window, 0f);
            }

            // Make the window appear on-screen
            window.setVisible(true);

            if (TranslucentTools.getInstance().isTranslucentSupported()) {
                TranslucentTools.getInstance()
                    .setWindowOpaque(window, false);

                // Activate timer to fade the window in
                timer = new Timer(delay, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Example: step 25 gives opacities 0.25, 0.5, 0.75 and 1.0. The fifth tick
                        // reaches 125, which clamps progress to 100 and stops the timer.
                        progress += step;
                        if (progress <= 100) {
                            TranslucentTools.getInstance()
                                .setWindowOpacity(window, progress / 100f);
                            // Repaint after changing opacity
                            frame.getSkinContentPane().repaint();
                        }
                        else {
                            progress = 100;
                            timer.stop();
                        }
                    }
                });
                timer.setRepeats(true);
                progress = 0;
                timer.start();
            }
        }
    }
}
