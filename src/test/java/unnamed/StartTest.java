/*
 * Follows start-up through Game.start: the loading canvas shown before the scene and its progress
 * bar, a MIDlet pause and resume before the game exists, then level 17's actors, track and first
 * drawn frame. It then checks that the mode menu holds play still until a choice is confirmed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start: loading screen, pack, music and level 17, then the choice of a mode. */
public class StartTest {
	@Test
	public void theGameLoadsBehindItsLoadingScreenAndShowsLevel17() throws Exception {
		BattleScene scene = Game.start();
		LoadingCanvas loading = (LoadingCanvas) Game.shown.elementAt(1);
		assertTrue(Game.loadingProgress >= 20);
		assertSame(scene, Game.shown.lastElement());
		Image image = Image.createImage(176, 220);
		loading.setProgress(50);
		loading.paint(image.getGraphics());
		int[] bar = new int[84];
		// This reads 84 pixels of row 200 starting at x = 46. At 50, pixel 41 is lit and 43 dark,
		// so about 42 of the 84 pixels are filled.
		image.getRGB(bar, 0, 84, 46, 200, 84, 1);
		assertEquals("the bar is half full", 0xffffff, bar[41] & 0xffffff);
		assertEquals(0, bar[43] & 0xffffff);

		// The system may pause and resume the MIDlet before the loading thread has made the game.
		MusicPlayer.game = null;
		StarGate midlet = (StarGate) StarGate.instance;
		midlet.pauseApp();
		midlet.startApp();
		MusicPlayer.game = scene;

		assertEquals(17, BattleScene.currentKey);
		// 14 is the number of actors level 17 lists.
		assertEquals(14, scene.actors.size());
		assertEquals(0, scene.aimedActor.def.type);
		Game.run();
		assertTrue("the level's track plays", MusicPlayer.isStarted(50));
		Game.hold();
		Game.frames(20);
		int wallY = 25 * 16 + 8 - BattleScene.projectPointY(scene.aimedActor.position) + scene.centerY;
		// 0x707070 is the flat colour of the wall sheet.
		assertEquals("the wall row below the player", 0x707070, Game.pixel(Game.screen(), 10, wallY));
	}

	@Test
	public void nothingMovesUntilAModeIsChosen() throws Exception {
		BattleScene scene = Game.start();
		Game.hold();
		assertFalse(scene.isKindSelected());
		Actor player = scene.aimedActor;
		int y = player.position[1];
		Game.press(Canvas.UP);
		// Thirty frames of UP move nothing while the menu is up.
		Game.frames(30);
		Game.release(Canvas.UP);
		assertEquals(y, player.position[1]);
		assertEquals("UP moved the choice from normal to easy", 0, scene.getCurrentMode());

		Game.tap(Canvas.UP);
		assertEquals("the choice wraps", 2, scene.getCurrentMode());
		Game.tap(Canvas.DOWN);
		Game.tap(Canvas.DOWN);
		assertEquals(1, scene.getCurrentMode());
		Game.tap(Canvas.DOWN);
		// Key code -6 confirms the choice.
		scene.keyPressed(-6);
		scene.keyReleased(-6);
		assertTrue(scene.isKindSelected());
		assertTrue(scene.isFadeActive());
		assertEquals("Music", scene.commandLabels[0]);
		assertEquals("Exit", scene.commandLabels[1]);
		// Hard scales the guard's 30 health by 1.5 and adds 10, giving 55.
		assertEquals("the guard has hard's health", 55, scene.findObject(PlayTest.ENEMY).health);
		player = scene.aimedActor;
		Game.frames(40);
		assertTrue("the player walks in", player.position[1] < y);
	}
}
