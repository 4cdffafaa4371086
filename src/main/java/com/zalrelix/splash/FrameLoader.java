/*
 * Reads a splash description XML file out of an archive and fills a caller-supplied SplashModel
 * from it. load extracts the bytes and wraps them as a document. parseDocument then reads the root
 * size, the font elements, the text elements and the frame elements, in that order, passing a
 * fallback value for every attribute. Frame images are loaded from the same archive, relative to
 * the directory of the description file. Frames are appended in document order, so the first frame
 * element becomes frame 0.
 */
package com.zalrelix.splash;

import com.zalrelix.skin.SkinParser;
import com.zalrelix.utility.DocumentTools;
import com.zalrelix.utility.DocumentWrapper;
import com.zalrelix.utility.FileTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.w3c.dom.Node;

public final class FrameLoader
   {
   private String fileName;
   private String archivePath;   
   private DocumentWrapper document;
   private SplashModel model;

   /**
    * Shared helper for typed attribute reads. Every call below passes its own fallback value.
    */
   private DocumentTools tools = new DocumentTools(null);
   
   public FrameLoader(String ap, String fn, SplashModel model)
      {
      this.archivePath = ap;
      this.fileName = fn;
      this.model = model;
      }
      
   /**
    * Must run before the model is used. An IOException raised while extracting the file goes to
    * the caller.
    */
   public void load() throws IOException
      {
      byte[] bytes = FileTools.extractFile(archivePath, fileName);
      
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      document = new DocumentWrapper(bais);
      
      parseDocument();                  
      } // method
   
 
   private void parseDocument() 
      {
      Node root = document.getRoot();   
      Node[] nodes;
      
      // Without width or height attributes the size becomes 300x200, which replaces the model's
      // own default.
      int width = tools.getIntegerValue(root.getAttributes(), "width", 300);
      int height = tools.getIntegerValue(root.getAttributes(), "height", 200);
      model.setSize(new Dimension(width,height));
      
      String fontName = "SansSerif";
      int fontStyle = Font.PLAIN;  
      int fontSize = 10; 
      
      nodes = document.getNodes(root, "font");
      String value;

      // Each font element starts from the values set before it and overrides only the attributes
      // it names. With several elements, the last one that sets an attribute wins.
      for (int i = 0; i < nodes.length; i++)
         {           
         // name
         fontName = tools.getValue(
            nodes[i].getAttributes(), 
            "name",
            fontName);
         
         // style
         fontStyle = tools.getIntegerValue(nodes[i].getAttributes(), "style", fontStyle);
         
         // size
         fontSize = tools.getIntegerValue(nodes[i].getAttributes(), "size", fontSize);
         } // for nodes font
         
      model.setFont(new Font(fontName, fontStyle, fontSize));

      nodes = document.getNodes(root, "text");
      
      for (int i = 0; i < nodes.length; i++)
         {
         // Text lines are keyed by field, which defaults to "info". A repeated field replaces the
         // earlier line in the model.
         String id = tools.getValue(nodes[i].getAttributes(), "field", "info");
         Color color = tools.getColorValue(nodes[i].getAttributes(), "color", Color.BLACK);
         int x = tools.getIntegerValue(nodes[i].getAttributes(), "x", 0);
         int y = tools.getIntegerValue(nodes[i].getAttributes(), "y", 0);
         int rx = tools.getIntegerValue(nodes[i].getAttributes(), "rx", 0);
         int ry = tools.getIntegerValue(nodes[i].getAttributes(), "ry", 0);
         
         TextLine textLine = new TextLine(id, color, x, y, rx, ry);
         
         model.putTextLine(id, textLine);
         } // for nodes            
   
      // get the frames
      nodes = document.getNodes(root, "frame");
      
      for (int i = 0; i < nodes.length; i++)
         {
         AnimationFrame frame = new AnimationFrame();
         
         frame.setFrameId(
            tools.getValue(nodes[i].getAttributes(), "id", null));
            
         frame.setDelay(
            tools.getLongValue(nodes[i].getAttributes(), "delay", 0L));
            
         value = tools.getValue(nodes[i].getAttributes(), "goto", null);
         if (value != null)
            frame.setGotoFrameId(value);

         // image
         String image = tools.getValue(nodes[i].getAttributes(), "image", null);
         // Keeps the directory prefix including the slash. For "splash/anim.xml" with image
         // "f1.jpg" the path is "splash/f1.jpg". With no slash, lastIndexOf gives -1 and the
         // prefix is empty.
         String path = fileName.substring(0, fileName.lastIndexOf("/") + 1);

         // No region is set here, so loaded frames keep a null region.
         frame.setImage(
            SkinParser.loadBytes(archivePath, null, path + image));
         
         // add this frame to the model
         model.addFrame(frame);
         } // for nodes         
      } // method
   } // class FrameLoader
