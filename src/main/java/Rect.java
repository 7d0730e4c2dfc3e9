/**
 * Rectangle with exclusive right/bottom for overlaps() and inclusive bounds for encloses().
 */
public class Rect {
   int left;
   int top;
   int right;
   int bottom;
   /**
    * Only readFrom writes this field. The constructors, set and copyFrom leave it alone, so copies
    * keep zero or their own earlier value.
    */
   byte flags;

   Rect() {
   }

   Rect(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * Copies only the four edges, so flags stays zero.
    */
   Rect(Rect other) {
      this.left = other.left;
      this.top = other.top;
      this.right = other.right;
      this.bottom = other.bottom;
   }

   void set(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * Because flags is not copied, mergeWith keeps this box's flags even when it takes the other
    * box's bounds.
    */
   void copyFrom(Rect other) {
      this.left = other.left;
      this.top = other.top;
      this.right = other.right;
      this.bottom = other.bottom;
   }

   /**
    * Reads four ints in the order left, top, right, bottom.
    */
   void readFrom(byte flags) {
      // Field order follows read order. Swapping these lines would change which value goes into
      // which edge.
      this.left = Game.readLeInt();
      this.top = Game.readLeInt();
      this.right = Game.readLeInt();
      this.bottom = Game.readLeInt();
      this.flags = flags;
   }

   // True when the rectangles overlap or share an edge.
   boolean touches(int left, int top, int right, int bottom) {
      // Boxes one unit apart fail this test. (0,0,10,10) against (11,0,20,10) fails because 10 >=
      // 11 is false.
      return right >= this.left && bottom >= this.top && this.right >= left && this.bottom >= top;
   }

   /**
    * Strict: boxes that only touch do not overlap. (0,0,10,10) and (10,0,20,10) pass touches()
    * but fail here.
    */
   boolean overlaps(int left, int top, int right, int bottom) {
      return right > this.left && bottom > this.top && this.right > left && this.bottom > top;
   }

   /**
    * Every edge is inclusive, so a box encloses itself. For example, (0,0,10,10) encloses
    * (0,0,10,5).
    */
   boolean encloses(int left, int top, int right, int bottom) {
      return left >= this.left && right <= this.right && top >= this.top && bottom <= this.bottom;
   }

   /**
    * Merges only when the result is exactly the union. Either one box encloses the other, or they
    * touch or overlap and share both vertical edges (stacked) or both horizontal edges (side by
    * side). Otherwise returns false and leaves this unchanged. (0,0,10,10) with (0,10,10,20) gives
    * (0,0,10,20).
    */
   boolean mergeWith(Rect other) {
      // The other box lies inside this one, so these bounds already form the union and nothing
      // changes.
      if (this.encloses(other.left, other.top, other.right, other.bottom)) {
         return true;
      } else if (other.encloses(this.left, this.top, this.right, this.bottom)) {
         // This box lies inside the other one, so it takes the other box's edges.
         this.copyFrom(other);
         return true;
      } else if (!this.touches(other.left, other.top, other.right, other.bottom)) {
         return false;
      } else if (this.right == other.right && this.left == other.left) {
         // The left and right edges match. Since neither box encloses the other, when other.top <=
         // this.top the other box's bottom must fall inside this box's span, so the result takes
         // other.top and keeps this.bottom. For example, (0,0,10,10) with (0,5,10,20) takes the
         // else branch and gives (0,0,10,20).
         if (other.top <= this.top) {
            this.set(this.left, other.top, this.right, this.bottom);
         } else {
            this.set(this.left, this.top, this.right, other.bottom);
         }

         return true;
      } else if (this.bottom == other.bottom && this.top == other.top) {
         // The top and bottom edges match, and the same reasoning applies horizontally. For
         // example, this (10,0,20,10) with other (0,0,12,10) has 0 <= 10, which gives (0,0,20,10).
         if (other.left <= this.left) {
            this.set(other.left, this.top, this.right, this.bottom);
         } else {
            this.set(this.left, this.top, other.right, this.bottom);
         }

         return true;
      } else {
         // Boxes that touch but share no matching pair of edges have no rectangular union. Corner
         // contact such as (0,0,10,10) with (10,10,20,20) is one case.
         return false;
      }
   }

   /**
    * Same rules as mergeWith(Rect), but allocates a temporary Rect on every call.
    */
   boolean mergeWith(int left, int top, int right, int bottom) {
      // The temporary's flags stay zero. Only its edges ever reach this box, through copyFrom or
      // set.
      Rect other = new Rect(left, top, right, bottom);
      if (this.encloses(other.left, other.top, other.right, other.bottom)) {
         return true;
      } else if (other.encloses(this.left, this.top, this.right, this.bottom)) {
         this.copyFrom(other);
         return true;
      } else if (!this.touches(other.left, other.top, other.right, other.bottom)) {
         return false;
      } else if (this.right == other.right && this.left == other.left) {
         // This branch follows the vertical stacking rule of the Rect form.
         if (other.top <= this.top) {
            this.set(this.left, other.top, this.right, this.bottom);
         } else {
            this.set(this.left, this.top, this.right, other.bottom);
         }

         return true;
      } else if (this.bottom == other.bottom && this.top == other.top) {
         if (other.left <= this.left) {
            this.set(other.left, this.top, this.right, this.bottom);
         } else {
            this.set(this.left, this.top, other.right, this.bottom);
         }

         return true;
      } else {
         // As in the Rect form, returning false leaves this box's edges unchanged.
         return false;
      }
   }
}
