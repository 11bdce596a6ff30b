/**
 * Holds a mutable rectangle with an attached tag and tests whether an integer point lies inside
 * it, counting points on the edges as inside.
 */
public final class HitRect {
   public int minX;
   public int minY;
   public int maxX;
   public int maxY;
   public Object tag;

   public HitRect() {
   }

   public HitRect(Object tag, int minX, int minY, int maxX, int maxY) {
      this.setBounds(tag, minX, minY, maxX, maxY);
   }

   /**
    * Stores bounds unchecked; if a min exceeds its max, contains matches no point.
    */
   public final void setBounds(Object newtag, int newminx, int newminy, int newmaxx, int newmaxy) {
      this.tag = newtag;
      this.minX = newminx;
      this.maxX = newmaxx;
      this.minY = newminy;
      this.maxY = newmaxy;
   }

   // an all-zero rectangle never contains a point
   public final boolean contains(int x, int y) {
      return this.minX == 0 && this.maxX == 0 && this.minY == 0 && this.maxY == 0
         ? false
         : x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
   }
}
