/*
 * Binds the single version text view into VersionInfoFragment and nulls it on unbind; unbind works
 * only once and throws IllegalStateException on a repeat call.
 */
package com.lanretix.dezilla.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanretix.povodata.R;

public class VersionInfoFragment_ViewBinding implements Unbinder {
  private VersionInfoFragment target;

  @UiThread
  public VersionInfoFragment_ViewBinding(VersionInfoFragment target, View source) {
    this.target = target;

    // Throws if text_version is missing from source or is not a TextView.
    target.mTextVersion = Utils.findRequiredViewAsType(source, R.id.text_version, "field 'mTextVersion'", TextView.class);
  }

  @Override
  public void unbind() {
    VersionInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextVersion = null;
  }
}
