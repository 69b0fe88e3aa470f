/*
 * Walks the start flow to the tours screen: the loading screen, then languages, picking the first
 * language, then tours, each built from the intent the previous one started. StartFixture's server
 * provides the content, and StartFixture.run gives downloads time to end. The tests check the
 * download-then-start cycle of the one sample tour and that tour pages come back after the screen
 * is stopped and restarted.
 */
package com.aldenor.orpheodroidui.tours;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.LoadingActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.StartFixture;
import com.aldenor.orpheodroidui.menu.MenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToursActivityTest {

    /**
     * Created in openTours, stopped in tearDown; every test must call openTours first, or tearDown
     * fails on null.
     */
    private StartFixture fixture;

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    private ActivityController<ToursActivity> openTours() throws Exception {
        fixture = new StartFixture();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        ListView languages = (ListView) Robolectric.buildActivity(com.aldenor.orpheodroidui.languages.LanguagesActivity.class,
                StartFixture.nextStarted()).setup().get().findViewById(R.id.languages_list);
        languages.performItemClick(languages.getChildAt(0), 0, 0);
        ActivityController<ToursActivity> controller = Robolectric.buildActivity(ToursActivity.class, StartFixture.nextStarted()).setup();
        // Lets the tour list load before any page is read.
        StartFixture.run(1000);
        return controller;
    }

    @Test
    public void toursOfTheLanguageDownloadThenPlay() throws Exception {
        ToursActivity tours = openTours().get();

        ViewPager pager = (ViewPager) tours.findViewById(R.id.tours_pager_vertical);
        assertEquals(1, pager.getAdapter().getCount());
        View page = ((ToursPagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals("Sample tour", ((TextView) page.findViewById(R.id.tour_item_title)).getText().toString());
        TextView state = (TextView) page.findViewById(R.id.tour_item_state);
        // An undownloaded tour shows Update; its action downloads it, after which the state reads
        // Start.
        assertEquals("Update", state.getText().toString());
        page.findViewById(R.id.tour_item_action).performClick();
        StartFixture.run(3000);
        assertEquals("Start", state.getText().toString());
        // The second click starts MenuActivity with the tour id as the "tour" extra.
        page.findViewById(R.id.tour_item_action).performClick();
        Intent menu = StartFixture.nextStarted();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("tour_en", menu.getStringExtra("tour"));
    }

    @Test
    public void tourPagesShowAgainWhenTheScreenComesBack() throws Exception {
        ActivityController<ToursActivity> controller = openTours();
        // Saving instance state while stopped and then restarting must reattach the existing page
        // view to the pager with its state unchanged.
        controller.pause().stop().saveInstanceState(new Bundle());
        StartFixture.run(500);
        controller.restart().start().resume();
        StartFixture.run(1000);
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.tours_pager_vertical);
        View page = ((ToursPagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals(pager, page.getParent());
        assertEquals("Update", ((TextView) page.findViewById(R.id.tour_item_state)).getText().toString());
    }
}
