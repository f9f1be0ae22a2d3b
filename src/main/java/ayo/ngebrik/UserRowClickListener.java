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
  
  UserRowClickListener(ZantrioZ paramZantrioZ)
  {
    zantrioZ = paramZantrioZ;
  }
  
  @Override
  public final void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    try
    {
      // A missing view yields null, so getText throws and the catch below handles it.
      ZantrioZ.selectedUrl = ((TextView)paramView.findViewById(2131296652)).getText().toString();
      zantrioZ.selectedLabel = ((TextView)paramView.findViewById(2131296269)).getText().toString();
      String str = ((TextView)paramView.findViewById(2131296456)).getText().toString();
      // Strings of eight characters or fewer count as no position and give a distance of 0.
      if (str.length() > 8)
      {
        // "lat,lng" of the selected user; distance from own position in km
        String[] parts = str.split(",");
        // A value without a comma or with a non-number throws and reaches the catch.
        double d1 = Double.parseDouble(parts[0]);
        double d2 = Double.parseDouble(parts[1]);
        LatLng ownPosition = new LatLng(ZantrioZ.latitude, ZantrioZ.longitude);
        LatLng userPosition = new LatLng(d1, d2);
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
      String text1 = ((TextView)paramView.findViewById(2131296290)).getText().toString();
      String text2 = ((TextView)paramView.findViewById(2131296287)).getText().toString();
      String text3 = ((TextView)paramView.findViewById(2131296291)).getText().toString();
      String text4 = ((TextView)paramView.findViewById(2131296289)).getText().toString();
      ZantrioZ.showUserActions(zantrioZ, text1, text2, text3, text4);
      return;
    }
    catch (Exception exception)
    {
      // On any failure a long toast is shown, but selectedUrl and selectedLabel may already have
      // been updated.
      exception.printStackTrace();
      Toast.makeText(ZantrioZ.appContext, "User sudah pindah channel", 1).show();
    }
  }
}
