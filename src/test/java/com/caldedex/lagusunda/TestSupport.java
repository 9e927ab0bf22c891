/*
 * Shared helpers that run the app's services and screens under Robolectric. They give the
 * application, reset the broadcast singleton, and poll the main looper while services work on
 * their own threads. They also run the service starts the app queued, record local broadcasts and
 * serve audio over a local HTTP server. Robolectric only queues startService calls, so tests take
 * each queued intent with nextStarted and run it with start.
 */
package com.caldedex.lagusunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers that run the app's services and screens the way the host does. */
final class TestSupport
{
	/**
	 * 200 * 1024 = 204800 bytes sent as the body of every found path; only its length is checked,
	 * in the dialog text.
	 */
	static final byte[] TRACK = new byte[200 * 1024];

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** A new LocalBroadcastManager for each test: its instance is static and outlives a test. */
	static void resetBroadcasts() throws ReflectiveOperationException
	{
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the field null, the next getInstance builds a new manager with no receivers.
		instance.set(null, null);
	}

	/** Runs the main looper until condition holds, while services work on their own threads. */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Ten seconds in all; fail throws an AssertionError that ends the test.
		long end = System.currentTimeMillis() + 10000;
		// The condition is tested before the first idle, so one that already holds returns at
		// once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Runs posted main-thread work, such as broadcast delivery and UI updates, which would
			// otherwise never happen in the test thread.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives service threads time to move on between polls.
			Thread.sleep(5);
		}
	}

	/** The next service that the app started, which must be of the given class. */
	static Intent nextStarted(Class<? extends Service> service)
	{
		// getNextStartedService removes the intent from the queue, unlike peekNextStartedService;
		// with nothing queued it returns null and the next line throws.
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Creates the service and hands it the intent, as the host does for startService. */
	static <T extends Service> T start(Class<T> service, Intent intent)
	{
		// Flags 0 and start id 1; each call builds a new instance, so only static or stored state
		// carries over from one call to the next.
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	static List<Intent> record(String... actions)
	{
		// LocalBroadcastManager delivers through the main looper, so the list only fills while
		// await idles it.
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static boolean has(List<Intent> received, String action)
	{
		// Linear scan by action name; an empty list answers false.
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	/**
	 * A local HTTP server: /track.mp3 an audio file, /stream.mp3 audio without a length,
	 * /page.html a web page, anything else 404.
	 */
	static HttpServer server() throws IOException
	{
		// Port 0 lets the system choose a free port, which url() then reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path ending in .mp3 or .html is found, for example /d3f6/es_lilin.mp3;
			// /missing.ogg is not.
			boolean found = path.endsWith(".mp3") || path.endsWith(".html");
			// Every non-HTML answer, including a 404, carries audio/mpeg.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length 0 makes the response chunked with no Content-Length, -1 means no body,
			// and found files send the 204800 bytes of TRACK.
			exchange.sendResponseHeaders(found ? 200 : 404, path.startsWith("/stream") ? 0 : found ? TRACK.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				// A 404 writes nothing, matching the -1 length given above.
				if (found)
					out.write(TRACK);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path)
	{
		// The port is read from the bound address because it was chosen only when the server was
		// created.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
