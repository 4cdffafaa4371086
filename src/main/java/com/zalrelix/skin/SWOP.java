/*
 * Packages one Swing call as an operation code, a target and an argument, and hands it as a
 * Runnable to Toolbox.invokeLater, or to Toolbox.invokeAndWait when waiting is requested. Instance
 * go sends one operation. Static go sends a batch inside a single Runnable, so the operations run
 * one after another in array order. executeOperation maps each code to a cast and a call, so
 * target and argument must have the types that code expects or the Runnable fails with
 * ClassCastException. Codes without a case do nothing.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

// --------------------------
// THREAD SAFE CLASS for SET

public final class SWOP {
    //
    // this class provides a method to 'execute' all AWT operations on the
    // event thread.  It provides SWing OPerations
    //
    public final static int OP_SHOW_DIALOG = 0;
    /**
     * Codes serve as switch labels in executeOperation and must stay distinct; a new code needs
     * its own case there, or it is ignored.
     */
    public final static int OP_ENABLE_DIALOG = 1;
    public final static int OP_ENABLE_COMPONENT = 2;
    public final static int OP_SHOW_COMPONENT = 3;
    public final static int OP_SET_PASSWORD_TEXT = 4;
    public final static int OP_SHOW_WIZARD = 5;
    public final static int OP_SET_TEXT_COMPONENT = 6;
    public final static int OP_DISPOSE_APP = 7;
    public final static int OP_APPEND_TEXT_AREA =8;
    public final static int OP_REPAINT_COMPONENT = 9;
    public final static int OP_REPAINT_COMPONENT_RECT = 10;
    public final static int OP_GENERIC_TREE_NODE_CHANGED = 11;
    public final static int OP_REQUEST_FOCUS_COMPONENT = 12;
    public final static int OP_SET_TEXT_LABEL = 13;
    public final static int OP_SET_TABLE_CHANGED = 14;
    public final static int OP_REVALIDATE_COMPONENT = 15;
    public final static int OP_REMOVE_COMPONENT = 16;
    public final static int OP_SET_BUTTON_ICON = 17;
    public final static int OP_SHOW_FRAME = 18;
    public final static int OP_FRAME_TO_FRONT = 19;

    protected int operation;
    protected Object target;
    protected Object argument;
    /**
     * Defaults to false, so the three-argument constructor gives an operation that go passes to
     * Toolbox.invokeLater rather than invokeAndWait.
     */
    protected boolean    waitForCompletion = false;

    public SWOP(int operation, Object target, Object argument) {
        this.operation = operation;
        this.target = target;
        this.argument = argument;
    }

    public SWOP(int operation, Object target, Object argument, boolean waitForCompletion) {
        this(operation,target,argument);
        this.waitForCompletion = waitForCompletion;
    }

    /**
     * Each call queues a new run with the current field values, so one SWOP can be sent several
     * times.
     */
    public void go() {
        executeLater(operation, target, argument,waitForCompletion);
    }

    /**
     * The array is read when the Runnable runs, not when go is called, so without waiting,
     * elements changed in the meantime are what get executed. A null element raises
     * NullPointerException and stops the remaining operations.
     */
    public static void go(final SWOP swops[], boolean waitForCompletion) {
        Runnable run = new Runnable() {
            public void run() {
                for (int i = 0; i < swops.length; i++)
                    executeOperation(swops[i].operation, swops[i].target, swops[i].argument);
            }
        };
        if (waitForCompletion)
            Toolbox.invokeAndWait(run);
        else
            Toolbox.invokeLater(run);
    }

    /**
     * Values are copied into final parameters captured by the Runnable, so later changes to a
     * SWOP's fields do not affect a run already queued.
     */
    private static void executeLater(final int operation, final Object target, final Object argument, boolean waitForCompletion) {
        Runnable run = new Runnable() {
            public void run() {
               executeOperation(operation, target, argument);
            }
        };
        if (waitForCompletion)
            Toolbox.invokeAndWait(run);
        else
            Toolbox.invokeLater(run);
    }

    private static void executeOperation(int operation, Object target, Object argument) {
        // Boolean arguments are unboxed, so a null argument for a show, enable or wizard code
        // throws NullPointerException inside the Runnable.
        switch(operation) {
            case OP_SHOW_DIALOG:
                ((JDialog)target).setVisible(((Boolean)argument).booleanValue());
                break;
            case OP_ENABLE_DIALOG:
                ((JDialog)target).setEnabled(((Boolean)argument).booleanValue());
                break;
            case OP_ENABLE_COMPONENT:
                // An InstanceQuery target is replaced by its base component; any other target must
                // be a JComponent.
                if (target instanceof InstanceQuery)
                    ((InstanceQuery)target).getBaseComponent().setEnabled(((Boolean)argument).booleanValue());
                else
                    ((JComponent)target).setEnabled(((Boolean)argument).booleanValue());
                break;
            case OP_SHOW_COMPONENT:
                if (target instanceof InstanceQuery)
                    ((InstanceQuery)target).getBaseComponent().setVisible(((Boolean)argument).booleanValue());
                else
                    ((JComponent)target).setVisible(((Boolean)argument).booleanValue());
                break;
            case OP_SET_PASSWORD_TEXT:
                ((InstancePassword)target).setText((String)argument);
                break;
           // The Boolean chooses between calling Wizard.show and Wizard.hide rather than being
           // passed on as a flag.
           case OP_SHOW_WIZARD:
                if (((Boolean)argument).booleanValue())
                   ((Wizard)target).show();
                else
                   ((Wizard)target).hide();
                break;
            case OP_SET_TEXT_COMPONENT:
                ((JTextComponent)target).setText((String)argument);
                break;
           case OP_DISPOSE_APP:
                ((SkinApplication)target).dispose();
                break;
            case OP_APPEND_TEXT_AREA:
                ((JTextArea)target).append((String)argument);
                break;
            case OP_REPAINT_COMPONENT:
                ((JComponent)target).repaint();
                break;
            // Repaints only the given Rectangle instead of the whole component.
            case OP_REPAINT_COMPONENT_RECT:
                ((JComponent)target).repaint((Rectangle)argument);
                break;
            case OP_GENERIC_TREE_NODE_CHANGED:
                ((GenericTreeModel)target).nodeChanged((DefaultMutableTreeNode)argument);
                break;
            case OP_REQUEST_FOCUS_COMPONENT:
                if (target instanceof InstanceQuery)
                    ((InstanceQuery)target).getBaseComponent().requestFocusInWindow();
                else
                    ((JComponent)target).requestFocusInWindow();
                break;
            case OP_SET_TEXT_LABEL:
                ((InstanceLabel)target).setText((String)argument);
                break;
            case OP_SET_TABLE_CHANGED:
                ((JTable)target).tableChanged((TableModelEvent)argument);
                break;
            case OP_REVALIDATE_COMPONENT:
                if (target instanceof InstanceQuery)
                    ((InstanceQuery)target).getBaseComponent().revalidate();
                else
                    ((JComponent)target).revalidate();
                break;
            // The argument is the child to remove, taken from the container itself or from an
            // InstanceQuery's base component.
            case OP_REMOVE_COMPONENT:
                if (target instanceof InstanceQuery)
                    ((InstanceQuery)target).getBaseComponent().remove((Component)argument);
                else
                    ((Container)target).remove((Component)argument);
                break;
            case OP_SET_BUTTON_ICON:
                ((AbstractButton)target).setIcon((Icon)argument);
                break;
            case OP_SHOW_FRAME:
                ((JFrame)target).setVisible(((Boolean)argument).booleanValue());
                break;
            // Example: a frame iconified while maximized has extended state
            // ICONIFIED|MAXIMIZED_BOTH = 1|6 = 7. Since 7 & 1 is non-zero, the state is set to
            // NORMAL (0), which also drops the maximized bits before toFront runs.
            case OP_FRAME_TO_FRONT:
                //
                // Turn off iconified flag if set.
                //
                if ((((JFrame)target).getExtendedState() & JFrame.ICONIFIED) != 0)
                    ((JFrame)target).setExtendedState(JFrame.NORMAL);
                ((JFrame)target).toFront();
                break;
        }
    }

}
