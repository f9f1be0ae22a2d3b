/*
 * Shows the two strings returned by ApiClient.loadUserMessage in two text views, and sends both
 * the back key and its button to ZantrioZ.
 */
package ayo.ngebrik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unnamed.ApiClient;
import unnamed.BaseActivity;

public class info_user
  extends BaseActivity
{
  private final ApiClient userApi = new ApiClient();
  private TextView primaryInfoView;
  private TextView secondaryInfoView;
  
  @Override
  public void onBackPressed()
  {
    // Calling finish after starting ZantrioZ takes this screen off the back stack instead of
    // leaving it behind the new one.
    startActivity(new Intent(this, ZantrioZ.class));
    finish();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.info_user);
    primaryInfoView = findViewById(R.id.info_user_primary);
    secondaryInfoView = findViewById(R.id.info_user_secondary);
    findViewById(R.id.info_user_spacer);
    Button backButton = findViewById(R.id.info_user_button);
    // The array needs at least two elements: element 0 fills the primary view and element 1 the
    // secondary view.
    String[] message = userApi.loadUserMessage();
    primaryInfoView.setText(message[0]);
    secondaryInfoView.setText(message[1]);
    backButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        // Same navigation as onBackPressed.
        startActivity(new Intent(info_user.this, ZantrioZ.class));
        finish();
      }
    });
  }
}
