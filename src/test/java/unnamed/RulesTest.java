/*
 * Checks the rules play rests on, one test per area, against a freshly loaded level 17:
 * fixed-point and angle maths, key slots, the sorted int list, the packed collision grid and its
 * spatial index, movement, ropes, blocks, the beam, damage, messages, shapes, shots, queued
 * actions and events, scene commands, locks, queries, music priority and text wrapping. Each test
 * either calls methods directly or taps keys and steps frames through the Game helpers, then reads
 * fields, return values or screen pixels. Tests that change static state, such as a curveTable
 * entry or BattleScene.currentKey, put it back before asserting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.T;
import static unnamed.Game.actor;
import static unnamed.Game.centre;
import static unnamed.Game.frame;
import static unnamed.Game.frames;
import static unnamed.Game.place;
import static unnamed.Game.tap;
import static unnamed.PlayTest.BEACON;
import static unnamed.PlayTest.BLOCK;
import static unnamed.PlayTest.DOOR;
import static unnamed.PlayTest.ENEMY;
import static unnamed.PlayTest.ROPE;
import static unnamed.PlayTest.SLIDE;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, part by part. */
public class RulesTest {
	/**
	 * A quarter turn in 16.16 fixed point, π/2 × 65536 rounded; four of them make the full turn
	 * the angle helpers wrap on.
	 */
	static final int QUARTER = 102944;

	BattleScene scene;
	Actor player;

	/**
	 * Runs before every test, so each one starts from a newly built level 17 scene with its aimed
	 * actor as the player.
	 */
	@Before
	public void level17() throws Exception {
		scene = Game.level(17);
		player = scene.aimedActor;
	}

	@Test
	public void fixedPointRoundsAndGivesZeroOnOverflow() {
		// 3.0 × 0.5 = 1.5, which is 0x18000.
		assertEquals(0x18000, GameScreen.fixedMul(0x30000, 0x8000));
		assertEquals("half rounds up", 1, GameScreen.fixedMul(1, 0x8000));
		// 0x7fff0000 × 2.0 would exceed the int range, so the result is 0 rather than a wrapped
		// value.
		assertEquals(0, GameScreen.fixedMul(0x7fff0000, 0x20000));
		// T / 2.0 = 0x8000, one half.
		assertEquals(0x8000, GameScreen.fixedDiv(T, 0x20000));
		assertEquals(0, GameScreen.int2fixed(0x8000));
		// -1.5 comes out as -2, not the -1 that truncation toward zero would give.
		assertEquals(-2, GameScreen.fixed2int(-0x18000));
		assertEquals(0x20000, GameScreen.fixedSqrt(0x40000));
		// Plain / and % would give 0 and -1 here; the floor versions give -1 and 15.
		assertEquals(-1, GameScreen.floorDivide(-1, 16));
		assertEquals(15, GameScreen.floorMod(-1, 16));
		// 150 is halfway from 100 to 200, so the result is halfway from 0 to 10, which is 5.
		assertEquals(5, GameScreen.lerpInt(0, 10, 100, 200, 150));
		assertEquals("an empty range gives the origin", 7, GameScreen.lerpInt(7, 10, 100, 100, 150));
	}

	@Test
	public void anglesFollowTheScreenAxesAndWrap() {
		// The arguments are x then y: (1, 0) is angle 0 and (-1, 0) a half turn.
		assertEquals(0, GameScreen.atan2(T, 0));
		assertEquals("+y is down", QUARTER, GameScreen.atan2(0, T));
		assertEquals(2 * QUARTER, GameScreen.atan2(-T, 0));
		// Straight up comes out as -QUARTER, not 3 × QUARTER, so results are signed.
		assertEquals(-QUARTER, GameScreen.atan2(0, -T));
		// A zero vector has no direction and gives Integer.MIN_VALUE, the same marker
		// getHeldDirectionAngle returns when nothing is held.
		assertEquals(Integer.MIN_VALUE, GameScreen.atan2(0, 0));
		assertEquals(T, GameScreen.sinFixed(QUARTER));
		assertEquals(-T, GameScreen.cosFixed(2 * QUARTER));
		assertEquals(GameScreen.sinFixed(QUARTER / 3), GameScreen.sinFixed(QUARTER / 3 + 4 * QUARTER));
		// Three quarters normalises into the signed range as minus one quarter.
		assertEquals(-QUARTER, GameScreen.normalizeAngle(3 * QUARTER));
		// The two angles lie 0x1000 either side of zero, so the difference is measured across the
		// wrap: 0x2000, not almost a full turn.
		assertEquals(0x2000, GameScreen.angleDiff(0x1000, 4 * QUARTER - 0x1000));
		assertTrue(GameScreen.isAngleBetween(0x100, -0x1000, 0x1000));
		assertFalse(GameScreen.isAngleBetween(2 * QUARTER, -0x1000, 0x1000));
		assertEquals("rounds to the nearest of four, wrapping", 0, GameScreen.angleFraction(4 * QUARTER - 0x100, 4, false));
		// With true the same angle gives 3, the quarter it lies in, instead of rounding up to the
		// wrapped 0.
		assertEquals(3, GameScreen.angleFraction(4 * QUARTER - 0x100, 4, true));
	}

	@Test
	public void fourKeySlotsHoldDistinctKeysAndDigitsSteer() {
		int[] keys = new int[4];
		// Key 0 is refused, as is a second copy of a key already held.
		assertFalse(scene.addKey(keys, 0));
		assertTrue(scene.addKey(keys, 50));
		assertFalse(scene.addKey(keys, 50));
		assertTrue(scene.addKey(keys, 52));
		assertTrue(scene.addKey(keys, 54));
		assertTrue(scene.addKey(keys, 56));
		assertFalse("all four slots are taken", scene.addKey(keys, 48));
		// Removing 52 frees one slot, so 48 now fits.
		assertTrue(GameScreen.removeKey(keys, 52));
		assertTrue(scene.addKey(keys, 48));
		assertTrue(GameScreen.containsKey(keys, 48));

		assertEquals(Integer.MIN_VALUE, scene.getHeldDirectionAngle());
		scene.keyPressed(50);
		// Key 50 is the digit 2. Up is -y on the screen, which is -QUARTER, seen here as 3 ×
		// QUARTER.
		assertEquals("2 is up", 3 * QUARTER, scene.getHeldDirectionAngle());
		scene.keyReleased(50);
		Game.press(Canvas.LEFT);
		assertEquals(2 * QUARTER, scene.getHeldDirectionAngle());
		Game.release(Canvas.LEFT);
		tap(Canvas.FIRE);
		assertFalse(scene.wasActionHeld(Canvas.FIRE));
		frame();
		// The tap is visible only in the next frame, and the following frame no longer sees it.
		assertTrue("a press is seen in the frame after it", scene.wasActionHeld(Canvas.FIRE));
		frame();
		assertFalse(scene.wasActionHeld(Canvas.FIRE));
	}

	@Test
	public void intListKeepsSortedUniqueItemsAndIgnoresBadRanges() {
		IntList list = new IntList();
		list.addSorted(5);
		list.addSorted(1);
		// addSorted refuses a duplicate and reports false.
		assertFalse(list.addSorted(5));
		list.addSorted(3);
		assertArrayEquals(new int[]{1, 3, 5}, Arrays.copyOf(list.items, list.size));
		// An empty range removes nothing.
		list.removeRange(2, 2);
		assertEquals(3, list.size);
		// Afterwards 1 stays at index 0 and 5 moves from index 2 to 4, so two slots open ahead of
		// 3; the list now has 5 items.
		list.insertSpace(2, 1);
		assertEquals(1, list.items[0]);
		assertEquals(5, list.items[4]);
		assertTrue(list.remove(5));
		assertFalse(list.remove(7));
		for (int i = 0; i < 30; i++) {
			list.add(i);
		}
		// 5 - 1 + 30 = 34 items; the last add lands at index 33, so add appends without sorting.
		assertEquals(34, list.size);
		assertEquals(29, list.items[33]);
	}

	@Test
	public void theMapsCellsPackFourToAByteUnderBoxesAndPlatforms() {
		TerrainMap map = scene.map;
		// Column 0 is the outer wall, and column 1 is open floor.
		assertTrue(map.testArea(centre(0), centre(12), 0));
		assertFalse(map.testArea(centre(1), centre(12), 0));
		// From the centre of cell 1 at 1.5 T, an extent of T / 2 + 1 reaches T - 1, which is
		// inside cell 0.
		assertTrue("an extent reaches into the next cell", map.testArea(centre(1), centre(12), T / 2 + 1));
		assertFalse("nothing is hit outside the grid", map.testArea(-5 * T, centre(12), 0));
		assertTrue("water blocks walkers", map.testArea(centre(17), centre(9), 0));
		assertFalse("but not shots", map.testPoint(new int[]{centre(17), centre(9), 0}, null));
		int[] at = new int[3];
		// A hit writes where it happened into the out array; y stays at the row's centre.
		assertTrue(map.testPoint(new int[]{centre(0), centre(9), 0}, at));
		assertEquals(centre(9), at[1]);

		// The box over the door counts while its layer flag is 0.
		assertTrue(map.testArea(centre(3), centre(5), 0));
		map.setLayerFlag(1, (byte) 1);
		assertFalse(map.testArea(centre(3), centre(5), 0));
		// Back at 0 the box blocks again, so the flag switches the layer without losing its data.
		map.setLayerFlag(1, (byte) 0);
		assertTrue(map.testArea(centre(3), centre(5), 0));

		// The resting platform cleared the water under it.
		assertFalse(map.testArea(centre(10), centre(18), 0));
		assertTrue(map.testArea(centre(13), centre(18), 0));

		// Cells 4 to 7 of row 12 share one byte: filling two leaves the others.
		map.fillCells(5, 12, 7, 13, (byte) 2);
		assertFalse(map.testArea(centre(4), centre(12), 0));
		assertTrue(map.testArea(centre(5), centre(12), 0));
		// lastHit keeps the value of the cell the last test found.
		assertEquals(2, TerrainMap.lastHit);
		assertTrue(map.testArea(centre(6), centre(12), 0));
		assertFalse(map.testArea(centre(7), centre(12), 0));
		// Once the cache is invalidated, cell 5 reads as open again, so the filled values last
		// only until that call.
		map.invalidateCache();
		assertFalse(map.testArea(centre(5), centre(12), 0));
	}

	@Test
	public void theSpatialIndexMarksOnlyEntriesNearTheWindow() {
		TerrainMap map = scene.map;
		boolean[] marks = new boolean[map.entryCount];
		int[] box = new int[5];
		// The window is one 16-pixel cell at the map origin, and only group 1, the standing wall
		// entries, is searched.
		map.tileLayer.markItems(1, 0, 0, 16, 16, marks);
		assertTrue("the corner wall", marks[map.groupOffsets[1]]);
		for (int i = 0; i < marks.length; i++) {
			if (marks[i]) {
				map.getEntryBounds(i, box);
				assertTrue(i >= map.groupOffsets[1] && i < map.groupOffsets[2]);
				// Marked entries may lie outside the window but within five cells of it.
				assertTrue(box[0] < 80 && box[1] < 80);
			}
		}
		Arrays.fill(marks, false);
		// A window wholly off the map marks nothing.
		map.tileLayer.markItems(1, -100, -100, -50, -50, marks);
		for (int i = 0; i < marks.length; i++) {
			assertFalse(marks[i]);
		}
	}

	@Test
	public void aLongMoveIsSweptTileByTileAndStopsBeforeAWall() {
		place(player, 10, 8, 0, 0);
		// At column 10, row 5 is the ledge room's wall, so a move between row 8 and row 2 crosses
		// it.
		player.position[1] = centre(2);
		assertFalse(player.stepTowardTarget());
		// The sweep stops below the wall instead of jumping over it, and leaves the player in
		// state 1.
		assertTrue(player.position[1] > 5 * T);
		assertEquals(1, player.getState());
		player.position[1] += T;
		assertTrue(player.stepTowardTarget());
	}

	@Test
	public void aRopeLetGoTakesThePlayerBackAndOnlyACompletedOneDelaysTheNext() {
		Actor rope = actor(ROPE);
		place(player, 10, 7, 0, 0xc000);
		tap(Canvas.UP);
		frames(2);
		// While the climb runs, progress is positive and ability 1 is withheld.
		assertTrue(player.progress > 0);
		assertFalse(player.hasAbility(1));
		frames(30);
		// With no further taps the climb is let go: progress returns to 0, the player is back at
		// the rope's start row, and the shared Actor.delay stays 0.
		assertEquals(0, player.progress);
		assertEquals(rope.position[1], player.position[1], T / 8);
		assertEquals(0, Actor.delay);
		assertTrue(player.hasAbility(1));

		// A tap every three frames climbs to row 3, the rope's far end. The count is capped at 12
		// so the loop always ends.
		for (int i = 0; i < 12 && player.position[1] > centre(3); i++) {
			tap(Canvas.UP);
			frames(3);
		}
		frames(2);
		// Only a finished climb sets the delay.
		assertTrue(Actor.delay > 0);
		place(player, 12, 3, 0, 0xc000);
		tap(Canvas.DOWN);
		frames(2);
		assertEquals("no slide during the delay", 0, player.progress);
		// A hundred frames outlast the delay, so the next slide is taken and the slide becomes the
		// player's holder.
		frames(100);
		tap(Canvas.DOWN);
		frames(2);
		assertSame(actor(SLIDE), player.holder);
		assertTrue(player.progress > 0);
	}

	@Test
	public void aBlockAgainstAWallIsPulledInstead() {
		Actor block = actor(BLOCK);
		// The block sits against the outer wall in column 0 and cannot be pushed, so firing pulls
		// it to where the player stood while the player steps back.
		place(block, 1, 20, 0, 0);
		place(player, 2, 20, 0, 0);
		for (int i = 0; i < 5; i++) {
			tap(Canvas.FIRE);
			frames(3);
		}
		frames(40);
		assertEquals(centre(2), block.position[0], 0x1000);
		assertTrue(player.position[0] > centre(2) + T / 2);

		place(block, 1, 20, 0, 0);
		place(player, 2, 20, 0, 0);
		// A guard directly behind the player leaves no room to step back.
		place(actor(ENEMY), 3, 20, 0, 0);
		for (int i = 0; i < 5; i++) {
			tap(Canvas.FIRE);
			frames(3);
		}
		frames(5);
		assertEquals("the guard stops the pull at once", 0, player.progress);
		assertEquals(player.position[0] - T, block.position[0]);
	}

	@Test
	public void fallingOffTheBeamCostsHealthAndTakesThePlayerBack() {
		int falls = scene.balanceFalls;
		place(player, 14, 15, 0x8000, 0);
		tap(Canvas.FIRE);
		frames(2);
		// The beam run ends when progress drops to 0; the 300-frame cap keeps the loop bounded.
		for (int i = 0; i < 300 && player.progress > 0; i++) {
			frame();
		}
		assertEquals(85, player.health);
		assertEquals(falls + 1, scene.balanceFalls);
		assertEquals(centre(15), player.position[0]);
	}

	@Test
	public void damageIsShieldedScaledCountedAndCapped() {
		Actor enemy = actor(ENEMY);
		player.flags |= 1;
		// While flag 1 is set the hit is refused.
		assertFalse(player.addHealth(-10, false));
		player.flags &= ~1;
		assertFalse("healing stops at the maximum", player.addHealth(10, false));

		int groundDamage = scene.groundDamage;
		int[] stats = BattleScene.curveTable[2][1];
		// This is the scene's stats row. With entry 1 at 1.5, a hit of 10 costs 15, so health goes
		// from 100 to 85. The entry is put back to T before any assert can fail.
		stats[1] = 0x18000;
		player.addHealth(-10, false);
		stats[1] = T;
		assertEquals("ground types take stat 1 of the damage", 85, player.health);
		assertEquals(groundDamage + 15, scene.groundDamage);
		actor(BEACON).addHealth(-3, false);
		assertEquals("others take it as it is", 2, actor(BEACON).health);

		// A notified hit takes 10, from 85 to 75, and switches to state 10 with flag 1 set. The
		// second notified hit is absorbed, so health stays 75.
		player.addHealth(-10, true);
		assertEquals(10, player.getState());
		assertTrue("a notified hit shields for its override", player.isFlagSet(1));
		player.addHealth(-10, true);
		assertEquals(75, player.health);
		// After 16 frames the shield has lapsed and the player is back in state 1.
		frames(16);
		assertFalse(player.isFlagSet(1));
		assertEquals(1, player.getState());

		int hits = scene.airKills;
		enemy.addHealth(-100, false);
		assertEquals("an air type's death", hits + 1, scene.airKills);
		// A death sets flags 4 and 2.
		assertTrue(enemy.isFlagSet(4) && enemy.isFlagSet(2));
		int groundKills = scene.groundKills;
		// The level key is switched to 41 only for this call and restored straight after.
		BattleScene.currentKey = 41;
		player.addHealth(-100, false);
		BattleScene.currentKey = 17;
		assertEquals("a ground type's death on level 41", groundKills + 1, scene.groundKills);
	}

	@Test
	public void messagesLeaveTheDeadAndUnknownTemplatesAlone() {
		Actor beacon = actor(BEACON);
		frames(60);
		SpriteDef def = beacon.def;
		// Type 12 with an unknown template id leaves the def unchanged.
		beacon.handleMessage(12, 99, 0);
		assertSame(def, beacon.def);
		beacon.handleMessage(7, 10, 1);
		assertEquals("extra makes it an override", 10, beacon.getState());
		assertTrue(beacon.isFlagSet(1));
		frames(16);
		// When the override ends, the beacon returns to state 2, set earlier by the level script.
		assertEquals(2, beacon.getState());
		beacon.die(2000);
		beacon.handleMessage(7, 1, 0);
		// After death the beacon stays in state 3 and ignores the message.
		assertEquals(3, beacon.getState());
	}

	@Test
	public void circlesSquaresBoxesAndSegments() {
		Actor enemy = actor(ENEMY);
		Actor block = actor(BLOCK);
		int x = enemy.position[0];
		int y = enemy.position[1];
		// Centres 0xb000 apart against radii summing to 0xc000 overlap. On the diagonal the
		// distance is about 0xb000 × 1.41, which is more than 0xc000.
		assertTrue(enemy.overlaps(x + 0xb000, y, 0x6000));
		assertFalse(enemy.overlaps(x + 0xb000, y + 0xb000, 0x6000));
		int bx = block.position[0];
		int by = block.position[1];
		// The block is shape 1, a square, so each axis is tested on its own: 0xb000 < 0xc000.
		assertTrue("a square reaches its corners", block.overlaps(bx + 0xb000, by + 0xb000, 0x6000));
		assertFalse("touching is not overlapping", block.overlaps(bx + 0xc000, by, 0x6000));
		assertFalse("no radius, no overlap", actor(DOOR).overlaps(actor(DOOR).position[0], actor(DOOR).position[1], T));

		int[] box = {x - T, y - T, x + T, y + T};
		assertTrue(enemy.isInside(box, 1));
		// The right edge now sits exactly on the circle's rim. Mode 1 needs the whole circle
		// inside; mode 0 only the centre.
		box[2] = x + 0x6000;
		assertFalse(enemy.isInside(box, 1));
		assertTrue(enemy.isInside(box, 0));
		box[2] = x;
		assertFalse("the box is half open", enemy.isInside(box, 0));

		int[] hit = new int[3];
		assertTrue(enemy.intersectSegment(new int[]{x - 2 * T, y, 0}, new int[]{x + 2 * T, y, 0}, hit, null));
		// The hit is the radius 0x6000 short of the centre; the 0x200 tolerance allows for
		// rounding.
		assertEquals("where the segment meets the circle", x - 0x6000, hit[0], 0x200);
		int[] inside = {x + 0x1000, y, 0};
		assertTrue(enemy.intersectSegment(inside, new int[]{x + 2 * T, y, 0}, hit, null));
		// A start inside the circle is itself the hit.
		assertArrayEquals(inside, hit);
		assertFalse("behind the start", enemy.intersectSegment(new int[]{x + T, y, 0}, new int[]{x + 2 * T, y, 0}, hit, null));
		assertFalse("beside the line", enemy.intersectSegment(new int[]{x - 2 * T, y + T, 0}, new int[]{x + 2 * T, y + T, 0}, hit, null));
		// A zero-length segment never hits.
		assertFalse(enemy.intersectSegment(inside, inside, hit, null));
	}

	@Test
	public void shotsCrossWaterStopAtWallsLastTwoSecondsAndDieWithTheirOwner() {
		Actor enemy = actor(ENEMY);
		player.setAngle(3 * QUARTER);
		place(enemy, 18, 7, 0, 0);
		place(player, 18, 12, 0, 0);
		tap(Canvas.FIRE);
		frames(40);
		// The shot crosses the pool between rows 8 and 10, and the enemy's 30 health loses 10.
		assertEquals("across the pool", 20, enemy.health);
		place(enemy, 11, 3, 0, 0);
		place(player, 11, 8, 0, 0);
		tap(Canvas.FIRE);
		frames(60);
		// Row 5 at column 11 is the ledge room's wall.
		assertEquals("not through the wall", 20, enemy.health);
		place(enemy, 22, 1, 0, 0);
		place(player, 22, 24, 0, 0);
		tap(Canvas.FIRE);
		frames(200);
		// Rows 1 and 24 are 23 tiles apart, beyond a shot's reach.
		assertEquals("not past its two seconds", 20, enemy.health);

		place(enemy, 3, 8, 0, 0);
		place(player, 3, 11, 0, 0);
		// The enemy fires and dies at once, and its shot goes with it, so the player stays at 100.
		enemy.handleMessage(3, 0, 0);
		enemy.addHealth(-100, false);
		frames(30);
		assertEquals(100, player.health);
	}

	@Test
	public void actionsWaitForTheirTimeAndEventsForTheirTurn() {
		Actor beacon = actor(BEACON);
		// The action is delayed 100 and first shows in the fifth frame.
		scene.queueAction(100, BEACON, 9, 1234, 0);
		frames(4);
		assertFalse(1234 == beacon.angle);
		frame();
		assertEquals(1234, beacon.angle);
		// Queued events wait; each runNextEvent releases one, in the order queued, to be applied
		// in the next frame.
		scene.queueEvent(0, BEACON, 9, 1, 0);
		scene.queueEvent(0, BEACON, 9, 2, 0);
		frames(3);
		assertEquals(1234, beacon.angle);
		scene.runNextEvent();
		frame();
		assertEquals(1, beacon.angle);
		scene.runNextEvent();
		frame();
		assertEquals(2, beacon.angle);
		// Running with the queue empty, and an action aimed at unknown id 99, must not throw.
		scene.runNextEvent();
		scene.queueAction(0, 99, 9, 5, 0);
		frame();
	}

	@Test
	public void sceneCommandsChangeTheMapAndTheCast() {
		TerrainMap map = scene.map;
		// Command 3 on layer 1 with 1 drops the door box, as setLayerFlag did.
		scene.queueAction(0, -1, 3, 1, 1);
		frame();
		assertFalse(map.testArea(centre(3), centre(5), 0));

		// These are the screen coordinates of the centre of wall cell (10, 25). Standing entries
		// sit at the cell's bottom edge, which is why the search looks for y = 26 × 16.
		int wallY = 25 * 16 + 8 - BattleScene.projectPointY(player.position) + scene.centerY;
		int wallX = 10 * 16 + 8 - BattleScene.projectPointX(player.position) + scene.centerX;
		int entry = map.groupOffsets[1];
		while (map.entries[entry * 3] != 160 || map.entries[entry * 3 + 1] != 26 * 16) {
			entry++;
		}
		assertEquals(PlayTest.WALL, Game.pixel(Game.screen(), wallX, wallY));
		scene.queueAction(0, -1, 4, entry, 1);
		frame();
		assertEquals("the entry's bit hides it", PlayTest.GRASS, Game.pixel(Game.screen(), wallX, wallY));
		assertEquals(PlayTest.WALL, Game.pixel(Game.screen(), wallX + 16, wallY));
		scene.queueAction(0, -1, 4, entry, 0);
		scene.queueAction(0, -1, 5, 1, 1);
		frame();
		// Group 1's state hides every wall entry, including the neighbour the entry bit left
		// visible.
		assertEquals("the group's state hides them all", PlayTest.GRASS, Game.pixel(Game.screen(), wallX + 16, wallY));
		scene.queueAction(0, -1, 5, 1, 0);
		frame();
		assertEquals(PlayTest.WALL, Game.pixel(Game.screen(), wallX, wallY));

		// Command 2 removes the actor from the scene.
		scene.queueAction(0, -1, 2, BEACON, 0);
		frame();
		assertNull(actor(BEACON));
	}

	@Test
	public void aLockOpensWhenItsLastHolderFallsOrWhenForced() {
		Actor door = actor(DOOR);
		// The beacon now shares lock 1, so the enemy's death alone does not open the door.
		actor(BEACON).lockId = 1;
		actor(ENEMY).addHealth(-100, false);
		frames(5);
		assertEquals(0, door.ramp);
		actor(BEACON).die(2000);
		frames(5);
		assertTrue(door.ramp > 0);

		// Forcing lock 2 runs its script entry, which loads level 39 after 1500, well within 80
		// frames.
		scene.unlockObject(2, true, 0, null);
		frames(80);
		assertEquals(39, BattleScene.currentKey);
	}

	@Test
	public void sceneQueriesFindWallsSolidActorsAndBoxes() {
		Actor enemy = actor(ENEMY);
		Actor rope = actor(ROPE);
		int x = enemy.position[0];
		int y = enemy.position[1];
		// A wall cell is reported as an actor with no def, and only when the fourth argument asks
		// for walls.
		Actor wall = scene.findActorAt(centre(0), centre(12), 0, true, true, null, -1, 2);
		assertNotNull(wall);
		assertNull(wall.def);
		assertNull(scene.findActorAt(centre(0), centre(12), 0, false, true, null, -1, 2));
		assertSame(enemy, scene.findActorAt(x, y, 0x1000, true, true, null, -1, 2));
		assertNull(scene.findActorAt(x, y, 0x1000, true, true, enemy, -1, 2));
		// No actor in range has flag 16.
		assertNull("only actors with the asked flag", scene.findActorAt(x, y, 0x1000, false, true, null, 16, 2));
		assertNull("non-solid actors are passed over", scene.findActorAt(rope.position[0], rope.position[1], 0x1000, false, true, null, -1, 2));

		// The box's right edge touches the enemy's rim, so mode 1 excludes the enemy while -1
		// includes it.
		int[] box = {x - T, y - T, x + 0x6000, y + T};
		assertFalse(scene.findNearby(box, -1, 1).contains(enemy));
		Vector near = scene.findNearby(box, -1, -1);
		assertTrue(near.contains(enemy));
		assertFalse(scene.findNearby(box, ENEMY, -1).contains(enemy));

		// Level 17 uses template ids 0 to 16, so 17 and -1 are both out of range.
		assertNull(scene.getTemplate(17));
		assertNull(scene.getTemplate(-1));
		// The sound table maps 115 to 58 only; any other key gives -1.
		assertEquals(58, scene.getEffectId(115));
		assertEquals(-1, scene.getEffectId(116));
	}

	@Test
	public void higherTracksInterruptLowerOnesAndPausingHoldsTheMusic() {
		MusicPlayer.setPaused(false);
		MusicPlayer.stopAll();
		MusicPlayer.play(52);
		assertTrue(MusicPlayer.isStarted(52));
		// A lower track does not interrupt a higher one, but a higher track replaces a lower one.
		MusicPlayer.play(51);
		assertFalse(MusicPlayer.isStarted(51));
		assertTrue(MusicPlayer.isStarted(52));
		MusicPlayer.play(53);
		assertTrue(MusicPlayer.isStarted(53));
		assertFalse(MusicPlayer.isStarted(52));
		MusicPlayer.setPaused(true);
		assertFalse(MusicPlayer.isStarted(53));
		MusicPlayer.play(60);
		assertFalse(MusicPlayer.isStarted(60));
		// Pausing holds the current track and blocks new ones; resuming restarts the held track.
		MusicPlayer.setPaused(false);
		assertTrue("the paused track plays again", MusicPlayer.isStarted(53));
		MusicPlayer.setEnabled(false);
		MusicPlayer.play(60);
		assertFalse(MusicPlayer.isStarted(60));
		MusicPlayer.setEnabled(true);
		MusicPlayer.setPaused(true);
	}

	@Test
	public void messagesWrapAtSpacesAndNewLines() {
		// The width fits "one two" but not "one two three", so the line breaks at the space, and
		// the \n forces another break before "four".
		Vector lines = scene.wrapText(1, "one two three\nfour", scene.getStringWidth(1, "one two") + 1);
		assertEquals(Arrays.asList("one two", "three", "four"), lines);
	}
}
