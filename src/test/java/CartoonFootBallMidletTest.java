/*
 * Every test shares the one MIDlet and canvas held in static fields, so each test starts from the
 * screen and settings the previous test left behind, and several tests restore sound setting 0 to
 * 1 before ending. The input helpers and frame() drive the live canvas, with sleeps that let the
 * game thread see each event. get and set reach private fields by reflection. The t7a to t7d tests
 * build their own MatchScene and call update directly, away from the game thread. Name order also
 * puts t0 first, t7Match before t7a and t8Pause before t8b, because upper-case letters sort before
 * lower-case ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives its canvas as a player does.
 * One MIDlet serves the whole class, so the tests run in name order: the start first, Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CartoonFootBallMidletTest {

    static CartoonFootBallMidlet midlet;
    static MainCanvas view;

    @BeforeClass
    public static void start() {
        // The 320 by 240 device size matches the image size that frame() paints into.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "320", "240", "CartoonFootBallMidlet"});
        midlet = (CartoonFootBallMidlet) MIDletBridge.getCurrentMIDlet();
        view = midlet.view;
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds in all. The final assertTrue checks the
     * condition once more, so a timeout fails the test instead of hanging it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // Holds the key for a few frames of the game thread, which reads it once a frame.
    static void press(int keyCode) throws InterruptedException {
        view.keyPressed(keyCode);
        Thread.sleep(150);
        view.keyReleased(keyCode);
    }

    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, RIGHT = Canvas.KEY_NUM6;

    /**
     * The FIRE game action has no fixed key code, so the canvas is asked which code it maps to.
     */
    static int fire() {
        return view.getKeyCode(Canvas.FIRE);
    }

    // Paints a frame, as the screen would, then taps at x, y.
    static void tap(int x, int y) throws InterruptedException {
        frame();
        view.pointerPressed(x, y);
        view.pointerReleased(x, y);
        // Gives the game thread time to act on the tap before the caller asserts.
        Thread.sleep(100);
    }

    static Image frame() {
        Image image = Image.createImage(320, 240);
        // The canvas paints into an off-screen mutable image instead of the display, so tests can
        // read its pixels back.
        view.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so results compare directly with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, int value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(owner, value);
    }

    static int screen() {
        return MainCanvas.screenState;
    }

    static MatchScene match() throws Exception {
        return (MatchScene) get(view, "gameField");
    }

    @Test
    public void t1StartStoresDefaultsShowsSplashThenMenuOnKey() throws Exception {
        // The stored record and the MIDlet's settings array must hold the same two bytes right
        // after start.
        assertArrayEquals(new byte[] {2, 1}, RecordStore.openRecordStore("SETTING", false).getRecord(1));
        assertArrayEquals(new byte[] {2, 1}, midlet.settings);
        assertEquals(0, screen());
        tap(160, 120);
        // A tap does not leave screen 0; the test then waits for more than 50 frames and uses a
        // key.
        assertEquals(0, screen());
        await(() -> view.frameCount > 50);
        press(Canvas.KEY_NUM5);
        await(() -> screen() == 6);
    }

    @Test
    public void t2MenuWrapsAndOpensByKeyAndByTap() throws Exception {
        // Two UP presses from the starting highlight reach the item that opens screen 4.
        press(UP);
        press(UP);
        press(fire());
        assertEquals(4, screen());
        press(Canvas.KEY_POUND);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(fire());
        assertEquals(2, screen());
        // After this key, each test opens its next screen with a tap from screen 6.
        press(-7);
        tap(200, 130);
        assertEquals(3, screen());
        tap(280, 225);
        assertEquals(6, screen());
        // a tap that misses every item leaves the highlight on Options
        tap(20, 20);
        press(fire());
        assertEquals(2, screen());
        press(-7);
    }

    @Test
    public void t3OptionsToggleByKeyAndByTap() throws Exception {
        tap(200, 90);
        assertEquals(2, screen());
        press(UP);
        press(fire());
        assertEquals(0, midlet.settings[0]);
        press(DOWN);
        press(fire());
        assertEquals(0, midlet.settings[1]);
        tap(200, 100);
        assertEquals(1, midlet.settings[0]);
        tap(200, 146);
        assertEquals(1, midlet.settings[1]);
        press(-7);
        assertEquals(6, screen());
    }

    @Test
    public void t4HelpDrawsTextWithTheBitmapFont() throws Exception {
        tap(200, 130);
        assertEquals(3, screen());
        assertEquals(0xffffff, pixel(frame(), 15, 50));
        press(-7);
        assertEquals(6, screen());
    }

    @Test
    public void t5AboutShowsItsLogo() throws Exception {
        tap(200, 170);
        assertEquals(4, screen());
        assertEquals(0x283c78, pixel(frame(), 70, 11));
        tap(280, 225);
        assertEquals(6, screen());
    }

    @Test
    public void t6CrowdSoundPlaysOnlyWithSoundOn() throws Exception {
        midlet.settings[0] = 1;
        // Starting twice must keep the same Player. Stopping sets the field to null, and with
        // settings[0] at 0 no player is created.
        midlet.startCrowdSound(1);
        Player player = midlet.crowdPlayer;
        assertNotNull(player);
        midlet.startCrowdSound(1);
        assertSame(player, midlet.crowdPlayer);
        midlet.stopCrowdSound(1);
        assertNull(midlet.crowdPlayer);
        midlet.settings[0] = 0;
        midlet.startCrowdSound(1);
        assertNull(midlet.crowdPlayer);
        // Restores sound for the tests that follow.
        midlet.settings[0] = 1;
    }

    @Test
    public void t7MatchKicksOffToPlayer0WhoTurnsAndShoots() throws Exception {
        tap(200, 50);
        assertEquals(7, screen());
        MatchScene scene = match();
        await(() -> scene.selectedPlayer == 0);
        await(() -> scene.tick > 10);
        int before = ((int[]) get(scene, "targetAngle"))[0];
        view.keyPressed(RIGHT);
        Thread.sleep(400);
        view.keyReleased(RIGHT);
        // Adding 360 before the modulo keeps the difference in 0..359 when the heading wraps. For
        // example, before 350 and after 20 gives (20 - 350 + 360) % 360 = 30.
        int turned = (((int[]) get(scene, "targetAngle"))[0] - before + 360) % 360;
        assertTrue(turned > 10 && turned % 10 == 0);
        press(fire());
        assertEquals(9, scene.nextSpeed);
        await(() -> scene.selectedPlayer != 0);
        assertEquals(0, get(scene, "lastPlayer"));
    }

    @Test
    public void t8PauseMenuStopsTheClockResumesAndGoesToMenu() throws Exception {
        MatchScene scene = match();
        await(() -> scene.phase == 0);
        press(-7);
        assertEquals(4, scene.phase);
        long left = scene.timeLeft;
        press(DOWN);
        press(DOWN);
        press(fire());
        assertEquals(0, midlet.settings[0]);
        // Sleeps more than a second, so a clock still running would have lowered timeLeft.
        Thread.sleep(1100);
        assertEquals(left, scene.timeLeft);
        press(UP);
        press(UP);
        press(fire());
        assertEquals(0, scene.phase);
        // Allows one unit of loss in the time between resuming and this check.
        assertTrue(scene.timeLeft >= left - 1);
        press(-7);
        press(DOWN);
        press(fire());
        assertEquals(6, screen());
        midlet.settings[0] = 1;
    }

    @Test
    public void t8bHidingPausesTheMatchUnlessItIsOver() throws Exception {
        tap(200, 50);
        MatchScene scene = match();
        await(() -> scene.phase == 0);
        view.hideNotify();
        assertEquals(4, scene.phase);
        assertEquals(scene.elapsed, scene.savedElapsed);
        press(UP);
        press(fire());
        assertEquals(0, scene.phase);
        // Forcing phase 5 checks that hideNotify leaves that phase alone.
        scene.phase = 5;
        view.hideNotify();
        assertEquals(5, scene.phase);
        await(() -> screen() == 6);
    }

    @Test
    public void t8cGameOverShowsTheResultThenNewGameStartsAfresh() throws Exception {
        tap(200, 50);
        MatchScene scene = match();
        await(() -> scene.phase == 0);
        scene.goalsTeamA = 2;
        // Forcing these fields lets the match reach phase 5 without playing it out.
        scene.savedElapsed = 300;
        await(() -> scene.phase == 5);
        assertEquals(0x00ff00, pixel(frame(), 160, 154));
        await(() -> screen() == 6);
        tap(200, 50);
        // Starting a new game resets the same MatchScene object, which is still referenced here.
        assertEquals(0, scene.goalsTeamA);
        await(() -> scene.phase == 0 && scene.timeLeft >= 299);
        press(-7);
        press(DOWN);
        press(fire());
    }

    // A scene of its own, driven tick by tick, just after the kickoff toward player 0.
    static MatchScene kickedOff() throws Exception {
        // No game thread runs this scene. Eleven update calls must leave it in phase 0.
        MatchScene scene = new MatchScene(midlet);
        for (int i = 0; i < 11; i++) {
            scene.update();
        }
        assertEquals(0, scene.phase);
        return scene;
    }

    /**
     * ballX and ballY are written directly, while ballAngle and speed need reflection.
     */
    static void ball(MatchScene scene, int x, int y, int angle, int speed) throws Exception {
        scene.ballX = x;
        scene.ballY = y;
        set(scene, "ballAngle", angle);
        set(scene, "speed", speed);
    }

    @Test
    public void t7aGoalsCountForTheSideThatScoresAndTheOtherSideKicksOff() throws Exception {
        MatchScene scene = kickedOff();
        midlet.stopCrowdSound(1);
        ball(scene, 25, 90, 180, 8);
        scene.update();
        assertEquals(3, scene.phase);
        assertEquals(0, scene.goalsTeamA);
        assertEquals(1, scene.goalsTeamB);
        assertNotNull(midlet.crowdPlayer);
        // Fifty-one more updates must move the scene from phase 3 to phase 2.
        for (int i = 0; i < 51; i++) {
            scene.update();
        }
        assertEquals(2, scene.phase);
        scene = kickedOff();
        // Each shot at the right edge uses a fresh scene, so goalsTeamA of 1 comes from that shot
        // alone.
        ball(scene, 295, 150, 10, 8);
        scene.update();
        assertEquals(1, scene.goalsTeamA);
        scene = kickedOff();
        ball(scene, 295, 120, 0, 8);
        scene.update();
        assertEquals(1, scene.goalsTeamA);
        midlet.stopCrowdSound(1);
    }

    @Test
    public void t7bTheBallBouncesOffTheEdgesAndTheGoalies() throws Exception {
        MatchScene scene = kickedOff();
        ball(scene, 160, 12, 270, 4);
        scene.update();
        // The ball stops at y 10 and heading 270 becomes 360 - 270 = 90.
        assertEquals(10, scene.ballY);
        assertEquals(90, get(scene, "ballAngle"));
        ball(scene, 12, 40, 200, 4);
        scene.update();
        assertEquals(10, scene.ballX);
        // The ball stops at x 10 and heading 200 becomes (180 - 200 + 360) % 360 = 340.
        assertEquals(340, get(scene, "ballAngle"));
        ball(scene, 45, 120, 180, 4);
        scene.update();
        // A positive cosine means the ball now heads right, since heading 0 points right.
        assertTrue(FixedMath.cos(((Integer) get(scene, "ballAngle")).intValue()) > 0);
    }

    @Test
    public void t7cTheOtherTeamPassesOrShootsByItself() throws Exception {
        MatchScene scene = kickedOff();
        ball(scene, 195, 50, 90, 2);
        scene.update();
        assertEquals(5, scene.selectedPlayer);
        int speed = scene.nextSpeed;
        assertTrue(speed >= 10 && speed < 15);
        // Runs at most 200 ticks, waiting until player 5 releases the ball.
        for (int i = 0; i < 200 && scene.selectedPlayer == 5; i++) {
            scene.update();
        }
        assertEquals(5, get(scene, "lastPlayer"));
        assertEquals(speed, get(scene, "speed"));
    }

    @Test
    public void t7dShakeNudgesOnlyAFreeBall() throws Exception {
        MatchScene scene = kickedOff();
        // Right after kickoff, key -6 sets speed to 2 and tick to 0. With player 3 selected, speed
        // 0 and tick 20, the same key leaves speed at 0.
        scene.onKey(-6);
        assertEquals(2, get(scene, "speed"));
        assertEquals(0, scene.tick);
        scene.selectedPlayer = 3;
        set(scene, "speed", 0);
        scene.tick = 20;
        scene.onKey(-6);
        assertEquals(0, get(scene, "speed"));
    }

    @Test
    public void t0FixedMathHeadingsAndAnyAngle() {
        assertEquals(0, FixedMath.angleTo(10, 10, 50, 10));
        assertEquals(90, FixedMath.angleTo(10, 10, 10, 50));
        assertEquals(180, FixedMath.angleTo(10, 10, -30, 10));
        assertEquals(270, FixedMath.angleTo(10, 10, 10, -30));
        assertEquals(45, FixedMath.angleTo(0, 0, 7, 7));
        // cos(360) is sin(450), and 450 % 360 = 90, which gives SIN[90] = 16384.
        assertEquals(16384, FixedMath.cos(360));
        // In Java, -90 % 360 is -90. Adding 360 gives 270, where the table holds -16384.
        assertEquals(-16384, FixedMath.sin(-90));
        assertEquals(FixedMath.sin(10), FixedMath.sin(370));
    }

    @Test
    public void t9ExitEndsTheMidlet() throws Exception {
        assertEquals(6, screen());
        tap(200, 210);
        // Exit counts as done once the bridge's current MIDlet is no longer this one.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
