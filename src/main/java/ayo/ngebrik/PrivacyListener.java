/*
 * Handles the Privasi button of the about dialog in the options menu. The new dialog is neither
 * kept nor shown by this handler.
 */
package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.PrivacyDialog;

/**
 * Dialog button that only constructs a PrivacyDialog with the static app context.
 */
final class PrivacyListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  PrivacyListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    new PrivacyDialog(ZantrioZ.appContext);
  }
}
