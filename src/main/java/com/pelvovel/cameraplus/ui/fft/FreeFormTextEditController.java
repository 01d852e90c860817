/*
 * Commits what is typed in a text field to the selected text entity when the keyboard's Done
 * action or a separate done button fires. Both paths hide the soft keyboard and then run the same
 * update. The entity to edit is supplied later through setTextEntity, and until then commits do
 * nothing.
 */
package com.pelvovel.cameraplus.ui.fft;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvovel.cameraplus.sdk.common.Listener;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.TextEntity;

public class FreeFormTextEditController {
    
    private Context context;
    private EditText editText;
    private Listener<String> listener;
    private TextEntity textEntity;

    public FreeFormTextEditController(EditText editText, Button doneButton,
                                      Context context, Listener<String> listener)
    {
        // The application context is kept only to look up the input method service.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.editText = editText;

        this.editText.setOnEditorActionListener(
                (view, actionId, event) -> onEditorAction(editText, view, actionId, event));
        doneButton.setOnClickListener(view -> onButtonClick(editText, view));
    }

    private void hideKeyboard(Context context, EditText editText) {
        InputMethodManager manager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private boolean onEditorAction(EditText editText, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(context, editText);
            updateText();
            // Returning true consumes the Done action; any other action returns false so the
            // editor's default handling still runs.
            return true;
        }
        return false;
    }

    private void onButtonClick(EditText editText, View view) {
        hideKeyboard(context, editText);
        updateText();
    }
    
    private void updateText() {
        if (textEntity == null) {
            return;
        }
        // An empty field leaves the layer unchanged, and the listener gets null instead of a
        // string.
        if (editText.getText().length() == 0) {
            if (this.listener == null) {
                return;
            }
            this.listener.onUpdate(null);
            return;
        }
        // The layer text is set before updateEntity so that the refresh uses the new string, and
        // the same string is then passed to the listener.
        textEntity.getLayer().setText(editText.getText().toString());
        textEntity.updateEntity();
        this.listener.onUpdate(editText.getText().toString());
    }
        
        public void setTextEntity(MotionEntity motionEntity) {
        if (motionEntity == null) {
            this.textEntity = null;
            return;
        }
            // A non-text entity is ignored and the previously held text entity stays in place,
            // whereas null clears it.
            if (!(motionEntity instanceof TextEntity)) {
            return;
        }
        this.textEntity = (TextEntity) motionEntity;
    }
}
