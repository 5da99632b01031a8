package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The three further audio screens: each starts and plays like the first, and shows track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherAudioScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1618235000_3f4a49f210", "lastMetadataError", "Jazz"},
                {"Audioplayer_1618237180_e3ff0741f0", "errorMessage", "1999"},
                {"AudioPlayerActivity", "lastBadHtml", "1999"}});
    }

    private final String name;
    private final String errorField;
    private final String yearOrGenre;
    private Phone phone;
    private ActivityController<? extends Audioplayer_1618234965_a974cb1382> controller;
    private Audioplayer_1618234965_a974cb1382 screen;
    private AudioItem item;

    public OtherAudioScreensTest(String name, String errorField, String yearOrGenre) {
        this.name = getClass().getPackage().getName() + "." + name;
        this.errorField = errorField;
        this.yearOrGenre = yearOrGenre;
    }

    @Before
    public void start() throws Exception {
        phone = new Phone();
        controller = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Audioplayer_1618234965_a974cb1382.class)).setup();
        screen = controller.get();
        phone.settle();
        item = new AudioItem("track1.ogg", "First Song", "A short tone", AudioItem.TrackType.AUDIO);
    }

    /** The screen's callback $n, made for this screen (and the item, if given). */
    private Object callback(int n, Object... item) throws Exception {
        Constructor<?> constructor = Class.forName(name + "$" + n).getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return item.length == 0 ? constructor.newInstance(screen) : constructor.newInstance(screen, item[0]);
    }

    /** Opens the "getting track info" progress dialog for the item, as its context menu does. */
    private void fetching() {
        screen.pendingTrackItem = item;
        screen.showDialog(3);
        assertNotNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Lets the next showDialog(2) prepare the info dialog again, as a device does at every
     * showDialog; Robolectric prepares a managed dialog only when it creates it.
     */
    private void forgetInfoDialog() {
        screen.removeDialog(2);
    }

    /** The info dialog is open with these texts; null for a hidden row. */
    private static void assertInfo(String... texts) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            TextView view = info.findViewById(ids[i]);
            assertEquals(texts[i], view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
    }

    @Test
    public void startsShowsTheListAndPlaysATappedRow() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("First Song", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        Intent play = shadowOf(phone.app).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.ixlerel.dev500880.app1287455.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra("com.ixlerel.dev500880.app1287455.extra.TRACK_INDEX", -1));
    }

    @Test
    public void loadedStreamInfoOpensTheInfoDialog() throws Exception {
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentSong = "Live tune";
        ((MetadataTask.DownloadListener) callback(16, item)).onComplete(info);
        phone.settle();
        String line = System.getProperty("line.separator");
        assertInfo("First Song" + line + line + "Live tune", null, null, null, "A short tone");
    }

    @Test
    public void downloadErrorKeepsTheMessageOnlyForCodesMinusOneAndMinusThree() throws Exception {
        MetadataTask.DownloadListener listener = (MetadataTask.DownloadListener) callback(16, item);
        java.lang.reflect.Field kept = screen.getClass().getDeclaredField(errorField);
        listener.onError("bad page", -1);
        listener.onError("other", -2);
        assertEquals("bad page", kept.get(screen));
        listener.onError("bad stream", -3);
        assertEquals("bad stream", kept.get(screen));
    }

    @Test
    public void trackInfoFillsTheInfoDialogAndNoneEmptiesIt() throws Exception {
        fetching();
        TrackInfo info = new TrackInfo();
        info.artist = "Ann";
        info.album = "Tones";
        info.year = "1999";
        info.genre = "Jazz";
        ((TrackInfoListener) callback(17, item)).onTrackInfo(info);
        assertNull(shadowOf(screen).getDialogById(3));
        assertInfo("First Song", "Ann", "Tones", yearOrGenre, "A short tone");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertFalse(saved.containsKey("GettingTrackInfo")); // the fetch is over
        forgetInfoDialog();
        ((TrackInfoListener) callback(17, item)).onTrackInfo(null);
        assertInfo("First Song", null, null, null, "A short tone");
    }

    @Test
    public void fallbackShowsOnlyTheItemsTitleAndDescription() throws Exception {
        TrackInfo info = new TrackInfo();
        info.artist = "Ann";
        ((TrackInfoListener) callback(17, item)).onTrackInfo(info);
        forgetInfoDialog();
        fetching();
        ((Runnable) callback(18, item)).run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertInfo("First Song", null, null, null, "A short tone");
    }

    @Test
    public void failureClosesTheProgressAndSaysSo() throws Exception {
        fetching();
        ((Runnable) callback(19)).run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
