/*
 * Binds a LoginPinActivity's views. It looks up four views by id into the activity's fields and
 * gives the scanner and reset-passcode views click listeners that call the matching activity
 * methods. unbind reverses this and may run only once.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class LoginPinActivity_ViewBinding implements Unbinder {
  private LoginPinActivity target;

  /**
   * Held so unbind can detach the listener from the same view.
   */
  private View scannerButtonView;

  private View resetPassCodeView;

  public LoginPinActivity_ViewBinding(final LoginPinActivity target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field or method in the error the lookup raises when the view is
    // missing or of another type.
    target.tilCode = Utils.findRequiredViewAsType(source, R.id.til_code, "field 'tilCode'", TextInputLayout.class);
    target.tilEmailId = Utils.findRequiredViewAsType(source, R.id.til_email_id, "field 'tilEmailId'", TextInputLayout.class);
    target.btn_google_signin = Utils.findRequiredViewAsType(source, R.id.login_btn, "field 'btn_google_signin'", Button.class);
    target.skv = Utils.findRequiredViewAsType(source, R.id.spin_kit, "field 'skv'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.scanner_button, "method 'scanner_click'");
    scannerButtonView = view;
    // The debouncing listener drops rapid repeat clicks before they reach the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.scanner_click(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.resetpasscode, "method 'onResetPassCode'");
    resetPassCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onResetPassCode(v);
      }
    });
  }

  @Override
  public void unbind() {
    LoginPinActivity target = this.target;
    // target doubles as the bound flag, so a second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tilCode = null;
    target.tilEmailId = null;
    target.btn_google_signin = null;
    target.skv = null;

    scannerButtonView.setOnClickListener(null);
    scannerButtonView = null;
    resetPassCodeView.setOnClickListener(null);
    resetPassCodeView = null;
  }
}
