/*
 * Checks three rules that need no screen. The prefs store keeps unlocks across a new instance and
 * removes a key when given a null string. UriPathHelper turns plain paths, file Uris and
 * media-store Uris into file paths. AdExclusionChecker flags emulator builds only. A nested
 * content provider, registered under the media authority, answers the media-store lookup.
 */
package com.zenrarix.lighter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: stored unlocks, image paths and the emulator check. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unlocksSurviveANewStoreAndANullStringRemovesTheValue() {
        PrefsStore.getInstance(app).setLighterUnlocked(7, true);
        PrefsStore.getInstance(app).putString("app.Lighter.customphotosrc", "/sdcard/a.jpg");
        // Clearing the static instance field makes getInstance build a new store, so the asserts
        // read persisted values rather than an old object's memory.
        ReflectionHelpers.setStaticField(PrefsStore.class, "instance", null);
        PrefsStore store = PrefsStore.getInstance(app);
        assertTrue(store.isLighterUnlocked(7));
        assertFalse(store.isLighterUnlocked(8));
        // Storing null is expected to remove the key, so the null default comes back.
        store.putString("app.Lighter.customphotosrc", null);
        assertNull(store.getString("app.Lighter.customphotosrc", null));
    }

    /** A media store that knows one image. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column, with a row added only for id 42. Any other id yields an empty
            // cursor, and the helper is expected to return null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (uri.getLastPathSegment().equals("42")) {
                cursor.addRow(new Object[]{"/sdcard/DCIM/photo.jpg"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void imagePathComesFromAPlainPathAFileUriOrTheMediaStore() {
        assertEquals("/sdcard/DCIM/crop.jpg", UriPathHelper.getPathFromUri(app, Uri.parse("/sdcard/DCIM/crop.jpg")));
        // The file Uri's %20 is expected to be decoded into a space in the path.
        assertEquals("/sdcard/a b.png", UriPathHelper.getPathFromUri(app, Uri.parse("file:///sdcard/a%20b.png")));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        assertEquals("/sdcard/DCIM/photo.jpg",
                UriPathHelper.getPathFromUri(app, Uri.parse("content://media/external/images/media/42")));
        assertNull(UriPathHelper.getPathFromUri(app, Uri.parse("content://media/external/images/media/43")));
        assertNull(UriPathHelper.getPathFromUri(app, Uri.parse("content://unknown/1")));
    }

    @Test
    public void onlyAnEmulatorIsExcludedFromAds() {
        assertFalse(AdExclusionChecker.isExcluded());
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:9/PSR1/1:userdebug/test-keys");
        assertTrue(AdExclusionChecker.isExcluded());
        // A non-generic fingerprint with the SDK model still counts as an emulator, so the model
        // check works on its own. A real model with that fingerprint does not count.
        ShadowBuild.setFingerprint("google/walleye/walleye:9/PQ1A/1:user/release-keys");
        ShadowBuild.setModel("Android SDK built for x86");
        assertTrue(AdExclusionChecker.isExcluded());
        ShadowBuild.setModel("Pixel 2");
        assertFalse(AdExclusionChecker.isExcluded());
    }
}
