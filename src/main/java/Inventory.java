/**
 * The player's items, slots of {id, count} where id 0 marks an empty slot, and gold.
 */
public final class Inventory {
  static byte[][] items = new byte[10][2];
  static int gold = 0;

  /**
   * The first empty slot, or items.length when every slot is taken.
   */
  static byte findEmptySlot(final byte[][] items) {
    for (int i = 0; i < items.length; ++i) {
      // Only the id decides whether a slot is empty; its count is not checked.
      if (items[i][0] == 0) {
        return (byte) i;
      }
    }
    // This value is accepted by setItem, which then stores nothing.
    return (byte) items.length;
  }

  // A slot past the end (a full inventory) takes nothing.
  static void setItem(final int slot, final byte[][] items, final byte id, final byte count) {
    if (slot < items.length) {
      items[slot][0] = id;
      items[slot][1] = count;
    }
  }
}
