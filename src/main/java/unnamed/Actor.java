/*
 * Models one scene entity: it holds a sprite definition, health, flag and ability bits, a position
 * and a state. The scene drives it through update(delta) once per tick and paint(g, layer) once
 * per draw layer. Both dispatch on ability bits: bit 0 runs animation, 1 the collision sweep, 2
 * attaching to and interacting with another actor, 3 a pulled platform on a path, 4 a swinging
 * link, 6 and 7 scanning or walking phases, and 8 a two-part sliding body. Messages arrive through
 * handleMessage and change flags, states or health, or start these behaviours. Scene queries go
 * through the static BattleScene.instance, and the static tmp arrays are scratch buffers shared by
 * every instance, so their contents stay valid only within one call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {

	/**
	 * Definition whose tables drive animation, radius, speed, firing and health; handleMessage
	 * type 12 can replace it at run time.
	 */
	public SpriteDef def;
	/**
	 * Identifier this actor passes to the scene's action and event queues; it is -1 until init
	 * assigns one.
	 */
	public int id = -1;
	public short health;
	public short maxHealth;
	/**
	 * Bit set: value 4 (set by die) stops attaching and input handling, value 1 blocks damage in
	 * addHealth, value 8 blocks fire, and override states add and remove the bits listed in
	 * SpriteDef.stateFlags.
	 */
	public int flags;
	public byte facing;
	/**
	 * Lock handed back to the scene by releaseLock when the actor dies; -1 means no lock is held.
	 */
	public byte lockId = -1;

	/**
	 * setState changes the base state, but a non-zero overrideState hides it until overrideTimer
	 * runs out. lastState holds the state seen at the end of the previous update, so
	 * advanceAnimation can detect a change.
	 */
	private int baseState = 1;
	private int lastState = 0;
	private int overrideState = 0;
	private int overrideTimer = 0;
	/**
	 * While blinkPeriod is non-zero, blinkTime accumulates elapsed milliseconds and paint skips
	 * alternate periods.
	 */
	public int blinkPeriod = 0;
	public int blinkTime = 0;
	/**
	 * Bit set tested by hasAbility; it starts as def.sectionMask, and setAbility can only turn on
	 * bits that mask contains.
	 */
	public int abilities;
	/**
	 * Static scratch vectors shared by all actors; any method may overwrite them, so a value lasts
	 * only until the next call that uses the same array.
	 */
	public static int tmpA[] = new int[3];
	public static int tmpB[] = new int[3];
	public static int tmpC[] = new int[3];
	public static int tmpD[] = new int[3];
	public static int tmpE[] = new int[3];
	public static int tmpF[] = new int[3];
	public static int tmpG[] = new int[3];
	public static int tmpBox[] = new int[5];
	public int angle;
	/**
	 * Integer.MIN_VALUE makes the first advanceAnimation see a changed angle and compute
	 * frameIndex.
	 */
	public int lastAngle = Integer.MIN_VALUE;
	public int position[] = new int[3];
	/**
	 * Position at the start of the current update; stepTowardTarget sweeps from here to position,
	 * and updatePath uses the difference to carry a rider.
	 */
	public int target[] = new int[3];
	public short[][] frames;
	public byte frameIndex;
	public int frameTick;
	public int frameCount;
	/**
	 * Per-mille progress of an interaction with holder, kept between 0 and 1000; the spring logic
	 * reuses it as a target amplitude.
	 */
	public int progress;
	public int prevProgress;
	/**
	 * ramp and speed are reused by several behaviours: push timer and lead direction, balance bar
	 * and its drift, spring amplitude and phase, and slide fraction and rate.
	 */
	public int ramp;
	public int speed;
	/**
	 * Holds a push vector while pushing, the link end point for spring actors, and a cached clip
	 * rectangle for sliding bodies.
	 */
	public int[] velocity = new int[5];
	/**
	 * Static, so shared by all actors; onAttach sets it for types 18 and 19, and updateHeld then
	 * subtracts the holder's health from this actor's.
	 */
	public static boolean alerted;
	/**
	 * Static cooldown in milliseconds shared by all actors; while it is non-zero, no actor
	 * attaches to types 3 to 6.
	 */
	public static int delay = 0;
	/**
	 * Counts calls to attemptLaunch after resetPauseCounter; movement resumes only once it reaches
	 * 2.
	 */
	public static int pauseCounter = 2;
	/**
	 * The actor this one interacts with: for interacting actors the object attached to, for
	 * platforms the rider, for spring actors the actor hung from the link end.
	 */
	public Actor holder;
	public boolean frozen = false;
	/**
	 * Each node has five ints: x, y, z, a node flag and the cumulative path length up to that
	 * node.
	 */
	public int path[][];
	public int pathPos;
	public int pathLength;
	/**
	 * Signed path speed in units per second; zero means the platform is at rest.
	 */
	public int pullStep;
	/**
	 * Phase 1 runs the sweeping scan and phase 2 walks a two-node path; other values do nothing.
	 */
	public int phase = 0;
	public int scrollOffset = 0;
	public int scrollBase = 0;
	public boolean scrollReverse = false;

	/**
	 * Sets position and target together, so the next collision sweep starts from the new spot
	 * instead of sweeping across the jump.
	 */
	public final void restorePosition( int pos[] ) {
		setPosition( pos );
		GameScreen.vec3Copy( target, position );
	}

	/**
	 * Mode 0 copies world coordinates and mode 1 projects position to the screen. Mode 2 projects
	 * a point offset by 0x60000 on y for definition type 16, and other types in mode 2 fall into
	 * mode 1. Any other mode leaves out untouched.
	 */
	public final void writeScreenPos( int[] out, int mode ) {
		switch ( mode ) {
			case 0: {
				out[0] = position[0];
				out[1] = position[1];
				out[2] = position[2];
				break;
			}
			case 2: {
				if ( 16 == def.type ) {
					out[0] = BattleScene.projectX( position[0], position[1] - 0x60000 );
					out[1] = BattleScene.projectY( position[0], position[1] - 0x60000, position[2] );
					break;
				}
			}
			// other types project like mode 1
			case 1: {
				out[0] = BattleScene.projectPointX( position );
				out[1] = BattleScene.projectPointY( position );
				break;
			}
		}
	}

	public final void setPosition( int pos[] ) {
		storePosition( pos[0], pos[1], pos[2] );
	}

	private void storePosition( int x, int y, int z ) {
		position[0] = x;
		position[1] = y;
		position[2] = z;
	}

	private void moveTo( int pos[] ) {
		moveToward( pos[0], pos[1] );
	}

	/**
	 * GameScreen.setVector leaves the direction angle in vectorAngle, which is passed to setAngle
	 * so the actor faces the point.
	 */
	private void moveToward( int x, int y ) {
		GameScreen.setVector( x - position[0], y - position[1] );
		setAngle( GameScreen.vectorAngle );
	}

	public final void setAngle( int value ) {
		angle = GameScreen.wrapAngle( value );
	}

	/**
	 * The larger of the x and y gaps; for example, gaps of 3 and 7 give 7.
	 */
	private int chebyshevDistance( Actor other ) {
		return Math.max( Math.abs( other.position[0] - position[0] ), Math.abs( other.position[1] - position[1] ) );
	}

	private void initAnimation() {
		advanceAnimation( 0 );
	}

	/**
	 * On a state change it looks up the def.stateAnimations row whose first column is the state,
	 * takes column 1 as the animation id and column 2 as the frame count, and restarts at tick 0;
	 * with no matching row the old frames stay. Otherwise the state's SpriteDef.stateTiming entry
	 * picks the timing: 0 adds delta and then wraps, 1 only wraps, and 2 adds and clamps at the
	 * last tick.
	 */
	private void advanceAnimation( int delta ) {
		if ( getState() != lastState ) {
			for ( int idx = 0; idx < def.stateAnimations.length; idx++ ) {
				int[] entry = def.stateAnimations[idx];
				if ( entry[0] == getState() ) {
					frames = BattleScene.instance.getAnimation( entry[1] );
					frameTick = 0;
					frameCount = entry[2];
					break;
				}
			}
		}
		else {
			switch ( SpriteDef.stateTiming[getState()] ) {
				case 0: {
					frameTick += delta;
				}
				// looping animation
				case 1: {
					frameTick %= frameCount;
					break;
				}
				// play once and hold the last frame
				case 2: {
					frameTick = Math.min( frameTick + delta, frameCount - 1 );
					break;
				}
			}
		}
		if ( null == frames ) {
			return;
		}
		// The direction frame is recomputed only when the angle or state changed since the last
		// update.
		if ( angle == lastAngle && getState() == lastState || frames.length == 0 ) {
			return;
		}
		frameIndex = (byte) GameScreen.angleFraction( angle, frames.length, ( def.flags & 8 ) != 0 );
	}

	/**
	 * Draws only on the layer named by the definition.
	 */
	private void drawFrame( Graphics g, byte layer ) {
		if ( layer != def.layer ) {
			return;
		}
		if ( null == frames ) {
			return;
		}
		short[] ss = frames[frameIndex];
		writeScreenPos( tmpD, 1 );
		// frameTick is scaled to a frame index; for example, frameCount 600 with four frames and
		// frameTick 450 gives 450*4/600 = 3. The screen y also serves as the sort key.
		BattleScene.instance.queueDraw( g, ss[frameTick * ss.length / frameCount], tmpD[0], tmpD[1], tmpD[1] );
	}

	/**
	 * Returns column 2 of the first def.stateAnimations row matching the id, or 0; setOverride uses
	 * it as the override duration.
	 */
	public final int getStateParam( int id ) {
		for ( int i = 0; i < def.stateAnimations.length; i++ ) {
			if ( id == def.stateAnimations[i][0] ) {
				return def.stateAnimations[i][2];
			}
		}
		return 0;
	}

	/**
	 * Sweeps from target, the start-of-tick position, to the current position in steps no longer
	 * than the smaller of pitchX and pitchY; a distance of 100 with step 30 gives
	 * (100+29)/30 = 4 steps. At the first blocked step it moves back to the last free point, sets
	 * idle state 1 and returns false. It returns true when the whole move is free.
	 */
	public final boolean stepTowardTarget() {
		if ( position[0] == target[0] && position[1] == target[1] ) {
			return true;
		}
		int dist = GameScreen.approxLength2( target[0] - position[0], target[1] - position[1] );
		int min = Math.min( BattleScene.instance.pitchX, BattleScene.instance.pitchY );
		int steps = ( dist + min - 1 ) / min;
		// tmpE keeps the last free point, starting with the start position.
		GameScreen.vec3Copy( tmpE, target );
		// walk the movement in small steps and stop at the last free spot
		for ( int step = 1; step <= steps; step++ ) {
			GameScreen.vec3Lerp( tmpD, target, position, 0, steps, step );
			if ( null != BattleScene.instance.findActorAt( tmpD[0], tmpD[1], def.radius, true, true, this, -1, 2 ) ) {
				setPosition( tmpE );
				setState( 1 );
				return false;
			}
			GameScreen.vec3Copy( tmpE, tmpD );
		}
		return true;
	}

	/**
	 * Makes the next two attemptLaunch calls return without moving.
	 */
	public static void resetPauseCounter() {
		pauseCounter = 0;
	}

	/**
	 * Does nothing for dead actors (flag 4). While no interaction is in progress, it picks the
	 * first actor in the scene list that canAttach accepts and then moves the actor under input.
	 * An existing interaction is advanced by updateHeld. The shared delay counts down here by
	 * every actor's delta.
	 */
	private void updateState( int delta ) {
		if ( isFlagSet( 4 ) ) {
			return;
		}
		if ( 0 == progress ) {
			holder = null;
			Vector actors = BattleScene.instance.actors;
			for ( int i = 0; i < actors.size(); i++ ) {
				Actor other = (Actor) actors.elementAt( i );
				if ( canAttach( other ) ) {
					holder = other;
					break;
				}
			}
			attemptLaunch( delta );
		}
		if ( null != holder ) {
			updateHeld( delta );
		}
		delay = Math.max( 0, delay - delta );
	}

	/**
	 * Moves the actor def.speed units per second in the held direction and sets state 2 when
	 * moving or 1 when not; def.speed 3000 on a 50 ms tick moves 150 units. Nothing moves while
	 * def.speed is 0, while a fade is active, during the pause after resetPauseCounter, or while
	 * state 12 is current.
	 */
	private void attemptLaunch( int delta ) {
		if ( 0 == def.speed ) {
			return;
		}
		if ( BattleScene.instance.isFadeActive() ) {
			return;
		}
		// pauseCounter goes 0, 1, 2 over the first two calls, and each of those calls returns
		// early.
		if ( pauseCounter < 2 && !BattleScene.instance.isFadeActive() ) {
			pauseCounter++;
			return;
		}
		int dir = BattleScene.instance.getHeldDirectionAngle();
		switch ( def.type ) {
			// Type 16 advances by itself: it probes one step ahead in negative y and, when
			// gameActionAngles[1] or [2] is held, also a point shifted sideways. If the forward
			// point is blocked, the held direction is kept. Otherwise the side probe picks
			// gameActionAngles[0] or an angleTable entry. With no sideways key, the actor moves
			// forward when that point is free and stops with Integer.MIN_VALUE when it is blocked.
			case 16: {
				GameScreen.vec3Copy( tmpA, position );
				tmpA[1] -= def.speed * delta / 1000;
				boolean hitA = null != BattleScene.instance.findActorAt( tmpA[0], tmpA[1], def.radius, true, true, this, -1, 2 );
				if ( GameScreen.gameActionAngles[1] == dir ) {
					tmpA[0] -= def.speed * delta / 1000;
					boolean hitB = null != BattleScene.instance.findActorAt( tmpA[0], tmpA[1], def.radius, true, true, this, -1, 2 );
					dir = hitA ? dir : hitB ? GameScreen.gameActionAngles[0] : GameScreen.angleTable[0];
					break;
				}
				if ( GameScreen.gameActionAngles[2] == dir ) {
					tmpA[0] += def.speed * delta / 1000;
					boolean hitB = null != BattleScene.instance.findActorAt( tmpA[0], tmpA[1], def.radius, true, true, this, -1, 2 );
					dir = hitA ? dir : hitB ? GameScreen.gameActionAngles[0] : GameScreen.angleTable[2];
					break;
				}
				dir = !hitA ? GameScreen.gameActionAngles[0] : Integer.MIN_VALUE;
				break;
			}
		}
		int nextState;
		if ( Integer.MIN_VALUE != dir && 12 != getState() ) {
			setAngle( dir );
			int step = def.speed * delta / 1000;
			if ( def.isGroundType() && BattleScene.instance.isBoosted() ) {
				step += GameScreen.fixed2int( step * 19660 );
			}
			GameScreen.setScaledVector( dir, step );
			storePosition( position[0] + GameScreen.scaledX, position[1] + GameScreen.scaledY, position[2] );
			nextState = 2;
		}
		else {
			nextState = 1;
		}
		setState( nextState );
	}

	/**
	 * Types 1, 12 and 33 accept when the Chebyshev gap is under twice this radius plus the
	 * other's, so radii 10 and 5 give a limit of 25. Types 3 to 6 also need the shared delay at 0.
	 * Types 18 and 19 accept when this actor is between 0 and 196608 units below the other in y.
	 * Dead targets never qualify.
	 */
	private boolean canAttach( Actor other ) {
		if ( other.isFlagSet( 4 ) ) {
			return false;
		}
		switch ( other.def.type ) {
			case 1:
			case 12:
			case 33: {
				if ( chebyshevDistance( other ) < def.radius * 2 + other.def.radius ) {
					return true;
				}
				return false;
			}
			case 3:
			case 4:
			case 5:
			case 6: {
				if ( 0 != delay ) {
					return false;
				}
				if ( chebyshevDistance( other ) < def.radius * 2 + other.def.radius ) {
					return true;
				}
				return false;
			}
			case 18:
			case 19: {
				int dy = position[1] - other.position[1];
				// The wider band clears scene messages even when the attach test below fails.
				if ( 327680 > dy && 0 < dy ) {
					BattleScene.instance.clearMessages();
				}
				if ( dy < 196608 && dy > 0 ) {
					return true;
				}
				return false;
			}
			default:
				break;
		}
		return false;
	}

	/**
	 * Runs once, on the tick where progress first becomes positive. Type 1 stops walking, and
	 * types 3 to 6 turn off the collision sweep (ability 1). Types 18 and 19 set the shared
	 * alerted flag and queue an event. Type 33 enters state 11 facing along the holder's first
	 * path segment, with flag bit 1 set.
	 */
	private void onAttach() {
		switch ( holder.def.type ) {
			case 1: {
				if ( 2 == getState() ) {
					setState( 1 );
					return;
				}
				break;
			}
			case 3:
			case 4:
			case 5:
			case 6: {
				setAbility( 1, false );
				return;
			}
			case 18:
			case 19: {
				alerted = true;
				BattleScene.instance.queueEvent( 0, id, 0x10001, 1100, 0 );
				break;
			}
			case 33: {
				setState( 11 );
				setAngle( holder.getSegmentAngle( 0 ) );
				flags |= 1;
				return;
			}
		}
	}

	/**
	 * Undoes onAttach and ends the interaction. Types 3 to 6 turn the sweep back on and set the
	 * shared delay to 2000 ms when released with progress non-zero, or to 0 when released at zero.
	 * Type 6 released at zero also counts a fall in balanceFalls before falling into that code.
	 */
	private void onRelease() {
		switch ( holder.def.type ) {
			case 6: {
				if ( 0 == progress ) {
					BattleScene.instance.balanceFalls++;
				}
			}
			case 3:
			case 4:
			case 5: {
				delay = 0 == progress ? 0 : 2000;
				setAbility( 1, true );
				break;
			}
			case 18:
			case 19: {
				position[2] = 0;
				break;
			}
			case 33: {
				setState( 1 );
				flags &= ~1;
				break;
			}
		}
		progress = 0;
		ramp = 0;
		holder = null;
	}

	/**
	 * Called every tick while holder is set. updateProgress changes progress, which is clamped to
	 * 0..1000 and no longer updated once it reaches 1000; the holder type then decides what that
	 * progress does to position and state. onRelease ends the interaction when it completes or
	 * when progress falls back to 0. Types 1 and 3 complete one tick later, on prevProgress, so
	 * their branch still runs on the completion tick.
	 */
	private void updateHeld( int delta ) {
		prevProgress = progress;
		if ( 1000 != progress ) {
			updateProgress( delta );
			progress = Math.max( 0, Math.min( 1000, progress ) );
			if ( progress > 0 && prevProgress == 0 ) {
				onAttach();
			}
		}
		switch ( holder.def.type ) {
			// Push: once progress has completed, the first ramp tick snaps the direction to the
			// dominant axis, so (-5, 2) becomes (-1, 0), and tests whether the holder can move one
			// unit that way. If it cannot, the direction is reversed and speed -1 makes this actor
			// lead instead of the holder. The vector is then scaled by 131 per millisecond of
			// delta.
			case 1: {
				if ( 1000 == prevProgress ) {
					int[] holderPos = holder.position;
					if ( 0 == ramp ) {
						GameScreen.vec3Sub( velocity, holderPos, position );
						// snap the push direction to the dominant axis
						if ( Math.abs( velocity[0] ) > Math.abs( velocity[1] ) ) {
							velocity[0] = GameScreen.sign( velocity[0] );
							velocity[1] = 0;
						}
						else {
							velocity[0] = 0;
							velocity[1] = GameScreen.sign( velocity[1] );
						}
						setAngle( GameScreen.vec2Angle( velocity ) );
						if ( null != BattleScene.instance.findActorAt( holderPos[0] + velocity[0] * 0x10000, holderPos[1] + velocity[1] * 0x10000, holder.def.radius, true, true, holder, -1, 2 ) ) {
							velocity[0] = -velocity[0];
							velocity[1] = -velocity[1];
							speed = -1;
						}
						else {
							speed = 1;
						}
						velocity[0] *= 131;
						velocity[1] *= 131;
						setState( 6 );
					}
					// For up to 500 ms both actors move by velocity*delta, leader first, and each
					// is swept by stepTowardTarget, which leaves a blocked one at its last free
					// spot. If either is blocked, the ramp ends at once and a leader that moved is
					// nudged back. Returning here keeps onRelease from running mid-push.
					if ( ramp < 500 ) {
						ramp += delta;
						Actor first = speed > 0 ? holder : this;
						Actor second = speed > 0 ? this : holder;
						nudgeBy( first, 1, delta );
						boolean moved = false;
						if ( first.stepTowardTarget() ) {
							moved = true;
							nudgeBy( second, 1, delta );
						}
						if ( !moved || !second.stepTowardTarget() ) {
							ramp = 500;
							if ( moved ) {
								nudgeBy( first, -1, delta );
							}
						}
						return;
					}
					setState( 1 );
				}
				else {
					ramp = 0;
				}
				break;
			}
			// Type 3: position follows the holder's path in proportion to progress, so progress
			// 250 on a path of length 2000 sits 500 along it. Once the previous tick passed 600,
			// progress jumps to 1000 and override 13 starts.
			case 3: {
				if ( progress > 0 ) {
					setState( 5 );
					if ( prevProgress > 600 ) {
						progress = 1000;
						setOverride( 13 );
					}
					holder.interpolateAlongPath( progress * holder.pathLength / 1000, position );
				}
				break;
			}
			// Type 4: progress under 400 starts override 13. While that override runs, progress is
			// held at 400 and the actor is placed at the path start.
			case 4: {
				if ( progress > 0 ) {
					setState( 5 );
					if ( progress < 400 ) {
						setOverride( 13 );
					}
					int localProgress = progress;
					if ( overrideState == 13 ) {
						progress = 400;
						localProgress = 0;
					}
					holder.interpolateAlongPath( localProgress * holder.pathLength / 1000, position );
				}
				break;
			}
			// Type 5 finishes at the path end and clears the holder's back-link set in
			// updateProgress.
			case 5: {
				if ( progress == 1000 ) {
					holder.interpolateAlongPath( holder.pathLength, position );
					holder.holder = null;
					setState( 1 );
				}
				break;
			}
			// Type 6 balance: each tick speed drifts by 600/step, with step taken from curveTable
			// and its sign flipped past the 500 midpoint, so the drift always pushes ramp away
			// from 500. speed is capped at ±600, and ramp moves by delta*speed/1000.
			case 6: {
				if ( progress > 0 ) {
					int step = BattleScene.curveTable[1][BattleScene.instance.getCurrentMode()][BattleScene.instance.currentLevel];
					if ( ramp >= 500 ) {
						step = -step;
					}
					int sign = speed > 0 ? 1 : -1;
					speed -= 600 / step;
					if ( Math.abs( speed ) > 600 ) {
						speed = sign * 600;
					}
					ramp += delta * speed / 1000;
					// balance lost: penalty and drop
					if ( ramp < 0 || ramp > 1000 ) {
						BattleScene.instance.playEffect( BattleScene.instance.getEffectId( 115 ), 6 );
						// Damage grows with the mode; mode 2 gives -10 - 10 = -20. Setting
						// progress to zero then ends the interaction.
						addHealth( -10 - BattleScene.instance.getCurrentMode() * 5, false );
						progress = 0;
					}
					holder.interpolateAlongPath( progress * holder.pathLength / 1000, position );
				}
				break;
			}
			case 12: {
				if ( 1000 == progress ) {
					setOverride( 12 );
					holder.die( 2000 );
				}
				break;
			}
			// Types 18 and 19: once the holder is level with or below this actor in y (dy >= 0),
			// the actor climbs in negative y at def.speed per second, with z set to a height arc.
			// It completes when dy exceeds the holder's pathLength. Before that point it moves
			// under input like a free actor.
			case 18:
			case 19: {
				int step = 0;
				int dy;
				if ( ( dy = holder.position[1] - position[1] ) >= 0 ) {
					BattleScene.instance.runNextEvent();
					int q = holder.pathLength;
					if ( dy > q ) {
						progress = 1000;
					}
					else if ( alerted ) {
						MusicPlayer.play( 59 );
						addHealth( -holder.health, true );
						progress = 1000;
					}
					else {
						// parabolic height over the crossing
						int offset = dy - q / 2;
						// Height is zero at dy = 0 and dy = q, where offset squared equals a
						// quarter of q squared, and is largest at the midpoint, where offset is 0.
						int quarter = GameScreen.fixedMul( q, q ) / 4;
						step = GameScreen.fixedDiv( GameScreen.fixedMul( 0x10000, quarter - GameScreen.fixedMul( offset, offset ) ), quarter );
						setState( 11 );
					}
					storePosition( position[0], position[1] - def.speed * delta / 1000, step );
					break;
				}
				attemptLaunch( delta );
				break;
			}
			case 33: {
				if ( progress > 0 ) {
					holder.interpolateAlongPath( progress * holder.pathLength / 1000, position );
				}
				break;
			}
		}
		boolean done;
		switch ( holder.def.type ) {
			case 1:
			case 3: {
				done = prevProgress == 1000;
				break;
			}
			default: {
				done = progress == 1000;
				break;
			}
		}
		// Release also happens when progress drops back to zero after being positive, as the
		// decaying types 1 and 3 and a failed type 6 balance do.
		if ( done || progress == 0 && prevProgress > 0 )
			onRelease();
	}

	/**
	 * Changes progress according to input for each holder type. A branch that breaks stores value
	 * into progress at the end; a branch that returns has already changed progress itself.
	 */
	private void updateProgress( int delta ) {
		int value;
		switch ( holder.def.type ) {
			// Type 1 decays at 200 per second, which is 10 over a 50 ms tick. Input 8 adds
			// getSpeedFactor()*300, any other key press resets progress to 0, and progress is
			// forced to 0 once the holder has lost ability 1.
			case 1: {
				progress -= delta * 200 / 1000;
				if ( checkEvent( 8 ) ) {
					progress += BattleScene.instance.getSpeedFactor() * 300;
				}
				else if ( BattleScene.instance.anyKeyPressed() ) {
					progress = 0;
				}
				if ( !holder.hasAbility( 1 ) ) {
					value = 0;
					break;
				}
				return;
			}
			// Type 3 decays the same way; each input 1 adds getSpeedFactor()*100 and steps the
			// animation by one frame's worth of ticks.
			case 3: {
				progress -= delta * 200 / 1000;
				if ( checkEvent( 1 ) ) {
					progress += BattleScene.instance.getSpeedFactor() * 100;
					frameTick += frameCount / frames[frameIndex].length;
					return;
				}
				return;
			}
			// Type 4 starts on input 6 and then rises by delta each tick, which is 1000 per
			// second.
			case 4: {
				if ( progress <= 0 && !checkEvent( 6 ) ) {
					return;
				}
				value = progress + delta * 1000 / 1000;
				break;
			}
			// Type 5 starts on input 8: it links the holder back to this actor, aims along the
			// first segment and refreshes the holder once. While running, it sets the holder's
			// spring amplitude each tick and completes when the holder isFullyExtended. The keys
			// from getRelation and getOppositeRelation raise the amplitude to pathLength or lower
			// it to half the current amplitude.
			case 5: {
				if ( progress == 0 && checkEvent( 8 ) ) {
					progress = 1;
					holder.holder = this;
					setState( 4 );
					setAngle( holder.getSegmentAngle( 0 ) );
					holder.update( 0 );
				}
				if ( progress > 0 ) {
					holder.progress = 0x10000;
					if ( holder.isFullyExtended() ) {
						value = 1000;
						break;
					}
					if ( checkFlag( BattleScene.keyOrder[holder.getRelation()] ) || checkEvent( BattleScene.keyOrder[holder.getRelation()] ) ) {
						holder.progress = holder.pathLength;
					}
					if ( checkFlag( BattleScene.keyOrder[holder.getOppositeRelation()] ) || checkEvent( BattleScene.keyOrder[holder.getOppositeRelation()] ) ) {
						holder.progress = holder.ramp / 2;
					}
					// A held direction close to the facing angle shows the last animation tick;
					// any other shows the first.
					int dir = BattleScene.instance.getHeldDirectionAngle();
					if ( Integer.MIN_VALUE != dir ) {
						frameTick = Math.abs( GameScreen.angleDiff( dir, angle ) ) < 102944 ? frameCount - 1 : 0;
						return;
					}
				}
				return;
			}
			// Type 6 starts on input 8 in state 7, with a random drift of ±18 and the balance 18
			// off centre. Progress then grows at a rate inversely proportional to the holder's
			// pathLength, and inputs 2 and 5 change the drift by -600 and +600.
			case 6: {
				if ( progress == 0 && checkEvent( 8 ) ) {
					setState( 7 );
					setAngle( holder.getSegmentAngle( 0 ) );
					progress = 1;
					speed = GameScreen.randomBelow( 100 ) > 49 ? 18 : -18;
					ramp = 500 + speed;
				}
				if ( progress > 0 ) {
					int step = delta * ( GameScreen.fixedDiv( 131072000, holder.pathLength ) / 1000 );
					if ( def.isGroundType() && BattleScene.instance.isBoosted() ) {
						step += GameScreen.fixedMul( step, 19660 );
					}
					progress += GameScreen.fixed2int( step );
					if ( checkEvent( 2 ) ) {
						speed -= 600;
					}
					if ( checkEvent( 5 ) ) {
						speed += 600;
						return;
					}
				}
				return;
			}
			// Type 12 completes on the tick input 8 is held and otherwise stays at 0.
			case 12: {
				if ( checkEvent( 8 ) ) {
					value = 1000;
					break;
				}
				value = 0;
				break;
			}
			// Types 18 and 19 only need progress to be non-zero; updateHeld decides completion.
			case 18:
			case 19: {
				value = 1;
				break;
			}
			// Type 33 starts on input 8 and then advances by
			// delta*6000/fixed2int(pathLength)/1000 per tick; 50 ms on a path of integer length
			// 300 gives 1.
			case 33: {
				if ( 0 == progress && checkEvent( 8 ) ) {
					progress = 1;
				}
				if ( progress > 0 ) {
					int step = delta * 1000 * 6 / GameScreen.fixed2int( holder.pathLength ) / 1000;
					if ( def.isGroundType() && BattleScene.instance.isBoosted() ) {
						step += GameScreen.fixed2int( step * 19660 );
					}
					value = progress + step;
					break;
				}
				return;
			}
			default: {
				return;
			}
		}
		progress = value;
	}

	/**
	 * Draws the prompt for the current interaction, on layer 4 only. It hides once progress
	 * reaches 1000; for types 1 and 3 it hides only when both this tick and the previous one have
	 * reached it.
	 */
	private void drawProgressBar( Graphics g, byte layer ) {
		if ( layer != 4 ) {
			return;
		}
		if ( null == holder ) {
			return;
		}
		switch ( holder.def.type ) {
			case 1:
			case 3: {
				if ( 1000 != prevProgress )
					break;
			}
			default: {
				if ( 1000 == progress )
					return;
			}
		}
		switch ( holder.def.type ) {
			case 1: {
				drawIcon( g, 4, progress, true );
				return;
			}
			case 3: {
				// The gauge is full at 600, the same value that completes type 3 in updateHeld;
				// progress 300 draws 500.
				drawIcon( g, 0, progress * 1000 / 600, true );
				return;
			}
			case 4: {
				if ( 0 == progress ) {
					drawIcon( g, 1, 0, true );
					return;
				}
				break;
			}
			case 5: {
				if ( progress > 0 ) {
					drawIcon( g, holder.getRelation(), 0, !checkFlag( BattleScene.keyOrder[holder.getRelation()] ) );
					return;
				}
				drawIcon( g, 4, 0, true );
				return;
			}
			// Two side arrows blink according to which half ramp is in, and a marker slides along
			// a 38-pixel bar; ramp 500 puts it 19 pixels right of the bar start.
			case 6: {
				if ( 0 == progress ) {
					drawIcon( g, 4, 0, true );
					return;
				}
				writeScreenPos( tmpF, 1 );
				int x = tmpF[0];
				int y = tmpF[1] - 50;
				boolean blink = BattleScene.instance.isBlinkOn();
				BattleScene.drawIcons( g, x - 33, y, 2, blink && ramp > 500 ? 1 : 0 );
				BattleScene.drawIcons( g, x + 32, y, 3, blink && ramp < 500 ? 1 : 0 );
				x -= 19;
				GameScreen.drawSprite( g, 1283, x, y );
				GameScreen.drawSprite( g, 1284, x + 38 * ramp / 1000, y );
				break;
			}
			case 12: {
				drawIcon( g, 4, 0, true );
				return;
			}
			case 33: {
				drawIcon( g, 4, 0, true );
				return;
			}
			default:
				break;
		}
	}

	/**
	 * The state passed to drawIcons is 1 when enabled during a blink, 0 when enabled otherwise,
	 * and 2 when disabled. A non-zero per-mille gauge also draws a 40-pixel bar.
	 */
	private void drawIcon( Graphics g, int icon, int gauge, boolean enabled ) {
		writeScreenPos( tmpF, 1 );
		int x = tmpF[0] + 20;
		int y = tmpF[1];
		BattleScene.drawIcons( g, x, y, icon, enabled && BattleScene.instance.isBlinkOn() ? 1 : enabled ? 0 : 2 );
		if ( 0 == gauge ) {
			return;
		}
		y -= 15;
		GameScreen.drawSprite( g, 1291, x - 6, y );
		// cover the unfilled part of the gauge
		g.setColor( 0 );
		// A gauge of 250 covers 40 - 10 = 30 pixels from the top.
		g.fillRect( x - 4, y - 40 - 1, 8, 40 - 40 * gauge / 1000 );
	}

	public final boolean isHeld() {
		if ( null != holder ) {
			return true;
		}
		return false;
	}

	/**
	 * Moves another actor by sign*velocity*delta, so a second call with sign -1 and the same delta
	 * reverses the first.
	 */
	private void nudgeBy( Actor other, int sign, int delta ) {
		other.position[0] += sign * velocity[0] * delta;
		other.position[1] += sign * velocity[1] * delta;
	}

	private void registerSprite() {
		BattleScene.instance.map.addListener( this );
	}

	/**
	 * While pulling, the platform advances along its path, moves its rider by the platform's
	 * displacement this tick and stops at an end. At rest it looks for exactly one actor in a box
	 * starting at its position, extended by pitchX*def.size[0] and
	 * pitchY*def.size[1], with the top raised by 6553. That actor becomes the rider when
	 * its state is 1; finding none or several clears the rider. The animation ticks mirror the
	 * path position.
	 */
	private void updatePath( int delta ) {
		if ( 0 != pullStep ) {
			boolean atEnd = advancePath( delta );
			if ( null != holder ) {
				// carry the rider along by the same offset
				GameScreen.vec3Sub( tmpF, position, target );
				GameScreen.vec3Add( tmpF, tmpF, holder.position );
				holder.setPosition( tmpF );
			}
			if ( atEnd ) {
				endPull();
			}
		}
		else {
			tmpBox[0] = tmpBox[2] = position[0];
			tmpBox[1] = tmpBox[3] = position[1];
			tmpBox[2] += BattleScene.instance.pitchX * def.size[0];
			tmpBox[3] += BattleScene.instance.pitchY * def.size[1];
			tmpBox[1] -= 6553;
			Vector found = BattleScene.instance.findNearby( tmpBox, id, 1 );
			if ( 1 == found.size() && 1 == BattleScene.instance.findNearby( tmpBox, id, -1 ).size() ) {
				Actor candidate = (Actor) found.elementAt( 0 );
				if ( 1 == candidate.getState() ) {
					if ( null == holder ) {
						// The action is queued only when a rider newly arrives.
						BattleScene.instance.queueAction( 200, id, 1, 1, 0 );
					}
					holder = candidate;
				}
			}
			else {
				holder = null;
			}
		}
		frameCount = pathLength + 1;
		frameTick = pathPos;
	}

	/**
	 * Starts a pull only from rest at one of the two path ends, heading toward the other end; a
	 * rider not in state 1 is dropped instead. The rider's sweep and interaction abilities stay
	 * off until endPull turns them back on.
	 */
	private void beginPull() {
		if ( 0 != pullStep ) {
			return;
		}
		if ( null != holder && 1 != holder.getState() ) {
			holder = null;
			return;
		}
		if ( pathPos == 0 ) {
			pullStep = def.speed;
		}
		else if ( pathPos == pathLength ) {
			pullStep = -def.speed;
		}
		else {
			return;
		}
		if ( null != holder ) {
			holder.setAbility( 1, false );
			holder.setAbility( 2, false );
		}
		BattleScene.instance.map.invalidateCache();
	}

	private void endPull() {
		pullStep = 0;
		if ( null != holder ) {
			holder.setAbility( 1, true );
			holder.setAbility( 2, true );
		}
		BattleScene.instance.map.invalidateCache();
	}

	private void releaseLock() {
		if ( -1 != lockId ) {
			BattleScene.instance.unlockObject( lockId, false, 0, this );
			lockId = -1;
		}
	}

	/**
	 * Command 1 starts a pull unless frozen; with arg 1, it also needs a rider that has no holder
	 * of its own. Commands 10 and 11 clear and set frozen. Unknown commands return false, so
	 * handleMessage tries its other handlers.
	 */
	private boolean handleCommand( int command, int arg ) {
		switch ( command ) {
			case 1: {
				if ( frozen ) {
					return true;
				}
				if ( 1 == arg && ( null == holder || null != holder.holder ) ) {
					return true;
				}
				beginPull();
				return true;
			}
			case 10: {
				frozen = false;
				return true;
			}
			case 11: {
				frozen = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets to 0 the map cells under a resting platform. Its position is rounded to the nearest
	 * cell, so x 23 with pitch 16 gives (23+8)/16 = 1, and the filled area extends def.size[0]
	 * by def.size[1] cells from there.
	 */
	public final void paintTile( TerrainMap map ) {
		if ( 0 != pullStep ) {
			return;
		}
		int cellX = ( position[0] + map.pitchX / 2 ) / map.pitchX;
		int cellY = ( position[1] + map.pitchY / 2 ) / map.pitchY;
		map.fillCells( cellX, cellY, cellX + def.size[0], cellY + def.size[1], (byte) 0 );
	}

	/**
	 * progress is the target amplitude (0x10000 when unset), and ramp eases toward it at
	 * getSpeedFactor()*52428 per second; the phase advances faster while the amplitude grows.
	 * speed is the phase accumulator, kept below 2*ramp in magnitude, and pathPos is a cosine of
	 * the phase scaled to half the amplitude. The link end computed from it is stored in velocity,
	 * and the attached actor is placed there.
	 */
	private void updateSpring( int delta ) {
		if ( 0 == progress ) {
			progress = 0x10000;
		}
		int limit = 0x18000;
		if ( ramp < progress ) {
			ramp = Math.min( progress, ramp + BattleScene.instance.getSpeedFactor() * 52428 * delta / 1000 );
		}
		else {
			if ( ramp > progress ) {
				ramp = Math.max( progress, ramp - BattleScene.instance.getSpeedFactor() * 52428 * delta / 1000 );
			}
			limit = 0x10000;
		}
		if ( 0 != ramp ) {
			// oscillate along the path with a cosine swing
			speed += GameScreen.fixedMul( ramp, limit ) * delta / 1000;
			speed %= ramp * 2;
			pathPos = GameScreen.fixedMul( GameScreen.cosFixed( GameScreen.fixedMul( 205888, GameScreen.fixedDiv( speed, ramp ) ) ), ramp / 2 );
		}
		computeLinkEnd( velocity );
		if ( null != holder ) {
			holder.setPosition( velocity );
		}
	}

	/**
	 * Draws on layer 1 only, and not before updateSpring has first set the end point. It draws a
	 * line from the link start to the end in colour def.link[1], then sprite def.link[2]
	 * at the end.
	 */
	private void drawLink( Graphics g, byte layer ) {
		if ( layer != 1 ) {
			return;
		}
		if ( 0 == velocity[0] && 0 == velocity[1] ) {
			return;
		}
		computeLinkStart( tmpD );
		tmpF[0] = BattleScene.projectPointX( tmpD );
		tmpF[1] = BattleScene.projectPointY( tmpD );
		tmpG[0] = BattleScene.projectPointX( velocity );
		tmpG[1] = BattleScene.projectPointY( velocity );
		g.setColor( def.link[1] );
		g.drawLine( tmpF[0], tmpF[1], tmpG[0], tmpG[1] );
		BattleScene.instance.queueDraw( g, def.link[2], tmpG[0], tmpG[1], tmpG[1] );
	}

	/**
	 * The path midpoint, raised by def.link[0].
	 */
	private void computeLinkStart( int[] out ) {
		interpolateAlongPath( pathLength / 2, out );
		out[2] += def.link[0];
	}

	/**
	 * Finds the path point pathPos away from the midpoint and places the end on the line from the
	 * start toward that point, at def.link[0]*2/3 measured against the line's length;
	 * def.link[0] of 30 gives 20.
	 */
	private void computeLinkEnd( int[] out ) {
		computeLinkStart( tmpB );
		interpolateAlongPath( pathLength / 2 + pathPos, tmpC );
		GameScreen.vec3Sub( out, tmpC, tmpB );
		GameScreen.vec3Lerp( out, tmpB, tmpC, 0, GameScreen.vec3LengthFixed( out ), def.link[0] * 2 / 3 );
	}

	/**
	 * Returns 2 or 3, used to index BattleScene.keyOrder and as an icon. The result flips both
	 * with the phase (speed above ramp) and with the path's x direction.
	 */
	private int getRelation() {
		if ( ( speed > ramp ) != ( path[0][0] < path[1][0] ) ) {
			return 2;
		}
		return 3;
	}

	private int getOppositeRelation() {
		if ( 3 == getRelation() ) {
			return 2;
		}
		return 3;
	}

	/**
	 * True when the amplitude has reached pathLength, pathPos is past a third of it, and the phase
	 * is in its second half.
	 */
	private boolean isFullyExtended() {
		if ( ramp == pathLength && pathPos > pathLength / 3 && speed > ramp ) {
			return true;
		}
		return false;
	}

	/**
	 * Turns toward the point plus angleDelta, spawns the effect from def.shot and plays a sound;
	 * it returns false while flag 8 is set. In def.shot, column 0 is the effect id, 3 a height
	 * offset, 4 is added to sound 50, and a positive column 5 sets flag 8 and queues an action
	 * after that many milliseconds.
	 */
	public final boolean fire( int pos[], int angleDelta ) {
		if ( 0 != ( flags & 8 ) ) {
			return false;
		}
		moveTo( pos );
		setAngle( GameScreen.wrapAngle( angle + angleDelta ) );
		setOverride( 8 );
		int dx = 0;
		int dy = 0;
		int abs = Math.abs( GameScreen.normalizeAngle( angle ) );
		// Types 0 and 14 facing within the angle threshold get a fixed muzzle offset in x and
		// height.
		if ( ( 0 == def.type || 14 == def.type ) && abs < 102944 ) {
			switch ( def.type ) {
				case 0: {
					dx = -72089;
					dy = 36044;
					break;
				}
				case 14: {
					dx = -6553;
					dy = 32768;
					break;
				}
				default: {
					break;
				}
			}
		}
		int[] shot = def.shot;
		GameScreen.vec3Copy( tmpF, position );
		tmpF[0] += dx;
		tmpF[2] += dy;
		tmpF[2] += shot[3];
		BattleScene.instance.addShot( shot[0], tmpF, angle, id, shot[2], shot[1] );
		// cooldown before the next shot
		if ( shot[5] > 0 ) {
			flags |= 8;
			BattleScene.instance.queueAction( shot[5], id, 6, 8, 0 );
		}
		MusicPlayer.play( 50 + shot[4] );
		return true;
	}

	/**
	 * Type 3 fires at the object with the given id, first putting it into override 9 when mode is
	 * 1; other types are not handled.
	 */
	private boolean applyToTarget( int type, int id, int mode ) {
		if ( 3 == type ) {
			Actor found = BattleScene.instance.findObject( id );
			if ( null != found ) {
				if ( 1 == mode ) {
					found.setOverride( 9 );
				}
				fire( found.position, 0 );
				return true;
			}
		}
		return false;
	}

	/**
	 * Message types 2 to 12 handle blinking, health as a percentage of maxHealth, setting and
	 * clearing flag bits, state or override (ignored when dead), walking to a point, angle, and
	 * definition swaps. Any other type is offered to the command, target and slide handlers that
	 * the abilities allow. The method returns true whether or not one of them accepts it.
	 */
	public final boolean handleMessage( int type, int value, int extra ) {
		switch ( type ) {
			case 2: {
				blinkPeriod = value;
				blinkTime = 0;
				return true;
			}
			case 4: {
				addHealth( value * maxHealth / 100, 0 != extra );
				return true;
			}
			case 5: {
				flags |= value;
				return true;
			}
			case 6: {
				flags &= ~value;
				return true;
			}
			case 7: {
				if ( 0 == ( flags & 4 ) ) {
					if ( 0 == extra ) {
						setState( value );
					}
					else {
						setOverride( value );
					}
				}
				return true;
			}
			case 8: {
				setPhase( 2, value, extra );
				return true;
			}
			case 9: {
				setAngle( value );
				return true;
			}
			case 12: {
				SpriteDef template = BattleScene.instance.getTemplate( value );
				if ( null != template ) {
					def = template;
					// Resetting lastState makes the next advanceAnimation see a state change and
					// reload frames from the new definition.
					lastState = 0;
				}
				return true;
			}
			default: {
				if ( hasAbility( 3 ) && handleCommand( type, value ) ) {
					return true;
				}
				if ( hasAbility( 5 ) && applyToTarget( type, value, extra ) ) {
					return true;
				}
				if ( hasAbility( 8 ) && applyAction( type, value, extra ) ) {
					return true;
				}
				return true;
			}
		}
	}

	/**
	 * Reads a node-count byte, then for each node a flag byte and two shorts mapped to screen x
	 * and y. Node 0 is the current position, so position must be set before this call. Node z
	 * stays 0 for every node but the first.
	 */
	public final void readPath( DataInputStream din ) throws IOException {
		path = new int[din.readByte() + 1][5];
		// the first node is the current position
		int[] first = path[0];
		first[3] = 1;
		first[0] = position[0];
		first[1] = position[1];
		first[2] = position[2];
		for ( int i = 1; i < path.length; i++ ) {
			int[] node = path[i];
			node[3] = din.readByte();
			short x = din.readShort();
			short y = din.readShort();
			node[0] = BattleScene.mapToScreenX( x, y );
			node[1] = BattleScene.mapToScreenY( x, y );
		}
		computePathLengths();
	}

	/**
	 * Stores each node's cumulative length in column 4 and the total in pathLength, and resets
	 * pathPos; segments of 30 and 40 give 0, 30, 70 and a total of 70.
	 */
	public final void computePathLengths() {
		pathLength = 0;
		pathPos = 0;
		for ( int i = 1; i < path.length; i++ ) {
			GameScreen.vec2Sub( tmpG, path[i], path[i - 1] );
			int segment = GameScreen.vec2LengthFixed( tmpG );
			pathLength += segment;
			path[i][4] = pathLength;
		}
	}

	public final boolean isAtPathEnd() {
		if ( pullStep < 0 && pathPos == 0 || pullStep > 0 && pathPos == pathLength ) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the first node whose cumulative length reaches the distance and interpolates on the
	 * segment ending there; out is left unchanged when the distance lies past the end.
	 */
	private void interpolateAlongPath( int distance, int[] out ) {
		for ( int i = 1; i < path.length; i++ ) {
			if ( distance <= path[i][4] ) {
				GameScreen.vec3Lerp( out, path[i - 1], path[i], path[i - 1][4], path[i][4], distance );
				return;
			}
		}
	}

	/**
	 * Returns the angle of the segment containing that distance, or Integer.MIN_VALUE past the
	 * end.
	 */
	private int getSegmentAngle( int distance ) {
		for ( int i = 1; i < path.length; i++ ) {
			if ( distance <= path[i][4] ) {
				GameScreen.vec2Sub( tmpF, path[i], path[i - 1] );
				return GameScreen.vec2Angle( tmpF );
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Moves pathPos by pullStep per second, clamped to the path, and places the actor there;
	 * pullStep 2000 over 50 ms adds 100. The result reports whether the actor reached the end it
	 * was heading for.
	 */
	public final boolean advancePath( int delta ) {
		if ( 0 == pullStep ) {
			return false;
		}
		pathPos = Math.max( 0, Math.min( pathLength, pathPos + pullStep * delta / 1000 ) );
		interpolateAlongPath( pathPos, position );
		return isAtPathEnd();
	}

	/**
	 * The argument becomes the phase; init passes 1.
	 */
	private void startMove( int delta ) {
		setPhase( delta, 0, 0 );
	}

	private void setPhase( int phase, int arg1, int arg2 ) {
		this.phase = phase;
		switch ( this.phase ) {
			case 1: {
				resetPhaseValues();
				return;
			}
			case 2: {
				initPath( arg1, arg2 );
				break;
			}
		}
	}

	/**
	 * Phase 1 sweeps the scan each tick. Phase 2 walks the path in state 2 and, once the end is
	 * reached, returns to state 1 and drops the path.
	 */
	private void updatePhaseTick( int delta ) {
		switch ( phase ) {
			case 1: {
				updateScroll( delta );
				return;
			}
			case 2: {
				if ( null != path ) {
					setState( 2 );
					if ( advancePath( delta ) ) {
						setState( 1 );
						path = null;
					}
				}
				break;
			}
		}
	}

	private void paintPhase( Graphics g, byte layer ) {
		switch ( phase ) {
			case 1: {
				drawGuideLines( g, layer );
				break;
			}
		}
	}

	private void resetPhaseValues() {
		scrollOffset = 0;
		scrollReverse = false;
		scrollBase = Integer.MIN_VALUE;
	}

	/**
	 * The sweep swings scrollOffset between -scan[1] and +scan[1] at scan[0] per
	 * millisecond, around the angle held when the phase began. The scan unpauses the scene when
	 * the aimed actor is closer than three of its radii, or within range scan[2] and within
	 * scan[3] of the current facing.
	 */
	private void updateScroll( int delta ) {
		if ( Integer.MIN_VALUE == scrollBase ) {
			scrollBase = angle;
		}
		int step = def.scan[0] * delta;
		// sweep back and forth around the base angle
		if ( scrollReverse ) {
			scrollOffset -= step;
			if ( scrollOffset < -def.scan[1] ) {
				scrollOffset = -def.scan[1];
				scrollReverse = false;
			}
		}
		else {
			scrollOffset += step;
			if ( scrollOffset > def.scan[1] ) {
				scrollOffset = def.scan[1];
				scrollReverse = true;
			}
		}
		setAngle( scrollOffset + scrollBase );
		Actor aimed = BattleScene.instance.aimedActor;
		GameScreen.setVector( aimed.position[0] - position[0], aimed.position[1] - position[1] );
		if ( GameScreen.vectorLength >= 3 * aimed.def.radius ) {
			if ( GameScreen.vectorLength >= def.scan[2] ) {
				return;
			}
			if ( Math.abs( GameScreen.angleDiff( angle, GameScreen.vectorAngle ) ) > def.scan[3] ) {
				return;
			}
		}
		BattleScene.instance.setPaused( false, 73 );
	}

	/**
	 * Outlines the scan cone as a triangle: the actor and two points at range scan[2], scan[3]
	 * either side of the facing.
	 */
	private void drawGuideLines( Graphics g, byte layer ) {
		if ( 1 != layer ) {
			return;
		}
		int sx = BattleScene.projectPointX( position );
		int sy = BattleScene.projectPointY( position );
		tmpB[2] = 0;
		tmpD[2] = 0;
		int leftAngle = GameScreen.normalizeAngle( angle + def.scan[3] );
		int rightAngle = GameScreen.normalizeAngle( angle - def.scan[3] );
		GameScreen.updateVectorFromAngle( tmpB, leftAngle, def.scan[2] );
		GameScreen.updateVectorFromAngle( tmpD, rightAngle, def.scan[2] );
		GameScreen.vec2Add( tmpB, tmpB, position );
		GameScreen.vec2Add( tmpD, tmpD, position );
		int ax = BattleScene.projectPointX( tmpB );
		int ay = BattleScene.projectPointY( tmpB );
		int cx = BattleScene.projectPointX( tmpD );
		int cy = BattleScene.projectPointY( tmpD );
		g.setColor( 0x00ffff );
		g.drawLine( sx, sy, ax, ay );
		g.drawLine( ax, ay, cx, cy );
		g.drawLine( cx, cy, sx, sy );
	}

	/**
	 * Builds a two-node path from the current position to the mapped point at the same height and
	 * starts walking it at def.speed per second.
	 */
	private void initPath( int x, int y ) {
		int mapX = BattleScene.mapToScreenX( x, y );
		int mapY = BattleScene.mapToScreenY( x, y );
		path = new int[2][5];
		path[0][0] = position[0];
		path[0][1] = position[1];
		path[0][2] = position[2];
		path[0][3] = 1;
		path[1][0] = mapX;
		path[1][1] = mapY;
		path[1][2] = position[2];
		path[1][3] = 1;
		computePathLengths();
		pullStep = def.speed;
		setAngle( getSegmentAngle( 0 ) );
	}

	/**
	 * ramp moves toward 0 or 1000 at speed per second, so a speed of 500 takes 2000 ms end to end.
	 * At either end the slide stops, and the aimed actor, if its facing is 0, gets facing 2 and
	 * ability 2 back.
	 */
	private void updateSlide( int delta ) {
		if ( 0 == speed ) {
			return;
		}
		ramp += speed * delta / 1000;
		if ( ramp <= 0 || ramp >= 1000 ) {
			ramp = Math.min( 1000, Math.max( 0, ramp ) );
			speed = 0;
			facing = 0;
			if ( 0 == BattleScene.instance.aimedActor.facing ) {
				BattleScene.instance.aimedActor.facing = 2;
				BattleScene.instance.aimedActor.setAbility( 2, true );
			}
		}
	}

	/**
	 * Draws the two halves pushed apart by def.offset scaled by ramp in per-mille, one each way;
	 * fully open (1000) draws nothing. While they are apart, both are clipped to the union of
	 * their closed bounds, which is computed once and kept in velocity. The previous clip is saved
	 * in tmpBox and restored afterwards.
	 */
	private void drawBody( Graphics g, byte layer ) {
		if ( layer != 1 ) {
			return;
		}
		if ( 1000 == ramp ) {
			return;
		}
		int[] offset = def.offset;
		short[][] ss = BattleScene.instance.getAnimation( offset[2] );
		int dx = 0;
		int dy = 0;
		writeScreenPos( tmpD, 1 );
		if ( 0 != ramp ) {
			tmpE[0] = offset[0] * ramp / 1000;
			tmpE[1] = offset[1] * ramp / 1000;
			tmpE[2] = 0;
			dx = BattleScene.projectPointX( tmpE );
			dy = BattleScene.projectPointY( tmpE );
			// clip both halves to their closed bounds while sliding apart
			if ( velocity[0] == 0 ) {
				GameScreen.getSpriteBounds( ss[0][0], tmpD[0], tmpD[1], velocity );
				GameScreen.getSpriteBounds( ss[0][1], tmpD[0], tmpD[1], tmpBox );
				GameScreen.unionBounds( velocity, tmpBox );
			}
			GameScreen.getClipRect( g, tmpBox );
			GameScreen.clipToRect( g, velocity );
		}
		GameScreen.drawSprite( g, ss[0][0], tmpD[0] + dx, tmpD[1] + dy );
		GameScreen.drawSprite( g, ss[0][1], tmpD[0] - dx, tmpD[1] - dy );
		if ( 0 != ramp ) {
			GameScreen.setClipRect( g, tmpBox );
		}
	}

	/**
	 * Type 1 starts the slide at 500 per second, opening for value 0 and closing otherwise. A
	 * positive extra takes facing and ability 2 from the aimed actor until the slide ends.
	 */
	private boolean applyAction( int type, int value, int extra ) {
		switch ( type ) {
			case 1: {
				speed = 0 == value ? 500 : -500;
				facing = (byte) extra;
				if ( facing > 0 ) {
					BattleScene.instance.aimedActor.facing = 0;
					BattleScene.instance.aimedActor.setAbility( 2, false );
				}
				return true;
			}
		}
		return false;
	}

	public Actor() {
	}

	public Actor( SpriteDef spriteDef, int id ) {
		init( spriteDef, id );
	}

	/**
	 * Air types scale def.health by the scene's stat 0 and add a per-mode, per-level term from
	 * curveTable; other types use def.health directly. Flags and abilities start from the
	 * definition, and abilities 0, 3 and 6 set up animation, listener registration and the scan
	 * phase.
	 */
	private void init( SpriteDef spriteDef, int id ) {
		def = spriteDef;
		this.id = id;
		if ( !def.isAirType() ) {
			maxHealth = def.health;
		}
		else {
			maxHealth = (short) ( GameScreen.fixed2int( def.health * BattleScene.instance.getStatValue( 0 ) ) + BattleScene.curveTable[3][BattleScene.instance.getCurrentMode()][BattleScene.instance.currentLevel] );
		}
		health = maxHealth;
		flags = def.startFlags;
		abilities = def.sectionMask;
		if ( hasAbility( 0 ) ) {
			initAnimation();
		}
		if ( hasAbility( 3 ) ) {
			registerSprite();
		}
		if ( hasAbility( 6 ) ) {
			startMove( 1 );
		}
	}

	/**
	 * Reads whether a game action is currently held; checkEvent below asks wasActionHeld instead.
	 */
	private static boolean checkFlag( int key ) {
		return BattleScene.instance.isActionHeld( key );
	}

	private static boolean checkEvent( int key ) {
		return BattleScene.instance.wasActionHeld( key );
	}

	public final boolean hasAbility( int bit ) {
		if ( 0 != ( abilities & 1 << bit ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Enabling ability 1 also triggers scene effects and resets target, so the next sweep starts
	 * at the current position.
	 */
	public final void setAbility( int bit, boolean enable ) {
		if ( enable ) {
			// only abilities the definition grants can be turned back on
			abilities |= def.sectionMask & 1 << bit;
			if ( bit == 1 ) {
				BattleScene.instance.triggerEffects( (byte) 4 );
				GameScreen.vec3Copy( target, position );
			}
		}
		else {
			abilities &= ~( 1 << bit );
		}
	}

	/**
	 * -1 matches any flags; otherwise the result is true when any of the given bits is set.
	 */
	public final boolean isFlagSet( int flag ) {
		if ( -1 == flag ) {
			return true;
		}
		if ( 0 != ( flags & flag ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Healing is capped at maxHealth. Damage is ignored at zero health or with flag bit 1; ground
	 * types scale it by stat 1 and add it to groundDamage, and reaching 0 calls die, so health 30
	 * and a hit of -50 give 0. Returns whether health changed.
	 */
	public final boolean addHealth( int amount, boolean notify ) {
		short oldHealth = health;
		int oldOverride = overrideState;
		if ( amount >= 0 ) {
			health = (short) Math.min( health + amount, maxHealth );
		}
		else if ( health > 0 && !isFlagSet( 1 ) ) {
			if ( notify ) {
				setOverride( 10 );
			}
			int delta = def.isGroundType() ? GameScreen.fixed2int( amount * BattleScene.instance.getStatValue( 1 ) ) : amount;
			if ( def.isGroundType() && delta < 0 ) {
				BattleScene.instance.groundDamage -= delta;
			}
			health = (short) Math.max( 0, health + delta );
			if ( 0 == health ) {
				if ( def.isGroundType() && ( 8 == oldOverride && 39 == BattleScene.currentKey || 41 == BattleScene.currentKey ) ) {
					BattleScene.instance.groundKills++;
				}
				die( 2000 );
				if ( def.isAirType() ) {
					BattleScene.instance.airKills++;
				}
			}
		}
		if ( oldHealth != health ) {
			return true;
		}
		return false;
	}

	/**
	 * Marks the actor dead with flags 4 and 2, releases its lock and enters state 3. It then
	 * queues two actions, at half and at full time, before handing itself to removeShots.
	 */
	public final void die( int time ) {
		health = 0;
		flags |= 4;
		flags |= 2;
		releaseLock();
		setState( 3 );
		BattleScene.instance.queueAction( time / 2, id, 2, 100, 0 );
		BattleScene.instance.queueAction( time, -1, 2, id, 0 );
		BattleScene.instance.removeShots( this );
	}

	/**
	 * target is captured before anything moves, so movement made earlier in the order by
	 * updateState is then swept by stepTowardTarget. The override expires here, and lastState and
	 * lastAngle are saved last for the next animation update.
	 */
	public final void update( int delta ) {
		GameScreen.vec3Copy( target, position );
		if ( overrideTimer > 0 ) {
			overrideTimer = Math.max( 0, overrideTimer - delta );
			if ( 0 == overrideTimer ) {
				setOverride( 0 );
			}
		}
		if ( 0 != blinkPeriod ) {
			blinkTime += delta;
		}
		if ( hasAbility( 2 ) ) {
			updateState( delta );
		}
		if ( hasAbility( 1 ) ) {
			stepTowardTarget();
		}
		if ( hasAbility( 6 ) || hasAbility( 7 ) ) {
			updatePhaseTick( delta );
		}
		if ( hasAbility( 0 ) ) {
			advanceAnimation( delta );
		}
		if ( hasAbility( 3 ) ) {
			updatePath( delta );
		}
		if ( hasAbility( 4 ) ) {
			updateSpring( delta );
		}
		if ( hasAbility( 8 ) ) {
			updateSlide( delta );
		}
		lastState = getState();
		lastAngle = angle;
	}

	/**
	 * With period 100, blinkTime 150 gives 150/100 = 1, which is odd, so the actor is drawn; 250
	 * gives 2 and the actor is hidden.
	 */
	public final void paint( Graphics g, byte layer ) {
		// blinking: skip every other period
		if ( 0 != blinkPeriod && 0 == blinkTime / blinkPeriod % 2 ) {
			return;
		}
		if ( hasAbility( 0 ) ) {
			drawFrame( g, layer );
		}
		if ( hasAbility( 2 ) ) {
			drawProgressBar( g, layer );
		}
		if ( hasAbility( 4 ) ) {
			drawLink( g, layer );
		}
		if ( hasAbility( 8 ) ) {
			drawBody( g, layer );
		}
		if ( hasAbility( 6 ) || hasAbility( 7 ) ) {
			paintPhase( g, layer );
		}
	}

	public final int getState() {
		// a timed override state takes precedence over the base state
		if ( 0 != overrideState ) {
			return overrideState;
		}
		return baseState;
	}

	/**
	 * Only the base state changes; an active override still wins in getState.
	 */
	public final void setState( int state ) {
		if ( state != baseState ) {
			baseState = state;
		}
	}

	/**
	 * The duration comes from getStateParam, at least 1 ms. The flag bits of the old override are
	 * removed and those of the new one added. Setting the same state again only restarts its
	 * timer, and 0 clears the override.
	 */
	private void setOverride( int state ) {
		if ( state != 0 ) {
			overrideTimer = Math.max( 1, getStateParam( state ) );
		}
		if ( state != overrideState ) {
			if ( 0 != overrideState ) {
				flags &= ~SpriteDef.stateFlags[overrideState];
			}
			overrideState = state;
			if ( 0 != overrideState ) {
				flags |= SpriteDef.stateFlags[overrideState];
			}
		}
	}

	/**
	 * Category 0 compares the approximate distance with the sum of the radii. Category 1 tests
	 * strict overlap of two squares, so touching edges do not count. Actors with no radius never
	 * overlap.
	 */
	public final boolean overlaps( int x, int y, int size ) {
		if ( def.radius <= 0 ) {
			return false;
		}
		switch ( def.shape ) {
			case 0: {
				if ( GameScreen.approxLength2( x - position[0], y - position[1] ) < def.radius + size ) {
					return true;
				}
				return false;
			}
			case 1: {
				int left = Math.max( position[0] - def.radius, x - size );
				int right = Math.min( position[0] + def.radius, x + size );
				int top = Math.max( position[1] - def.radius, y - size );
				int bottom = Math.min( position[1] + def.radius, y + size );
				if ( left < right && top < bottom ) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Half-open test against the box shrunk by margin radii on every side.
	 */
	public final boolean isInside( int[] bounds, int margin ) {
		int inset = margin * def.radius;
		if ( position[0] >= bounds[0] + inset && position[1] >= bounds[1] + inset && position[0] < bounds[2] - inset && position[1] < bounds[3] - inset ) {
			return true;
		}
		return false;
	}

	/**
	 * Circle-segment test against def.radius in fixed point. A start inside the circle reports the
	 * start as the hit, and a centre behind the start reports no hit. Otherwise hit is placed t2
	 * along the segment, measured against its squared length, and normal points from the centre to
	 * the hit, scaled by the radius.
	 */
	public final boolean intersectSegment( int[] from, int[] to, int[] hit, int[] normal ) {
		if ( 0 == def.radius ) {
			return false;
		}
		GameScreen.vec2Sub( tmpE, to, from );
		GameScreen.vec2Sub( tmpD, position, from );
		int dotDD = GameScreen.vec2DotFixed( tmpD, tmpD );
		int r2 = GameScreen.fixedMul( def.radius, def.radius );
		int dotEE;
		if ( ( dotEE = GameScreen.vec2DotFixed( tmpE, tmpE ) ) == 0 ) {
			return false;
		}
		// segment starts inside the circle
		if ( dotDD < r2 ) {
			if ( GameScreen.approxLength2( tmpD[0], tmpD[1] ) > def.radius )
				return false;
			GameScreen.vec3Copy( hit, from );
			return true;
		}
		int dotDE;
		if ( ( dotDE = GameScreen.vec2DotFixed( tmpD, tmpE ) ) < 0 ) {
			return false;
		}
		int t1;
		int t2;
		if ( ( t1 = r2 - dotDD + GameScreen.fixedMul( dotDE, GameScreen.fixedDiv( dotDE, dotEE ) ) ) > 0 && ( t2 = dotDE - GameScreen.fixedSqrt( GameScreen.fixedMul( t1, dotEE ) ) ) >= 0 && t2 <= dotEE ) {
			if ( null != hit ) {
				GameScreen.vec3Lerp( hit, from, to, 0, dotEE, t2 );
				if ( null != normal ) {
					GameScreen.vec2Sub( normal, hit, position );
					GameScreen.vec2DivFixed( normal, normal, def.radius );
				}
			}
			return true;
		}
		return false;
	}
}
