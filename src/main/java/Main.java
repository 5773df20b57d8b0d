import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas and shows it. GameCanvas.run calls exitMIDlet when
 * its loop ends.
 */
public final class Main extends MIDlet {
   public GameCanvas canvas = null;

   protected void startApp() {
      // startApp runs again after a pause. Keeping the existing canvas resumes the game instead of
      // starting a new one.
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void exitMIDlet() {
      // notifyDestroyed does not call destroyApp itself, so it is called here first.
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
