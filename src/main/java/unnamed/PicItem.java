/*
 * Maps an item id in 2056 to 2075 to one of four picture files, choosing variant 0 or 1 from the
 * lowest flag bit, and loads it by name from the image manager.
 */
package unnamed;

class PicItem extends FriendEntry {
   public static int instanceCount = 0;
   public Picture image;
   public int tileX = 0;
   public int tileY = 0;

   public String getImagePath() {
      String path;
      // each group of five ids shares the picture of its first id
      if(this.id >= 2056 && this.id <= 2060) {
         path = "/res/pic/obj" + 2056;
      } else if(this.id >= 2061 && this.id <= 2065) {
         path = "/res/pic/obj" + 2061;
      } else if(this.id >= 2066 && this.id <= 2070) {
         path = "/res/pic/obj" + 2066;
      } else {
         // Ids outside all four ranges give null, so loadImage leaves image null.
         if(this.id < 2071 || this.id > 2075) {
            return null;
         }

         path = "/res/pic/obj" + 2071;
      }

      String result;
      // Example: id 2063 with the bit set gives /res/pic/obj20611.png.
      if((this.flags & 1) != 0) {
         result = path + 1 + ".png";
      } else {
         result = path + 0 + ".png";
      }

      return result;
   }

   public Picture loadImage() {
      Picture loaded = null;
      this.image = null;
      String path = this.getImagePath();
      if(path != null) {
         this.image = ImageManager.getInstance().getByName(path);
         loaded = this.image;
      }

      return loaded;
   }
}
