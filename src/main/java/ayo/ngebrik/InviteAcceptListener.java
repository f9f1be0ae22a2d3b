/*
 * Accepts a warga invitation from the dialog that redraw builds; before showing it, redraw copies
 * the invite's channel and sender id into selectedWarga and selectedWargaId. On click the handler
 * makes that channel the wargaChannel and writes it locally twice, once through saveState's row
 * replace and once through an explicit UPDATE. It then asks apiClient.changeWarga to record the
 * change with the server.
 */
package ayo.ngebrik;

import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import unnamed.SendYesRunnable;
import unnamed.DatabaseHelper;

final class InviteAcceptListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  InviteAcceptListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Set the channel first so that saveState and the database write both see it.
    ZantrioZ.wargaChannel = ZantrioZ.selectedWarga;
    zantrioZ.saveState();
    try
    {
      // getWritableDatabase can throw, and only the outer catch covers it; the inner catch covers
      // just the UPDATE, so either failure is printed and the server call below still runs.
      DatabaseHelper helper = ZantrioZ.databaseHelper;
      String str = ZantrioZ.userKey;
      String wargaChannel = ZantrioZ.wargaChannel;
      SQLiteDatabase database = helper.getWritableDatabase();
      try
      {
        // Both values go through mixChars: warga is keyed with userKey plus "5", the id with
        // userKey itself.
        database.execSQL("UPDATE zantrioz SET warga=? WHERE id=?", new Object[] { DatabaseHelper.mixChars(wargaChannel, str + "5"), DatabaseHelper.mixChars(str, str) });
      }
      catch (SQLException localSQLException)
      {
        localSQLException.printStackTrace();
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    // The SendYesRunnable thread and the toast run only if changeWarga succeeds; the local write above
    // happens regardless.
    if (zantrioZ.apiClient.changeWarga(ZantrioZ.selectedWarga, ZantrioZ.selectedWargaId))
    {
      new Thread(new SendYesRunnable()).start();
      Toast.makeText(ZantrioZ.appContext, "Anda sekarang  menjadi warga " + ZantrioZ.selectedWarga, Toast.LENGTH_SHORT).show();
    }
  }
}
