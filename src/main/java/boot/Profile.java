/*
 * Holds the player car's race state in static fields and advances and draws it each frame.
 * updateFrame turns elapsed time and key states into gear, rpm, velocity, lane position, wall
 * contact, flips, crashes, timers and stage progress, and returns the forward distance covered.
 * paint draws the HUD and the current event banner from the same fields. The constructor fills
 * gearSpeeds, which paint needs when it ends the calibration that sets timeScale for updateFrame.
 * reset and startCrash put the car into the finishing camera sequence, which updateFrame plays
 * before driving resumes. triggerEvent queues a banner that paint animates and then clears.
 */
package boot;

import javax.microedition.lcdui.Graphics;

public final class Profile
{
    /**
     * Bit 0 starts set; finishing the twelfth level sets bit difficulty + 1.
     */
    public static byte unlockMask     = 1;
	public static int levelIndex    = -1;
	public static int score         = 0;
    public static int totalScore                             = 0;
    /**
     * Stays true until paint sees the time pass introEndTime, and then timeScale is fixed.
     */
    public static boolean calibrating                             = true;
	/**
	 * Divides the elapsed milliseconds in updateFrame, so a larger value slows the simulation
	 * down.
	 */
	static float timeScale       = 1.0F;
	public static int calibrationFrames             = 0;
	/**
	 * Read once at class initialisation from the GameScreen size at that moment.
	 */
	public static int screenClip[]         = {0, 0, GameScreen.screenWidth, GameScreen.screenHeight};
	/**
	 * In milliseconds; the HUD shows timeLeft / 1000 as whole seconds.
	 */
	private static int timeLeft                             = 3000;
	/**
	 * Index into stageThresholds of the next checkpoint; reset sets it to 1, so after a reset the
	 * first checkpoint is 200.
	 */
	private static int stage                             = 0;
	/**
	 * Checkpoint distances in the units of metersComplete; the last entry also scales the HUD
	 * progress bar.
	 */
	public static int stageThresholds[] = {10, 200, 400, 700, 1000};
    public static float metersComplete                           = 0.0F;
	public static float speed                           = 0.0F;
	public static float velocityX                           = 0.0F;
	public static float velocityY                           = 0.0F;
	public static float thrust                         = 0.0F;
	public static float heading                         = 0.0F;
	static float rpm                         = 0.0F;
	public static float steering                       = 0.0F;
	public static float tuningPairs[] = {0.31F, 1.32F, 0.32F, 1.56F, 0.35F, 1.46F, 0.37F, 1.7F};
	public static long lastFrameTime                            = 0L;
	/**
	 * Gear g runs its rpm from rpmBands[g - 1] up to rpmBands[g], so the six entries cover gears 1
	 * to 5.
	 */
	private static int rpmBands[] = {0, 160, 300, 400, 480, 540};
	/**
	 * Entry g is the steady speed of gear g at band-top rpm; entry 0 is 0.
	 */
	public static float gearSpeeds[] = new float[6];
	public static int gear                       = 1;
	public static int mass                         = 100;
	/**
	 * Coefficient of the quadratic drag term dragFactor * velocity * speed.
	 */
	private static float dragFactor                   = 0.4257F;
	/**
	 * Linear drag used as brakeDrag while the car is off the walls.
	 */
	private static float rollingResistance               = 12.8F;
	/**
	 * Linear drag used as brakeDrag while the car scrapes a wall.
	 */
	private static float brakeLimit     = 112.8F;
    public static float length  = tuningPairs[1];
	public static float halfWidth      = tuningPairs[0];
	/**
	 * Sets how close to the walls the contact check starts (3 - gripLimit) and scales the lateral
	 * margin.
	 */
	private static float gripLimit       = 0.72917765F;
	/**
	 * Stays 0 until updateFrame first sets it, and each frame's value is used by the next frame's
	 * acceleration.
	 */
	private static float brakeDrag    = 0.0F;
    public static boolean carHit[];
    public static float position   = 0.0F;
	public static float cameraZ    = 0.0F;
	public static float cameraY        = 0.0F;
	private static long bonusTimer    = 0L;
	private static long overrevTimer   = 0L;
	private static long lastSkidTime  = 0L;
	public static boolean hudVisible      = true;
	public static float frameDelta       = 0.0F;
	public static boolean finishing      = false;
	public static boolean finishShown     = false;
    private static float stepFactor = 0.0F;
	private static int gearStep = 0;
	private static float distanceDelta = 0.0F;
	/**
	 * Written by paint only; updateFrame uses its own local of the same name.
	 */
	private static long frameTime = System.currentTimeMillis();
	public static long introEndTime = 0L;
    public static boolean paused = false;
    public static int lapCount = 0;
    public static int nextStep = 0;
    public static int chosenIndex = 0;
    /**
     * A speed below entry k forces gear k + 1 or lower; after an upshift into gear g, velocityX is
     * raised to at least entry g - 2.
     */
    private static float speedLimits[] = {0.3F, 3F, 8F, 15F};
    
    public static void addScore(int i)
    {
    	if(GameScreen.difficulty == 1)
    		i = (i * 3) / 2;
    	else if(GameScreen.difficulty == 2)
    		i *= 2;
        // bonus grows in whole steps of elapsed time since a fixed epoch
        long l = System.currentTimeMillis() - 1230760865281L;
        // Each whole step adds half a percent of i, and the compound assignment truncates the
        // double back to int: i = 100 with 2 steps gives 101.
        i += (double)i * (l / 1000000000L) / (double)200;
        score += i;
    }

    public Profile()
    {
    	gearSpeeds[0] = 0.0F;
    	for(int i = 1; i < 6; i++)
    	{
    		float f = dragFactor;
    		float f1 = rollingResistance;
    		float f2 = -rpmBands[i];
            // Positive root of dragFactor * v^2 + rollingResistance * v - rpmBands[i] = 0, the
            // speed where drag equals band-top rpm in updateFrame's force balance; for gear 1
            // (160) this is about 9.50, and for gear 5 (540) about 23.62.
            gearSpeeds[i] = (float)((-f1 + Math.sqrt((f1 * f1) - 4F * f * f2)) / 2D / (double)f);
    	}
    }

    public static void paint(Graphics g)
    {
    	g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        frameTime = System.currentTimeMillis();
        // count frames until the intro ends to derive the time scale
    	if(calibrating)
        {
            if(frameTime < introEndTime)
            {
                calibrationFrames++;
            } else
            {
                calibrating = false;
                // Fewer frames during the intro give a larger timeScale: 100 frames give f = 0.05
                // and 23.62 * 0.05 = 1.18 < 1.5, so timeScale is 1; 50 frames give about 1.57.
                float f = 5F / (float)calibrationFrames;
                if(gearSpeeds[gearSpeeds.length - 1] * f < 1.5F)
                    timeScale = 1.0F;
                else
                    timeScale = (f * gearSpeeds[gearSpeeds.length - 1]) / 1.5F;
            }
        }
        if(hudVisible)
        {
            int barHeight = 100;
            if(GameScreen.screenHeight < 160)
                barHeight = 65;
            // Marker offset in pixels; 500 of 1000 on a 100-pixel bar gives 50.
            int i = (int)((float)(barHeight * metersComplete) / (float)stageThresholds[stageThresholds.length - 1]);
            g.setColor(0xffffff);
            g.drawLine(12, GameScreen.screenHeight - 10, 12, GameScreen.screenHeight - barHeight - 10);
            g.drawImage(GameMenu.images[9], 12, (GameScreen.screenHeight - 10) - i, Graphics.TOP | Graphics.LEFT);
            for(int j = 0; j < stageThresholds.length; j++)
            {
                // One tick per checkpoint; 200 on a 100-pixel bar sits 20 pixels up.
                int k = (barHeight * stageThresholds[j]) / stageThresholds[stageThresholds.length - 1];
                g.drawLine(13, (GameScreen.screenHeight - 10) - k, 16, (GameScreen.screenHeight - 10) - k);
            }

            g.drawImage(GameMenu.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
            // Needle angle in degrees is speed * 3.6 * 3 * 18 / 30, so a speed of about 13.9 gives
            // 90.
            float f1 = speed * 3.6F * 3F;
            float f2 = f1 * 18F / 30F;
            // The needle pivots at (24, 24) with length 16; angle 0 points to (8, 24) and 90 to
            // (24, 8), since cos(-a) equals cos(a).
            int l1 = 24 - (int)(16D * Math.sin(Math.toRadians(f2)));
            int k1 = 24 - (int)(16D * Math.cos(Math.toRadians(-f2)));
            g.setColor(0xffffff);
            g.drawLine(24, 24, k1, l1);
            // Share of the current gear's band scaled to 20 pixels; the black rectangle then hides
            // the rest. In gear 2 at rpm 230, l2 = 20 * 70 / 140 = 10, covering x 17 to 27.
            int l2 = (int)((float)(20 * (rpm - (float)rpmBands[gear - 1])) / (float)(rpmBands[gear] - rpmBands[gear - 1]));
            if(l2 < 0) l2 = 0;
            g.setColor(0);
            g.fillRect(7 + l2, 36, 20 - l2, 9);
            BitmapText.drawBytes(g, BitmapText.toDigits(gear), 35, 40, 5, screenClip, 0);
            // The shift hint appears on difficulty 0 once rpm is 9/20 into the band (72 in gear
            // 1), a little after updateFrame starts accepting an upshift at 8/20 (64).
            if(GameScreen.difficulty == 0 && gear < rpmBands.length - 1 && rpm > (float)rpmBands[gear - 1] + (float)(((rpmBands[gear] - rpmBands[gear - 1]) * 9) / 20))
            {
            	g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.drawImage(GameMenu.images[8], 10, 50, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // drawNumber returns the drawn width, which places glyph 107 just left of the score
            // and the clock image left of the seconds.
            int numberWidth = BitmapText.drawNumber(g, score, GameScreen.screenWidth - 10, 10);
            BitmapText.drawGlyph(g, 107, (GameScreen.screenWidth - 15) - numberWidth, 10, 2, screenClip);
            numberWidth = BitmapText.drawNumber(g, timeLeft / 1000, GameScreen.screenWidth - 10, 30);
            g.drawImage(GameMenu.images[6], (GameScreen.screenWidth - 15) - numberWidth, 27, Graphics.TOP | Graphics.RIGHT);
        }
        
        if(paused)
        {
        	BitmapText.drawText(g, 7, 2, GameScreen.screenHeight, 8, screenClip);
        	BitmapText.drawText(g, 8, GameScreen.screenWidth - 2, GameScreen.screenHeight, 10, screenClip);
        }
        else
            BitmapText.drawText(g, 9, GameScreen.screenWidth - 2, GameScreen.screenHeight, 10, screenClip);
        
        // A banner is drawn for eventTimer values 7 down to -7, fifteen unpaused paints, and is
        // then dropped. Pausing stops the countdown, so the banner resumes afterwards.
        if(!paused && pendingEvent != -1)
        {
        	if(pendingEvent != 56)
            {
                byte eventText[] = BitmapText.getText(pendingEvent);
                
                int k = BitmapText.measureWidth(eventText, 0, eventText.length) / 2;
                int i1 = 0;
                // For timer values -3..3 the text is drawn centred; otherwise each glyph gets
                // |eventTimer| - 3 extra pixels of spacing (4 down to 1), so the text closes up
                // and then spreads out again.
                if(Math.abs(eventTimer) < 4)
                	BitmapText.drawText(g, pendingEvent, GameScreen.screenWidth / 2 - k, GameScreen.screenHeight/2, 4, screenClip);
                else
                {
                    for(int l1 = 0; l1 < eventText.length; l1++)
                    {
                        // Shifts the start left by half the added spacing to keep the text
                        // centred: 5 glyphs at |eventTimer| = 7 add 16 pixels, so the start moves
                        // 8 left.
                        int k2 = (k + (((eventText.length - 1) * (Math.abs(eventTimer) - 3)) / 2));
                        i1 += BitmapText.drawGlyph(g, eventText[l1], ((GameScreen.screenWidth / 2 - k2) + i1) + l1 * (Math.abs(eventTimer) - 3), GameScreen.screenHeight/2, 4, screenClip);
                    }
                }
            } else
            {
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Event 56 draws the wrapped text that updateFrame left in BitmapText.buffer and
                // lineStarts, and the value drawLines returns replaces lineCount.
                BitmapText.lineCount = BitmapText.drawLines(g, BitmapText.buffer, BitmapText.lineStarts, BitmapText.lineCount, new int[] {
                    0, 0, GameScreen.screenWidth, GameScreen.screenHeight
                }, 5, 0, 0);
            }
        	eventTimer--;
            if(eventTimer < -7)
                pendingEvent = -1;
        }
    }

    public static strictfp float updateFrame()
    {
    	long frameTime = System.currentTimeMillis();
        if(lastFrameTime == 0)
            lastFrameTime = frameTime;
        // The +1 keeps frameDelta above zero when two frames share a millisecond; right after
        // reset, lastFrameTime is 0, so the first frame gives 1 / timeScale.
        frameDelta = (frameTime - lastFrameTime + 1) / timeScale;
        lastFrameTime = frameTime;
        // The compound assignment truncates to int: 3000 - 33.3 leaves 2966.
        timeLeft -= frameDelta;

        if(Stage3D.effectActive || Stage3D.setState[0] > -2 || Stage3D.setState[1] > -2 || Stage3D.setState[2] > -2)
        	Stage3D.updateParticles();
        
        // Two phases, each returning frameDelta / 300 instead of a distance and skipping input,
        // timers and stage checks. First cameraZ rises until it passes 2, then the car state is
        // rebuilt at the lane start. Next cameraZ falls back to 0 and driving resumes; at
        // frameDelta 30 each phase lasts about 20 frames.
        if(finishing)
        {
            if(!finishShown)
            {
                cameraZ += frameDelta / 300F;
                Stage3D.activeGroup.setTranslation(position, cameraY, cameraZ);
                if(cameraZ > 2)
                {
                    speed = 0;
                    velocityX = 0;
                    velocityY = 0;
                    thrust = 0;
                    rpm = 0;
                    steering = 0;
                    gear = 1;
                    finishShown = true;
                    // The start lane comes from entry 1 + 2 * mode of Car.laneLimits, the same
                    // lane reset uses.
                    position = Car.laneLimits[1 + (2 * GameScreen.mode)];
                    cameraZ = 2;
                    cameraY = 0;
                    heading = 0;
                    Stage3D.activeGroup.setTranslation(position, cameraY, cameraZ);
                    Stage3D.activeGroup.setRotation(0, 0, 0, 0);
                    Stage3D.groupMatrix.reset();
                    Stage3D.activeGroup.bindJoint(Stage3D.groupMatrix);
                    float translation[] = new float[3];
                    Stage3D.camera.getTranslation(translation);
                    Stage3D.camera.setTranslation(position / 2F, translation[1], translation[2]);
                    Stage3D.removeSet(-1);
                    Stage3D.setChildVisible(Stage3D.activeGroup, 0, true);
                    Stage3D.setChildVisible(Stage3D.activeGroup, 1, false);
                    Stage3D.setChildVisible(Stage3D.activeGroup, 5, true);
                    Stage3D.setChildVisible(Stage3D.activeGroup, 2, GameScreen.isSpecialMode);
                    Stage3D.setChildVisible(Stage3D.activeGroup, 4, GameScreen.isSpecialMode);
                    GameScreen.flipping = false;
                }
            } else
            {
                cameraZ -= frameDelta / 300F;
                if(cameraZ <= 0)
                {
                    cameraZ = 0;
                    finishing = false;
                    GameScreen.flipping = false;
                }
                Stage3D.activeGroup.setTranslation(position, cameraY, cameraZ);
            }
            return frameDelta / 300F;
        }
        // Steering only works while heading is near zero, and it copies the previous frame's
        // thrust, because thrust is recomputed below.
        if(GameScreen.keyStates[GameScreen.KEY_LEFT] && BitmapText.isNearZero(heading))
        {
            steering = -thrust;
        } else
        if(GameScreen.keyStates[GameScreen.KEY_RIGHT] && BitmapText.isNearZero(heading))
        {
            steering = thrust;
        } else
        {
            steering = 0;
        }
        if(GameScreen.keyStates[GameScreen.KEY_FIRE] || GameScreen.keyStates[GameScreen.KEY_UP])
        {
            // Both keys are cleared so that one press makes only one shift attempt.
            GameScreen.keyStates[GameScreen.KEY_FIRE] = false;
            GameScreen.keyStates[GameScreen.KEY_UP] = false;
            // An upshift needs rpm 8/20 into the band (64 in gear 1, 216 in gear 2); pressing
            // earlier drops rpm to 0.
            if(rpm >= rpmBands[gear - 1] + ((rpmBands[gear] - rpmBands[gear - 1]) * 8) / 20)
            {
                if(gear < rpmBands.length - 1)
                {
                    gear++;
                    rpm = rpmBands[gear - 1];
                    float f7 = velocityX;
                    velocityX = Math.max(speedLimits[gear - 2], velocityX);
                    // velocityY is scaled by the same factor as velocityX, so the direction of
                    // travel is kept.
                    velocityY = (velocityX * velocityY) / f7;
                }
            } else
            {
                rpm = 0;
            }
        }
        // thrust is taken before rpm is clamped to the band top, so it can briefly exceed it.
        thrust = (float)Math.sqrt(rpm * rpm + steering * steering);
        rpm = Math.min(rpmBands[gear], rpm);
        // If rpm is pinned at the band top below top gear, overrevTimer arms 10 ms ahead. When it
        // expires, rpm and thrust drop to 0 and event 56 fires.
        if(!BitmapText.isNearZero(rpm - rpmBands[gear]) || gear >= rpmBands.length - 1) {
	        overrevTimer = 0;
       	}
        else if(overrevTimer == 0)
            overrevTimer = lastFrameTime + 10L;
        if(lastFrameTime > overrevTimer && overrevTimer != 0)
        {
            rpm = thrust = 0;
            triggerEvent((short)56);
            BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer = BitmapText.getText(56), (GameScreen.screenWidth * 9) / 10);
            overrevTimer = 0;
        }
        // In gear 5, staying above 95% of the top gear speed (about 22.4) with thrust above 486
        // for 6000 ms earns addScore(30) and event 55; leaving that range clears the timer.
        if(gear == 5)
        {
            if((speed - (gearSpeeds[gearSpeeds.length - 1] * 19F) / 20F) > 0 && (thrust - (rpmBands[gearSpeeds.length - 1] * 9) / 10) > 0)
            {
                if(bonusTimer == 0)
                    bonusTimer = lastFrameTime + 6000L;
            } else
            {
                bonusTimer = 0;
            }
            if(lastFrameTime > bonusTimer && bonusTimer != 0)
            {
                addScore(30);
                triggerEvent((short)55);
                bonusTimer = 0;
            }
        }
        // Each frame rpm closes stepFactor / (8 * gear) of its gap to the band top, so higher
        // gears climb more slowly: gear 2 at frameDelta 50 closes 0.5 / 16, about 3.1%.
        stepFactor = frameDelta / 100;
        gearStep = gear << 3;
        if(gear < rpmBands.length)
            rpm += ((rpmBands[gear] - rpm) * stepFactor) / (float)gearStep;
        if(GameScreen.keyStates[GameScreen.KEY_DOWN])
        {
            // Braking removes a fixed share of the band-top rpm and of the gear's top speed, with
            // both clamped at zero.
            rpm -= (stepFactor * rpmBands[gear]) / gearStep;
            velocityX -= (gearSpeeds[gear] * stepFactor) / gearStep;
            if(velocityX < 0)
                velocityX = 0;
            if(rpm < 0)
                rpm = 0;
        }
        // rpm acts as forward force and steering as sideways force, less quadratic drag and the
        // linear brakeDrag chosen in the previous frame, divided by mass and integrated over
        // frameDelta / 1000.
        float f1 = (rpm - dragFactor * velocityX * speed - brakeDrag * velocityX) / (float)mass;
        float f2 = (steering - dragFactor * velocityY * speed - brakeDrag * velocityY) / (float)mass;
        velocityX += (frameDelta * f1) / 1000f;
        velocityY += (frameDelta * f2) / 1000f;
        speed = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        // distanceDelta is forward travel, returned and added to metersComplete; f4 is sideways
        // travel.
        distanceDelta = (frameDelta * velocityX) / 1000f;
        float f4 = (frameDelta * velocityY) / 1000f;
        // Downshifts happen below speedLimits. rpm is reset to a fixed value inside the lower
        // band.
        if(speed < speedLimits[0] && gear > 1)
        {
            // Only the first matching branch runs, so a speed of 2 in gear 5 drops straight to
            // gear 2 with rpm 220.
            gear = 1;
            rpm = 70;
        } else
        if(speed < speedLimits[1] && gear > 2)
        {
            gear = 2;
            rpm = 220;
        } else
        if(speed < speedLimits[2] && gear > 3)
        {
            gear = 3;
            rpm = 340;
        } else
        if(speed < speedLimits[3] && gear > 4)
        {
            gear = 4;
            rpm = 430;
        }
        position += f4;
        Stage3D.activeGroup.translate(f4, 0, 0);
        float translation[] = new float[3];
        Stage3D.camera.getTranslation(translation);
        // The camera follows the car sideways at half its lateral offset.
        Stage3D.camera.setTranslation(position / 2F, translation[1], translation[2]);
        // The direction matrix needs velocity / speed, so it is left unchanged when the car is
        // almost still.
        if(!BitmapText.isNearZero(speed))
        {
            float f5 = velocityY / speed;
            float f6 = velocityX / speed;
            // These entries form a rotation about the vertical axis with cosine velocityX / speed
            // and sine velocityY / speed.
            Car.rotationMatrix[0] = f6;
            Car.rotationMatrix[2] = -f5;
            Car.rotationMatrix[8] = f5;
            Car.rotationMatrix[10] = f6;
            Stage3D.groupMatrix.setMatrix(Car.rotationMatrix);
            Stage3D.activeGroup.bindJoint(Stage3D.groupMatrix);
        }
        if(GameScreen.flipping)
        {
            // Each flipping frame turns the car 10 degrees about X. The camera rises until
            // flipAngle reaches 180, then falls, and moves 0.1 nearer each frame. The flip ends
            // once flipAngle passes 360, 37 frames after starting from 0.
            Stage3D.activeGroup.rotate(-10F, 1.0F, 0.0F, 0.0F);
            GameScreen.flipAngle += 10;
            cameraY += GameScreen.flipAngle >= 180 ? -0.1F : 0.1F;
            cameraZ -= 0.1F;
            Stage3D.activeGroup.setTranslation(position, cameraY, cameraZ);
            if(GameScreen.flipAngle > 360)
                GameScreen.flipping = false;
        } else
        if(GameScreen.flipAngle > 0)
        {
            // The first frame after a flip stops the car and starts a crash, with finishShown
            // cleared so the finishing sequence starts from its first phase.
            GameScreen.flipAngle = 0;
            speed = 0.0F;
            velocityX = 0.0F;
            velocityY = 0.0F;
            thrust = 0.0F;
            rpm = 0.0F;
            steering = 0.0F;
            gear = 1;
            startCrash();
            finishShown = false;
        }
        metersComplete += distanceDelta;
        // Contact is tested only beyond 3 - gripLimit (about 2.27). f3 widens the car's reach by
        // its sideways share of speed, so a car at 2.5 moving straight (velocityY 0) still clears
        // the 2.8 wall.
        if(Math.abs(position) > 3F - gripLimit)
        {
            float f3;
            f3 = BitmapText.absFloat((velocityY * gripLimit) / speed);
            boolean hitWall = true;
            if(position > 0 && position + f3 > 2.8D)
            {
                // The car is pushed back so that position plus f3 is exactly 2.8. Wall drag
                // replaces rolling drag for the next frame, and rpm drops by twice its normal
                // climb but not below 5.
                position = 2.8F - f3;
                // The sign of velocityY picks which end of the car the sparks come from; the left
                // wall uses the opposite sign.
                int i1 = velocityY <= 0 ? -1 : 1;
                Stage3D.spawnEffect(halfWidth, (-length / 2F + 0.2F) * (float)i1, -velocityY / speed, velocityX / speed);
                Stage3D.activeGroup.setTranslation(position, cameraY, cameraZ);
                brakeDrag = brakeLimit;
                rpm -= (stepFactor * 2.0F * (rpmBands[gear] - rpm)) / gearStep;
                if(rpm <= 5)
                    rpm = 5;
            } else
            if(position < 0 && position + -f3 < -2.8D)
            {
                position = -2.8F + f3;
                int j1 = velocityY <= 0 ? 1 : -1;
                Stage3D.spawnEffect(-halfWidth, (-length / 2F + 0.2F) * (float)j1, -velocityY / speed, velocityX / speed);
                Stage3D.activeGroup.setTranslation(position, cameraY, cameraZ);
                brakeDrag = brakeLimit;
                if((rpm -= (stepFactor * 2.0F * (rpmBands[gear] - rpm)) / gearStep) <= 5)
                    rpm = 5;
            } else
            {
                hitWall = false;
                brakeDrag = rollingResistance;
            }
            // Touching a wall while heading is non-zero crashes the car and spawns set 1 for the
            // player.
            if(hitWall && !BitmapText.isNearZero(heading))
            {
                startCrash();
                finishShown = false;
                Stage3D.spawnSet(-1, 1);
            }
        } else
        {
            brakeDrag = rollingResistance;
        }
        // Running out of time, unless GameScreen.cheatTwo is set, shows text 33 and text 31 joined
        // by the byte in separator, wrapped to 90% of the screen width, then resets the race.
        if(timeLeft < 0 && !GameScreen.cheatTwo)
        {
            GameScreen.gameState = 0;
            GameMenu.screenId = 9;
            BitmapText.buffer = BitmapText.getText(33);
            byte separator[] = {-2};
            BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, separator, BitmapText.buffer.length, 0, 1);
            BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.getText(31), BitmapText.buffer.length, 0, 1);
            BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer, (GameScreen.screenWidth * 9) / 10);
            reset();
            MidiPlayer.play(2);
        }
        if(!BitmapText.isNearZero(heading) && !BitmapText.isNearZero(speed))
            Stage3D.activeGroup.rotate(heading, 0.0F, 1.0F, 0.0F);
        if(metersComplete > (float)stageThresholds[stage])
        {
            addScore(100);
            // Time left also pays: 12000 ms left adds addScore(120) on top of the 100.
            addScore(timeLeft / 100);
            stage++;
            if(stage < stageThresholds.length)
            {
                // A checkpoint reached with more than one second left shows event 48, otherwise
                // event 54; either way the clock refills to 30 seconds.
                if(timeLeft > 1000)
                    triggerEvent((short)48);
                else
                    triggerEvent((short)54);
                timeLeft = 30000;
                MidiPlayer.play(4);
            } else
            {
                GameScreen.gameState = 0;
                GameMenu.screenId = 9;
                GameMenu.scoreSent = false;
                // totalScore and the score digits are read before reset() zeroes score.
                totalScore += score;
                // This is the pre-increment GameScreen.level.
                levelIndex = ++GameScreen.level - 1;
                BitmapText.buffer = BitmapText.getText(32);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.encodeText(new StringBuffer().append(levelIndex + 1).append("/12").toString()), BitmapText.buffer.length, 0, 1);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, new byte[] {-2}, BitmapText.buffer.length, 0, 1);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.getText(37), BitmapText.buffer.length, 0, 1);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.toDigits(score), BitmapText.buffer.length, 0, 1);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, new byte[] {-2}, BitmapText.buffer.length, 0, 1);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.getText(38), BitmapText.buffer.length, 0, 1);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.toDigits(totalScore), BitmapText.buffer.length, 0, 1);
                BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, new byte[] {-2}, BitmapText.buffer.length, 0, 1);
                // After the 12th level, levelIndex returns to -1 and a bit of unlockMask is set:
                // difficulty 0 sets 2, difficulty 1 sets 4, difficulty 2 sets 8.
                if(levelIndex < 11)
                	BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.getText(31), BitmapText.buffer.length, 0, 1);
                else {
                	BitmapText.buffer = BitmapText.insertBytes(BitmapText.buffer, BitmapText.getText(44), BitmapText.buffer.length, 0, 1);
                	levelIndex = -1;
                		unlockMask |= 1 << (GameScreen.difficulty + 1);
            	}
                // The results text is wrapped and the settings are saved before reset() and the
                // music change.
                BitmapText.lineStarts = BitmapText.wrapLines(BitmapText.buffer, (GameScreen.screenWidth * 9) / 10);
                BitmapText.saveSettings();
                reset();
                MidiPlayer.play(1);
            }
        }
        // Once BitmapText.savedTime is set and the frame time passes it, play stops and screen 16
        // is shown.
        if(BitmapText.savedTime != -1L && lastFrameTime > BitmapText.savedTime){
            GameScreen.gameState = 0;
            GameMenu.setScreen(16);
        }
        return distanceDelta;
    }

    /**
     * Clears the run, puts the car at the start lane with its default model parts and removes the
     * player's set and each CarPhysics car's set. It ends with finishing true and finishShown
     * false, so the next updateFrame calls play the finishing camera sequence from the start.
     * timeLeft becomes 45000 and stage 1.
     */
    public static final void reset()
    {
        pendingEvent = -1;
        metersComplete = 0;
        score = 0;
        speed = 0;
        velocityX = 0;
        velocityY = 0;
        thrust = 0;
        heading = 0;
        rpm = 0;
        steering = 0;
        lastFrameTime = 0;
        gear = 1;
        stage = 1;
        timeLeft = 45000;
        position = Car.laneLimits[1 + (2 * GameScreen.mode)];
        cameraZ = 0;
        cameraY = 0;
        Stage3D.activeGroup.setTranslation(position, cameraY, cameraZ);
        Stage3D.activeGroup.setRotation(0, 0, 0, 0);
        Stage3D.groupMatrix.reset();
        Stage3D.activeGroup.bindJoint(Stage3D.groupMatrix);
        Stage3D.setChildVisible(Stage3D.activeGroup, 0, true);
        Stage3D.setChildVisible(Stage3D.activeGroup, 1, false);
        Stage3D.setChildVisible(Stage3D.activeGroup, 5, true);
        Stage3D.setChildVisible(Stage3D.activeGroup, 2, GameScreen.isSpecialMode);
        Stage3D.setChildVisible(Stage3D.activeGroup, 4, GameScreen.isSpecialMode);
        GameScreen.flipping = false;
        GameScreen.flipAngle = 0;
        Stage3D.removeSet(-1);
        for(int i = 0; i < CarPhysics.carCount; i++)
            Stage3D.removeSet(i);
        // Any exception while disabling effects is ignored, so the finish
        // sequence below still starts.
        try
        {
            for(int j = 0; j < Stage3D.sparkModels.length; j++)
                Stage3D.sparkModels[j].setVisible(false);

        }
        catch(Exception exception) { }
        finishing = true;
        finishShown = false;
    }

    public static final void triggerEvent(short event)
    {
        // A new event replaces any banner on screen and restarts its countdown at 7.
        pendingEvent = event;
        eventTimer = 7;
        // A second event 49 within 1500 ms of the previous one shows as 51; lastSkidTime moves on
        // every 49, so a rapid series keeps showing 51.
        if(event == 49)
        {
            if(lastFrameTime < lastSkidTime + 1500L)
                pendingEvent = 51;
            lastSkidTime = lastFrameTime;
        }
    }

    /**
     * Only sets the flag and hides child 4; updateFrame animates the flip and starts the crash
     * when it ends.
     */
    public static final void startFlip()
    {
        GameScreen.flipping = true;
        Stage3D.setChildVisible(Stage3D.activeGroup, 4, false);
    }

    /**
     * Swaps child 0 for child 1 and hides 2 and 4. finishShown is left unchanged, so the callers
     * in updateFrame clear it to start the sequence from its first phase.
     */
    public static final void startCrash()
    {
        finishing = true;
        Stage3D.setChildVisible(Stage3D.activeGroup, 0, false);
        Stage3D.setChildVisible(Stage3D.activeGroup, 1, true);
        Stage3D.setChildVisible(Stage3D.activeGroup, 2, false);
        Stage3D.setChildVisible(Stage3D.activeGroup, 4, false);
    }

    /**
     * Counts down from 7 in paint; the banner is dropped once it goes below -7.
     */
    private static int eventTimer = 0;
    /**
     * -1 means no banner is pending.
     */
    private static short pendingEvent = -1;
    
}
