package com.selmedor.autopush;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void homeLoadsTheHomePage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("https://m.carsite.example/", Shadows.shadowOf(home.webView).getLastLoadedUrl());
    }
}
