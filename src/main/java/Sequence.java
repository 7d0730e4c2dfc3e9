/**
 * Holds one animation as an array of AnimFrame cells plus a looping flag. load() fills it from
 * Game's reader in a fixed order: an unsigned byte count and a boolean, then each cell's kind,
 * duration, dx, dy, part count and that many little-endian ints, so the stream must already sit at
 * a sequence record. setOffset() then shifts every loaded cell's dx and dy by the same amount.
 * Before load() it does nothing, because count is still 0 and the loop never touches the null
 * frames array.
 */
public class Sequence
{
  boolean looping;
  int count;
  AnimFrame[] frames = null;
  
  Sequence()
  {
  }
  
  /**
   * Reads count, looping, then per cell kind, duration, dx, dy and part count, followed by that
   * many ints. A zero count leaves parts null.
   */
  void load()
  {
    count = Game.readUnsignedByte();
    looping = Game.readBoolean();
    frames = new AnimFrame[count];
    for (int i = 0; i < count; i++)
    {
      frames[i] = new AnimFrame();
      AnimFrame cell = frames[i];
      cell.kind = Game.readUnsignedByte();
      cell.duration = Game.readUnsignedShort();
      cell.dx = Game.readUnsignedShort();
      cell.dy = Game.readUnsignedShort();
      cell.partCount = Game.readUnsignedShort();
      if (cell.partCount == 0)
      {
        cell.parts = null;
      }
      else
      {
        cell.parts = new int[cell.partCount];
        for (int j = 0; j < cell.partCount; j++) {
          cell.parts[j] = Game.readLeInt();
        }
      }
    }
  }
  
  /**
   * Offsets every cell's x and y by the same amount.
   */
  void setOffset(int dx, int dy)
  {
    for (int i = 0; i < count; i++)
    {
      AnimFrame cell = frames[i];
      cell.dx += dx;
      cell.dy += dy;
    }
  }
}
