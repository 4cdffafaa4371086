/*
 * Runs media-format detection through KJMFInit and passes its progress to a DetectCallback.
 * startJmfInit first copies the detect version of jmf.properties into place, then hands this
 * object to KJMFInit as both notify sink and text provider, with text resolved from the skin
 * string table. Notifications with id 0 carry a label for onDetected on the Swing event thread; id
 * 1 carries an action, and stopped or canceled ends detection through onDetectFinished.
 */
package qnext.client.server;

import com.zalrelix.utility.FileTools;
import com.sun.media.vfw.IJMFDetectNotify;

import java.io.File;

import javax.swing.SwingUtilities;

import jmapps.util.IJMFProviderText;
import jmapps.util.KJMFInit;

public class FormatDetector implements IJMFDetectNotify, IJMFProviderText 
{
    private QnextServerCore client = null;
    
    private DetectCallback callback = null;
    
    private static final String JMF_PROPERTIES = "jmf.properties";
    private static final String DETECT_PREFIX = "detect.";
    private static final String FORMATS_FILE = "formats.xml";
    
    public FormatDetector(QnextServerCore client, DetectCallback callback)
    {
        this.client = client;
        this.callback = callback;
    }
    
    public interface DetectCallback 
    {
        public void onDetected(String label);
        
        public void onDetectFinished(int rc);
    }
    
    /* IJMFDetectNotify */
    public void notify(int id, final Object val) 
    {
        final int messageType = 0;
        final int actionType = 1;
        
        // Labels are posted with invokeLater so the callback runs on the event thread; finish
        // codes are delivered on the notifying thread itself.
        if (id == messageType) 
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (callback != null)
                        callback.onDetected((String) val);
                }
            });
        }
        else if (id == actionType) 
        {            
            // Stopped maps to result 0 and canceled to 1; any other action value is ignored.
            if (IJMFDetectNotify.ACTION_STOPPED.equals(val))
            {
                if (callback != null)
                    callback.onDetectFinished(0);
            }
            else if (IJMFDetectNotify.ACTION_CANCELED.equals(val))
            {
                if (callback != null)
                    callback.onDetectFinished(1);
            }
        }
    }
    
    public static void copyJmfProperties() 
    {
        FileTools.copyFile(DETECT_PREFIX + JMF_PROPERTIES, JMF_PROPERTIES);
    }
    
    public static boolean jmfPropertiesExist() 
    {
        return (new File(JMF_PROPERTIES)).exists();
    }
    
    /* IJMFProviderText */
    public String getString(String key) 
    {
        return client.skin.findStringTableEntry(key);
    }
    
    public void startJmfInit()
    {
        FormatDetector.copyJmfProperties();
        
        try 
        {
            new KJMFInit(null, null, null, this, this, FORMATS_FILE);
        }
        catch (Throwable ex) 
        {
            ex.printStackTrace();
        }
    }
}
