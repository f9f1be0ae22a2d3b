/*
 * Runs one connection attempt on a background thread, then clears connectPending and
 * reconnectPending so that power-on or the LatencyProbe watchdog can start the next attempt.
 */
package ayo.ngebrik;

final class ConnectRunnable
  implements Runnable
{
  final ZantrioZ zantrioZ;
  
  ConnectRunnable(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void run()
  {
    System.out.println("on treded");
    // Both pending flags stay set until connectToServer returns, covering the whole attempt.
    ZantrioZ.connectToServer();
    ZantrioZ.connectPending = false;
    ZantrioZ.reconnectPending = false;
  }
}
