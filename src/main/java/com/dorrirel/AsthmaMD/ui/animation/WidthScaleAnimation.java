/*
 * Animates a view's layout width between two multiples of the width it was measured at, rebuilding
 * the layout on each frame and keeping the final width when it ends.
 */
package com.dorrirel.AsthmaMD.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WidthScaleAnimation extends Animation
{
  private float fromWidth;
  private float toWidth;
  private View viewToScale;

  public WidthScaleAnimation(final View viewToScale, final float fromScaleX, final float toScaleX)
  {
    init(viewToScale, fromScaleX, toScaleX);
  }

  private void init(final View viewToScale, final float fromScaleX, final float toScaleX) {
    this.viewToScale = viewToScale;
    // Both end widths are fixed when the animation is built, so the view must already be measured;
    // a measured width of 200 with scales 0 and 1 gives 0 and 200.
    fromWidth = this.viewToScale.getMeasuredWidth() * fromScaleX;
    toWidth = this.viewToScale.getMeasuredWidth() * toScaleX;
    setFillAfter(true);
  }

  @Override
  protected void applyTransformation(float percent, Transformation transformation)
  {
    super.applyTransformation(percent, transformation);
    // Straight-line blend of the two widths; at percent 0.25 from 0 to 200 the width is 50, and
    // the cast cuts off any fraction.
    final int newWidth = (int)(fromWidth * (1 - percent) + toWidth * percent);
    viewToScale.getLayoutParams().width = newWidth;
    viewToScale.requestLayout();
  }

  /**
   * Reports that the view's bounds change, because the width is set through layout params, not
   * through a drawing transform.
   */
  @Override
  public boolean willChangeBounds()
  {
    return true;
  }
}
