/*
 * Fills SplashScreenActivity's logo, progress bar and root layout fields from views found under a
 * root view, and clears them again in unbind. The one-argument constructor searches the activity's
 * window decor view, so it works only after setContentView.
 */
package com.jalnetro.jalnetro.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalnetro.jalnetro.R;

public class SplashScreenActivity_ViewBinding implements Unbinder {
  private SplashScreenActivity target;

  public SplashScreenActivity_ViewBinding(SplashScreenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SplashScreenActivity_ViewBinding(SplashScreenActivity target, View source) {
    this.target = target;

    target.familyLogo = Utils.findRequiredViewAsType(source, R.id.family_logo, "field 'familyLogo'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, com.jalnetro.freshkbho.R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.parentRl = Utils.findRequiredViewAsType(source, R.id.parent_rl, "field 'parentRl'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SplashScreenActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.familyLogo = null;
    target.progressBar = null;
    target.parentRl = null;
  }
}
