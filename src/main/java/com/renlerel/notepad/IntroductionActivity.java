package com.renlerel.notepad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroductionActivity extends AppIntro
{
    private SharedPreferences prefs;
    @Override
    public void init(Bundle savedInstanceState)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The flag defaults to true, so a fresh install shows the slides. Once onDonePressed() stores
        // false, every later start skips straight to NotePadActivity.
        boolean isFirstStart = prefs.getBoolean("intro",true);
        if(isFirstStart == false)
        {
            startActivity(new Intent(IntroductionActivity.this,NotePadActivity.class));
            // finish removes this screen so Back does not return to it.
            finish();
        }
        else {
            // The intro has no skip; Done on the last slide ends it.
            showSkipButton(false);
            addSlide(AppIntroFragment.newInstance(getString(R.string.app_name), getString(R.string.create_notes), R.drawable.slide1, getResources().getColor(R.color.color1)));

            addSlide(AppIntroFragment.newInstance(getString(R.string.vault_password_screen), getString(R.string.double_security_with_vault_password), R.drawable.slide2, getResources().getColor(R.color.color2)));

            addSlide(AppIntroFragment.newInstance(getString(R.string.easy_access), getString(R.string.explore_all_your), R.drawable.slide3, getResources().getColor(R.color.color3)));

            addSlide(AppIntroFragment.newInstance(getString(R.string.app_lock), getString(R.string.secure_your_private_apps), R.drawable.slide4, getResources().getColor(R.color.color4)));
        }
    }

    @Override
    public void onSkipPressed()
    {
        // Never called: the skip button is hidden.
    }

    @Override
    public void onDonePressed()
    {
        prefs.edit().putBoolean("intro",false).commit();
        startActivity(new Intent(IntroductionActivity.this,NotePadActivity.class));
        finish();
    }
}
