package com.cyratia.algomaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Starts stubs/server.py as the JVM's HTTP proxy for the tests of a class.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	static Process stub;
	static File updates;

	@BeforeClass
	public static void startStub() throws Exception {
		updates = Files.createTempDirectory("updates").toFile();
		stub = new ProcessBuilder("python3", "stubs/server.py", "0", updates.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	static AlgoMapsActivity launch() {
		return Robolectric.buildActivity(AlgoMapsActivity.class).setup().get();
	}

	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// runs the main looper until cond holds, while background fetches go on (10 s at most)
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
		assertTrue(cond.getAsBoolean());
	}
}
