/*
 * Shows a connecting screen with the status text from Main and a five-frame animation cut from one
 * sprite sheet. Both are keyed to the tick field of a TimerAction. startAnimation creates a fresh
 * task and a Timer that fires it every 200 ms, and stopAnimation cancels that Timer. paint reads
 * frameTask.tick on each redraw.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConnectCanvas extends Canvas {
   public Vector frames;
   public Timer animationTimer;
   public TimerAction frameTask;

   public ConnectCanvas() {
      try {
         Image spriteSheet = Image.createImage("/connect.png");
         this.frames = new Vector();
         // The frames are 124x22 cells stacked down the sheet at y = 0, 22, 44, 66 and 88.
         this.frames.addElement(new AnchoredImage(spriteSheet, 0, 0, 124, 22));
         this.frames.addElement(new AnchoredImage(spriteSheet, 0, 22, 124, 22));
         this.frames.addElement(new AnchoredImage(spriteSheet, 0, 44, 124, 22));
         this.frames.addElement(new AnchoredImage(spriteSheet, 0, 66, 124, 22));
         this.frames.addElement(new AnchoredImage(spriteSheet, 0, 88, 124, 22));
         this.frameTask = new TimerAction((byte)4, this);
      } catch (IOException ignored) {
      }

   }

   public final void startAnimation() {
      // a task runs on one timer only: a new start gets a new one
      this.frameTask = new TimerAction((byte)4, this);
      this.animationTimer = new Timer();
      // The first run comes after a 200 ms delay, then one run every 200 ms at a fixed rate.
      this.animationTimer.scheduleAtFixedRate(this.frameTask, 200L, 200L);
   }

   public final void stopAnimation() {
      // The timer is null until startAnimation has run once.
      if (this.animationTimer != null) {
         this.animationTimer.cancel();
      }

   }

   public final void paint(Graphics g) {
      g.setColor(255, 255, 255);
      int screenWidth = this.getWidth();
      int screenHeight = this.getHeight();
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      String status = Main.instance.status;
      if (status != null) {
         // shows the status with a cycling number of surrounding dots
         String paddedStatus = "..." + status + "...";
         // Each dot count lasts three ticks and the counts cycle over three steps. For "Hi", the
         // padded text is "...Hi..." (length 8): offset 0 gives substring(2, 6) = ".Hi.", offset 1
         // gives "..Hi..", and offset 2 gives the full string.
         int offset = this.frameTask.tick / 3 % 3;
         paddedStatus = paddedStatus.substring(2 - offset, status.length() + 4 + offset);
         g.drawString(paddedStatus, screenWidth / 2, screenHeight / 3, Graphics.HCENTER | Graphics.BASELINE);
      }

      // The frame advances on every tick, wrapping after the fifth. It is centred horizontally,
      // with its middle at two thirds of the height.
      AnchoredImage currentFrame = (AnchoredImage)this.frames.elementAt(this.frameTask.tick % this.frames.size());
      currentFrame.drawAt(g, (screenWidth - currentFrame.width) / 2, screenHeight * 2 / 3 - currentFrame.height / 2);
   }
}
