/*
 * Each test starts from level 17, loaded with the loop held and a mode chosen. It places actors at
 * cell centres, drives the keys, advances fixed 20 ms frames and checks positions, states, health,
 * flags or screen pixels. Tests that call Game.run let the real loop run and hold it again before
 * they end. The scene and mode are shared by every test in the JVM, so only the level is reloaded
 * each time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.T;
import static unnamed.Game.actor;
import static unnamed.Game.centre;
import static unnamed.Game.frame;
import static unnamed.Game.frames;
import static unnamed.Game.place;
import static unnamed.Game.press;
import static unnamed.Game.release;
import static unnamed.Game.tap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** One test for each thing the player does in levels 17 and 39, played through the keys. */
public class PlayTest {
	// Actor ids of level 17, in the order of its record.
	static final int PLAYER = 0, ENEMY = 1, SENTRY = 2, BLOCK = 3, ROPE = 4, SLIDE = 5, SWING = 6,
		BEAM = 7, CONSOLE = 8, GAP = 9, ZIPLINE = 10, PLATFORM = 11, DOOR = 12, BEACON = 13;
	/**
	 * Compared against Game.pixel, which masks off the alpha byte.
	 */
	static final int GRASS = 0x203820, PLAYER_BLUE = 0x3060e0, WALL = 0x707070, WATER = 0x2040c0, BLOCK_BROWN = 0xa07040;

	BattleScene scene;
	Actor player;

	/**
	 * Game.level picks the mode only the first time it is called; after that, this just reloads
	 * level 17 from its record.
	 */
	@Before
	public void level17() throws Exception {
		scene = Game.level(17);
		player = scene.aimedActor;
	}

	@Test
	public void walkingIsStoppedByWallsAndSolidActors() {
		place(player, 1, 22, 0, 0);
		press(Canvas.LEFT);
		// Thirty frames are 600 ms of holding the key.
		frames(30);
		release(Canvas.LEFT);
		assertTrue(player.position[0] < centre(1));
		assertTrue("the wall at x 0 stops the player", player.position[0] >= T);
		assertEquals(1, player.getState());

		Actor block = actor(BLOCK);
		place(player, 3, 20, 0, 0);
		press(Canvas.RIGHT);
		frames(30);
		release(Canvas.RIGHT);
		assertTrue(player.position[0] > centre(3));
		// The player must stop more than 0xa000, five eighths of a tile, short of the block's x,
		// and the block must not move from the centre of cell 5.
		assertTrue("the block stops the player", player.position[0] < block.position[0] - 0xa000);
		assertEquals(centre(5), block.position[0]);
	}

	@Test
	public void theLevelIsDrawnWithTheCameraOnThePlayer() throws Exception {
		int[] screen = Game.screen();
		int cx = scene.width / 2;
		int cy = scene.height / 2;
		// The camera centres the aimed actor, so 4 pixels above the screen centre lands on the
		// player.
		assertEquals(PLAYER_BLUE, Game.pixel(screen, cx, cy - 4));
		assertEquals(GRASS, Game.pixel(screen, cx - 40, cy - 4));
		// The player stands at (11, 22): the pool at y 17..19 is above, the wall row 25 below.
		assertEquals(WATER, Game.pixel(screen, cx + 40, cy - 16 * 3 - 8));
		assertEquals(WALL, Game.pixel(screen, cx, cy + 16 * 2 + 8));

		// Y-sorted: the block a few pixels lower than the player is drawn over it.
		place(actor(BLOCK), 11, 22, 0, 0x6000);
		screen = Game.screen();
		assertEquals(BLOCK_BROWN, Game.pixel(screen, cx, cy - 4));
		place(actor(BLOCK), 11, 22, 0, -0x6000);
		screen = Game.screen();
		assertEquals(PLAYER_BLUE, Game.pixel(screen, cx, cy - 4));

		// A frame that fails to draw, here with the player's sheet let go, leaves the next one be.
		GameScreen.releaseSheet(1);
		Game.screen();
		GameScreen.retainSheet(1);
		assertEquals(PLAYER_BLUE, Game.pixel(Game.screen(), cx, cy - 4));
		// A sheet let go and taken again still draws its composite frames.
		GameScreen.releaseSheet(10);
		GameScreen.retainSheet(10);
		// 0xa02 is sheet 10, frame 2, in the same sheet << 8 | frame form as ICONS; the call must
		// not throw.
		GameScreen.drawSprite(Image.createImage(16, 16).getGraphics(), 0xa02, 6, 14);

		Game.level(39);
		screen = Game.screen();
		// The starfield is counted as pixels of either star colour anywhere on the screen.
		int stars = Game.count(screen, 0xffffff, 0, scene.height) + Game.count(screen, 0xffbfbf, 0, scene.height);
		assertTrue("the starfield", stars > 20);
	}

	@Test
	public void shotsHitKillAndRemoveTheEnemyAndReleaseItsLock() {
		Actor enemy = actor(ENEMY);
		place(player, 3, 11, 0, 0);
		player.setAngle(3 * 102944);
		tap(Canvas.FIRE);
		frames(30);
		assertEquals(20, enemy.health);
		frames(10);
		tap(Canvas.FIRE);
		frames(30);
		tap(Canvas.FIRE);
		frames(35);
		assertEquals(0, enemy.health);
		assertTrue(enemy.isFlagSet(4));
		assertEquals(3, enemy.getState());
		// After death the enemy blinks, its lock's script opens the door, and the enemy is later
		// removed.
		frames(40);
		assertEquals("it blinks", 100, enemy.blinkPeriod);
		assertTrue("its lock opened the door", actor(DOOR).ramp > 0);
		frames(60);
		assertNull(actor(ENEMY));
	}

	@Test
	public void thePlayersDeathRestartsTheLevel() {
		place(player, 3, 20, 0, 0);
		player.addHealth(-1000, false);
		assertEquals(3, player.getState());
		// 110 frames are 2.2 s. The new aimed actor, with health 100 at the x of cell 11, shows
		// that the record's player was made again.
		frames(110);
		assertTrue(scene.aimedActor != player);
		assertEquals(17, BattleScene.currentKey);
		assertEquals(100, scene.aimedActor.health);
		assertEquals(centre(11), scene.aimedActor.position[0]);
	}

	@Test
	public void theSentrySpotsThePlayerAndTheEnemiesOpenFire() {
		Actor enemy = actor(ENEMY);
		int[] screen = Game.screen();
		// No white pixels in the top 30 rows means no message is showing yet; the message text is
		// drawn from y 4.
		assertEquals(0, Game.count(screen, 0xffffff, 0, 30));
		frames(100);
		assertFalse("the enemy holds fire", enemy.isFlagSet(8));
		place(player, 4, 11, 0, 0);
		// Waits at most 300 frames, 6 s, for the enemy to set flag 8.
		for (int i = 0; i < 300 && !enemy.isFlagSet(8); i++) {
			frame();
		}
		screen = Game.screen();
		assertTrue("message 73", Game.count(screen, 0xffffff, 0, 30) > 10);
		assertTrue("the enemy fires", enemy.isFlagSet(8));
		frames(50);
		assertTrue("and hits", player.health < 100);
	}

	@Test
	public void theBlockIsPushed() {
		Actor block = actor(BLOCK);
		place(player, 4, 20, 0, 0);
		// Five FIRE taps, 3 frames apart; the block must end within 0x1000, a sixteenth of a tile,
		// of the centre of cell 6.
		for (int i = 0; i < 5; i++) {
			tap(Canvas.FIRE);
			frames(3);
		}
		frames(40);
		assertEquals(centre(6), block.position[0], 0x1000);
		assertFalse(player.isHeld() && player.progress > 0);
	}

	@Test
	public void theRopeIsClimbed() {
		place(player, 10, 7, 0, 0xc000);
		// Taps UP at most 12 times while the player is still below the centre of row 3.
		for (int i = 0; i < 12 && player.position[1] > centre(3); i++) {
			tap(Canvas.UP);
			frames(3);
		}
		frames(3);
		assertEquals(centre(3), player.position[1]);
		assertEquals(0, player.progress);
	}

	@Test
	public void theSlideTakesThePlayerDown() {
		place(player, 12, 3, 0, 0xc000);
		tap(Canvas.DOWN);
		frames(80);
		assertEquals(centre(7), player.position[1]);
		assertEquals(0, player.progress);
	}

	@Test
	public void theSwingIsPumpedAcrossThePool() {
		Actor swing = actor(SWING);
		place(player, 14, 9, 0x8000, 0);
		tap(Canvas.FIRE);
		frames(2);
		assertEquals(4, player.getState());
		int held = 0;
		for (int i = 0; i < 1000 && player.isHeld(); i++) {
			// Like a player, press the direction the prompt shows.
			int relation = ((swing.speed > swing.ramp ? 1 : 0) ^ (swing.path[0][0] < swing.path[1][0] ? 1 : 0)) != 0 ? 2 : 3;
			int key = BattleScene.keyOrder[relation];
			// Releases the old key before pressing the new one, so only one direction is ever
			// held.
			if (key != held) {
				if (0 != held) {
					release(held);
				}
				press(key);
				held = key;
			}
			frame();
		}
		release(held);
		assertFalse(player.isHeld());
		assertEquals(centre(21), player.position[0]);
	}

	@Test
	public void theBeamIsBalancedAcross() {
		Actor beam = actor(BEAM);
		place(player, 14, 15, 0x8000, 0);
		tap(Canvas.FIRE);
		frames(2);
		assertEquals(7, player.getState());
		for (int i = 0; i < 1000 && player.progress > 0; i++) {
			// Keeps ramp between 480 and 520, tapping only while speed is still within 100 of zero
			// in the direction of the tap.
			if (player.ramp > 520 && player.speed > -100) {
				tap(Canvas.LEFT);
			} else if (player.ramp < 480 && player.speed < 100) {
				tap(Canvas.RIGHT);
			}
			frame();
		}
		assertEquals(centre(21), player.position[0]);
		assertEquals(100, player.health);
	}

	@Test
	public void theConsoleLeadsToLevel39WhereTheVehicleAdvances() throws Exception {
		Actor console = actor(CONSOLE);
		place(player, 3, 3, 0, 0);
		tap(Canvas.FIRE);
		frames(2);
		assertEquals(12, player.getState());
		assertTrue(console.isFlagSet(4));
		// The game loop itself from here: the change of level must leave it running.
		Game.run();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s of real time for the aimed actor to become a type 16 vehicle; +y is
		// down, so a smaller y means it moved up the screen.
		while (16 != scene.aimedActor.def.type && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Actor vehicle = scene.aimedActor;
		assertEquals(39, BattleScene.currentKey);
		int y = vehicle.position[1];
		Thread.sleep(1500);
		Game.hold();
		assertTrue(vehicle.position[1] < y - T);
	}

	@Test
	public void theGapHurtsThePlayerWhoCrossesIt() {
		Actor gap = actor(GAP);
		// Starts a quarter tile below the centre of row 15; health 95 means crossing cost 5.
		place(player, 5, 15, 0, 0x4000);
		press(Canvas.UP);
		frames(40);
		release(Canvas.UP);
		assertTrue(player.position[1] < gap.position[1]);
		assertEquals(95, player.health);
	}

	@Test
	public void theZiplineCarriesThePlayerOverThePool() {
		place(player, 14, 3, 0x8000, 0);
		tap(Canvas.FIRE);
		frames(3);
		assertEquals(11, player.getState());
		// Flag 1 is set during the ride and must be cleared when it ends.
		assertTrue(player.isFlagSet(1));
		frames(60);
		assertEquals(centre(21), player.position[0]);
		assertFalse(player.isFlagSet(1));
		assertEquals(1, player.getState());
	}

	@Test
	public void thePlatformCarriesItsRider() {
		Actor platform = actor(PLATFORM);
		place(player, 10, 18, 0, 0);
		frames(120);
		// After 120 frames, 2.4 s, the platform is at the end of its path with the rider at the
		// centre of cell 13.
		assertEquals(platform.pathLength, platform.pathPos);
		assertEquals(centre(13), player.position[0]);
		press(Canvas.RIGHT);
		frames(40);
		release(Canvas.RIGHT);
		assertTrue("the rider steps off on the far shore", player.position[0] > centre(15));
	}

	@Test
	public void theDoorOpensByScriptAndLetsThePlayerThrough() {
		// The door cell blocks until the enemy's death unlocks the script, which drives the door's
		// ramp to 1000.
		assertTrue(scene.map.testArea(centre(3), centre(5), 0));
		actor(ENEMY).addHealth(-100, false);
		frames(120);
		assertEquals(1000, actor(DOOR).ramp);
		assertFalse(scene.map.testArea(centre(3), centre(5), 0));
		place(player, 3, 7, 0, 0);
		press(Canvas.UP);
		frames(60);
		release(Canvas.UP);
		assertTrue(player.position[1] < 5 * T);
	}

	@Test
	public void theLevelScriptSendsItsMessages() throws Exception {
		// Reloads the level so its start script runs from the beginning; two frames are enough for
		// the first actions to take effect.
		BattleScene.instance.changeLevel(17, null);
		player = scene.aimedActor;
		Actor beacon = actor(BEACON);
		frames(2);
		assertEquals(2, player.getState());
		assertEquals(5, beacon.health);
		assertTrue(beacon.isFlagSet(16));
		assertEquals(2, beacon.getState());
		assertEquals(102944, beacon.angle);
		frames(30);
		assertFalse(beacon.isFlagSet(16));
		assertEquals(centre(22), player.position[1]);
		assertEquals(1, player.getState());
		frames(30);
		assertTrue(beacon.def == scene.getTemplate(16));
	}

	@Test
	public void theMusicIsToggledAndPausedWithTheGame() throws Exception {
		// With a mode chosen, key code -6 toggles the music on each press.
		scene.keyPressed(-6);
		scene.keyReleased(-6);
		assertFalse(MusicPlayer.isEnabled());
		scene.keyPressed(-6);
		scene.keyReleased(-6);
		assertTrue(MusicPlayer.isEnabled());

		Game.run();
		// The track counts as started only while the loop runs; holding the loop stops it and
		// running it again restarts it.
		MusicPlayer.play(55);
		assertTrue(MusicPlayer.isStarted(55));
		Game.hold();
		assertFalse(MusicPlayer.isStarted(55));
		Game.run();
		assertTrue(MusicPlayer.isStarted(55));
		Game.hold();
	}
}
