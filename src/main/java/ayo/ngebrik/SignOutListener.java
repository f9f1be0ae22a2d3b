/*
 * Handles completion of the options menu's sign-out call. The task result is not checked, so
 * revocation and RevokeAccessListener follow even if sign-out failed.
 */
package ayo.ngebrik;

import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Sign-out completion callback: shows a short toast, then runs revokeGoogleAccess on the activity.
 */
final class SignOutListener
  implements OnCompleteListener<Void>
{
  final ZantrioZ zantrioZ;
  
  SignOutListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onComplete(Task<Void> task)
  {
    Toast.makeText(zantrioZ, "Google Sign Out done.", Toast.LENGTH_SHORT).show();
    ZantrioZ.revokeGoogleAccess(zantrioZ);
  }
}
