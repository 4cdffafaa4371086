package com.zalrelix.skin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Applies transition effects between components.
 *
 */
public class TransitionThread extends Thread {
    /**
     * Return values of getAnimationState.
     */
    protected final static int MODE_NONE = 0;
    protected final static int MODE_FADE_IN = 1;
    protected final static int MODE_FADE_OUT = 2;

    private InstanceQuery query;
    private Transition transition;

    private BufferedImage animationBuffer;
    private BufferedImage startImage;
    private BufferedImage endImage;

    private Dimension size;
    private boolean disposed = false;
    private boolean fadingIn = true;
    private boolean prepared = false;

    /**
     * One thread per InstanceQuery. Entries are replaced, never removed: a disposed thread stays
     * until beginTransition swaps in a new one.
     */
    private static Hashtable<InstanceQuery, TransitionThread> threads =
        new Hashtable<InstanceQuery, TransitionThread>();

    private int frameIndex = 0;

    private boolean startCaptured = false;
    private boolean endCaptured = false;

    private Rectangle textBounds = null;
    private Color textColor = Color.BLACK;
    private String text = "";

    private boolean painting = false;

    /**
     * Frames are stacked vertically in one buffer, with frame i at rows i*h to (i+1)*h. For
     * example, an 80x24 component with 10 frames needs an 80x240 buffer. The size is read once
     * here, so a later resize is not reflected.
     */
    private TransitionThread(InstanceQuery query, Transition transition) {
        this.query = query;
        this.transition = transition.copy();

        size = query.getBaseComponent().getSize();

        animationBuffer = new BufferedImage(size.width,
            size.height * transition.getFrames(),
            BufferedImage.TYPE_4BYTE_ABGR);

        startImage = new BufferedImage(size.width,
            size.height, BufferedImage.TYPE_4BYTE_ABGR);

        endImage = new BufferedImage(size.width,
            size.height, BufferedImage.TYPE_4BYTE_ABGR);
    }

    // This method must not be synchronized
    // because it causes a paint operation
    // and the paint operation is likely
    // to call methods on this class.
    protected void captureStartImage() {
        if (disposed || prepared) {
            return;
        }

        Graphics g = startImage.createGraphics();
        // While painting is true, getAnimationState reports FADE_OUT for this query, so the nested
        // paint can tell it is being captured.
        painting = true;
        query.getBaseComponent().paint(g);
        painting = false;
        g.dispose();

        startCaptured = true;

        // Frames are only built once both images exist; until then this returns early.
        buildFrames();
    }

    // This method must not be synchronized
    // because it causes a paint operation
    // and the paint operation is likely
    // to call methods on this class.
    protected void captureEndImage() {
        if (disposed || prepared) {
            return;
        }

        Graphics g = endImage.createGraphics();
        painting = true;
        query.getBaseComponent().paint(g);
        painting = false;
        g.dispose();

        endCaptured = true;

        buildFrames();
    }

    /**
     * Blends the two images into every frame, drops the source images and starts the thread. The
     * prepared flag keeps later captures from rebuilding.
     */
    private void buildFrames() {
        if (disposed || prepared) {
            return;
        }

        synchronized (this) {
            if (!startCaptured || !endCaptured) {
                return;
            }

            Graphics2D g = animationBuffer.createGraphics();
            Skin.prepareGraphics(g);
            Composite composite = g.getComposite();

            Font font = query.getBaseComponent().getFont();

            // Build individual frames based on
            // startImage, endImage, and transition
            for (int i = 0; i < transition.getFrames(); i++) {
                // Draw the start image first
                g.drawImage(startImage, 0, i * size.height, null);

                // Blend the end image over it by the frame's progress
                float ea = (float) i / (float) (transition.getFrames() - 1);
                // Alpha rises linearly from 0 to 1. With 5 frames it is 0, 0.25, 0.5, 0.75, 1, so
                // the first frame shows the start image and the last shows the end image.
                g.setComposite(AlphaComposite.getInstance(
                            AlphaComposite.SRC_OVER, ea));
                g.drawImage(endImage, 0, i * size.height, null);

                // Restore original composite value
                g.setComposite(composite);

                if (transition.getTextAnimate()) {
                    // Composite in animated text scaling
                    g.setColor(textColor);
                    // The text grows with the same alpha, from size 0 in the first frame to full
                    // size in the last, rounded: size 12 at 0.25 gives 3. textBounds is read here,
                    // so setTextInfo must run before both images are captured.
                    int fontHeight = (int) (font.getSize() *
                        ea + 0.5);
                    g.setFont(FontMapper.getInstance().createFont(font.getFontName(),
                        font.getStyle(), fontHeight));
                    FontMetrics fm = g.getFontMetrics();
                    Rectangle2D rect = fm.getStringBounds(text, g);
                    // Centred horizontally in textBounds, then shifted into frame i's slice by
                    // adding i * size.height.
                    float x = (float) (textBounds.x + (textBounds.width / 2)) -
                        (float) (rect.getWidth() / 2);
                    float y = (float) (textBounds.y - textBounds.height) +
                        (float) rect.getHeight();
                    g.drawString(text, x, y + (i * size.height) -
                        fm.getMaxDescent());
                }
            }

            prepared = true;

            startImage = null;
            endImage = null;

            // run is synchronized, so it begins stepping only after buildFrames leaves the
            // monitor.
            start();
        }
    }

    private boolean isPrepared() {
        return prepared;
    }

    private boolean isFadingIn() {
        return fadingIn;
    }

    private synchronized void setFadingIn(boolean fadingIn) {
        this.fadingIn = fadingIn;
    }

    private synchronized boolean isActive() {
        return !disposed;
    }

    private synchronized void dispose() {
        disposed = true;
        startImage = null;
        endImage = null;
        animationBuffer = null;
        notifyAll();
    }

    /**
     * Copies slice frameIndex of the buffer onto the component at full size.
     */
    private synchronized void drawFrame(Graphics g) {
        g.drawImage(animationBuffer, 0, 0, size.width, size.height,
            0, frameIndex * size.height,
            size.width, (frameIndex + 1) * size.height,
            null);
    }

    /**
     * Components with no transition, or with a transition that does not animate text, paint
     * normally (FADE_IN). For text transitions the result is FADE_OUT only during this query's
     * capture paint, and NONE otherwise.
     */
    protected static int getAnimationState(InstanceQuery query) {
        Transition transition = findTransition(
            query.getComponentTemplate(), query.getFrameComponent());

        if (transition != null) {
            if (!transition.getTextAnimate()) {
                // Normal case
                return MODE_FADE_IN;
            }
            else {
                // While the component is being captured for a transition,
                // report FADE_OUT so the nested paint does not start
                // another transition.
                TransitionThread thread = threads.get(query);
                if (thread != null && thread.painting) {
                    return MODE_FADE_OUT;
                }
                else {
                    return MODE_NONE;
                }
            }
        }
        else {
            // No transition exists, allow paint to proceed as normal
            return MODE_FADE_IN;
        }
    }

    protected static void setTextInfo(InstanceQuery query, String text,
        Rectangle textBounds, Color textColor)
    {
        // Set up info needed in order to composite animated text
        // during transitions.
        synchronized (query) {
            // Locks on the query, as beginTransition and endTransition do, so all three see the
            // same registry entry.
            TransitionThread thread = threads.get(query);
            if (thread != null) {
                thread.text = text;
                thread.textBounds = textBounds;
                thread.textColor = textColor;
            }
        }
    }

    private static Transition findTransition(ComponentTemplate template,
        FrameComponent component)
    {
        Transition transition = null;

        if (component != null || template != null) {
            if (component instanceof FrameButton) {
                transition = ((FrameButton) component).getTransition();
            }
            if (component instanceof FrameToolIcon) {
                transition = ((FrameToolIcon) component).getTransition();
            }

            if (transition == null) {
                if (template instanceof ComponentButton) {
                    transition = ((ComponentButton) template).getTransition();
                }
                if (template instanceof ComponentToolIcon) {
                    transition = ((ComponentToolIcon) template).getTransition();
                }
            }
        }

        return transition;
    }

    /**
     * Returns the thread only when a new one is created. If one is running, only its direction
     * changes and null is returned, so a fade can reverse mid-way from the current frame.
     */
    protected static TransitionThread beginTransition(
        InstanceQuery query, boolean fadingIn)
    {
        synchronized (query) {
            TransitionThread thread = threads.get(query);

            if (thread != null && !thread.isActive()) {
                // Old thread that is no longer in use
                thread = null;
            }

            if (thread == null) {
                // First time to start transition
                if (!query.getBaseComponent().isEnabled()) {
                    // Do not start transitions on disabled components
                    return null;
                }

                // Find a transition to apply
                Transition transition = findTransition(
                        query.getComponentTemplate(), query.getFrameComponent());

                if (transition == null) {
                    // No transition to apply, just exit
                    return null;
                }

                // Starting a new transition.
                thread = new TransitionThread(query, transition);
                threads.put(query, thread);

                // Fill in start or end image as appropriate
                if (fadingIn) {
                    // Only one image is captured here. Frames stay unbuilt until the other capture
                    // method also runs.
                    thread.captureStartImage();
                }
                else {
                    thread.captureEndImage();

                    // Set frame index to last possible value
                    thread.frameIndex = thread.transition.getFrames() - 1;
                }

                thread.setFadingIn(fadingIn);

                return thread;
            }
            else {
                // Transition already in progress; maybe need to reverse it
                thread.setFadingIn(fadingIn);
                return null;
            }
        }
    }

    protected static void endTransition(InstanceQuery query) {
        synchronized (query) {
            TransitionThread thread = threads.get(query);
            if (thread != null) {
                // dispose wakes the run loop through notifyAll. The loop keeps stepping to an end,
                // but paintTransition no longer draws it.
                thread.dispose();
            }
        }
    }

    protected static boolean paintTransition(InstanceQuery query,
        Graphics graphics)
    {
        synchronized (query) {
            TransitionThread thread = threads.get(query);
            if (thread != null && thread.isActive() && thread.isPrepared()) {
                thread.drawFrame(graphics);
                return true;
            }
            return false;
        }
    }

    @Override
    public synchronized void run() {
        try {
            for (;;) {
                // Move one frame forward or backward as appropriate
                if (isFadingIn()) {
                    frameIndex++;
                }
                else {
                    frameIndex--;
                }

                // Ends once the index passes either end, so a reversal near an end just finishes
                // sooner.
                if (frameIndex < 0 || frameIndex >= transition.getFrames()) {
                    // Finished with transition period
                    return;
                }

                // Redraw component
                query.getBaseComponent().repaint();

                // Wait for a frame period time
                try {
                    wait(transition.getTime() / transition.getFrames());
                }
                catch (InterruptedException e) {
                    // Don't care if object is disposed
                    // or if it is time for the next frame
                }
            }
        }
        finally {
            // Force removal of this thread
            dispose();
            // Redraw correct state of button
            query.getBaseComponent().repaint();
        }
    }
}
