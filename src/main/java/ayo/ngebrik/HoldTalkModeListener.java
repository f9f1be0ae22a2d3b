/*
 * Handles the Tahan choice of talkModeDialog: mode 8 makes setTalkMode clear pushToTalkMode, so
 * onTalkTouch talks only while the button is held down.
 */
package ayo.ngebrik;

import android.content.DialogInterface;

/**
 * Dialog button that calls setTalkMode with 8, then shows talkModeDialog; the button index is
 * ignored.
 */
final class HoldTalkModeListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  HoldTalkModeListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    ZantrioZ.setTalkMode(zantrioZ, 8);
    zantrioZ.talkModeDialog.show();
  }
}
