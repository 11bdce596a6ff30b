import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// a form whose requests go out as one batch; once sent it shows how the batch stands.
// Main.releaseDialog removes it when the batch ends without failure
public class ProgressForm extends Form
{
    private StringItem status;

    public ProgressForm(String title)
    {
        super(title);
    }

    // the form waits on this batch: show whether it still runs or has failed
    public final void showProgress(RequestTracker batch)
    {
        // The status line is appended once, on the first call; later calls only change its text.
        if(status == null)
        {
            status = new StringItem(null, null);
            append(status);
        }
        // Any failure count above 0 shows the failure.
        status.setText(batch.failed == 0 ? "Please wait..." : "The request failed");
    }
}
