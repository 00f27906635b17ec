/*
 * Static helpers that animate Android views. Most use property animators (ObjectAnimator and
 * AnimatorSet), while applyFrameScale and alphaAnimate use the older view Animation classes. Most
 * helpers build and start their animation; createPulseSet only builds it and returns it. The fade
 * helpers share one path: fadeVisibility leads to fadeInOut, which, like fadeTo, makes the view
 * visible, attaches an AnimationEndListener that sets the final visibility, and hands off to a
 * private helper that animates alpha. AnimationEndListener sends both end and cancel into a single
 * onComplete, so createShrinkFade and createShakeAnimation callers get one hook for either
 * outcome.
 */
package com.torbelio.voice.mobile.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.voice.KsongApplication;
import com.solvifen.alaya.util.ResourceUtils;
import com.solvifen.alaya.video.format.VideoConfig.FrameRatio;

/**
 * 动画工具类
 */

public class AnimationUtil {
    // 创建播放动画
    public static AnimatorSet createPulseSet(View view) {
        // The scale animators run 300 ms and the alpha animator 1200 ms, and the set lasts until
        // its longest child ends. So the view reaches 1.1× at 300 ms and holds that size while it
        // keeps fading. The set is returned unstarted, so the caller must call start() on it.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.1f);
        scaleX.setDuration(300);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.1f);
        scaleY.setDuration(300);

        // Five alpha values give four 300 ms segments: 0.1 to 0.9 by 300 ms, holding 0.9 until 600
        // ms, down to 0.5 at 900 ms, and to 0 at 1200 ms.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 0.9f, 0.9f, 0.5f, 0f);
        alpha.setDuration(1200);

        AnimatorSet pulseSet = new AnimatorSet();
        pulseSet.play(scaleY).with(scaleX).with(alpha);
        return pulseSet;
    }

    // 缩放并淡出
    public static void createShrinkFade(View logo, View notLogo, AnimationEndListener onEndListener) {
        // Only logo is scaled, down to 40% about its pivot, while notLogo is only dimmed to 70%
        // alpha and keeps its size.
        ObjectAnimator frameScaleX = ObjectAnimator.ofFloat(logo, "scaleX", 1, 0.4f);
        ObjectAnimator frameScaleY = ObjectAnimator.ofFloat(logo, "scaleY", 1, 0.4f);

        ObjectAnimator logoFade = ObjectAnimator.ofFloat(notLogo, "alpha", 1f, 0.7f);

        AnimatorSet shrinkFadeAnim = new AnimatorSet();
        // A duration set on the AnimatorSet overrides each child's own duration, so all three
        // animators run the same 300 ms together.
        shrinkFadeAnim.setDuration(300);
        // The listener's onComplete runs when the set either ends or is cancelled.
        shrinkFadeAnim.addListener(onEndListener);
        shrinkFadeAnim.play(frameScaleY).with(frameScaleX).with(logoFade);
        shrinkFadeAnim.start();
    }

    // 左右摇摆动画效果
    public static void createShakeAnimation(View manager, View frames, AnimationEndListener onEndListener) {
        // Both animators have six values, so 1500 ms splits into five 300 ms steps. On a 1080 px
        // wide screen, manager swings to -162 px, returns, rests, swings to -129.6 px and
        // returns. frames moves between its current offset and 60%, then 68%, of it.
        float translationX = frames.getTranslationX();
        // The swing distance is sized from the screen width, not from either view's width.
        float screenWidth = ResourceUtils.getScreenSize().x;
        ObjectAnimator managerSwing = ObjectAnimator.ofFloat(manager, "translationX",
                0, -0.15f * screenWidth, 0, 0, -0.12f * screenWidth, 0);
        ObjectAnimator framesSwing = ObjectAnimator.ofFloat(frames, "translationX", translationX,
                0.6f * translationX, translationX, translationX, 0.68f * translationX, translationX);
        AnimatorSet animatorSet = new AnimatorSet();
        // The set's duration overrides both children, so the two keyframe sequences stay in step
        // and the views swing together.
        animatorSet.setDuration(1500);
        animatorSet.addListener(onEndListener);
        animatorSet.play(managerSwing).with(framesSwing);
        animatorSet.start();
    }

    /**
     * Returns null without touching the view when it is already in the target state: VISIBLE for
     * show, GONE for hide. A view that is INVISIBLE and being hidden still fades out from alpha 1
     * and ends GONE. Callers must handle the null return.
     */
    public static ObjectAnimator fadeVisibility(final View view, final boolean show) {
        if ((show && view.getVisibility() == View.VISIBLE) || (!show && view.getVisibility() == View.GONE)) {
            return null;
        }

        // The fixed 350 ms duration and invisible set to false mean a hide through this path ends
        // in GONE.
        return fadeInOut(view, 350, show, false);
    }

    /**
     * Sets the view VISIBLE first so the fade is drawn. The final state is applied only when the
     * animator ends or is cancelled: VISIBLE when showing, otherwise INVISIBLE or GONE depending
     * on the invisible flag.
     */
    public static ObjectAnimator fadeInOut(final View view, int duration, final boolean show, boolean invisible) {
        view.setVisibility(View.VISIBLE);

        AnimationEndListener onEndListener = new AnimationEndListener() {
            @Override
            public void onComplete() {
                if (view == null) {
                    return;
                }

                view.setVisibility(show ? View.VISIBLE : invisible ? View.INVISIBLE : View.GONE);
            }
        };

        // Any negative duration falls back to 500 ms; zero passes through unchanged.
        if (duration < 0) {
            duration = 500;
        }

        // fadeIn and fadeOut start from alpha 0 or 1, not from the view's current alpha, so a fade
        // started partway through first jumps to its start value.
        return show ? fadeIn(view, duration, onEndListener) : fadeOut(view, duration, onEndListener);
    }

    //淡入淡出渐变动画
    public static ObjectAnimator fadeTo(final View view, int duration, final boolean show, float alpha,
                                        boolean invisible) {
        // Works like fadeInOut but toward a target alpha: showing animates from 0 up to alpha, and
        // hiding animates from alpha down to 0. For example, alpha 0.6 shows 0 → 0.6 and hides 0.6
        // → 0. The visibility rule on completion is the same as in fadeInOut.
        view.setVisibility(View.VISIBLE);

        AnimationEndListener onEndListener = new AnimationEndListener() {
            @Override
            public void onComplete() {
                if (view == null) {
                    return;
                }

                view.setVisibility(show ? View.VISIBLE : invisible ? View.INVISIBLE : View.GONE);
            }
        };

        if (duration < 0) {
            duration = 500;
        }

        return show ? fadeInTo(view, duration, alpha, onEndListener) : fadeOutFrom(view, duration, alpha, onEndListener);
    }

    /**
     * All four private fade helpers follow one pattern: build a single alpha animator, attach the
     * end listener, start it, and return it so the caller can cancel it.
     */
    private static ObjectAnimator fadeInTo(View view, int duration, float alpha, Animator.AnimatorListener onEndListener) {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", 0, alpha);
        fadeAnimator.setDuration(duration);
        fadeAnimator.addListener(onEndListener);
        fadeAnimator.start();
        return fadeAnimator;
    }

    private static ObjectAnimator fadeOutFrom(View view, int duration, float alpha, Animator.AnimatorListener onEndListener) {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", alpha, 0);
        fadeAnimator.setDuration(duration);
        fadeAnimator.addListener(onEndListener);
        fadeAnimator.start();
        return fadeAnimator;
    }

    private static ObjectAnimator fadeIn(View view, int duration, Animator.AnimatorListener onEndListener) {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        fadeAnimator.setDuration(duration);
        fadeAnimator.addListener(onEndListener);
        fadeAnimator.start();
        return fadeAnimator;
    }

    private static ObjectAnimator fadeOut(View view, int duration, Animator.AnimatorListener onEndListener) {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        fadeAnimator.setDuration(duration);
        fadeAnimator.addListener(onEndListener);
        fadeAnimator.start();
        return fadeAnimator;
    }


    /**
     * Slides to the screen width when slideOut is true, and back to 0 otherwise. fullWidthDuration is
     * scaled by the share of the screen width still to travel. Example: width 1080, at 540 sliding to
     * 0 with fullWidthDuration 400 gives 540 × 400 / 1080 = 200 ms. The computed duration is returned.
     */
    public static int slideHorizontal(View view, boolean slideOut, int fullWidthDuration) {
        int width = ResourceUtils.getScreenSize().x;
        float toX = width;
        float xValue = view.getTranslationX();
        if (!slideOut) {
            toX = 0;
        }
        // Multiplying before dividing keeps integer precision. For example, 100 px still to travel
        // with fullWidthDuration 400 on a 1080 px screen gives 40000 / 1080 = 37 ms, where
        // dividing first would give 0. The distance is truncated to whole pixels, and a view
        // already at its target gets 0 ms.
        int duration = Math.abs((int) (toX - xValue)) * fullWidthDuration / width;
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", xValue, toX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(translationX);
        animatorSet.setDuration(duration);
        animatorSet.start();
        return duration;
    }

    // 设置动画
    public static int applyFrameScale(Activity activity, View localView, View remoteView, FrameRatio frameRatio, int baseDuration, int currentOrientation) {
        Animation scaleAnimation;
        // Width and height come from the default display, but the axis is chosen from the
        // currentOrientation argument. Landscape scales only X and portrait scales only Y.
        int width = ScreenUtils.getDefaultDisplay(activity).getWidth();
        int height = ScreenUtils.getDefaultDisplay(activity).getHeight();
        int duration = baseDuration;
        boolean isLandscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (frameRatio) {
            case FRAME_1_1:
                if (isLandscape) {
                    // In landscape the X scale becomes height / width, which is 0.5625 at 1920 ×
                    // 1080. The pivot is a share of the height divided by the width difference:
                    // 0.245 × 1080 / 840 ≈ 0.315, or 0.328 × 1080 / 840 ≈ 0.422 when full screen.
                    float scale = height * 1.0f / width;
                    float pivotX = (KsongApplication.isFullScreen ? (0.328f * height) : (0.245f * height)) / (width - height);
                    scaleAnimation = new ScaleAnimation(1.0f, scale, 1.0f, 1.0f,
                            Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, .5f);
                } else {
                    // Portrait mirrors the landscape case on Y. At 1080 × 1920 the scale is 0.5625
                    // and pivotY is 0.245 × 1080 / 840 ≈ 0.315, or ≈ 0.422 when full screen.
                    float scale = width * 1.0f / height;
                    float pivotY = (KsongApplication.isFullScreen ? (0.328f * width) : (0.245f * width)) / (height - width);
                    scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, scale,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, pivotY);
                }
                // The compound assignment narrows the result back to int by truncation: 300
                // becomes 450, and 333 becomes 499.
                duration *= 1.5;
                break;
            case FRAME_4_3:
                if (isLandscape) {
                    // FRAME_4_3 stretches one axis by 4/3 about a fixed pivot fraction chosen by
                    // isFullScreen, and keeps baseDuration unchanged.
                    float pivotX = KsongApplication.isFullScreen ? 0.633f : 0.74399996f;
                    scaleAnimation = new ScaleAnimation(1.0f, 4 / 3.0f, 1.0f, 1.0f,
                            Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, .5f);
                } else {
                    float pivotY = KsongApplication.isFullScreen ? 0.633f : 0.74399996f;
                    scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 4 / 3.0f,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, pivotY);
                }
                break;
            case FRAME_16_9:
                if (isLandscape) {
                    // Full screen at 1920 × 1080 gives a pivot of 2.26 − 1.125 × 1.778 ≈ 0.26,
                    // matching the portrait case.
                    float pivotX = KsongApplication.isFullScreen ? (2.26f - 1.125f * width / height) : 0;
                    scaleAnimation = new ScaleAnimation(1.0f, 4 / 3.0f, 1.0f, 1.0f,
                            Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, .5f);
                } else {
                    // Full screen at 1080 × 1920 gives 2.26 − 1.125 × 1.778 ≈ 0.26. When not full
                    // screen the pivot is 0, so the view grows from its top edge, or from its left
                    // edge in landscape.
                    float pivotY = KsongApplication.isFullScreen ? (2.26f - 1.125f * height / width) : 0;
                    scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 4 / 3.0f,
                            Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, pivotY);
                }
                break;
            default:
                // Any other ratio ignores orientation and always scales Y by 1.333, about 0.25 of
                // the height in full screen or about the top edge otherwise.
                float pivotY = KsongApplication.isFullScreen ? 1.0f - 0.75f : 0;
                scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.333f, Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, pivotY);
                break;
        }

        scaleAnimation.setDuration(duration);
        // localView and remoteView are given the same Animation object, so both share this pivot,
        // scale and duration.
        localView.startAnimation(scaleAnimation);
        remoteView.startAnimation(scaleAnimation);
        // Returns the duration actually used, which differs from baseDuration only for FRAME_1_1.
        return duration;
    }

    // 渐变动画，结束后隐藏
    public static int alphaAnimate(final View view, float fromAlpha, float toAlpha, int duration) {
        // Uses a view Animation rather than a property animator, so the view's alpha property
        // itself is left unchanged. The duration argument is returned as is so the caller can
        // schedule around it.
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs on end whatever toAlpha was, so even a fade-in leaves the view hidden.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
        return duration;
    }

    /**
     * 动画监听.
     */
    public static abstract class AnimationEndListener implements Animator.AnimatorListener {

        /**
         * Both cancel and end call onComplete. Animator.cancel() reports onAnimationCancel and
         * then onAnimationEnd, so a cancelled animation calls onComplete twice. The visibility
         * setters in this class give the same result when repeated.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            onComplete();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onComplete();
        }

        /**
         * Subclasses supply the single finishing action here; start and repeat events are ignored.
         */
        public abstract void onComplete();
    }
}
