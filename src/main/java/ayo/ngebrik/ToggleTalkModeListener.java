/*
 * Handles the Tekan sekali choice of talkModeDialog: mode 9 sets pushToTalkMode, so onTalkTouch
 * toggles talking on each ACTION_UP instead of following the hold.
 */
package ayo.ngebrik;

import android.content.DialogInterface;

/**
 * Dialog button that calls setTalkMode with 9, then shows talkModeDialog; the button index is
 * ignored.
 */
final class ToggleTalkModeListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  ToggleTalkModeListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    ZantrioZ.setTalkMode(zantrioZ, 9);
    zantrioZ.talkModeDialog.show();
  }
}
