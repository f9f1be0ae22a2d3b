package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.CommandSender;

/**
 * Confirmation button: calls sendMute with a fixed 20 seconds for the captured userId.
 */
final class SpeakerMuteListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  final long userId;
  
  SpeakerMuteListener(ZantrioZ paramZantrioZ, long paramLong)
  {
    zantrioZ = paramZantrioZ;
    userId = paramLong;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    CommandSender.sendMute(userId, 20);
  }
}
