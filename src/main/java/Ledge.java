/**
 * Horizontal edge: a floor or camera stop at y, from left to right.
 */
class Ledge {
	int y;
	/**
	 * Nothing in this class requires left to be at or below right, or links either one to y.
	 */
	int left;
	int right;
}
