/**
 * Base entry whose hooks do nothing; status 0 counts as done.
 */
class GroupEntry {
   int posX;
   int posY;
   int status;
   byte kind;
   int count;
   int[] indices;

   GroupEntry(int x, int y, byte kind) {
      this.posX = x;
      this.posY = y;
      this.kind = kind;
   }

   void resetState() {
   }

   void advance(long delta) {
   }

   void onHit(int damage, int hitX, int hitY) {
   }

   /**
    * A count of 0 leaves indices null; anyDone loops only up to count, so it never reads the null
    * array.
    */
   void readIndices() {
      this.count = Game.readUnsignedByte();
      if (this.count == 0) {
         this.indices = null;
      } else {
         this.indices = new int[this.count];

         for(int idx = 0; idx < this.count; ++idx) {
            this.indices[idx] = Game.readLeInt();
         }

      }
   }

   void setStatus(byte status) {
      this.status = status;
   }

   boolean activate() {
      this.status = 1;
      return true;
   }

   void onViewport(BoxPositioner view) {
   }

   void drawOverlay(BoxPositioner view) {
   }

   void onLeave(BoxPositioner view) {
   }

   boolean isDone() {
      return this.status == 0;
   }

   /**
    * Returns true as soon as any referenced entry is done, and false when count is 0. For example,
    * 0x00020005 names entry 5 of layer 2.
    */
   boolean anyDone() {
      TileMap level = Game.level;

      for(int idx = 0; idx < this.count; ++idx) {
         int encoded = this.indices[idx];
         // High 16 bits select the layer, low 16 bits the entry within it
         if (level.layers[encoded >> 16][encoded & '\uffff'].isDone()) {
            return true;
         }
      }

      return false;
   }
}
