/*
 * Four int constants name the kinds of tree-model change, and the constructor stores an event with
 * one of them. The fields are protected and have no accessors, so holders read them directly.
 */
package qnext.gui.contacts;

import javax.swing.event.TreeModelEvent;

/**
 * Holds a tree model event together with its type.
 */
public final class ContactTreeEvent {

    protected static final int NODES_CHANGED = 0;
    protected static final int NODES_INSERTED = 1;
    protected static final int NODES_REMOVED = 2;
    protected static final int STRUCTURE_CHANGED = 3;

    protected TreeModelEvent	event;
    protected int				eventType;


    protected ContactTreeEvent(TreeModelEvent e, int type) {

        event = e;
        eventType = type;
    }
}
