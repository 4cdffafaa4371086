package com.zalrelix.utility;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;

public class BMPLoader
 {

  // --- Methods ---
  public static ImageIcon loadBitmap (byte[] data)
   {

    try
     {

      // Get an ImageReader that knows how to read BMP
      Iterator it = ImageIO.getImageReadersByFormatName ("bmp");
      if (!it.hasNext()) return (null);

      // Attempt to decode the input data from source
      ImageReader imageReader = (ImageReader) it.next();
      ImageInputStream imageInput = new MemoryCacheImageInputStream (new ByteArrayInputStream (data));
      imageReader.setInput (imageInput);
      BufferedImage bitmap = imageReader.read (0);

      // Convert image to PNG format and return
      data = ImageTools.imageToFile (bitmap, "image/png", null, 0.0F);
      ImageIcon imageIcon = new ImageIcon (data);
      imageInput.close();
      return (imageIcon);

     }
    catch (Exception e)
     {
      // Just print for diagnostics
      e.printStackTrace();
      return (null);
     }

   }

  public static ImageIcon loadBitmap (String file)
   {
    return (loadBitmap (FileTools.readFile (file)));
   }

 }
