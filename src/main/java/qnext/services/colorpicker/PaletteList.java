/*
 * A static table of nine named palettes, each with eight base colors in the order Palette uses
 * them. An entry's position is its palette index: ColorPicker stores it as activePaletteIndex and
 * PaletteMenu uses it as the menu item ID, so reordering entries changes which palette a given
 * index selects. Names are string-table keys that PaletteMenu resolves through the skin for
 * display.
 */
package qnext.services.colorpicker;

import java.awt.Color;

public final class PaletteList {
	
	/**
	 * Built when the class loads, and each PaletteEntry renders its icon at that moment. In every
	 * list the first color becomes index 2 of the standard strip and fills the third vertical
	 * strip, and the others follow in the same way.
	 */
	private static PaletteEntry entries [] = {
			
			new PaletteEntry ("color.palette.default", new Color [] {
					
					new Color (238, 236, 225),
					new Color ( 31,  73, 125),
					new Color ( 79, 129, 189),
					new Color (192,  80,  77),
					new Color (155, 187,  89),
					new Color (128, 100, 162),
					new Color ( 75, 172, 198),
					new Color (247, 150,  70)
					
			}),
			new PaletteEntry ("color.palette.apex", new Color [] {
					
					new Color (105, 103, 109),
					new Color (201, 194, 209),
					new Color (206, 185, 102),
					new Color (156, 176, 132),
					new Color (107, 177, 201),
					new Color (101, 133, 207),
					new Color (126, 107, 201),
					new Color (163, 121, 187)
					
			}),
			new PaletteEntry ("color.palette.concourse", new Color [] {
					
					new Color ( 70,  70,  70),
					new Color (222, 245, 250),
					new Color ( 45, 162, 191),
					new Color (218,  31,  40),
					new Color (235, 100,  27),
					new Color ( 57,  99, 157),
					new Color ( 71,  75, 120),
					new Color (125,  60,  74)
					
			}),
			new PaletteEntry ("color.palette.flow", new Color [] {
					
					new Color ( 4,  97, 123),
					new Color (219, 245, 249),
					new Color ( 15, 111, 198),
					new Color ( 0,  157, 217),
					new Color ( 11, 208, 217),
					new Color ( 16, 207, 155),
					new Color (124, 202,  98),
					new Color (165, 194,  73)
					
			}),
			new PaletteEntry ("color.palette.foundry", new Color [] {
					
					new Color (103, 106,  85),
					new Color (234, 235, 222),
					new Color (114, 163, 118),
					new Color (176, 204, 176),
					new Color (168, 205, 215),
					new Color (192, 190, 175),
					new Color (206, 197, 151),
					new Color (232, 183, 183)
					
			}),
			new PaletteEntry ("color.palette.origin", new Color [] {
					
					new Color ( 70,  70,  83),
					new Color (221, 233, 236),
					new Color (114, 124, 163),
					new Color (159, 184, 205),
					new Color (210, 218, 122),
					new Color (250, 218, 122),
					new Color (184, 132, 114),
					new Color (142, 115, 106)
					
			}),
			new PaletteEntry ("color.palette.paper", new Color [] {
					
					new Color ( 68,  77,  38),
					new Color (254, 250, 201),
					new Color (165, 181, 146),
					new Color (243, 164,  71),
					new Color (231, 188,  41),
					new Color (208, 146, 167),
					new Color (156, 133, 192),
					new Color (128, 158, 194)
					
			}),
			new PaletteEntry ("color.palette.technic", new Color [] {
					
					new Color ( 59,  59,  59),
					new Color (212, 210, 208),
					new Color (110, 160, 176),
					new Color (204, 175,  10),
					new Color (141, 137, 164),
					new Color (116, 133,  96),
					new Color (158, 146, 115),
					new Color (126, 132, 141)
					
			}),
			new PaletteEntry ("color.palette.verve", new Color [] {
					
					new Color (102, 102, 102),
					new Color (210, 210, 210),
					new Color (255,  56, 140),
					new Color (228,   0,  89),
					new Color (156,   0, 127),
					new Color (104,   0, 127),
					new Color ( 0,   91, 211),
					new Color ( 0,   52, 158)
					
			})
	
	};
	
	/**
	 * This is the entry a new ColorPicker starts with, since activePaletteIndex begins at 0.
	 */
	protected static PaletteEntry getDefault () {
		
		return entries [0];
		
	}
	
	/**
	 * Has no bounds check; setActivePalette clamps before calling it, but setPaletteIndex and
	 * loadPalette pass the index through unchanged.
	 */
	protected static PaletteEntry getEntry (int index) {
		
		return entries [index];
		
	}
	
	/**
	 * Gives the upper bound for the clamp in setActivePalette and for the item loop in
	 * PaletteMenu.buildMenu.
	 */
	protected static int getCount () {
		
		return entries.length;
		
	}

}
