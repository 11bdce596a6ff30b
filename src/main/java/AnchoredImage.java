/*
 * Draws one rectangular cell of a larger image. It clips the Graphics to the cell's size at the
 * target point, shifts the whole image by the cell's offsets so that cell lands there, then puts
 * back the caller's clip so later drawing is unaffected.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnchoredImage {
   public Image image;
   public int offsetX;
   public int offsetY;
   public int width;
   public int height;

   public AnchoredImage(Image img, int x, int y, int w, int h) {
      this.image = img;
      this.offsetX = x;
      this.offsetY = y;
      this.width = w;
      this.height = h;
   }

   public final void drawAt(Graphics g, int x, int y) {
      this.drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawAnchored(Graphics g, int x, int y, int anchor) {
      int oldclipx = g.getClipX();
      int oldclipy = g.getClipY();
      int oldclipw = g.getClipWidth();
      int oldcliph = g.getClipHeight();
      int clipx = x;
      int clipy = y;
      if ((anchor & Graphics.BOTTOM) != 0) {
         clipy = y - this.height;
      }

      if ((anchor & Graphics.RIGHT) != 0) {
         clipx = x - this.width;
      }

      g.clipRect(clipx, clipy, this.width, this.height);
      // With the default TOP | LEFT anchor, subtracting the offsets puts the cell's corner on (x,
      // y); for example, offsetY 22 draws the image 22 pixels higher, so only its second row of
      // cells falls inside the clip.
      g.drawImage(this.image, x - this.offsetX, y - this.offsetY, anchor);
      g.setClip(oldclipx, oldclipy, oldclipw, oldcliph);
   }

   public final void draw(Graphics g) {
      this.drawAt(g, 0, 0);
   }
}
