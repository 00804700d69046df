/*
 * Tests the way into the vault: a long press on the player's root layout, the storage permission
 * request and its answers, then signup and login. Without storage, a long press is expected to
 * pause playback and request the permission. With it, a long press opens signup and finishes the
 * player before registration, or opens login and keeps the player afterwards. The signup and login
 * screens are built from the intent the long press started, and submit fills and sends their
 * fields.
 */
package com.nr.mplayervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nr.mplayervault.MusicPlayer.MusicPlayerActivity;
import com.nr.mplayervault.MusicPlayer.PlayerTestBase;
import com.nr.mplayervault.Utils.AppState;
import com.nr.mplayervault.Utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VaultTest extends PlayerTestBase {

    private static void grantStorage() {
        // Tests that skip this see the permission-request path instead of the vault screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Prefs prefs() {
        return Prefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Long press on the player, and the screen that it starts. */
    private static Intent longPress(Activity player) {
        player.findViewById(R.id.rootLayout).performLongClick();
        // Returns the next intent recorded by Robolectric as started from the player.
        return shadowOf(player).getNextStartedActivity();
    }

    private static void submit(Activity screen, int button, String... passwords) {
        // Values fill the fields in order, password then confirm; login passes one value, so only
        // its password field is set.
        int[] fields = {R.id.password, R.id.confirmPassword};
        for (int i = 0; i < passwords.length; i++)
            ((EditText) screen.findViewById(fields[i])).setText(passwords[i]);
        screen.findViewById(button).performClick();
    }

    @Test
    public void longPressPausesAndAsksForStorage() throws Exception {
        addSong("One", "A", 5000);
        MusicPlayerActivity player = startPlayer();
        player.findViewById(R.id.miniPlay).performClick();

        // An intent is started but with no component, so no screen of the app opens; the play icon
        // shows that playback was paused, and the request code is expected to be 123.
        assertNull(longPress(player).getComponent());
        assertEquals(R.drawable.ic_play_arrow_black_24dp,
                shadowOf(((ImageView) player.findViewById(R.id.miniPlay)).getDrawable()).getCreatedFromResId());
        assertEquals(123, shadowOf(player).getLastRequestedPermission().requestCode);
    }

    @Test
    public void longPressWithStorageOpensSignupOrLogin() {
        grantStorage();
        MusicPlayerActivity player = startPlayer();
        // Before registration, signup opens and the player finishes, which is why SignupActivity
        // starts the player again.
        assertEquals(SignupActivity.class.getName(), longPress(player).getComponent().getClassName());
        assertTrue(player.isFinishing());

        register();
        player = startPlayer();
        // After registration, login opens and the player stays, so finishing LoginActivity returns
        // to it.
        assertEquals(LoginActivity.class.getName(), longPress(player).getComponent().getClassName());
        assertFalse(player.isFinishing());
    }

    @Test
    public void permissionAnswerOpensSignupOrTheSettingsPage() {
        MusicPlayerActivity player = startPlayer();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // -1 is PackageManager.PERMISSION_DENIED. Denial is expected to show a "Permission" dialog
        // whose positive button opens the app-details settings page for this package.
        player.onRequestPermissionsResult(123, storage, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(50);
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.nr.mplayervault"), settings.getData());

        grantStorage();
        // 0 is PackageManager.PERMISSION_GRANTED; with storage now granted and no registration,
        // the answer is expected to open signup.
        player.onRequestPermissionsResult(123, storage, new int[]{0});
        assertEquals(SignupActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signupSavesAMatchingPasswordAndReopensThePlayer() {
        grantStorage();
        // Built from the intent that the long press started, as the app would start it.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, longPress(startPlayer())).setup().get();

        // The empty and case-differing attempts must leave the app unregistered and start nothing.
        submit(signup, R.id.signupButton, "", "");
        assertEquals("Enter a password", ShadowToast.getTextOfLatestToast());
        submit(signup, R.id.signupButton, "secret", "secreT");
        assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(Prefs.KEY_REGISTERED, false));
        assertNull(shadowOf(signup).getNextStartedActivity());

        // A matching pair registers, finishes signup, and yields an intent that rebuilds the
        // player; that player's long press now leads to login.
        submit(signup, R.id.signupButton, "secret", "secret");
        assertTrue(prefs().getBoolean(Prefs.KEY_REGISTERED, false));
        assertTrue(signup.isFinishing());
        Intent back = shadowOf(signup).getNextStartedActivity();
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, back).setup().get();
        loadSongs();
        assertEquals(LoginActivity.class.getName(), longPress(player).getComponent().getClassName());
    }

    @Test
    public void loginUnlocksOnlyWithTheRightPassword() {
        grantStorage();
        register();
        prefs().putString(Prefs.KEY_PASSWORD, "secret");
        // AppState is static, so both flags are cleared first to make the false checks below
        // meaningful.
        AppState.loggedIn = false;
        AppState.unlocked = false;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, longPress(startPlayer())).setup().get();

        submit(login, R.id.loginButton, "");
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
        submit(login, R.id.loginButton, "wrong");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // After both failures, neither flag is set and the screen is still open.
        assertFalse(AppState.loggedIn || AppState.unlocked || login.isFinishing());

        // The saved password sets both flags and finishes the screen.
        submit(login, R.id.loginButton, "secret");
        assertTrue(AppState.loggedIn);
        assertTrue(AppState.unlocked);
        assertTrue(login.isFinishing());
    }
}
