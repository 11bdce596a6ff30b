/**
 * Holds a single int in a public mutable field, initialized by the constructor.
 */
public final class IntHolder {
  public IntHolder(int value) {
    this.value = value;
  }

  public int value;
}
