/*
 * Handles the first speakerActions item, Colek. UserActionListener's item 1 needs 2 points and a
 * successful apiClient.poke, but this path calls sendColek directly.
 */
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
  
  SpeakerPokeListener(ZantrioZ zantrioZ, long userId)
  {
    this.zantrioZ = zantrioZ;
    this.userId = userId;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    CommandSender.sendColek(userId);
  }
}
