/*
 * Simulates one traffic car on a scrolling road and keeps its 3D node in step with that
 * simulation. The constructor picks mass, gear force thresholds and a model by car type, then
 * derives a balancing speed for each gear. Each frame update() applies lateral steering and
 * damping, throttle with gear changes and road-edge handling, integrates speeds into positions and
 * orients the node. Every tenth tick it also runs respawn() and a lane and braking check against
 * the shared CarPhysics.cars array. Cars outside the forward window from -50 to 8 are respawned,
 * and cars that spin out stay retired until then.
 */
package boot;

import unnamed.Joint;
import unnamed.NodeGroup;

public final class Car {

    /**
     * Matrix buffer for rotation calculations
     */
    public static float[] rotationMatrix = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    /**
     * Lateral lane limits, two per mode
     */
    public static float[] laneLimits = {0.6f, 2, 0.6f, 2, 1.2f, 2.4f};
    /**
     * Force thresholds per gear for each car type
     */
    private static int[][] thresholdTable = {
        {0, 160, 300, 400, 480, 540},
        {0, 160, 300, 400, 480, 540},
        {0, 160, 300, 400, 480, 540},
        {0, 160, 300, 400, 480, 540}
    };
    /**
     * Car mass approximations
     */
    private static int[] carMasses = {100, 140, 150, 200};
    /**
     * Lane flags set by the car position, front lanes first, back lanes from index 4
     */
    public static boolean[] hitFlags = new boolean[8];
    /**
     * Matrix for transformations
     */
    private Joint transform = new Joint();
    /**
     * Index of the car according to order of instantiation
     */
    public byte carIndex;
    /**
     * Car lateral position
     */
    public float lateralPos;
    /**
     * Car forward position
     */
    public float forwardPos;
    /**
     * Forward position used when the car respawns
     */
    private float spawnPos = -3;
    /**
     * Driving direction, 1 or -1
     */
    public int direction = -1;
    /**
     * Reference to the visual object
     */
    private NodeGroup node;
    /**
     * Car total speed
     */
    public float speed;
    /**
     * Car speed forward
     */
    public float forwardSpeed = 0;
    /** Car speed lateral */
    public float lateralSpeed = 0;
    /**
     * A nonzero yaw rotates the node again on every moving frame, so it accumulates; respawn()
     * sets it back to 0.
     */
    public float yaw = 0;
    private static float dragCoefficient = 0.4257F;
    private float friction;
    /**
     * Evaluates to 112.8, used instead of the mass-based friction while a slower car is held
     * against the road edge.
     */
    private static float impactFriction = 0.2F * 564;
    public float totalSpeed = 0;
    private float throttle = 0;
    public float lateralForce = 0;
    /** Force thresholds per gear */
    private int[] thresholds = {0, 150, 350, 500, 800};
    private float[] targetSpeeds = new float[6];
    /**
     * Current gear, indexing both thresholds and targetSpeeds; respawn() sets it to 0, 1 or 2 and
     * update() raises it up to the last index.
     */
    private int stage = 1;
    
    public float mass;
    public float maxX;
    public float minX;
    /** Rotation angle */
    public float roll;
    // flags
    public boolean retired = false;
    /**
     * -1 means no lane change; 2 steers toward larger lateralPos, and any other value steers
     * toward smaller.
     */
    private int turnState = -1;
    private boolean spinning = false;
    private int spinTime = 0;
    // rival state
    public int rivalIndex = -2;
    boolean[] carFlags = new boolean[CarPhysics.carCount];

    /**
     * Constructs a new Car object
     * @param carType Type of the car, starting at 1
     * @param carIndex The internal index of the car
     */
    public Car(final byte carType, final byte carIndex) {
        // carType starts at 1, so 0 or a value above 4 throws ArrayIndexOutOfBoundsException here
        // and in thresholdTable.
        this.mass = (float) carMasses[carType - 1];
        // Friction grows with mass at 12.8 per 100 units, so a type 2 car (mass 140) gets 17.92.
        this.friction = 12.8F * mass / 100F;
        // The table row has six entries and replaces the field before initSpeeds(), so
        // targetSpeeds is filled up to index 5.
        this.thresholds = thresholdTable[carType - 1];
        initSpeeds();
        // ofs selects this type's pair in Stage3D.setIndices, and the model variant is drawn from
        // the pair's difference.
        int ofs = (carType - 1) << 1;
        node = Stage3D.buildGroup(carType, BitmapText.randomInt(Stage3D.setIndices[ofs+1]-Stage3D.setIndices[ofs]));
        // tuningPairs holds two values per type, indices 0 and 1 for type 1; minX later narrows
        // the road edge to 3 - minX.
        minX = Profile.tuningPairs[(carType<<1)-2];
        maxX = Profile.tuningPairs[(carType<<1)-1];
        Stage3D.world.addChild(node);
        node.addChild(transform);
        // forwardPos 100 lies outside the -50..8 window, so the first respawn() check repositions
        // the car.
        node.setTranslation(lateralPos = 10, 0, forwardPos = 100);
        this.carIndex = carIndex;
    }

    /**
     * Solves dragCoefficient*v*v + friction*v = threshold for each gear, the speed where drag and
     * friction balance that force. For mass 100 (friction 12.8) and threshold 160 the discriminant
     * is 163.84 + 272.45 = 436.29, its root about 20.89, giving (20.89 - 12.8) / 0.8514, about
     * 9.5.
     */
    private void initSpeeds() {
        // stationary
        targetSpeeds[0] = 0;
        // moving
        for (int gear = 1; gear < thresholds.length; gear++) {
            float a = dragCoefficient;
            float b = friction;
            float c = -thresholds[gear];
            targetSpeeds[gear] = (float) ((-b + Math.sqrt(b * b - 4 * a * c)) / 2.0D / a);
        }
    }
    /**
     * Counts frames modulo 10; the AI block runs when it wraps to 0.
     */
    private int tick = 0;

    /**
     * Updates car movement, collision detection and visual representation.
     * @param levelSpeed Speed of the level 
     */
    public final void update(final float levelSpeed) {
        //---------------------------------- Respawn logic
        tick++;
        tick%=10;
        // Retired cars skip all physics and only drift with the level until respawn() finds them
        // outside the window.
        if (retired) {
            forwardPos += levelSpeed;
            node.translate(0, 0, levelSpeed);
            respawn();
            return;
        } else {
            // LATERAL PHYSICS
            if (turnState != -1) {
                // The steering force is the previous gear's threshold. turnState 2 stops once
                // lateralPos passes the mode's second laneLimits value, others once below the
                // first; mode 2 uses 1.2 and 2.4.
                lateralForce = turnState == 2 ? thresholds[stage - 1] : (-thresholds[stage - 1]);
                // stop lateral acceleration at limit
                if (turnState == 2) {
                    if (lateralPos > laneLimits[(GameScreen.mode << 1) + 1]) {
                        lateralSpeed = 0;
                        lateralForce = 0;
                        // turnState = -1 == not in turn mode
                        turnState = -1;
                    }
                } else if (lateralPos < laneLimits[(GameScreen.mode << 1)]) {
                    lateralSpeed = 0;
                    lateralForce = 0;
                    turnState = -1;
                }
            }
            // Without steering, lateral motion is damped by a counter-force of a tenth of the gear
            // threshold (integer division, 300 gives 30) and a 1% speed loss per frame, zeroing
            // both once near zero.
            if (!BitmapText.isNearZero(lateralSpeed) && this.turnState == -1 && !spinning) {
                lateralForce += lateralSpeed > 0 ? (-thresholds[stage] / 10) : thresholds[stage] / 10;
                lateralSpeed -= lateralSpeed / 100;
                if (BitmapText.isNearZero(lateralSpeed)) {
                    lateralSpeed = 0;
                    lateralForce = 0;
                }
            }
            // A spinning car gets no lateral force, so its sideways motion is slowed only by drag
            // and friction.
            if (spinning) {
                lateralForce = 0;
            }
        }
        // FORWARD PHYSICS
            throttle += 5;
            if (BitmapText.absFloat(speed - targetSpeeds[stage]) < 0.1F && stage < thresholds.length - 1) {
                speed = targetSpeeds[stage++];
            }
        // Computed before the throttle cap below, so it can exceed the gear threshold for one
        // frame.
        totalSpeed = (float) Math.sqrt(throttle * throttle + lateralForce * lateralForce);
        if (throttle > thresholds[stage]) {
            throttle = thresholds[stage];
        }
        // Cutting throttle just below the target lets speed settle there; on the last gear the
        // throttle stays on.
        if (speed > targetSpeeds[stage]-0.05D && stage < targetSpeeds.length - 1) {
            throttle = 0;
        }
        float friction;
        // handle drive-through logic
        if (Math.abs(this.lateralPos) > 3 - minX) {
            if (this.speed > this.targetSpeeds[2]) {
                if (!this.spinning) {                   
                    // first impact at high speed
                    startSpin();
                    Stage3D.spawnSet(carIndex, 0);
                    this.lateralSpeed = -this.lateralSpeed;
                    this.lateralForce = -this.lateralForce;
                    if (this.rivalIndex == -1) {
                        Profile.score += 20;
                        Profile.triggerEvent((short) 50);
                    } else if (this.rivalIndex >= 0 && CarPhysics.cars[this.rivalIndex].rivalIndex == -1) {
                        Profile.score += 40;
                        Profile.triggerEvent((short) 52);
                    }
                }
                friction = this.friction;
            } else {
                // bumpy road
                if (this.lateralPos > 3 - minX) {
                    this.lateralPos =  3 - minX;
                    this.node.setTranslation(this.lateralPos, 0, this.forwardPos );
                    friction = impactFriction;
                } else if (this.lateralPos < -(3 - minX)) {
                    this.lateralPos = -(3 - minX);
                    this.node.setTranslation(this.lateralPos, 0, this.forwardPos );
                    friction = impactFriction;
                } else {
                    friction = this.friction;
                }
            }
            // normal driving
        } else {
            friction = this.friction;
        }

        // Net force is throttle minus quadratic drag (the component times total speed) minus
        // linear friction, divided by mass; the lateral line mirrors it.
        float forwardAcceleration = (throttle - dragCoefficient * forwardSpeed * speed - friction * forwardSpeed) / mass;
        float lateralAcceleration = (lateralForce - dragCoefficient * lateralSpeed * speed - friction * lateralSpeed) / mass;
        // Adjust the angle of the car if turning and we are moving
        if (!BitmapText.isNearZero(yaw) && !BitmapText.isNearZero(speed)) {
            node.rotate(yaw, 0, 1, 0);
        }
        // Adjust lateral speeds
        forwardSpeed += (Profile.frameDelta * forwardAcceleration / 1000);
        lateralSpeed += (Profile.frameDelta * lateralAcceleration / 1000);
        speed = (float) Math.sqrt(forwardSpeed * forwardSpeed + lateralSpeed * lateralSpeed);

        // Update car coordinates into world
        float sx = (Profile.frameDelta * forwardSpeed / 1000);
        float sz = (Profile.frameDelta * lateralSpeed / 1000);


        lateralPos += sz;
        // Own motion is subtracted along direction on top of the level scroll, so a faster
        // direction 1 car gets a smaller forwardPos.
        forwardPos += levelSpeed - sx * direction;
        node.translate(sz, 0, levelSpeed - sx * direction);
        if (!BitmapText.isNearZero(speed)) {
            // Builds a Y-axis rotation facing the velocity: cosine from the forward share, flipped
            // by direction, and sine from the lateral share. With forward 3, lateral 4, speed 5
            // and direction -1 it gives cos -0.6 and sin 0.8. The static buffer is shared by all
            // cars but fully rewritten before each setMatrix.
            float sinA = lateralSpeed / speed;
            float cosB = forwardSpeed / speed * direction;
            rotationMatrix[0] = cosB;
            rotationMatrix[2] = -sinA;
            rotationMatrix[8] = sinA;
            rotationMatrix[10] = cosB;
            transform.reset();
            transform.setMatrix(rotationMatrix);
            node.bindJoint(transform);
        }
        // ----Lane flags
        if (GameScreen.difficulty < 2) {
            // classifyPosition's result indexes hitFlags: below -22 sets the back flag at 4 +
            // side, above 1 the front flag; the flags are only ever set here.
            if (forwardPos < -22) {
                int side = BitmapText.classifyPosition(lateralPos);
                hitFlags[4 + side] |= true;
            } else if (forwardPos > 1) {
                int side = BitmapText.classifyPosition(lateralPos);
                hitFlags[side] |= true;
            }
        }

        //---------------- AI Logic, every tenth tick
        if (tick==0) {
            int side = 0;
            int impact = 0; // set when a car ahead in the lane comes too close
            boolean safe = true;
            float minSpeed = 0; // speed difference used to slow down on a front impact
            // Active cars check the respawn window here, every tenth tick.
            respawn();
            if (!retired) {
		side = BitmapText.classifyPosition(lateralPos);
		// check side impacts at low speed
		if (BitmapText.isNearZero(lateralSpeed)) {
                    for (int x = 0; x < CarPhysics.carCount; x++) {
                        if (x != carIndex) {
                            // only cars driving in direction 1
                            if (direction==1 && CarPhysics.cars[x].direction==1) {
                                float oSpeed = CarPhysics.cars[x].forwardSpeed;
                                float oZ = CarPhysics.cars[x].forwardPos;
                                int s = BitmapText.classifyPosition(CarPhysics.cars[x].lateralPos);
                                // POSSIBLE FRONT IMPACT
                                if (s == side) {
                                    // The car ahead has the smaller forwardPos. An impact is
                                    // flagged when the gap is under twice the closing speed and
                                    // unsafe when under once. Closing speed 4 with gap 6 is safe,
                                    // so the car changes lane; with gap 3 it brakes by max(4, 6) /
                                    // 2 = 3.
                                    if (CarPhysics.cars[x].forwardPos < this.forwardPos && oSpeed < this.forwardSpeed
                                            && (forwardSpeed - oSpeed)*2 > this.forwardPos - oZ) {
                                        impact|=1;
                                        if (this.forwardSpeed-oSpeed > this.forwardPos - oZ)
                                            safe = false;
                                        minSpeed = Math.max(this.forwardSpeed-oSpeed, oSpeed);
                                    }

                                } else {
                                    int k = BitmapText.abs(s - side);
                                    boolean possibleCollision = true;
                                    // side impact
                                    if (k == 1) {
                                        // Only an adjacent lane counts: it is unsafe unless the
                                        // cars are at least 3 apart and the other car, moved on by
                                        // twice its speed, stays over 2 clear on the same side.
                                        if (!(BitmapText.absFloat(oZ-this.forwardPos) < 3)
                                                && (oZ > forwardPos && oZ-oSpeed*2 > forwardPos+2
                                                || oZ < forwardPos && oZ-oSpeed*2 < forwardPos-2))
                                            possibleCollision = false;
                                        if (possibleCollision)
                                            safe = false;
                                    }
                                }
                            }
			}
                    }
                }
                // Nothing happens without a front impact; adjacent-lane danger alone only blocks
                // the lane change.
                if (impact != 0) {
                    if (!safe) {
                        // slow down behind the car ahead
                        forwardSpeed -= minSpeed / 2;
                        throttle -= throttle / 30;
                    } else {
                        // change lane
                        turnState = side;
                    }
                }
            }
        }
        // spin animation
        if (spinning) {
            // Tilt direction follows the side of the road. spinTime grows by 10 per frame, while
            // roll and height rise by 0.1 below 180 and then fall; past 360, on the 37th frame,
            // the car retires, child 1 replaces children 0 and 2, and the node is re-oriented
            // along its last velocity.
            node.rotate(-10, 1, 0, BitmapText.randomInt(10) * (lateralPos > 0 ? 1 : -1));
            spinTime += 10;
            roll += (spinTime < 180) ? 0.1f : -0.1f;
            node.translate(0, (spinTime < 180) ? 0.1f : -0.1f, 0);
            if (spinTime > 360) {
                spinning = false;
                retired = true;
                Stage3D.setChildVisible(node, 0, false);
                Stage3D.setChildVisible(node, 2, false);
                Stage3D.setChildVisible(node, 1, true);
                node.setRotation(0, 0, 0, 0);
                node.setTranslation(lateralPos, 0, forwardPos);
                if (!BitmapText.isNearZero(speed)) {
                    float sinA = lateralSpeed / speed;
                    float cosB = forwardSpeed / speed * direction;
                    rotationMatrix[0] = cosB;
                    rotationMatrix[2] = -sinA;
                    rotationMatrix[8] = sinA;
                    rotationMatrix[10] = cosB;
                    transform.reset();
                    transform.setMatrix(rotationMatrix);
                    node.bindJoint(transform);
                }
            }
        } else if (spinTime > 0)
            spinTime = 0;

    }

    /**
     * Resets the car's rotation and position and the visibility of its parts
     */
    public final void reset() {
        // forwardPos 100 is outside the respawn window; children 2 and 4 are shown only in special
        // mode.
        node.setRotation(0, 0, 0, 0);
        forwardPos = 100;
        node.setTranslation(0,0,forwardPos);
        Stage3D.setChildVisible(node, 0, true);
        Stage3D.setChildVisible(node, 1, false);
        Stage3D.setChildVisible(node, 5, true);
        if (GameScreen.isSpecialMode) {
            Stage3D.setChildVisible(node, 2, true);
            Stage3D.setChildVisible(node, 4, true);
        }
    }

    /**
     * Starts the car spinning.
     */
    public final void startSpin() {
        // Spinning continues until update() retires the car; child 4 is hidden meanwhile.
        spinning = true;
        Stage3D.setChildVisible(node, 4, false);
    }

    /**
     * Respawns the car once it has left the visible road section.
     */
    private final void respawn() {
        // Only cars outside -50..8 forward respawn, with a new random direction and gear.
        if (forwardPos > 8 || forwardPos < -50) {
            Stage3D.removeSet(carIndex);
            reset();
            direction = BitmapText.randomInt(2) > 0 ? 1 : -1;
            // randomInt(2) gives 0 or 1. Only cars in direction 1 may move up one stage, limited
            // by Profile.levelIndex.
            stage = BitmapText.randomInt(2);
            if (direction == 1) {
                if (stage < Profile.levelIndex && stage != 5) {
                    stage++;
                }
            }
            // Starts at the gear's balancing speed with full throttle, so no ramp-up is needed.
            forwardSpeed = targetSpeeds[stage];
            lateralSpeed = 0;
            throttle = thresholds[stage];
            lateralForce = 0;
            yaw = 0;
            turnState = -1;
            // Direction -1 spawns at -50 and direction 1 at -30.
            spawnPos = 50 * direction;
            if (direction ==1)
                spawnPos = -30;
            int lane = BitmapText.randomInt(1);
            // Scaling by direction mirrors the lane onto the other side of the road for direction
            // -1.
            float place = direction * laneLimits[lane + (GameScreen.mode << 1)];
            lateralPos = place;
            forwardPos = spawnPos;
            int side = BitmapText.classifyPosition(lateralPos);
            boolean validPlace = true;
            // check that no other car is near the spawn place
            for (int x = 0; x < CarPhysics.cars.length; x++) {
                if (x != carIndex) {
                    if (BitmapText.classifyPosition(CarPhysics.cars[x].lateralPos) == side) {
                        if (Math.abs(CarPhysics.cars[x].forwardPos - forwardPos) < 2) {
                            validPlace = false;
                        }
                    }
                }
            }
            if (!validPlace) {
                // A rejected spot is put at plus or minus 100, outside the window, so the next
                // respawn() call retries while retired stays as it was.
                forwardPos = 100 * direction;
            } else {
                spinning = false;
                spinTime = 0;
                roll = 0f;
                node.setTranslation(lateralPos, roll, forwardPos);
                node.setRotation(0, 0, 0, 0);
                // Clearing retired resumes physics; rivalIndex -2 matches neither scoring branch.
                retired = false;
                this.rivalIndex = -2;
            }
            return;
        }
    }
}
