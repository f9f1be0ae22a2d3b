/*
 * Handles the third speakerActions item, which only admins and moderators see. The id is the
 * session id parsed from activeSpeaker, or speakerId, at the moment the menu opened.
 */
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
  
  SpeakerMuteListener(ZantrioZ zantrioZ, long userId)
  {
    this.zantrioZ = zantrioZ;
    this.userId = userId;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    CommandSender.sendMute(userId, 20);
  }
}
