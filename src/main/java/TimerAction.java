import java.util.TimerTask;

// a timer job acting on its target: 2 and 5 dismiss an alert, 4 shows the next frame of
// the connecting animation, 6 updates the status of messages in flight, 7 allows to exit
public final class TimerAction extends TimerTask
{
    private byte type;
    private Object target;
    // number of frames shown
    public int tick;

    public TimerAction(byte type, Object target)
    {
        this.type = type;
        this.target = target;
    }

    public final void run()
    {
        switch(type)
        {
        case 2:
        case 5:
            Main.instance.screenManager.remove((AlertForm) target);
            break;
        case 4:
            tick++;
            ((ConnectCanvas) target).repaint();
            break;
        case 6:
            Main.instance.updateMessageTimers();
            break;
        case 7:
            Main.instance.markExitReady();
            break;
        }
    }
}
