package net.eltevik.client.guiComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;

/**
 * SeekBar with its own touch handling. Horizontal drag is scaled by how far the finger has moved
 * vertically, and progress is counted in ten-thousandths of the bar width.
 */
public class TimeSeekBar extends SeekBar implements View.OnTouchListener {
    
    private static final float MINIMAL_COEFFICIENT = 0.7f;
    /**
     * Starts at 1, so the elapsed time stays 0 until a real total is set.
     */
    private long mTimeTotal = 1;
    private long mTimeElapsed;
    private int mWidth;
    private float mPointXDown = 0;
    private float mPointYDown = 0;
    private float mHorizontalCoefficient = 1;
    
    private ViewParent mParent;
    
    private OnSeekbarChangeListener onChangeListener;
    private OnSeekbarCommitListener onCommitListener;
    
    public interface OnSeekbarChangeListener {
        void changed(int progress);
    }
    
    public interface OnSeekbarCommitListener {
        void commit(int progress);
    }
    
    public TimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not yet attached here, so the parent is null; attemptClaimDrag reads it again.
        mParent = getParent();
        setOnTouchListener(this);
    }
    
    public TimeSeekBar(Context context) {
        super(context);
        mParent = getParent();
        setOnTouchListener(this);
    }
    

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true, so SeekBar's own dragging never runs and progress is set only by
        // trackTouchEvent.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
           onStartTrackingTouch(v, event);
            trackTouchEvent(v, event);
            break;
        case MotionEvent.ACTION_MOVE:
            trackTouchEvent(v, event);
            // Stops parent views from intercepting the rest of the drag.
            attemptClaimDrag();
            if(onChangeListener != null){
                // Listeners get progress / 100; for example, progress 4321 gives 43.
                onChangeListener.changed(this.getProgress() / 100);
            }
            break;
        case MotionEvent.ACTION_UP:
            if(onCommitListener != null){
                onCommitListener.commit(this.getProgress() / 100);
            }
            break;
        }
        return true;
    }
    
    private void attemptClaimDrag() {
        mParent = getParent();
        if (mParent != null) {
            mParent.requestDisallowInterceptTouchEvent(true);
        }
    }
    
    private void onStartTrackingTouch(View v, MotionEvent ev){
        mPointXDown = ev.getX();
        mPointYDown = ev.getRawY();
        mWidth = v.getWidth();
    }
    
    private void trackTouchEvent(View v, MotionEvent ev) {
        float pointY = ev.getRawY();
        float pointXActual = ev.getX();
        float pointXDelta = (pointXActual - mPointXDown);
        // The coefficient works out to rawY / downY. For a press at y 400 with the finger now at y
        // 600 it is 1.5, so a 100 px move counts as 150 px. Moving up shrinks it, but not below
        // MINIMAL_COEFFICIENT.
        float sectionsY = mPointYDown / 10;
        
        //The horizontal movement is scaled by the ratio of the current to the initial vertical position
        //M_horizontal = M_coeficient * M_distance
        mHorizontalCoefficient = (Math.abs(pointY) / sectionsY) / 10;
        
        if(mHorizontalCoefficient < MINIMAL_COEFFICIENT)
            mHorizontalCoefficient = MINIMAL_COEFFICIENT;

        // Along the X coordinate can start by zero to the bar's width
        float pointX = mPointXDown + (mHorizontalCoefficient * pointXDelta);

        // We calculate the relative position in the bar of the point X
        // We go up to 10 thousand to obtain more precision in the final results
        float progressPositionExact = (10000f * pointX) / mWidth;
        int progressPosition = (int) progressPositionExact;
        
        if(progressPosition < 0){
            progressPosition = 0;
        }
        else if(progressPosition > this.getMax()){
            progressPosition = this.getMax();
        }

        this.setProgress(progressPosition);


        // Computed in long arithmetic; for example, total 3600 at progress 2500 gives 900.
        mTimeElapsed = (mTimeTotal * progressPosition) / 10000;
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener changeListener) {
        this.onChangeListener = changeListener;
    }
    
    public void setOnSeekbarCommitListener(OnSeekbarCommitListener commitListener) {
        this.onCommitListener = commitListener;        
    }

    public long getTimeTotal() {
        return mTimeTotal;
    }

    public void setTimeTotal(long timeTotal) {
        this.mTimeTotal = timeTotal;
    }

    /**
     * Returns mTimeElapsed, the same field that setTimeLeft and incrementTimeLeft write.
     */
    public long getTimeLeft() {
        return mTimeElapsed;
    }

    public void setTimeLeft(long timeLeft) {
        this.mTimeElapsed = timeLeft;
    }
    
    /**
     * Adds one, but never goes past mTimeTotal. A value already above the total is pulled back to
     * it.
     */
    public void incrementTimeLeft() {
        if(mTimeElapsed < mTimeTotal){
            mTimeElapsed++;
        }
        else{
            mTimeElapsed = mTimeTotal;
        }
    }
}
