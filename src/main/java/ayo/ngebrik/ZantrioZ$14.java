package ayo.ngebrik;

import android.widget.Toast;

import unnamed.dli;
import unnamed.dlm;

/**
 * Sign-out completion callback: shows a short toast, then runs access$13400 on the activity.
 */
final class ZantrioZ$14
  implements dli<Void>
{
  final ZantrioZ zantrioZ;
  
  ZantrioZ$14(ZantrioZ paramZantrioZ)
  {
    zantrioZ = paramZantrioZ;
  }
  
  @Override
  public final void a(dlm<Void> paramdlm)
  {
    Toast.makeText(zantrioZ, "Google Sign Out done.", 0).show();
    ZantrioZ.access$13400(zantrioZ);
  }
}
