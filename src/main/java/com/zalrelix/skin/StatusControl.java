/*
 * Drives a status label: setStatus shows lasting text, while setTimedStatus flashes a message with
 * the sound and colour registered for an id, then puts the lasting text back. Each timed message
 * runs on its own daemon FlashMessage thread; showStatus first closes any running one and waits
 * until it has cleared flashMessage, so at most one flash updates the label at a time. Label
 * writes go through setLabelText, which defers them with Toolbox.invokeLater.
 */
package com.zalrelix.skin;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.util.Hashtable;

public class StatusControl
{
    public static final int NONE = 0;
    public static final int NOTIFY_ID = 1;
    public static final int ERROR_ID = 2;
    public static final int QUESTION_ID = 3;
    public static final String SOUND_NOTIFY = "notify";
    public static final String SOUND_ERROR = "error";
    public static final String SOUND_QUESTION = "question";

    /**
     * Defaults in milliseconds: 2 cycles of 350 on and 80 off take 860 ms, then the text stays
     * 7000 ms, about 7.86 s before the lasting text returns.
     */
    private static final int DEFAULT_FLASH_CYCLES   = 2;
    private static final int DEFAULT_FLASH_ON       = 350;
    private static final int DEFAULT_FLASH_OFF      = 80;
    private static final int DEFAULT_FLASH_TRAIL    = 7000;

    private InstanceLabel label;
    /**
     * Keyed by id; registerIdentity with an existing id replaces its entry.
     */
    private Hashtable<Integer, StatusIdentify> identities = new Hashtable<Integer, StatusIdentify>();
    private int flashCycles = DEFAULT_FLASH_CYCLES;
    private int flashOn = DEFAULT_FLASH_ON;
    private int flashOff = DEFAULT_FLASH_OFF;
    private int flashTrail = DEFAULT_FLASH_TRAIL;
    /**
     * The lasting text that setStatus sets and a finished flash restores; timed messages never
     * change it.
     */
    private String currentText = "";
    /**
     * Set by showStatus and cleared by the flash thread when it ends; close loops until it is
     * null.
     */
    private FlashMessage flashMessage = null;

    public StatusControl(InstanceLabel label)
    {
        this.label = label;
    }

    public synchronized void registerIdentity(int id, String sound, Color color)
    {
        identities.put(id, new StatusIdentify(sound, color));
    }

    public synchronized void setStatus(String text)
    {
        currentText = text;
        // A null text tells showStatus to stop any flash and show currentText.
        showStatus(NONE, null);
    }

    public synchronized void setTimedStatus(int id, String text)
    {
        showStatus(id, text);
    }

    public int getFlashCycles()
    {
        return flashCycles;
    }

    public synchronized void setFlashCycles(int cycles)
    {
        this.flashCycles = cycles;
    }

    public int getFlashOn()
    {
        return flashOn;
    }

    public synchronized void setFlashOn(int on)
    {
        this.flashOn = on;
    }

    public int getFlashOff()
    {
        return flashOff;
    }

    public synchronized void setFlashOff(int off)
    {
        this.flashOff = off;
    }

    public int getFlashTrail()
    {
        return flashTrail;
    }

    public synchronized void setFlashTrail(int trail)
    {
        this.flashTrail = trail;
    }

    private void showStatus(int id, String text)
    {
        // Closing blocks until the old thread has finished, so its final label write is queued
        // before the new one.
        FlashMessage previous = flashMessage;

        if(previous != null)
            previous.close();

        if(text != null)
        {
            flashMessage = new FlashMessage(text, id);
            flashMessage.start();
        }
        else
            setLabelText(currentText);
    }

    private void setLabelText(String text)
    {
        // A null text is shown as empty, and a null label makes the deferred write a no-op.
        final InstanceLabel target = label;

        Toolbox.invokeLater(new Runnable() {
            public void run()
            {
                if(target != null)
                {
                    if(text == null)
                        target.setText("");
                    else
                        target.setText(text);
                }
            }
        });
    }

    private void applyIdentity(StatusIdentify identity, String text)
    {
        // Text is wrapped in colour markup only when a colour was registered, e.g. 255,0,0 and
        // "Saved" give [color=255,0,0]Saved[/color].
        if((identity != null) && (identity.color != null))
            text = "[color="+ identity.color.getRed() +","+ identity.color.getGreen() +","+ identity.color.getBlue() +"]"+ text +"[/color]";

        setLabelText(text);
    }

    private class FlashMessage extends Thread
    {
        private boolean running = true;
        private String text;
        private int identityId;

        public FlashMessage(String text, int identityId)
        {
            this.text = text;
            this.identityId = identityId;

            // As a daemon, the thread does not keep the JVM alive during a long trail wait.
            setDaemon(true);
        }

        public synchronized void close()
        {
            // Clearing running and notifying wakes run from its current wait so it can end early.
            running = false;
            notifyAll();

            // run clears flashMessage just before it ends, and a finishing thread notifies waiters
            // on itself, so this loop then exits; interrupts are ignored.
            while(flashMessage != null)
            {
                try
                {
                    wait();
                }
                catch(InterruptedException exception)
                {
                }
            }
        }

        @Override
        public synchronized void run()
        {
            // An id without a registered identity plays no sound and shows uncoloured text.
            StatusIdentify identify = identities.get(new Integer(identityId));

            if(identify != null)
                SoundEffects.play(identify.sound);

            // Flash
            for(int index = 0; (index < getFlashCycles()) && running; index++)
            {
                // Turn on the text
                applyIdentity(identify, text);

                // Wait
                try
                {
                    // Timings are read at each wait, so a setter call takes effect on the next
                    // one; zero or negative values skip the wait.
                    int on = getFlashOn();

                    if(on > 0)
                        wait(on);
                }
                catch(InterruptedException exception)
                {
                }

                // Interrupted?
                if(! running)
                    break;

                // Turn off the text
                setLabelText("");

                // Wait
                try
                {
                    int off = getFlashOff();

                    if(off > 0)
                        wait(off);
                }
                catch(InterruptedException exception)
                {
                }
            }

            // Show the text for the trail time (if we weren't interrupted)
            if(running)
            {
                // Turn on the text
                applyIdentity(identify, text);

                // Wait
                try
                {
                    int trail = getFlashTrail();

                    if(trail > 0)
                        wait(trail);
                }
                catch(InterruptedException exception)
                {
                }
            }

            // If we were interrupted, then just clear, otherwise reset the current text
            if(! running)
                setLabelText("");
            else
                setLabelText(currentText);

            // Reached both after a normal finish and after close.
            flashMessage = null;
        }
    }

    /**
     * Sound name and optional colour registered for one status id.
     */
    private class StatusIdentify
    {
        public String sound;
        public Color color;

        public StatusIdentify(String sound, Color color)
        {
            this.sound = sound;
            this.color = color;
        }
    }
}
