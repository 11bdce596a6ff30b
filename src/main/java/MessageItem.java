import java.util.Calendar;
import java.util.Date;

// a chat message, shown with its time, its sender or status, and its emoticons
public final class MessageItem extends TextItem
{
    private static int lastId = 0;

    // the text as written
    public String body;
    public String messageId;
    // an incoming message
    public boolean incoming;
    // incoming: 50 unread, 51 read; outgoing: 3 sending, 0 accepted, 1 delivered,
    // 2 failed, 6 timed out
    public byte status;
    // the protocol of the service, which picks the emoticon set
    public byte protocol;
    public Date timestamp;
    // the contact who sent it
    public ListEntry sender;
    // status timer ticks while it is on its way
    public int frame;

    public MessageItem(String text)
    {
        super(null, null);
        body = text;
        timestamp = new Date();
    }

    // a new outgoing message: it gets an id and the current time, and is on its way
    public final void markSent()
    {
        // The counter keeps two sends in the same millisecond apart, as "...-1" and "...-2".
        messageId = System.currentTimeMillis() + "-" + (++lastId);
        status = 3;
        timestamp = new Date();
        resetLayout();
    }

    public final void resetLayout()
    {
        Calendar cal = Calendar.getInstance();
        // Compares day numbers after shifting by timeOffset hours. With offset 2, 7,200,000 ms are
        // added before dividing by 86,400,000.
        boolean today = (timestamp.getTime() + Main.instance.timeOffset * 3600000L) / 86400000L
            == (System.currentTimeMillis() + Main.instance.timeOffset * 3600000L) / 86400000L;
        cal.setTime(timestamp);
        String head = Main.formatTimeWithOffset(cal, today ? 0 : 1);
        if(incoming)
        {
            head += sender == null ? "" : " " + sender.displayName;
        }
        else
        {
            switch(status)
            {
            case 1:
                head += " delivered";
                break;
            case 2:
                head += " failed";
                break;
            case 6:
                head += " timed out";
                break;
            default:
                // Any other status shows 0 to 3 dots, by frame; for example, frame 6 gives "..".
                head += " " + "...".substring(0, frame % 4);
            }
        }
        // The body is kept as written, and emoticons are replaced only in the shown text.
        setText("\bB\b" + head + ":\br\b " + Main.instance.emoticons.replaceEmoticons(body, protocol));
    }

    // messages show in the order they were written
    public final synchronized int compareTo(TextItem other)
    {
        // Returns the sign of the long difference, since casting it to int could overflow. The
        // other item must be a MessageItem.
        long d = timestamp.getTime() - ((MessageItem) other).timestamp.getTime();
        return d < 0 ? -1 : d > 0 ? 1 : 0;
    }
}
