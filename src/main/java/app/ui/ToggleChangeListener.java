/*
 * Forwards each checked-state change of a compound button to the target handler, passing the new
 * state as a boxed Boolean.
 */
package app.ui;

import android.widget.CompoundButton;

public final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
  public final MainActionHandler target;

  public ToggleChangeListener(MainActionHandler target) {
    this.target = target;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    Boolean checked = isChecked;
    target.invoke(checked);
  }
}
