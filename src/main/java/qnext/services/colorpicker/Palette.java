/*
 * Turns eight base colors into the color sets the picker shows: the base colors themselves, a
 * fixed row of ten standard colors, and fifty derived shades. derivedColors holds ten fixed greys
 * at slots 0 to 9, then five lightness variants of each base color at slots 10 to 49, all filled
 * once in the constructor. colorFor picks a set by kind and indexes into it.
 */
package qnext.services.colorpicker;

import com.zalrelix.utility.ImageTools;

import java.awt.Color;

public final class Palette {
	
	protected static final int automaticKind      = 0;
	protected static final int standardKind       = 1;
	protected static final int themeKind        = 11;
	protected static final int standardColorsKind = 61;
	
	/**
	 * Served by standardColorsKind at indexes 0 to 9.
	 */
	private static Color standardColors [] =
	{
		new Color (192,   0,   0),
		new Color (255,   0,   0),
		new Color (255, 192,   0),
		new Color (255, 255,   0),
		new Color (146, 208,  80),
		new Color ( 0,   176, 80),
		new Color ( 0,   176, 240),
		new Color ( 0,   112, 192),
		new Color ( 0,    32, 96),
		new Color ( 112,  48, 160)
	};
	
	private Color baseColors [];
	
	public static final Color automatic = new Color (1, 2, 3);
	private Color derivedColors [] = new Color [50];
	
	/**
	 * Needs at least eight base colors; the array is stored as passed, not copied.
	 */
	protected Palette (Color baseColors []) {
		
		this.baseColors = baseColors;
		initGreys ();
		
	}
	
	private void fillShades (int index, Color baseColor) {
		
		float hsl [] = ImageTools.RGBToHSL (baseColor);
		float lightest = 0.94f;
		float darkest = 0.30f;
		// Gives six lightness levels 0.128 apart: 0.30, 0.428, 0.556, 0.684, 0.812 and 0.94.
		float step = (lightest - darkest) / 5f;
		float newL [] = new float [6];
		
		for (int i = 0; i < 6; i++) {
			newL [i] = darkest + step * i;
		}
		
		/*
		 * find the closest shade to the hsl of baseColor
		 */
		
		float diff = Math.abs (newL [0] - hsl [2]);
		int best = 0;
		
		for (int i = 1; i < 6; i++) {
			float newDiff = Math.abs (newL [i] - hsl [2]);
			// The strict comparison keeps the earlier level on ties.
			if (newDiff < diff) {
				diff = newDiff;
				best = i;
			}
		}
		
		/*
		 * fill the palette with the non-best shades
		 */
		
		int newIndex = 0;
		
		for (int i = 0; i < 6; i++) {
			// The level closest to the base color's lightness is skipped, leaving five, which are
			// stored in reverse: the darkest at index + 4 and the lightest at index. A base
			// lightness of 0.5, for example, skips 0.556.
			if (best != i) 
				derivedColors [index + 4 - newIndex++] = ImageTools.HSLToRGB (hsl [0], hsl [1], newL [i]);
		}
					
	}
	
	private void initGreys () {
		
		derivedColors [0] = new Color (242, 242, 242);
		derivedColors [1] = new Color (216, 216, 216);
		derivedColors [2] = new Color (191, 191, 191);
		derivedColors [3] = new Color (165, 165, 165);
		derivedColors [4] = new Color (127, 127, 127);
		derivedColors [5] = new Color (128, 128, 128);
		derivedColors [6] = new Color ( 89,  89,  89);
		derivedColors [7] = new Color ( 63,  63,  63);
		derivedColors [8] = new Color ( 38,  38,  38);
		derivedColors [9] = new Color ( 12,  12,  12);
		
		for (int i = 0; i < 8; i++) {
			// Base color i fills slots 10 + 5i to 14 + 5i, so the eighth base color ends at slot
			// 49.
			fillShades (10 + i * 5, baseColors [i]);
		}
		
	}
	
	protected Color colorFor (int kind, int index) {
		
		switch (kind) {
		
			case automaticKind: {
				return automatic;
			}
			
			case standardKind: {
				if (index == 0) return Color.WHITE;
				if (index == 1) return Color.BLACK;
				// Indexes 2 to 9 map to baseColors 0 to 7.
				return baseColors [index - 2];
			}
			
			case themeKind: {
				return derivedColors [index];
			}
			
			case standardColorsKind: { // standard colors
				return standardColors [index];
			}
			
			// Unknown kinds give white.
			default: return Color.WHITE;
		
		}
		
	}

}
