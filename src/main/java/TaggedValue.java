/**
 * Pairs an integer code with a string value in public fields.
 */
public final class TaggedValue
{
  public int code;
  public String value;

  public TaggedValue(int code, String value)
  {
    this.code = code;
    this.value = value;
  }
}
