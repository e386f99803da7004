/*
 * Grants the two permissions the SDK reads and starts the server. It then launches GameActivity
 * and pumps Robolectric's main looper with run(), so queued work and replies have a chance to
 * arrive. Progress is judged from outside: which SDK fragments are attached to the game by tag,
 * and which activity the SDK asked to start. If that activity is AuthActivity, the test builds it
 * from the recorded intent, clicks a view on it, and drives the sub-account grid and the confirm
 * dialog through ids looked up by name. At the end the game is cycled through pause, resume, stop
 * and destroy, and the server is stopped. ShadowLog also copies Android log output to stdout.
 */
package cn.sy233.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.jiguang.verifysdk.api.AuthActivity;
import cn.sy233.stub.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example game under Robolectric against the stand-in server and prints what happens:
 * what the game hears, and what the SDK shows. Then it plays the player: it logs in on the one-key
 * page and picks the first sub-account. Run with: mvn -B test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    /**
     * Kept as a field so that shownDialogs can query the game's fragment manager.
     */
    private Activity game;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        StandInServer server = new StandInServer().start();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        run(3000);
        say("server was called at " + server.calls());
        say("game shows " + shownDialogs());

        // Under Robolectric a started activity is only recorded as an intent and is not launched.
        // The auth page therefore has to be built by hand from that intent, and if nothing was
        // started the login steps are skipped.
        Intent next = shadowOf(app).getNextStartedActivity();
        say("SDK opened " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        if (next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
            say("player taps the one-key login button");
            auth.findViewById(1007).performClick();
            run(2000);
            say("game shows " + shownDialogs());
            Fragment subAccounts = game.getFragmentManager().findFragmentByTag("SubAccountDialog");
            if (subAccounts != null) {
                say("player picks the first sub-account and enters the game");
                android.widget.GridView grid = (android.widget.GridView) subAccounts.getView()
                        .findViewById(game.getResources().getIdentifier("gv_sub_account", "id", game.getPackageName()));
                // performItemClick is passed the view that the adapter creates for position 0,
                // which imitates a tap on the first cell of the sub-account grid.
                grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
                android.app.Dialog choice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                choice.findViewById(game.getResources().getIdentifier("bt_ok", "id", game.getPackageName())).performClick();
                run(2000);
            }
        }
        say("game pauses, resumes and ends");
        controller.pause().resume();
        run(500);
        controller.pause().stop().destroy();
        run(500);
        server.stop();
    }

    /**
     * Returns the tags, in this fixed order, of the SDK dialogs currently attached to the game,
     * separated by spaces. With none attached it returns an empty string.
     */
    private String shownDialogs() {
        StringBuilder names = new StringBuilder();
        for (String tag : new String[]{"BulletinDialog", "CheckPermissionDialog", "PrepareLoginDialog",
                "LoginDialog", "SubAccountDialog"}) {
            if (game.getFragmentManager().findFragmentByTag(tag) != null) {
                names.append(tag).append(' ');
            }
        }
        return names.toString().trim();
    }

    /**
     * Advances virtual time on the main looper in 50 ms steps and sleeps 10 ms of real time at
     * each step, so work on other threads can finish and post back. For example, run(3000) is 60
     * steps and about 0.6 s of real sleep.
     */
    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
