package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.CommandSender;

/**
 * Confirmation button: calls sendPermit for the captured userId; no cooldown or points are
 * involved.
 */
final class SpeakerPermitListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  final long userId;
  
  SpeakerPermitListener(ZantrioZ paramZantrioZ, long paramLong)
  {
    zantrioZ = paramZantrioZ;
    userId = paramLong;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    CommandSender.sendPermit(userId);
  }
}
