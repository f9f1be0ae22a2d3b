/*
 * Handles the OK button of showMuteSecondsDialog, which UserActionListener opens for admins on
 * item 2. It reads the static numberInput and mutes the row's user for that many seconds. Example:
 * typing 45 sends a 45-second mute; typing 4.5 or nothing marks the field instead. The sleep holds
 * the main thread for a second.
 */
package ayo.ngebrik;

import android.content.DialogInterface;

import unnamed.CommandSender;

final class UserMuteSecondsListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  final long userId;
  
  UserMuteSecondsListener(ZantrioZ zantrioZ, long userId)
  {
    this.zantrioZ = zantrioZ;
    this.userId = userId;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    try
    {
      // Non-numeric or empty input throws, and an error is set on the field instead of sending.
      int count = Integer.parseInt(ZantrioZ.numberInput.getText().toString());
      CommandSender.sendMute(userId, count);
      // Cooldown of 5 is set only after a successful parse and send.
      ZantrioZ.actionCooldown = 5;
      try
      {
        Thread.sleep(1000L);
        return;
      }
      catch (InterruptedException interruptedException)
      {
        interruptedException.printStackTrace();
        return;
      }
    }
    catch (NumberFormatException numberFormatException)
    {
      ZantrioZ.numberInput.setError("Harus Angka");
    }
  }
}
