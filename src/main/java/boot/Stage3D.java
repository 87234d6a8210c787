/*
 * Holds the static 3D scene for a race and draws it through one Graphics3D: a world root with a
 * camera, stage track and scenery models, lane groups, car groups and two particle systems.
 * initGame clears the world, preloads textures, and builds the car groups and a camera. loadStage
 * loads the models of one stage index into fresh arrays and lane groups. initCamera relies on
 * loadStage's lane groups and on the active group and spark models left by initGame.
 * updateParticles advances the sparks started by spawnParticles or spawnEffect and the three sets
 * started by spawnSet, while render draws the world from its target camera.
 */
package boot;

import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

import unnamed.CameraNode;
import unnamed.CharacterNode;
import unnamed.FigureNode;
import unnamed.Joint;
import unnamed.NodeGroup;

public final class Stage3D {
    
    public static CameraNode camera;
    /**
     * Scene root; anything drawn by render has to be attached under it.
     */
    public static CharacterNode world = new CharacterNode();
    private static Graphics3D renderer = new Graphics3D();
    /* stage models */
    public static FigureNode[] stageModelsA = new FigureNode[7];
    // mirrored copies of set A
    public static FigureNode[] stageModelsB = new FigureNode[7];
    public static FigureNode[] stageTracks = new FigureNode[4];
    public static FigureNode[] ballModels = new FigureNode[2];
    public static FigureNode extraModel;
    public static NodeGroup[] laneGroups = new NodeGroup[3];
    /**
     * Holds eight markers, four from p1 and four from p2; loadStage builds them only on easier
     * difficulties.
     */
    public static FigureNode markerModels[] = new FigureNode[8];
    public static int[] setIndices = { 1, 5, 10, 13, 8, 9, 6, 7 };
    /**
     * Builds a car group with two children. Index 0 is the body model named from type and color
     * plus one, so type 1 with color 2 loads "/v1_3.mbac"; index 1 is a hidden v0 model. On the
     * first call it also creates the ten shared spark models.
     */
    public static final NodeGroup buildGroup( int type, int color ) {
        NodeGroup ret = new NodeGroup();
        // The spark array is rebuilt only while its first slot is null, so later groups reuse the
        // same sparks.
        if(sparkModels[0] == null) {
            sparkModels = new FigureNode[10];

            for ( int i = 0; i < 10; i++ ) {
                if(sparkModels[i] == null) {
                    sparkModels[i] = new FigureNode( "/s0.mbac" );
                    sparkModels[i].selectTexture(0);
                    sparkModels[i].setVisible(false);
                }
            }
        }

        FigureNode prt;
            prt = new FigureNode( new StringBuffer().append( "/v" ).append( type ).append( "_" ).append( color + 1 ).append( ".mbac" ).toString() );
            prt.selectTexture( 2 );
        ret.addChild( prt );
        // hidden second child
            prt = new FigureNode( "/v0.mbac" );
                prt.selectTexture(2);
                prt.setVisible( false );
        ret.addChild( prt );
        return ret;
    }
    // particle sets that follow a car
    private static FigureNode[][] particleSets = new FigureNode[3][10];
    /**
     * Per-particle velocities or offsets for each set; updateParticles reads them differently for
     * the streaming sets 0 and 2 and for set 1.
     */
    private static float[][] particleVelX = new float[3][10];
    private static float[][] particleVelY = new float[3][10];
    private static float[][] particleVelZ = new float[3][10];
    // per-particle age
    private static int[][] particleLife = new int[3][];
    // -2 is inactive, -1 follows the player, otherwise index of the followed car
    public static int[] setState = new int[3];
    /**
     * Start time and emission count drive the streaming sets: one particle is emitted per 10 units
     * of frame time after the start.
     */
    private static long[] setStartTime = new long[3];
    private static int[] setSpawnCount = new int[3];
    private static float[] setTimer = new float[3];
    // spark particles, material 0
    public static FigureNode[] sparkModels = new FigureNode[10];
    /**
     * Frame time at which the spark effect ends; -1 before any effect has been started.
     */
    private static long effectEndTime = -1;
    public static boolean effectActive = false;
    private static float[] sparkVelX = new float[10];
    private static float[] sparkVelY = new float[10];
    private static float[] sparkVelZ = new float[10];
    private static float[] sparkAngle = new float[10];
    public static NodeGroup activeGroup;
    public static NodeGroup[] groups = new NodeGroup[5];
    /**
     * Attached only to group 0 in initGame.
     */
    public static Joint groupMatrix = new Joint();
    
    public static final void resetCars() {
        CarPhysics.reset();
    }
    
    /**
     * Adds a new camera tilted down 45 degrees and raised, then makes it the render target. It
     * spaces the three lane groups 18 units apart along Z (3, -15, -33) and attaches the active
     * group. A null lane group or active group throws; the exception is printed and setup stays
     * partial.
     */
    public static final void initCamera() {
        try {
            camera = new CameraNode();
            world.addChild( camera );
            camera.rotate( -45, 1, 0, 0 );
            camera.translate( 0, 3.7f, 3 );
            world.setTarget( camera );
            
            laneGroups[0].setTranslation( 0, 0, 3 );
            laneGroups[1].setTranslation( 0, 0, -15 );
            laneGroups[2].setTranslation( 0, 0, -33 );
            world.addChild( activeGroup );

            for ( int i = 0; i < 10; i++ ) {
                activeGroup.removeChild( Stage3D.sparkModels[ i ] );
                activeGroup.addChild( Stage3D.sparkModels[ i ] );
            }
            
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    
    public final static void clearWorld() {
        while ( world.getChildCount() > 0 ) {
            world.removeChild( world.getChild( 0 ) );
        }
        
        System.gc();
    }
    
    public final static void render( Graphics graphics ) {
        
        try {
            // Clears the screen to black except in game state 0; the 3D scene is then drawn over
            // it.
            if( GameScreen.gameState != 0 ) {
                graphics.setColor( 0x000000 );
                graphics.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
                graphics.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );                
            }

            renderer.bind( graphics );
            world.renderTarget( renderer );
            renderer.flush();
            
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            // Released in finally, so the graphics is unbound even when rendering throws.
            renderer.release( graphics );
        }
    }
    
    /**
     * Replaces the stage arrays and loads models whose names start with t followed by index + 1,
     * so index 0 loads "/t1_...". Each scenery model exists twice: set A shifted +3 in X, and set
     * B mirrored by a -1 X scale and shifted -3.
     */
    public final static void loadStage( int index ) {
        stageModelsA = new FigureNode[7];
        stageModelsB = new FigureNode[7];
        stageTracks = new FigureNode[4];
        ballModels = new FigureNode[2];
        laneGroups = new NodeGroup[3];
        laneGroups[0] = new NodeGroup();
        laneGroups[1] = new NodeGroup();
        laneGroups[2] = new NodeGroup();
        
        try {
            // Track slot 0 uses the _2 model, and slots 1 to 3 each load their own copy of the _1
            // model.
            stageTracks[ 0 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_2.mbac" ).toString() );
            stageTracks[ 0 ].selectTexture( 1 );
            stageTracks[ 1 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_1.mbac" ).toString() );
            stageTracks[ 1 ].selectTexture( 1 );
            stageTracks[ 2 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_1.mbac" ).toString() );
            stageTracks[ 2 ].selectTexture( 1 );
            stageTracks[ 3 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_1.mbac" ).toString() );
            stageTracks[ 3 ].selectTexture( 1 );                
            // i from 11 to 15 fills slots 2 to 6 through i - 9; for example "/t1_11.mbac" goes to
            // slot 2.
            for ( int i = 11; i < 16; i++ ) {
                System.out.println( new StringBuffer().append( " i " ).append( i ).append( " set " ).append( index ).toString() );
                stageModelsA[ i - 9 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_" ).append( i ).append( ".mbac" ).toString() );
                stageModelsA[ i - 9 ].translate( 3, 0, 0 );
                try {
                    // If swapping textures throws, texture 1 is selected instead.
                    stageModelsA[ i - 9 ].swapTextures();
                } catch ( Exception e ) {
                    stageModelsA[ i - 9 ].selectTexture( 1 );
                }
                
                stageModelsB[ i - 9 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_" ).append( i ).append( ".mbac" ).toString() );
                stageModelsB[ i - 9 ].setScale( -1, 1, 1 );
                stageModelsB[ i - 9 ].translate( -3, 0, 0 );
                try {
                    stageModelsB[ i - 9 ].swapTextures();
                } catch ( Exception e ) {
                    stageModelsB[ i - 9 ].selectTexture( 1 );
                }
            }

            try {
                // Models 21 and 22 fill slots 0 and 1. A failure here is printed, and the balls,
                // markers and lane groups still load.
                for ( int i = 21; i < 23; i++ ) {
                    stageModelsA[ i - 21 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_" ).append( i ).append( ".mbac" ).toString() );
                    stageModelsA[ i - 21 ].translate( 3, 0, 0 );
                    try {
                        stageModelsA[ i - 21 ].swapTextures();
                    } catch ( Exception e ) {
                        stageModelsA[ i - 21 ].selectTexture( 1 );
                    }

                    stageModelsB[ i - 21 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_" ).append( i ).append( ".mbac" ).toString() );
                    stageModelsB[ i - 21 ].setScale( -1, 1, 1 );
                    stageModelsB[ i - 21 ].translate( -3, 0, 0 );
                    try {
                        stageModelsB[ i - 21 ].swapTextures();
                    } catch ( Exception e ) {
                        stageModelsB[ i - 21 ].selectTexture( 1 );
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            ballModels[ 0 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_5.mbac" ).toString() );
            ballModels[ 0 ].selectTexture( 1 );
            
            // Only mode 2 loads the _7 model; in other modes extraModel keeps its previous value.
            if(GameScreen.mode == 2) {
                extraModel = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_7.mbac" ).toString() );    
                extraModel.selectTexture(1);
            }
            
            ballModels[ 1 ] = new FigureNode( new StringBuffer().append( "/t" ).append( index + 1 ).append( "_6.mbac" ).toString() );
            ballModels[ 1 ].selectTexture( 1 );
            // Markers are built and added only when difficulty is below 2; otherwise the array
            // keeps whatever an earlier load left in it.
            if(GameScreen.difficulty < 2) {
                for ( int i = 0; i < ( markerModels.length / 2 ); i++ ) {
                
                    markerModels[ i ] = new FigureNode( "/p1.mbac" );
                    markerModels[ i ].selectTexture( 0 );

                    // X comes from laneLimits at (mode << 1) plus 1, 0, 0, 1 for i = 0 to 3,
                    // negated for i 0 and 1. With mode 1, i = 0 gives -laneLimits[3] and i = 2
                    // gives laneLimits[2]. The p1 markers sit at Z 1 and the p2 markers at Z -10.
                    markerModels[ i ].setTranslation( Car.laneLimits[ ( GameScreen.mode << 1 ) + ( ( i < 2 ) ? ( ( i + 1 ) % 2 ) : ( ( i % 2 ) ) ) ] * ( ( i < 2 ) ? -1 : 1 ), 0.3f, 1 );
                }                
                for ( int i = 0; i < ( markerModels.length / 2 ); i++ ) {
                
                    markerModels[ i + 4 ] = new FigureNode( "/p2.mbac" );
                    markerModels[ i + 4 ].selectTexture( 0 );
                    markerModels[ i + 4 ].setTranslation( Car.laneLimits[ ( GameScreen.mode << 1 ) + ( ( i < 2 ) ? ( ( i + 1 ) % 2 ) : ( ( i % 2 ) ) ) ] * ( ( i < 2 ) ? -1 : 1 ), 0.3f, -10 );
                }
                // All eight markers start hidden.
                for ( int i = 0; i < markerModels.length; i++ ) {
                    markerModels[ i ].setVisible( false );
                    world.removeChild( markerModels[ i ] );
                    world.addChild( markerModels[ i ] );
                }
            }
            world.removeChild( laneGroups[ 0 ] );
            world.removeChild( laneGroups[ 1 ] );
            world.removeChild( laneGroups[ 2 ] );
            
            world.addChild( laneGroups[ 0 ] );
            world.addChild( laneGroups[ 1 ] );
            world.addChild( laneGroups[ 2 ] );
            // Run after the new lane groups are attached to the world.
            ObstacleLanes.reset();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
    }

    /**
     * Only indices 0 and 1 are changed, matching the two children buildGroup adds; higher indices
     * are ignored.
     */
    public static void setChildVisible( NodeGroup nd, int atIndex, boolean yes ) {
        if ( atIndex < 2 ) {
            nd.getChild( atIndex ).setVisible( yes );
        }
    }
    
    public final static void preloadTextures( int index ) {
        // Texture sets are numbered from 1, so stage index 0 loads set 1.
        FigureNode.loadTextures( index + 1 );
    }
    
    /**
     * Creates 30 particle models with life 30 and marks all three sets inactive; spawnSet and
     * updateParticles need these models to exist.
     */
    public final static void resetParticles() {
        particleLife = new int[3][10];
        // load the particle models
        for ( int i = 0; i < 3; i++ ) {
            for ( int j = 0; j < 10; j++ ) {
                particleSets[ i ][ j ] = new FigureNode( "/s1.mbac" );
                particleSets[ i ][ j ].selectTexture( 0 );
                particleLife[ i ][ j ] = 30;
            }
        }
        // mark all sets inactive
        for ( int i = 0; i < 3; i++ ) {
            setState[ i ] = -2;
        }
        
        System.gc();
    }
    
    /**
     * Places the ten sparks at lat and height 0.3, with Z set to off times a random count of
     * fiftieths. Each spark gets a random scale of at least 0.25 and a random yaw.
     */
    public final static void spawnParticles( float lat, float off ) {
        FigureNode fx;
        float angle;
        for ( int i = 0; i < 10; i++ ) {
            fx = sparkModels[ i ];
            // Dividing by 50.0f keeps the product in floating point.
            fx.setTranslation( lat, 0.3f, off * BitmapText.randomInt( 50 ) / 50.0f );
            fx.setVisible( true );
            
            angle = 0.25f + BitmapText.randomInt( 50 ) / 100.0f;
            fx.setScale( angle, angle, angle );
            
            sparkAngle[ i ] = BitmapText.randomInt( 30 ) - 15;
            sparkVelX[ i ] = ( BitmapText.randomInt( 10 ) - 5 ) / 0.05f;
            sparkVelY[ i ] = ( BitmapText.randomInt( 10 ) - 5 ) / 0.05f;
            sparkVelZ[ i ] = ( BitmapText.randomInt( 10 ) - 5 ) / 0.05f;
            fx.setRotation( sparkAngle[ i ], 0, 1, 0 );
        }
        
        // The sparks stay active until 1000 units past the current frame time; spawnEffect uses
        // 100.
        effectEndTime = Profile.lastFrameTime + 1000;
        effectActive = true;
    }
    
    /**
     * Like spawnParticles, but every spark starts exactly at off and gets a joint that rotates it
     * by the given sine and cosine.
     */
    public final static void spawnEffect( float lat, float off, float sin, float cos ) {
        FigureNode fx;
        Joint j;
        float angle;
        for ( int i = 0; i < 10; i++ ) {
            fx = sparkModels[ i ];
            fx.setTranslation( lat, 0.3f, off );
            fx.setVisible( true );
            
            angle = 0.25f + BitmapText.randomInt( 50 ) / 100.0f;
            fx.setScale( angle, angle, angle );
            
            sparkAngle[ i ] = BitmapText.randomInt( 30 ) - 15;
            sparkVelX[ i ] = ( BitmapText.randomInt( 10 ) - 5 ) / 0.05f;
            sparkVelY[ i ] = ( BitmapText.randomInt( 10 ) - 5 ) / 0.05f;
            sparkVelZ[ i ] = ( BitmapText.randomInt( 10 ) - 5 ) / 0.05f;
            fx.setRotation( sparkAngle[ i ], 0, 1, 0 );
            
            // rotation about the Y axis
            j = new Joint();
            // Row-major 4x4 matrix; sin 0 and cos 1 give the identity.
            j.setMatrix( new float[] { 
                    cos,0.0f,-sin,0.0f,
                    0.0f,1.0f,0.0f,0.0f,
                    sin,0.0f,cos,0.0f,0.0f,0.0f,0.0f,1.0f
            } );
            sparkModels[ i ].bindJoint( j );
        }
        
        // A tenth of the duration used by spawnParticles.
        effectEndTime = Profile.lastFrameTime + 100;
        effectActive = true;
    }

    /**
     * Starts set num following car index list, or the player when list is -1. Sets 0 and 2 take
     * velocities from an angle of 60 plus a random amount in degrees; 90 degrees gives X 0 and Y
     * 0.05. Set 1 gets small random offsets and random starting ages.
     */
    public static final void spawnSet(int list, int num) {
        
        // set 0 already in use, take set 2
        if(num == 0 && setState[ 0 ] != -2) {
            // The set that was requested as 0 is started here instead.
            num = 2;
        }
        
        // A fresh life row, so ages from the previous run do not carry over.
        particleLife[ num ] = new int[10];
        setState[ num ] = list;
        setStartTime[ num ] = Profile.lastFrameTime;
        setSpawnCount[ num ] = 0;
        setTimer[ num ] = 0.0f;
        for ( int k = 0; k < 10; k++ ) {
            float angle;
            if(num == 0 || num == 2) {
                angle = 60 + BitmapText.randomInt( 60 );
                particleVelX[ num ][ k ] = 0.05f * (float) Math.cos(Math.toRadians(angle));
                particleVelY[ num ][ k ] = 0.05f * (float) Math.sin(Math.toRadians(angle));
                particleVelZ[ num ][ k ] = BitmapText.randomInt( 5 ) * ( 0.05f );
                particleLife[ num ][ k ] = 0;                
            } else {
                particleVelX[ num ][ k ] = (BitmapText.randomInt( 100 ) - 50) * ( 0.001f );
                particleVelY[ num ][ k ] = (BitmapText.randomInt( 100 ) - 50) * ( 0.001f );
                particleVelZ[ num ][ k ] = BitmapText.randomInt( 100 ) * ( 0.003f );
                particleLife[ num ][ k ] = BitmapText.randomInt( 30 );                
            }

            // Particles start hidden; updateParticles shows them as they are emitted.
            particleSets[ num ][ k ].setVisible( false );
            world.removeChild( particleSets[ num ][ k ] );
            world.addChild( particleSets[ num ][ k ] );

        }
    }

    public final static void updateParticles() {
        float lat, off, height;
        
        if(effectActive) {
            // Once the end time has passed, the sparks are hidden and removed from the world;
            // until then they drift in +Z by half the frame time.
            if(effectEndTime < Profile.lastFrameTime) {
                effectActive  = false;
                
                for ( int i = 0; i < 10; i++ ) {
                    sparkModels[ i ].setVisible( false );
                    world.removeChild( sparkModels[ i ] );
                }
            } else {
                for ( int i = 0; i < 10; i++ ) {
                    sparkModels[ i ].translate(0, 0, GameScreen.frameTime / 2.0f );
                }
            }
        }

        for ( int set = 0; set < 3; set++ ) {
            // Inactive sets at -2 are skipped.
            if ( setState[ set ] < -1 ) {
                continue;
            }

            // The follow point is the player's position and camera values, or the followed car's
            // lateral position, forward position and roll.
            if ( setState[ set ] == -1 ) {
                lat = Profile.position;
                off = Profile.cameraZ;
                height = Profile.cameraY;
            } else {
                lat = CarPhysics.cars[ setState[ set ] ].lateralPos;
                off = CarPhysics.cars[ setState[ set ] ].forwardPos;
                height = CarPhysics.cars[ setState[ set ] ].roll;
            }

            if ( set == 0 || set == 2 ) {
                // Emits when the time since start exceeds ten times the count: with a count of 3,
                // emission waits until more than 30 units have passed. The slot is the count mod
                // 10, so the eleventh emission reuses slot 0.
                if(Profile.lastFrameTime - setStartTime[ set ] > setSpawnCount[ set ] * 10) {
                    // activate new particle
                    int k = ( setSpawnCount[ set ] % 10 );
                    float move = BitmapText.randomInt( 3 );
                    particleLife[ set ][ k ] = k;
                    particleSets[ set ][ k ].setVisible( true );

                    float angle = 0.3f + BitmapText.randomInt( 75 ) / 100.0f;
                    particleSets[ set ][ k ].setScale( angle, angle, angle );
                    // VelY is added to Z and VelZ to the height, the reverse of their names.
                    particleSets[ set ][ k ].setTranslation( lat + particleVelX[ set ][ k ], height + 0.10f + particleVelZ[ set ][ k ], off + particleVelY[ set ][ k ] );
                    for ( int k2 = 0; k2 < 10; k2++ ) {
                        if(k2 != k) {
                            // All other particles move +Z by the frame time and age by one, while
                            // the one just emitted starts at its follow-point offset.
                            particleSets[ set ][ k2 ].translate( 0, 0, GameScreen.frameTime );
                            particleLife[ set ][ k2 ]++;                            
                        }
                    }

                    setSpawnCount[ set ]++;
                } else {
                    for ( int k2 = 0; k2 < 10; k2++ ) {
                        particleSets[ set ][ k2 ].translate( 0, 0, GameScreen.frameTime );
                    }
                }

                continue;
            }
            // Set 1 places each particle at the follow point plus its velocity times its life, and
            // scales it to 0.7 plus 0.05 per life unit; life 10 gives scale 1.2.
            for ( int i = 0; i < 10; i++ ) {
                particleSets[ set ][ i ].setVisible( true );
                particleSets[ set ][ i ].setTranslation( lat + particleVelX[ set ][ i ] * particleLife[ set ][ i ], height + particleVelZ[ set ][ i ] * particleLife[ set ][ i ], off + particleVelY[ set ][ i ] * particleLife[ set ][ i ] );
                particleSets[ set ][ i ].setScale( 0.7f + particleLife[ set ][ i ] * 0.05f, 0.7f + particleLife[ set ][ i ] * 0.05f, 0.7f + particleLife[ set ][ i ] * 0.05f );
                // Life grows by a random step and wraps to 0 once it passes 30.
                particleLife[ set ][ i ] += BitmapText.randomInt( 3 );
                if ( particleLife[ set ][ i ] > 30 ) {
                    particleLife[ set ][ i ] = 0;
                }
            }
        }

    }

    /**
     * Prepares a race in five progress steps: clear the world, preload texture set 1, build five
     * type 1 groups with colors 0 to 4, position them, then add a camera. Group 0 receives
     * groupMatrix and becomes the visible active group, while the others stay hidden.
     */
    public final static void initGame() {
        GameScreen.gameReady = false;
        GameScreen.progress = 0;
        GameScreen.progressMax = 5;
        
        Stage3D.clearWorld();
        GameScreen.advanceProgress();
        // Fixed at 0, so preloadTextures always loads set 1 here.
        final int id = 0;

        Stage3D.preloadTextures( id );
        GameScreen.advanceProgress();
        
        for ( int j = 0; j < groups.length; j++ ) {
            groups[ j ] = buildGroup( 1, j );
            groups[ j ].translate( Car.laneLimits[ ( GameScreen.mode << 1 ) + 1 ], 0, 0 );
            Stage3D.world.removeChild( groups[ j ] );
            Stage3D.world.addChild( groups[ j ] );
            if(j == 0) {
                groups[ j ].addChild( groupMatrix );
            }
            groups[ j ].setVisible( false );
            // Profile.reset runs once per group with activeGroup pointing at that group; after the
            // loop, activeGroup is set back to group 0.
            Stage3D.activeGroup = groups[ j ];
            Profile.reset();
        }
        activeGroup = groups[ 0 ];
        activeGroup.setVisible(true);

        GameScreen.lastLevel = -1;
        GameScreen.advanceProgress();
        for ( int j = 0; j < groups.length; j++ ) {
            groups[ j ].setTranslation( 0, 0.5f, 0 );
        }
        
        GameScreen.advanceProgress();
        // Replaces the camera reference with a new one raised 1, set back 2.5 and tilted 20
        // degrees, and makes it the render target.
        Stage3D.camera = new CameraNode();
        Stage3D.camera.setTranslation( 0, 1, 2.5f );
        Stage3D.camera.setRotation( 20, -1, 0, 0 );
        Stage3D.world.addChild( Stage3D.camera );
        Stage3D.world.setTarget( Stage3D.camera );

        GameScreen.advanceProgress();
        GameScreen.gameReady = true;
    }

    /**
     * Removes from the world the particles of every set following the given car index, or the
     * player for -1, and marks those sets inactive; sets following other targets are untouched.
     */
    public final static void removeSet( int set ) {
        for ( int i = 0; i < 3; i++ ) {
            if ( setState[ i ] == set ) {
                for ( int k = 0; k < 10; k++ ) {
                    Stage3D.world.removeChild( particleSets[ i ][ k ] );
                    setState[ i ] = -2;
                }
            }
        }
    }
}
