package com.zalrelix.utility;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JComponent;

// This class handles storage of GIF image data. As an Icon it can not know where it will be rendered, so it stores what it needs to be animated and expects that painting components hand us a reference to themselves.
// It is ESSENTIAL that only Componenets that are actually displaying the Icon pass their reference in
// since each instance of animation of the GIF DISABLES automatic repainting itself and will need to 
// remove componenets from its animated repaint list.


public class GIFIcon implements Icon {
	// properties
	private byte[] data;
	private GIFDecoder decoder;

	// animation
	private int currentFrame = 0;
	private Timer animationTimer = null;  // used only when animated
	private final List<RegisteredComponent> registeredComponents = Collections.synchronizedList(new ArrayList());


	public GIFIcon(byte[] data, int scaleWidth, int scaleHeight) {
		this.data = data;
		decoder = new GIFDecoder(this.data, scaleWidth, scaleHeight);
	}
	
	
	public GIFIcon(byte[] data) {
		this(data, -1, -1);
	}
	
	
	public byte[] getData() {
		return data;
	}
	
	
	public boolean isAnimated() {
		return (decoder.getNumFrames() > 1);
	}
	
	
	public int getIconWidth() {
		return decoder.getWidth();
	}


	public int getIconHeight() {
		return decoder.getHeight();
	}

	
	private boolean isTimerRunning() {
		return (animationTimer != null);
	}
	
	
	public Image getFirstFrame() {
		return decoder.getFrame(0);
	}

	
	private void startAnimation() {
		currentFrame = 0;
		animationTimer = new Timer("GIF Animation Thread", true);
		animationTimer.schedule(new Animation(), decoder.getDelay(currentFrame));
	}

	
	private void stopAnimation() {
		if (animationTimer != null)
		{
			animationTimer.cancel();
			animationTimer = null;
			
			currentFrame = 0;   // back to the first frame
		}
	}

	
	private void registerComponent(Component paintingComponent, int offsetX, int offsetY, int sizeWidth, int sizeHeight) {
		if (isAnimated()) {
			// add current painting component each time, must remove from cancelled timer list as it's painted on screen
			// by animation each cycle
			synchronized (registeredComponents) {
				// look for duplicate first...
				boolean found = false;
				RegisteredComponent registered;

				for (int index = 0; (index < registeredComponents.size()) && !found; index++) {
					registered = registeredComponents.get(index);

					found = ((registered.component == paintingComponent)
								&& (registered.offsetX == offsetX)
								&& (registered.offsetY == offsetY)
								&& (registered.sizeWidth == sizeWidth)
								&& (registered.sizeHeight == sizeHeight));
				}

				if (!found) {
					registeredComponents.add(new RegisteredComponent((JComponent)paintingComponent, offsetX, offsetY, sizeWidth, sizeHeight));
				}

				if (!isTimerRunning()) {
					startAnimation();
				}
			}
		}
	}
	

	public void paintIcon(Component c, Graphics g, int x, int y, Component owner, int ownerOffsetX, int ownerOffsetY, int sizeWidth, int sizeHeight) {
		if (decoder == null) return;
		
		int width, height;
		
		width =  (sizeWidth != 0)?  sizeWidth : getIconWidth();
		height = (sizeHeight != 0)? sizeHeight : getIconHeight();

		// draw the single frame
        ImageTools.optimizeGraphics((Graphics2D)g);
        g.drawImage(decoder.getFrame(currentFrame), x, y, width, height, null);

        ImageTools.restoreGraphics((Graphics2D)g);
		
        // Register our owner component (the one displaying our image) for cyclical repaint simulated animation...
        registerComponent(owner, ownerOffsetX, ownerOffsetY, sizeWidth, sizeHeight);
    }
	
	
	public void paintIcon(Component c, Graphics g, int destinationX1, int destinationY1, int destinationX2, int destinationY2, int sourceX1, int sourceY1, int sourceX2, int sourceY2) {
		if (decoder == null) return;

    	// do any resizing of frame to exactly fit target image component (clipping)
        ImageTools.optimizeGraphics((Graphics2D)g);
        g.drawImage(decoder.getFrame(currentFrame), destinationX1, destinationY1, destinationX2, destinationY2, sourceX1, sourceY1, sourceX2, sourceY2, null);
        ImageTools.restoreGraphics((Graphics2D)g);

        registerComponent(c, destinationX1, destinationY1, (destinationX2 - destinationX1) + 1, (destinationY2 - destinationY1) + 1);
    }
	
	
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (decoder == null) return;
		
        ImageTools.optimizeGraphics((Graphics2D)g);
        g.drawImage(decoder.getFrame(currentFrame), x, y, null);
        ImageTools.restoreGraphics((Graphics2D)g);
        
        registerComponent(c, x, y, 0, 0);
	}

	
	// utilities
	public static int getWidth(byte[] data) {
		// extract width from encoded data
		int w1 = data[6] & 0xFF;
		int w2 = data[7] & 0xFF;

        return (w2 << 8) + w1;				
	}


	public static int getHeight(byte[] data) {
		// extract height from encoded data
		int h1 = data[8] & 0xFF;
		int h2 = data[9] & 0xFF;

		return (h2 << 8) + h1;				
	}

	
	public static boolean isGIF(byte[] data) {
		if ((data.length < 10) || 
			(data[0] != 0x47) || 
			(data[1] != 0x49) || 
			(data[2] != 0x46) || 
			(data[3] != 0x38) || 
			((data[4] != 0x37) && (data[4] != 0x39)) || 
			(data[5] != 0x61)) {

			return false;
		}
		
		return true;
	}
	
	
	// a component painting this icon, with the area to repaint
	private class RegisteredComponent {
		protected JComponent component;

		private int offsetX;
		private int offsetY;
		private int sizeWidth;
		private int sizeHeight;
		
		private RegisteredComponent(JComponent jComponent, int offsetX, int offsetY, int sizeWidth, int sizeHeight) {
            this.component = jComponent;

            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.sizeWidth = sizeWidth;
            this.sizeHeight = sizeHeight;
      	}
    }
	
	
	// private TIMERTASK Animation for active frame counting and repainting that manages the timer we cancel on
	private class Animation extends TimerTask {
		@Override
		public void run() {		
			RegisteredComponent[] registered;
			
			synchronized(registeredComponents) {
				registered = new RegisteredComponent[registeredComponents.size()];
				registeredComponents.toArray(registered);
				registeredComponents.clear();
			}
			
			if ((registered.length == 0) && (currentFrame == (decoder.getNumFrames() - 1))) {
				synchronized(registeredComponents) {
					if (registeredComponents.isEmpty()) {
						stopAnimation();   // nobody was registered for an Image based on us this cycle so just stop if we are on the last frame
					} else {
						animationTimer.schedule(new Animation(), decoder.getDelay(currentFrame));
					}
				}
			} else {
				currentFrame++;
				if (currentFrame == decoder.getNumFrames()) {  // always jump to first frame for loop bounce
					currentFrame = 0;
				}

				// schedule the next in the cycle, delays can vary...
				animationTimer.schedule(new Animation(), decoder.getDelay(currentFrame));

				// force repaint of all registered components...
				Runnable repainter = new Runnable() { 
					public void run() {			
						for (int index = 0; index < registered.length; index++) {
							if (registered[index].component != null) {
								int width, height;
								
								width =  (registered[index].sizeWidth != 0)?  registered[index].sizeWidth : getIconWidth();
								height = (registered[index].sizeHeight != 0)? registered[index].sizeHeight : getIconHeight();
								
								// only visible components are repainted
								if (registered[index].component.isVisible()) {
									registered[index].component.repaint(0, registered[index].offsetX, registered[index].offsetY, width, height);
								}
							}
						}
					}
				};

				if (registered.length > 0) {
					Toolbox.invokeAndWait(repainter);
				}
			}
		}
	}
}
