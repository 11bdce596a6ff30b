/*
 * Holds one styled text run with a font, color and optional icon. Its height is the larger of the
 * font height and the icon height: a font of 14 with an icon of 16 gives 16.
 */
import javax.microedition.lcdui.Font;

public final class StyledItem 
{
  public boolean endsLine;
  public Font font;
  public int color;
  public String text;
  public AnchoredImage icon;

  public StyledItem(int color, Font f)
  {
    this.color = color;
    this.font = f;
    this.endsLine = true;
  }

  public final int getHeight()
  {
    int result = font.getHeight();
    if(icon != null && icon.height > result)
    {
      return icon.height;
    }
    else
    {
      return result;
    } 
  }
}
