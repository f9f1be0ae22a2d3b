/*
 * Handles the Keluar button of the about dialog built in ZantrioZ's options menu. The dialog and
 * the button index are ignored.
 */
package ayo.ngebrik;

import android.content.DialogInterface;

/**
 * Kills the app's own process at once; no activity lifecycle callbacks run afterwards.
 */
final class ExitListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  ExitListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
