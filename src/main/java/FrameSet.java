public class FrameSet
{
  boolean looping;
  int count;
  Cell[] frames = null;
  
  FrameSet()
  {
  }
  
  /**
   * Reads count, looping, then per cell kind, width, x, y and value count, followed by that many
   * ints. A zero count leaves values null.
   */
  void load()
  {
    count = Game.readByte();
    looping = Game.readBoolean();
    frames = new Cell[count];
    for (int i = 0; i < count; i++)
    {
      frames[i] = new Cell();
      Cell cell = frames[i];
      cell.kind = Game.readByte();
      cell.width = Game.readShort();
      cell.x = Game.readShort();
      cell.y = Game.readShort();
      cell.count = Game.readShort();
      if (cell.count == 0)
      {
        cell.values = null;
      }
      else
      {
        cell.values = new int[cell.count];
        for (int j = 0; j < cell.count; j++) {
          cell.values[j] = Game.readInt();
        }
      }
    }
  }
  
  /**
   * Offsets every cell's x and y by the same amount.
   */
  void shift(int dx, int dy)
  {
    for (int i = 0; i < count; i++)
    {
      Cell cell = frames[i];
      cell.x += dx;
      cell.y += dy;
    }
  }
}
