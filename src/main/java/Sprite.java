import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one of a set of animations (Balls). x and y are free for the caller (16.16 fixed point
 * for the moving ones); draw centres the frame on the given point.
 */
public final class Sprite {
   public int x, y, vx, vy, life;
   private Ball[] anims;
   private int anim, frame, time, loops, loopsLeft, duration;
   private boolean done;

   public Sprite(Ball[] anims) {
      this(anims, false);
   }

   /**
    * A looping sprite never finishes; otherwise it plays its first animation once.
    */
   public Sprite(Ball[] anims, boolean loop) {
      this.anims = anims;
      setAnimation(0, loop ? -1 : 1, false);
   }

   /**
    * count: -1 plays forever, 0 holds the frame (finished at once), n plays n times.
    */
   public void setAnimation(int index, int count, boolean flag) {
      anim = index;
      loops = count;
      setFrame(0);
   }

   public void startAnimation(int count, boolean flag) {
      setAnimation(anim, count, flag);
   }

   /**
    * Also restarts the play from that frame.
    */
   public void setFrame(int f) {
      frame = f % anims[anim].frames.length;
      time = 0;
      loopsLeft = loops;
      done = loops == 0;
   }

   /**
    * One pass of the animation lasts ms, spread evenly over its frames.
    */
   public void setDuration(int ms) {
      duration = ms;
   }

   public void update(int ms) {
      if (done)
         return;
      Ball b = anims[anim];
      int n = b.frames.length;
      time += ms;
      for (;;) {
         int d = duration > 0 ? duration / n : b.durations[frame];
         if (d < 1)
            d = 1;
         if (time < d)
            return;
         time -= d;
         if (++frame >= n) {
            if (loopsLeft > 0 && --loopsLeft == 0) {
               frame = n - 1;
               done = true;
               return;
            }
            frame = 0;
         }
      }
   }

   public boolean isFinished() {
      return done;
   }

   public void draw(Graphics g, int x, int y) {
      g.drawImage(anims[anim].frames[frame], x, y, 3);
   }

   public Image getFrame(int i) {
      return anims[anim].frames[i];
   }

   public int getFrameCount() {
      return anims[anim].frames.length;
   }

   public int getWidth() {
      return anims[anim].width;
   }

   public int getHeight() {
      return anims[anim].height;
   }

   /** How far the drawn frame reaches left of the point given to draw. */
   public int getOffsetX() {
      return anims[anim].width >> 1;
   }

   /**
    * Data: byte animation count; per animation byte frame count, short width, short height, then
    * a short duration per frame. Frames are blank. A missing set is one blank 16x16 frame.
    */
   public static Ball[] loadFrameSet(int id) {
      DataInputStream in = Platform.openResource(id);
      try {
         Ball[] set = new Ball[in.readByte()];
         for (int a = 0; a < set.length; a++) {
            int n = in.readByte();
            int w = in.readShort();
            Ball b = set[a] = new Ball(blank(w, in.readShort()), n);
            for (int f = 0; f < n; f++)
               b.durations[f] = in.readShort();
         }
         return set;
      } catch (Exception e) {
         return new Ball[]{new Ball(blank(16, 16), 1)};
      }
   }

   private static Image blank(int w, int h) {
      return Image.createRGBImage(new int[w * h], w, h, true);
   }

   /**
    * One single-frame animation per image id.
    */
   public static Ball[] loadFrames(int[] ids) {
      Ball[] set = new Ball[ids.length];
      for (int i = 0; i < ids.length; i++)
         set[i] = new Ball(Platform.loadImage(ids[i]), 1);
      return set;
   }

   public static Image loadImage(int id, int a, int b) {
      return Platform.loadImage(id);
   }
}
