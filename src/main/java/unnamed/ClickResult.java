/*
 * Pairs a byte result type with an int value; NONE and CONTINUE are shared instances, and isEmpty
 * treats null or type 0 as empty.
 */
package unnamed;

public class ClickResult
{
  public static final ClickResult NONE = new ClickResult(0, 0);

  public static final ClickResult CONTINUE = new ClickResult(1, 0);
  public byte type;
  public int value;

  public ClickResult(int type, int value)
  {
    this.type = ((byte)type);
    this.value = value;
  }

  public static boolean isEmpty(ClickResult clickResult) {
        if(clickResult == null || clickResult.type == 0)
    {
      return true;
    }else{
        return false;
    }
  }
}
