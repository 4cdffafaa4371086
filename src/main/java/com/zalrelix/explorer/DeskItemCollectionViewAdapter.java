/*
 * Sends keys typed, pressed and released on a DeskItemCollectionView to the listener of the view's
 * first selected item, and clears all selection when the panel background is pressed. Enter and
 * Delete characters trigger activate and delete after the general key callback, and F2 triggers
 * rename.
 */
package com.zalrelix.explorer;

public class DeskItemCollectionViewAdapter extends java.awt.event.MouseAdapter implements java.awt.event.KeyListener  {
    private DeskItemCollectionView view;

    protected DeskItemCollectionViewAdapter(DeskItemCollectionView view) {
        this.view = view;
        view.addMouseListener(this);
        view.addKeyListener(this);
    }

    public void keyTyped(java.awt.event.KeyEvent e) {
        DeskItemView selected = view.getSelection();
        if(selected != null) {
            selected.getItem().getListener().deskItemKeyTyped(selected, e);
            // keyTyped compares characters, and the Enter and Delete key codes equal their
            // character values. F2 has no character, so it is checked by key code in keyPressed.
            if(e.getKeyChar() ==  java.awt.event.KeyEvent.VK_ENTER)
                selected.getItem().getListener().deskItemActivate(selected);
            else if(e.getKeyChar() ==  java.awt.event.KeyEvent.VK_DELETE)
                selected.getItem().getListener().deskItemDelete(selected);
        }
    }

    public void keyPressed(java.awt.event.KeyEvent e) {
        DeskItemView selected = view.getSelection();
        if(selected != null) {
            selected.getItem().getListener().deskItemKeyPressed(selected, e);
            if(e.getKeyCode() ==  java.awt.event.KeyEvent.VK_F2)
                selected.getItem().getListener().deskItemRename(selected);
        }
    }

    public void keyReleased(java.awt.event.KeyEvent e) {
        DeskItemView selected = view.getSelection();
        if(selected != null) {
            selected.getItem().getListener().deskItemKeyReleased(selected, e);
        }
    }

    @Override
    public void mousePressed(java.awt.event.MouseEvent e) {
        view.clearSelection(null);
    }
}
