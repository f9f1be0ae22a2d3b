package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.CommandSender;

/**
 * Confirmation button: calls sendColek for the captured userId; no points are spent here.
 */
final class SpeakerPokeListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  final long userId;
  
  SpeakerPokeListener(ZantrioZ paramZantrioZ, long paramLong)
  {
    zantrioZ = paramZantrioZ;
    userId = paramLong;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    CommandSender.sendColek(userId);
  }
}
