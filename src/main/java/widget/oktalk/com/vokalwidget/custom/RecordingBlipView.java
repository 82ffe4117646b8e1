/*
 * Draws one filled circle centred in the view that reacts to recording input in two modes.
 * updateBlipHoverEffect starts an endless pulse between the two hover radii. updateBlipAndDraw
 * maps a decibel level to a radius and plays a short out-and-back blip, first shrinking any
 * running pulse. The flags mIsBlipDrawing and mIsHoverDrawing choose what onDraw paints, animator
 * callbacks write the radius fields and invalidate, and both modes share the paint built in init.
 * When a blip ends, the pulse starts again.
 */
package widget.oktalk.com.vokalwidget.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import widget.oktalk.com.vokalwidget.R;
import widget.oktalk.com.vokalwidget.Statics;

/**
 * Displays the blip image in the background after hovering for a certain length,
 * The blip is image slightly bigger than the hover image depending on the amount of sound
 * Since the amount of sound is dynamically adjusted it will grow accordingly
 */
public class RecordingBlipView extends View {
    // background color
    private final int DEFAULT_BLIP_COLOR = Color.rgb(66, 145, 241);

    // appearance
    private int DEFAULT_MAX_RADIUS = getResources().getDimensionPixelSize(R.dimen.ripple_max_radius);
    /**
     * These initializers run after the View superclass constructor has finished, so getResources
     * is usable here; all default radii are pixel sizes taken from dimension resources.
     */
    private int DEFAULT_MIN_RADIUS = getResources().getDimensionPixelSize(R.dimen.recording_blip_initial_radius);

    public static final int BLIP_DRAW_ALPHA = 204;
    /**
     * Alpha on Paint's 0–255 scale, where 153 is 60% opacity; init applies a single alpha to the
     * shared paint, so blip and pulse are drawn equally transparent.
     */
    public static final int DEFAULT_BLIP_HOVER_ALPHA = 153;

    /**
     * Length of one leg of the blip; with one reverse repeat, a whole blip takes 120 ms.
     */
    private static final int HALO_ANIM_DURATION = 60;
    /**
     * Length of one grow or shrink leg of the hover pulse.
     */
    private static final int PULSATING_ANIM_DURATION = 300;
    public static final String TAG = "RecordingBlipView";

    public static final boolean LOG_ON = false;
    /**
     * Current hover radius, written by the hover animators; stopHoverTimer starts its shrink from
     * this value.
     */
    private float mDrawHoverRadius;

    // paint to draw bubble
    Paint circlePaint;

    /**
     * Current blip radius, written by the blip animator's update listener.
     */
    private float mDrawRadius;
    private boolean mIsHoverDrawing;

    /**
     * The hover radii sit just outside the minimum blip radius. For example, with a 100 px minimum
     * and a 30 px cutoff, the pulse runs between 130 and 140 px (30 * 4 / 3 = 40 in integer
     * arithmetic).
     */
    private int DEFAULT_HOVER_MIN_RADIUS = DEFAULT_MIN_RADIUS + getResources().getDimensionPixelSize(R.dimen.blip_hover_cutoff);
    private int DEFAULT_HOVER_MAX_RADIUS = DEFAULT_MIN_RADIUS + getResources().getDimensionPixelSize(R.dimen.blip_hover_cutoff) * 4 / 3;

    // user customizable fields
    private int mBubbleAlpha = DEFAULT_BLIP_HOVER_ALPHA;
    private int mMinRadius = DEFAULT_MIN_RADIUS;
    private int mMaxRadius = DEFAULT_MAX_RADIUS;

    private float mMinRadiusHover = DEFAULT_HOVER_MIN_RADIUS;
    private float mMaxRadiusHover = DEFAULT_HOVER_MAX_RADIUS;

    private int mBubbleColor = DEFAULT_BLIP_COLOR;

    /**
     * Set from the first amplitude update until the blip animation ends. While it is set, further
     * amplitude updates and hover requests are ignored, and onDraw paints the blip.
     */
    private boolean mIsBlipDrawing = false;
    ValueAnimator valAnimBlip, valAnimHover;

    /**
     * Target of the last blip, reused as the start of the next one; when initAnimVal is zero or
     * below, the next blip starts from mMaxRadiusHover instead.
     */
    private float finalAnimVal;
    private float initAnimVal;

    public RecordingBlipView(Context context) {
        super(context);
        init();
    }

    public RecordingBlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Each attribute overrides the field default, and any attribute missing from the XML keeps
        // its default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecordingBlipView, 0, 0);
        mMaxRadius = (int) typedArray.getDimension(R.styleable.RecordingBlipView_vk_max_radius, DEFAULT_MAX_RADIUS);
        mMinRadius = (int) typedArray.getDimension(R.styleable.RecordingBlipView_vk_min_radius, DEFAULT_MIN_RADIUS);
        mBubbleColor = typedArray.getColor(R.styleable.RecordingBlipView_vk_color, DEFAULT_BLIP_COLOR);

        mMinRadiusHover = typedArray.getDimension(R.styleable.RecordingBlipView_vk_min_radius_hover, DEFAULT_HOVER_MIN_RADIUS);
        mMaxRadiusHover = typedArray.getDimension(R.styleable.RecordingBlipView_vk_max_radius_hover, DEFAULT_HOVER_MAX_RADIUS);
        mBubbleAlpha = typedArray.getInt(R.styleable.RecordingBlipView_vk_bubble_alpha, DEFAULT_BLIP_HOVER_ALPHA);
        typedArray.recycle();
        // init runs a second time so the paint is rebuilt with the colour and alpha just read; the
        // first call had used the defaults.
        init();

    }

    /**
     * Styled attributes are not read here, so the fields keep their defaults, including the
     * default bubble colour.
     */
    public RecordingBlipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The blip takes precedence over the hover pulse; when neither flag is set, nothing is
        // drawn.
        if (mIsBlipDrawing) {
            // draws the blip with the values read in animation
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mDrawRadius, circlePaint);
        } else if (mIsHoverDrawing) {
            // draws the faded bubble with the animated hover radius
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mDrawHoverRadius, circlePaint);
        }
    }

    /**
     * Builds the shared paint from the current mBubbleColor and mBubbleAlpha and clears both mode
     * flags, so those fields must be set before this call to take effect.
     */
    private void init() {

        circlePaint = new Paint();
        circlePaint.setColor(mBubbleColor);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(2);
        circlePaint.setAlpha(mBubbleAlpha);

        mIsBlipDrawing = false;
        mIsHoverDrawing = false;
    }

    /**
     * API to receive the amplitude of the recording and draw accordingly
     *
     * @param _amplitudeInAWeight in decibels
     */
    public void updateBlipAndDraw(float _amplitudeInAWeight) {
        // The flag is set at once, so amplitudes that arrive while a blip or a hover shrink is
        // running are dropped, not queued.
        if (!mIsBlipDrawing) {
            mIsBlipDrawing = true;
            // A running pulse is shrunk away first, and the blip starts when that shrink ends;
            // clearing mIsHoverDrawing here also lets updateHoverAnim start the pulse again after
            // the blip.
            if (mIsHoverDrawing) {
                mIsHoverDrawing = false;
                stopHoverTimer(_amplitudeInAWeight);
            } else {
                updateBlipAnim(_amplitudeInAWeight);
            }
        }
    }

    /**
     * API to show animating hover bubble
     */
    public void updateBlipHoverEffect() {

        // Ignored during a blip, because the blip's end handler starts the pulse itself.
        if (!mIsBlipDrawing) {
            updateHoverAnim();
        }
    }

    private void updateBlipAnim(float _amplitudeInAWeight) {

        // setting limits on how far the recorded sound can grow the image
        float radiusRange = mMaxRadius - mMinRadius;
        float minDb = Statics.VOICE_THRESHOLD_MIN;
        float maxDb = Statics.VOICE_THRESHOLD_MAX;
        float dbRange = maxDb - minDb;
        // Linear map from the decibel range onto the radius range, plus a fixed offset. For
        // example, with thresholds of 40 and 80 dB, radii of 100 and 200 px and a 10 px offset, 60
        // dB gives 20 * 100 / 40 + 100 + 10 = 160 px; only the upper end is capped below.
        float draw = (_amplitudeInAWeight - minDb) * radiusRange / dbRange + mMinRadius + getResources().getDimensionPixelSize(R.dimen.blip_draw_radius_offset);
        // Consecutive blips chain, each starting from the previous target; after a hover shrink,
        // initAnimVal is 0, so the blip grows from the outer hover radius.
        if (initAnimVal <= 0) {
            initAnimVal = mMaxRadiusHover;
        } else {
            initAnimVal = finalAnimVal;
        }
        finalAnimVal = draw;

        // capped the image visibility to the allowed MAX_RADIUS
        if (finalAnimVal > mMaxRadius) {
            finalAnimVal = mMaxRadius;
        }
        Log.d(TAG, "ANIMATING BLIP FROM " + initAnimVal + " TO " + finalAnimVal + " MIN " + mMinRadius + " MAX " + mMaxRadius);
        // With one REVERSE repeat, the animator goes from start to target and back, so mDrawRadius
        // ends where it began.
        valAnimBlip = ValueAnimator.ofFloat(initAnimVal, finalAnimVal);
        valAnimBlip.setInterpolator(new DecelerateInterpolator());
        valAnimBlip.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDrawRadius = (float) animation.getAnimatedValue();
                RecordingBlipView.this.invalidate();

            }
        });
        valAnimBlip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "ANIMATING BLIP START ");
                mIsBlipDrawing = true;

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the blip finishes, control returns to the hover state; updateHoverAnim sets
                // mIsHoverDrawing and restarts the pulse.
                mIsBlipDrawing = false;
                updateHoverAnim();
            }
        });

        valAnimBlip.setDuration(HALO_ANIM_DURATION);
        valAnimBlip.setRepeatCount(1);
        valAnimBlip.setRepeatMode(ValueAnimator.REVERSE);
        valAnimBlip.start();

    }

    private void updateHoverAnim() {
        // The guard keeps a second call from stacking another endless animator on top of the one
        // already running.
        if (!mIsHoverDrawing) {
            mIsHoverDrawing = true;
            valAnimHover = ValueAnimator.ofFloat(mMinRadiusHover, mMaxRadiusHover);
            valAnimHover.setInterpolator(new DecelerateInterpolator());

            valAnimHover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mDrawHoverRadius = (float) animation.getAnimatedValue();
                    Log.d(TAG, "DRAWING HOVER " + mDrawHoverRadius);
                    RecordingBlipView.this.invalidate();
                }
            });
            valAnimHover.setDuration(PULSATING_ANIM_DURATION);
            // Runs until cancelled, which happens in stopHoverTimer.
            valAnimHover.setRepeatCount(ValueAnimator.INFINITE);
            valAnimHover.setRepeatMode(ValueAnimator.REVERSE);
            valAnimHover.start();
        }
    }

    /**
     * to hide the animating background bubble
     */
    public void stopHoverTimer(final float _aWeightInDB) {
        // The bubble shrinks from wherever the pulse currently is, so there is no jump. The
        // endless pulse is cancelled first, or it would keep setting the hover radius.
        if (valAnimHover != null) {
            valAnimHover.cancel();
        }
        valAnimHover = ValueAnimator.ofFloat(mDrawHoverRadius, mMinRadiusHover);
        valAnimHover.setInterpolator(new DecelerateInterpolator());

        // The shrink lasts 250 ms, and the blip starts only once it ends.
        valAnimHover.setDuration(250);
        valAnimHover.start();
        valAnimHover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDrawHoverRadius = (float) animation.getAnimatedValue();
                RecordingBlipView.this.invalidate();
            }
        });
        valAnimHover.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "ANIMATING HOVER HIDE START ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The reset makes updateBlipAnim grow the blip from mMaxRadiusHover, not from the
                // target of an earlier blip.
                initAnimVal = 0;
                updateBlipAnim(_aWeightInDB);
            }
        });

        valAnimHover.start();
    }

}
