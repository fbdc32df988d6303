/*
 * When run, calls the stored listener's onAnimationEnd with a null Animation, so an animation-end
 * callback can be fired by posting this Runnable; listeners must tolerate a null argument.
 */
package com.fendavel.irisco.views;

import android.view.animation.Animation;

class AnimationEndRunnable implements Runnable {
  final RiscoCamView outer;
  final Animation.AnimationListener animationListener;
  
  AnimationEndRunnable(RiscoCamView riscoCamView, Animation.AnimationListener listener) {
    outer = riscoCamView;
    animationListener = listener;
  }
  
  @Override
  public void run() {
    this.animationListener.onAnimationEnd(null);
  }
}
