/**
 * One step of a Sequence: its duration in ms, the move applied on entering it, and the packed
 * parts (frame | dx << 8 | dy << 16) drawn for it.
 */
class AnimFrame {
	byte kind;
	short duration;
	short dx;
	short dy;
	/**
	 * Only the first partCount entries of parts are drawn or measured.
	 */
	short partCount;
	int[] parts;
}
