import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Vidance extends MIDlet implements CommandListener
{
	private VidanceCanvas vc;
	private ServerOptions so;


	private Display disp = Display.getDisplay(this);
	private Command soexit;
	private Command soconn = new Command("Ok", Command.OK, 1);

	public Vidance()
	{
		soexit = new Command("Exit", Command.EXIT, 2);

		// Show server options form
		so = new ServerOptions();
		so.addCommand(soconn);
		so.addCommand(soexit);
		so.setCommandListener(this);
		disp.setCurrent(so);
	}

    public void runApp()
    {
		// The canvas is reused across connections and re-initialised each time.
		if(vc == null) vc = new VidanceCanvas();
		vc.init();

		String host = so.getHost();
		String password = so.getPass();
		vc.setDisplay(disp);
		vc.setColorMode(so.getMode());
		// Saved before connecting, so settings persist even if the connection fails.
		so.save();
		System.gc();

		disp.setCurrent(vc);
		int ret = vc.connect(host, password);
		switch(ret) {
			case 0: // OK
				// Wait for the vidance thread to terminate, then return to the options form
				synchronized(vc) {
					// Returns once the session has ended, which may be before this wait; an interrupt
					// is swallowed and treated as the session ending.
					try {while(vc.isRunning()) vc.wait();} catch(InterruptedException e) {}
					if(vc.hasError()) {
						displayError("Terminated", "Process ended: " + vc.getError());
					} else {
						disp.setCurrent(so);
					}
				}
				System.gc();
				break;
			case -1:
				displayError("Exception", "Exception occurred during connect(): " + vc.getError());
				break;
			case 1:
				displayError("Connection failed", "Failure during handshake");
				break;
			case 2:
				displayError("Authentication failed", "Wrong password?");
				break;
			case 3:
				displayError("Bad color mode", "Too many bytes per color");
				break;
			default:
				displayError("Unknown error code", "Error code: " + ret);
		}
    }


    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean u) {}


	public void commandAction(Command c, Displayable d) {
		if(c == soexit) {
			notifyDestroyed();
			return;
		}
		if(c == soconn) {
			// runApp blocks through connect and the session, so it runs off the UI event thread.
			new Thread() { public void run() { runApp(); } }.start();
			return;
		}
	}


	public void displayError(String title, String text) {
		final Alert al = new Alert(title, text, null, AlertType.ERROR);
		al.setTimeout(Alert.FOREVER);
		// After the alert is dismissed the options form returns, so the user can retry.
		// Queued behind runApp's setCurrent(vc), so that the canvas does not cover the alert.
		disp.callSerially(new Runnable() { public void run() { disp.setCurrent(al, so); } });
	}
}
