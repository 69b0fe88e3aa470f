/*
 * Inflates a layout holding a Lottie view, loads an animation from a JSON string in the launching
 * intent, and plays it once. When the animation ends, or when the JSON cannot be parsed, control
 * goes to startNextActivity. That method opens the languages screen with new-task and clear-top
 * flags and finishes this activity.
 */
package com.aldenor.orpheodroidui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the theme's loading animation (extra LOTTIE_JSON, the animation's JSON) once, then opens
 * LanguagesActivity as LoadingActivity would.
 */
public class LottieActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lottie);

        LottieAnimationView lottieView = (LottieAnimationView) findViewById(R.id.lottie_view);
        // The listener is attached before playback starts, so it is in place when the animation
        // ends.
        lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                startNextActivity();
            }
        });
        try {
            lottieView.setAnimation(new JSONObject(getIntent().getStringExtra("LOTTIE_JSON")));
            lottieView.playAnimation();
        } catch (JSONException e) {
            e.printStackTrace();
            // Bad JSON skips straight to the next screen instead of leaving an empty one.
            startNextActivity();
        }
    }

    private void startNextActivity() {
        Intent intent = new Intent(LottieActivity.this, LanguagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes this screen, so Back from the languages screen does not return to the
        // animation.
        finish();
    }
}
