package ayo.ngebrik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unnamed.ApiClient;
import unnamed.BaseActivity;

/**
 * Shows the two strings from loadUserMessage and returns to ZantrioZ on back or on a button press.
 */
public class info_user
  extends BaseActivity
{
  private final ApiClient userInfo = new ApiClient();
  private TextView primaryInfoView;
  private TextView secondaryInfoView;
  
  @Override
  public void onBackPressed()
  {
    // Back starts ZantrioZ explicitly before finishing, the same as the button.
    startActivity(new Intent(this, ZantrioZ.class));
    finish();
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(2131427358);
    primaryInfoView = ((TextView)findViewById(2131296650));
    secondaryInfoView = ((TextView)findViewById(2131296649));
    findViewById(2131296548);
    Button localButton = (Button)findViewById(2131296646);
    // Needs an array of at least two elements; fewer throws ArrayIndexOutOfBoundsException.
    String[] message = userInfo.loadUserMessage();
    primaryInfoView.setText(message[0]);
    secondaryInfoView.setText(message[1]);
    localButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        Intent intent = new Intent(info_user.this, ZantrioZ.class);
        info_user.this.startActivity(intent);
        info_user.this.finish();
      }
    });
  }
}
