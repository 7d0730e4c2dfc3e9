// A wrapping scroll buffer.  Each moveTo() records, as ClipRect segments,
// the regions that came into view and have to be redrawn.

public class RegionUpdater {
  // offsetX and offsetY are the wrap offsets inside the buffer.
  // originX, originY are the current origin of the buffer, lastX,
  // lastY the position passed to the previous moveTo().
  int offsetX;
  int offsetY;
  int lastX;
  int lastY;
  int originX;
  int originY;
  int bufferWidth;
  int bufferHeight;
  /**
   * True until the first moveTo(), which only calls reset() at that position and adds no scroll
   * strips.
   */
  boolean needsInit;
  int segmentCount;
  /**
   * Filled from index 0 on each moveTo(), and only the first segmentCount entries belong to the
   * latest call.
   */
  final ClipRect[] segments;

  // Make a new RegionUpdater of the specified dimensions.
  RegionUpdater(int bufferWidth, int bufferHeight) {
    // Eight is the most one moveTo() adds: up to four segments from scrollX() and four from
    // scrollY(). reset() adds one.
    segments = new ClipRect[8];
    this.bufferWidth = bufferWidth;
    this.bufferHeight = bufferHeight;
    needsInit = true;
  }

  // Start the RegionUpdater at the specified position, discarding any
  // scrolling state; the whole buffer becomes one segment.
  void reset(int x, int y) {
    originX = x;
    originY = y;
    offsetX = 0;
    offsetY = 0;
    lastX = x;
    lastY = y;
    segmentCount = 0;
    // The whole buffer is one region: screen position (x, y), read from buffer offset (0, 0), full
    // width and height.
    addSegment(x, y, offsetX, offsetY, bufferWidth, bufferHeight);
  }

  // Scroll horizontally by dx pixels.  Checks for various
  // combinations of wrapping.
  void scrollX(int dx) {
    // Needs |dx| below bufferWidth, which moveTo() ensures. originX is still the old origin here.
    // Example: width 256, offsetX 250 and dx 10 make offsetX 4. Columns 250..255 go to originX +
    // 256, and columns 0..3 go to originX + 262.
    int previous = offsetX;
    offsetX += dx;
    // The new offset ran past the right edge, so the strip is split in two: the old columns up to
    // the edge, then the columns from 0 that wrapped round.
    if (offsetX >= bufferWidth) {
      offsetX -= bufferWidth;
      copyHorizontal(originX + bufferWidth, previous, bufferWidth - previous);
      copyHorizontal(originX + bufferWidth + (bufferWidth - previous), 0, offsetX);
    } else if (offsetX < 0) {
      offsetX += bufferWidth;
      copyHorizontal(originX + dx, offsetX, bufferWidth - offsetX);
      copyHorizontal(originX + dx + bufferWidth - offsetX, 0, previous);
    } else if (dx > 0)
      copyHorizontal(originX + bufferWidth, previous, dx);
    else
      copyHorizontal(originX + dx, previous + dx, -dx);
  }

  // Enqueue the column strip of width w at x, taken from sourceX,
  // split in two where the buffer wraps vertically.
  void copyHorizontal(int x, int sourceX, int w) {
    if (w == 0)
      return;
    // First come the rows from offsetY to the bottom of the buffer, then rows 0..offsetY-1 placed
    // below them.
    addSegment(x, originY, sourceX, offsetY, w, bufferHeight - offsetY);
    // With offsetY 0 the buffer is not wrapped vertically, so one segment already covers every
    // row.
    if (offsetY != 0)
      addSegment(x, originY + (bufferHeight - offsetY), sourceX, 0, w, offsetY);
  }

  // Scroll vertically by dy pixels.  Checks for various combinations
  // of wrapping.
  void scrollY(int dy) {
    // Mirrors scrollX() on the vertical axis. It also needs |dy| below bufferHeight, and
    // copyVertical() reads offsetX and originX, which moveTo() has already updated for this move.
    int previous = offsetY;
    offsetY += dy;
    if (offsetY >= bufferHeight) {
      offsetY -= bufferHeight;
      copyVertical(originY + bufferHeight, previous, bufferHeight - previous);
      copyVertical(originY + bufferHeight + (bufferHeight - previous), 0, offsetY);
    } else if (offsetY < 0) {
      offsetY += bufferHeight;
      copyVertical(originY + dy, offsetY, bufferHeight - offsetY);
      copyVertical(originY + dy + bufferHeight - offsetY, 0, previous);
    } else if (dy > 0)
      copyVertical(originY + bufferHeight, previous, dy);
    else
      copyVertical(originY + dy, previous + dy, -dy);
  }

  // Enqueue the row strip of height h at y, taken from sourceY,
  // split in two where the buffer wraps horizontally.
  void copyVertical(int y, int sourceY, int h) {
    if (h == 0)
      return;
    // Columns offsetX to the right edge come first at originX; columns 0..offsetX-1 follow to the
    // right of them.
    addSegment(originX, y, offsetX, sourceY, bufferWidth - offsetX, h);
    if (offsetX != 0)
      addSegment(originX + (bufferWidth - offsetX), y, 0, sourceY, offsetX, h);
  }

  // Enqueue a region that must be redrawn.
  void addSegment(int originX, int originY, int offsetX, int offsetY, int width, int height) {
    ClipRect segment = new ClipRect();
    segment.originX = originX;
    segment.originY = originY;
    segment.offsetX = offsetX;
    segment.offsetY = offsetY;
    segment.width = width;
    segment.height = height;
    // The array holds 8 entries, one more than the seven strips a diagonal move that wraps on both
    // axes adds through scrollX() and scrollY().
    segments[segmentCount++] = segment;
  }

  // Move the buffer to the specified origin, scrolling by the
  // appropriate amount; a jump of a whole buffer size or more resets
  // it.
  void moveTo(int x, int y) {
    if (needsInit) {
      reset(x, y);
      needsInit = false;
      return;
    }
    // Segments from the previous call are discarded.
    segmentCount = 0;
    int dx = x - lastX;
    // A jump of a full buffer width or more leaves nothing of the old view, so the whole buffer is
    // redrawn instead of scrolled.
    if ((dx <= -bufferWidth) || (dx >= bufferWidth))
      reset(x, y);
    else {
      if (dx != 0)
        scrollX(dx);
      // originX changes only after scrollX(), because scrollX() places its strips relative to the
      // old origin.
      originX = x;
      lastX = x;
      int dy = y - lastY;
      // A reset here also drops the strips scrollX() just added. scrollY() runs after originX is
      // updated, so it works from the new origin.
      if ((dy <= -bufferHeight) || (dy >= bufferHeight))
        reset(x, y);
      else
        if (dy != 0)
          scrollY(dy);
      // When reset() has run, originY and lastY already equal y, so these assignments change
      // nothing.
      originY = y;
      lastY = y;
    }
  }
}
