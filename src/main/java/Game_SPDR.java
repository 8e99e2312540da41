import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The application class for SPDR. This is the class that starts everything for this game.
 */
public class Game_SPDR extends MIDlet implements Runnable {
    static private GameCanvas canvas;
    static private Displayable currentDisplayable;

    /**
     * Creates the canvas, looks up the display and stores both in the Sprite
     * statics, then records the screen size.
     */
    public Game_SPDR() {
        // store the canvas object and display object in the Sprite
        Sprite.midlet = this;
        Sprite.gameCanvas = new GameCanvas();
        Sprite.display = Display.getDisplay(Sprite.midlet);

        // A missing property counts as 0; a value that is not a whole number throws and stops the
        // MIDlet from being created.
        Sprite.extraHeight = Integer.parseInt(getPropertyOr("Glu-Canvas-Variance", "0"));

        // determine the size of the canvas and store it in the Sprite
        Sprite.setScreenSize(Sprite.gameCanvas.getWidth(), Sprite.gameCanvas.getHeight());

        // keep track of the current displayable and store it in the class variable
        currentDisplayable = canvas = Sprite.gameCanvas;
    }

    /**
     * Nothing is released on exit.
     */
	
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Pauses the game when the application is paused.
     */
    public void pauseApp() {
        Sprite.pauseGame(true);
    }

    /**
     * Shows the current displayable and, if it is the game canvas, starts the
     * game thread.
     */
    public void startApp() {
        // THIS METHOD MAY BE CALLED MULTIPLE TIMES! SO WE MUST CHECK
        // FOR THINGS THAT MIGHR HAVE CHANGED
        Displayable disp;
        if ((disp = currentDisplayable) != null) {
            // do we need to switch to our new display?
            if (Sprite.display.getCurrent() != disp) {
                Sprite.display.setCurrent(disp);
            }
        }
        // bring the canvas back if it was active
        if (currentDisplayable == canvas) {
            // start the game thread, if necessary
            Sprite.startGameThread();
        }
    }

	/**
	 * Background thread body: loads the resources while counting itself as a
	 * running thread.
	 */
	public void run()
    {
		// update the current running threads
		Sprite.loaderThreads++;
        // Catching Exception keeps the counter decrement and slot clearing running after a failed
        // load; an Error skips both.
        try {
		Sprite.loadResources();
        } 
        catch (Exception err) {
        } 

		// update the current running threads
		Sprite.loaderThreads--;

		// clear our entry in the thread table
		Sprite.threads[0] = null;
	}
	  /**
	   * Returns the trimmed property value, or defaultValue when the property is absent.
	   */
	  public final String getPropertyOr(String name, String defaultValue) {
	        String value;
	        if ((value = getAppProperty(name)) == null) {
	            return defaultValue;
	        }
	        return value.trim();
	    }
}
