package com.zalrelix.skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoableEdit;

/**
 * Records a Document's edits. Without coalescing, each new edit replaces the previous one, so at
 * most one step exists. With coalescing, edits accumulate, and undo/redo replay all of them as one
 * group without removing any.
 */
public class UndoListener implements UndoableEditListener {

    private final List<UndoableEdit> edits = Collections.synchronizedList(new ArrayList<UndoableEdit>());
    private final List<UndoEventListener> eventListeners = Collections.synchronizedList(new ArrayList<UndoEventListener>());

    private boolean coalesce = false;
    private boolean inUndoRedo = false;
    /**
     * Set through setIgnore; while true, incoming edits are dropped instead of recorded.
     */
    private boolean ignoring = false;

    public void addListener(UndoEventListener listener) {
        // Duplicate registrations are ignored, so a listener is notified once per undo or redo.
        if (!eventListeners.contains(listener)) eventListeners.add(listener);
    }

    public void removeListener(UndoEventListener listener) {
        if (eventListeners.contains(listener)) eventListeners.remove(listener);
    }

    private void notifyUndoPerformed() {

        synchronized (eventListeners) {
            for (int i = 0; i < eventListeners.size(); i++) eventListeners.get(i).undoPerformed();
        }

    }

    public boolean canUndo() {

        synchronized (edits) {
            for (int i = 0; i < edits.size(); i++) {
                if (edits.get(i).canUndo()) return true;
            }
        }

        return false;

    }

    public boolean canRedo() {

        synchronized (edits) {
            for (int i = 0; i < edits.size(); i++) {
                if (edits.get(i).canRedo()) return true;
            }
        }

        return false;

    }

    public void redo() {

        // Block edit events during this time
        inUndoRedo = true;

        synchronized (edits) {

            // Run edits in order
            for (int i = 0; i < edits.size(); i++) {

                UndoableEdit edit = edits.get(i);
                if (edit.canRedo()) {
                    edit.redo();
                }

            }

        }

        inUndoRedo = false;

        // Called only after inUndoRedo is cleared, so edits that listeners make to the document
        // are recorded normally.
        notifyUndoPerformed();

    }

    public void undo() {

        // Block edit events during this time
        inUndoRedo = true;

        synchronized (edits) {

            // Run edits in reverse order
            for (int i = edits.size() - 1; i >= 0; i--) {

                UndoableEdit edit = edits.get(i);
                if (edit.canUndo()) {
                    edit.undo();
                }

            }

        }

        inUndoRedo = false;

        notifyUndoPerformed();

    }

    public void clear() {
        edits.clear();
    }

    public void add(UndoableEdit edit) {
        edits.add(edit);
    }

    public void setIgnore(boolean ignoring) {
        this.ignoring = ignoring;
    }

    public void undoableEditHappened(UndoableEditEvent e) {

        if (!inUndoRedo && !ignoring) {

            // In non-coalescing mode only the latest edit is kept.
            if (!coalesce) clear();
            add(e.getEdit());

        }

    }

    /**
     * Sets whether or not undo/redo statements should be coalesced or operated
     * as a group.  By default, every new edit is considered valid, and previous
     * edits are removed, so only one undo/redo statement will ever exist for any
     * given document.
     *
     * @param coalesce When true, new edits do not clear the existing edit steps,
     *                 and undo/redo operate on all collected edits without
     *                 removing them from the list.  Enabling it clears the
     *                 current edits.
     */
    public void setCoalesce(boolean coalesce) {

        this.coalesce = coalesce;

        if (coalesce) clear();

    }

    public boolean getCoalesce() {
        return this.coalesce;
    }

    /**
     * Detaches currentListener (if any) before attaching newListener, so the document does not
     * report to both. Errors while detaching are ignored. Returns newListener so the caller can
     * store it in the same assignment.
     */
    protected static UndoListener replaceListener(Document document, UndoListener currentListener, UndoListener newListener) {

        try {
            if (currentListener != null) {
                document.removeUndoableEditListener(currentListener);
            }
        } catch (Exception ignored) {

        }

        // Attach the new listener to the document
        document.addUndoableEditListener(newListener);

        return newListener;

    }

}
