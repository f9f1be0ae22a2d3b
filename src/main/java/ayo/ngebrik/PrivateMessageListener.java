/*
 * Sends the private message typed in the options menu dialog, whose Kirim lambda copies the input
 * into messageText and then calls onClick directly. The text becomes activeMessage, which ownEntry
 * appends as the last column of the own user entry. Example: with messageText "" and activeMessage
 * "hi", the gate passes and activeMessage becomes empty.
 */
package ayo.ngebrik;

import android.content.DialogInterface;
import android.widget.Toast;

import unnamed.CommandSender;

final class PrivateMessageListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  PrivateMessageListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Proceeds only if messageText or activeMessage is non-empty and both powerOn and connected
    // are true.
    if (((!"".equals(ZantrioZ.messageText)) || (!"".equals(ZantrioZ.activeMessage))) && (ZantrioZ.powerOn) && (ZantrioZ.connected))
    {
      // activeMessage is replaced even when the point check below fails.
      ZantrioZ.activeMessage = ZantrioZ.messageText;
      // Costs 5 points; flushPending runs only if goPrivate succeeds.
      if (ZantrioZ.points >= 5)
      {
        if (zantrioZ.apiClient.goPrivate()) {
          CommandSender.flushPending();
        }
        return;
      }
      Toast.makeText(zantrioZ, "Poin tidak cukup \n perlu 5 poin", Toast.LENGTH_SHORT).show();
    }
  }
}
