/*
 * Reads an emoticon.txt list from the location given by the key and builds one Emoticon for each
 * valid line. parse loads that file, passes each UTF-8 line to parseLine, and returns the
 * accumulated list. Image files are loaded once per file and protocol through a cache that is
 * cleared when parsing ends. The list keeps growing across calls on one parser, so the manager
 * creates a new parser for each key.
 */
package qnext.services.emoticon;

import com.zalrelix.utility.FileTools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public final class EmoticonParser
{
    private static final String FILE_NAME = "emoticon.txt";

    private List<Emoticon> emoticons = Collections.synchronizedList(new ArrayList<Emoticon>());
    private Hashtable<String, EmoticonImage> imageCache = new Hashtable<String, EmoticonImage>();
    private String archivePath = null;

    private class ResourceData
    {
        private byte[] data;
        private long time;

        private ResourceData(byte[] data, long time)
        {
            this.data = data;
            this.time = time;
        }
    }

    protected List<Emoticon> parse(String key)
    {
        archivePath = key;
        ResourceData emoticonRD = loadFile(FILE_NAME);

        if (emoticonRD != null)
        {
            BufferedReader br = null;

            try
            {
                br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(emoticonRD.data), "utf-8"));

                while (true)
                {
                    String line = br.readLine();
                    if (line == null) break;
                    parseLine(line);
                }

                br.close();
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        imageCache.clear();
        return emoticons;
    }
    
    private String cacheKey(String filename, String protocol)
    {
    	return filename + "?" + protocol;
    }

    /**
     * A line must split into exactly three tab-separated tokens: tag, image file name and
     * protocol. StringTokenizer merges adjacent tabs, so a line with an empty field has too few
     * tokens and is skipped.
     */
    private void parseLine(String line)
    {
    	String filename;
        boolean duplicate = true;
        EmoticonImage eImage;
        StringTokenizer st1 = new StringTokenizer(line, "\t");
        if (st1.countTokens() != 3) return;

        try
        {
            String tag = st1.nextToken();
            filename = st1.nextToken();
            String protocol = st1.nextToken();
            // The first line for a given file and protocol loads the image and is marked not
            // duplicate. Later lines reuse the cached image and keep duplicate true. A file that
            // fails to load is never cached, so each line naming it retries and is then dropped.
            eImage = imageCache.get(cacheKey(filename, protocol));
            if (eImage == null)
            {
            	duplicate = false;
                eImage = loadImage(filename);
                if (eImage != null)
                    imageCache.put(cacheKey(filename, protocol), eImage);
            }
            if (eImage != null)
                emoticons.add(new Emoticon(filename, eImage, tag, duplicate, protocol));
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private EmoticonImage loadImage(String filename)
    {
        ResourceData imageRD = loadFile(filename);
        if(imageRD != null)
            return new EmoticonImage(imageRD.data, imageRD.time);
        return null;
    }

    /**
     * Any exception while reading is swallowed. Null data or a failure prints the file name to
     * standard error and returns null.
     */
    private ResourceData loadFile(String filename)
    {
        try
        {
        	byte[] data = FileTools.extractFile(archivePath, filename);
        	long fileTime = FileTools.getFileTime(archivePath, filename);
        	if(data != null)
            	return new ResourceData(data, fileTime);
        }
        catch (Exception e) { }

        System.err.println("Unable to load emoticon: " + filename);
        return null;
    }
}
