/*
 * Shows a titled message form whose commands go to Main.instance, with an optional delayed task.
 * Call setSchedule before start; start launches the task on a fresh timer, and stop cancels it. A
 * silent alert sets Main.holdRequests from start until stop.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AlertForm extends Form
{
  private Timer timer;
  private TimerTask task;
  private int delay;
  private String title, message;
  public boolean silent;

  public AlertForm(String title, String message)
  {
    super(title);
    this.setCommandListener(Main.instance);
    this.silent = false;
    this.message = message;
    this.title = title;

    this.append(new StringItem("", message));
  }

  /**
   * Uses a fixed title, so alerts built this way differ only in their message.
   */
  public AlertForm(String message, AlertType type)
  {
    this("Pocket Chat Alert", message);
  }
  
  public final void setSchedule(int delay, TimerTask task)
  {
    this.delay = delay;
    this.task = task;
  }

  public final void start()
  {
    if(silent)
      Main.holdRequests = true;
    if(task != null)
    {
      // A new Timer is made on each start because a cancelled Timer cannot schedule again.
      timer = new Timer();
      timer.schedule(task, delay);
    }
  }

  public final void stop()
  {
    if(silent)
      Main.holdRequests = false;
    if(timer != null)
    {
      timer.cancel();
      // Nulled so that a second stop, or a stop with no task, does nothing more.
      timer = null;
    }
  }

  public final boolean isSameAs(AlertForm that)
  {
    // Alerts match when both their titles and their messages are equal, with two nulls counting as
    // equal.
    if((this.title == null && that.title == null || this.title != null && this.title.equals(that.title)) &&
       (this.message == null && that.message == null || this.message != null && this.message.equals(that.message)))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
