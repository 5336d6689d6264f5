/*
 * Receives byte ranges through write and identifies itself through getName.
 */
package unnamed;

/**
 * Sink for byte ranges together with a name.
 */
abstract public interface ResourceReceiver
{
  abstract public void write(byte[] data, int offset, int length);

  abstract public String getName();
}
