/*
 * Loads a skin update document from a directory and file name, then applies it in two passes:
 * every "instance" node through SkinUpdateInstance, then every "template" node through
 * SkinUpdateTemplate. load is the entry point and sets the DocumentWrapper field that the passes
 * read; any Throwable while reading or applying is printed and swallowed, leaving whatever updates
 * already ran in place.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.DocumentWrapper;
import com.zalrelix.utility.FileTools;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Node;

public final class SkinUpdateParser
{
    private Skin skin;
    private String fileName;
    private String directory;
    private DocumentWrapper documentWrapper;
    
    protected SkinUpdateParser(Skin skin, String directory, String fileName)
    {
        this.skin = skin;
        this.directory = directory;
        this.fileName = fileName;
    }
    
    protected void load()
    {
        try
        {
            byte[] data = FileTools.extractFile(directory, fileName);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

            documentWrapper = new DocumentWrapper(inputStream);
            // If extracting or wrapping the file throws, this call is skipped and nothing is
            // applied.
            applyInstancesAndTemplates();
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }
    
    private void applyInstancesAndTemplates()
    {
        // A fresh SkinUpdateInstance per call means its window list is collected anew for each
        // document.
        SkinUpdateInstance instancePaint = new SkinUpdateInstance(skin, documentWrapper);
        SkinUpdateTemplate templatePaint = new SkinUpdateTemplate(skin, documentWrapper);
        FrameTemplate[] templates = skin.getFrameTemplates();
        Node root = documentWrapper.getRoot();
        Node[] instances;
        Node[] templatesUpdate;
        
        // Apply all the instances of any elements to be updated
        instances = documentWrapper.getNodes(root, "instance");
        for(int index = 0; index < instances.length; index++)
            instancePaint.handleInstance(instances[index], templates);

        // Apply all the updates to the skin templates such as new images for the buttons
        templatesUpdate = documentWrapper.getNodes(root, "template");
        for(int index = 0; index < templatesUpdate.length; index++)
            templatePaint.handleTemplate(templatesUpdate[index]);
    }
}
