/*
 * Ends the sign-out chain: SignOutListener calls revokeGoogleAccess, and that task completes here.
 * The task result is not checked. setAccount with null empties email, clears profilePhoto and sets
 * accountEmail to "?".
 */
package ayo.ngebrik;

import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Access-revocation completion callback: shows a short toast, then passes null to setAccount.
 */
final class RevokeAccessListener
  implements OnCompleteListener<Void>
{
  final ZantrioZ zantrioZ;
  
  RevokeAccessListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onComplete(Task<Void> task)
  {
    Toast.makeText(zantrioZ, "Google access revoked.", Toast.LENGTH_SHORT).show();
    ZantrioZ.setAccount(zantrioZ, null);
  }
}
