/*
 * A NetworkException subtype whose constructors pass an optional message and cause straight to the
 * superclass.
 */
package unnamed;

public class GameException extends NetworkException
{
  public GameException()
  {
  }

  public GameException(String message)
  {
    super(message);
  }

  public GameException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
