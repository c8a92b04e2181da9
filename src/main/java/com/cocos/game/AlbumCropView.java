/*
 * Shows a bitmap scaled to fit and centred in the view, dims everything outside a fixed-aspect
 * crop frame, and lets the user move the frame with one finger and resize it with a two-finger
 * pinch. The image itself never moves: mDrawMatrix maps bitmap pixels to view pixels, and
 * mImgBounds is the bitmap's rectangle on screen, which drags and pinches are kept inside.
 * getCroppedBitmap runs the frame back through the inverse matrix to cut out the matching pixels.
 * onSizeChanged rebuilds the matrix and the frame, and setCropAspect rebuilds the frame, so both
 * rely on the bitmap being set first.
 */
package com.cocos.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AlbumCropView extends View {
    private Bitmap mBitmap;
    /**
     * Maps bitmap coordinates to view coordinates; only resetMatrix changes it, so the image keeps
     * its fit-centre position while the frame moves.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mBitmapRect = new RectF();
    private final RectF mViewRect = new RectF();

    /**
     * Crop frame in view coordinates; its height is kept at its width divided by mCropAspect.
     */
    private final RectF mCropRect = new RectF();
    /**
     * Width over height of the crop frame; it stays 1.0 until setCropAspect is called.
     */
    private float mCropAspect = 1.0f;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    /**
     * MODE_DRAG after the first finger lands, MODE_ZOOM once a second finger lands.
     */
    private int mMode = MODE_NONE;

    private final PointF mLastP = new PointF();
    private float mLastDist;
    /**
     * The bitmap's rectangle after mDrawMatrix, meaning where the image sits on screen; it is
     * recomputed before each clamp.
     */
    private final RectF mImgBounds = new RectF();

    public AlbumCropView(Context context) {
        super(context);
        initPaints();
    }

    public AlbumCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public AlbumCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(dp2px(2));

        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStrokeWidth(dp2px(4));

        // Semi-transparent black laid over the image outside the frame.
        mDimPaint.setColor(Color.parseColor("#CC000000"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewRect.set(0, 0, w, h);
        // Order matters here: the matrix must be rebuilt for the new size before the frame is
        // computed from the image's on-screen bounds.
        resetMatrix();
        initCropRect();
        calcImageBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }

        canvas.save();
        canvas.concat(mDrawMatrix);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.restore();

        drawOverlay(canvas);
    }

    private void drawOverlay(Canvas canvas) {
        float l = mCropRect.left;
        float t = mCropRect.top;
        float r = mCropRect.right;
        float b = mCropRect.bottom;

        // The top and bottom strips span only the frame's width, while the side strips span the
        // full height, so the four never overlap and no area is dimmed twice.
        canvas.drawRect(l, mViewRect.top, r, t, mDimPaint);
        canvas.drawRect(l, b, r, mViewRect.bottom, mDimPaint);
        canvas.drawRect(mViewRect.left, mViewRect.top, l, mViewRect.bottom, mDimPaint);
        canvas.drawRect(r, mViewRect.top, mViewRect.right, mViewRect.bottom, mDimPaint);

        // Edges are drawn with the thin paint, inset by 20dp at each end, and the thicker corner
        // strokes fill those 20dp ends to form L-shaped brackets.
        float len = dp2px(20);
        canvas.drawLine(l + len, t, r - len, t, mLinePaint);
        canvas.drawLine(l + len, b, r - len, b, mLinePaint);
        canvas.drawLine(l, t + len, l, b - len, mLinePaint);
        canvas.drawLine(r, t + len, r, b - len, mLinePaint);

        canvas.drawLine(l, t, l + len, t, mCornerPaint);
        canvas.drawLine(l, t, l, t + len, mCornerPaint);
        canvas.drawLine(r - len, t, r, t, mCornerPaint);
        canvas.drawLine(r, t, r, t + len, mCornerPaint);
        canvas.drawLine(l, b - len, l, b, mCornerPaint);
        canvas.drawLine(l, b, l + len, b, mCornerPaint);
        canvas.drawLine(r - len, b, r, b, mCornerPaint);
        canvas.drawLine(r, b - len, r, b, mCornerPaint);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            mBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            mBitmapRect.setEmpty();
        }
        // requestLayout asks for a new layout pass; onSizeChanged, which rebuilds the matrix and
        // frame, runs only if that pass changes the view's size.
        requestLayout();
    }

    private void resetMatrix() {
        if (mBitmap == null) {
            return;
        }

        // Takes the smaller of the two ratios so the whole bitmap fits; for example, a 1000x1500
        // bitmap in a 1080x1920 view gives min(1.08, 1.28) = 1.08, which draws the image at
        // 1080x1620.
        float scale = Math.min(mViewRect.width() / mBitmapRect.width(),
                mViewRect.height() / mBitmapRect.height());

        // The leftover space is split evenly: for that example dx = 0 and dy = (1920 - 1620) / 2 =
        // 150.
        float dx = (mViewRect.width() - mBitmapRect.width() * scale) / 2;
        float dy = (mViewRect.height() - mBitmapRect.height() * scale) / 2;

        mDrawMatrix.reset();
        // Scale is applied before the translate, so dx and dy are in view pixels.
        mDrawMatrix.postScale(scale, scale);
        mDrawMatrix.postTranslate(dx, dy);
    }

    private void calcImageBounds() {
        mImgBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mDrawMatrix.mapRect(mImgBounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // One finger moves the crop frame, not the image; the frame follows the finger's
                // change in position since the last event.
                mLastP.set(event.getX(), event.getY());
                mMode = MODE_DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    mMode = MODE_ZOOM;
                    // Starting distance for the pinch; later moves scale the frame by the ratio of
                    // the new distance to the last one.
                    mLastDist = spacing(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    float dx = event.getX() - mLastP.x;
                    float dy = event.getY() - mLastP.y;
                    mCropRect.offset(dx, dy);
                    fixCropRectBounds();
                    mLastP.set(event.getX(), event.getY());
                    invalidate();
                } else if (mMode == MODE_ZOOM && event.getPointerCount() >= 2) {
                    float dist = spacing(event);
                    // Moves with the fingers 10 pixels apart or less are skipped, and mLastDist
                    // keeps its old value.
                    if (dist > 10) {
                        // For example, fingers going from 250 to 300 pixels apart give 1.2,
                        // widening a 600-pixel frame to 720; a rejected scale still updates
                        // mLastDist, so the next ratio starts from here.
                        float scale = dist / mLastDist;
                        scaleCropRect(scale);
                        mLastDist = dist;
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // After any finger lifts, the mode drops to none, so a finger left on screen after
                // a pinch does not drag until a new touch begins.
                mMode = MODE_NONE;
                fixCropRectBounds();
                invalidate();
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private void initCropRect() {
        calcImageBounds();

        // Starts at 80% of the view width, no wider than the image, then derives the height from
        // the aspect; for example, with 1080x1620 image bounds starting at top 150 in a 1080x1920
        // view and aspect 0.5625, cw = 864 and ch = 1536.
        float cw = Math.min(mViewRect.width() * 0.8f, mImgBounds.width());
        float ch = cw / mCropAspect;

        // When the derived height exceeds the image, the height is capped and the width recomputed
        // from it, keeping the aspect.
        if (ch > mImgBounds.height()) {
            ch = mImgBounds.height();
            cw = ch * mCropAspect;
        }

        // Centres the frame in the view; for the example l = 108 and t = 192, and raising them to
        // the image's left and top edges leaves both unchanged.
        float l = (mViewRect.width() - cw) / 2;
        float t = (mViewRect.height() - ch) / 2;

        l = Math.max(mImgBounds.left, l);
        t = Math.max(mImgBounds.top, t);

        mCropRect.set(l, t, l + cw, t + ch);
    }

    private void fixCropRectBounds() {
        calcImageBounds();
        float w = mCropRect.width();
        float h = mCropRect.height();

        // Keeps the frame's size and only slides it, so the left edge stays between the image's
        // left and its right minus the frame width; with an image spanning 0 to 1080 and a frame
        // 864 wide, a left of 300 clamps to 216.
        float l = Math.max(mImgBounds.left, Math.min(mCropRect.left, mImgBounds.right - w));
        float t = Math.max(mImgBounds.top, Math.min(mCropRect.top, mImgBounds.bottom - h));

        mCropRect.set(l, t, l + w, t + h);
    }

    private void scaleCropRect(float scale) {
        calcImageBounds();
        float cx = mCropRect.centerX();
        float cy = mCropRect.centerY();
        // The height is recomputed from the scaled width so the aspect never drifts.
        float w = mCropRect.width() * scale;
        float h = w / mCropAspect;

        float minW = dp2px(48);
        float minH = minW / mCropAspect;
        // Scales that would make the frame narrower than 48dp or larger than the image are dropped
        // rather than clamped, which leaves the frame unchanged.
        if (w < minW || h < minH || w > mImgBounds.width() || h > mImgBounds.height()) {
            return;
        }

        float l = cx - w/2;
        float t = cy - h/2;
        float r = cx + w/2;
        float b = cy + h/2;

        // Scaling is around the centre, and a result that would cross an image edge is also
        // dropped, so near an edge the frame may stop growing until it is moved inward.
        if (l < mImgBounds.left || t < mImgBounds.top ||
                r > mImgBounds.right || b > mImgBounds.bottom) {
            return;
        }

        mCropRect.set(l, t, r, b);
    }

    public void setCropAspect(float aspect) {
        mCropAspect = aspect;
        // The frame is rebuilt from scratch, discarding any moves or pinches the user has made.
        initCropRect();
        invalidate();
    }

    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }

        Matrix inv = new Matrix();
        // The inverse matrix takes the frame's view corners back to bitmap pixels.
        mDrawMatrix.invert(inv);
        float[] p = {
                mCropRect.left, mCropRect.top,
                mCropRect.right, mCropRect.bottom
        };
        inv.mapPoints(p);

        // Casting truncates, and the clamps keep the region inside the bitmap; with the earlier
        // example, frame 108,192,972,1728 maps to about 100, 38.9, 900, 1461.1, giving left 100,
        // top 38 and an 800x1423 crop.
        int l = Math.max(0, (int)p[0]);
        int t = Math.max(0, (int)p[1]);
        int r = Math.min(mBitmap.getWidth(), (int)p[2]);
        int b = Math.min(mBitmap.getHeight(), (int)p[3]);

        // A frame with no pixel area after truncation returns null, which the dialog treats as a
        // failed crop.
        if (r <= l || b <= t) {
            return null;
        }
        // The region is in mBitmap's own sampled pixel scale, not in the original file's scale.
        return Bitmap.createBitmap(mBitmap, l, t, r-l, b-t);
    }

    private float spacing(MotionEvent e) {
        // Uses only the first two pointers; any further fingers are ignored.
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float)Math.sqrt(x*x + y*y);
    }

    private int dp2px(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 2dp at density 2.75 is 5.5 + 0.5, which gives 6.
        return (int)(dp * density + 0.5f);
    }
}
