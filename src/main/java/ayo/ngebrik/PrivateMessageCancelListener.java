package ayo.ngebrik;

import android.content.DialogInterface;

/**
 * No-op click handler: the click index is ignored and nothing runs.
 */
final class PrivateMessageCancelListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  PrivateMessageCancelListener(ZantrioZ paramZantrioZ)
  {
    zantrioZ = paramZantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
