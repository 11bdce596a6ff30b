import java.util.Vector;

import javax.microedition.lcdui.Choice;

// an account on one of the supported services, with its polling schedule
public final class Account
{
    /**
     * Upper-case hex digits, indexed by a 4-bit value, used by getHexKey.
     */
    private static final char[] digits =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    // index of the service protocol, see getProtocolName()
    public byte protocol;
    public String socketUrl;
    // the server to connect to for this account
    public String host;
    /**
     * Both indexes stay -1 until assigned.
     */
    public int choiceIndex = -1;
    public int index = -1;
    // account name
    public String name;
    /**
     * Value 4 is cleared to 0 on disconnect, and value 2 stops timer polling in shouldPoll.
     */
    public byte cirState;
    // connection state (0 means disconnected)
    public byte state = 0;
    public byte presence;
    public byte requestedPresence;

    // account key; null means the account was removed
    public byte[] key;
    // state id of the last clock chunk
    private long clockTime;
    // the last clock chunk read from the server
    private ProtocolChunk clock;

    // poll interval limits in seconds
    private int maxUpdateInterval, minUpdateInterval;
    // interval used when polling starts
    private int startInterval;
    // the interval until the next poll
    private int currentInterval;
    // has polling been started?
    private boolean started;
    // time of the last poll and of the next one
    private long lastPoll, nextPollTime;

    /**
     * Guarded by this object's lock in addPendingRequest and removePendingRequest.
     */
    public Vector pendingRequests;
    // set when the presence changes
    public boolean dirty;

    /**
     * The interval limits are copied from Main.instance here, and later changes need
     * refreshLimits(). Polling stays off until startPolling().
     */
    public Account(byte p, String u, byte[] k, String h)
    {
        maxUpdateInterval = Main.instance.maxUpdateInterval;
        // The start interval is fixed at the minimum seen here; refreshLimits() does not change
        // it.
        minUpdateInterval = startInterval = Main.instance.minUpdateInterval;
        currentInterval = 0;
        started = paused = false;
        lastPoll = nextPollTime = 0;

        protocol = p;
        name = u;
        key = k;
        host = h;
        requestedPresence = 0;

        pendingRequests = new Vector();

        readMessageIds = new Vector();
    }

    /**
     * Two hex digits per key byte, high nibble first: key {0x1F, 0xA0} gives "1FA0". A removed
     * account (null key) gives an empty string.
     */
    public final String getHexKey()
    {
        if(key == null)
        {
            return "";
        }
        StringBuffer b = new StringBuffer(2 * key.length);
        for(int i = 0; i < key.length; i++)
        {
            // The byte is sign-extended before the shift, so the mask is needed: byte 0xF0 shifts
            // to 0x0FFFFFFF and masks to 15, which is 'F'.
            b.append(digits[(key[i] >>> 4) & 0x0F]);
            b.append(digits[key[i] & 0x0F]);
        }
        return b.toString();
    }

    public final void setClock(ProtocolChunk clock) throws ProtocolException
    {
        // Compared with the previous clockTime, which is 0 before the first clock, so the first
        // state id read normally sets the minimum interval.
        long time = clock.readStateId();
        // poll less often while the state id doesn't change
        adjustInterval(time - clockTime);

        // keep the newest clock
        if(time != clockTime)
        {
            this.clock = clock;
            this.clockTime = time;
        }
    }

    /**
     * Before any clock arrives, a chunk with the initial state id is created once and reused;
     * clockTime stays 0.
     */
    public final ProtocolChunk getClock()
    {
        if(clock == null)
        {
            clock = new ProtocolChunk();
            clock.setInitialStateId();
        }
        return clock;
    }

    public final void setState(byte newState)
    {
        state = newState;

        // disconnected
        if(newState == 0)
        {
            Main.instance.refreshService(this);

            // Only cirState 4 is cleared on disconnect; other values survive.
            if(cirState == 4)
            {
                cirState = 0;
            }
        }
        Main.instance.repaintContactList();
    }

    public final void setPresence(byte newPresence)
    {
        presence = newPresence;
        // need to update record
        dirty = true;
    }

    public final synchronized void addPendingRequest(ProtocolChunk chunk)
    {
        pendingRequests.addElement(chunk);
    }

    // remove the first equal chunk; return whether one was found
    public final synchronized boolean removePendingRequest(ProtocolChunk chunk)
    {
        // Matching uses equalsChunk, not identity.
        for(int i = 0; i < pendingRequests.size(); i++)
        {
            ProtocolChunk pending = (ProtocolChunk) pendingRequests.elementAt(i);
            if(pending.equalsChunk(chunk))
            {
                pendingRequests.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    // no polling while paused
    public boolean paused = false;

    // double the interval (up to the maximum) while nothing changes, else use the minimum
    private void adjustInterval(long clockDelta)
    {
        if(clockDelta == 0)
        {
            // With minimum 30 and maximum 300 this gives 30, 60, 120, 240, 300, 300. An interval
            // of 0 stays 0.
            int newInterval = currentInterval * 2;
            if(newInterval > maxUpdateInterval)
            {
                this.currentInterval = maxUpdateInterval;
            }
            else
            {
                this.currentInterval = newInterval;
            }
        }
        else
        {
            this.currentInterval = minUpdateInterval;
        }
        // The product is int arithmetic, so intervals must stay under about 2,147,483 seconds
        // before it widens to long.
        this.nextPollTime = System.currentTimeMillis() + currentInterval * 1000;
    }

    // go back to the minimum interval
    public final void resetBackoff()
    {
        currentInterval = minUpdateInterval;

        // poll sooner if the minimum interval ends before the scheduled poll
        if(System.currentTimeMillis() + currentInterval * 1000 < nextPollTime)
        {
            nextPollTime = System.currentTimeMillis() + currentInterval * 1000;
        }
    }

    // reload the interval limits and keep the current interval between them
    public final void refreshLimits()
    {
        // nextPollTime is not recomputed, so the new limits apply from the next scheduled poll on.
        // startInterval is not updated.
        maxUpdateInterval = Main.instance.maxUpdateInterval;
        minUpdateInterval = Main.instance.minUpdateInterval;
        if(currentInterval > maxUpdateInterval)
        {
            currentInterval = maxUpdateInterval;
        }
        if(currentInterval < minUpdateInterval)
        {
            currentInterval = minUpdateInterval;
        }
    }

    /**
     * Restarts from startInterval even if polling was already running, dropping any backoff.
     */
    public final void startPolling()
    {
        started = true;
        currentInterval = startInterval;
        nextPollTime = System.currentTimeMillis() + currentInterval * 1000;
        System.out.println("Polling started for " + name);

    }

    // called by the polling loop; schedules the next poll when it returns true on the timer
    public final boolean shouldPoll()
    {
        // These checks win over everything below, including pending work.
        if(this.isRemoved() || started == false || paused)
        {
            return false;
        }

        // Pending work polls at once, even while disconnected, and does not move the timer.
        // sendCharset starts true, so the first call after startPolling polls when online.
        if(Main.instance.online && (this.sendCharset ||
            this.hasPendingRequest()))
        {
            return true;
        }
        else if(state == 2 &&
            autoPoll)
        {
            return true;
        }
        else if(state == 0)
        {
            return false;
        }
        else if(cirState == 2)
        {
            return false;
        }
        // the timer is not set or not yet reached
        else if(nextPollTime == 0 || System.currentTimeMillis() <= nextPollTime)
        {
            return false;
        }
        // Only the timer path records lastPoll and reschedules. With an interval of 0,
        // nextPollTime stays in the past, so every later call polls.
        lastPoll = System.currentTimeMillis();
        if(currentInterval > 0)
        {
            nextPollTime = lastPoll + currentInterval * 1000;
        }
        return true;
    }

    // an account without a key is removed
    public final boolean isRemoved()
    {
        if(key == null)
        {
            return true;
        }
        return false;
    }

    public boolean autoPoll = true;

    public boolean sendCharset = true;
    // fill a choice with the names of the selectable protocols
    public static void fillChoices(Choice c)
    {
        // Only protocols 0 to 3 are offered, so a choice index equals its protocol number; 4 has a
        // name but is not selectable.
        for(byte i = 0; i <= 3; i++)
        {
            c.append(getProtocolName(i), null);
        }
    }

    public static String getProtocolName(byte p)
    {
        // Unknown values give an empty string.
        switch(p)
        {
        case 0:
            return "ICQ";
        case 1:
            return "AOL";
        case 2:
            return "MSN";
        case 3:
            return "Yahoo";
        case 4:
            return "GoogleTalk";
        }
        return "";
    }

    public Vector readMessageIds;

    /**
     * Guarded by this object's lock, like hasPendingRequest.
     */
    public synchronized void addReadMessage(MessageItem message)
    {
        readMessageIds.addElement(message.messageId);
    }

    // when were the read message ids last sent out?
    public long lastReadAckTime = 0;

    // true if requests are queued and none was sent within the last minute
    private synchronized boolean hasPendingRequest()
    {
        // Only readMessageIds are checked. A lastReadAckTime of 0 means never sent; after a send
        // at time t, the ids count again from t + 60000 ms.
        if(readMessageIds.isEmpty() == false)
        {
            if(lastReadAckTime == 0 || lastReadAckTime < System.currentTimeMillis() - 60 * 1000)
            {
                return true;
            }
        }
        return false;
    }

    public boolean autoAway = false;
}
