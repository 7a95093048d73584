import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
	public static CMidlet instance;
	private static GameCanvas canvas;
	public static int startCount = 0;

	public void startApp()
	{
		if (CMidlet.startCount == 0)
		{
			// First start shows the splash screen, which launches the game afterwards
			new SplashCanvas(this).startThread();
			CMidlet.startCount++;
		}
		else if (CMidlet.canvas != null)
		{
			// Resuming after a pause (one during the splash leaves the splash running)
			this.showCanvas();
		}
	}

	public void pauseApp()
	{
		this.notifyPaused();
		if (CMidlet.canvas != null)
			CMidlet.canvas.hideNotify();
	}

	public void destroyApp(boolean forced)
	{
		this.notifyDestroyed();
	}

	public void initialize()
	{
		CMidlet.instance = this;
		CMidlet.canvas = new GameCanvas();
		CMidlet.canvas.setFullScreenMode(true);
		new Thread(CMidlet.canvas).start();
	}

	public void showCanvas()
	{
		if (Display.getDisplay(CMidlet.instance).getCurrent() != CMidlet.canvas)
			Display.getDisplay(CMidlet.instance).setCurrent(CMidlet.canvas);
		CMidlet.canvas.showNotify();
	}

	public void startGame()
	{
		this.initialize();
	}

	public void showGame()
	{
		this.showCanvas();
	}
}
