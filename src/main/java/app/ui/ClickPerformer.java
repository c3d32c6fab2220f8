/*
 * Lets a DimmableButton be triggered from code that expects a no-argument Kotlin function.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * Every mode does the same thing: click only if the button is enabled, then return
 * Unit.INSTANCE.
 */
public final class ClickPerformer implements Function0 {
  public final int mode;
  public final DimmableButton view;

  public ClickPerformer(DimmableButton view, int mode) {
    this.mode = mode;
    this.view = view;
  }

  @Override
  public final Object invoke() {
    switch (this.mode) {
      case 0: {
        View view = this.view;
        // The isEnabled check makes invoking this on a disabled button do nothing;
        // View.performClick on its own would still run the click listener of a disabled view.
        if (view.isEnabled()) {
          view.performClick();
        }
        return Unit.INSTANCE;
      }
      case 1: {
        View view = this.view;
        if (view.isEnabled()) {
          view.performClick();
        }
        return Unit.INSTANCE;
      }
      default: {
        View view = this.view;
          if (view.isEnabled()) {
            view.performClick();
          }
        return Unit.INSTANCE;
      }
    }
  }
}
