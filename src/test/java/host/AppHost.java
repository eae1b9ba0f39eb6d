/*
 * Plays the part of the device for the activity tests: each test starts from deleted app data,
 * cleared static state, a fresh content service and two sibling apps registered with the package
 * manager. open starts the launcher activity, and step then turns every started-activity intent
 * into a built activity on a stack of screens. It closes finishing screens and passes each result
 * back to the screen that asked for it. runUntil and actAsUser call step in a loop under a
 * 30-second timeout, actAsUser also answering the licence, marketing and password screens. All
 * state is static, so setUp must run before, and tearDown after, each test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.activity.MarketingActivity;
import com.torleno.druginteractionsnative.customer.MainActivityCustomer;
import com.torleno.druginteractionsnative.customer.MainActivityCustomer.DrugInteractionsCustomerPasswordActivity;

import com.torleno.druginfonative.customer.DrugInfoCustProvider;
import com.torleno.ivcompatibilitynative.db.IVCompatibilityProvider;

import contentservice.ContentService;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import siblingapps.SiblingAppActivity;

/**
 * The host's part, as Android does it on a device: a clean app state, the content service stand-in
 * on this machine, the two database paths made one file, and the activities the app starts brought
 * up in turn, each result handed back to the activity that asked for it.
 */
public final class AppHost {
	/**
	 * The launcher intent targets this package, and app data is deleted under the matching data
	 * directory.
	 */
	public static final String PACKAGE = "com.torleno.druginteractionsnative.customer";
	public static final File DATA_DIR = new File("/data/data/" + PACKAGE);

	/**
	 * Started fresh in each setUp; tests also use it to publish content.
	 */
	public static ContentService service;
	/** Activities alive, the top last. */
	public static final List<Screen> screens = new ArrayList<>();
	/** Intents for other apps or the browser, which the host does not run. */
	public static final List<Intent> external = new ArrayList<>();
	/**
	 * Set through the host.verbose system property; when true, log prints each screen change.
	 */
	public static boolean verbose = Boolean.getBoolean("host.verbose");

	/**
	 * One started activity with the request code it was started with (-1 without a result) and the
	 * screen that started it, which gets its result and is resumed when it closes.
	 */
	public static final class Screen {
		public final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;
		final Screen caller;

		Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Screen caller) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
			this.caller = caller;
		}

		public Activity activity() {
			return controller.get();
		}
	}

	private AppHost() {}

	/** A first start: no app data, no process state, the content service running. */
	public static void setUp() throws Exception {
		// Leftover screens and intents from a previous test would confuse top() and the external
		// checks.
		screens.clear();
		external.clear();
		deleteTree(DATA_DIR);
		newProcess();
		service = ContentService.start();
		// The app reads the service address from this property, so it must be set before any
		// screen starts.
		System.setProperty("content.service.url", service.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		// The database path the application context gives is replaced by a link to the file under
		// the app data directory, so both paths open one file; an existing file is deleted first
		// because the link cannot overwrite it.
		File linked = app.getDatabasePath("iMDX.sqlite");
		linked.getParentFile().mkdirs();
		Files.deleteIfExists(linked.toPath());
		Files.createSymbolicLink(linked.toPath(), new File(DATA_DIR, "databases/iMDX.sqlite").toPath());
		installSiblingApp("DRUG_INFO_FREE_PACKAGE_NAME", DrugInfoCustProvider.class);
		installSiblingApp("IV_COMPATIBILITY_PACKAGE_NAME", IVCompatibilityProvider.class);
	}

	/** The sibling app stand-in: its provider, and its launcher under the package the app starts. */
	private static void installSiblingApp(String packageConstant, Class<? extends ContentProvider> provider) {
		// Registers the sibling provider under its class name as authority, then a launcher
		// activity under the package the app reads from its constant, so a launch intent for that
		// package resolves.
		Robolectric.setupContentProvider(provider, provider.getName());
		String pkg = (String) getStatic("com.torleno.druginteractionsnative.activity.DrugIntConstants", packageConstant);
		ComponentName launcher = new ComponentName(pkg, SiblingAppActivity.class.getName());
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	/**
	 * The service is stopped and the property cleared even if setUp failed after starting nothing.
	 */
	public static void tearDown() {
		if (service != null) {
			service.stop();
		}
		System.clearProperty("content.service.url");
		newProcess();
	}

	/** What a new process starts without: the app's static state. */
	public static void newProcess() {
		// Any content-check thread is joined, for at most 10 s, before its field is cleared, so it
		// cannot touch the next test's data.
		joinAndClear("com.torleno.druginteractionsnative.activity.MainActivity", "contentCheckThread");
		joinAndClear("com.torleno.commonandroid.activity.BaseActivity", "contentCheckThread");
		setStatic("com.torleno.druginteractionsnative.db.CachedInteractionsDaoImpl", "cachedSummary", null);
		setStatic("com.torleno.commonandroid.util.ContentUpdateManager", "contentInfo", null);
		closeStatic("com.torleno.commonandroid.db.BaseDaoImpl");
		closeStatic("com.torleno.druginteractionsnative.customer.DrugInteractionsProvider");
		closeStatic("com.torleno.druginteractionsnative.db.DrugInteractionsProvider");
	}

	private static void closeStatic(String className) {
		// Clears the static database field and closes the connection it held, if any.
		Object db = setStatic(className, "sqlDb", null);
		if (db != null) {
			((SQLiteDatabase) db).close();
		}
	}

	/**
	 * A missing class or field fails the test at once with the reflection error as cause.
	 */
	private static Object getStatic(String className, String name) {
		try {
			Field field = Class.forName(className).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from its launcher and runs it until the given screen shows. */
	public static <T extends Activity> T launch(Intent extras, Class<T> until) {
		open(extras);
		return runUntil(until);
	}

	/** Starts the app from its launcher, as a tap on its icon (or a sibling app, with extras) does. */
	public static void open(Intent extras) {
		// The intent names the launcher activity explicitly, so start resolves it by class name;
		// -1 and no caller mean no result is expected.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(PACKAGE, MainActivityCustomer.class.getName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		start(intent, -1, null);
	}

	/** Runs the main looper, the app's threads and the screens it starts until {@code screen} is on top. */
	public static <T extends Activity> T runUntil(Class<T> screen) {
		// The 30 seconds are wall time; each pass runs at least one step.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			step();
			Screen top = top();
			// With a null screen the wait ends when no screen is left; otherwise the top must be
			// of the class and not finishing.
			if (screen == null ? top == null : top != null && screen.isInstance(top.activity()) && !top.activity().isFinishing()) {
				return top == null ? null : screen.cast(top.activity());
			}
		}
		throw new AssertionError("timed out waiting for " + screen + ", showing " + (top() == null ? "nothing" : describe(top().activity())));
	}

	/**
	 * Runs the app as a user who answers the licence agreement ({@code agree}) and types
	 * {@code password} on the customer password screen, until {@code screen} shows or the app ends.
	 */
	public static <T extends Activity> T actAsUser(boolean agree, String password, Class<T> screen) {
		Activity typedOn = null;
		long end = System.currentTimeMillis() + 30000;
		// The loop also ends when the app has no screen, and then null is returned.
		while (top() != null && !(screen.isInstance(top().activity()) && !top().activity().isFinishing())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + screen + ", showing " + describe(top().activity()));
			}
			step();
			Activity shown = top() == null ? null : top().activity();
			// The licence screen is found by its agree or disagree button, clicked only while it
			// is shown.
			View button = shown == null ? null : shown.findViewById(agree ? R.id.btn_agree : R.id.btn_disagree);
			if (button != null && button.isShown()) {
				log("user taps " + ((TextView) button).getText());
				button.performClick();
			} else if (shown instanceof MarketingActivity && !screen.isInstance(shown)) {
				log("user taps Enter Application");
				ArrayList<View> enter = new ArrayList<>();
				shown.getWindow().getDecorView().findViewsWithText(enter, "Enter Application", View.FIND_VIEWS_WITH_TEXT);
				enter.get(0).performClick();
			} else if (shown instanceof DrugInteractionsCustomerPasswordActivity && shown != typedOn) {
				typedOn = shown;
				log("user types the password \"" + password + "\" and taps Continue");
				((EditText) shown.findViewById(R.id.editTextPassword)).setText(password);
				shown.findViewById(R.id.continuebutton).performClick();
			}
		}
		return top() == null ? null : screen.cast(top().activity());
	}

	public static Screen top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** One turn: 100 ms of the main looper, then started and finished activities handled. */
	public static void step() {
		// The sleep gives the app's background threads real time, since idling the looper does not
		// run them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		// Handles every queued start; a start for result is the same intent object, whose request
		// code is taken and removed from the queue.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
			int requestCode = -1;
			if (forResult != null && forResult.intent == next) {
				shadowOf(app).getNextStartedActivityForResult();
				requestCode = forResult.requestCode;
			}
			start(next, requestCode, top());
		}
		// Scans from the top down; the bound check keeps indexing inside the list if closing
		// screens shrinks it.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (i < screens.size() && screens.get(i).activity().isFinishing()) {
				finished(screens.get(i));
			}
		}
	}

	/**
	 * Intents that name no class in this test run are recorded as external and not started.
	 */
	private static void start(Intent intent, int requestCode, Screen caller) {
		Class<? extends Activity> cls = activityClass(intent);
		if (cls == null) {
			external.add(intent);
			log("opens outside the app: " + intent);
			return;
		}
		// The loop keeps the last, so the topmost, screen of the target class.
		Screen existing = null;
		for (Screen shown : screens) {
			existing = shown.activity().getClass() == cls ? shown : existing;
		}
		// Clear-task finishes every screen, top first, and the new screen has no caller to return
		// to.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (Screen shown : screens) {
				shown.activity().finish();
			}
			while (!screens.isEmpty()) {
				finished(screens.get(screens.size() - 1));
			}
			caller = null;
		} else if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// The screens above it close; with SINGLE_TOP it stays and gets the intent.
			while (top() != existing) {
				top().activity().finish();
				finished(top());
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				existing.controller.newIntent(intent);
				return;
			}
			// Without single-top the old instance closes too, and the screen now on top becomes
			// the caller.
			existing.activity().finish();
			finished(existing);
			caller = top();
		} else if (caller != null && !caller.activity().isFinishing()) {
			// The caller is paused and stopped only when it stays alive under the new screen.
			caller.controller.pause().stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		Screen screen = new Screen(controller, intent, requestCode, caller);
		// The screen is listed before setup, so anything it starts or finishes during create is
		// handled against it by the next step.
		screens.add(screen);
		controller.setup();
		log("shows " + describe(controller.get()));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		// Intents without an explicit component cannot be built here and count as external.
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The screen is removed before its destroy, so top() no longer returns it.
	 */
	private static void finished(Screen screen) {
		screens.remove(screen);
		Activity activity = screen.activity();
		screen.controller.pause().stop().destroy();
		log("closed " + activity.getClass().getSimpleName());
		Screen caller = screen.caller;
		if (caller != null && screens.contains(caller) && !caller.activity().isFinishing()) {
			// Only a screen started for a result delivers one, with the code and intent it set
			// before finishing.
			if (screen.requestCode >= 0) {
				shadowOf(caller.activity()).callOnActivityResult(screen.requestCode,
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			// The result may have made the caller finish; it is resumed only if still alive and on
			// top.
			if (!caller.activity().isFinishing() && caller == top()) {
				caller.controller.restart().resume();
				log("shows " + describe(caller.activity()));
			}
		}
	}

	/** The screen's class and the texts it shows, with an open dialog's texts after them. */
	public static String describe(Activity activity) {
		// E.g. "SearchActivity: [Aspirin] | dialog: [OK]", used in timeout messages and the log.
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(":");
		texts(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is added only if it is showing and its context unwraps to this
		// activity.
		if (dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity)) {
			sb.append(" | dialog:");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static boolean ownedBy(Context context, Activity activity) {
		// Dialog contexts may wrap the activity several times, so wrappers are peeled until the
		// activity or a non-wrapper is reached.
		while (context != activity && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context == activity;
	}

	private static void texts(View view, StringBuilder sb) {
		// A hidden view hides its whole subtree, so the walk stops there.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	static void log(String line) {
		if (verbose) {
			System.out.println("[app] " + line);
		}
	}

	private static void joinAndClear(String className, String field) {
		// Clears the field first and then waits, so the thread's reference is gone whatever the
		// join outcome.
		Thread thread = (Thread) setStatic(className, field, null);
		if (thread != null) {
			try {
				thread.join(10000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Returns the previous value so callers can close or join what was stored.
	 */
	private static Object setStatic(String className, String name, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(name);
			field.setAccessible(true);
			Object old = field.get(null);
			field.set(null, value);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void deleteTree(File dir) throws Exception {
		if (dir.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
				// Reverse path order deletes files before their parent directories.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}
}
