package com.zalrelix.skin;

import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Window;

import javax.swing.JWindow;

/**
 * Excluded from modality, so an open modal dialog does not block this window.
 */
public class TranslucentWindow extends JWindow {

    /**
     * Creates a valid Window with the passed owner.  Intended to be called
     * by TranslucentWindowManager only.
     *
     * @param owner
     */
    TranslucentWindow(Window owner) {

        super(owner);

        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        // force our window to never accept focus
        setFocusableWindowState(false);

        // Mark the window for override-redirect handling
        setName("###overrideRedirect###");

        // Try to keep this window on top; ignore it if not permitted.
        try {
            // setAlwaysOnTop can throw SecurityException; the window then keeps normal stacking.
            setAlwaysOnTop(true);
        } catch (SecurityException ignored) {

        }

    }

    @Override
    public void update(Graphics g) {
        // just try painting this whole window ALL the time
        // instead of it's containers.  that means we don't need to
        // do any logic about what's contained in it and we'll never
        // fail to have it's dimensions correct if they happen to change.
        paint(g);
    }

}
