package com.zalrelix.utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;

/**
 * Static helpers for image file checks, rendering hints, encoding, thumbnails, HSL conversion and
 * scaled loading.
 */
public class ImageTools {

  private static final boolean DEBUG = false;

  private static String imageExtensions[] = {

      "gif", "jpeg", "jpg", "png", "bmp"

  };

  public static boolean isImageFile(File f) {

    String fn = f.getName();

    // With no dot, lastIndexOf gives -1, so the whole name is taken as the extension. For
    // "photo.JPG" the extension is "JPG", which matches case-insensitively.
    String ext = fn.substring(fn.lastIndexOf('.') + 1);

    return isImageFile(ext);

  }

  public static boolean isImageFile(String ext) {

    for (int i = 0; i < imageExtensions.length; i++)

      if (ext.equalsIgnoreCase(imageExtensions[i])) return true;

    return false;

  }

  /**
   * Undoes optimizeGraphics, except that interpolation goes to bilinear rather than to a default
   * value.
   */
  public static void restoreGraphics(Graphics2D g) {

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,

      RenderingHints.VALUE_ANTIALIAS_DEFAULT);

    g.setRenderingHint(RenderingHints.KEY_RENDERING,

      RenderingHints.VALUE_RENDER_DEFAULT);  

    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,

      RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,

        RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);

  }

  public static void optimizeGraphics(Graphics2D g) {

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,

      RenderingHints.VALUE_ANTIALIAS_ON);

    g.setRenderingHint(RenderingHints.KEY_RENDERING,

      RenderingHints.VALUE_RENDER_QUALITY);

    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,

      RenderingHints.VALUE_INTERPOLATION_BICUBIC);

    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,

      RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

  }

  /**
   * Encodes the BufferedImage and returns the encoded bytes
   * @param srcImage the image to convert to a byte array
   * @param imageType the format to encode the file in, examples would be image/png
   * or image/jpeg
   * @param compressionMode the compression type to request
   * @param quality the requested quality to output in, 0.0 is worst, 1.0 is best
   * @return the byte array of the encoded image, or null if it could not be encoded
   */
  public static byte[] imageToFile(BufferedImage srcImage, String imageType, String compressionMode, float quality) {
    try {
      byte[] result = null;
      // The first writer registered for the MIME type is used. If there is none, no exception is
      // raised and the method returns null.
      Iterator writers = ImageIO.getImageWritersByMIMEType(imageType);
      if (writers.hasNext()) {
        ImageWriter writer = (ImageWriter) writers.next();
        // Setting a compression mode on a writer that cannot compress throws
        // UnsupportedOperationException; the catch below turns that into a null result.
        ImageWriteParam param = writer.getDefaultWriteParam();

        // Adjust the float param, if requested
        if (compressionMode != null || quality != 0.0F)
          param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

        if (compressionMode != null)
          param.setCompressionType(compressionMode);

        // A quality of exactly 0.0 means "not requested", so the writer's default quality is kept.
        if (quality != 0.0F)
          param.setCompressionQuality(quality);

        // Directly convert to an array of bytes
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos);
        writer.setOutput(out);
        writer.write(null, new IIOImage(srcImage, null, null), param);
        out.close();
        // The bytes are taken only after write has finished pushing the encoded image through the
        // memory-cached stream.
        result = bos.toByteArray();

      }
      return result;
    } catch (Exception e) {
      // Any encoding failure is printed and reported as a null result.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Encodes the BufferedImage and writes it to the given file
   * @param srcImage the image to encode
   * @param imageType the format to encode the file in, examples would be image/png
   * or image/jpeg
   * @param compressionMode the compression type to request
   * @param quality the requested quality to output in, 0.0 is worst, 1.0 is best
   * @param destination the location to store the encoded image
   * @return true if the image was written, false if no writer handles imageType or writing failed
   */
  public static boolean imageToFile(BufferedImage srcImage, String imageType, String compressionMode, float quality,
    File destination) {

    try {

      Iterator writers = ImageIO.getImageWritersByMIMEType(imageType);
  
      if (writers.hasNext()) {

        ImageWriter writer = (ImageWriter) writers.next();

        ImageWriteParam param = writer.getDefaultWriteParam();

        // Adjust the float param, if requested
        if (compressionMode != null || quality != 0.0F)

          param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

        if (compressionMode != null) param.setCompressionType(compressionMode);

        if (quality != 0.0F) param.setCompressionQuality(quality);

        // Opening the output creates or overwrites the destination file.
        FileImageOutputStream out = new FileImageOutputStream(destination);
        try {
          writer.setOutput(out);

          writer.write(null, new IIOImage(srcImage, null, null), param);
        } finally {
          out.close();
        }
        return true;

      }

    } catch (Exception e) {

      e.printStackTrace();

    }

    return false;

  }

  public static boolean isBMP(String fileExt) {

    return fileExt.equalsIgnoreCase("bmp");

  }

  /**
   * Shrinks only, keeping the aspect ratio, along whichever side overflows its bound by more. For
   * 800x600 into 200x200, factorW is 4 and factorH is 3, so the result is 200x150. Sizes already
   * within bounds come back unchanged.
   */
  public static Dimension calculateImageBestFit(int w, int h, int maxW, int maxH) {

    double ow = w, oh = h;

    double factorW = ((double)w) / ((double)maxW);

    double factorH = ((double)h) / ((double)maxH);

    // On a tie the height branch is taken; both sides then shrink by the same factor anyway.
    boolean scale_by_x = (factorW > factorH);

    if (scale_by_x) {

      if (w > maxW) {

        w = Math.min(w, maxW);

        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        h = (int) (w * (oh / ow) + 0.5);

      }

    } else if (h > maxH) {

      h = Math.min(h, maxH);

      w = (int) (h * (ow / oh) + 0.5);

    }
    return new Dimension(w, h);

  }

  /**
   * Creates a thumbnail of the image scaled to fit within the given size,
   * or null if the image has no size or cannot be scaled
   */
  public static ImageIcon createThumbnail(Image src, int width, int height) {
    try{
      // Image.getWidth returns -1 while the size is still unknown, so an image that is not yet
      // loaded gives null.
      if (src.getWidth(null) > 0 && src.getHeight(null) > 0) {
        Dimension imageDim = ImageTools.calculateImageBestFit(src.getWidth(null),
          src.getHeight(null), width, height);
        int w = imageDim.width;
        int h = imageDim.height;
        Image imageThumb = src.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        // ImageIcon waits for the scaled image to load, so the icon reports its real size.
        return new ImageIcon(imageThumb);
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Creates a thumbnail of the icon scaled to fit within the given size,
   * or null if the icon has no image or cannot be scaled
   */
  public static ImageIcon createThumbnail(ImageIcon icon, int width, int height) {
    try{
      if (icon.getIconWidth() > 0 && icon.getIconWidth() > 0) {
        // check we have a valid image
        if (icon.getImage() == null) return null;

        // render it
        Dimension imageDim = ImageTools.calculateImageBestFit(icon.getIconWidth(),
          icon.getIconHeight(), width, height);
        int w = imageDim.width;
        int h = imageDim.height;
        Image imageThumb = icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH);
        return new ImageIcon(imageThumb);
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * Creates a thumbnail from encoded image data scaled to fit within the given size
   */
  public static ImageIcon createThumbnail(byte[] data, int width, int height) {
    // check we have a valid image
    if (new ImageIcon(data).getImage() == null) return null;
    // render it
    return createThumbnail(new ImageIcon(data), width, height);
  }

  /**
   * Creates a thumbnail from the image file at the given path
   */
  public static ImageIcon createThumbnail(String path, int width, int height) {
    // render it
    return createThumbnail(new File(path), width, height);
  }

  /**
   * Creates a thumbnail from the image file, loading it already subsampled
   * and scaled to fit within the given size
   */
  public static ImageIcon createThumbnail(File file, int width, int height) {
    try{
      // preserveAspect is true, so the box bounds the thumbnail. Any failure, including
      // IOException, is printed and gives null.
      return new ImageIcon(loadImageScaled(file, width, height, true));
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  /**
   * t is wrapped into 0..1 only once, which covers hue plus or minus one third. The channel ramps
   * from p to q over the first sixth, stays at q until one half, and falls back to p by two
   * thirds.
   */
  private static float hueToChannel(float p, float q, float t) {
        if(t < 0.0f) t += 1.0f;
        if(t > 1.0f) t -= 1.0f;
        if(6.0f * t < 1.0f) return p + (q - p) * 6.0f * t;
        if(2.0f * t < 1.0f) return q;
        if(3.0f * t < 2.0f) return p + (q - p) * ((2.0f / 3.0f) - t) * 6.0f;
        return p;
  }

  /**
   * Converts from HSL (Hue, Saturation, Lightness) to a Color
   * @param h a float from 0 to 1
   * @param s a float from 0 to 1
   * @param l a float from 0 to 1
   */
  public static Color HSLToRGB(float h, float s, float l) {
    float r, g, b;
    // Near-zero saturation is a gray, so all three channels equal the lightness.
    if(Math.abs(s) < 0.0001) {
        r = l;
        g = l;
        b = l;
     } else {
        float q = 0;
        if(l < 0.5) {
           q = l * (1.0f + s);
        } else {
           q = l + s - (l * s);
        }
        // Worked example: h=0, s=1, l=0.5 gives q=1 and p=0, so r=1, g=0 and b=0 (pure red).
        float p = (2.0f * l) - q;
        r = hueToChannel(p, q, h + (1.0f / 3.0f));
        g = hueToChannel(p, q, h);
        b = hueToChannel(p, q, h - (1.0f / 3.0f));
     }
     // The float Color constructor rejects components outside 0..1, so h, s and l must stay in
     // range.
     return new Color(r, g, b);
  }

  /**
   * Converts from a Color to HSL (Hue, Saturation, Lightness)
   * @return a 3 element float array, values from 0 to 1
   */
  public static float[] RGBToHSL(Color c) {
    float h, s, l;
    // Only the 8-bit RGB channels are read, scaled to 0..1; alpha is ignored.
    float r = c.getRed() / 255.0f;
    float g = c.getGreen() / 255.0f;
    float b = c.getBlue() / 255.0f;
    float min = Math.min(Math.min(r, g), b);
    float max = Math.max(Math.max(r, g), b);
    float delta = max - min;
    l = (max + min) / 2.0f;

    // A gray has no hue, so hue and saturation are both reported as 0.
    if(delta == 0.0f) {
        h = 0.0f;
        s = 0.0f;
     } else {
       if(l < 0.5f) {
           s = delta / (max + min);
       } else {
           s = delta / (2.0f - max - min);
       }
       if(r == max) {
           // Adding 6 when g < b keeps the hue sector non-negative. Pure red (255,0,0) gives {0,
           // 1, 0.5}, the inverse of the HSLToRGB example.
           h = (g - b) / delta + (g < b ? 6.0f : 0.0f);
       } else if(g == max) {
           h = (b - r) / delta + 2.0f;
       } else {
           h = (r - g) / delta + 4.0f;
       }
       // Divides the sector range 0..6 down to 0..1.
       h /= 6.0f;
    }

    float hsl[] = new float[3];
    hsl[0] = h;
    hsl[1] = s;
    hsl[2] = l;
    return hsl;
  }

  /**
   * Load a BufferedImage from a file and resize it.
   *
   * @param file A file from which to load the image.
   * @param newwidth the final width of the image, if smaller then actual
   * @param newheight the final height of the image, if smaller then actual
   * @param preserveAspect set to true to preserve the aspect ratio of the image
   *
   * @return A BufferedImage containing image read from the file.
  */
  public static BufferedImage loadImageScaled(File file, int newwidth, int newheight, boolean preserveAspect)
    throws IOException {

    // Create an image input stream on the image
    ImageInputStream iis = ImageIO.createImageInputStream(file);
    // createImageInputStream returns null rather than throwing when no provider can read the file.
    if (null == iis)
      throw new IOException("Cannot create image stream from " + file);
    try {

    // Find all image readers that recognize the image format
    Iterator iter = ImageIO.getImageReaders(iis);

    int width = 0;
    int height = 0;
    // Each reader that claims the format is tried in turn. Failures are swallowed except from the
    // last reader, whose exception propagates.
    while (iter.hasNext()) {
      try {
        ImageReader reader = (ImageReader) iter.next();
        try {
          // Attempt to use this reader.  If it fails, try the next one.
          reader.setInput(iis, true, true);
          width = reader.getWidth(0);
          height = reader.getHeight(0);

          if (preserveAspect) {
            // The box is reshaped to the image's aspect ratio: 1600x1200 into 200x200 gives a
            // 200x150 target. Smaller images are also scaled up to fill the box, e.g. 100x50 into
            // 200x200 becomes 200x100.
            double ratio = (double)width / (double)height;
            if (ratio > (double)newwidth / (double)newheight) {
              newheight = (int)(newwidth / ratio);
            }
            else {
              newwidth = (int)(newheight * ratio);
            }
          }

          // Automatically sets the source region to the maximum
          ImageReadParam param = reader.getDefaultReadParam();

          // Subsampling decodes only every Nth pixel, which saves memory on large files. Integer
          // division rounds the factor down, so the subsampled image is never smaller than the
          // target: 1000 wide to 300 uses factor 3, giving 334, and scaleImage finishes the exact
          // resize.
          if (width > newwidth || height > newheight) {
            int xFactor = Math.max(1, width / newwidth);
            int yFactor = Math.max(1, height / newheight);
            if (preserveAspect) {
              // Subsample as little as possible in order to hit the approx image
              // size, but should keep the aspect ratio
              xFactor = yFactor = Math.min(xFactor, yFactor);
            }
            param.setSourceSubsampling(xFactor, yFactor, 0, 0);
          }

          return scaleImage(reader.read(0, param), newwidth, newheight, true);
        }
        finally {
          // Dispose the reader to free resources
          reader.dispose();
        }
      }
      catch (RuntimeException e) {
        // A later reader may still succeed, so the exception is rethrown only when no reader
        // remains.
        if (!iter.hasNext()) throw e;
      }
      catch (IOException e) {
        if (!iter.hasNext()) throw e;
      }
    }
    throw new IOException("No image loader for " + file);
    } finally {
      iis.close();
    }
  }

  /**
   * Returns the same instance when the size already matches; otherwise it returns a new image.
   */
  private static BufferedImage scaleImage(BufferedImage image, int newwidth, int newheight, boolean compatible) {

    int sourceWidth = image.getWidth();
    int sourceHeight = image.getHeight();

    if ((sourceWidth == newwidth) && (sourceHeight == newheight)) {
      // no scaling is needed
      return image;
    }

    // Create a new image with a pixel format that is compatible with
    // the current display
    BufferedImage newImage = null;
    if (compatible) {
      // On a headless system getDefaultScreenDevice throws HeadlessException.
      GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().
        getDefaultScreenDevice().getDefaultConfiguration();
      ColorModel cm = gc.getColorModel();
      WritableRaster tiledRaster = cm.createCompatibleWritableRaster(newwidth, newheight);
      newImage = new BufferedImage(cm, tiledRaster, cm.isAlphaPremultiplied(), null);
    }
    else {
      // Create a new image that uses a compatible image format
      int imageType = image.getType();
      // The BufferedImage(width, height, type) constructor rejects TYPE_CUSTOM, so a standard type
      // is chosen from the source color model.
      if (imageType == BufferedImage.TYPE_CUSTOM) {
        // pick a standard type matching the source color model
        ColorModel cm = image.getColorModel();
        if (cm instanceof IndexColorModel) {
          imageType = BufferedImage.TYPE_BYTE_INDEXED;
        }
        else if (cm.hasAlpha()) {
          imageType = BufferedImage.TYPE_INT_ARGB;
        }
        else {
          imageType = BufferedImage.TYPE_INT_RGB;
        }
      }
      newImage = new BufferedImage(newwidth, newheight, imageType);
    }

    Graphics2D g2d = newImage.createGraphics();
    try {
      // Render the source scaled onto a white background
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      // Transparent source pixels are filled with white rather than carried into the result.
      g2d.drawImage(image, 0, 0, newwidth, newheight, Color.WHITE, null);
    }
    finally {
      g2d.dispose();
    }
    return newImage;
  }

}
