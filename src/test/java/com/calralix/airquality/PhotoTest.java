/*
 * Tests the photo flow. PhotoActivity fetches a city's simple AQI into the cache key
 * "beijing.simple". A gallery pick or camera result then opens PhotoEditorActivity with the
 * picture's file path, and the editor applies themes, moves and scales stickers, saves a JPEG and
 * hands it to the WX API. Helpers build on one another: openPhoto waits for the fetch, pick taps
 * the gallery button, and openEditor feeds a written JPEG back as the pick result. The remaining
 * tests cover a cancelled pick, the one-time tutorial, offline use of the cached AQI, providers
 * without file paths, recreation during the camera, and having no cities.
 */
package com.calralix.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralix.airquality.model.AQIDataSimple;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.views.TouchView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Runs in the start command's graphics mode, where pictures are really decoded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	@Before
	public void setUp() {
		// The server runs before any activity reads its address.
		TestSupport.startServer();
	}

	private static Intent photoIntent() {
		return new Intent(TestSupport.app(), PhotoActivity.class);
	}

	/** PhotoActivity opened by intent, its AQI fetch done (and the tutorial intent taken). */
	private static PhotoActivity openPhoto() {
		// Waits up to 10 s for the fetched AQI to be cached. The tutorial start is then taken off
		// the queue, so later nextStartedActivity calls see only what the test causes.
		PhotoActivity photo = TestSupport.launch(photoIntent());
		DataCache cache = new DataCache(photo);
		assertTrue(TestSupport.idleUntil(() -> !cache.getCachedData("beijing.simple").isEmpty(), 10000));
		TestSupport.nextStartedActivity(0);
		return photo;
	}

	/** Taps the gallery button and returns the pick request it started. */
	private static Intent pick(PhotoActivity photo) {
		photo.findViewById(R.id.btn_gallery).performClick();
		// The pick is started for a result. The ordinary started-activity queue is drained too, so
		// a later nextStartedActivity call does not return the pick request.
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		shadowOf(photo).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// The gallery uses request code 1002, distinct from the camera's 1001.
		assertEquals(1002, request.requestCode);
		return request.intent;
	}

	/** Picks a freshly written JPEG in the gallery and opens the editor the photo screen starts. */
	private static PhotoEditorActivity openEditor() throws Exception {
		PhotoActivity photo = openPhoto();
		File jpeg = new File(TestSupport.app().getCacheDir(), "picked.jpg");
		FileOutputStream os = new FileOutputStream(jpeg);
		// A blank 64×48 bitmap is written as a JPEG at quality 90. Its size later shows that the
		// editor did not rescale it.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		shadowOf(photo).receiveResult(pick(photo), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

		Intent next = TestSupport.nextStartedActivity(2000);
		assertEquals(PhotoEditorActivity.class.getName(), next.getComponent().getClassName());
		// A file Uri reaches the editor as a plain absolute path, and the photo screen closes once
		// it has handed the picture over.
		assertEquals(jpeg.getAbsolutePath(), next.getStringExtra(PhotoActivity.PHOTO_URI));
		assertTrue(photo.isFinishing());
		return TestSupport.launch(next);
	}

	private static AQIDataSimple serverAqi() throws Exception {
		// The simple endpoint is read directly, without the app, so the editor's figure can be
		// compared with the server's own answer.
		InputStream in = new URL(((MainApplication) TestSupport.app()).userpref.getServer() + "/v1.6/app/data/city/beijing/simple").openStream();
		// With "\A" as delimiter, the Scanner returns the whole stream as one token.
		String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new AQIDataSimple(json);
	}

	@Test
	public void pickedPhotoOpensEditorWithChosenThemeCityAndServerAqi() throws Exception {
		PhotoEditorActivity editor = openEditor();
		ImageView photo = (ImageView) editor.findViewById(R.id.img_photo);
		// The picture is loaded asynchronously, so the test waits for the drawable before reading
		// its size.
		assertTrue(TestSupport.idleUntil(() -> photo.getDrawable() != null, 5000));
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());

		// Swipe to the third theme (the one with the days ahead) and take it.
		((android.support.v4.view.ViewPager) editor.findViewById(R.id.vp_theme)).setCurrentItem(2);
		editor.findViewById(R.id.btn_next).performClick();
		// Confirming the theme hides the theme pager and shows the chosen theme filled with city,
		// AQI and three forecast entries.
		assertEquals(View.GONE, editor.findViewById(R.id.vp_theme).getVisibility());
		View theme = editor.findViewById(R.id.theme_container);
		assertTrue(theme.isShown());
		assertEquals("北京", ((TextView) theme.findViewById(R.id.tv_city)).getText().toString());
		assertEquals(serverAqi().current.aqi, ((TextView) theme.findViewById(R.id.tv_aqi_value)).getText().toString());
		assertEquals(3, ((ViewGroup) theme.findViewById(R.id.ll_aqi_prediction_all_day)).getChildCount());
	}

	private static void touch(View v, int action, float... xy) {
		// Takes x,y pairs, one per pointer, with pointer ids 0..n-1. For example, four values make
		// n=2; an odd last value is ignored by the integer division. Times, meta state and flags
		// are all 0, and precision is 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void stickerIsAddedMovedScaledAndDeleted() throws Exception {
		PhotoEditorActivity editor = openEditor();
		editor.findViewById(R.id.btn_next).performClick();
		// The first page of the option pager holds the stickers; clicking its first child adds
		// that sticker to the canvas.
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.vp_option_content)).getChildAt(0)).getChildAt(0);
		page.getChildAt(0).performClick();
		ViewGroup canvas = (ViewGroup) editor.findViewById(R.id.editor_canvas);
		TouchView sticker = (TouchView) canvas.getChildAt(0);
		assertEquals(R.drawable.cry, sticker.getResId());
		View controls = editor.findViewById(R.id.control_panel);
		assertTrue(controls.isShown());

		// Drag from inside the sticker (64 px at scale 1.5 from the canvas centre).
		float x = sticker.mPosX + 10, y = sticker.mPosY + 10;
		touch(sticker, MotionEvent.ACTION_DOWN, x, y);
		touch(sticker, MotionEvent.ACTION_MOVE, x + 30, y - 40);
		touch(sticker, MotionEvent.ACTION_UP, x + 30, y - 40);
		// x was the old position plus 10, so x+20 is the old position plus 30 and y-50 is the old
		// position minus 40: the sticker moved by exactly the drag of (30, -40).
		assertEquals(x + 20, sticker.mPosX, 0.01);
		assertEquals(y - 50, sticker.mPosY, 0.01);

		// A spreading pinch makes it bigger: a tap beyond the old 96 px box then selects it.
		float px = sticker.mPosX + 10, py = sticker.mPosY + 10;
		touch(sticker, MotionEvent.ACTION_DOWN, px, py);
		// ORing in 1 << ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going down.
		// The two fingers start 200 px apart.
		touch(sticker, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), px, py, px + 200, py);
		// Spreads the second finger from 200 to 300 px in steps of 20, a span 1.5 times as wide.
		for (int d = 220; d <= 300; d += 20) {
			touch(sticker, MotionEvent.ACTION_MOVE, px, py, px + d, py);
		}
		touch(sticker, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), px, py, px + 300, py);
		touch(sticker, MotionEvent.ACTION_UP, px, py);
		// A tap 300 px past the position lies outside even the enlarged sticker and hides the
		// controls.
		touch(sticker, MotionEvent.ACTION_DOWN, sticker.mPosX + 300, sticker.mPosY + 300);
		assertFalse(controls.isShown());
		touch(sticker, MotionEvent.ACTION_DOWN, sticker.mPosX + 110, sticker.mPosY + 110);
		assertTrue(controls.isShown());

		// Clicking the control panel deletes the selected sticker from the canvas.
		controls.performClick();
		assertEquals(0, canvas.getChildCount());
		assertFalse(controls.isShown());
	}

	@Test
	public void sharingWritesTheJpegAndReachesWeChat() throws Exception {
		TestSupport.installWeChat();
		PhotoEditorActivity editor = openEditor();
		// The last request before sharing is kept, so a new request can be told apart from it.
		BaseReq before = WXAPIFactory.getLastRequest();
		editor.findViewById(R.id.btn_next).performClick();
		// The first click confirms the theme; the second saves the picture and opens the share
		// dialog.
		editor.findViewById(R.id.btn_next).performClick();
		TestSupport.idleFor(200);

		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CalraLix").listFiles();
		assertEquals(1, saved.length);
		InputStream in = new FileInputStream(saved[0]);
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();

		DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SHARE_SCREEN");
		dialog.getDialog().findViewById(R.id.share_wechat).performClick();
		BaseReq req = WXAPIFactory.getLastRequest();
		assertNotSame(before, req);
		// The image bytes in the send request are decoded and compared, by size, with the saved
		// file.
		byte[] image = ((WXImageObject) ((SendMessageToWX.Req) req).message.mediaObject).imageData;
		Bitmap sent = BitmapFactory.decodeByteArray(image, 0, image.length);
		// The edited picture as saved (the panels below it have changed since, so not its height now).
		Bitmap edited = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(editor.findViewById(R.id.photo_editor_container).getWidth(), edited.getWidth());
		assertEquals(edited.getWidth(), sent.getWidth());
		assertEquals(edited.getHeight(), sent.getHeight());
		assertEquals("beijing", ((MainApplication) editor.getApplication()).share_city);
	}

	@Test
	public void cancelledPickLeavesThePhotoScreen() {
		PhotoActivity photo = openPhoto();
		shadowOf(photo).receiveResult(pick(photo), Activity.RESULT_CANCELED, null);
		// Nothing is started within 500 ms, and the screen stays open with its gallery button,
		// ready for another pick.
		assertNull(TestSupport.nextStartedActivity(500));
		assertFalse(photo.isFinishing());
		assertTrue(photo.findViewById(R.id.btn_gallery).isShown());
	}

	@Test
	public void tutorialShowsOnlyTheFirstTime() {
		// The first launch starts the tutorial. Tapping its container closes it, and the second
		// launch starts nothing, so the seen state persists between launches.
		TestSupport.launch(photoIntent());
		Intent tutorial = TestSupport.nextStartedActivity(500);
		assertEquals(PhotoTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		PhotoTutorialActivity shown = TestSupport.launch(tutorial);
		shown.findViewById(R.id.ll_photo_tutorial_main_container).performClick();
		assertTrue(shown.isFinishing());

		TestSupport.launch(photoIntent());
		assertNull(TestSupport.nextStartedActivity(500));
	}

	@Test
	public void fetchedAqiIsCachedApartFromTheCityPageAndUsedOffline() throws Exception {
		DataCache cache = new DataCache(TestSupport.app());
		String cityPage = cache.getCachedCityInfo("beijing");
		assertFalse(cityPage.isEmpty());
		openPhoto();
		// The photo fetch must leave the main screen's cached city answer unchanged, because it is
		// stored under its own key.
		assertEquals(cityPage, cache.getCachedCityInfo("beijing"));
		String fetched = cache.getCachedData("beijing.simple");

		TestSupport.offline();
		PhotoActivity photo = TestSupport.launch(photoIntent());
		// The file named in the result is never written. The check is that the editor intent
		// carries the AQI cached earlier, read while offline.
		shadowOf(photo).receiveResult(pick(photo), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/x.jpg")));
		assertEquals(fetched, TestSupport.nextStartedActivity(500).getStringExtra(PhotoActivity.THEME_AQI));
	}

	/** A cloud album's provider: photo 1's row has no file path column, photo 2 has no row. */
	public static class AlbumProvider extends ContentProvider {
		static MatrixCursor last;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			boolean listed = uri.getLastPathSegment().equals("1");
			last = new MatrixCursor(new String[] {listed ? "_display_name" : MediaStore.Images.Media.DATA});
			if (listed) last.addRow(new Object[] {"beach.jpg"});
			return last;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoPickedFromAlbumWithoutFilePathsOpensTheEditor() {
		// The provider is registered under the authority the test Uris use.
		Robolectric.setupContentProvider(AlbumProvider.class, "album.example");
		for (String id : new String[] {"1", "2"}) {
			PhotoActivity photo = openPhoto();
			Uri uri = Uri.parse("content://album.example/photos/" + id);
			shadowOf(photo).receiveResult(pick(photo), Activity.RESULT_OK, new Intent().setData(uri));
			// Where no file path can be read, the editor receives the Uri's own path, for example
			// "/photos/1". The cursor must be closed in both cases.
			assertEquals(uri.getPath(), TestSupport.nextStartedActivity(500).getStringExtra(PhotoActivity.PHOTO_URI));
			assertTrue(AlbumProvider.last.isClosed());
		}
	}

	@Test
	public void cameraPhotoReachesTheEditorWhenThePhotoScreenWasRecreatedMeanwhile() {
		// The camera button needs the camera feature, and the public Pictures directory must exist
		// for the output file.
		shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		ActivityController<PhotoActivity> screen = Robolectric.buildActivity(PhotoActivity.class, photoIntent()).setup();
		TestSupport.nextStartedActivity(0);
		screen.get().findViewById(R.id.btn_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
		shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(1001, camera.requestCode);

		// the system destroys the screen while the camera is in front, and recreates it for the result
		screen.recreate();
		// The result comes with no data, so the recreated screen has to find the picture at the
		// EXTRA_OUTPUT location named in the request.
		shadowOf(screen.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Uri taken = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(taken.getPath(), TestSupport.nextStartedActivity(500).getStringExtra(PhotoActivity.PHOTO_URI));
	}

	@Test
	public void withoutCitiesThePhotoScreenCloses() {
		// Clearing the stored city preferences leaves the screen nothing to show. It closes at
		// once and starts nothing, not even the tutorial.
		TestSupport.app().getSharedPreferences("PM25.Cities", Context.MODE_PRIVATE).edit().clear().commit();
		PhotoActivity photo = TestSupport.launch(photoIntent());
		assertTrue(photo.isFinishing());
		assertNull(TestSupport.nextStartedActivity(200));
	}
}
