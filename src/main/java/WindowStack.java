import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

// windows stack for changing between screens.
public final class WindowStack extends Stack
{
    // screen shown when the stack is empty
    private Displayable rootScreen;
    // currently visible screen
    private Displayable currentScreen;
    private Alert errorAlert;
    private Display display;
    // the ticker to assign to any screen that gets shown
    private Ticker ticker;
    // screens queued through enqueue(); the first one is shown, the others wait for it to
    // be removed. kept separate from the screen stack
    private Vector pending;

    // controls all interaction with the display
    public WindowStack(Display d, Displayable root)
    {
        // The root is both the fallback and the first current screen; the stack starts empty.
        display = d;
        rootScreen = root;
        currentScreen = root;
        errorAlert = new Alert("WinManager stack error");
        errorAlert.setTimeout(Alert.FOREVER);
        pending = new Vector();
    }


    // push a screen and show it
    public final void show(Displayable screen)
    {
        // The ticker is set even when the screen is only stacked behind a queued one.
        screen.setTicker(ticker);
        // if nothing is queued, the screen can be shown right away
        if(pending.isEmpty())
        {
            // The screen being left is stacked so back() returns to it.
            push(currentScreen);
            display.setCurrent(screen);
            currentScreen = screen;
            if(screen instanceof Scrollable)
            {
                ((Scrollable) screen).invalidate();
            }
        }
        else
        {
            // don't hide a queued screen, which stays the current one; this one is
            // shown later when the queue empties
            push(screen);
        }
    }

    // return to last window we were on
    public final void back()
    {
        // if nothing is queued...
        if(pending.isEmpty())
        {
            // nothing left on the stack
            if(empty())
            {
                // return to root
                currentScreen = rootScreen;
                currentScreen.setTicker(ticker);
                display.setCurrent(rootScreen);
                return;
            }
            // Entries are screens pushed by show() or enqueue().
            currentScreen = (Displayable) pop();
            currentScreen.setTicker(ticker);
            display.setCurrent(currentScreen);
            if(currentScreen instanceof Scrollable)
            {
                ((Scrollable) currentScreen).invalidate();
            }
        }
        else
        {
            // a queued screen is visible: only drop the stacked screen
            if(!empty())
            {
                // The display does not change; the queued screen stays visible.
                pop();
            }
        }
    }

    // clear the stack and return to the root screen; queued screens are kept
    public final void reset()
    {
        // This also drops the screen enqueue() stacked, so when the queue later empties,
        // showNext() lands on the root.
        removeAllElements();

        // if nothing is queued...
        if(pending.isEmpty())
        {
            rootScreen.setTicker(ticker);
            display.setCurrent(rootScreen);
            currentScreen = rootScreen;

            if(currentScreen instanceof Scrollable)
            {
                ((Scrollable) rootScreen).invalidate();
            }
        }
    }

    // show an alert over the root screen, discarding the stack and all queued screens
    public final void showAlert(Alert a)
    {
        if(a == null)
        {
            reset();
            return;
        }
        // don't return to anything on the stack when they dismiss this alert
        removeAllElements();
        // don't pop up any pending screens under this one; the one shown is stopped
        if(!pending.isEmpty() && pending.elementAt(0) instanceof AlertForm)
        {
            ((AlertForm) pending.elementAt(0)).stop();
        }
        // Only the first queued alert was started, so only it needed stopping.
        pending.removeAllElements();
        // return to the root screen when the alert is dismissed
        rootScreen.setTicker(ticker);
        // after the root screen is shown: the emulator shows a screen later, an alert at once
        final Alert alert = a;
        display.callSerially(new Runnable()
        {
            public void run()
            {
                display.setCurrent(alert, rootScreen);
            }
        });
        // Set now, though the alert shows later, so that show() and back() work from the root.
        currentScreen = rootScreen;
    }


    // replace the root screen and return to it
    public final void setRoot(Displayable root)
    {
        // The ticker is set before reset() shows the new root.
        root.setTicker(ticker);
        rootScreen = root;
        reset();
    }


    public final void setTicker(Ticker t)
    {
        ticker = t;
        if(currentScreen != null)
        {
            currentScreen.setTicker(t);
        }
    }

    // queue a screen that needs attention. it is shown at once if nothing else is queued
    public final void enqueue(Displayable d)
    {
        // if nothing is queued, the screen can be shown right away
        if(pending.isEmpty())
        {
            // The covered screen is stacked, so when the queue empties back() returns to it.
            push(currentScreen);
            pending.addElement(d);
            d.setTicker(ticker);
            display.setCurrent(d);
            currentScreen = d;
            if(currentScreen instanceof AlertForm)
            {
                ((AlertForm) currentScreen).start();
            }
        }
        // otherwise hold it until the screens before it are removed
        else
        {
            // look for a duplicate alert before buffering this one on queue
            if(d instanceof AlertForm)
            {
                AlertForm alert = (AlertForm) d;
                // The visible first entry counts too, so an alert equal to the one on screen is
                // dropped.
                for(int i = 0; i < pending.size(); i++)
                {
                    Displayable waiting = (Displayable) pending.elementAt(i);
                    if(waiting instanceof AlertForm)
                    {
                        AlertForm queued = (AlertForm) waiting;

                        // an equivalent alert is already queued
                        if(alert.isSameAs(queued))
                        {
                            return;
                        }
                    }
                }
            }
            pending.addElement(d);
        }
    }


    // show an alert over the given screen, but only if it is still the current one
    public final void showAlertOver(Displayable busy, Alert a)
    {
        // Identity check: if the busy screen was replaced meanwhile, the alert is dropped.
        if(currentScreen == busy)
        {
            display.setCurrent(a, currentScreen);
        }
    }


    // remove a queued screen. if it was the visible one, show the next queued screen
    public final void remove(Displayable d)
    {
        // Screens that were never queued are ignored.
        if(pending.isEmpty())
        {
            return;
        }

        if (pending.elementAt(0) == d)
        {
            pending.removeElementAt(0);

            if (d instanceof AlertForm)
            {
                ((AlertForm) d).stop();
            }
            showNext();
        }
        else
        {
            // A waiting screen is dropped without changing the display.
            pending.removeElement(d);
            if (d instanceof AlertForm)
            {
                ((AlertForm) d).stop();
            }
        }
    }



    // show the next queued screen, or go back when the queue is empty
    private void showNext()
    {
        // if other screens are waiting, then
        if (pending.isEmpty() == false)
        {
            // The next queued alert is started only now, when it becomes visible.
            currentScreen = (Displayable) pending.elementAt(0);
            currentScreen.setTicker(ticker);
            if (currentScreen instanceof AlertForm)
            {
                ((AlertForm) currentScreen).start();
            }
            display.setCurrent(currentScreen);
        }
        // otherwise show the last stacked screen
        else
        {
            // Pops the screen stacked when the queue started, or the latest one stacked by show()
            // meanwhile.
            back();
        }
    }
}
