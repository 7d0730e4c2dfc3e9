/**
 * Shows an effect from tile set 5 with the shared effect sequences, advancing sequence 14 and
 * painting only while state is 0, which reset restores.
 */
public class EffectAnimation extends Animation {
   EffectAnimation(int x, int y, byte flags) {
      super(x, y, flags);
      this.tiles = Game.tileSets[5];
      this.sequences = Game.effectFrames;
   }

   void reset() {
      this.state = 0;
   }

   void advance(long delta) {
      if (this.state == 0) {
         this.advanceSequence(14, delta);
      }
   }

   void paintStep(Camera camera) {
      if (this.state == 0) {
         super.paintStep(camera);
      }
   }
}
