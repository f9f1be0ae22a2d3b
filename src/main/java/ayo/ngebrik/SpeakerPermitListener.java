/*
 * Handles the second speakerActions item, Ijin private, which every user sees; userId is the
 * active speaker's session id or the last speakerId.
 */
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
  
  SpeakerPermitListener(ZantrioZ zantrioZ, long userId)
  {
    this.zantrioZ = zantrioZ;
    this.userId = userId;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    CommandSender.sendPermit(userId);
  }
}
