/*
 * Robolectric tests that start the audio player activity and check the consent flow the start
 * runs: the form's two buttons, the under-age and load-failure paths that show no form, and the
 * application's MultiDex install and whole-app foreground reports.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Phone phone = new Phone();
    private final AndromoApplication app = (AndromoApplication) phone.app;

    @After
    public void reset() {
        // Static flags survive between tests in one JVM, so each one is put back to its default
        // after every test.
        ConsentInformation.getInstance(app).setTagForUnderAgeOfConsent(false);
        ConsentForm.loadFails = false;
        ConsentManager.personalized = null;
        AndromoApplication.foregroundListener = null;
    }

    private ActivityController<Audioplayer_1618234965_a974cb1382> start() {
        ActivityController<Audioplayer_1618234965_a974cb1382> screen =
                Robolectric.buildActivity(Audioplayer_1618234965_a974cb1382.class).setup();
        // Settles the phone after setup so the work the start queues has run before any assert
        // looks at the form or the flags.
        phone.settle();
        return screen;
    }

    /** Starts the app and picks a button of the consent form it shows. */
    private void choose(int button) {
        // A null ConsentManager.personalized is the state in which the start shows the form, as
        // the assert below checks.
        ConsentManager.personalized = null;
        start();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // button1 gives personalized ads and button2 non-personalized, as the tests below assert;
        // either click closes the form.
        form.findViewById(button).performClick();
        assertFalse(form.isShowing());
    }

    @Test
    public void choosingPersonalizedIsApplied() {
        choose(android.R.id.button1);
        assertTrue(app.personalizedAds);
        assertEquals(Boolean.TRUE, ConsentManager.personalized);
    }

    @Test
    public void choosingNonPersonalizedIsApplied() {
        choose(android.R.id.button2);
        assertFalse(app.personalizedAds);
        assertEquals(Boolean.FALSE, ConsentManager.personalized);
    }

    @Test
    public void underAgeShowsNoForm() {
        // An under-age tag means no form at all and non-personalized ads.
        ConsentInformation.getInstance(app).setTagForUnderAgeOfConsent(true);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(app.personalizedAds);
    }

    @Test
    public void formThatFailedToLoadIsNotShown() {
        ConsentForm.loadFails = true;
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(app.personalizedAds);
    }

    @Test
    public void startInstallsMultiDexAndReportsForegroundOnlyForTheWholeApp() {
        // The MultiDex log exists before any activity starts, so the install happens when the
        // application is created.
        assertTrue(ShadowLog.getLogsForTag("MultiDex").stream()
                .anyMatch(log -> log.msg.equals("Installing application")));
        List<Boolean> heard = new ArrayList<>();
        AndromoApplication.foregroundListener = heard::add;
        ActivityController<?> first = start();
        assertEquals(Arrays.asList(true), heard);
        // A second activity started before the first stops keeps the app in the foreground, so
        // stopping the first reports nothing; false comes only when the last one stops.
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertEquals(Arrays.asList(true), heard);
        next.pause().stop();
        assertEquals(Arrays.asList(true, false), heard);
    }
}
