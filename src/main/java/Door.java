/**
 * Layer 3 light. TileMap draws it in its light pass (collectVisibleSprites, drawSprites): frame
 * spriteId of sprites[1], tinted by palette slot and added to the lit buffer at intensity depth
 * (0..31), twice side by side with the second copy mirrored.
 * A linked lever (ActionRunner, and StateSnapshot for a used lever) sets countdown to 31. From then
 * on the light fades out, one step every 4 updates, and stays dark until the level resets.
 *
 * Level record, after TileMap's u16 x, u16 y, u8 kind: u8 slot (lights_palette line), u8 spriteId,
 * u8 depth (0..31), u8 flags (blitLight flags; bit 1 flips the frame vertically).
 */
public class Door extends Actor {
    int slot;
    int spriteId;
    int depth;
    int flags;
    /**
     * Updates left in the fade. Only a lever sets it, and advance counts it down to 0.
     */
    int countdown;
    // depth as read from the level, the intensity while the light is on
    int fullDepth;

    Door(int x, int y, byte kind) {
        super(x, y, kind);
    }

    void init() {
        // readUnsignedByte yields a signed byte, so slot, depth and flags above 127 come back
        // negative. Only spriteId is masked to 0..255.
        slot = Game.readUnsignedByte();
        spriteId = Game.readUnsignedByte() & 0xFF;
        depth = Game.readUnsignedByte();
        flags = Game.readUnsignedByte();
        fullDepth = depth;
    }

    // resetLevel redraws the whole view after resetState, so no markDirty is needed here.
    void resetState() {
        status = 0;
        countdown = 0;
        depth = fullDepth;
    }

    /**
     * Status 1 (set here, or by activate()) means switched off. Each change of depth redraws the
     * whole view, because the lights are baked into the scrolled back buffer.
     */
    void advance(long delta) {
        if (countdown > 0) {
            --countdown;
            status = 1;
        }
        if (status != 0 && (countdown & 3) == 0) {
            // Only multiples of 4 are sampled, so after a lever sets 31 the first change comes on
            // the third update, at countdown 28; fullDepth 20 gives 20*28/31 = 18. If status is
            // set while countdown is already 0, depth drops to 0 at once.
            int newDepth = fullDepth * countdown / 31;
            if (newDepth != depth) {
                depth = newDepth;
                Game.level.markDirty();
            }
        }
    }
}
