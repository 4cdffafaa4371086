package com.zalrelix.skin.image;

/** Describes how to tile an image across to fill a specified region. */
public class ImageTileSet {
   /**
    * Controls tiling of image in x direction, the default does not tile (stretch image).
    */
   private boolean tileX = false;
   /**
    * Controls tiling of image in y direction, the default does not tile (stretch image).
    */
   private boolean tileY = false;

   /** Controls tiling of image in x direction, the default does not tile (stretch image). */
   public boolean isTileX() {
      return tileX;
   }

   /** Set true to tile in x direction. */
   public void setTileX(boolean tileX) {
      // True makes ImageRenderer.render repeat the frame at its own width. False gives one cell as
      // wide as the bounds, scaled or glued.
      this.tileX = tileX;
   }

   /** Controls tiling of image in y direction, the default does not tile (stretch image). */
   public boolean isTileY() {
      return tileY;
   }

   /** Set true to tile in y direction. */
   public void setTileY(boolean tileY) {
      // The same rule for height.
      this.tileY = tileY;
   }
}
