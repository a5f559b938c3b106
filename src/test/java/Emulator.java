import static org.junit.jupiter.api.Assertions.fail;

import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs gameMIDlet in a headless MicroEmulator inside the test JVM (record store in memory, the
 * MIDlet loaded by the system class loader, so the tests share its classes) and plays it with
 * keys as a user's keys arrive, through GameView.keyPressed and keyReleased.
 */
final class Emulator {

 static final int FIRE= -5;
 static final int LEFT_SOFT= -6;
 static final int RIGHT_SOFT= -7;
 static final int UP= -1;
 static final int DOWN= -2;
 static final int LEFT= -3;
 static final int RIGHT= -4;
 static final int ZERO= 48;

 private static gameMIDlet midlet;
 private static GameView view;
 private static volatile Throwable crash;

 /** The current GameView; the first call starts the MIDlet. */
 static synchronized GameView view() {
  if(null == midlet) {
   System.setProperty("java.awt.headless", "true");
   // GameView.run catches only InterruptedException: anything else ends the game thread here.
   Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash= e);
   Headless.main(new String[] {"--appclassloader", "system", "gameMIDlet"});
   await("the MIDlet to show its GameView", () -> null != MIDletBridge.getCurrentMIDlet()
     && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView);
   midlet= (gameMIDlet) MIDletBridge.getCurrentMIDlet();
   view= (GameView) Display.getDisplay(midlet).getCurrent();
  }
  return view;
 }

 /** Ends the game thread and shows a new GameView of the same MIDlet and record store. */
 static GameView restart() {
  stop();
  crash= null;
  view= new GameView(midlet);
  Display.getDisplay(midlet).setCurrent(view);
  await("the new view to show", view::isShown);
  // MicroEmulator shows the new view first and queues the old one's hideNotify, which turns
  // KeyState off for both: once that has run, the new view is told again that it shows.
  Display.getDisplay(midlet).callSerially(view::showNotify);
  await("the new view to take keys", () -> KeyState.enabled);
  return view;
 }

 /** Ends the game thread: the tests then step the frames themselves. */
 static void stop() {
  view().running= false;
  await("the game thread to end", () -> {
   for(Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
    for(StackTraceElement frame : t.getValue()) {
     if("GameView".equals(frame.getClassName()) && "run".equals(frame.getMethodName()) && t.getKey().isAlive())
      return false;
    }
   }
   return true;
  });
 }

 /** A view in gameplay, its thread running; after stop, a restarted one on a new game. */
 static GameView playing() {
  if(!view().running)
   return newGame();
  play("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  return calm();
 }

 /**
  * A restarted view on a new game, chosen as a player chooses it: with a save the title's cursor
  * stands on Continue, so left to New game, whose overwrite prompt play confirms. It returns once
  * level 24's opening rows are done.
  */
 static GameView newGame() {
  restart();
  play("the title", () -> 5 == view.hero.state);
  if(1 == view.saveVersion)
   key(LEFT);
  play("level 24's enemies", () -> 24 == view.level && null != view.world.characters && null != view.world.characters[6]);
  calm();
  // The opening's rows that follow one another: scene 1, then prompts 1, 9, 11 and 2 (row 12).
  play("the opening's last prompt", () -> 3 == view.progress.stageState[12] && 2 == view.state && 0 == view.hero.state);
  return view;
 }

 /**
  * Level 24's enemies (groups 6 and 7) gone for good, none of them beaten: their hits would open
  * the low-HP prompt or end the game between a test's keys.
  */
 private static GameView calm() {
  for(int group : new int[] {6, 7}) {
   for(int i= 0; 24 == view.level && null != view.world.characters[group] && i < view.world.characters[group].length; i++) {
    view.world.characters[group][i].state[1]= 6;
    view.world.characters[group][i].inPlay= true;
   }
  }
  return view;
 }

 /**
  * Answers each screen as a player would until done holds: no music at the sound prompt, 0 at
  * the intro, confirm on the title's selected entry, the story, the weapon choice, dialogs and
  * tutorial prompts (right then left for the walking one, up for the jump), confirm then back on
  * the weapon screen. The story's events follow one another a frame apart, so done must still
  * hold a few frames later.
  */
 static void play(String goal, BooleanSupplier done) {
  long end= System.currentTimeMillis() + 60000;
  while(!done.getAsBoolean() || !stillAfter(300, done)) {
   if(null != crash)
    fail("the game thread died on the way to " + goal, crash);
   if(System.currentTimeMillis() > end)
    fail("no " + goal + " within 60 s: GameView state " + view.state + ", hero state " + view.hero.state);
   switch(3 == view.state ? view.hero.state : -100) {
    case 27:
     key(RIGHT_SOFT);
     break;
    case 12:
     key(ZERO);
     break;
    case 1:
     key(FIRE);
     key(RIGHT_SOFT);
     break;
    case 14:
     if(1 == view.hero.cameraY2)
      hold(view.hero.promptFrame < 15 ? RIGHT : LEFT);
     else
      key(9 == view.hero.cameraY2 ? UP : FIRE);
     break;
    case 3:
    case 5:
    case 10:
    case 13:
     key(FIRE);
     break;
    default:
     sleep(20);
   }
  }
 }

 /** Presses and releases a key, then waits until the game has read it in a frame of its own. */
 static void key(int keyCode) {
  view.keyPressed(keyCode);
  view.keyReleased(keyCode);
  sleep(200);
 }

 /** Holds a key for a few frames, then waits as key does. */
 static void hold(int keyCode) {
  view.keyPressed(keyCode);
  sleep(300);
  view.keyReleased(keyCode);
  sleep(200);
 }

 private static boolean stillAfter(long millis, BooleanSupplier done) {
  sleep(millis);
  return done.getAsBoolean();
 }

 static void await(String goal, BooleanSupplier done) {
  long end= System.currentTimeMillis() + 20000;
  while(!done.getAsBoolean()) {
   if(System.currentTimeMillis() > end)
    fail("waited 20 s for " + goal + (null == view ? "" : ": GameView state " + view.state + ", hero state " + view.hero.state), crash);
   sleep(20);
  }
 }

 private static void sleep(long millis) {
  try {
   Thread.sleep(millis);
  } catch(InterruptedException e) {
   throw new IllegalStateException(e);
  }
 }

}
