/**
 * Sprite that steps through frame sequences. Entering a step applies that cell's duration and
 * shifts the sprite by the cell offset. Flags bit 1 mirrors it horizontally.
 */
public class Actor extends GroupEntry {
   /**
    * Indexed by sequenceIndex; each entry supplies its frames, its count and whether it loops.
    * Every step and draw method indexes it, so it must be set before start, advance or drawing
    * with tiles set.
    */
   Sequence[] sequences;
   /**
    * Its widths and heights are indexed by the low byte of each packed part. onViewport,
    * paintFrame and computeBounds all skip their work while it is null.
    */
   Sprite tiles = null;
   /**
    * Sequence that resetState restarts from.
    */
   int startSequence;
   int sequenceIndex;
   int stepIndex;
   /**
    * Time accumulated in the current step. Every enterStep resets it to 0.
    */
   long elapsed;
   /**
    * The current step's duration, or 65535 once a non-looping sequence has ended.
    * AnimFrame.duration is a short, so a cell can never supply 65535 itself.
    */
   int delay;

   /**
    * sequences stays null and tiles stays null until a subclass or caller assigns them. With null
    * tiles nothing is drawn.
    */
   Actor(int x, int y, byte kind) {
      super(x, y, kind);
      this.sequences = null;
   }

   // A delay of 65535 marks a non-looping sequence that has reached its last step.
   boolean isFinished() {
      return this.delay == 65535;
   }

   /**
    * Only state 0 lets advance() run, so this both reactivates the sprite and restarts it from
    * startSequence.
    */
   void resetState() {
      this.status = 0;
      this.start(this.startSequence);
   }

   /**
    * Any status other than 0 freezes the sprite on its current step and position.
    */
   void advance(long delta) {
      if (this.status == 0) {
         this.advanceSequence(this.sequenceIndex, delta);
      }
   }

   /**
    * Re-entering applies the cell's offset again and restarts its timer. step is not checked
    * against the sequence's count.
    */
   void setStep(int step) {
      this.stepIndex = step;
      this.enterStep();
   }

   /**
    * Returns true only when a new step was entered.
    */
   boolean advanceSequence(int sequence, long delta) {
      // Switching sequence sets step -1 and delay 0, so this same call enters step 0 whatever the
      // delta.
      if (this.sequenceIndex != sequence) {
         this.sequenceIndex = sequence;
         this.stepIndex = -1;
         this.delay = 0;
         this.elapsed = 0L;
      }

      // This check follows the switch above, so switching sequence always clears a finished state.
      if (this.delay == 65535) {
         return false;
      } else {
         // enterStep zeroes elapsed, so time past the delay is dropped. With delay 100, elapsed 90
         // and delta 30, the step advances and 20 is lost.
         this.elapsed += delta;
         if (this.elapsed < this.delay) {
            return false;
         } else {
            ++this.stepIndex;
            Sequence frameSet = this.sequences[this.sequenceIndex];
            // A non-looping sequence holds its last step and sets the 65535 sentinel. Later calls
            // do nothing until start() or a sequence switch reloads the delay.
            if (this.stepIndex == frameSet.count) {
               if (!frameSet.looping) {
                  this.stepIndex = frameSet.count - 1;
                  this.delay = 65535;
                  return false;
               }

               this.stepIndex = 0;
            }

            this.enterStep();
            return true;
         }
      }
   }

   /**
    * Unlike a switch inside advanceSequence, this enters step 0 at once, applying its offset now
    * and taking its delay. It also replaces any 65535 sentinel.
    */
   void start(int sequence) {
      this.sequenceIndex = sequence;
      this.stepIndex = 0;
      this.elapsed = 0L;
      this.enterStep();
   }

   /**
    * Jumps straight to the last step without setting the sentinel, so a later advanceSequence
    * still has to run past it. A looping sequence then wraps to 0, and a non-looping one sets the
    * sentinel there.
    */
   void seekEnd() {
      this.stepIndex = this.sequences[this.sequenceIndex].count - 1;
      this.enterStep();
   }

   /**
    * Steps at once, ignoring elapsed time. It wraps or stops like advanceSequence.
    */
   boolean next() {
      // The sentinel is not checked. On a finished non-looping sequence it steps to count, is
      // clamped back to the last step and returns false again, moving nothing.
      ++this.stepIndex;
      Sequence frameSet = this.sequences[this.sequenceIndex];
      if (this.stepIndex == frameSet.count) {
         if (!frameSet.looping) {
            this.stepIndex = frameSet.count - 1;
            this.delay = 65535;
            return false;
         }

         this.stepIndex = 0;
      }

      this.enterStep();
      return true;
   }

   /**
    * Same effect as seekEnd: the last step is entered and its offset is applied again.
    */
   void seekLast() {
      this.stepIndex = this.sequences[this.sequenceIndex].count - 1;
      this.enterStep();
   }

   /**
    * Offsets accumulate. Every entry, including re-entering the same step through setStep or
    * seekEnd, moves the sprite again. Mirroring negates the x shift.
    */
   void enterStep() {
      // Reloading delay from the cell is what clears the 65535 sentinel.
      AnimFrame cell = this.sequences[this.sequenceIndex].frames[this.stepIndex];
      this.delay = cell.duration;
      this.elapsed = 0L;
      if ((this.kind & 1) != 0) {
         this.posX -= cell.dx;
      } else {
         this.posX += cell.dx;
      }

      this.posY += cell.dy;
   }

   void onViewport(BoxPositioner camera) {
      if (this.tiles != null) {
         AnimFrame cell = this.sequences[this.sequenceIndex].frames[this.stepIndex];
         int[] parts = cell.parts;

         // Each part packs the tile index and signed x/y offsets into one int.
         for(int index = 0; index < cell.partCount; ++index) {
            int part = parts[index];
            // For example, part 0x00FC0307 gives tile 7, offsetX 3 and offsetY -4.
            int tile = part & 255;
            byte offsetX = (byte)(part >> 8 & 255);
            byte offsetY = (byte)(part >> 16 & 255);
            // When mirrored, the part's right edge sits offsetX left of x. With x=100, offsetX=4
            // and width 10, drawX is 86.
            int drawX = this.posX + offsetX;
            if ((this.kind & 1) != 0) {
               drawX = this.posX - (offsetX + this.tiles.widths[tile]);
            }

            // kind is passed through to drawInView with every part.
            this.tiles.drawInView(tile, drawX, this.posY + offsetY, this.kind, camera);
         }

      }
   }

   /**
    * Draws the given step without changing stepIndex. Offsets are signed, as in onViewport.
    */
   void paintFrame(int step, BoxPositioner camera) {
      if (this.tiles != null) {
         // step is used as given, with no bounds check against the sequence's frames.
         AnimFrame cell = this.sequences[this.sequenceIndex].frames[step];
         int[] parts = cell.parts;

         for(int index = 0; index < cell.partCount; ++index) {
            int part = parts[index];
            int tile = part & 255;
            int offsetX = (byte)(part >> 8 & 255);
            int offsetY = (byte)(part >> 16 & 255);
            int drawX = this.posX + offsetX;
            if ((this.kind & 1) != 0) {
               drawX = this.posX - (offsetX + this.tiles.widths[tile]);
            }

            this.tiles.drawInView(tile, drawX, this.posY + offsetY, this.kind, camera);
         }

      }
   }

   /**
    * Union of the current step's part rectangles.
    */
   Rect computeBounds() {
      if (this.tiles == null) {
         // Without tiles the box is 1x1 at the origin, not at the sprite's position.
         return new Rect(0, 0, 1, 1);
      } else {
         // Starts from sentinels. With zero parts the result is (999999, 999999, 0, 0), and
         // right/bottom never fall below 0. Unmirrored, x=100, offsetX=4 and width 10 give left
         // 104, right 114.
         Rect bounds = new Rect(999999, 999999, 0, 0);
         AnimFrame cell = this.sequences[this.sequenceIndex].frames[this.stepIndex];
         int[] parts = cell.parts;

         for(int index = 0; index < cell.partCount; ++index) {
            int part = parts[index];
            int tile = part & 255;
            int offsetX = (byte)(part >> 8 & 255);
            int offsetY = (byte)(part >> 16 & 255);
            int top = this.posY + offsetY;
            int bottom = this.posY + offsetY + this.tiles.heights[tile];
            int left;
            int right;
            if ((this.kind & 1) != 0) {
               left = this.posX - (this.tiles.widths[tile] - 1 + offsetX);
               right = this.posX - offsetX + 1;
            } else {
               left = this.posX + offsetX;
               right = this.posX + offsetX + this.tiles.widths[tile];
            }

            if (left < bounds.left) {
               bounds.left = left;
            }

            if (top < bounds.top) {
               bounds.top = top;
            }

            if (right > bounds.right) {
               bounds.right = right;
            }

            if (bottom > bounds.bottom) {
               bounds.bottom = bottom;
            }
         }

         return bounds;
      }
   }
}
