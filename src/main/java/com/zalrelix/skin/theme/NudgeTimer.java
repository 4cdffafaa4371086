package com.zalrelix.skin.theme;

import com.zalrelix.skin.SkinFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * A NudgeTimer is used to nudge a skin frame once, after a short delay.  A nudge asks the ThemeManager
 * to reapply the theme to the given frame.
 *
 */

public class NudgeTimer implements ActionListener
{
    private ThemeManager themeManager;
    private SkinFrame frame;
    private Timer timer;
    
    public NudgeTimer( ThemeManager themeManager, SkinFrame frame ){
        this.themeManager = themeManager;
        this.frame = frame;
        // One-shot 100 ms delay, so the reapply runs later on the Swing event thread.
        this.timer = new Timer( 100, this );
        timer.setRepeats( false );
        timer.start();
    }
    
    public synchronized void actionPerformed( ActionEvent event ){
        // Clearing the timer means the theme is reapplied at most once, even if another event
        // arrives.
        if ( timer != null ){
            timer.stop();
            timer = null;
            themeManager.reapplyTheme( frame );
        }
    }
}
