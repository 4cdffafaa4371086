package com.zalrelix.utility;

import com.sun.imageio.plugins.gif.GIFImageMetadata;
import com.sun.imageio.plugins.gif.GIFStreamMetadata;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;

public class GIFDecoder {	
	private static final int DISPOSAL_UNSPECIFIED = 0;
	private static final int DISPOSAL_DO_NOT_DISPOSE = 1;
	private static final int DISPOSAL_RESTORE_BACKGROUND = 2;
	private static final int DISPOSAL_RESTORE_PREVIOUS = 3;
	
	// properties
	private int frameCount = 0;
	private int[] delays = null;
	private int[] frameTops = null;  // where to place this frame
	private int[] frameLefts = null; 
	private int[] disposalMethods = null; 
	private boolean[] transparentFlags = null;
	private int width = 0;  // full image dimensions
	private int height = 0;

	private Color backgroundColor = Color.BLACK;
	
	private byte[][] frameData = null;  // PNG frame images
	private SoftReference[] cachedIcons = null;

	private  BufferedImage[] compositeFrames = null;  // images to compose into frameData

	
	public GIFDecoder(byte[] gif, int scaleWidth, int scaleHeight) {
		width = GIFIcon.getWidth(gif);
		height = GIFIcon.getHeight(gif);
		
		try {
			BufferedImage[] images = readFrames(gif);

			// optional scaling...
			Dimension scaleSize = null;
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
		}
	}
	
	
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


    public Image getFrame(int index) {
    	if ((index >= 0) && (index < frameCount)) {
    		// split up serialization needs...
    		if (frameData == null) {
    			synchronized(this) {
    				if (compositeFrames != null) {
    					return compositeFrames[index];
    				}
    			}
    			
    			if (frameData == null) {
    				return null;  // no frames available
    			}
    		}
    		    		
    		if (cachedIcons == null) {
    			cachedIcons = new SoftReference[frameCount];
    		}
    		
            ImageIcon icon = ((cachedIcons[index] == null) ? null : (ImageIcon)cachedIcons[index].get());

            if (icon == null) {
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
        	
        return 100; // default...
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }
    

    private void reset() {
    	frameCount = 0;
        delays = null;
    }

    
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

    	synchronized(this) {
    		frameData = encodedFrames;
    		compositeFrames = null;
    	}
    }

    
    private BufferedImage[] composeFrames(BufferedImage[] images, Dimension scaleSize) {
    	if (images == null) {
    		return null;
    	}
    	
        BufferedImage[] composites = new BufferedImage[frameCount];
        BufferedImage src = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g;
        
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
            g.drawImage(src, 0, 0, null);

            // Step 2:  Draw this image frame into composite frame
            g.drawImage(images[index], frameLefts[index], frameTops[index], null);
            g.dispose();

            composites[index] = frame;
            
            // Step 3:   Copy composite frame back to src for continued composition or disposal...
            switch (disposalMethods[index]) {
            case DISPOSAL_UNSPECIFIED:
	        case DISPOSAL_DO_NOT_DISPOSE:
	            g = src.createGraphics();
	            g.drawImage(frame, 0, 0, null);
	            g.dispose();
	            break;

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

	        case DISPOSAL_RESTORE_PREVIOUS:	            
	            break;

	        default:
	            Toolbox.reportException("Unknown disposal method in animated gif data");
            }
            
            
            // do any resizing of frame
            if (scaleSize != null) {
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
        	width = scaleSize.width;
        	height = scaleSize.height;
        }

        return composites;
	}

    
    private BufferedImage[] readFrames(byte[] data) {
		try {			
			// just choose first reader available
			Iterator iter = ImageIO.getImageReadersByFormatName("gif");
			if (!iter.hasNext()) {
				return null; 
			}		
			
			ImageReader reader1 = (ImageReader)iter.next();
			ImageReader reader = new GIFImageReader(reader1.getOriginatingProvider()); // overides default reader
			
			ImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
	
			reader.setInput(stream);

			// reset frames
			frameCount = reader.getNumImages(true);
			delays = new int[frameCount];
			frameTops = new int[frameCount]; 
			frameLefts = new int[frameCount]; 
			disposalMethods = new int[frameCount]; 
			transparentFlags = new boolean[frameCount];
			
			BufferedImage[] originalFrames = new BufferedImage[frameCount];
			
			// get metadata...
			GIFStreamMetadata streamMetadata = (GIFStreamMetadata) reader.getStreamMetadata();
			if (streamMetadata.globalColorTable != null) {
		        byte[] colors = streamMetadata.globalColorTable;
		        int offset = streamMetadata.backgroundColorIndex * 3;
		        
		        if (offset >= (colors.length -2)) {
		        	offset = 0;
		        }

		        int red = colors[offset] & 0xFF;
		        int green = colors[offset + 1] & 0xFF;
		        int blue = colors[offset + 2] & 0xFF;
		        
		        backgroundColor = new Color(red, green, blue);
			}
			
			// read each frame...
	        for (int index = 0; index < frameCount; index++) {
		        IIOMetadata meta = reader.getImageMetadata(index);
		        
		        if (meta instanceof GIFImageMetadata) {
		        	GIFImageMetadata imageMetadata = (GIFImageMetadata) meta;
			        
			        delays[index] = imageMetadata.delayTime * 10;
			        if (delays[index] < 20) {  // in milliseconds
			        	delays[index] = 100;
			        }
	
		        	frameTops[index] = imageMetadata.imageTopPosition;
		        	frameLefts[index] = imageMetadata.imageLeftPosition;
		        	disposalMethods[index] = imageMetadata.disposalMethod;
		        	transparentFlags[index] = imageMetadata.transparentColorFlag;
		        }
		        
		        originalFrames[index] = reader.read(index);
	        }

			
			// clean up
			stream.close();
			
			return originalFrames;
		} catch (Throwable e) {
			reset();

			e.printStackTrace();
		}
		
		return null;
	}

}
