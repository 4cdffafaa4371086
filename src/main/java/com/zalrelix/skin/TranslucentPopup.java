/*
 * Popup shown in a window taken from TranslucentWindowManager. It fades in where translucency is
 * supported and, for tool tips or slow fades, fades out. show registers it with the shared
 * TranslucentPopupFactory as the active popup for its owner window, and dismiss unregisters it. A
 * tool tip is not shown while another popup is active on that owner. A static field holds the
 * latest translucent tool tip, so a newer one dismisses it and waits longer before fading in.
 * Every method depends on window, which is null when headless and set to null once dismissed.
 */
package com.zalrelix.skin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class TranslucentPopup extends Popup {
    public static final int STANDARD_FADE_IN = 30;
    private static final int TOOLTIP_FADE_INTERVAL = 50;
    private static final int FADE_INTERVAL = 50;
    private static final int TOOLTIP_INITIAL_DELAY = 340;
    public static final int FADE_PERCENT_SLICE = 20;

    private JWindow window;
    private int opacityPercent;
    private Timer fadeInTimer, fadeOutTimer;

    /**
     * Latest tool tip created with translucency. It is dismissed when a newer one is constructed.
     */
    private static TranslucentPopup activeToolTip = null;
    private static DefaultFrame defaultFrame = null;
    private boolean replacingToolTip = false;
    private boolean isToolTip = false;
    private int fadeInterval = STANDARD_FADE_IN;
    private boolean translucencySupported;

    private boolean slowFade = false;
    private boolean blockFadeIn = false;

    /**
     * A translucent tool tip dismisses the previous one and records that it replaced it, which
     * lengthens its fade-in delay.
     */
    TranslucentPopup(Component owner, Component contents, int ownerX, int ownerY) {

        window = createWindow(owner);

        if (window != null) {
            translucencySupported = TranslucentTools.getInstance().
                    isTranslucencyCapable(window.getGraphicsConfiguration());

            isToolTip = (contents instanceof JToolTip);

            if (isToolTip && translucencySupported) {
                // Tool tips fade in more slowly
                fadeInterval = TOOLTIP_FADE_INTERVAL;

                if (activeToolTip != null) {
                    activeToolTip.dismiss();
                    replacingToolTip = true;
                }

                activeToolTip = this;
            }

            window.setLocation(ownerX, ownerY);

            //add contents to the window
            window.getContentPane().add(contents, BorderLayout.CENTER);
            contents.invalidate();

            // The content pane gets a ShadowBorder only when translucency works; the cast requires
            // that parent to be a JComponent.
            JComponent parent = (JComponent) contents.getParent();
            if (translucencySupported) {
                parent.setBorder(ShadowBorder.getInstance());
            }
        }
    }

    public JWindow getPopupWindow() {
        return window;
    }

    /**
     * Returns the component itself if it is a window, else its window ancestor. When neither
     * exists it returns a lazily created DefaultFrame shared by all popups.
     */
    private Window findWindow(Component component) {
        Window window = null;

        if (component instanceof Window) {
            window = (Window) component;
        }
        else if (component != null) {
            window = SwingUtilities.getWindowAncestor(component);
        }

        // When the component has no window, a shared empty frame becomes the owner.
        if (window == null) {
            if (defaultFrame == null) {
                defaultFrame = new DefaultFrame();
            }
            window = defaultFrame;
        }

        return window;
    }

    private TranslucentWindow createWindow(Component component) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }

        Window owner = findWindow(component);

        return (TranslucentWindowManager.acquireWindow(owner));
    }

    public boolean isSlowFade() {
        return slowFade;
    }

    public void setSlowFade(boolean slowFade) {
        this.slowFade = slowFade;
    }

    public boolean isBlockFadeIn() {
        return blockFadeIn;
    }

    public void setBlockFadeIn(boolean blockFadeIn) {
        this.blockFadeIn = blockFadeIn;
    }

    /**
     * Unlike the isToolTip field, which accepts any JToolTip, this counts only content whose class
     * is exactly ToolTip, not subclasses. window must be non-null.
     */
    public boolean isToolTip() {
        boolean isToolTip = false;

        // Check if components are tool tips
        Component[] components = window.getContentPane().getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i].getClass().equals(ToolTip.class)) {
                isToolTip = true;
                break;
            }
        }

        return isToolTip;
    }

    @Override
    public void show() {
        // Potentially cancel show operation
        if (window != null && isToolTip()) {
            // A tool tip is dropped silently when its owner window is inactive or the factory
            // already holds an active popup for that owner. The casts require the shared
            // PopupFactory to be a TranslucentPopupFactory.
            if (!window.getOwner().isActive()) {
                // We don't allow tool tips from inactive windows
                return;
            }

            TranslucentPopupFactory factory = (TranslucentPopupFactory)
                PopupFactory.getSharedInstance();
            TranslucentPopup activePopup = factory.getActivePopup(
                    window.getOwner());

            if (activePopup != null) {
                // Another popup is already showing on this window
                return;
            }
        }

        if (window != null) {
            if (translucencySupported) {
                // Opacity goes to 0 before setVisible, so the window never shows opaque first.
                opacityPercent = 0;
                TranslucentTools.getInstance().setWindowOpacity(window, 0f);
            }

            // Register this popup with the factory as the active one
            ((TranslucentPopupFactory) PopupFactory.getSharedInstance()).
                    activatePopup(this);

            window.setVisible(true);
            window.pack();

            if (translucencySupported) {
                TranslucentTools.getInstance().setWindowOpaque(window, false);

                // Activate timer to fade the menu in
                fadeInTimer = new Timer(fadeInterval, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Each tick adds 20 percent, giving 0.2, 0.4, 0.6, 0.8 and 1.0. The sixth
                        // tick reaches 120, which clamps the value to 100 and stops the timer.
                        opacityPercent += FADE_PERCENT_SLICE;
                        if (opacityPercent <= 100) {
                            TranslucentTools.getInstance().setWindowOpacity(
                                window, opacityPercent / 100f);
                            // Repaint after changing opacity
                            window.getContentPane().repaint();
                        }
                        else {
                            opacityPercent = 100;
                            fadeInTimer.stop();
                        }
                    }
                });

                // With blockFadeIn the window shows at full opacity at once. The timer is created
                // but never started, so hide can still fade it out.
                if (blockFadeIn) {
                    opacityPercent = 100;
                    TranslucentTools.getInstance().setWindowOpacity(
                        window, opacityPercent / 100f);
                    // Repaint after changing opacity
                    window.getContentPane().repaint();
                }
                else {
                    // A tool tip that replaced another waits 340 ms before its first step;
                    // otherwise it waits one 50 ms interval.
                    if (isToolTip) {
                        // Use a longer delay when replacing another tool tip
                        fadeInTimer.setInitialDelay(
                            replacingToolTip ? TOOLTIP_INITIAL_DELAY :
                                fadeInterval);
                    }

                    fadeInTimer.setRepeats(true);
                    fadeInTimer.start();
                }
            }
        }
    }

    /**
     * Stops both timers, hides and empties the window, unregisters from the factory and returns
     * the window to the manager. It then clears window, so later calls do nothing.
     */
    private void dismiss() {
        if (window != null) {
            if (fadeInTimer != null && fadeInTimer.isRunning()) {
                fadeInTimer.stop();
            }

            if (fadeOutTimer != null && fadeOutTimer.isRunning()) {
                fadeOutTimer.stop();
            }

            window.setVisible(false);

            window.getContentPane().removeAll();

            // Unregister this popup from the factory
            ((TranslucentPopupFactory) PopupFactory.getSharedInstance()).
                    deactivatePopup(this);

            if (window instanceof TranslucentWindow) {
                TranslucentWindowManager.releaseWindow(
                    (TranslucentWindow) window);
            }

            window = null;

            if (isToolTip) {
                activeToolTip = null;
            }
        }
    }

    @Override
    public void hide() {
        if (window != null) {
            // Dismisses at once unless three things hold: the popup is a tool tip or uses slow
            // fade, translucency works, and show created a fade-in timer.
            if ((!isToolTip && !isSlowFade()) || !translucencySupported ||
                fadeInTimer == null)
            {
                dismiss();
            }
            else {
                if (fadeInTimer.isRunning()) {
                    fadeInTimer.stop();
                }

                // Activate timer to fade the menu out
                fadeOutTimer = new Timer(FADE_INTERVAL, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Each 50 ms tick lowers opacity by 20 percent from wherever the fade-in
                        // stopped. From 100 that gives 0.8 down to 0.0, and the next tick goes
                        // below 0 and dismisses. Example: a fade-in stopped at 60 shows 0.4, 0.2
                        // and 0.0, then dismisses.
                        opacityPercent -= FADE_PERCENT_SLICE;
                        if (opacityPercent >= 0) {
                            TranslucentTools.getInstance().setWindowOpacity(
                                window, opacityPercent / 100f);
                            // Repaint after changing opacity
                            window.getContentPane().repaint();
                        }
                        else {
                            fadeOutTimer.stop();
                            opacityPercent = 0;
                            dismiss();
                        }
                    }
                });
                fadeOutTimer.setRepeats(true);
                fadeOutTimer.start();
            }
        }
    }

    /**
     * Empty Frame used only as the owner window for popups whose component has no window.
     */
    static class DefaultFrame extends Frame {
    }
}
