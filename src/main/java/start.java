import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.  Creates the canvas and bridges application lifecycle
 * callbacks to the game loop.
 */
public class start extends MIDlet {
  GameCanvas canvas = new GameCanvas();

  /**
   * onStart runs here and again in startApp whenever the canvas is not paused.
   */
  public start() {
    canvas.onStart(this);
  }

  public void startApp() {
    if (!this.canvas.paused) {
      this.canvas.onStart(this);
      // If onStart set exiting, the MIDlet is destroyed instead of shown.
      if (this.canvas.exiting) {
        this.notifyDestroyed();
      } else {
        this.canvas.showScreen(true);
      }
    } else {
      // Resuming from pause only redisplays without calling onStart.
      this.canvas.showScreen(false);
    }

  }

  public void pauseApp() {
    this.canvas.hideNotify();
  }

  public void destroyApp(boolean unconditional) {
    this.canvas.stopGame();
  }
}
