// a reply from the gateway that does not follow the protocol
public final class ProtocolException extends Exception
{
    public ProtocolException(String message)
    {
        super(message);
    }
}
