import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {

 private GameView view;

 protected void startApp() {
  // The view's constructor reads the save store and starts the game thread, so it is made once.
  if(null == view) {
   view= new GameView(this);
  }
  Display.getDisplay(this).setCurrent(view);
 }

 protected void pauseApp() {
 }

 protected void destroyApp(boolean unconditional) {
  if(null != view) {
   view.running= false;
   view.musicPlayer.stop();
  }
 }

 public void destroy() {
  destroyApp(true);
  notifyDestroyed();
 }

}
