/*
 * Robolectric tests that drive the DVR list (LoginActivity) and its edit form (ModifyDVRActivity)
 * through clicks, as a user would. The helpers open the list and start the form from the intent
 * the list launched. They then click a form button and feed the form's result code and intent back
 * to the list, whose rows are read as "name ip". Opening a fresh LoginActivity shows what was
 * stored across restarts. m_formIntent ties openForm to submit, so submit must follow the openForm
 * call that made that form.
 */
package icatch.video.h264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DvrListTest {

    private static LoginActivity openList() {
        // setup takes the activity through create, start and resume, so its views and list are
        // ready.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static ListView list(LoginActivity login) {
        ListView list = (ListView) login.findViewById(android.R.id.list);
        // populateItems makes the ListView build its item views, so the adapter can be read and
        // rows clicked.
        shadowOf(list).populateItems();
        return list;
    }

    /** Each row as shown: "name ip". */
    private static List<String> rows(LoginActivity login) {
        ListView list = list(login);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row view each time.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return rows;
    }

    private static void fill(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private Intent m_formIntent;

    private ModifyDVRActivity openForm(LoginActivity login) {
        // getNextStartedActivity returns null if no activity was started since the last call, so
        // this must follow the click that starts the form.
        m_formIntent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ModifyDVRActivity.class, m_formIntent).setup().get();
    }

    /** Clicks a button of the form and hands the form's result back to the list. */
    private void submit(LoginActivity login, ModifyDVRActivity form, int button) {
        form.findViewById(button).performClick();
        // A save, cancel or delete click must finish the form before its result is handed back.
        assertTrue(form.isFinishing());
        // The result goes to the list together with the intent that started the form, as the
        // system delivers it when the form closes.
        shadowOf(login).receiveResult(m_formIntent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private ModifyDVRActivity newDvr(LoginActivity login) {
        login.findViewById(R.id.button_new).performClick();
        return openForm(login);
    }

    private ModifyDVRActivity editRow(LoginActivity login, int position) {
        shadowOf(list(login)).performItemClick(position);
        return openForm(login);
    }

    private void addDvr(LoginActivity login, String name, String ip, String port) {
        ModifyDVRActivity form = newDvr(login);
        // A new entry's form hides the delete button.
        assertEquals(View.GONE, form.findViewById(R.id.button_delete).getVisibility());
        fill(form, R.id.dvr_edit, name);
        fill(form, R.id.ip_edit, ip);
        fill(form, R.id.port_edit, port);
        fill(form, R.id.user_edit, "admin");
        fill(form, R.id.pass_edit, "secret");
        submit(login, form, R.id.button_save);
    }

    private static boolean checked(Activity form, int id) {
        return ((RadioButton) form.findViewById(id)).isChecked();
    }

    @Test
    public void addedDvrIsListedAndKeptAcrossRestarts() {
        LoginActivity login = openList();
        addDvr(login, "Shop", "127.0.0.1", "8080");
        assertEquals(List.of("Shop 127.0.0.1"), rows(login));
        // A freshly built LoginActivity shows the entry, so it was stored beyond the first
        // activity.
        assertEquals(List.of("Shop 127.0.0.1"), rows(openList()));
    }

    @Test
    public void editChangesTheEntryAndKeepsTheStreamType() {
        LoginActivity login = openList();
        addDvr(login, "Shop", "127.0.0.1", "8080");
        // The edit button is pressed before a row is clicked to open the form for an existing
        // entry.
        login.findViewById(R.id.button_edit).performClick();

        ModifyDVRActivity form = editRow(login, 0);
        assertEquals("8080", ((EditText) form.findViewById(R.id.port_edit)).getText().toString());
        // The entry was saved without touching the radio buttons, so JPEG is what it got.
        assertTrue(checked(form, R.id.jpeg_radio));
        fill(form, R.id.dvr_edit, "Office");
        fill(form, R.id.ip_edit, "127.0.0.2");
        ((RadioButton) form.findViewById(R.id.h264_radio)).performClick();
        submit(login, form, R.id.button_save);
        assertEquals(List.of("Office 127.0.0.2"), rows(login));

        // The reopened list reads from storage, so the H.264 choice and the new name must come
        // back.
        LoginActivity again = openList();
        again.findViewById(R.id.button_edit).performClick();
        form = editRow(again, 0);
        assertTrue(checked(form, R.id.h264_radio));
        assertEquals("Office", ((EditText) form.findViewById(R.id.dvr_edit)).getText().toString());
        ((RadioButton) form.findViewById(R.id.jpeg_radio)).performClick();
        submit(again, form, R.id.button_save);
        // The same activity is still the one in use, so the row click opens the form again without
        // pressing edit.
        form = editRow(again, 0);
        assertTrue(checked(form, R.id.jpeg_radio));
    }

    @Test
    public void clearCancelAndDelete() {
        LoginActivity login = openList();
        addDvr(login, "Shop", "127.0.0.1", "8080");
        addDvr(login, "Home", "127.0.0.3", "80");
        login.findViewById(R.id.button_edit).performClick();

        ModifyDVRActivity form = editRow(login, 0);
        // Clear empties the text fields and checks H.264, even though the entry was stored as
        // JPEG.
        form.findViewById(R.id.button_clear).performClick();
        assertEquals("", ((EditText) form.findViewById(R.id.dvr_edit)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.ip_edit)).getText().toString());
        assertTrue(checked(form, R.id.h264_radio));
        // Cancel returns without saving, so both rows stay unchanged and in the order they were
        // added.
        submit(login, form, R.id.button_cancel);
        assertEquals(List.of("Shop 127.0.0.1", "Home 127.0.0.3"), rows(login));

        form = editRow(login, 0);
        // Delete removes the entry from both the list and storage, as the reopened list confirms.
        submit(login, form, R.id.button_delete);
        assertEquals(List.of("Home 127.0.0.3"), rows(login));
        assertEquals(List.of("Home 127.0.0.3"), rows(openList()));
    }

    @Test
    public void saveWithoutIpOrPortShowsTheErrorAndStays() {
        LoginActivity login = openList();
        // Each pair leaves either the IP or the port empty.
        for (String[] ipPort : new String[][]{{"", "80"}, {"127.0.0.1", ""}}) {
            ModifyDVRActivity form = newDvr(login);
            fill(form, R.id.dvr_edit, "Shop");
            fill(form, R.id.ip_edit, ipPort[0]);
            fill(form, R.id.port_edit, ipPort[1]);
            // The button is clicked directly rather than through submit, because the form must
            // stay open.
            form.findViewById(R.id.button_save).performClick();
            assertFalse(form.isFinishing());
            // The error is shown in a ProgressDialog, which is read as the latest dialog.
            ProgressDialog shown = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            assertEquals(form.getString(R.string.exception_ip_or_port_empty),
                    shadowOf(shown).getMessage().toString());
        }
        // No failed save may add a row.
        assertEquals(List.of(), rows(login));
    }
}
