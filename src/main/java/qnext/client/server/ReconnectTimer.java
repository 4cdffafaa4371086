package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * This timer causes a 1 second delay in the saving of the config file to
 * prevent attempts to write the file in a tight loop.
 */
public class ReconnectTimer implements ActionListener
{
    private QnextServerCore server;

    private Timer timer;

    protected ReconnectTimer( QnextServerCore server )
    {
        super();

        this.server = server;
    }

    /**
     * Write the config file
     * @param e The timer event
     */
    public void actionPerformed( ActionEvent e )
    {
        server.writeConfigFile();

        timer = null;
    }

    protected void scheduleTimer()
    {
        Toolbox.invokeLater(new Runnable()
        {
            public void run()
            {
                if(timer != null)
                {
                    timer.stop();
                }

                timer = new Timer(1000, ReconnectTimer.this);
                timer.setRepeats(false);
                timer.setCoalesce(true);
                timer.start();
            }
        });
    }
}
