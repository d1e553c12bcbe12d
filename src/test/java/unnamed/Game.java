package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts StarGate once per test JVM in MicroEmulator's headless host, then drives its scene: with
 * the game loop held, frame() does one pass of the loop's work, so a test decides when time moves.
 */
final class Game {
	static final int T = 0x10000;
	static final int FRAME = 20;
	// "started", then what the display showed while the game started, in order.
	static final Vector shown = new Vector();
	static int loadingProgress;
	static BattleScene scene;

	static synchronized BattleScene start() throws Exception {
		if (null == scene) {
			if (!shown.isEmpty()) {
				throw new AssertionError("the game did not start");
			}
			shown.addElement("started");
			Headless.main(new String[]{"--appclassloader", "system", "unnamed.StarGate"});
			long end = System.currentTimeMillis() + 60000;
			while (null == BattleScene.instance || BattleScene.instance.frameCount < 3) {
				// The game's loading thread asks for the display first: MicroEmulator makes it on that call.
				Displayable current = null == MusicPlayer.display ? null : MusicPlayer.display.getCurrent();
				if (null != current && (shown.isEmpty() || shown.lastElement() != current)) {
					shown.addElement(current);
				}
				if (current instanceof LoadingCanvas) {
					loadingProgress = Math.max(loadingProgress, ((LoadingCanvas) current).progress);
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the game did not start");
				}
				Thread.sleep(2);
			}
			scene = BattleScene.instance;
			shown.addElement(MusicPlayer.display.getCurrent());
		}
		return scene;
	}

	// Stops the game loop between two frames.
	static void hold() throws Exception {
		scene.pause();
		while (!scene.appliedPaused) {
			Thread.sleep(2);
		}
	}

	static void run() throws Exception {
		scene.resume();
		while (scene.appliedPaused) {
			Thread.sleep(2);
		}
	}

	// Loads a level with the loop held and the normal mode chosen, and lets its start play out.
	static BattleScene level(int key) throws Exception {
		start();
		hold();
		scene.changeLevel(key, null);
		if (!scene.isKindSelected()) {
			tap(Canvas.FIRE);
		}
		frames(60);
		return scene;
	}

	// One pass of the game loop's work: update, then the key bookkeeping the loop does.
	static void frame() {
		scene.now += FRAME;
		scene.onUpdate(FRAME);
		System.arraycopy(scene.pressedKeys, 0, scene.prevKeys, 0, scene.prevKeys.length);
		GameScreen.clearKeys(scene.pressedKeys);
		scene.leftPressed = false;
		scene.rightPressed = false;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	static int key(int action) {
		return scene.getKeyCode(action);
	}

	// A press and release that the next frames see as one new press.
	static void tap(int action) {
		scene.keyPressed(key(action));
		scene.keyReleased(key(action));
	}

	static void press(int action) {
		scene.keyPressed(key(action));
	}

	static void release(int action) {
		scene.keyReleased(key(action));
	}

	static Actor actor(int id) {
		return scene.findObject(id);
	}

	// Puts an actor at the centre of a cell, or at a fraction of a tile from it.
	static void place(Actor actor, int cellX, int cellY, int dx, int dy) {
		actor.restorePosition(new int[]{cellX * T + T / 2 + dx, cellY * T + T / 2 + dy, 0});
	}

	static int centre(int cell) {
		return cell * T + T / 2;
	}

	// Draws the scene as the display would and returns the picture's pixels.
	static int[] screen() {
		Image image = Image.createImage(scene.width, scene.height);
		scene.paint(image.getGraphics());
		int[] pixels = new int[scene.width * scene.height];
		image.getRGB(pixels, 0, scene.width, 0, 0, scene.width, scene.height);
		return pixels;
	}

	static int pixel(int[] screen, int x, int y) {
		return screen[x + y * scene.width] & 0xffffff;
	}

	static int count(int[] screen, int colour, int y0, int y1) {
		int n = 0;
		for (int i = y0 * scene.width; i < y1 * scene.width; i++) {
			if ((screen[i] & 0xffffff) == colour) {
				n++;
			}
		}
		return n;
	}
}
