/*
 * Holds a caller in place with an invisible modal dialog until another thread calls hide;
 * isVisible lets that thread wait until the dialog is up.
 */
package com.zalrelix.dependent;

public final class BlockingDialog {

    private javax.swing.JFrame owner;

    private volatile javax.swing.JDialog dialog = null;

    protected BlockingDialog(javax.swing.JFrame owner) {
        this.owner = owner;
    }

    protected void show() {
        dialog = new javax.swing.JDialog(owner, true);

        dialog.setUndecorated(true);
        dialog.setSize(0, 0);
        dialog.setLocation(-1, -1);

        // For a modal dialog this call returns only after hide has run.
        dialog.setVisible(true);
    }

    protected void hide() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    protected boolean isVisible() {
        return dialog != null && dialog.isVisible();
    }
}
