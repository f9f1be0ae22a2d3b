package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.CommandSender;

/**
 * Confirmation button: calls sendOffer for the captured userId; no cooldown or points are
 * involved.
 */
final class ZantrioZ$43
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  final long userId;
  
  ZantrioZ$43(ZantrioZ paramZantrioZ, long paramLong)
  {
    zantrioZ = paramZantrioZ;
    userId = paramLong;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    CommandSender.sendOffer(userId);
  }
}
