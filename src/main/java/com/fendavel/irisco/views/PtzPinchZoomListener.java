/*
 * Turns pinch gestures into PTZ zoom commands on the camera of a RiscoCamView held weakly. The
 * view's mPtzZoomIn and mPtzZoomOut flags record which command is running, so each gesture sends
 * one start and one matching stop.
 */
package com.fendavel.irisco.views;

import android.view.ScaleGestureDetector;

import java.lang.ref.WeakReference;

class PtzPinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
  final RiscoCamView outer;
  final WeakReference weakView;
  
  PtzPinchZoomListener(RiscoCamView riscoCamView, WeakReference weakReference) {
    outer = riscoCamView;
    weakView = weakReference;
  }
  
  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
    RiscoCamView view = (RiscoCamView) weakView.get();
    if (view == null)
      return; 
    // Sends the stop that matches the started direction, then clears both flags so the next
    // gesture can start a new command.
    if (view.mPtzZoomIn) {
      view.mRiscoCamera.ptzZoomInStop();
    } else if (view.mPtzZoomOut) {
      view.mRiscoCamera.ptzZoomOutStop();
    } 
    view.mPtzZoomIn = false;
    view.mPtzZoomOut = false;
  }
  
  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    RiscoCamView view = (RiscoCamView) weakView.get();
    if (view == null)
      return false; 
    float scaleFactor = detector.getScaleFactor();
    // Only the first direction seen in a gesture is sent. For example, a factor of 1.05 starts
    // zoom-in, and a later 0.95 in the same gesture sends nothing. A factor of exactly 1.0 is
    // ignored.
    if (scaleFactor > 1.0F) {
      // a zoom command is already running
      if (view.mPtzZoomIn || view.mPtzZoomOut)
        return true; 
      view.mPtzZoomIn = true;
      view.mRiscoCamera.ptzZoomIn();
    } else if (scaleFactor < 1.0F && !view.mPtzZoomOut && !view.mPtzZoomIn) {
      view.mPtzZoomOut = true;
      view.mRiscoCamera.ptzZoomOut();
    } 
    return true;
  }
  
  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    RiscoCamView view = (RiscoCamView) weakView.get();
    // Returning false once the view has been collected makes the detector drop the gesture.
    return view != null;
  }
}
