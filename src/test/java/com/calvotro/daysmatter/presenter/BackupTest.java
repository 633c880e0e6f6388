/*
 * Exercises backups through the backup page of SettingActivity and the static backup calls of
 * DatePresenter, with files in Robolectric's public DaysMatter folder. The tests check several
 * things: a backup file whose text is encrypted with CommonFeilds.BACKUP_ENCRYPT_KEY, a list that
 * shows only .dmabak files under a leading backup-now row, and a restore that replaces events and
 * custom categories after a confirm dialog. They also check that files which cannot be read change
 * nothing, and that auto backup keeps a seven-day gap. The helpers build the page, read its row
 * texts, and list the current data as sorted strings for before-and-after comparison.
 */
package com.calvotro.daysmatter.presenter;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCateModel;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.activity.SettingActivity;
import com.calvotro.daysmatter.utils.CommonFeilds;
import com.calvotro.daysmatter.utils.EncryptHelper;
import com.calvotro.daysmatter.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends AppTestBase {

    Application app = RuntimeEnvironment.getApplication();
    DatePresenter presenter = new DatePresenter(app);
    File dir = Environment.getExternalStoragePublicDirectory("DaysMatter");

    /**
     * After the click, the main looper is idled so that anything the click queued there runs
     * before the test checks its effects.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The backup page, started as SettingActivity.startBackupEdit starts it. */
    ListView backupPage() {
        // ARG_PAGE_TYPE 1 selects the backup page; setup() drives the activity through resume so
        // the list is filled before it is read.
        return (ListView) Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)
                .putExtra("ARG_PAGE_TYPE", 1)).setup().get().findViewById(R.id.list_setting);
    }

    /**
     * Asks the adapter for a fresh view of each row and reads its text, which assumes every row
     * view is a TextView.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return names;
    }

    /**
     * Event names plus custom categories written as id followed by name (category 5 named Travel
     * gives 5Travel), sorted so that comparisons ignore storage order.
     */
    List<String> events() throws Exception {
        List<String> names = new ArrayList<>();
        for (DateContentModel model : presenter.getAllDateContent()) names.add(model.getName());
        for (DateCateModel model : DateCateModel.getAllCustom(app)) names.add(model.getCategoryId() + model.getCatName());
        Collections.sort(names);
        return names;
    }

    /**
     * Back-dates the file's modification time by whole days of 86400000 ms each, so an age of 2
     * puts it 172800000 ms in the past.
     */
    void file(String name, String text, long ageDays) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.setLastModified(System.currentTimeMillis() - ageDays * 86400000L);
    }

    @Test
    public void backupNowWritesAnEncryptedFileOffersShareAndFolderAndTheListShowsNewestFirst() throws Exception {
        presenter.getAllDateContent();
        file("old.dmabak", "x", 2);
        file("newer.dmabak", "x", 1);
        file("notes.txt", "x", 0);
        ListView list = backupPage();
        // notes.txt is left out because it lacks the .dmabak ending; row 0 is the backup-now
        // action, followed by the two backups.
        assertEquals(Arrays.asList(app.getString(R.string.backup_now), "newer.dmabak", "old.dmabak"), names(list));

        // Clicking row 0 writes a new backup, which then appears at index 1 ahead of the two older
        // files.
        list.getAdapter().getView(0, null, list).performClick();
        List<String> shown = names(list);
        assertEquals(Arrays.asList("newer.dmabak", "old.dmabak"), shown.subList(2, 4));
        File backup = new File(dir, shown.get(1));
        assertEquals("Saved to " + backup.getPath(), ShadowToast.getTextOfLatestToast());
        String text = new String(Files.readAllBytes(backup.toPath()), "UTF-8");
        // The event name must not appear in the stored text, yet decrypting with the backup key
        // must reveal it as a quoted JSON string.
        assertFalse(text.contains("Weekend"));
        assertTrue(EncryptHelper.decrypt(CommonFeilds.BACKUP_ENCRYPT_KEY, text).contains("\"Weekend\""));

        // On a device the public folders lie in the external storage, the provider's external-path
        // root; Robolectric keeps them apart. The provider caches its roots.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        // The field is private and static, so it is cleared through reflection; otherwise the
        // share URI would be built from roots cached under the old storage directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The dialog offered after backing up: its positive button shares the file and its neutral
        // button opens the folder.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        click(offer, BUTTON_POSITIVE);
        // The started intent carries the actual one in EXTRA_INTENT, so that inner intent is the
        // one checked.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.calvotro.daysmatter.fileprovider/backups/" + backup.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("application/octet-stream", share.getType());
        click(offer, BUTTON_NEUTRAL);
        Intent folder = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(dir.getAbsolutePath(), folder.getDataString());
    }

    @Test
    public void choosingABackupAsksThenReplacesEventsAndCustomCategoriesWithItsOwn() throws Exception {
        // Custom category 5 with one event Flight is added, and then backed up, so the later
        // changes have something to be undone.
        DateCateModel.add(new DateCateModel(5, "Travel", new Date(), new Date()), app);
        presenter.saveDateContent(new DateContentModel(5, null, false, false, 0, "Flight", new Date()));
        String backup = DatePresenter.backUpData(app).getName();
        List<String> saved = events();

        // The data is changed after the backup: category 5 and its event are removed, and a new
        // category and event are added.
        presenter.deleteDateContentById(presenter.getDateContentsByCategory(5).get(0).getEventId());
        presenter.deleteCategoryById(5);
        DateCateModel.add(new DateCateModel(0, "Hobby"), app);
        presenter.saveDateContent(new DateContentModel(2, null, false, false, 0, "Concert", new Date()));

        ListView list = backupPage();
        // The newest backup sits at row 1, just below the backup-now row.
        assertEquals(backup, names(list).get(1));
        list.getAdapter().getView(1, null, list).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question states the event count of the chosen backup, 4 for this data set, which
        // includes Flight.
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("with 4 events"));
        click(ask, BUTTON_POSITIVE);
        // After confirming, the data equals the snapshot taken at backup time: Hobby and Concert
        // are gone, and Travel with Flight is back.
        assertEquals(saved, events());
        assertEquals(1, presenter.getDateContentsByCategory(5).size());
    }

    @Test
    public void aFileThatIsNotABackupChangesNothing() throws Exception {
        List<String> before = events();
        file("broken.dmabak", "not a backup", 0);
        file("other-key.dmabak", EncryptHelper.encrypt("another key", "{}"), 0);
        ListView list = backupPage();
        for (int i = 1; i <= 2; i++) {
            // The latest dialog is taken before each click; finding the very same one afterwards
            // means the click opened none.
            Dialog shown = ShadowDialog.getLatestDialog();
            list.getAdapter().getView(i, null, list).performClick();
            assertSame(shown, ShadowDialog.getLatestDialog());
        }
        assertEquals(before, events());
    }

    @Test
    public void autoBackupWritesItsFileAtMostOnceInSevenDays() throws Exception {
        // Starting MainActivity runs an auto backup, so the file exists and delete() returning
        // true confirms that.
        Robolectric.buildActivity(MainActivity.class).setup();
        File auto = new File(dir, "auto_daysmatter_backup.dmabak");
        assertTrue(auto.delete());
        long hour = 3600000L;
        // Last backup six days and 23 hours ago, still under seven days, so no file may be
        // written.
        SharedPreferenceHelper.setLastAutoBackupTime(app, System.currentTimeMillis() - 7 * 24 * hour + hour);
        DatePresenter.autoBackUpData(app);
        assertFalse(auto.exists());
        // Seven days and one hour ago, past the limit, so the file is written.
        SharedPreferenceHelper.setLastAutoBackupTime(app, System.currentTimeMillis() - 7 * 24 * hour - hour);
        DatePresenter.autoBackUpData(app);
        assertTrue(auto.exists());
        // The stored time must have been moved to about now, within the last hour.
        assertTrue(SharedPreferenceHelper.getLastAutoBackupTime(app) > System.currentTimeMillis() - hour);
    }
}
