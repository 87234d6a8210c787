/*
 * Runs per-frame collision handling for the AI cars, the player and, in mode 2, a fixed-size
 * obstacle. reset() fills the static cars array and clears the contact memory. step() then
 * advances every car, shows hit markers on lower difficulties, and resolves player-car, then
 * car-car, then obstacle contacts. Every contact test is a cheap distance check followed by an
 * overlap test of axis-aligned boxes built by boundingBox(). Per-pair flags (Profile.carHit and
 * each car's carFlags) carry contact state from one frame to the next, so an impulse is applied
 * only on the first frame of a contact.
 */
package boot;

public final class CarPhysics {
	private static boolean collided = false;
	/**
	 * cars is allocated from this value once, when the class loads, and every loop here runs up to
	 * carCount, so the two must stay equal.
	 */
	public static int carCount = 4;
	private static float speed = 0.0F;
	public static final Car[] cars = new Car[carCount];

	/**
	 * Width and length of the mode 2 obstacle, used to build its box centred on lateral 0 at the
	 * flagged lane's position.
	 */
	private static float[] carSize = new float[]{0.98F, 2.94F};

	/**
	 * Rebuilds every car, which must happen before step() runs, since step() reads cars[] and
	 * Profile.carHit without null checks.
	 */
	public static final void reset() {
		Profile.carHit = new boolean[carCount];
		// Each car receives a type from BitmapText.randomInt(3) + 1 and its own slot index.
		for (byte index = 0; index < carCount; index++) {
			cars[index] = new Car((byte)(BitmapText.randomInt(3) + 1), index);
			Profile.carHit[index] = false;
		}
		// Clearing every carFlags entry means the first contact of any pair after a reset is
		// treated as new and gets a response.
		for (int first = 0; first < carCount; first++) {
			for (int second = 0; second < carCount; second++) {
				cars[first].carFlags[second] = false;
			}
		}
		// Asks the VM to collect the Car objects replaced above.
		System.gc();
	}

	public static final void step(float newSpeed) {
		// Car.hitFlags is cleared before the updates, so after the loop it holds only what this
		// frame's update calls set.
		for (int index = 0; index < Car.hitFlags.length; index++) {
			Car.hitFlags[index] = false;
		}
		speed = newSpeed;
		for (int index = 0; index < carCount; index++) {
			cars[index].update(speed);
		}
		// On difficulties below 2, each marker model mirrors its hit flag from this frame's
		// updates.
		if (GameScreen.difficulty < 2) {
			for (int index = 0; index < Car.hitFlags.length; index++) {
				if (Car.hitFlags[index]) {
					Stage3D.markerModels[index].setVisible(true);
				} else {
					Stage3D.markerModels[index].setVisible(false);
				}
			}
		}
		collided = false;
		if (!Profile.finishing) {
			for (int index = 0; index < carCount; index++) {
				Car car;
				float dx = (car = cars[index]).forwardPos - Profile.cameraZ;
				float dy = car.lateralPos - Profile.position;
				float distSq = dx * dx + dy * dy;
				boolean hit = false;

				// A cheap 1.7-unit radius test runs first, so only close cars pay for the two box
				// builds.
				if (distSq < 1.7 * 1.7) {
					// The player passes halfWidth*2 as the width and length as the depth, and a
					// car passes minX*2 and maxX, its own half width and length.
					float[] box1 = boundingBox(Profile.velocityY, Profile.velocityX, Profile.speed, Profile.halfWidth * 2.0F, Profile.length);
					float[] box2 = boundingBox(car.lateralSpeed, car.forwardSpeed * car.direction, car.speed, car.minX * 2.0F, car.maxX);

					// Translate boxes to world positions
					box1[0] += Profile.position;
					box1[1] += Profile.position;
					box2[0] += car.lateralPos;
					box2[1] += car.lateralPos;
					box2[2] += car.forwardPos;
					box2[3] += car.forwardPos;

					// The boxes overlap unless one lies wholly past the other on the lateral or
					// the forward axis; because the tests are strict, equal edges count as
					// touching.
					hit = !(box1[0] > box2[1] || box2[0] > box1[1] || box1[2] > box2[3] || box2[2] > box1[3]);
				}

				if (hit) {
					MidiPlayer.play(3);
					car.rivalIndex = -1;
					// Profile.carHit still holds last frame's result for this car at this point,
					// so the response below runs only on the first frame of a contact, and a
					// sustained contact only plays the sound.
					if (!Profile.carHit[car.carIndex]) {
						// Hitting a retired car crashes the player whatever the steering.
						if (car.retired) {
							Profile.startCrash();
							Profile.finishShown = false;
							Stage3D.spawnSet(-1, 1);
						} else if (BitmapText.isNearZero(Profile.steering)) {
							// This branch cannot be reached, because the loop
							// runs only while Profile.finishing is false.
							if (Profile.finishing) {
								car.retired = true;
								Stage3D.spawnSet(-1, 1);
							} else if (car.direction < 0) {
								// An oncoming car (negative direction) is handled only when its
								// lateral-to-total speed ratio is within 0.5 of the player's;
								// otherwise nothing happens.
								if (BitmapText.absFloat(Profile.velocityY / Profile.speed - car.lateralSpeed / car.speed) < 0.5F) {
									// A near-centred hit: |dy| under half the summed half widths,
									// so halfWidth 0.5 and minX 0.5 give a threshold of 0.5.
									if (BitmapText.absFloat(dy) < (Profile.halfWidth + car.minX) / 2.0F) {
										// The player flips when the car is heavier; otherwise the
										// player flips only when BitmapText.randomInt(1) returns
										// 0, and the car spins instead.
										if (car.mass > Profile.mass || BitmapText.randomInt(1) == 0) {
											float sign = dy > 0.0F ? 1.0F : -1.0F;
											Profile.startFlip();
											Stage3D.spawnSet(-1, 0);
											// Both values scale by Profile.mass / car.mass, so a
											// lighter car is thrown further; sign sends the car
											// further towards the side it was already on relative
											// to the player.
											car.yaw = -sign * (Profile.thrust + car.totalSpeed) * Profile.mass / car.mass;
											car.lateralSpeed = sign * (Profile.speed + car.speed) * Profile.mass / car.mass;
										} else {
											float sign = dy > 0.0F ? 1.0F : -1.0F;
											car.startSpin();
											Stage3D.spawnSet(car.carIndex, 0);
											// Mirrors the flip case: the player is turned and
											// pushed away from the car at one eighth lateral
											// strength, scaled by car.mass / Profile.mass.
											Profile.steering = sign * (Profile.thrust + car.totalSpeed) * car.mass / Profile.mass;
											Profile.velocityY = -sign * (Profile.speed + car.speed) * car.mass / Profile.mass / 8.0F;
										}
									} else {
										float sign;
										// Beyond four fifths of the summed half widths the contact
										// is a graze: each side gets a tenth of its own speed
										// sideways, away from the other, with no spin.
										if (BitmapText.absFloat(dy) > (Profile.halfWidth + car.minX) * 4.0F / 5.0F) {
											Profile.velocityY = (sign = dy > 0.0F ? -0.1F : 0.1F) * Profile.speed * car.mass / Profile.mass;
											car.lateralSpeed = -sign * car.speed * Profile.mass / car.mass;
											Profile.triggerEvent((short)49);
											Stage3D.spawnParticles(dy / 2.0F, Profile.length);
											MidiPlayer.vibrate();
										} else {
											// Between the centred and graze bands, both are turned
											// and pushed apart.
											Profile.steering = (sign = dy > 0.0F ? 1.0F : -1.0F) * (Profile.thrust + car.totalSpeed) * car.mass / Profile.mass;
											Profile.velocityY = -sign * (Profile.speed + car.speed) * car.mass / Profile.mass / 8.0F;
											car.yaw = -sign * (Profile.thrust + car.totalSpeed) * Profile.mass / car.mass;
											car.lateralSpeed = sign * (Profile.speed + car.speed) * Profile.mass / car.mass / 8.0F;
										}
									}
								}
							} else if (BitmapText.absFloat(dx) > (Profile.length + car.maxX) * 3.0F / 8.0F) {
								// A same-direction contact with centres more than 3/8 of the
								// summed lengths apart is a rear-end hit: the car is shoved
								// sideways in proportion to dy and the speed difference.
								car.lateralSpeed += dy / (Profile.halfWidth + car.minX) * Math.abs(Profile.speed - car.speed) * Profile.mass / car.mass;
								Profile.rpm = 0.0F;
								// Forward speeds are exchanged by mass: with equal masses,
								// velocityX 10 and forwardSpeed 6, the player drops to 10 - 4 = 6
								// and the car rises to 6 + 4 = 10, so they swap. oldForwardSpeed
								// keeps the pre-update value for the car's line, and a result at
								// or below zero becomes 0.1.
								float oldForwardSpeed = Profile.velocityX;
								if ((Profile.velocityX -= (Profile.velocityX - car.forwardSpeed) * car.mass / Profile.mass) <= 0.0F) {
									Profile.velocityX = 0.1F;
								}
								car.forwardSpeed += (oldForwardSpeed - car.forwardSpeed) * Profile.mass / car.mass;
								car.rivalIndex = -1;
							} else {
								// A side-by-side contact swaps the lateral difference weighted by mass.
								float forceDiff = Profile.steering - car.lateralForce;
								car.lateralForce += forceDiff * Profile.mass / car.mass;
								Profile.steering -= forceDiff * car.mass / Profile.mass;
								float speedDiff = Profile.velocityY - car.lateralSpeed;
								car.lateralSpeed += speedDiff * Profile.mass / car.mass;
								Profile.velocityY -= speedDiff * car.mass / Profile.mass;
								Stage3D.spawnParticles(dy / 2.0F, Profile.length);
								car.rivalIndex = -1;
							}
						} else {
							// Steering while hitting a non-retired car crashes the player and also
							// spins the car.
							Profile.startCrash();
							Profile.finishShown = false;
							Stage3D.spawnSet(-1, 1);
							car.startSpin();
							Stage3D.spawnSet(car.carIndex, 0);
						}
					}
				}
				collided |= hit;
				// Stored for the first-contact check on the next frame.
				Profile.carHit[index] = hit;
			}
		}

		// Every ordered pair is tested, and a pair is handled only when the ordering condition
		// holds, so each contact is resolved from one side. cars[first].carFlags[second] records
		// contact for next frame.
		for (int first = 0; first < carCount; first++) {
			for (int second = 0; second < carCount; second++) {
				// A pair is taken when second drives in direction 1 and first is behind it, or,
				// below, when both drive in direction -1 and first is ahead; for any other ordered
				// pair carFlags is left unchanged.
				if (cars[second].direction == 1 && cars[first].forwardPos < cars[second].forwardPos) {
					Car car = cars[first];
					Car other = cars[second];
					float dx = car.forwardPos - other.forwardPos;
					float dy = car.lateralPos - other.lateralPos;
					float distSq = dx * dx + dy * dy;
					boolean hit;
					if (distSq < 1.7 * 1.7) {
						float[] box1 = boundingBox(other.lateralSpeed, other.forwardSpeed, other.speed, other.minX, other.maxX);
						float[] box2 = boundingBox(car.lateralSpeed, car.forwardSpeed * car.direction, car.speed, car.minX, car.maxX);

						// Translate boxes to world positions
						box1[0] += other.lateralPos;
						box1[1] += other.lateralPos;
						box1[2] += other.forwardPos;
						box1[3] += other.forwardPos;
						box2[0] += car.lateralPos;
						box2[1] += car.lateralPos;
						box2[2] += car.forwardPos;
						box2[3] += car.forwardPos;

						hit = !(box1[0] > box2[1] || box2[0] > box1[1] || box1[2] > box2[3] || box2[2] > box1[3]);
					} else {
						hit = false;
					}
					if (hit) {
						// Links the two cars as rivals: if car has none, other takes car; else if
						// other has none, car takes other; if both already have one, they are
						// pointed at each other.
						if (car.rivalIndex == -1) {
							other.rivalIndex = car.carIndex;
						} else if (other.rivalIndex == -1) {
							car.rivalIndex = other.carIndex;
						} else {
							car.rivalIndex = other.carIndex;
							other.rivalIndex = car.carIndex;
						}
						// Reads car.carFlags[other], written at the end of this pair. As with
						// carHit, this limits the response to the first contact frame.
						if (!car.carFlags[other.carIndex]) {
							if (car.direction < 0) {
								// For an oncoming car with a similar heading ratio, the centred
								// band (under a quarter of the summed minX) spins other. The outer
								// band (over two fifths) grazes both apart at a tenth of speed,
								// and between the two bands both are turned.
								if (BitmapText.absFloat(other.lateralSpeed / other.speed - car.lateralSpeed / car.speed) < 0.5F) {
									if (BitmapText.absFloat(dy) < (other.minX + car.minX) / 4.0F) {
										other.startSpin();
										Stage3D.spawnSet(other.carIndex, 0);
									} else if (BitmapText.absFloat(dy) > (other.minX + car.minX) * 2.0F / 5.0F) {
										float sign = dy > 0.0F ? -0.1F : 0.1F;
										other.lateralSpeed = sign * other.speed * car.mass / other.mass;
										car.lateralSpeed = -sign * car.speed * other.mass / car.mass;
									} else {
										float sign = dy > 0.0F ? 1.0F : -1.0F;
										other.yaw = sign * (other.totalSpeed + car.totalSpeed) * car.mass / other.mass;
										other.lateralSpeed = -sign * (other.lateralSpeed + car.lateralSpeed) * car.mass / other.mass;
										car.yaw = -sign * (other.totalSpeed + car.totalSpeed) * other.mass / car.mass;
										// car takes the exact opposite of other's new lateral
										// speed.
										car.lateralSpeed = -other.lateralSpeed;
									}
								}
							} else if (BitmapText.absFloat(dx) > (other.maxX + car.maxX) * 3.0F / 8.0F || Math.abs(other.lateralSpeed - car.lateralSpeed) < 1.0F) {
								// For a rear-end contact, or a lateral speed difference under 1,
								// car gets a push from other's lateral speed, signed by dx, plus
								// one from dy and the speed difference. other loses its lateral
								// force, and forward speeds are exchanged as in the player case,
								// with the same 0.1 floor.
								float push = (dx > 0.0F ? 1.0F : -1.0F) * other.lateralSpeed * other.mass / car.mass;
								car.lateralSpeed += push;
								push = dy / (other.minX + car.minX) * 2.0F * (other.speed - car.speed) * other.mass / car.mass;
								car.lateralSpeed += push;
								other.lateralForce = 0.0F;
								float oldForwardSpeed = other.forwardSpeed;
								if ((other.forwardSpeed -= (other.forwardSpeed - car.forwardSpeed) * car.mass / other.mass) <= 0.0F) {
									other.forwardSpeed = 0.1F;
								}
								car.forwardSpeed += (oldForwardSpeed - car.forwardSpeed) * other.mass / car.mass;
							} else {
								// Otherwise the lateral force and speed differences are exchanged
								// by mass, as in the player side contact.
								float forceDiff = other.lateralForce - car.lateralForce;
								car.lateralForce += forceDiff * other.mass / car.mass;
								other.lateralForce -= forceDiff * car.mass / other.mass;
								float speedDiff = other.lateralSpeed - car.lateralSpeed;
								car.lateralSpeed += speedDiff * other.mass / car.mass;
								other.lateralSpeed -= speedDiff * car.mass / other.mass;
							}
						}
					}
					// Written for every pair that met the ordering condition, hit or not, so a
					// contact that ends re-arms the response.
					cars[first].carFlags[second] = hit;
				} else if (cars[second].direction == -1 && cars[first].direction == -1 && cars[first].forwardPos > cars[second].forwardPos) {
					Car car = cars[first];
					Car other = cars[second];
					float dx = car.forwardPos - other.forwardPos;
					float dy = car.lateralPos - other.lateralPos;
					float distSq = dx * dx + dy * dy;
					boolean hit;
					if (distSq < 1.7 * 1.7) {
						float[] box1 = boundingBox(other.lateralSpeed, other.forwardSpeed, other.speed, other.minX, other.maxX);
						float[] box2 = boundingBox(car.lateralSpeed, car.forwardSpeed * car.direction, car.speed, car.minX, car.maxX);

						// Place this car's box relative to the other car
						box2[0] += dy;
						box2[1] += dy;
						// The forward extent is mirrored around dx, so minZ saves the old lower
						// bound before box2[2] is overwritten.
						float minZ = box2[2];
						box2[2] = dx - box2[3];  // flip forward direction
						box2[3] = dx - minZ;

						hit = !(box1[0] > box2[1] || box2[0] > box1[1] || box1[2] > box2[3] || box2[2] > box1[3]);
					} else {
						hit = false;
					}
					if (hit) {
						if (car.rivalIndex == -1) {
							other.rivalIndex = car.carIndex;
						} else if (other.rivalIndex == -1) {
							car.rivalIndex = other.carIndex;
						} else {
							car.rivalIndex = other.carIndex;
							other.rivalIndex = car.carIndex;
						}
						if (!car.carFlags[other.carIndex]) {
							// Repeats the same-direction cases of the first branch; there is no
							// oncoming case, since both cars share direction -1.
							if (BitmapText.absFloat(dx) > (other.maxX + car.maxX) * 3.0F / 8.0F || Math.abs(other.lateralSpeed - car.lateralSpeed) < 1.0F) {
								float push = (dx > 0.0F ? 1.0F : -1.0F) * other.lateralSpeed * other.mass / car.mass;
								car.lateralSpeed += push;
								push = dy / (other.minX + car.minX) * 2.0F * (other.speed - car.speed) * other.mass / car.mass;
								car.lateralSpeed += push;
								other.lateralForce = 0.0F;
								float oldForwardSpeed = other.forwardSpeed;
								if ((other.forwardSpeed -= (other.forwardSpeed - car.forwardSpeed) * car.mass / other.mass) <= 0.0F) {
									other.forwardSpeed = 0.1F;
								}
								car.forwardSpeed += (oldForwardSpeed - car.forwardSpeed) * other.mass / car.mass;
							} else {
								float forceDiff = other.lateralForce - car.lateralForce;
								car.lateralForce += forceDiff * other.mass / car.mass;
								other.lateralForce -= forceDiff * car.mass / other.mass;
								float speedDiff = other.lateralSpeed - car.lateralSpeed;
								car.lateralSpeed += speedDiff * other.mass / car.mass;
								other.lateralSpeed -= speedDiff * car.mass / other.mass;
							}
						}
					}
					cars[first].carFlags[second] = hit;
				}
			}
		}
		// In mode 2 only the last lane that has laneFlag == 1 is checked.
		if (GameScreen.mode == 2) {
			// lane stays -1 when no lane is flagged, and then the whole block is skipped.
			int lane = -1;
			for (int index = 0; index < 3; index++) {
				if (ObstacleLanes.laneFlag[index] == 1) {
					lane = index;
				}
			}
			if (lane != -1) {
				for (int index = 0; index < carCount; index++) {
					float dx = ObstacleLanes.lanePos[lane] - cars[index].forwardPos;
					float dy = -cars[index].lateralPos;
					float distSq = dx * dx + dy * dy;
					// Cars use a 2-unit radius here, wider than the 1.7 used between cars.
					if (distSq < 2.0F * 2.0F) {
						float[] box2 = boundingBox(cars[index].lateralSpeed, cars[index].forwardSpeed, cars[index].speed, cars[index].minX * 2.0F, cars[index].maxX);
						// The obstacle box is fixed and unrotated, centred on lateral 0.
						float[] box1 = new float[] {-carSize[0] / 2.0F, carSize[0] / 2.0F, ObstacleLanes.lanePos[lane] - carSize[1] / 2.0F, ObstacleLanes.lanePos[lane] + carSize[1] / 2.0F};

						// Translate the car's box to its world position
						box2[0] += cars[index].lateralPos;
						box2[1] += cars[index].lateralPos;
						box2[2] += cars[index].forwardPos;
						box2[3] += cars[index].forwardPos;

						boolean hit = !(box1[0] > box2[1] || box2[0] > box1[1] || box1[2] > box2[3] || box2[2] > box1[3]);

						if (hit) {
							// A hit near the obstacle's edge only deflects the car
							if (!(box2[1] < box1[0] + carSize[0] / 5.0F) && !(box2[0] > box1[1] - carSize[0] / 5.0F)) {
								cars[index].startSpin();
								Stage3D.spawnSet(cars[index].carIndex, 0);
							} else {
								// Pushes away from the obstacle centre at a tenth of the car's
								// speed: a car at lateralPos -0.4 has dy 0.4 and sign -0.1, which
								// moves it further negative.
								float sign = dy > 0.0F ? -0.1F : 0.1F;
								cars[index].lateralSpeed = sign * cars[index].speed;
							}
						}
					}
				}
				float dx = ObstacleLanes.lanePos[lane] - Profile.cameraZ;
				float dy = -Profile.position;
				float distSq = dx * dx + dy * dy;
				// distSq is compared with 6 directly, a radius of about 2.45.
				if (distSq < 6.0F) {
					float[] playerBox = boundingBox(Profile.velocityY, Profile.velocityX, Profile.speed, Profile.halfWidth * 2.0F, Profile.length);
					float[] obstacleBox = new float[]{-carSize[0] / 2.0F, carSize[0] / 2.0F, ObstacleLanes.lanePos[lane] - carSize[1] / 2.0F, ObstacleLanes.lanePos[lane] + carSize[1] / 2.0F};

					// Translate the player's box to its world position
					playerBox[0] += Profile.position;
					playerBox[1] += Profile.position;

					boolean hit = !(playerBox[0] > obstacleBox[1] || obstacleBox[0] > playerBox[1] || playerBox[2] > obstacleBox[3] || obstacleBox[2] > playerBox[3]);

					if (hit) {
						// A hit near the obstacle's edge only deflects the player
						if (playerBox[1] < obstacleBox[0] + carSize[0] / 8.0F || playerBox[0] > obstacleBox[1] - carSize[0] / 8.0F) {
							float sign;
							Profile.velocityY = (sign = dy > 0.0F ? -0.1F : 0.1F) * Profile.speed;
							Profile.triggerEvent((short)49);
							return;
						}
						// A fuller hit flips the player.
						Profile.startFlip();
						Stage3D.spawnSet(-1, 0);
					}
				}
			}
		}
	}

	// Returns {minX, maxX, minZ, maxZ} of the footprint rotated along the velocity
	private static final strictfp float[] boundingBox(float lateralSpeed, float forwardSpeed, float speed, float width, float depth) {
		// Builds the rectangle as vectors: front is depth along the unit velocity (dirX, dirZ),
		// and side is width along its perpendicular. The corners origin, front, side and
		// front+side are taken relative to their centre, and the centre's own value equals the
		// front+side corner. For example, lateral 0, forward equal to speed, width 1 and depth 2
		// give front (0,2), side (1,0), centre (0.5,1) and box {-0.5, 0.5, -1, 1}. speed and depth
		// must be non-zero, since both divide.
		float[] box = new float[4];
		float dirX = -lateralSpeed / speed;
		float dirZ = forwardSpeed / speed;
		float frontX = depth * dirX;
		float frontZ;
		float sideX = (frontZ = depth * dirZ) * width / depth;
		float sideZ = -frontX * width / depth;
		float centerX = (frontX + sideX) / 2.0F;
		float centerZ = (frontZ + sideZ) / 2.0F;
		float originX = 0.0F - centerX;
		float originZ = 0.0F - centerZ;
		float frontRelX = frontX - centerX;
		float frontRelZ = frontZ - centerZ;
		float sideRelX = sideX - centerX;
		float sideRelZ = sideZ - centerZ;
		box[0] = originX;
		box[1] = originX;
		box[2] = originZ;
		box[3] = originZ;
		// Each group of four min/max steps widens the box to take in one more corner.
		box[0] = Math.min(frontRelX, box[0]);
		box[1] = Math.max(frontRelX, box[1]);
		box[2] = Math.min(frontRelZ, box[2]);
		box[3] = Math.max(frontRelZ, box[3]);
		box[0] = Math.min(centerX, box[0]);
		box[1] = Math.max(centerX, box[1]);
		box[2] = Math.min(centerZ, box[2]);
		box[3] = Math.max(centerZ, box[3]);
		box[0] = Math.min(sideRelX, box[0]);
		box[1] = Math.max(sideRelX, box[1]);
		box[2] = Math.min(sideRelZ, box[2]);
		box[3] = Math.max(sideRelZ, box[3]);
		return box;
	}
}
