/**
 * Plain rectangle record. The no-argument constructor leaves every field 0.
 */
public class ClipRect {
   int originX;
   int originY;
   int width;
   int height;
   /**
    * offsetX and offsetY are stored beside the rectangle. Nothing in this class combines them with
    * the origin or size.
    */
   int offsetX;
   int offsetY;

   public ClipRect(int originX, int originY, int width, int height, int offsetX, int offsetY) {
      this.originX = originX;
      this.originY = originY;
      this.width = width;
      this.height = height;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   public ClipRect() {
   }
}
