/*
 * Carries out the item picked from the list that showUserActions builds. That list's labels depend
 * on the same flags string, so each index here must stay aligned with that array. Any user can use
 * items 0 and 1; items 2 and 3 need admin or moderator, and items 4 and 5 need admin. Any other
 * index or role combination falls through with no effect. Point costs are checked against the
 * local points value before apiClient is called.
 */
package ayo.ngebrik;

import android.content.DialogInterface;
import android.widget.Toast;

import unnamed.CommandSender;
import unnamed.SendRoomRunnable;
import unnamed.SendPointsRunnable;
import unnamed.SendLabelRunnable;
import unnamed.SendKickRunnable;
import unnamed.SendMuteRunnable;
import unnamed.SendTimeRunnable;
import unnamed.NameGradeDialog;

/**
 * Action list for a user row (which: the chosen item's index); the letters p, m, u, w and l in
 * flags gate some items.
 */
final class UserActionListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  /**
   * The row's name column; comparing it with nickname is the only test for the own entry.
   */
  final String userName;
  /**
   * Parsed by showUserActions from the row's id column; a non-numeric id throws there, before this
   * listener is ever built.
   */
  final long userId;
  /**
   * The row's flags column; showUserActions picks its labels from the same letters.
   */
  final String flags;
  
  UserActionListener(ZantrioZ zantrioZ, String userName, long userId, String flags)
  {
    this.zantrioZ = zantrioZ;
    this.userName = userName;
    this.userId = userId;
    this.flags = flags;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Item 0: your own name opens NameGradeDialog; otherwise sending needs 10 points and
    // sendPointsCooldown at or below zero.
    if (which == 0) {
      // Another user with the same nickname also gets the profile dialog, because only the names
      // are compared.
      if (userName.equals(ZantrioZ.nickname))
      {
        new NameGradeDialog(ZantrioZ.appContext).show();
      }
      else if (ZantrioZ.points < 10)
      {
        Toast.makeText(zantrioZ, "Poin tidak cukup \n perlu 10 poin", Toast.LENGTH_SHORT).show();
      }
      else if (ZantrioZ.sendPointsCooldown <= 0)
      {
        // On success the cooldown becomes 120 and state is saved before the send thread starts; if
        // sending is disabled or the spend fails, nothing happens.
        if ((ZantrioZ.sendPointsEnabled) && (zantrioZ.apiClient.sendPoints()))
        {
          Toast.makeText(zantrioZ, "10 Poin anda terkirim", Toast.LENGTH_SHORT).show();
          ZantrioZ.sendPointsCooldown = 120;
          zantrioZ.saveState();
          new Thread(new SendPointsRunnable(userId)).start();
        }
      }
      else
      {
        Toast.makeText(zantrioZ, "Jeda 2 menit untuk kirim poin", Toast.LENGTH_SHORT).show();
      }
    }
    // Item 1: an active message plus flag p starts SendRoomRunnable at no cost; otherwise it costs 2
    // points. actionCooldown is set to 5 in every case.
    if (which == 1)
    {
      // showUserActions applies the same test to choose the Panggilan private label, so the label
      // and the action agree.
      if ((ZantrioZ.activeMessage.length() > 0) && (flags.contains("p"))) {
        new Thread(new SendRoomRunnable(userId)).start();
      } else if (ZantrioZ.points >= 2) {
        // sendColek follows only a successful poke, so a failed API call sends nothing even when
        // points are 2 or more.
        if (zantrioZ.apiClient.poke()) {
          CommandSender.sendColek(userId);
        }
      } else {
        Toast.makeText(zantrioZ, "Poin tidak cukup \n perlu 2 poin", Toast.LENGTH_SHORT).show();
      }
      ZantrioZ.actionCooldown = 5;
      return;
    }
    // Item 2 for admins or moderators: flag m takes precedence; without it, admins use showMuteSecondsDialog
    // and moderators sendMute with 20.
    if ((which == 2) && (flags.contains("m")) && ((ZantrioZ.isAdmin) || (ZantrioZ.isModerator)))
    {
      CommandSender.sendUnmute(userId);
      try
      {
        // Each privileged action pauses the click thread for one second; an interruption only
        // prints a trace.
        Thread.sleep(1000L);
        return;
      }
      catch (InterruptedException interruptedException)
      {
        interruptedException.printStackTrace();
        return;
      }
    }
    if ((which == 2) && ((ZantrioZ.isAdmin) || (ZantrioZ.isModerator)))
    {
      if (ZantrioZ.isAdmin)
      {
        // Only the dialog opens here; UserMuteSecondsListener sends the mute once the seconds are
        // entered.
        ZantrioZ.showMuteSecondsDialog(zantrioZ, userId);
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
      CommandSender.sendMute(userId, 20);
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
    // Item 3: admins or moderators toggle the private permission, with no pause.
    if ((which == 3) && ((ZantrioZ.isAdmin) || (ZantrioZ.isModerator)))
    {
      // The label is Ijin private whatever the flags are.
      CommandSender.sendPermit(userId);
      return;
    }
    // Items 4 and 5 are admin only; flag u is checked before p, and w before the not-l case.
    if ((which == 4) && (ZantrioZ.isAdmin) && (flags.contains("u")))
    {
      // Rows with u show Putus bicara; the runnable gets its own thread and the click thread then
      // pauses.
      new Thread(new SendMuteRunnable(userId)).start();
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
    // Example: flags "mp" start SendTimeRunnable, while flags "m" show Cabut ijin and do nothing
    // on item 4.
    if ((which == 4) && (ZantrioZ.isAdmin) && (flags.contains("p")))
    {
      new Thread(new SendTimeRunnable(userId)).start();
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
    if ((which == 5) && (ZantrioZ.isAdmin) && (flags.contains("w")))
    {
      // Rows with w show Lepas warga.
      new Thread(new SendKickRunnable(userId)).start();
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
    // Reached only when w is absent, because the w branch returns.
    if ((which == 5) && (ZantrioZ.isAdmin) && (!flags.contains("l"))) {
      // Example: flags "" start SendLabelRunnable, while flags "l" start nothing, although both
      // rows show Ajak jadi warga.
      new Thread(new SendLabelRunnable(userId)).start();
    }
  }
}
