/*
 * Groups the views of one list row with the row's position: a progress bar and three text views
 * for speed, size and time, all stored as passed and left public.
 */
package it.gardatro.classes;

import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressCell {
    public int                      mPos;
    public ProgressBar              mProgress;
    public TextView                 mTextSpeed;
    public TextView                 mTextSize;
    public TextView                 mTextTime;

    public ProgressCell(int pos, ProgressBar progress, TextView speed, TextView size, TextView time)
    {
        mPos = pos;
        mProgress = progress;
        mTextSpeed = speed;
        mTextSize = size;
        mTextTime = time;
    }

}
