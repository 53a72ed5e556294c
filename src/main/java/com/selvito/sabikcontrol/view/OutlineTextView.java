package com.selvito.sabikcontrol.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {

    /**
     * Fully transparent by default, so no outline shows until a colour is set.
     */
    protected int outlineColor = 0x00000000;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Text is drawn twice, first as a stroked outline and then filled in the main colour on top.
     * Reversing the order would hide the fill.
     */
    @Override
    public void onDraw(Canvas c) {
        //Get and save the states of text color
        ColorStateList states = getTextColors();

        //Get the paint to adjust
        TextPaint paint = getPaint();

        //Set text color to outline color
        setTextColor(outlineColor);

        //Adjust paint to draw the outline stroke
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);

        //Draw outline
        super.onDraw(c);

        //Set the text color back to the saved states
        setTextColor(states);

        //Draw main text
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        super.onDraw(c);
    }

    /**
     * This does not invalidate the view, so the colour takes effect on the next draw.
     */
    public void setOutlineColor(int color) {
        outlineColor = color;
    }

}
