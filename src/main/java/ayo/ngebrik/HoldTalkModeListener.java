package ayo.ngebrik;

import android.content.DialogInterface;

/**
 * Dialog button that calls setTalkMode with 8, then shows statusDialog; the button index is
 * ignored.
 */
final class HoldTalkModeListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  HoldTalkModeListener(ZantrioZ paramZantrioZ)
  {
    zantrioZ = paramZantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    ZantrioZ.setTalkMode(zantrioZ, 8);
    zantrioZ.statusDialog.show();
  }
}
