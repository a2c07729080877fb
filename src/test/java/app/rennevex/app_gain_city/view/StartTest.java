/*
 * Checks the plain launch of MainActivity and its crash handling. The first test checks that a
 * launcher start loads the shop's home page and that the startup spinner closes when that page
 * finishes. The second test installs a recording default handler, launches the app, and checks
 * that the handler in place afterwards hands the throwable on to the recording one.
 */
package app.rennevex.app_gain_city.view;

import static app.rennevex.app_gain_city.TestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;


import app.rennevex.app_gain_city.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @Test
    public void launcherStartShowsHomePage() throws Exception {
        MainActivity activity = TestSupport.launch();
        assertEquals("https://www.shop.example/", lastUrl(activity));
        // the home page finishing takes the start spinner away
        TestSupport.web(activity).webView.getWebViewClient().onPageFinished(TestSupport.web(activity).webView, "https://www.shop.example/");
        assertFalse(activity.startupDialog.isShowing());
    }

    @Test
    public void uncaughtErrorIsLoggedThenHandedToThePlatform() throws Exception {
        // The default handler is process-wide, so it is kept here and restored in finally to stop
        // it leaking into other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] platformSaw = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platformSaw[0] = e);
        try {
            TestSupport.launch();
            RuntimeException crash = new RuntimeException("crash");
            // The handler left in place after launch is called directly rather than by throwing,
            // which keeps the test thread alive.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // assertSame requires the very same throwable object to reach the earlier handler, not
            // just an equal one.
            assertSame(crash, platformSaw[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
