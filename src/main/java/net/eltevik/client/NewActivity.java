package net.eltevik.client;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity with no layout of its own; creation is only passed to the base class.
 */
public class NewActivity extends Activity {

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
  }
}
