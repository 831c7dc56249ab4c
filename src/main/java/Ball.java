import javax.microedition.lcdui.Image;

/**
 * One animation of a frame set: its frames, their durations in ms and its size.
 */
public final class Ball {
   Image[] frames;
   int[] durations;
   int width, height;

   Ball(Image image, int count) {
      width = image.getWidth();
      height = image.getHeight();
      frames = new Image[count];
      durations = new int[count];
      for (int i = 0; i < count; i++) {
         frames[i] = image;
         durations[i] = 100;
      }
   }
}
