/*
 * Runs one soccer match on a fixed 320 by 240 field: update advances a per-tick state machine held
 * in phase, onKey turns key presses into pause-menu choices or aiming and kicking, and paint draws
 * the field, players, ball and the overlay for the current phase. The ball moves by angle and
 * speed, bounces off walls and goalkeepers, and is caught by the first of ten fixed players it
 * comes within 15 pixels of. Players 0 to 4 are aimed by keys, while players 5 to 9 turn, wind up
 * and shoot or pass on their own. All three methods share tick, which is reset at each state
 * change, so most waits count from that reset. Play lasts 300 counted seconds, carried across
 * pauses and kickoffs in savedElapsed, and ends in phase 5, which hands over to screen 6 of the
 * midlet's view.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MatchScene {

    /**
     * Shared source for kickoff speeds, AI choices, bounce jitter and the shake offset; nextInt()
     * % n can be negative, so Math.abs wraps it wherever a non-negative range is needed.
     */
    private Random rng;
    /**
     * State machine value: 0 play, 1 and 2 kickoff toward player 0 or player 5, 3 goal pause, 4
     * pause menu, 5 full time.
     */
    int        phase = 0;
    private Sprite[][]       playerSprites;
    private Sprite       ball;
    private Sprite       ringSprite;
    private Image        groundImage;
    private Image[]        goalPostImages;
    private Image        timeBandImage;
    private Image[]        goalieImages;
    private Image        soundOnImage;
    private Image        soundOffImage;
    private Image        vibrationOnImage;
    private Image        vibrationOffImage;
    private Image        selectorImage;
    /**
     * Fixed home position of each of the ten players; indices 0 to 4 form one team and 5 to 9 the
     * other, and i / 5 picks the sprite set.
     */
    private int[]         targetX;
    private int[]         targetY;
    /**
     * Facing of each player in whole degrees; a player holding the ball keeps it 15 pixels out
     * along this angle.
     */
    private int[]         targetAngle;
    /**
     * Draw position of the selected player only, pulled back from its home during the wind-up.
     */
    private int         playerX, playerY;
    private int         tmpAngle;
    int        ballX, ballY;
    private int         ballAngle;
    /**
     * Ball speed in pixels per update; 0 while a player holds the ball.
     */
    private int         speed;
    /**
     * Speed the ball gets when the selected player releases it.
     */
    int        nextSpeed;
    /**
     * Speeds above this decay by one every fourth tick, side bounces raise slower balls by one,
     * and homing onto a nearby player happens only at or below it.
     */
    private int         maxSpeed = 4;
    /**
     * Speed set by the shake key; paint treats speed equal to this within ten ticks as the cue to
     * jitter the field.
     */
    private int         baseSpeed = 2;
    private int[]         goalieX;
    private int[]         goalieY;
    /**
     * Row selectedPlayer - 5 lists where that computer player may pass, all indices 5 to 9; for
     * example player 7 uses row 2, {6, 9}.
     */
    private int[][]         passTargets = { 
		{ 6, 8, 9 },
		{ 5, 7, 9 },
		{ 6, 9 },
		{ 5, 9 },
		{ 5, 6, 7, 8 }
	};
    /**
     * Many literal coordinates below, such as the goal mouth from y 79 to 161, assume this field
     * size.
     */
    int         screenWidth = 320;
    int         screenHeight = 240;
    int        tick = 0;
    /**
     * Side that kicks off next: 1 starts toward player 0, 2 toward player 5; it alternates after
     * each goal.
     */
    private int         teamSide;
    /**
     * Player that last released the ball; it can't recatch it during the first ten ticks, so the
     * ball can leave its feet.
     */
    private int         lastPlayer;
    private int         passTarget;
    /**
     * Index of the player holding the ball, or -1 while it is loose.
     */
    int         selectedPlayer;
    /**
     * Wind-up stage 0 to 2; it picks the selected player's sprite sheet and pulls the player back
     * 5 pixels per stage.
     */
    int         kickFrame;
    /**
     * Set once the wind-up is complete; while set, kickFrame counts back to 0 and then the ball is
     * released.
     */
    boolean        kicking = false;
    int        goalsTeamA;
    int        goalsTeamB;
    /**
     * Seconds still to play out of 300; paint shows it as minutes and seconds.
     */
    long timeLeft;
    long      elapsed;
    /**
     * startTime is in milliseconds and restarts at each kickoff and resume; savedElapsed holds the
     * whole seconds played before that restart.
     */
    long      startTime;
    long       savedElapsed;
    CartoonFootBallMidlet     midlet;
    /**
     * Pause menu row 0 to 3: resume, menu, sound, vibration.
     */
    private int         menuIndex;
    /**
     * Replayed by every play-phase update while it is nonzero.
     */
    int         pendingKey;
    boolean       introShown = false; 

    /**
     * Loads every image and builds the sprites, lays out the ten players and starts phase 1, so
     * player 0's side kicks off after ten ticks.
     */
    public MatchScene(CartoonFootBallMidlet midlet) {
	try {
	    this.midlet = midlet;
	    rng = new Random();
	    ball = new Sprite(Image.createImage("/elastic soccer/ball.png"), 18, 18);
	    playerSprites = new Sprite[2][];
	    playerSprites[0] = new Sprite[3];
	    Image playerImg0 = Image.createImage("/elastic soccer/player0_0.png");
	    // Frame width is the strip width divided by its frame count, 19 for this team's strips and
	    // 18 for the other team's and the ring.
	    playerSprites[0][0] = new Sprite(playerImg0, playerImg0.getWidth() / 19, playerImg0.getHeight());
	    Image playerImg1 = Image.createImage("/elastic soccer/player0_1.png");
	    playerSprites[0][1] = new Sprite(playerImg1, playerImg1.getWidth() / 19, playerImg1.getHeight());
	    Image playerImg2 = Image.createImage("/elastic soccer/player0_2.png");
	    playerSprites[0][2] = new Sprite(playerImg2, playerImg2.getWidth() / 19, playerImg2.getHeight());
	    playerSprites[1] = new Sprite[3];
	    Image playerImg3 = Image.createImage("/elastic soccer/player1_0.png");
	    playerSprites[1][0] = new Sprite(playerImg3, playerImg3.getWidth() / 18, playerImg3.getHeight());
	    Image playerImg4 = Image.createImage("/elastic soccer/player1_1.png");
	    playerSprites[1][1] = new Sprite(playerImg4, playerImg4.getWidth() / 18, playerImg4.getHeight());
	    Image playerImg5 = Image.createImage("/elastic soccer/player1_2.png");
	    playerSprites[1][2] = new Sprite(playerImg5, playerImg5.getWidth() / 18, playerImg5.getHeight());
	    Image ringImg = Image.createImage("/elastic soccer/ring.png");
			ringSprite = new Sprite(ringImg, ringImg.getWidth() / 18, ringImg.getHeight());
	    goalieImages = new Image[2];
	    goalieImages[0] = Image.createImage("/elastic soccer/golie0.png");
	    goalieImages[1] = Image.createImage("/elastic soccer/golie1.png");
	    groundImage = Image.createImage("/elastic soccer/ground.png");
	    goalPostImages = new Image[2];
	    goalPostImages[0] = Image.createImage("/elastic soccer/goalpost0.png");
	    goalPostImages[1] = Image.createImage("/elastic soccer/goalpost1.png");
	    timeBandImage = Image.createImage("/elastic soccer/timeBand.png");
	    soundOffImage = Image.createImage("/soccer/sound0.png");
	    soundOnImage = Image.createImage("/soccer/sound1.png");
	    vibrationOffImage = Image.createImage("/soccer/vibration0.png");
	    vibrationOnImage = Image.createImage("/soccer/vibration1.png");
	    selectorImage = Image.createImage("/soccer/selector.png");
	    ballX = screenWidth >> 1;
	    ballY = screenHeight >> 1;
	    targetX = new int[10];
	    targetY = new int[10];
	    targetAngle = new int[10];
	    // The teams are interleaved rather than split by half: player 4 stands at (225, 120) on
	    // the right and player 9 at (95, 120) on the left.
	    targetX[0] = 128;
	    targetY[0] = 40;
	    targetX[1] = 57;
	    targetY[1] = 55;
	    targetX[2] = 57;
	    targetY[2] = screenHeight - 55;
	    targetX[3] = 197;
	    targetY[3] = screenHeight - 40;
	    targetX[4] = screenWidth - 95;
	    targetY[4] = screenHeight >> 1;
	    targetX[5] = 195;
	    targetY[5] = 40;
	    targetX[6] = screenWidth - 57;
	    targetY[6] = 55;
	    targetX[7] = screenWidth - 57;
	    targetY[7] = screenHeight - 55;
	    targetX[8] = 128;
	    targetY[8] = screenHeight - 40;
	    targetX[9] = 95;
	    targetY[9] = screenHeight >> 1;
	    goalieX = new int[2];
	    goalieY = new int[2];
	    resetPositions();
	    phase = 1;
	    startTime = System.currentTimeMillis();
	    introShown = false;
	} catch (Exception exc) {
	    exc.printStackTrace();
	}
	return;
    }

    /**
     * Returns the ball and both goalkeepers to their kickoff spots, clears the selection and turns
     * players 0 to 4 to face 0 degrees and 5 to 9 to face 180; scores and the clock are left
     * untouched.
     */
    void resetPositions() {
	selectedPlayer = -1;
	targetAngle[0] = 0;
	targetAngle[1] = 0;
	targetAngle[2] = 0;
	targetAngle[3] = 0;
	targetAngle[4] = 0;
	targetAngle[5] = 180;
	targetAngle[6] = 180;
	targetAngle[7] = 180;
	targetAngle[8] = 180;
	targetAngle[9] = 180;
	goalieX[0] = 30;
	goalieY[0] = screenHeight >> 1;
	goalieX[1] = screenWidth - 30;
	goalieY[1] = screenHeight >> 1;
	ballX = screenWidth >> 1;
	ballY = screenHeight >> 1;
	introShown = false;
	return;
    }

    public final void update() {
	++tick;
	switch (phase) {
	case 1:
	    // Kickoff: after ten ticks the ball leaves the centre toward player 0 at speed 5 to 9, and
	    // the clock restarts from savedElapsed so the wait isn't counted.
	    if (tick > 10) {
		selectedPlayer = -1;
		lastPlayer = -1;
		teamSide = 1;
		ballAngle = FixedMath.angleTo(ballX, ballY, targetX[0], targetY[0]);
		speed = 5 + Math.abs(rng.nextInt() % 5);
		phase = 0;
		savedElapsed = elapsed;
		startTime = System.currentTimeMillis();
	    }
	    break;
	// Same kickoff for the other side, aimed at player 5.
	case 2:
	    if (tick > 10) {
		selectedPlayer = -1;
		lastPlayer = -1;
		teamSide = 2;
		ballAngle = FixedMath.angleTo(ballX, ballY, targetX[5], targetY[5]);
		speed = 5 + Math.abs(rng.nextInt() % 5);
		phase = 0;
		savedElapsed = elapsed;
		startTime = System.currentTimeMillis();
	    }
	    break;
	case 0:
	    // Replays a held turn key each frame; onKey acts here because phase is 0.
	    if (pendingKey != 0) {
							onKey(pendingKey);
		}
	    ball.nextFrame();
	    if (speed > 0) {
		// A kickoff at speed 9 slows to 4 over about 20 ticks, one step per fourth tick.
		if (speed > maxSpeed && tick % 4 == 0) {
		    --speed;
		}
		// trig values are fixed-point with 14 fractional bits
		ballX += speed * FixedMath.cos(ballAngle) >> 14;
		ballY += speed * FixedMath.sin(ballAngle) >> 14;
		if (ballY > 79 && ballY < 263) {
		    if (ballX < 20) {
			// A ball past x 20 on the left, moving leftward (100 to 260 degrees) inside the goal
			// mouth, scores for team B and starts the 50-tick goal pause; otherwise 360 - angle
			// mirrors its direction across the horizontal axis, so 30 becomes 330.
			if (ballAngle > 100 && ballAngle < 260 && ballY > 79 && ballY < 161) {
			    tick = 0;
			    phase = 3;
			    ++goalsTeamB;
					midlet.startCrowdSound(1);
			} else {
			    ballAngle = 360 - ballAngle;
			    if (speed < maxSpeed) {
				++speed;
			    }
							}
		    } else if (ballX > screenWidth - 20) {
			// Moving right wraps across 0 degrees, hence the two ranges 281 to 349 and 0 to 79.
			if ((ballAngle > 280 && ballAngle < 350 || ballAngle >= 0 && ballAngle < 80) && ballY > 79 && ballY < 161) {
			    tick = 0;
			    phase = 3;
			    ++goalsTeamA;
					midlet.startCrowdSound(1);
			} else {
			    ballAngle = 360 - ballAngle;
			    if (speed < maxSpeed) {
				++speed;
			    }
							}
		    }
		}
		if (ballX < 25) {
		    // Outside the goal mouth the left wall reflects the ball horizontally: 200 becomes 340
		    // by 540 - a, and 150 becomes 30 by 180 - a.
		    if (ballX < 10 && (ballY < 79 || ballY > 161)) {
			ballX = 10;
			if (ballAngle > 180) {
			    ballAngle = 540 - ballAngle;
			} else {
			    ballAngle = 180 - ballAngle;
			}
		    } else if (ballY > 75 && ballY < 87) {
			// Near the post at y 79 the direction is flipped vertically with up to 9 degrees of
			// added jitter.
			ballAngle = 360 - ballAngle + Math.abs(rng.nextInt() % 10);
		    }
		} else if (ballX > screenWidth - 25) {
		    // The right wall mirrors the left: 30 becomes 150 and 300 becomes 240.
		    if (ballX > screenWidth - 10 && (ballY < 79 || ballY > 161)) {
			ballX = screenWidth - 10;
			if (ballAngle < 90) {
			    ballAngle = 180 - ballAngle;
			} else {
			    ballAngle = 540 - ballAngle;
			}
		    } else if (ballY > 155 && ballY < 167) {
			// Near the post at y 161 the flip subtracts up to 4 degrees of jitter.
			ballAngle = 360 - ballAngle - Math.abs(rng.nextInt() % 5);
		    }
		}
		// The top and bottom edges hold the ball 10 pixels in and flip its vertical direction.
		if (ballY < 10) {
		    ballY = 10;
		    ballAngle = 360 - ballAngle;
		} else if (ballY > screenHeight - 10) {
		    ballY = screenHeight - 10;
		    ballAngle = 360 - ballAngle;
		}
		// A keeper hit inside a 15-pixel box redirects the ball: the left keeper sends it
		// rightward, with rng % 90 giving -89 to 89 and negatives wrapped, so -30 becomes 330; the
		// right keeper sends it to 91 to 269. Each hit adds one to speed.
		if (Math.abs(ballX - goalieX[0]) < 15 && Math.abs(ballY - goalieY[0]) < 15) {
		    ballAngle = rng.nextInt() % 90;
		    if (ballAngle < 0) {
			ballAngle = 360 + ballAngle;
		    }
		    ++speed;
		} else if (Math.abs(ballX - goalieX[1]) < 15 && Math.abs(ballY - goalieY[1]) < 15) {
		    ballAngle = 180 + rng.nextInt() % 90;
		    ++speed;
		}
	    }
	    // Keepers move one pixel on two of every four ticks, when tick % 4 is 0 or 1. The keeper
	    // on the ball's half follows ballY within 79 to 161; the other steps toward y 120, where
	    // it wobbles by a pixel.
	    if ((tick & 2) == 0) {
		if (ballX < screenWidth >> 1) {
		    if (goalieY[0] > ballY) {
			--goalieY[0];
		    } else {
			++goalieY[0];
		    }
		    if (goalieY[0] < 79) {
			goalieY[0] = 79;
		    } else if (goalieY[0] > 161) {
			goalieY[0] = 161;
		    }
		    if (goalieY[1] < screenHeight >> 1) {
			++goalieY[1];
		    } else {
			--goalieY[1];
		    }
		} else {
		    if (goalieY[1] > ballY) {
			--goalieY[1];
		    } else {
			++goalieY[1];
		    }
		    if (goalieY[1] < 79) {
			goalieY[1] = 79;
		    } else if (goalieY[1] > 161) {
			goalieY[1] = 161;
		    }
		    if (goalieY[0] < screenHeight >> 1) {
			++goalieY[0];
		    } else {
			--goalieY[0];
		    }
		}
	    }
	    // Loose ball: players are scanned in index order, and the first one within 15 pixels on
	    // both axes ends the scan, even when it is lastPlayer and still blocked.
	    if (selectedPlayer == -1) {
		int player = 0;
		while (player < targetX.length) {
		    if (Math.abs(targetX[player] - ballX) < 15 && Math.abs(targetY[player] - ballY) < 15) {
			if (player != lastPlayer || tick > 10) {
			    selectedPlayer = player;
			    speed = 0;
			    tick = 0;
			}
			if (selectedPlayer >= 0) {
			    // The catcher turns to face where the ball came from and the ball is parked on
			    // that side; a ball moving at 0 degrees leaves the player facing 180 with the ball
			    // 15 pixels to its left.
			    targetAngle[selectedPlayer] = (ballAngle + 180) % 360;
			    ballX = targetX[selectedPlayer] + (15 * FixedMath.cos(targetAngle[selectedPlayer]) >> 14);
			    ballY = targetY[selectedPlayer] + (15 * FixedMath.sin(targetAngle[selectedPlayer]) >> 14);
			    ballAngle = targetAngle[selectedPlayer];
			    playerX = targetX[selectedPlayer];
			    playerY = targetY[selectedPlayer];
			}
			// A computer player shoots at the left goal, aiming within 34 pixels of centre height,
			// when Math.abs(rng % 10) is 6 to 9; otherwise it passes to a random entry of its
			// passTargets row.
			if (selectedPlayer > 4) {
			    if (Math.abs(rng.nextInt() % 10) > 5) {
				ballAngle = FixedMath.angleTo(ballX, ballY, goalieX[0], (screenHeight >> 1) + rng.nextInt() % 35);
			    } else {
				passTarget = passTargets[selectedPlayer - 5][Math.abs(rng.nextInt() % passTargets[selectedPlayer - 5].length)];
				if (selectedPlayer == passTarget) {
				    passTarget = (passTarget + 1) % 10;
				    if (passTarget < 5) {
					passTarget = 5 + passTarget;
				    }
				}
				ballAngle = FixedMath.angleTo(ballX, ballY, targetX[passTarget], targetY[passTarget]);
			    }
			    // Kick speed 10 to 14 is chosen now but applied only when the ball is released.
			    nextSpeed = 10 + Math.abs(rng.nextInt() % 5);
						}
			break;
		    }
		    // Slow balls within 30 pixels of a player are steered straight at it, so passes and
		    // rebounds bend into nearby players.
		    if (speed <= maxSpeed && Math.abs(targetX[player] - ballX) < 30 && Math.abs(targetY[player] - ballY) < 30) {
			ballAngle = FixedMath.angleTo(ballX, ballY, targetX[player], targetY[player]);
		    }
		    ++player;
				}
	    } else {
		// While the ball is held, the player is drawn behind its home, opposite its facing, 5
		// pixels per wind-up stage.
		tmpAngle = (targetAngle[selectedPlayer] + 180) % 360;
		playerX = targetX[selectedPlayer] + (kickFrame * 5 * FixedMath.cos(tmpAngle) >> 14);
		playerY = targetY[selectedPlayer] + (kickFrame * 5 * FixedMath.sin(tmpAngle) >> 14);
		// Nothing happens for ten ticks after a catch. Players 0 to 4 act only once kicking is
		// set, counting kickFrame down one per tick and then releasing the ball at nextSpeed along
		// ballAngle.
		if (tick > 10) {
		    if (selectedPlayer < 5) {
			if (kicking) {
			    if (kickFrame > 0) {
				--kickFrame;
			    } else {
				lastPlayer = selectedPlayer;
				speed = nextSpeed;
				tick = 0;
				selectedPlayer = -1;
				kicking = false;
						    }
			}
		    } else if (kicking) {
			if (kickFrame > 0) {
			    --kickFrame;
			} else {
			    lastPlayer = selectedPlayer;
			    speed = nextSpeed;
			    // Kept so the kicker's sprite goes on facing the direction it kicked.
			    targetAngle[lastPlayer] = ballAngle;
			    tick = 0;
			    kicking = false;
			    selectedPlayer = -1;
					    }
		    } else if (Math.abs(ballAngle - targetAngle[selectedPlayer]) > 5) {
			targetAngle[selectedPlayer] = (targetAngle[selectedPlayer] + 5) % 360;
			ballX = targetX[selectedPlayer] + (15 * FixedMath.cos(targetAngle[selectedPlayer]) >> 14);
			ballY = targetY[selectedPlayer] + (15 * FixedMath.sin(targetAngle[selectedPlayer]) >> 14);
		    } else if (kickFrame < 2) {
			++kickFrame;
		    } else {
			kicking = true;
	                    }
		}
	    }
	    // Whole seconds played: the seconds banked before the last restart plus those since
	    // startTime, measured on MainCanvas.currentTime.
	    elapsed = savedElapsed + (MainCanvas.currentTime - startTime) / 1000L;
	    timeLeft = 300L - elapsed;
	    if (timeLeft <= 0L) {
		tick = 0;
		phase = 5;
	    }
	    break;
	case 3:
	    // After 50 ticks of the goal overlay, positions reset and the kickoff side alternates;
	    // phase takes teamSide directly because the kickoff phases share its values 1 and 2.
	    if (tick > 50) {
		resetPositions();
		if (teamSide == 1) {
		    teamSide = 2;
		} else {
		    teamSide = 1;
		}
		tick = 0;
		phase = teamSide;
	    }
	    break;
	case 5:
	    // After 70 ticks of the result overlay, the clock and positions are reset and the view
	    // moves to screen 6; the scores aren't cleared here.
	    if (tick > 70) {
		timeLeft = 0L;
		startTime = System.currentTimeMillis();
		savedElapsed = 0L;
		tick = 0;
		phase = teamSide;
		resetPositions();
		this.midlet.view.frameCount = 0;
		MainCanvas.screenState = 6;
		midlet.view.setScreen((byte)6);
	    }
	    break;
	default:
	    }
	if (tick == 40 && !introShown && phase == 5) {
	    introShown = true;
		}
	return;
    }

    /**
     * Handles one key in the pause menu (phase 4) or in play (phase 0); other phases ignore keys.
     */
    protected final void onKey(int keyCode) {
	switch (phase) {
	case 4:
	    if (keyCode == Canvas.KEY_NUM2) {
		// (i + 3) % 4 steps up with wrap, so row 0 goes to 3.
		menuIndex = (menuIndex + 3) % 4;
	    } else if (keyCode == Canvas.KEY_NUM8) {
		menuIndex = (menuIndex + 1) % 4;
	    } else if (keyCode == Canvas.KEY_NUM5) {
		switch (menuIndex) {
		case 0:
		    // Paused time isn't counted, since savedElapsed was banked when pausing and the clock
		    // restarts here.
		    startTime = System.currentTimeMillis();
		    phase = 0;
		    break;
		case 1:
		    this.midlet.view.frameCount = 0;
		    midlet.view.setScreen((byte)6);
		    break;
		case 2:
		    // Both settings toggle between 0 and 1; paint shows settings[0] with the sound images
		    // and settings[1] with the vibration images, and settings[1] also gates the shake
		    // vibration.
		    if (this.midlet.settings[0] == 0) {
			this.midlet.settings[0] = 1;
		    } else {
			this.midlet.settings[0] = 0;
				}
		    break;
		case 3:
		    if (this.midlet.settings[1] == 0) {
			this.midlet.settings[1] = 1;
		    } else {
			this.midlet.settings[1] = 0;
		    }
		    break;
		default:
		    }
		}
	    break;
	case 0:
	    // Key code -7 pauses, banking elapsed so the clock can resume from it.
	    if (keyCode == -7) {
				tick = 0;
				savedElapsed = elapsed;
				phase = 4;
	    } else if (keyCode == Canvas.KEY_NUM6) {
		// Turning needs a player 0 to 4 holding the ball for over ten ticks and not mid-kick; it
		// turns 10 degrees and carries the ball round, so 355 becomes 5.
		if (tick > 10 && selectedPlayer >= 0 && selectedPlayer < 5 && !kicking) {
		    targetAngle[selectedPlayer] = (targetAngle[selectedPlayer] + 10) % 360;
		    ballX = targetX[selectedPlayer] + (15 * FixedMath.cos(targetAngle[selectedPlayer]) >> 14);
		    ballY = targetY[selectedPlayer] + (15 * FixedMath.sin(targetAngle[selectedPlayer]) >> 14);
		    ballAngle = targetAngle[selectedPlayer];
			// Storing the key lets update repeat the turn every frame while it stays set.
			pendingKey = keyCode;
		}
	    } else if (keyCode == Canvas.KEY_NUM4) {
		if (tick > 10 && selectedPlayer >= 0 && selectedPlayer < 5 && !kicking) {
		    // Turning the other way wraps below zero, so 5 becomes 355.
		    targetAngle[selectedPlayer] = targetAngle[selectedPlayer] - 10;
		    if (targetAngle[selectedPlayer] < 0) {
			targetAngle[selectedPlayer] = 360 + targetAngle[selectedPlayer];
		    }
		    ballX = targetX[selectedPlayer] + (15 * FixedMath.cos(targetAngle[selectedPlayer]) >> 14);
		    ballY = targetY[selectedPlayer] + (15 * FixedMath.sin(targetAngle[selectedPlayer]) >> 14);
		    ballAngle = targetAngle[selectedPlayer];
			pendingKey = keyCode;
		}
	    } else if (keyCode == Canvas.KEY_NUM5) {
		if (tick > 10 && selectedPlayer >= 0 && selectedPlayer < 5 && !kicking) {
		    // Each press advances the wind-up one stage, capped at 2, and aims the ball along the
		    // facing.
		    ++kickFrame;
		    if (kickFrame > 2) {
			kickFrame = 2;
	}
		    ballAngle = targetAngle[selectedPlayer];
		}
	    } else {
		// Shake needs a loose ball and more than four ticks since the last reset; it sets
		// baseSpeed, nudges the direction by up to 19 degrees either way and vibrates for 25 ms
		// when enabled.
		if (keyCode == -6 && selectedPlayer == -1 && tick > 4) {
		    speed = baseSpeed;
		    ballAngle += rng.nextInt() % 20;
		    tick = 0;
		    if (this.midlet.settings[1] == 1) {
			this.midlet.display.vibrate(25);
		    }
		}
	    }
	    break;
	default:
	    }
	return;
    }

    /**
     * Draws back to front: field, shake label, direction ring, ball, keepers, players, goal posts,
     * phase overlay, then clock and score on top.
     */
    public final void paint(Graphics g) {
	switch (phase) {
	case 0:
	case 1:
	case 2:
	case 3:
	case 4:
	case 5:
	    // While speed equals baseSpeed and tick is under 10, as after a shake, the field is drawn
	    // at a random offset of up to 9 pixels per axis; a zero offset becomes (8, 4) so the field
	    // visibly moves.
	    if (speed == baseSpeed && tick < 10) {
		int originX = rng.nextInt() % 10;
		int originY = rng.nextInt() % 10;
		if (originX == 0 && originY == 0) {
		    originX = 8;
		    originY = 4;
		}
		g.translate(originX, originY);
		g.drawImage(groundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.translate(-originX, -originY);
	    } else {
		g.drawImage(groundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
	    g.setColor(0);
	    g.fillRect(1, screenHeight - 26, 52, 25);
	    g.setColor(16777215);
	    g.drawRect(1, screenHeight - 26, 52, 25);
	    MainCanvas.drawText("SHAKE", g, 7, screenHeight - 19);
	    if (selectedPlayer >= 0) {
		// Sprite strips hold one quarter turn in 5-degree frames: the quadrant picks a rotation
		// and the remainder picks the frame, so 135 degrees is TRANS_ROT90 with frame 9.
		switch (targetAngle[selectedPlayer] / 90) {
		case 0:
		    ringSprite.setTransform(Sprite.TRANS_NONE);
		    ringSprite.setFrame(targetAngle[selectedPlayer] / 5);
		    break;
		case 1:
		    ringSprite.setTransform(Sprite.TRANS_ROT90);
		    ringSprite.setFrame((targetAngle[selectedPlayer] - 90) / 5);
		    break;
		case 2:
		    ringSprite.setTransform(Sprite.TRANS_ROT180);
		    ringSprite.setFrame((targetAngle[selectedPlayer] - 180) / 5);
		    break;
		case 3:
		    ringSprite.setTransform(Sprite.TRANS_ROT270);
		    ringSprite.setFrame((targetAngle[selectedPlayer] - 270) / 5);
		    break;
		default:
		}
		ringSprite.setPosition(targetX[selectedPlayer] - (ringSprite.getWidth() >> 1), targetY[selectedPlayer] - (ringSprite.getHeight() >> 1));
		ringSprite.paint(g);
	    }
	    ball.setPosition(ballX - (ball.getWidth() >> 1), ballY - (ball.getHeight() >> 1));
	    ball.paint(g);
	    g.drawImage(goalieImages[0], goalieX[0], goalieY[0], Graphics.VCENTER | Graphics.HCENTER);
	    g.drawImage(goalieImages[1], goalieX[1], goalieY[1], Graphics.VCENTER | Graphics.HCENTER);
	    int i = 0;
	    while (i < targetX.length) {
		switch (targetAngle[i] / 90) {
	        case 0:
		    if (i == selectedPlayer) {
			// The selected player uses the sheet for its wind-up stage; everyone else uses sheet
			// 0.
			playerSprites[i / 5][kickFrame].setTransform(Sprite.TRANS_NONE);
			playerSprites[i / 5][kickFrame].setFrame(targetAngle[i] / 5);
		    } else {
			playerSprites[i / 5][0].setTransform(Sprite.TRANS_NONE);
			playerSprites[i / 5][0].setFrame(targetAngle[i] / 5);
			}
		    break;
	        case 1:
		    if (i == selectedPlayer) {
			playerSprites[i / 5][kickFrame].setTransform(Sprite.TRANS_ROT90);
			playerSprites[i / 5][kickFrame].setFrame((targetAngle[i] - 90) / 5);
		    } else {
			playerSprites[i / 5][0].setTransform(Sprite.TRANS_ROT90);
			playerSprites[i / 5][0].setFrame((targetAngle[i] - 90) / 5);
			}
		    break;
	        case 2:
		    if (i == selectedPlayer) {
			playerSprites[i / 5][kickFrame].setTransform(Sprite.TRANS_ROT180);
			playerSprites[i / 5][kickFrame].setFrame((targetAngle[i] - 180) / 5);
		    } else {
			playerSprites[i / 5][0].setTransform(Sprite.TRANS_ROT180);
			playerSprites[i / 5][0].setFrame((targetAngle[i] - 180) / 5);
			}
		    break;
	        case 3:
		    if (i == selectedPlayer) {
			playerSprites[i / 5][kickFrame].setTransform(Sprite.TRANS_ROT270);
			playerSprites[i / 5][kickFrame].setFrame((targetAngle[i] - 270) / 5);
		    } else {
			playerSprites[i / 5][0].setTransform(Sprite.TRANS_ROT270);
			playerSprites[i / 5][0].setFrame((targetAngle[i] - 270) / 5);
			}
		    break;
	        default:
		    }
		if (i == selectedPlayer) {
		    // The selected player is drawn at playerX and playerY, pulled back during the wind-up;
		    // the others stand at their homes.
		    playerSprites[i / 5][kickFrame].setPosition(playerX - (playerSprites[i / 5][kickFrame].getWidth() >> 1), playerY - (playerSprites[i / 5][kickFrame].getHeight() >> 1));
		    playerSprites[i / 5][kickFrame].paint(g);
		} else {
		    playerSprites[i / 5][0].setPosition(targetX[i] - (playerSprites[i / 5][0].getWidth() >> 1), targetY[i] - (playerSprites[i / 5][0].getHeight() >> 1));
		    playerSprites[i / 5][0].paint(g);
		    }
		++i;
		}
	    // Posts are drawn after the ball and players so they cover them in the goal mouth.
	    g.drawImage(goalPostImages[0], 0, 79, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(goalPostImages[1], screenWidth - 25, 79, Graphics.TOP | Graphics.LEFT);
	    int top;
	    if (phase == 5) {
		top = (screenHeight >> 1) - 36;
		g.drawImage(midlet.view.gameOverImage, screenWidth >> 1, top, Graphics.VCENTER | Graphics.HCENTER);
		top = (screenHeight >> 1) + 34;
		// Team A's result picks the image: more goals shows the won image, fewer the lose image,
		// equal the draw image.
		if (goalsTeamA > goalsTeamB) {
		    g.drawImage(midlet.view.wonImage, screenWidth >> 1, top, Graphics.VCENTER | Graphics.HCENTER);
		} else if (goalsTeamA < goalsTeamB) {
		    g.drawImage(midlet.view.loseImage, screenWidth >> 1, top, Graphics.VCENTER | Graphics.HCENTER);
		} else {
		    g.drawImage(midlet.view.matchDrawImage, screenWidth >> 1, top, Graphics.VCENTER | Graphics.HCENTER);
		    }
	    } else if (phase == 4) {
		g.drawImage(midlet.view.bandImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(midlet.view.resumeImage, screenWidth - 99 >> 1, (screenHeight >> 1) - 51, Graphics.TOP | Graphics.LEFT);
		g.drawImage(midlet.view.menuImage, screenWidth - 99 >> 1, (screenHeight >> 1) - 51 + 28, Graphics.TOP | Graphics.LEFT);
		if (midlet.settings[0] > 0) {
		    g.drawImage(soundOnImage, screenWidth - 99 >> 1, (screenHeight >> 1) - 51 + 56, Graphics.TOP | Graphics.LEFT);
		} else {
		    g.drawImage(soundOffImage, screenWidth - 99 >> 1, (screenHeight >> 1) - 51 + 56, Graphics.TOP | Graphics.LEFT);
		}
		if (midlet.settings[1] > 0) {
		    g.drawImage(vibrationOnImage, screenWidth - 99 >> 1, (screenHeight >> 1) - 51 + 84, Graphics.TOP | Graphics.LEFT);
		} else {
		    g.drawImage(vibrationOffImage, screenWidth - 99 >> 1, (screenHeight >> 1) - 51 + 84, Graphics.TOP | Graphics.LEFT);
		}
		// Selector rows are 28 pixels apart, matching the four menu entries above.
		g.drawImage(selectorImage, screenWidth - 107 >> 1, (screenHeight >> 1) - 55 + menuIndex * 28, Graphics.TOP | Graphics.LEFT);
	    } else if (phase == 3) {
		g.drawImage(midlet.view.goalImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
	    break;
	default:
	    }
	g.drawImage(timeBandImage, screenWidth >> 1, 10, Graphics.VCENTER | Graphics.HCENTER);
	// The clock shows mm:ss with zero padding, so 125 seconds left shows 02 and 05; the two small
	// squares form the colon.
	if (timeLeft / 60L < 10L) {
	    MainCanvas.drawText("0" + timeLeft / 60L, g, 142, 5);
	} else {
	    MainCanvas.drawText(String.valueOf(timeLeft / 60L), g, 142, 5);
	    }
	g.setColor(16777215);
	g.fillRect(159, 9, 2, 2);
	g.fillRect(159, 12, 2, 2);
	if (timeLeft % 60L < 10L) {
	    MainCanvas.drawText("0" + timeLeft % 60L, g, 163, 5);
	} else {
	    MainCanvas.drawText(String.valueOf(timeLeft % 60L), g, 163, 5);
	    }
	// Team A's score sits left of the clock and team B's to the right.
	MainCanvas.drawText(String.valueOf(goalsTeamA), g, 117, 5);
	MainCanvas.drawText(String.valueOf(goalsTeamB), g, 188, 5);
	return;
	}

}
