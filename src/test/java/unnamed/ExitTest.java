/*
 * Starts the game, chooses a mode with FIRE, then presses and releases the right soft key. It
 * expects the scene to be quitting and, polling every 20 ms for up to ten seconds, the emulator's
 * current MIDlet to stop being StarGate.instance.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, in a JVM of its own since it ends the MIDlet. */
public class ExitTest {
	@Test
	public void theRightSoftKeyEndsTheMidlet() throws Exception {
		BattleScene scene = Game.start();
		Game.tap(Canvas.FIRE);
		scene.keyPressed(-7);
		scene.keyReleased(-7);
		assertTrue(scene.quitting);
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == StarGate.instance && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("MicroEmulator's launcher took over", MIDletBridge.getCurrentMIDlet() != StarGate.instance);
	}
}
