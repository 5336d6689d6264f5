package unnamed;

import java.io.IOException;

/**
 * Thrown when a connection cannot be opened.
 */
public class GameIOException extends IOException {
}
