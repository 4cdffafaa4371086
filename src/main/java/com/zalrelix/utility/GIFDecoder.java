/*
 * Turns GIF bytes into full-canvas ARGB frames with per-frame delays, then shrinks their memory by
 * re-encoding each frame as PNG bytes in the background. The constructor runs readFrames, which
 * sets frameCount and the per-frame offset, delay, disposal and transparency arrays, then
 * composeFrames, which depends on those arrays, and then starts a background task that calls
 * encodeFrames. getFrame serves the in-memory composites until encodeFrames swaps in the PNG bytes
 * under the object's lock; after that it decodes PNG bytes into ImageIcons held by soft
 * references. Width and height come from header bytes 6 to 9 and become the scaled size once
 * composition ends.
 */
package com.zalrelix.utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GIFDecoder {	
	/**
	 * Each code equals the position of its name in DISPOSAL_NAMES, which is how readFrames fills
	 * disposalMethods.
	 */
	private static final int DISPOSAL_UNSPECIFIED = 0;
	private static final int DISPOSAL_DO_NOT_DISPOSE = 1;
	private static final int DISPOSAL_RESTORE_BACKGROUND = 2;
	private static final int DISPOSAL_RESTORE_PREVIOUS = 3;
	
	// properties
	private int frameCount = 0;
	/**
	 * Milliseconds, always 20 or more after readFrames, because smaller values become 100.
	 */
	private int[] delays = null;
	private int[] frameTops = null;  // where to place this frame
	private int[] frameLefts = null; 
	private int[] disposalMethods = null; 
	private boolean[] transparentFlags = null;
	private int width = 0;  // full image dimensions
	private int height = 0;

	private Color backgroundColor = Color.BLACK;
	
	private byte[][] frameData = null;  // PNG frame images
	/**
	 * The garbage collector may clear these icons; getFrame rebuilds any cleared icon from
	 * frameData.
	 */
	private SoftReference[] cachedIcons = null;

	/**
	 * Stays non-null until encodeFrames publishes frameData, and both fields change together under
	 * the lock.
	 */
	private  BufferedImage[] compositeFrames = null;  // images to compose into frameData

	
	/**
	 * Scaling applies only when scaleWidth and scaleHeight are both positive. On a failure
	 * frameCount is 0, so getFrame returns null and getDelay returns 100.
	 */
	public GIFDecoder(byte[] gif, int scaleWidth, int scaleHeight) {
		width = GIFIcon.getWidth(gif);
		height = GIFIcon.getHeight(gif);
		
		try {
			BufferedImage[] images = readFrames(gif);

			// optional scaling...
			Dimension scaleSize = null;
			// Best fit needs positive sizes on both sides, so a header that gives a zero width or
			// height disables scaling.
			if ((scaleWidth > 0) && (scaleHeight > 0) && (width > 0) && (height > 0)) {
				scaleSize = ImageTools.calculateImageBestFit(width, height, scaleWidth, scaleHeight);
			}
			
			compositeFrames = composeFrames(images, scaleSize);

			// compress by converting to individual PNG in the background...
			BackgroundTask backgroundLoader = new BackgroundTask("Serialize GIFDecoder Composite Images", true) {
				@Override
				public void performTask() {
					encodeFrames();
				}
			};
			backgroundLoader.start();
			
		} catch (Throwable t) {
			// failures leave the decoder without usable frames
			reset();
			t.printStackTrace();
		}
	}
	
	
    /**
     * Returns a copy, so callers cannot change the stored delays; a failed read gives an empty
     * array.
     */
    public int[] getDelays() {
    	// make a copy to avoid any kind of contention
    	if (delays != null) {
    		int[] theDelays = new int[delays.length];
    		System.arraycopy(delays, 0, theDelays, 0, delays.length);
    		return theDelays;
    	} 
    	
        return new int[0];
    }

    
    public int getNumFrames() {
        return frameCount;
    }


    /**
     * While frameData is null, the composites are returned. If the composites are already gone,
     * encodeFrames set frameData in the same locked block, so the second check finds it.
     */
    public Image getFrame(int index) {
    	if ((index >= 0) && (index < frameCount)) {
    		// split up serialization needs...
    		if (frameData == null) {
    			synchronized(this) {
    				if (compositeFrames != null) {
    					return compositeFrames[index];
    				}
    			}
    			
    			// Both arrays are null only if composition never produced frames.
    			if (frameData == null) {
    				return null;  // no frames available
    			}
    		}
    		    		
    		// Created on the first PNG-backed request and sized to frameCount.
    		if (cachedIcons == null) {
    			cachedIcons = new SoftReference[frameCount];
    		}
    		
            ImageIcon icon = ((cachedIcons[index] == null) ? null : (ImageIcon)cachedIcons[index].get());

            if (icon == null) {
            	// Decodes the PNG bytes that encodeFrames produced for this frame.
            	icon = new ImageIcon(frameData[index]);
            	cachedIcons[index] = new SoftReference(icon);
            }
            
            return icon.getImage();
    	} else {
    		return null;
    	}
    }


    public int getDelay(int frame) {
        if ((frame >= 0) && (frame < frameCount)) {
            return delays[frame];
        }
        	
        // Out-of-range frames get a 100 ms delay, the same value readFrames gives to missing or
        // very short delays.
        return 100; // default...
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }
    

    /**
     * Only frameCount and delays are cleared; the other arrays keep their contents, but a zero
     * frameCount keeps every index lookup from reaching them.
     */
    private void reset() {
    	frameCount = 0;
        delays = null;
    }

    
    /**
     * Fills a local array first, so getFrame never sees a partly filled frameData. On any failure
     * it returns early and the composites stay in use.
     */
    private void encodeFrames() {
    	if (compositeFrames == null) {
    		return;
    	}
    	

    	// serialize images, help GC along as we go...
    	byte[][] encodedFrames = new byte[frameCount][];
    	
    	for (int index = 0; index < frameCount; index++) {
    		try {
    			encodedFrames[index] = ImageTools.imageToFile(compositeFrames[index], "image/png", null, 0f);

    			// try and encourage GC
    			compositeFrames[index].flush();
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			
    			return;  // encoding failed, keep using the composite frames
    		}
    	}

    	// The frameData and compositeFrames fields change in one locked block, so a locked reader
    	// sees either the composites or the encoded bytes.
    	synchronized(this) {
    		frameData = encodedFrames;
    		compositeFrames = null;
    	}
    }

    
    /**
     * src is the running canvas carried from frame to frame; each composite is a snapshot of it
     * with the current frame drawn on top.
     */
    private BufferedImage[] composeFrames(BufferedImage[] images, Dimension scaleSize) {
    	if (images == null) {
    		return null;
    	}
    	
        BufferedImage[] composites = new BufferedImage[frameCount];
        BufferedImage src = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g;
        
    	// A new ARGB image starts fully transparent, so the background fill happens only when the
    	// first frame has no transparent color.
    	if (!transparentFlags[0]) {
            g = src.createGraphics();
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.dispose();
        }

        for (int index = 0; index < frameCount; index++) {
            // create composite buffer for this image
            BufferedImage frame = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

            
            // Step 1:  Copy previous frame into our new composite
            g = frame.createGraphics();
            // The canvas goes in first, then the frame at its own offset, because GIF frames may
            // cover only part of the screen.
            g.drawImage(src, 0, 0, null);

            // Step 2:  Draw this image frame into composite frame
            g.drawImage(images[index], frameLefts[index], frameTops[index], null);
            g.dispose();

            composites[index] = frame;
            
            // Step 3:   Copy composite frame back to src for continued composition or disposal...
            switch (disposalMethods[index]) {
            // For these codes the composited frame becomes the new canvas for the next frame.
            case DISPOSAL_UNSPECIFIED:
	        case DISPOSAL_DO_NOT_DISPOSE:
	            g = src.createGraphics();
	            g.drawImage(frame, 0, 0, null);
	            g.dispose();
	            break;

	        // Clears only this frame's rectangle. A transparent frame writes zero pixels, for
	        // example 50 zero ints for a 10x5 frame at (3,4), covering x 3 to 12 and y 4 to 8.
	        case DISPOSAL_RESTORE_BACKGROUND:
	            if (!transparentFlags[index]) {
		            g = src.createGraphics();
		            g.setColor(backgroundColor);
		            g.fillRect(frameLefts[index], frameTops[index], images[index].getWidth(), images[index].getHeight());

		            g.dispose();
	            } else {
		            int[] pixels = new int[images[index].getWidth() * images[index].getHeight()];
		            src.setRGB(frameLefts[index], frameTops[index], images[index].getWidth(), images[index].getHeight(), pixels, 0, images[index].getWidth());
	            }
	            
	            break;

	        // The canvas is left untouched, so the next frame builds on the canvas as it was
	        // before this frame.
	        case DISPOSAL_RESTORE_PREVIOUS:	            
	            break;

	        default:
	            Toolbox.reportException("Unknown disposal method in animated gif data");
            }
            
            
            // do any resizing of frame
            if (scaleSize != null) {
                // Scaling runs after disposal, so src keeps full size and only the stored
                // composite is replaced.
                BufferedImage scaledFrame = new BufferedImage(scaleSize.width, scaleSize.height, BufferedImage.TYPE_INT_ARGB);

                Graphics2D g2D = scaledFrame.createGraphics();            
                ImageTools.optimizeGraphics(g2D);
                    
                // fit image to specified dimension
                g2D.drawImage(frame, 0, 0, scaleSize.width, scaleSize.height, 0, 0, width, height, null);

                ImageTools.restoreGraphics(g2D);
                g2D.dispose();
                
                composites[index] = scaledFrame;
            }
        }
        
        // update final size
        if (scaleSize != null) {
        	// Set after the loop so that getWidth and getHeight inside the loop still give the
        	// canvas size.
        	width = scaleSize.width;
        	height = scaleSize.height;
        }

        return composites;
	}

    
    /**
     * Returns null when no GIF reader exists or on any error, in the error case after reset; the
     * per-frame arrays are filled as a side effect.
     */
    private BufferedImage[] readFrames(byte[] data) {
		ImageReader reader = null;
		ImageInputStream stream = null;
		try {			
			// just choose first reader available
			Iterator iter = ImageIO.getImageReadersByFormatName("gif");
			if (!iter.hasNext()) {
				return null; 
			}		
			
			reader = (ImageReader)iter.next();
			
			stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
	
			reader.setInput(stream);

			// reset frames
			frameCount = reader.getNumImages(true);
			// getNumImages(true) scans the whole stream to count frames, and every per-frame array
			// is sized to that count.
			delays = new int[frameCount];
			frameTops = new int[frameCount]; 
			frameLefts = new int[frameCount]; 
			disposalMethods = new int[frameCount]; 
			transparentFlags = new boolean[frameCount];
			
			BufferedImage[] originalFrames = new BufferedImage[frameCount];
			
			// get metadata from the standard GIF trees...
			IIOMetadata streamMetadata = reader.getStreamMetadata();
			// The background color is the global color table entry whose index matches
			// backgroundColorIndex, falling back to the first entry; it stays black when there is
			// no table.
			Node globalTable = (streamMetadata == null) ? null
				: findChild(streamMetadata.getAsTree(STREAM_FORMAT), "GlobalColorTable");
			if (globalTable != null) {
		        String backgroundIndex = attribute(globalTable, "backgroundColorIndex");
		        Node entry = globalTable.getFirstChild();
		        Node first = entry;
		        // An absent backgroundColorIndex reads as "", which matches no entry, so the first
		        // entry is used.
		        while (entry != null && !backgroundIndex.equals(attribute(entry, "index"))) {
		        	entry = entry.getNextSibling();
		        }
		        if (entry == null) {
		        	entry = first;
		        }

		        if (entry != null) {
			        int red = Integer.parseInt(attribute(entry, "red"));
			        int green = Integer.parseInt(attribute(entry, "green"));
			        int blue = Integer.parseInt(attribute(entry, "blue"));
			        
			        backgroundColor = new Color(red, green, blue);
		        }
			}
			
			// read each frame...
	        for (int index = 0; index < frameCount; index++) {
		        IIOMetadata meta = reader.getImageMetadata(index);
		        Node tree = (meta == null) ? null : meta.getAsTree(IMAGE_FORMAT);
		        Node descriptor = (tree == null) ? null : findChild(tree, "ImageDescriptor");
		        Node control = (tree == null) ? null : findChild(tree, "GraphicControlExtension");
		        
		        if (descriptor != null) {
		        	frameTops[index] = Integer.parseInt(attribute(descriptor, "imageTopPosition"));
		        	frameLefts[index] = Integer.parseInt(attribute(descriptor, "imageLeftPosition"));
		        }

		        // GIF delays are in hundredths of a second: 5 gives 50 ms, while 1 gives 10 ms,
		        // which is below 20 and becomes 100.
		        delays[index] = (control == null) ? 0 : Integer.parseInt(attribute(control, "delayTime")) * 10;
		        if (delays[index] < 20) {  // in milliseconds
		        	delays[index] = 100;
		        }

		        if (control != null) {
		        	String disposal = attribute(control, "disposalMethod");
		        	// An unrecognized name leaves the default code 0, which is composited as
		        	// "none".
		        	for (int method = 0; method < DISPOSAL_NAMES.length; method++) {
		        		if (DISPOSAL_NAMES[method].equals(disposal)) {
		        			disposalMethods[index] = method;
		        		}
		        	}
		        	transparentFlags[index] = "TRUE".equalsIgnoreCase(attribute(control, "transparentColorFlag"));
		        }
		        
		        // Each frame is read at its own size and placed by composeFrames using the stored
		        // offsets.
		        originalFrames[index] = reader.read(index);
	        }

			
			// clean up is done in the finally block
			
			return originalFrames;
		} catch (Throwable e) {
			reset();

			e.printStackTrace();
		} finally {
			// Runs on a normal return, on the early null return and after a caught error alike.
			if (reader != null) {
				reader.dispose();
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}


	/**
	 * Native metadata format names of the GIF plugin bundled with ImageIO.
	 */
	private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
	private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";
	// disposal method names of the standard GIF image tree, in the order of their codes
	private static final String[] DISPOSAL_NAMES = {"none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious"};

	/**
	 * Searches direct children only and returns the first one with a matching name.
	 */
	private static Node findChild(Node parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Missing attributes give "", on which Integer.parseInt throws; readFrames catches that and
	 * resets the decoder.
	 */
	private static String attribute(Node node, String name) {
		NamedNodeMap attributes = node.getAttributes();
		Node attribute = (attributes == null) ? null : attributes.getNamedItem(name);
		return (attribute == null) ? "" : attribute.getNodeValue();
	}

}
