/*
 * Every nine seconds, re-prepares the radio stream when nothing plays, fetches statistics for
 * stations with chat, and reposts itself.
 */
package ayo.ngebrik.radio;

import android.os.Handler;

final class RefreshRunnable implements Runnable {
  final Radio radio;
  final Handler handler;

  RefreshRunnable(Radio radio, Handler handler) {
    this.radio = radio;
    this.handler = handler;
  }

  public final void run() {
    if(!radio.isPlaying) radio.preparePlayback();

    if(radio.chatRoomId.length() <= 3)
      radio.new FetchStatsTask().execute();

    handler.postDelayed(this, 9000);
  }
}
