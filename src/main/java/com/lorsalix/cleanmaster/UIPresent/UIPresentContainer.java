/*
 * Holds a target view and its effects, and forwards each draw and touch event to every effect in
 * the order they were added. Both forwarders return false without calling any effect when the view
 * is null, and they ignore the effects' own return values.
 */
package com.lorsalix.cleanmaster.UIPresent;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

public class UIPresentContainer {

    private View mTargetV;

    private ArrayList<UIPresentBase> mPresents = new ArrayList<>();
    private ArrayList<Animation> mAnimations = new ArrayList<>();

    public UIPresentContainer(View targetV) {
        this.mTargetV = targetV;
    }

    public void addPresent(UIPresentBase present) {
        this.mPresents.add(present);
        // Registering the container on the effect gives it the target view and fires its
        // initialized callback.
        present.setCtn(this);
    }

    public View getTargetView() {
        return mTargetV;
    }

    public boolean callOnDraw(Canvas canvas) {
        if(mTargetV == null) return false;

        for (UIPresentBase present : mPresents) {
            present.draw(canvas);
        }

        return true;
    }

    public boolean callOnTouch(MotionEvent event) {
        if(mTargetV == null) return false;

        for (UIPresentBase present : mPresents) {
            present.onTouch(event);
        }
        return true;
    }
}
