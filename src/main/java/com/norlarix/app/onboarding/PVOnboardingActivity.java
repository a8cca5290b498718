/*
 * Plays a looping four-phase onboarding animation with two exits: get-started opens the topic
 * screen, and have-an-account opens login, whose success leads to top picks. One Handler posts one
 * Runnable, and each phase ends by calling scheduleNextPhase, directly or from an animation-end
 * listener, so the loop moves on only while isResumed is true. Phases 0 to 3 reset the views, fade
 * the banner and outer shoes while a heart bounces, shrink the heart and slide set items around
 * the middle shoe, then fade in a blurred screen snapshot. onPause breaks the chain and onResume
 * restarts it after 500 ms.
 */
package com.norlarix.app.onboarding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.auth.PVLoginAndRegisterActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;

public class PVOnboardingActivity extends PVActionBarActivity {

	/*
	 * private constants
	 */
	private static double baseSizeDp = 170;
	private static double basePaddingDp = 17;

	/*
	 * xml views
	 */
	private FrameLayout blurFrameLayout;
	private ImageView blurImageView;
	private FrameLayout blurWrapperLayout;
	private FrameLayout canvasFrameLayout;
	private ImageView blurTagLineView;

	private RelativeLayout squareLayout;
	private View setItemOneView, setItemTwoView, setItemThreeView, setItemFourView;
	private View innerSetItemView;

	private View bannerTitleView;
	private LinearLayout canvasViewLayout;

	private View shoesOneView, shoesTwoView, shoesThreeView;

	private View shoesTwoHeartView;

	private Button getStartedButton;

	private TextView haveAccountText;

	/*
	 * handler & run
	 */
	private Runnable phaseRunnable;
	/**
	 * Bound to the thread that created the activity; phaseRunnable is the only callback it posts,
	 * so one removeCallbacks(phaseRunnable) drops any pending phase.
	 */
	private Handler handler;
	/**
	 * Index of the phase last shown, with -1 meaning none yet; showNextPhase increments it before
	 * dispatching.
	 */
	private int currentPhase;
	private final int phaseCount = 4;
	/**
	 * Gates scheduleNextPhase, phaseRunnable and showBlurBackground, so end listeners that fire
	 * while paused cannot restart the loop.
	 */
	private boolean isResumed;

	/*
	 * special variables to manipulate animation
	 */
	// whether the activity has been finished.
	private boolean isFinished = false;

	// whether the layout has been sized
	private boolean isLayoutSized = false;

	private boolean isFirstResume = true;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setUpLayout();
		// Restarts the loop from phase 0, since steps chained to the old views never arrive.
		handler.removeCallbacks(phaseRunnable);
		scheduleNextPhase(500);
	}

	/**
	 * Inflates the layout and rebinds every view field, so it must run before any phase touches a
	 * view. It runs from onCreate and again on each configuration change, which swaps out the
	 * views that earlier animations were attached to. The set items start invisible and the heart
	 * transparent until their phases reveal them.
	 */
	private void setUpLayout() {
		setContentView(R.layout.onboard_activity);

		// reset state
		currentPhase = -1;
		isFinished = false;
		isLayoutSized = false;

		/*
		 * finds views
		 */
		blurFrameLayout = (FrameLayout) findViewById(R.id.blur_framelayout);
		blurImageView = (ImageView) findViewById(R.id.blur_imageview);
		blurWrapperLayout = (FrameLayout) findViewById(R.id.blur_wrapper_frameLayout);

		canvasFrameLayout = (FrameLayout) findViewById(R.id.canvas_frame_layout);
		blurTagLineView = (ImageView) findViewById(R.id.blur_tag_line_imageview);

		squareLayout = (RelativeLayout) findViewById(R.id.square_relative_layout);
		setItemOneView = findViewById(R.id.set_item_one_imageview);
		setItemTwoView = findViewById(R.id.set_item_two_imageview);
		setItemThreeView = findViewById(R.id.set_item_three_imageview);
		setItemFourView = findViewById(R.id.set_item_four_imageview);
		innerSetItemView = findViewById(R.id.set_item_three_inner_imageview);

		setSetItemVisibility(View.INVISIBLE);

		canvasViewLayout = (LinearLayout) findViewById(R.id.canvas_view_layout);

		bannerTitleView = findViewById(R.id.norlarix_banner_title);

		shoesOneView = findViewById(R.id.shoes_one_imageview);
		shoesTwoView = findViewById(R.id.shoes_two_layout);
		shoesThreeView = findViewById(R.id.shoes_three_imageview);
		shoesTwoHeartView = findViewById(R.id.shoes_two_heart_imageview);
		shoesTwoHeartView.setAlpha(0.0f);

		getViewBounds(canvasViewLayout);

		getStartedButton = (Button) findViewById(R.id.get_started_btn);
		getStartedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivityOfClass(PVOnboardingTopicActivity.class);
			}
		});

		haveAccountText = (TextView) findViewById(R.id.have_an_account_text);

		haveAccountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.debug("have an account text is clicked");

				final Intent intent = new Intent(PVOnboardingActivity.this, PVLoginAndRegisterActivity.class);
				intent.putExtra("SHOW_LOGIN_SCREEN_FIRST", true);
				intent.putExtra("SKIPPED_ONBOARDING_FROM", "splash");
				// Request code 1 is the one onActivityResult turns into the top-picks screen.
				startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * A rectangle at the origin with the view's current size; both sides are 0 before layout.
	 */
	private RectF getViewBounds(final View view) {
		return new RectF(0, 0, view.getWidth(), view.getHeight());
	}

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("AppCompatMethod")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * phase runner
		 */
		handler = new Handler();

		setUpLayout();

		phaseRunnable = new Runnable() {
			@Override
			public void run() {
				if (!isFinished && isResumed) {
					showNextPhase();
				}
			}
		};
	}

	private void showNextPhase() {
		if (isResumed && !isFinished) {
			// increment to current phase
			currentPhase++;

			// Example: after phase index 3 the counter reaches 4, wraps to 0, and showPhaseOne
			// restarts the cycle.
			if (currentPhase >= phaseCount) {
				currentPhase = 0;
			}

			if (currentPhase == 0) {
				showPhaseOne();
			} else if (currentPhase == 1) {
				showPhaseTwo();
			} else if (currentPhase == 2) {
				animateShoesFadeOut();
			} else if (currentPhase == 3) {
				showBlurBackground();
			}
		}
	}

	/**
	 * Restores the starting picture. It hides the blur layer and tag line, makes the banner and
	 * all three shoes opaque, and hides set items one, two and four. It also cancels any animation
	 * left on the middle shoe, so the shoe drops the fill-after transform and returns to its
	 * laid-out place. It then waits one second.
	 */
	private void showPhaseOne() {
		blurTagLineView.setVisibility(View.INVISIBLE);
		blurFrameLayout.setVisibility(View.INVISIBLE);

		// reset
		canvasFrameLayout.setAlpha(1.0f);

		bannerTitleView.setAlpha(1.0f);
		shoesOneView.setAlpha(1.0f);
		shoesThreeView.setAlpha(1.0f);

		if (shoesTwoView.getAnimation() != null) {
			shoesTwoView.getAnimation().cancel();
			shoesTwoView.setAnimation(null);
		}
		setItemOneView.setAlpha(0.0f);
		setItemTwoView.setAlpha(0.0f);

		setItemFourView.setAlpha(0.0f);
		shoesTwoView.setAlpha(1.0f);

		scheduleNextPhase(1000); // schedule the next phase

	}

	private void showPhaseTwo() {
		shoesTwoHeartView.setAlpha(1.0f);
		// The heart grows from half to full size about its centre over 700 ms, with a bounce.
		Animation anim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, shoesTwoHeartView.getWidth() / 2, shoesTwoHeartView.getHeight() / 2);
		anim.setDuration(700);
		anim.setInterpolator(new BounceInterpolator());

		shoesTwoHeartView.startAnimation(anim);

		// The banner and outer shoes wait 2100 ms, then fade out over 700 ms and keep alpha 0.
		animateAlpha(bannerTitleView, 700, 700 * 3, 1.0f, 0.0f, true, null);
		animateAlpha(shoesOneView, 700, 700 * 3, 1.0f, 0.0f, true, null);

		// Only this fade drives the loop: the next phase is posted 100 ms after it ends, about
		// 2900 ms (2100 + 700 + 100) after this phase began.
		animateAlpha(shoesThreeView, 700, 700 * 3, 1.0f, 0.0f, true, new Runnable() {
			@Override
			public void run() {
				scheduleNextPhase(100);
			}
		});
	}

	private void setSetItemVisibility(final int visibility) {
		setItemOneView.setVisibility(visibility);
		setItemTwoView.setVisibility(visibility);
		setItemThreeView.setVisibility(visibility);
		setItemFourView.setVisibility(visibility);
	}

	/**
	 * Gives each of the four set items half the square layout's width and height, so they tile it
	 * two by two. Example: a 601 by 400 px square gives 300 by 200 px items, since the float is
	 * cast to int before the integer halving. The flag limits this to once per inflated layout.
	 */
	private void sizeSetItems() {
		if (!isLayoutSized) {
			final RectF viewRect = getViewBounds(squareLayout);
			final int width = (int) viewRect.width() / 2 - DeviceInfo.dpToPx(this, 0);
			final int height = (int) viewRect.height() / 2 - DeviceInfo.dpToPx(this, 0);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) setItemOneView.getLayoutParams();
			params.height = height;
			params.width = width;
			setItemOneView.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) setItemTwoView.getLayoutParams();
			params.height = height;
			params.width = width;
			setItemTwoView.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) setItemThreeView.getLayoutParams();
			params.height = height;
			params.width = width;
			setItemThreeView.setLayoutParams(params);

			params = (RelativeLayout.LayoutParams) setItemFourView.getLayoutParams();
			params.height = height;
			params.width = width;
			setItemFourView.setLayoutParams(params);

			isLayoutSized = true;
		}
	}

	/**
	 * Sums left offsets up the parent chain and stops at the root view's child, so the root's own
	 * offset is left out; that offset cancels in the differences animateSetItemsIntoPlace takes.
	 */
	private int getAbsoluteLeft(final View v) {
		if (v.getParent() == v.getRootView()) {
			return v.getLeft();
		} else {
			return v.getLeft() + getAbsoluteLeft((View) v.getParent());
		}
	}

	private int getAbsoluteTop(final View v) {
		if (v.getParent() == v.getRootView()) {
			return v.getTop();
		} else {
			return v.getTop() + getAbsoluteTop((View) v.getParent());
		}
	}

	/**
	 * Turns the middle shoe into the third set item: over 700 ms it shrinks and moves onto
	 * innerSetItemView, and it keeps that transform. Set items one, two and four slide in from
	 * outside the square after a 700 ms delay. setItemThreeView stays transparent, so only the
	 * moved shoe shows there.
	 */
	private void animateSetItemsIntoPlace() {
		// set item inner dimensions
		final RectF innerViewRect = getViewBounds(innerSetItemView);
		final RectF outerViewRect = getViewBounds(shoesTwoView);

		setItemThreeView.setAlpha(0.0f);

		/*
		 * set item 3 // scale
		 */
		float scale = innerViewRect.width() / outerViewRect.width();
		// Example: an inner view 150 px wide over a 300 px shoe gives scale 0.5; the width ratio
		// is used for both axes.
		final AnimationSet animationSet = new AnimationSet(true);

		Animation anim = new ScaleAnimation(1.0f, scale, 1.0f, scale, shoesTwoView.getWidth() / 2, shoesTwoView.getHeight() / 2);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setDuration(700);
		anim.setInterpolator(new DecelerateInterpolator(3.0f));
		animationSet.addAnimation(anim);

		// Example: inner left 400 and shoe left 300 at scale 0.5 give a 200 px move, which is the
		// 100 px gap divided by the scale.
		final int innerViewLeft = getAbsoluteLeft(innerSetItemView);
		final int outerViewLeft = getAbsoluteLeft(shoesTwoView);

		final int innerViewTop = getAbsoluteTop(innerSetItemView);
		final int outerViewTop = getAbsoluteTop(shoesTwoView);

		// move onto the inner set item, compensating for the scale
		anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
				(innerViewLeft - outerViewLeft) / scale, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, (innerViewTop - outerViewTop) / scale);
		anim.setDuration(700);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		anim.setInterpolator(new DecelerateInterpolator(3.0f));
		animationSet.addAnimation(anim);

		animationSet.setFillEnabled(true);
		animationSet.setFillAfter(true);

		shoesTwoView.startAnimation(animationSet);

		final int padding = DeviceInfo.dpToPx(this, ViewUtils.getDimension(R.dimen.onboard_set_item_padding));

		/*
		 * set item 1
		 */
		Animation slide = new TranslateAnimation(-setItemOneView.getWidth() - padding, 0, -setItemOneView.getHeight(), 0);

		// Item one starts one width plus padding to the left of its place and one height above it.
		// Its alpha becomes 1 only when the slide starts, so it stays hidden during the 700 ms
		// delay.
		slide.setStartOffset(700);
		slide.setDuration(700);
		slide.setInterpolator(new DecelerateInterpolator());
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				setItemOneView.setAlpha(1.0f);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// nothing
			}
		});

		setItemOneView.startAnimation(slide);

		/*
		 * set item 2 animation
		 */
		slide = new TranslateAnimation(setItemTwoView.getWidth() + padding, 0, -setItemTwoView.getHeight(), 0);

		slide.setStartOffset(700);
		slide.setDuration(700);
		slide.setInterpolator(new DecelerateInterpolator());
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				setItemTwoView.setAlpha(1.0f);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// nothing
			}
		});

		setItemTwoView.startAnimation(slide);

		/*
		 * set item 4 animation
		 */
		slide = new TranslateAnimation(padding + setItemFourView.getWidth(), 0, setItemFourView.getHeight(), 0);

		// Item four enters from the right and below. The three slides share offset and duration,
		// so this end listener alone advances the loop, one second after the slides finish.
		slide.setStartOffset(700);
		slide.setDuration(700);
		slide.setInterpolator(new DecelerateInterpolator());
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				setItemFourView.setAlpha(1.0f);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				scheduleNextPhase(1000);
			}
		});

		setItemFourView.startAnimation(slide);
		setSetItemVisibility(View.VISIBLE);

	}

	private void animateShoesFadeOut() {
		// Sizing happens here, 400 ms before animateSetItemsIntoPlace reads the items' sizes for
		// its slide offsets.
		sizeSetItems();

		// shoes animation set
		final AnimationSet as = new AnimationSet(true);

		// animations
		Animation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(400);

		// With no pivot given, the heart shrinks toward its top-left corner while it fades over
		// the same 400 ms.
		Animation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f);
		scale.setDuration(400);

		as.addAnimation(alpha);
		as.addAnimation(scale);

		as.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {

			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// Without fillAfter the heart would snap back to its own alpha, so alpha is set to
				// 0 before the chain continues.
				shoesTwoHeartView.setAlpha(0.0f);
				animateSetItemsIntoPlace();
			}
		});

		shoesTwoHeartView.startAnimation(as);
	}

	/**
	 * Runs only while resumed. The first time per inflated layout, it snapshots blurWrapperLayout
	 * through the drawing cache, copies and blurs the snapshot, and keeps it in blurImageView for
	 * later loops. It then fades the blur layer in; when that ends, it clears the middle shoe and
	 * waits 8.5 s. If the snapshot or copy fails, it returns without scheduling, so the loop waits
	 * for onResume or a configuration change.
	 */
	private void showBlurBackground() {
		if (isResumed) {
			if (blurImageView.getDrawable() == null) {
				// takes a screenshot of the view.
				blurWrapperLayout.setDrawingCacheEnabled(true);
				blurWrapperLayout.buildDrawingCache();

				if (blurWrapperLayout.getDrawingCache() == null) {
					blurWrapperLayout.setDrawingCacheEnabled(false);
					return;
				} else {
					Bitmap bm = null;
					try {
						bm = Bitmap.createBitmap(blurWrapperLayout.getDrawingCache(), 0, 0, blurWrapperLayout.getWidth(), blurWrapperLayout.getHeight(), new Matrix(), true);
					} catch (final OutOfMemoryError e) {
						Logger.error("create bitmap : " + e);
						blurWrapperLayout.setDrawingCacheEnabled(false);
						return;
					}

					// destroy the drawing cache.
					blurWrapperLayout.setDrawingCacheEnabled(false);

					// Screen width factor measured against 1440 dp. Example: 360 dp gives 4.0, so
					// the radius below is 150 / 4, which truncates to 37.
					final float currentWidth = 1440.0f / DeviceInfo.getScreenWidthDp();

					final int radius = (int) (300 / 2f / currentWidth);

					try {
						// If blurring throws, bm keeps the unblurred copy, and that copy is what
						// gets shown.
						bm = ViewUtils.fastBlur(bm, radius);
					} catch (final OutOfMemoryError e) {
						Logger.error("create fastblur bitmap : " + e);
					} catch (final ArrayIndexOutOfBoundsException e) {
						Logger.error("create fastblur bitmap : " + e);
					}

					blurImageView.setImageBitmap(bm);

				}
			}

			blurFrameLayout.setVisibility(View.VISIBLE);
			animateAlphaWithEnd(blurFrameLayout, 700, 0, 0.0f, 1.0f, true, new Runnable() {
				@Override
				public void run() {
					if (shoesTwoView.getAnimation() != null) {
						shoesTwoView.getAnimation().cancel();
						shoesTwoView.setAnimation(null);
					}
					// Drops the middle shoe's transform and plays a 10 ms fade from 0.1 to 0;
					// setEndAlpha is false, so the shoe's alpha property is left unchanged.
					animateAlphaWithEnd(shoesTwoView, 10, 0, 0.1f, 0.0f, false, null);
					scheduleNextPhase(8500);
				}
			});

			blurTagLineView.setVisibility(View.VISIBLE);
			blurTagLineView.setAlpha(1.0f);
			// The tag line fades in over 233 ms after a 466 ms delay; its alpha is set to 1 first,
			// so it stays visible once the animation ends.
			animateAlphaWithEnd(blurTagLineView, 233, 466, 0.0f, 1.0f, true, null);
		}
	}

	/**
	 * Posts only while resumed, so calls from listeners that fire after onPause are dropped.
	 */
	private void scheduleNextPhase(final long milliseconds) {
		if (isResumed) {
			handler.postDelayed(phaseRunnable, milliseconds);
		}
	}

	/**
	 * isResumed is cleared before the animations are cancelled, because cancelling a running
	 * animation can fire its end listener, and those listeners call scheduleNextPhase.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		isResumed = false;

		// reset all the animation to invisible
		/*
		 * reset the view and stop showing
		 */
		setItemOneView.setAlpha(0.0f);
		setItemTwoView.setAlpha(0.0f);
		setItemFourView.setAlpha(0.0f);
		shoesTwoView.setAlpha(0.0f);

		handler.removeCallbacks(phaseRunnable);
		if (setItemOneView.getAnimation() != null) {
			setItemOneView.getAnimation().cancel();
			setItemOneView.setAnimation(null);
		}
		if (setItemTwoView.getAnimation() != null) {
			setItemTwoView.getAnimation().cancel();
			setItemTwoView.setAnimation(null);
		}
		if (setItemFourView.getAnimation() != null) {
			setItemFourView.getAnimation().cancel();
			setItemFourView.setAnimation(null);
		}
		if (shoesTwoView.getAnimation() != null) {
			shoesTwoView.getAnimation().cancel();
			shoesTwoView.setAnimation(null);
		}
		if (shoesThreeView.getAnimation() != null) {
			shoesThreeView.getAnimation().cancel();
			shoesThreeView.setAnimation(null);
		}

		if (blurFrameLayout.getAnimation() != null) {
			blurFrameLayout.getAnimation().cancel();
			blurFrameLayout.setAnimation(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsTracker.trackPageView("onboarding");

		isResumed = true;

		getViewBounds(canvasViewLayout);

		// The first resume stores 0, so the first post runs phase index 1 (showPhaseTwo); later
		// resumes store -1 and start at index 0, showPhaseOne.
		if (isFirstResume) {
			currentPhase = 0;
			isFirstResume = false;
		} else {
			currentPhase = -1;
		}

		scheduleNextPhase(500);

	}

	/**
	 * An AlphaAnimation alone does not change the view's alpha property. A listener is attached
	 * only when the end alpha must be written back or a follow-up must run, and the follow-up runs
	 * after that write.
	 */
	private void animateAlpha(final View view, final long duration, final long startOffset, final float fromAlpha, final float toAlpha, final boolean setEndAlpha,
			final Runnable endAction) {
		final Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setStartOffset(startOffset);
		anim.setDuration(duration);

		if (setEndAlpha || endAction != null) {
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(final Animation animation) {
					// nothing to do
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
					// nothing to do
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					if (setEndAlpha) {
						view.setAlpha(toAlpha);
					}

					if (endAction != null) {
						endAction.run();
					}
				}
			});
		}

		view.startAnimation(anim);
	}

	/**
	 * Same steps as animateAlpha; the blur phase uses this one.
	 */
	private void animateAlphaWithEnd(final View view, final long duration, final long startOffset, final float fromAlpha, final float toAlpha, final boolean setEndAlpha,
			final Runnable endAction) {
		final Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setStartOffset(startOffset);
		anim.setDuration(duration);

		if (setEndAlpha || endAction != null) {
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(final Animation animation) {
					// nothing to do
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
					// nothing to do
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					if (setEndAlpha) {
						view.setAlpha(toAlpha);
					}

					if (endAction != null) {
						endAction.run();
					}
				}
			});
		}

		view.startAnimation(anim);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request 1 is the login opened from the have-an-account link; only a RESULT_OK reply
			// opens top picks.
			case 1:
				startActivityOfClass(PVTopPicksActivity.class);
				break;
			default:
				break;
			}
		}
	}
}
