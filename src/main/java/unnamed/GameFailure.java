/*
 * Another NetworkException subtype; its three constructors hand an optional message and cause to
 * the superclass unchanged.
 */
package unnamed;

public class GameFailure extends NetworkException
{
  public GameFailure()
  {
  }

  public GameFailure(String message)
  {
    super(message);
  }

  public GameFailure(String message, Throwable cause)
  {
    super(message, cause);
  }
}
