/**
 * Vertical edge: a wall or camera stop at x, from top to bottom.
 */
class Block {
	/**
	 * The edge is a single column, bounded vertically by top and bottom.
	 */
	int x;
	int top;
	int bottom;
}
