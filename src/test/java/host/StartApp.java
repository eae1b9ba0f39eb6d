package host;

import com.torleno.druginteractionsnative.activity.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher on a clean state, with the content service stand-in on this
 * machine, and acts as the user where a screen waits: -Dagree=yes|no answers the licence
 * agreement, -Dpassword=... is typed on the customer password screen. Prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.verbose = true;
		AppHost.setUp();
		try {
			AppHost.open(null);
			AppHost.actAsUser(!"no".equals(System.getProperty("agree")), System.getProperty("password", "active-pass"), SearchActivity.class);
			AppHost.step();
			AppHost.log(AppHost.top() == null ? "the app has ended" : "shows " + AppHost.describe(AppHost.top().activity()));
		} finally {
			AppHost.tearDown();
		}
	}
}
