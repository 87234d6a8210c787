/*
 * Recycles three track segments, each holding a random set of models, as the player moves.
 * advance() shifts all three lanes and sends any that reach 21 back by 54, re-rolling its
 * contents. The positions start 18 apart, and a shift of 54 keeps that spacing. respawnLane() also
 * places a stage-threshold marker, an occasional bonus model and, in mode 2, the obstacle whose
 * lane CarPhysics reads through laneFlag.
 */
package boot;

public final class ObstacleLanes {
	private static int[] laneColumn = new int[3];
	private static int[] laneRow = new int[3];
	private static int[] laneKind = new int[3];
	private static int[] laneBonus = new int[3];
	public static int[] laneFlag = new int[3];
	public static float[] lanePos = new float[]{3.0F, -15.0F, -33.0F};

	public static final void advance(float distance) {
		for (int lane = 0; lane < 3; lane++) {
			lanePos[lane] += distance;
			Stage3D.laneGroups[lane].translate(0.0F, 0.0F, distance);
			// A lane at 20 advanced by 2 reaches 22 and respawns at -32.
			if (lanePos[lane] >= 21.0F) {
				respawnLane(lane);
			}
		}
	}

	public static final void reset() {
		for (int lane = 0; lane < 3; lane++) {
			// Setting every lane to -1 first means each respawn compares only against lanes
			// already rolled.
			laneColumn[lane] = -1;
			laneRow[lane] = -1;
			laneKind[lane] = -1;
			laneBonus[lane] = -1;
			laneFlag[lane] = -1;
		}
		for (int lane = 0; lane < 3; lane++) {
			respawnLane(lane);
		}
		// Positions are restored after the respawns, which undoes their -54 shifts, and the lane
		// models are placed to match.
		lanePos = new float[]{3.0F, -15.0F, -33.0F};
		for (int lane = 0; lane < 3; lane++) {
			Stage3D.laneGroups[lane].setTranslation(0.0F, 0.0F, lanePos[lane]);
		}
	}

	private static void respawnLane(int lane) {
		// Removes every child left from the previous roll.
		while (Stage3D.laneGroups[lane].getChildCount() > 0) {
			Stage3D.laneGroups[lane].removeChild(Stage3D.laneGroups[lane].getChild(0));
		}
		laneColumn[lane] = -1;
		laneKind[lane] = -1;
		laneRow[lane] = -1;
		laneBonus[lane] = -1;
		laneFlag[lane] = -1;
		while (true) {
			int kind = 0;
			// kind stays 0 unless BitmapText.randomInt(100) exceeds 2; kind 0 draws column and row
			// from randomInt(1), other kinds from randomInt(4) + 2.
			if (BitmapText.randomInt(100) > 2) {
				kind = BitmapText.randomInt(2) + 1;
			}
			int column = kind == 0 ? BitmapText.randomInt(1) : BitmapText.randomInt(4) + 2;
			int row = kind == 0 ? BitmapText.randomInt(1) : BitmapText.randomInt(4) + 2;
			// Pick again while any part repeats one of the other two lanes
			if (kind == laneKind[(lane + 1) % 3] || column == laneColumn[(lane + 1) % 3] || row == laneRow[(lane + 1) % 3] || kind == laneKind[(lane + 2) % 3] || column == laneColumn[(lane + 2) % 3] || row == laneRow[(lane + 2) % 3]) {
				continue;
			}
			laneColumn[lane] = column;
			laneKind[lane] = kind;
			laneRow[lane] = row;
			lanePos[lane] -= 54.0F;
			Stage3D.laneGroups[lane].translate(0.0F, 0.0F, -54.0F);
			for (int index = 0; index < Profile.stageThresholds.length - 1; index++) {
				// A stage threshold at least 36 and under 54 ahead of metersComplete puts
				// ballModels[0] into this lane only, at offset 36 - threshold + metersComplete;
				// metersComplete 100 and threshold 140 give -4.
				if (Profile.metersComplete + 36.0F <= Profile.stageThresholds[index] && Profile.metersComplete + 54.0F > Profile.stageThresholds[index]) {
					laneBonus[lane] = 0;
					Stage3D.laneGroups[0].removeChild(Stage3D.ballModels[0]);
					Stage3D.laneGroups[1].removeChild(Stage3D.ballModels[0]);
					Stage3D.laneGroups[2].removeChild(Stage3D.ballModels[0]);
					Stage3D.laneGroups[0].removeChild(Stage3D.ballModels[1]);
					Stage3D.laneGroups[1].removeChild(Stage3D.ballModels[1]);
					Stage3D.laneGroups[2].removeChild(Stage3D.ballModels[1]);
					Stage3D.laneGroups[lane].addChild(Stage3D.ballModels[0]);
					float offset = 36 - Profile.stageThresholds[index] + Profile.metersComplete;
					Stage3D.ballModels[0].setTranslation(0.0F, 0.0F, offset);
				}
			}
			// ballModels[1] is added only to a non-zero kind, and only when neither other lane
			// holds it.
			if (kind != 0 && BitmapText.randomInt(100) < 7 && laneBonus[(lane + 2) % 3] != 1 && laneBonus[(lane + 1) % 3] != 1) {
				Stage3D.laneGroups[lane].addChild(Stage3D.ballModels[1]);
				Stage3D.ballModels[1].setTranslation(0.0F, 0.0F, -BitmapText.randomInt(17));
				laneBonus[lane] = 1;
			}
			// A lane is flagged only when neither other lane is, so extraModel sits in at most one
			// flagged lane.
			if (GameScreen.mode == 2 && laneFlag[(lane + 2) % 3] != 1 && laneFlag[(lane + 1) % 3] != 1 && BitmapText.randomInt(10) < 3) {
				laneFlag[lane] = 1;
				Stage3D.laneGroups[lane].removeChild(Stage3D.extraModel);
				Stage3D.laneGroups[lane].addChild(Stage3D.extraModel);
			}
			Stage3D.laneGroups[lane].addChild(Stage3D.stageTracks[kind]);
			Stage3D.laneGroups[lane].addChild(Stage3D.stageModelsA[column]);
			Stage3D.laneGroups[lane].addChild(Stage3D.stageModelsB[row]);
			return;
		}
	}
}
