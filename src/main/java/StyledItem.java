import javax.microedition.lcdui.Font;

public final class StyledItem 
{
  public boolean visible;
  public Font font;
  public int indent;
  public String text;
  public AnchoredImage icon;

  public StyledItem(int color, Font f)
  {
    this.indent = color;
    this.font = f;
    this.visible = true;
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
