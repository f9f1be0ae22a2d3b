/*
 * Turns a tap on a user row into the details and action dialog. It reads back the row's text
 * views, which ZantrioZ's adapter fills from the entry columns, and stores the URL and label. It
 * then computes the distance from the own latitude and longitude and passes name, id, flags and
 * place to showUserActions. Everything runs in one try, so any failed lookup or parse shows the
 * toast instead of the dialog.
 */
package ayo.ngebrik;

import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

final class UserRowClickListener
  implements AdapterView.OnItemClickListener
{
  final ZantrioZ zantrioZ;
  
  UserRowClickListener(ZantrioZ zantrioZ)
  {
    this.zantrioZ = zantrioZ;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    try
    {
      // A missing view yields null, so getText throws and the catch below handles it.
      ZantrioZ.selectedUrl = ((TextView)view.findViewById(R.id.row_url)).getText().toString();
      zantrioZ.selectedLabel = ((TextView)view.findViewById(R.id.row_label)).getText().toString();
      // row_latlng holds column 7 of the entry, for the own entry the locationString written by
      // ownEntry.
      String latLng = ((TextView)view.findViewById(R.id.row_latlng)).getText().toString();
      // Strings of eight characters or fewer count as no position and give a distance of 0.
      if (latLng.length() > 8)
      {
        // "lat,lng" of the selected user; distance from own position in km
        String[] parts = latLng.split(",");
        // A value without a comma or with a non-number throws and reaches the catch.
        double userLatitude = Double.parseDouble(parts[0]);
        double userLongitude = Double.parseDouble(parts[1]);
        // latitude and longitude default to 0.0 until set, so the distance is then measured from
        // 0,0.
        LatLng ownPosition = new LatLng(ZantrioZ.latitude, ZantrioZ.longitude);
        LatLng userPosition = new LatLng(userLatitude, userLongitude);
        Location locationA = new Location("A");
        locationA.setLatitude(ownPosition.latitude);
        locationA.setLongitude(ownPosition.longitude);
        Location locationB = new Location("B");
        locationB.setLatitude(userPosition.latitude);
        locationB.setLongitude(userPosition.longitude);
        // distanceTo returns metres; dividing by 1000 gives km, so 2500 m becomes 2.5.
        zantrioZ.selectedDistanceKm = (locationA.distanceTo(locationB) / 1000.0F);
      }
      else
      {
        zantrioZ.selectedDistanceKm = 0.0D;
      }
      String name = ((TextView)view.findViewById(R.id.row_name)).getText().toString();
      // The id stays text here; showUserActions parses it, and a NumberFormatException from that
      // call also lands in the catch below.
      String userId = ((TextView)view.findViewById(R.id.row_id)).getText().toString();
      String flags = ((TextView)view.findViewById(R.id.row_flags)).getText().toString();
      String place = ((TextView)view.findViewById(R.id.row_place)).getText().toString();
      ZantrioZ.showUserActions(zantrioZ, name, userId, flags, place);
      return;
    }
    catch (Exception exception)
    {
      // On any failure a long toast is shown, but selectedUrl and selectedLabel may already have
      // been updated.
      exception.printStackTrace();
      Toast.makeText(ZantrioZ.appContext, "User sudah pindah channel", Toast.LENGTH_LONG).show();
    }
  }
}
