package ayo.ngebrik;

import android.widget.Toast;

import unnamed.dli;
import unnamed.dlm;

/**
 * Access-revocation completion callback: shows a short toast, then passes null to access$4900.
 */
final class ZantrioZ$15
  implements dli<Void>
{
  final ZantrioZ zantrioZ;
  
  ZantrioZ$15(ZantrioZ paramZantrioZ)
  {
    zantrioZ = paramZantrioZ;
  }
  
  @Override
  public final void a(dlm<Void> paramdlm)
  {
    Toast.makeText(zantrioZ, "Google access revoked.", 0).show();
    ZantrioZ.access$4900(zantrioZ, null);
  }
}
