package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.CommandSender;

/**
 * Confirmation button: calls sendOffer for the captured userId; no cooldown or points are
 * involved.
 */
final class SpeakerOfferListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  final long userId;
  
  SpeakerOfferListener(ZantrioZ paramZantrioZ, long paramLong)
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
