/*
 * Checked exception that carries only a message string.
 */
package unnamed;

public class GameException2 extends Exception
{

    public GameException2(String msg)
    {
        super(msg);
    }
}
