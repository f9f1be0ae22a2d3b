/*
 * Handles the Tutup button of the user action list and Batal of the mute seconds dialog. Both
 * close without sending or changing state.
 */
package ayo.ngebrik;

import android.content.DialogInterface;

/**
 * No-op click handler: the click index is ignored and nothing runs.
 */
final class UserActionsCancelListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  UserActionsCancelListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
