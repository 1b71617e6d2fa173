/*
 * Draws the measuring indicator: a glowing yellow-to-orange disc at the centre showing "N%", a
 * gradient column rising from it between two border lines, and twenty Ball bubbles that climb the
 * column and fade. onMeasure keeps the view square, at two thirds of a reference width unless the
 * parent fixes it. onSizeChanged derives every size from the width, then rebuilds the balls,
 * paints and frame listener. An infinitely repeating ValueAnimator moves each ball one fixed step
 * per frame and invalidates.
 */
package com.lanrinex.zhimai.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.common.util.AppSizeCalUtil;

import java.util.ArrayList;
import java.util.List;

public class Pulse3View extends View {

    /**
     * 底部小圆 半径
     */
    private float bottomCircleSmallRadius;
    /**
     * 底部大圆 半径
     */
    private float bottomCircleBigRadius;
    /**
     * 圆心 x坐标
     */
    private int centerX;
    /**
     * 圆心 y坐标
     */
    private int centerY;
    /**
     * 进度条尺寸 大小
     */
    private float progressWidth;

    private float progressMargin;

    private int progress = 0;//显示文字的内容
    private Paint circleSmallPaint;


    private Paint textPaint;
    private int baseline;//基线

    private ValueAnimator mAnimator;

    /**
     * Fixed time step per frame (15 ms) used in place of the elapsed time, so the speed follows
     * the frame rate. At 60 fps, a ball with vy 100 rises 1.5 px per frame, or 90 px per second.
     */
    private double secs = 0.015;
    private Paint areaPaint;
    private Paint areaPaintBorder;
    /**
     * Height of the column, centerY minus endRangeY, which is five small radii; it maps a ball's y
     * to its alpha.
     */
    private float range;
    /**
     * Top of the column and of ball travel, five small radii above the centre; set in initBalls.
     */
    private float endRangeY;

    private List<Ball> mBalls;
    private int ballCount = 20;

    public Pulse3View(Context context) {
        this(context, null);
    }

    public Pulse3View(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Created with no update listener; one is attached only in onSizeChanged, so starting
        // before the first layout moves nothing.
        mAnimator = ValueAnimator.ofFloat(0, 1);

        circleSmallPaint = new Paint();
        circleSmallPaint.setAntiAlias(true);
        circleSmallPaint.setStyle(Paint.Style.FILL);
        circleSmallPaint.setColor(ContextCompat.getColor(getContext(), R.color.yellow));

        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        textPaint.setAntiAlias(true);
        areaPaint = new Paint();
        areaPaintBorder = new Paint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size follows the width. For w = 600: centerX 300, progressWidth 15, big radius 48,
        // small radius 36.
        centerX = w / 2;
        centerY = h / 2;
        //进度条尺寸
        progressWidth = w * 0.025f;
        progressMargin = progressWidth * 1.5f;

        //小圆尺寸
        bottomCircleBigRadius = w * 0.08f;
        bottomCircleSmallRadius = w * 0.06f;

        // Must run before range is computed, because initBalls is what sets endRangeY.
        initBubblingEffect();

        range = centerY - endRangeY;
        // 初始化动画
        initAnimate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Two thirds of the width returned by AppSizeCalUtil.getWidth, used as the wanted size on
        // both axes.
        int desiredWidth = (int) (AppSizeCalUtil.getWidth(getContext()) * 1.0f * 2 / 3);
        int desiredHeight = desiredWidth;

        // both dimensions follow the width spec, keeping the view square
        int width = reSize(desiredWidth, widthMeasureSpec);
        int height = reSize(desiredHeight, widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * Resolves one dimension against a spec: AT_MOST gives the smaller of wanted and allowed,
     * UNSPECIFIED gives the wanted size, and EXACTLY gives the spec size. For example, wanted 720
     * under AT_MOST 600 gives 600.
     */
    private int reSize(int desiredSize, int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = desiredSize > specSize ? specSize : desiredSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                result = desiredSize;
        }

        return result;
    }

    /**
     * 初始化动画效果
     */
    private void initAnimate() {
        // Each size change calls this again; one listener moves the balls one step a frame.
        mAnimator.removeAllUpdateListeners();
        // For each ball per frame: it flips direction at the band edges, steps sideways by vx and
        // up by vy, sets its fade from its height, and is reset once it passes its top limit.
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (Ball ball : mBalls){
                    // A ball at or past an edge turns back; between the edges it keeps its last
                    // direction, so a new ball with directRight false drifts left first.
                    if (ball.x <= ball.leftRangeX){
                        ball.directRight = true;
                    }else if (ball.x >= ball.rightRangeX){
                        ball.directRight = false;
                    }

                    // x=x0+vt
                    if (ball.directRight)
                        ball.x += ball.vx * secs;
                    else
                        ball.x -= ball.vx * secs;
                    // y=y0-vt
                    ball.y -= ball.vy * secs;

                    // A ball at centerY gets 255 and one at endRangeY gets 0. With range 180, a
                    // ball 90 px above endRangeY gets alpha 127.
                    ball.paint.setAlpha((int) ((ball.y - endRangeY) * 1.0f / range * 255));

                    // The ball is recycled once its centre passes rangeY, one radius below
                    // endRangeY, so it has nearly faded out by then.
                    if (ball.y < ball.rangeY)
                        ball.reset();
                }

                invalidate();
            }
        });
        // Repeats until stop or end; the listener ignores the animated value, so each repeat just
        // means more frames.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);//无限循环
    }

    /*
     ****************************************
     *
     *            气泡效果
     *
     ****************************************
     */
    private void initBubblingEffect() {
        // initBalls comes first because initDashArea reads the endRangeY it sets.
        initBalls();
        initHalo();
        initValue();
        initDashArea();
    }

    private void initValue() {
        // The text size is 1.5 × progressWidth, which is 0.0375 of the width.
        textPaint.setTextSize(progressWidth * 1.5f);//字体大小
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        //计算文字高度，绘制在中间
        baseline = (int) (centerY - top / 2 - bottom / 2);
    }

    private void initBalls(){
        // For w = 600, the small radius is 36 and endRangeY is 300 − 180 = 120.
        endRangeY = centerY - bottomCircleSmallRadius * 5;
        /**
         * 创建气泡集合
         */
        mBalls = new ArrayList<>();
        // The band starts 0.8 small radii left of centre and is 1.6 small radii wide, the same as
        // the column stroke. Ball needs a range of at least 20, so the view must be about 209 px
        // wide or more (0.096 × w ≥ 20).
        float startX = centerX - bottomCircleSmallRadius * 0.8f;
        for (int i = 0; i < ballCount; i++) {
            Ball ball = new Ball(startX, (int) (bottomCircleSmallRadius * 2 * 0.8f),
                    centerY,endRangeY, getContext());

            mBalls.add(ball);
        }
    }

    private void initDashArea(){
        // The fill runs from yellow_trans1 at the centre to yellow_trans2 at the top of the
        // column, and is as wide as the ball band.
        LinearGradient linearGradient = new LinearGradient(centerX, centerY, centerX, endRangeY,
                ContextCompat.getColor(getContext(), R.color.yellow_trans1), ContextCompat.getColor(getContext(), R.color.yellow_trans2), Shader.TileMode.CLAMP);

        areaPaint.setShader(linearGradient);
        areaPaint.setStrokeWidth(bottomCircleSmallRadius * 2 * 0.8f);

        LinearGradient borderGradient = new LinearGradient(centerX, centerY, centerX, endRangeY,
                ContextCompat.getColor(getContext(), R.color.yellow_trans3), ContextCompat.getColor(getContext(), R.color.yellow_trans4), Shader.TileMode.CLAMP);

        areaPaintBorder.setShader(borderGradient);
        // The border lines are 0.2 small radii wide and sit at ±0.9 small radii, just outside the
        // band edges at ±0.8.
        areaPaintBorder.setStrokeWidth(bottomCircleSmallRadius * 0.2f);
    }

    private void initHalo() {
        //画外圆渐变光晕
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter((bottomCircleBigRadius - bottomCircleSmallRadius) * 1.5f, BlurMaskFilter.Blur.SOLID);
        circleSmallPaint.setMaskFilter(blurMaskFilter);

        // With y growing downward, 225° is the upper-left point of the small circle and 45° the
        // lower-right, so the disc shades diagonally from yellow to orange.
        float centerStartX = circleX(225);
        float centerStartY = circleY(225);
        float centerSweepX = circleX(45);
        float centerSweepY = circleY(45);

        LinearGradient linearGradient = new LinearGradient(centerStartX, centerStartY, centerSweepX, centerSweepY,
                ContextCompat.getColor(getContext(), R.color.yellow), ContextCompat.getColor(getContext(), R.color.orange), Shader.TileMode.CLAMP);
        circleSmallPaint.setShader(linearGradient);
        // BlurMaskFilter is not drawn by hardware acceleration, so the whole view is switched to a
        // software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, circleSmallPaint);
    }


    /*
     ****************************************
     *
     *                画布绘制
     *
     ****************************************
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画运动水滴
        drawBubbling(canvas);
    }

    //画运动水滴
    private void drawBubbling(Canvas canvas) {
        // The column's end y, centerY minus five small radii, is the same as endRangeY.
        canvas.drawLine(centerX, centerY, centerX, centerY - bottomCircleSmallRadius * 5, areaPaint);
        canvas.drawLine(centerX - bottomCircleSmallRadius * 0.9f, centerY, centerX - bottomCircleSmallRadius * 0.9f, endRangeY, areaPaintBorder);
        canvas.drawLine(centerX + bottomCircleSmallRadius * 0.9f, centerY, centerX + bottomCircleSmallRadius * 0.9f, endRangeY, areaPaintBorder);

        // The balls are drawn before the disc, so a new ball starting at centerY stays hidden
        // under the disc until it rises past it.
        for (Ball ball : mBalls){
            canvas.drawCircle(ball.x, ball.y, ball.radius, ball.paint);
        }

        //画开始小圆
        canvas.drawCircle(centerX, centerY, bottomCircleSmallRadius, circleSmallPaint);
        //画文字
        canvas.drawText(progress + "%", centerX, baseline, textPaint);
    }

    /**
     * The value is stored and drawn as given; no range check is made.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void start() {
        if (mAnimator != null)
            mAnimator.start();
    }

    /**
     * cancel leaves each ball where it is, while end applies one final update step.
     */
    public void stop() {
        if (mAnimator != null)
            mAnimator.cancel();
    }

    public void pause() {
        // Pausing is ignored unless the animator has been started, so calling it before start or
        // after cancel does nothing.
        if (mAnimator != null && isStarted())
            mAnimator.pause();
    }

    public void resume() {
        // Resumes only a paused animator; on a stopped one, start is needed instead.
        if (mAnimator != null && mAnimator.isPaused())
            mAnimator.resume();
    }

    private boolean isStarted() {
        return mAnimator.isStarted();
    }

    private int circleX(int degree) {
        // Gives the x of the point on the small disc's rim at the given angle in degrees; circleY
        // gives the matching y, using screen axes.
        return (int) (centerX + bottomCircleSmallRadius * (Math.cos(Math.PI / 180 * degree)));
    }

    private int circleY(int degree) {
        return (int) (centerY + bottomCircleSmallRadius * (Math.sin(Math.PI / 180 * degree)));
    }

    public void end() {
        // On a repeating animator, end jumps to the final value and fires one last update, which
        // moves the balls one more step before stopping.
        if (mAnimator != null)
            mAnimator.end();
    }
}
