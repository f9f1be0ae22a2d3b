package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.PrivacyDialog;

/**
 * Dialog button that only constructs a PrivacyDialog with the static app context.
 */
final class ZantrioZ$22
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  ZantrioZ$22(ZantrioZ paramZantrioZ)
  {
    zantrioZ = paramZantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    new PrivacyDialog(ZantrioZ.appContext);
  }
}
