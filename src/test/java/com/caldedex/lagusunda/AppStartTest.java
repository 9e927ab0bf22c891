/*
 * A Robolectric smoke test that drives the app through its manifest. It launches every launcher
 * activity, runs by hand each service the app starts, and sends the audio cache service LOAD and
 * SAVE intents. Robolectric only records started services without running them, so
 * runServicesUntil stands in for the host. The printed lines show what each screen lists and what
 * the cache answered.
 */
package com.caldedex.lagusunda;

import static com.caldedex.lagusunda.TestSupport.app;
import static com.caldedex.lagusunda.TestSupport.await;
import static com.caldedex.lagusunda.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the host does: each launcher entry, and the audio cache service with an
 * Intent, running every service that they start in turn, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	private static final String P = "com.caldedex.lagusunda.";

	/** Runs each service that the app starts, as the host would, until done holds. */
	private static void runServicesUntil(BooleanSupplier done) throws Exception
	{
		await(() -> {
			// getNextStartedService removes the intent it returns, so each check starts at most
			// one new queued service.
			Intent next = shadowOf(app()).getNextStartedService();
			if (next != null) {
				// resolveService finds the service only when the manifest declares it, so an
				// undeclared service fails the test here.
				assertNotNull("not registered: " + next, app().getPackageManager().resolveService(next, 0));
				try {
					TestSupport.start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
				}
				catch (ClassNotFoundException exc) {
					throw new AssertionError(exc);
				}
			}
			return done.getAsBoolean();
		});
	}

	@Test
	public void launchesEachPlayerAndStartsTheCache() throws Exception
	{
		TestSupport.resetBroadcasts();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<ResolveInfo> entries = app().getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(2, entries.size());
		for (ResolveInfo entry : entries) {
			Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			Activity player = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(app(), entry.activityInfo.name)).setup().get();
			// The screen's content view is expected to hold a ListView as its first child, and the
			// cast fails otherwise.
			ListView tracks = (ListView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
			// Runs whatever services the screen started until the list shows at least one item.
			runServicesUntil(() -> tracks.getCount() > 0);
			List<Object> titles = new ArrayList<>();
			for (int i = 0; i < tracks.getCount(); i++)
				titles.add(tracks.getItemAtPosition(i));
			System.out.println(screen.getSimpleName() + " \"" + player.getTitle() + "\" lists " + titles);
		}

		// Recording starts before the LOAD, so the first answer is caught whichever of the three
		// actions it is.
		List<Intent> received = record(P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "start.cache");
		AudioCacheService cache = TestSupport.start(AudioCacheService.class, load);
		runServicesUntil(() -> received.size() == 1);
		// Only the answer to this SAVE is asserted, because the LOAD's answer may be any of the
		// recorded actions.
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "start.cache"), 0, 2);
		runServicesUntil(() -> received.size() == 2);
		for (Intent intent : received)
			System.out.println("AudioCacheService answered " + intent.getAction() + " " + intent.getExtras());
		assertEquals(P + "AudioCache.broadcast.SAVED", received.get(1).getAction());
	}
}
