/*
 * Collapses and expands a row of child buttons from one toggle button, starting expanded. Each tap
 * rotates the toggle by 180 degrees and plays a close or open animation on every child, each child
 * starting 25 ms after the previous one, and turns each child's clickability off or on to match.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.pelvovel.goldcamera.root.R;

import java.util.List;

public class ToggleController {
    private Context context;

    private ImageButton toggleButton;
    private List<ImageButton> childButtons;
    private boolean expanded;

    public ToggleController(ImageButton toggleButton, List<ImageButton> childButtons, Context context) {
        this.toggleButton = toggleButton;
        this.childButtons = childButtons;
        this.context = context.getApplicationContext();

        // Starts true, so the children are expected to be shown when the controller is created.
        this.expanded = true;
        this.toggleButton.setOnClickListener(this::onToggleClick);
    }

    private void onToggleClick(View v) {
        toggle();
    }

    private void toggle() {
        if (expanded) {
            expanded = false;
            toggleButton.animate().rotationBy(180).setDuration(300).start();
            for (int i = 0; i < childButtons.size(); i++) {
                Animation disappearingAnim = AnimationUtils.loadAnimation(context, R.anim.fab_close);
                // Closing starts from the first child: child i waits i * 25 ms, so the third child
                // starts at 50 ms.
                disappearingAnim.setStartOffset(i * 25);
                childButtons.get(i).startAnimation(disappearingAnim);
                // A view Animation changes only how the child is drawn, not where it takes
                // touches, so clickability is switched off explicitly.
                childButtons.get(i).setClickable(false);
            }
        } else {
            expanded = true;
            toggleButton.animate().rotationBy(-180).setDuration(300).start();
            for (int i = 0; i < childButtons.size(); i++) {
                Animation followAnim = AnimationUtils.loadAnimation(context, R.anim.fab_open);
                // Opening runs in reverse: with four children the last starts at 0 ms and the
                // first at 75 ms.
                followAnim.setStartOffset((childButtons.size() - i - 1) * 25);
                childButtons.get(i).startAnimation(followAnim);
                childButtons.get(i).setClickable(true);
            }

        }
    }

}
