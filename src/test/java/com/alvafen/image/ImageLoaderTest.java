package com.alvafen.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.alvafen.image.loader.ImageLoadListener;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** App.dataStore fetches a picture into a view and tells the caller (the start ad waits for it), or shows the placeholder. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private Boolean success;
	private Bitmap bitmap;
	private ImageView loadedView;

	@Before
	public void start() throws Exception {
		StandInSession.startServer();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private void load(String url, ImageView view) throws InterruptedException {
		success = null;
		App.dataStore.loadImage(url, view, new ImageLoadListener() {
			@Override
			public void onLoaded(boolean ok, ImageView imageView, String u, Bitmap b) {
				success = ok;
				bitmap = b;
				loadedView = imageView;
			}
		});
		for (int i = 0; i < 100 && success == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void pictureReachesTheViewAndTheCallerIsToldEitherWay() throws Exception {
		ImageView view = new ImageView(App.getContext());
		load("http://apphub.example/gz/ads/start.png", view);
		assertTrue(success);
		assertSame(view, loadedView);
		assertNotNull(bitmap);
		assertNotNull(view.getDrawable());

		load("http://apphub.example/gz/missing.aspx", new ImageView(App.getContext()));
		assertFalse(success);
		assertNull(bitmap);

		ImageView row = new ImageView(App.getContext());
		App.dataStore.displayImage(null, row, R.drawable.bg_default_photo);
		assertEquals(R.drawable.bg_default_photo, shadowOf(row.getDrawable()).getCreatedFromResId());
	}
}
