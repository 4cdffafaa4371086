/*
 * Applies "template" update nodes to skin component templates found by id. handleTemplate needs
 * non-empty action and id attributes and an existing template; only the "imageset" action is
 * handled, and applyImageToTemplate only changes a button template's base image.
 */
package com.zalrelix.skin;

import com.zalrelix.utility.DocumentWrapper;

import javax.swing.ImageIcon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SkinUpdateTemplate
{
    private Skin skin;
    private DocumentWrapper documentWrapper;

    protected SkinUpdateTemplate(Skin skin, DocumentWrapper documentWrapper)
    {
        this.skin = skin;
        this.documentWrapper = documentWrapper;
    }

    protected void applyImageToTemplate(NamedNodeMap attributes, ComponentTemplate template)
    {
        String field = documentWrapper.getValue(attributes, "field", "base");
        String imageFile = documentWrapper.getValue(attributes, "value", "");
        // The icon is passed on even when findImage returns null for the name.
        ImageIcon imageIcon = Skin.findImage(imageFile);
        
        if(template instanceof ComponentButton)
        {
            ComponentButton button = (ComponentButton)template;
            
            // Field defaults to "base"; other field names and non-button templates leave the
            // template unchanged.
            if("base".equals(field))
                button.setBaseImage(imageIcon);          
        }
    }
    
    protected void handleTemplate(Node node)
    {
        NamedNodeMap attributes = node.getAttributes();
        String actionString = documentWrapper.getValue(attributes, "action", "");
        String idString = documentWrapper.getValue(attributes, "id", "");
        
        if((actionString.length() > 0) && (idString.length() > 0))
        {
            ComponentTemplate template = skin.findTemplate(idString);

            if(template != null)
            {
                if("imageset".equals(actionString))
                    applyImageToTemplate(attributes, template);
            }
        }
    }
}
