/*
 * Keeps a popup visible for about eight seconds by re-showing timedToast, which redraw creates
 * from popupMessage just before it starts this timer. onFinish then cancels the toast.
 */
package ayo.ngebrik;

import android.os.CountDownTimer;

/**
 * Shows the toast again on every one-second tick for eight seconds.
 */
final class PopupToastTimer
  extends CountDownTimer
{
  final ZantrioZ zantrioZ;
  
  PopupToastTimer(ZantrioZ zantrioZ)
  {
    // 8000 ms total with a 1000 ms interval gives roughly eight onTick calls, each re-showing the
    // toast.
    super(8000L, 1000L);
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onFinish()
  {
    zantrioZ.timedToast.cancel();
  }
  
  @Override
  public final void onTick(long millisUntilFinished)
  {
    zantrioZ.timedToast.show();
  }
}
