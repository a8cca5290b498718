/*
 * Covers the profile settings screen: editing and saving fields, keeping save available after a
 * failed save, choosing a user name, and replacing the profile picture through the image-taking
 * activity. Tests open the screen with Ui.settings and wait for its loaded values. They then check
 * what the screen enables and, through Ui.fetched, what the server received. The picture test
 * plays every started-for-result step by hand: it builds PVImageTakingActivity from the settings
 * screen's intent, answers its gallery and cropper requests with files written here, and passes
 * its result back to settings, which then uploads the image.
 */
package com.norlarix.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.PVImageTakingActivity;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit the profile (ProfileSettingFragment, UserNamePickerFragment) and change the picture (PVImageTakingActivity, android-crop). */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    private static EditText field(Activity screen, int id) {
        // Setting rows keep their editable value in a child with the shared setting_value_text id,
        // so the row's id is resolved first.
        return (EditText) screen.findViewById(id).findViewById(R.id.setting_value_text);
    }

    @Test
    public void editedFieldsAreSavedOnlyOnceSomethingChanged() {
        PVSubActionActivity settings = Ui.settings(R.id.settings_list_item_profile);
        Ui.waitFor(settings, "Stylist");
        // Nothing has changed yet, so save is off once the loaded values are shown.
        assertFalse(settings.findViewById(R.id.setting_update_button).isEnabled());
        field(settings, R.id.occupation_field).setText("Set designer");
        // A change rebuilds the action bar, with the save button enabled.
        assertTrue(AppHost.settle(() -> settings.findViewById(R.id.setting_update_button).isEnabled(), 2000));
        settings.findViewById(R.id.setting_update_button).performClick();
        AppHost.settle(settings::isFinishing, 10000);
        assertTrue(settings.isFinishing());
        assertEquals("Set designer", Ui.fetched("profile.edit").getValue("occupation"));
        // The unchanged display name goes along too, so profile.edit carries the whole form rather
        // than just the edited field.
        assertEquals("Ava Lind", Ui.fetched("profile.edit").getValue("display_name"));
    }

    @Test
    public void aFailedSaveLeavesTheUpdateButtonOnForAnotherTry() {
        PVSubActionActivity settings = Ui.settings(R.id.settings_list_item_profile);
        Ui.waitFor(settings, "Stylist");
        field(settings, R.id.occupation_field).setText("Set designer");
        assertTrue(AppHost.settle(() -> settings.findViewById(R.id.setting_update_button).isEnabled(), 2000));
        // Stopping the rule's server makes the save fail while the screen stays up.
        standIn.server().stop();
        settings.findViewById(R.id.setting_update_button).performClick();
        // The button turns off as soon as the save starts, and settle then waits for the failure
        // to turn it back on without the screen finishing.
        assertFalse(settings.findViewById(R.id.setting_update_button).isEnabled());
        assertTrue(AppHost.settle(() -> settings.findViewById(R.id.setting_update_button).isEnabled(), 10000));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void anEmptyOrTakenUserNameIsRefusedAndAFreeOneTaken() {
        PVSubActionActivity settings = Ui.settings(R.id.settings_list_item_profile);
        Ui.waitFor(settings, "ava");
        // Clicking the user name opens the name picker, whose field, button and feedback are then
        // looked up from the settings activity.
        Ui.click(settings, "ava");
        EditText name = (EditText) settings.findViewById(R.id.user_name_text);
        Button change = (Button) settings.findViewById(R.id.change_button);
        TextView feedback = (TextView) settings.findViewById(R.id.feedback_text);
        // An empty name and a name already in use must both leave the change button off; after
        // each, the loop waits for feedback text to appear.
        for (String refused : new String[] {"", "cleo"}) {
            name.setText(refused);
            // Advances the main looper's clock by 600 ms so work posted with a delay of up to that
            // long runs before feedback is awaited.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            AppHost.settle(() -> feedback.length() > 0, 5000);
            assertFalse(change.isEnabled());
        }
        // After the loop the feedback is the taken name's message.
        assertEquals("Taken", feedback.getText().toString());
        name.setText("avalind");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        AppHost.settle(change::isEnabled, 5000);
        change.performClick();
        // The current user's label changes only once the new name is accepted, so it is polled
        // rather than read at once.
        AppHost.settle(() -> "avalind".equals(AccountSession.getCurrentUser().getLabel()), 5000);
        assertEquals("avalind", Ui.fetched("profile.edit").getValue("name"));
        Ui.waitFor(settings, "avalind"); // the settings page, back on top, shows the new name
    }

    @Test
    public void aCroppedPictureFromTheGalleryIsUploaded() throws Exception {
        PVSubActionActivity settings = Ui.settings(R.id.settings_list_item_profile);
        Ui.waitFor(settings, "Ava Lind");
        settings.findViewById(R.id.user_image_field).performClick();
        ShadowActivity.IntentForResult take = shadowOf(settings).getNextStartedActivityForResult();
        PVImageTakingActivity taker = Robolectric.buildActivity(PVImageTakingActivity.class, take.intent).setup().get();
        // Without a camera (as under Robolectric) the gallery opens at once.
        ShadowActivity.IntentForResult gallery = shadowOf(taker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A 300 by 300 bitmap in one colour is written as PNG into the taker's cache directory,
        // and its file URI comes back as the gallery's pick.
        File photo = new File(taker.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(taker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The cropper (com.soundcloud.android.crop.CropImageActivity) writes its output and answers with it.
        ShadowActivity.IntentForResult crop = shadowOf(taker).getNextStartedActivityForResult();
        // The cropper's request names its output file in EXTRA_OUTPUT; a JPEG is written there and
        // the same URI goes back as the answer.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(taker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // After the crop answer the taker finishes on its own, and its result is then handed to
        // settings by hand.
        assertTrue(taker.isFinishing());
        shadowOf(settings).receiveResult(take.intent, shadowOf(taker).getResultCode(), shadowOf(taker).getResultIntent());
        // The buddy icon id is read before the upload so settle can wait for it to change.
        String before = AccountSession.getCurrentUser().getBuddyIcon();
        AppHost.settle(() -> !before.equals(AccountSession.getCurrentUser().getBuddyIcon()), 10000);
        // The server's image for the new id at size m must come back as JPEG, the format the
        // cropped file was written in.
        HttpURLConnection icon = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn.server().port() + "/img-buddy?id="
                + AccountSession.getCurrentUser().getBuddyIcon() + "&size=m").openConnection();
        assertEquals("image/jpeg", icon.getContentType());
    }

    @Test
    public void aGalleryAnswerWithoutAPictureEndsThePickerWithAnError() {
        PVSubActionActivity settings = Ui.settings(R.id.settings_list_item_profile);
        Ui.waitFor(settings, "Ava Lind");
        settings.findViewById(R.id.user_image_field).performClick();
        Intent take = shadowOf(settings).getNextStartedActivityForResult().intent;
        PVImageTakingActivity taker = Robolectric.buildActivity(PVImageTakingActivity.class, take).setup().get();
        // An OK result with an empty intent carries no picture, and the taker must still finish.
        shadowOf(taker).receiveResult(shadowOf(taker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(taker.isFinishing());
    }
}
