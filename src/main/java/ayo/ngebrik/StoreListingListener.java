/*
 * Opens the app's store page. It serves as the Update button of the dialog that redraw shows once
 * when updateMessage is set, and as Beri nilai in the about dialog.
 */
package ayo.ngebrik;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class StoreListingListener
  implements DialogInterface.OnClickListener
{
  final ZantrioZ zantrioZ;
  
  StoreListingListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Opens this package's store listing through ACTION_VIEW; startActivity throws
    // ActivityNotFoundException if nothing can handle it.
    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=ayo.ngebrik");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    zantrioZ.startActivity(intent);
  }
}
