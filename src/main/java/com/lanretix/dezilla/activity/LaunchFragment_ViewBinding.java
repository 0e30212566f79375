/*
 * Binds the launch fragment's progress view by id in the constructor and clears it in unbind,
 * which throws if called a second time.
 */
package com.lanretix.dezilla.activity;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

/**
 * 起動
 */
public class LaunchFragment_ViewBinding implements Unbinder {
  private LaunchFragment target;

  @UiThread
  public LaunchFragment_ViewBinding(LaunchFragment target, View source) {
    this.target = target;

    // Fails at bind time if the layout lacks the progress id.
    target.mProgressView = Utils.findRequiredView(source, R.id.progress, "field 'mProgressView'");
  }

  @Override
  public void unbind() {
    LaunchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressView = null;

  }
}
