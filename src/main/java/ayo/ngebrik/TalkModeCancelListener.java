/*
 * Handles the Tutup button of talkModeDialog; pushToTalkMode and the saved preference keep their
 * values.
 */
package ayo.ngebrik;

import android.content.DialogInterface;

/**
 * No-op click handler: the click index is ignored and nothing runs.
 */
final class TalkModeCancelListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  TalkModeCancelListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
