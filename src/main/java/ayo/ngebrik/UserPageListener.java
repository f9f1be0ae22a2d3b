/*
 * Handles the LIHAT button of the user details box. It opens selectedUrl in a WebView inside a
 * dialog titled with the user's name. selectedUrl is static, so the page shown comes from the most
 * recent row tap.
 */
package ayo.ngebrik;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

final class UserPageListener
  implements View.OnClickListener
{
  final ZantrioZ zantrioZ;
  final String title;
  
  UserPageListener(ZantrioZ zantrioZ, String title)
  {
    this.zantrioZ = zantrioZ;
    this.title = title;
  }
  
  @Override
  public final void onClick(View view)
  {
    // URLs of six characters or fewer, including empty, do nothing.
    if (ZantrioZ.selectedUrl.length() > 6)
    {
      WebView webView = new WebView(ZantrioZ.appContext);
      webView.loadUrl(ZantrioZ.selectedUrl);
      // The neutral button has no listener, so it only closes the dialog.
      new AlertDialog.Builder(ZantrioZ.appContext).setTitle(title).setView(webView).setNeutralButton("          TUTUP", null).show();
    }
  }
}
