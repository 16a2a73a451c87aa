/*
 * Turns touch events on a content view into a vertical offset for a panel and reports each change
 * through the abstract onOffsetChanged, which subclasses apply. onTouch feeds every event to a
 * GestureDetector, whose onDown, onScroll and onFling callbacks change the offset based on how the
 * scroll view's position moves. An up event that the detector does not consume snaps the offset to
 * 0 or maxOffset. expand and collapse set the offset directly, and collapse animates it back to 0.
 */
package slidepanel;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.util.LogHelper;

/**
 * Moves a panel in and out of view following the scroll gestures on a content view.
 */
public abstract class AbstractSlidePanel implements View.OnTouchListener, GestureDetector.OnGestureListener{
   private ViewGroup panel;
   private View scrollView;
   private GestureDetector gestureDetector;
   private float offset = 0.0F;
   private int maxOffset;
   private int panelHeight = 1240;
   private int lastScrollY;
   private int scrollStartY;
   private float lastScrollDelta;
   private int contentHeight;
   private boolean enabled = true;
   private int touchSlop;
   boolean visible = false;

   protected abstract void onOffsetChanged(float offset);

   public AbstractSlidePanel(Context context, ViewGroup panel, View scrollView) {
      this.panel = panel;
      this.scrollView = scrollView;
      this.gestureDetector = new GestureDetector(context, this);
      this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
      int layoutHeideViewParamHeight = panel.getLayoutParams().height;
      // If the panel is not measured yet, the layout-params height sets the range; with a negative
      // MATCH_PARENT or WRAP_CONTENT value and no measurement, maxOffset is 0.
      this.maxOffset = Math.max(panel.getMeasuredHeight(), layoutHeideViewParamHeight);
      LogHelper.logMessage("LYK", "navi layoutHeideViewParamHeight height=" +  this.maxOffset);
      ((View)(scrollView.getParent())).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            // The listener is never removed, so on each layout it reads the height again until it
            // first gets a non-zero value.
            if(AbstractSlidePanel.this.contentHeight == 0) {
               AbstractSlidePanel.this.contentHeight = scrollView.getMeasuredHeight();
            }

         }
      });
   }

   private boolean isScrolledPastThreshold() {
      return this.scrollView.getScrollY() >= 5;
   }

   public void expand() {
      this.offset = (float)this.maxOffset;
      this.onOffsetChanged(this.offset);
   }

   public void setEnabledAndExpand(boolean enabled) {
      this.enabled = enabled;
      this.expand();
   }

   public void collapse() {
      
      LogHelper.logMessage("LYK", "down up>" + this.offset + "," + -this.panel.getHeight() + "," + maxOffset);
      
      // Example: offset 120 animates the panel from 0 to -120 px over 100 ms; offset is zeroed
      // first, so gestures during the animation start from 0.
      if(this.offset != 0.0F ) {
         TranslateAnimation animation = new TranslateAnimation(0, 0.0F, 0, 0.0F, 0, 0.0F, 0, -this.offset);
         this.offset = 0.0F;
         animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation m) {
               // Posting defers clearing the fill-after animation and reporting the offset to a
               // later message-loop pass; the value reported is whatever offset holds at that
               // time.
               AbstractSlidePanel.this.panel.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     AbstractSlidePanel.this.panel.clearAnimation();
                     AbstractSlidePanel.this.onOffsetChanged(AbstractSlidePanel.this.offset);
                  }
               }, 0L);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
         });
         animation.setInterpolator(new AccelerateInterpolator());
         animation.setFillAfter(true);
         animation.setDuration(100L);
         this.panel.startAnimation(animation);
      }
   }

   public void setEnabledAndCollapse(boolean visible) {
      this.enabled = visible;
      this.collapse();
   }

   @Override
   public boolean onDown(MotionEvent m) {
      // Both marks reset on each touch down, so later callbacks can tell whether the scroll view
      // has moved during this gesture.
      this.lastScrollY = this.scrollView.getScrollY();
      this.scrollStartY = this.lastScrollY;

      return false;
   }


   @Override
   public boolean onFling(MotionEvent m1, MotionEvent m2, float vx, float vy) {
      // A true return here makes the detector report the up event as consumed, which skips the
      // snap in onTouch.
      if(this.scrollView.getScrollY() == this.scrollStartY) {
         return false;
      } else {
         if((double)this.lastScrollDelta < 0.0D) {
            this.offset = 0.0F;
         } else {
            if(!this.isScrolledPastThreshold()) {
               return false;
            }
            // Uses the panel's current height, which can differ from the maxOffset taken in the
            // constructor.
            this.offset = (float)this.panel.getHeight();
         }

         this.onOffsetChanged(this.offset);
         return true;
      }
   }

   @Override
   public void onLongPress(MotionEvent arg0) {
   }

   @Override
   public boolean onScroll(MotionEvent m1, MotionEvent m2, float dx, float dy) {
      if(this.scrollView.getScrollY() == this.scrollStartY) {
         return false;
      } else {

         int scrollY = this.scrollView.getScrollY();
         LogHelper.logMessage("LYK", "navi test: onScroll:e2.x=" + m2.getX() + ",e2.Y=" + m2.getY());

         // Each scroll event that moved the view shifts the offset by 6 px: a dy below 0 lowers
         // it, clamped at 0, and any other dy raises it while it is below maxOffset, so it can
         // overshoot, e.g. maxOffset 100 goes from 96 to 102.
         if(scrollY != this.lastScrollY) {
            if(dy < 0.0F) {
               if(this.offset > 0.0F) {
            	      this.offset -= 6F;
                  if(this.offset < 0
                		  ) {
                	  this.offset =0;
                  }
            	  
                  if(this.offset < (this.panel.getHeight() -30))
                  {
                      this.onOffsetChanged(this.offset);
                  }
               }
            }else {
            	
            	if(this.offset < maxOffset)
            	{
            		this.offset  += 6F;
            		// Only offsets above 30 are reported: from 0, the sixth step reaches 36 and is
            		// the first one reported.
            		if (this.offset >30 )
            		{
                        this.onOffsetChanged(this.offset);                    			
            		}
            	}


            }
         }

         // Kept for onFling, which takes the direction from the last scroll delta.
         this.lastScrollDelta = dy;
         this.lastScrollY = this.scrollView.getScrollY();

         return false;
      }
   }

   @Override
   public void onShowPress(MotionEvent arg0) {
   }

   @Override
   public boolean onSingleTapUp(MotionEvent arg0) {
      return false;
   }

   @Override
   public boolean onTouch(View arg0, MotionEvent m) {
      if(!this.enabled) {
         return false;
      }
      // Action 1 is ACTION_UP; the false return at the end lets the scroll view still handle every
      // event.
      if(!this.gestureDetector.onTouchEvent(m) && m.getAction() == 1) {

         LogHelper.logMessage("LYK", "navi 2 up=" + this.contentHeight);

         // The midpoint uses integer division: a maxOffset of 101 gives 50, and an offset of 50
         // then snaps to 101.
         int i = this.maxOffset;

         // snap fully open or closed, whichever is nearer
         if(this.offset < (float) (i / 2)) {
            this.offset = 0.0F;
         } else {
            this.offset = (float) i;
         }

         this.onOffsetChanged(this.offset);
      }

      return false;
   }
}
