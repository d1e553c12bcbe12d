/*
 * A full-screen MIDP canvas that runs the game loop on its own thread and serves as a base class
 * with hooks for subclasses, alongside static helpers for 16.16 fixed-point math, table-based
 * trigonometry and sprite sheets. loadResources reads the screen size, creates key slots and
 * fonts, and parses every sheet. startLoop then runs run, which every 20 ms or so calls onUpdate,
 * repaints synchronously through paint, calls onTick, and rolls this frame's presses into
 * prevKeys. Key callbacks fill heldKeys and pressedKeys, and the loop reads them. pause and resume
 * only set a flag under the object lock, and the loop applies it to the music and key state.
 */
package unnamed;

import framework.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends Canvas implements Runnable, CommandListener {
	/**
	 * Set from getWidth and getHeight in loadResources; the centre fields are their halves.
	 */
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * paused is the requested state and appliedPaused is the state run last acted on; comparing
	 * them lets the loop react once per change.
	 */
	public boolean paused;
	public boolean appliedPaused;
	/**
	 * Once set, run leaves its loop and hideNotify no longer pauses.
	 */
	public boolean quitting;
	/**
	 * Milliseconds between the last two frames; 0 on the first frame after a start or resume,
	 * since lastFrameTime is 0 then.
	 */
	public long frameDelta = 0L;
	public long lastFrameTime = 0L;
	public long now;

	public int frameCount;

	/**
	 * Each entry is an Object[] of {left label, right label, Integer left value, Integer right
	 * value}, as built in pushState.
	 */
	public Stack commandStack = new Stack();
	/**
	 * Slot 0 is the -6 key and slot 1 the -7 key; a null label makes keyPressed treat that key as
	 * an ordinary key.
	 */
	public String[] commandLabels = new String[2];
	public int[] commandValues = new int[2];
	/**
	 * Held flags clear on key release; pressed flags clear at the end of each frame in run.
	 */
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean leftPressed;
	public boolean rightPressed;

	public GameScreen() {
		setFullScreenMode(true);
	}

	/**
	 * Shared scratch rectangles with indices 0..3 holding left, top, right and bottom;
	 * getSpriteWidth, getSpriteHeight and drawSprite overwrite spriteBounds on each call.
	 */
	public static int[] spriteBounds = new int[5];
	public static int[] clipBounds = new int[5];

	public static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Masks off the sign bit, then rejects draws from the last incomplete block of upper values so
	 * every residue is equally likely. For upper=10 and n=2147483647, out=7 and n-out+9 overflows
	 * to a negative value, so it draws again. Returns 0 when upper is 0 or negative.
	 */
	public static int randomBelow(int upper) {
		if (upper <= 0) {
			return 0;
		}
		int n;
		int out;
		do {
			n = nextRandom() & 0x7fffffff;
			out = n % upper;
		} while (n - out + (upper - 1) < 0);
		return out;
	}

	public static void vec2Add(int[] out, int[] a, int[] b) {
		out[0] = a[0] + b[0];
		out[1] = a[1] + b[1];
	}

	public static void vec2Sub(int[] out, int[] a, int[] b) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	public static void vec2DivFixed(int[] out, int[] v, int divisor) {
		out[0] = fixedDiv(v[0], divisor);
		out[1] = fixedDiv(v[1], divisor);
	}

	public static int vec2DotFixed(int[] a, int[] b) {
		return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
	}

	public static int vec2LengthFixed(int[] v) {
		return approxLength2(v[0], v[1]);
	}

	/**
	 * v[0] is passed as x and v[1] as y, so the result is the vector's angle in the range atan2
	 * returns.
	 */
	public static int vec2Angle(int[] v) {
		return atan2(v[0], v[1]);
	}

	public static void vec3Copy(int[] out, int[] src) {
		out[0] = src[0];
		out[1] = src[1];
		out[2] = src[2];
	}

	public static void vec3Add(int[] out, int[] a, int[] b) {
		out[0] = a[0] + b[0];
		out[1] = a[1] + b[1];
		out[2] = a[2] + b[2];
	}

	public static void vec3Sub(int[] out, int[] a, int[] b) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
		out[2] = a[2] - b[2];
	}

	public static int vec3LengthFixed(int[] v) {
		return approxLength3(v[0], v[1], v[2]);
	}

	/**
	 * Every component is mapped by lerpInt over the same [start, end] range, so a time outside it
	 * extrapolates.
	 */
	public static void vec3Lerp(int[] out, int[] from, int[] to, int start, int end, int time) {
		for (int i = 0; i < 3; i++) {
			out[i] = lerpInt(from[i], to[i], start, end, time);
		}
	}

	// Shifts every point one step along the path and stores the average position and heading in out.
	public static void smoothPath(int[][] path, int[] center, int[] out, boolean wrap) {
		out[0] = 0;
		out[1] = 0;
		out[2] = 0;
		for (int i = 0; i < path.length; i++) {
			if (wrap || i == path.length - 1) {
				path[i][0] = center[0];
				path[i][1] = center[1];
				path[i][2] = center[2];
			} else {
				path[i][0] = path[i + 1][0];
				path[i][1] = path[i + 1][1];
				path[i][2] = path[i + 1][2];
			}
			out[0] += path[i][0];
			out[1] += path[i][1];
			if (i > 0) {
				out[2] = out[2] + angleDiff(path[i][2], out[2]) / path.length;
			} else {
				out[2] = path[i][2];
			}
		}
		out[0] /= path.length;
		out[1] /= path.length;
	}

	// Narrows a long to int, giving 0 when it does not fit.
	public static int toIntOrZero(long value) {
		// The int literals widen to long; 0x80000000 is Integer.MIN_VALUE, so exactly the int
		// range passes.
		return (value > 0x7fffffff || value < 0x80000000) ? 0 : (int) value;
	}

	// 16.16 fixed-point multiply with rounding.
	public static int fixedMul(int a, int b) {
		// Adding 0x8000 before the shift rounds to nearest. Example: 1.5 (98304) × 2.0 (131072) =
		// 12884901888, and >>16 gives 196608, which is 3.0. Overflow gives 0.
		long product = (long) a * b;
		return toIntOrZero((product + 0x8000) >> 16);
	}

	/**
	 * b must be nonzero, since long division by zero throws ArithmeticException. Example: 1.0/2.0
	 * is 4294967296/131072 = 32768, which is 0.5.
	 */
	public static int fixedDiv(int a, int b) {
		long scaled = (long) a << 16;
		return toIntOrZero(scaled / b);
	}

	/**
	 * Runs eight fixed Newton steps starting from (x+1.0)/2. For x=4.0 (262144) the guess goes
	 * 163840, then 134348, and moves toward 131072 (2.0).
	 */
	public static int fixedSqrt(int x) {
		int num = x + 0x10000;
		int guess = num >> 1;
		for (int i = 0; i < 8; i++) {
			guess = (guess + fixedDiv(x, guess)) >> 1;
		}
		return guess;
	}

	/**
	 * Octagonal estimate max + 0.3125·min. For (3.0, 4.0) it gives 196608+262144-98304-49152+12288
	 * = 323584, about 4.94 against the true 5.
	 */
	public static int approxLength2(int x, int y) {
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		int min = x < y ? x : y;
		return x + y - (min >> 1) - (min >> 2) + (min >> 4);
	}

	/**
	 * The three swaps sort the values so x ≤ y ≤ z, then it returns z + 11/32·y + 1/4·x.
	 */
	public static int approxLength3(int x, int y, int z) {
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		if (z < 0) {
			z = -z;
		}
		if (y < x) {
			int t = x;
			x = y;
			y = t;
		}
		if (z < y) {
			int t = y;
			y = z;
			z = t;
		}
		if (y < x) {
			int t = x;
			x = y;
			y = t;
		}
		return z + 11 * (y >> 5) + (x >> 2);
	}

	public static int sign(int value) {
		if (value > 0) {
			return 1;
		}
		return value < 0 ? -1 : 0;
	}

	/**
	 * For positive b the result is in [0, b), e.g. floorMod(-1, 411776) = 411775; floorDivide then
	 * rounds down, so floorDivide(-7, 2) = -4.
	 */
	public static int floorMod(int a, int b) {
		int r = a % b;
		if (r < 0) {
			r += b;
		}
		return r;
	}

	public static int floorDivide(int a, int b) {
		return (a - floorMod(a, b)) / b;
	}

	// Maps time from the range [current, max] onto [origin, target].
	public static int lerpInt(int origin, int target, int current, int max, int time) {
		int delta = target - origin;
		int range = max - current;
		if (delta == 0 || range == 0) {
			return origin;
		}
		return origin + (int) (((long) delta * (time - current)) / range);
	}

	/**
	 * Gives 0 when value<<16 leaves the int range, the same way toIntOrZero does.
	 */
	public static int int2fixed(int value) {
		long fixed = (long) value << 16;
		return (fixed > 0x7fffffff || fixed < 0x80000000) ? 0 : (int) fixed;
	}

	public static int fixed2int(int value) {
		// An arithmetic shift, so it floors: -1.5 (-98304) becomes -2.
		return value >> 16;
	}

	// Quarter sine wave in 16.16 fixed point.
	private static final int[] sinTableFixed = new int[]{0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
	/**
	 * 33 entries give 32 segments, each spanning 102944/32 = 3217 angle units.
	 */
	private static final int sinSteps = sinTableFixed.length - 1;

	// Angles are 16.16 fixed-point radians: 411776 is a full turn, 102944 a quarter turn.
	public static int sinFixed(int angle) {
		angle = floorMod(angle, 411776);
		int sign = 1;
		if (angle > 205888) {
			sign = -1;
			angle -= 205888;
		}
		if (angle > 102944) {
			angle = 205888 - angle;
		}
		int prevAngle = 0;
		for (int i = 0; i < sinSteps; i++) {
			int nextAngle = 102944 * (i + 1) / sinSteps;
			if (angle < prevAngle || angle > nextAngle) {
				prevAngle = nextAngle;
			} else {
				int value = lerpInt(sinTableFixed[i], sinTableFixed[i + 1], prevAngle, nextAngle, angle);
				return sign * value;
			}
		}
		return 0;
	}

	public static int cosFixed(int angle) {
		// Shifting by a quarter turn turns sine into cosine.
		return sinFixed(angle + 102944);
	}

	/**
	 * Returns the angle of (x, y) from the +x axis in (-half, half] turn. It finds the table step
	 * where y·sin t − x·cos t changes sign, interpolates to the zero, then maps by quadrant
	 * through base and sign. (1,0)→0, (0,1)→102944, (-1,0)→205888, (0,-1)→-102944. (0,0) returns
	 * Integer.MIN_VALUE.
	 */
	public static int atan2(int x, int y) {
		if (x == 0 && y == 0) {
			return Integer.MIN_VALUE;
		}
		int sign = -1;
		int base = 102944;
		if (x < 0) {
			sign = 1;
			x = -x;
		}
		if (y < 0) {
			sign = -sign;
			base = -base;
			y = -y;
		}
		// Cosine is read from the same table in reverse, as sin of the complementary angle.
		int delta = fixedMul(y, sinTableFixed[0]) - fixedMul(x, sinTableFixed[sinSteps]);
		for (int i = 0; i < sinSteps; i++) {
			int nextDelta = fixedMul(y, sinTableFixed[1 + i]) - fixedMul(x, sinTableFixed[sinSteps - 1 - i]);
			if (delta <= 0 && nextDelta >= 0) {
				int from = base + sign * 102944 * i / sinSteps;
				int to = base + sign * 102944 * (i + 1) / sinSteps;
				return lerpInt(from, to, delta, nextDelta, 0);
			}
			delta = nextDelta;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Maps into (-half, half] turn; 300000 becomes -111776.
	 */
	public static int normalizeAngle(int angle) {
		angle = floorMod(angle, 411776);
		if (angle > 205888) {
			angle -= 411776;
		}
		return angle;
	}

	public static int wrapAngle(int angle) {
		return floorMod(angle, 411776);
	}

	/**
	 * Signed shortest turn from b to a.
	 */
	public static int angleDiff(int a, int b) {
		return normalizeAngle(a - b);
	}

	/**
	 * True when angle lies at or past min and at or before max going the short way; it works
	 * across the wrap point. With min=400000, max=10000 and angle=0, the two differences are 11776
	 * and -10000, so it returns true.
	 */
	public static boolean isAngleBetween(int angle, int min, int max) {
		return angleDiff(angle, min) >= 0 && angleDiff(angle, max) <= 0;
	}

	/**
	 * Converts an angle into a share of value. The rough form rounds to nearest and wraps a full
	 * turn back to 0: with value 8 and angle 400000, (3200000+205888)/411776 = 8, and 8 % 8 = 0.
	 */
	public static int angleFraction(int angle, int value, boolean precise) {
		if (precise) {
			return (angle * value) / 411776;
		}
		return ((angle * value + 205888) / 411776) % value;
	}

	/**
	 * Number keys are checked before game actions, and the first match in table order wins.
	 * Returns Integer.MIN_VALUE when none is held.
	 */
	public final int getHeldDirectionAngle() {
		for (int i = 0; i < directionKeys.length; i++) {
			if (isKeyHeld(directionKeys[i])) {
				return wrapAngle(directionAngles[i]);
			}
		}
		for (int i = 0; i < gameActions.length; i++) {
			if (isActionHeld(gameActions[i])) {
				return wrapAngle(gameActionAngles[i]);
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Static outputs of setVector and setScaledVector; each call overwrites them, so read them
	 * before the next call.
	 */
	public static int vectorAngle;
	public static int vectorLength;
	public static int scaledX;
	public static int scaledY;

	public static void setVector(int x, int y) {
		vectorAngle = atan2(x, y);
		vectorLength = approxLength2(x, y);
	}

	public static Random random = new Random();

	/**
	 * Turns polar into Cartesian: x = magnitude·cos, y = magnitude·sin, all 16.16.
	 */
	public static void setScaledVector(int angle, int magnitude) {
		scaledX = fixedMul(magnitude, cosFixed(angle));
		scaledY = fixedMul(magnitude, sinFixed(angle));
	}

	public static void updateVectorFromAngle(int[] out, int angle, int magnitude) {
		setScaledVector(angle, magnitude);
		out[0] = scaledX;
		out[1] = scaledY;
	}

	/**
	 * Rects are {left, top, right, bottom}. Per axis, a target whose two ends are both 0 counts as
	 * empty and takes other's span; otherwise the spans are merged.
	 */
	public static void unionBounds(int[] target, int[] other) {
		if (0 == target[0] && 0 == target[2]) {
			target[0] = other[0];
			target[2] = other[2];
		} else {
			target[0] = Math.min(target[0], other[0]);
			target[2] = Math.max(target[2], other[2]);
		}
		if (0 == target[1] && 0 == target[3]) {
			target[1] = other[1];
			target[3] = other[3];
		} else {
			target[1] = Math.min(target[1], other[1]);
			target[3] = Math.max(target[3], other[3]);
		}
	}

	/**
	 * Multiples of an eighth turn (51472): 5, 6, 7, 4, 0, 3, 2 and 1 eighths.
	 */
	public static final int[] angleTable = new int[]{257360, 308832, 360304, 205888, 0, 154416, 102944, 51472};

	/**
	 * directionKeys and gameActions are parallel to their angle arrays by index: 2/UP gives
	 * 308832, 4/LEFT 205888, 6/RIGHT 0, 8/DOWN 102944.
	 */
	public static final int[] directionKeys = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8};

	public static final int[] directionAngles = new int[]{
		angleTable[1], angleTable[3], angleTable[4], angleTable[6]
	};

	public static final int[] gameActions = new int[]{
		Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN
	};

	public static final int[] gameActionAngles = new int[]{
		angleTable[1], angleTable[3], angleTable[4], angleTable[6]
	};

	public Font[] fonts;
	public int[] fontBaselines;
	/**
	 * Each holds up to KEY_SLOT_COUNT key codes, with 0 marking an empty slot. heldKeys holds keys
	 * down now, pressedKeys holds keys pressed during the current frame, and prevKeys holds
	 * pressedKeys from the last finished frame.
	 */
	public int[] heldKeys;
	public int[] pressedKeys;
	public int[] prevKeys;

	/**
	 * Font ids 0–2 are plain small, medium and large; ids 3–5 are bold in the same sizes.
	 */
	private static final int[] fontStyles = new int[]{Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD};
	private static final int[] fontSizes = new int[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

	/**
	 * A flag bit ORed into a font id; getFont ignores it because it masks to the low 16 bits.
	 */
	private static final int FONT_NO_OUTLINE = 0x10000;

	/**
	 * Fonts are created later, on first use in getFont. Each baseline is a 2 px offset that
	 * drawTextStyled adds to y.
	 */
	public final void initFonts() {
		fonts = new Font[fontStyles.length];
		fontBaselines = new int[fontStyles.length];
		fontBaselines[0] = 2;
		fontBaselines[1] = 2;
		fontBaselines[2] = 2;
		fontBaselines[3] = 2;
		fontBaselines[4] = 2;
		fontBaselines[5] = 2;
	}

	/**
	 * Returns null for an index outside 0–5 and caches each Font after its first lookup.
	 */
	public final Font getFont(int fontId) {
		int index = fontId & 0xffff;
		if (index < 0 || index >= fontStyles.length) {
			return null;
		}
		if (fonts[index] == null) {
			fonts[index] = Font.getFont(Font.FACE_PROPORTIONAL, fontStyles[index], fontSizes[index]);
		}
		return fonts[index];
	}

	public final int getFontHeight(int fontId) {
		Font font = getFont(fontId);
		return font != null ? font.getHeight() : 0;
	}

	public final int getStringWidth(int fontId, String text) {
		Font font = getFont(fontId);
		return font != null ? font.stringWidth(text) : 0;
	}

	/**
	 * Breaks at the last space before the width overflows, at the overflowing character when the
	 * line has no space, or at '\n'. A virtual '\n' past the end flushes the last line. Lines are
	 * trimmed. With room for 3 chars, "aa bb" gives "aa" and "bb". Returns null for an invalid
	 * font id.
	 */
	public final Vector wrapText(int fontId, String text, int maxWidth) {
		Font font = getFont(fontId);
		if (null == font) {
			return null;
		}
		Vector lines = new Vector();
		int lineStart = 0;
		int breakPos = 0;
		int lineWidth = 0;
		int length = text.length();
		int index = 0;
		while (index <= length) {
			boolean breakHere = false;
			char c = '\n';
			if (index < length) {
				c = text.charAt(index);
			}
			if (c == ' ') {
				breakPos = index;
			}
			if (c == '\n' || (lineWidth += font.charWidth(c)) > maxWidth) {
				breakHere = true;
			}
			if (breakHere) {
				if (breakPos == lineStart || c == '\n') {
					breakPos = index;
				}
				if (breakPos != lineStart) {
					// Resumes after the break point, so the character that overflowed is measured
					// again on the next line.
					index = breakPos;
				}
				if (c == '\n' || c == ' ') {
					index++;
				}
				lines.addElement(text.substring(lineStart, breakPos).trim());
				lineStart = index;
				breakPos = index;
				lineWidth = 0;
				continue;
			}
			index++;
		}
		return lines;
	}

	public final void drawTextPlain(Graphics g, int fontId, String text, int x, int y, int anchor, int color) {
		drawTextStyled(g, fontId | FONT_NO_OUTLINE, text, x, y, anchor, color, 0);
	}

	/**
	 * Applies the anchor itself and then draws at TOP|LEFT, which lets VCENTER work even though
	 * drawString does not accept it for text. Unless FONT_NO_OUTLINE is set, it first draws four
	 * copies shifted 1 px in outlineColor underneath.
	 */
	public final void drawTextStyled(Graphics g, int fontId, String text, int x, int y, int anchor, int color, int outlineColor) {
		int index = fontId & ~FONT_NO_OUTLINE;
		Font font = getFont(index);
		if (font == null) {
			return;
		}
		int width = font.stringWidth(text);
		int height = font.getHeight();
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		y += fontBaselines[index];
		g.setFont(font);
		if ((fontId & FONT_NO_OUTLINE) == 0) {
			g.setColor(outlineColor);
			g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * At most four keys are tracked at once; addKey drops any beyond that.
	 */
	private static final int KEY_SLOT_COUNT = 4;

	public final void initKeyStates() {
		heldKeys = new int[KEY_SLOT_COUNT];
		pressedKeys = new int[KEY_SLOT_COUNT];
		prevKeys = new int[KEY_SLOT_COUNT];
	}

	public static void clearKeys(int[] keys) {
		for (int i = 0; i < KEY_SLOT_COUNT; i++) {
			keys[i] = 0;
		}
	}

	/**
	 * Does not touch leftPressed or rightPressed; run clears those at the end of each frame.
	 */
	public final void resetKeys() {
		clearKeys(heldKeys);
		clearKeys(pressedKeys);
		clearKeys(prevKeys);
		leftHeld = false;
		rightHeld = false;
	}

	/**
	 * Codes -8 and -10 are ignored entirely. For -6 and -7 with a label in their slot, pressKey
	 * already calls onKeyPress, and handled stops a second call. Every other code is still
	 * recorded in both slot arrays.
	 */
	public void keyPressed(int keyCode) {
		if (-8 == keyCode || -10 == keyCode) {
			return;
		}
		boolean handled = false;
		if (commandLabels[0] != null && keyCode == -6) {
			leftHeld = true;
			leftPressed = true;
			pressKey(-6);
			handled = true;
		}
		if (commandLabels[1] != null && keyCode == -7) {
			rightHeld = true;
			rightPressed = true;
			pressKey(-7);
			handled = true;
		}
		addKey(heldKeys, keyCode);
		addKey(pressedKeys, keyCode);
		if (!handled) {
			onKeyPress(keyCode);
		}
	}

	/**
	 * Only heldKeys loses the key; pressedKeys keeps it until the frame ends, so a press and
	 * release within one frame still register.
	 */
	public void keyReleased(int keyCode) {
		if (keyCode == -6) {
			leftHeld = false;
		}
		if (keyCode == -7) {
			rightHeld = false;
		}
		removeKey(heldKeys, keyCode);
	}

	public static boolean containsKey(int[] keys, int keyCode) {
		for (int i = 0; i < KEY_SLOT_COUNT; i++) {
			if (keys[i] == keyCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty slots are skipped. If getGameAction throws IllegalArgumentException for any code, the
	 * whole check returns false.
	 */
	public final boolean isActionHeldIn(int[] keys, int action) {
		try {
			for (int i = 0; i < KEY_SLOT_COUNT; i++) {
				if (keys[i] != 0 && getGameAction(keys[i]) == action) {
					return true;
				}
			}
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Rejects 0, because it marks empty slots, and rejects duplicates; returns false when all
	 * slots are full.
	 */
	public final boolean addKey(int[] keys, int keyCode) {
		if (keyCode == 0 || containsKey(keys, keyCode)) {
			return false;
		}
		for (int i = 0; i < KEY_SLOT_COUNT; i++) {
			if (keys[i] == 0) {
				keys[i] = keyCode;
				return true;
			}
		}
		return false;
	}

	public static boolean removeKey(int[] keys, int keyCode) {
		if (keyCode == 0) {
			return false;
		}
		for (int i = 0; i < KEY_SLOT_COUNT; i++) {
			if (keys[i] == keyCode) {
				keys[i] = 0;
				return true;
			}
		}
		return false;
	}

	public void onKeyPress(int keyCode) {
	}

	/**
	 * Calls onKeyPress before recording the key.
	 */
	public final void pressKey(int keyCode) {
		onKeyPress(keyCode);
		addKey(pressedKeys, keyCode);
	}

	public final boolean isKeyHeld(int keyCode) {
		return containsKey(heldKeys, keyCode);
	}

	/**
	 * prevKeys holds the keys pressed during the last completed frame, not the keys held then.
	 */
	public final boolean wasKeyHeld(int keyCode) {
		return containsKey(prevKeys, keyCode);
	}

	public final boolean isActionHeld(int action) {
		return isActionHeldIn(heldKeys, action);
	}

	public final boolean wasActionHeld(int action) {
		return isActionHeldIn(prevKeys, action);
	}

	public final boolean anyKeyPressed() {
		for (int i = 0; i < KEY_SLOT_COUNT; i++) {
			if (prevKeys[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Per-sheet tables with MAX_SHEETS entries. useCounts counts retains. sheetSplitIndex is the
	 * number of base frames. Base frames use six shorts {offset x, offset y, width, height, source
	 * x, source y}. Composite frames use {offset x, offset y, width, height, first point, end
	 * point}. sheetPatchData holds {dx, dy, frame} per point.
	 */
	public static byte[] useCounts;
	public static Image[] sheetImages;
	public static short[] sheetSplitIndex;
	public static short[][] sheetFramesA;
	public static short[][] sheetFramesB;
	public static short[][] sheetPatchData;
	public static Image[][] sheetPatchImages;

	/**
	 * Reads exactly MAX_SHEETS sheets in order into fresh tables, replacing any earlier ones, then
	 * closes the stream.
	 */
	public static void loadSheets(InputStream stream) throws IOException {
		DataInputStream dis = new DataInputStream(stream);
		useCounts = new byte[MAX_SHEETS];
		sheetImages = new Image[MAX_SHEETS];
		sheetSplitIndex = new short[MAX_SHEETS];
		sheetFramesA = new short[MAX_SHEETS][];
		sheetFramesB = new short[MAX_SHEETS][];
		sheetPatchData = new short[MAX_SHEETS][];
		sheetPatchImages = new Image[MAX_SHEETS][];
		for (int i = 0; i < MAX_SHEETS; i++) {
			loadSheet(dis, i);
		}
		dis.close();
	}

	/**
	 * Base frames are stored as source, size, then offset, and are reordered into the layout
	 * above. For composites the running point sum becomes each frame's [start, end) point range:
	 * parts with 3 and 2 points get 0..3 and 3..5, and patchData holds 15 shorts. Patch images
	 * begin empty.
	 */
	public static void loadSheet(DataInputStream dis, int idx) throws IOException {
		short splitIndex = dis.readShort();
		short[] framesA = new short[splitIndex * 6];
		for (int i = 0; i < framesA.length; i += 6) {
			framesA[i + 4] = dis.readShort();
			framesA[i + 5] = dis.readShort();
			framesA[i + 2] = dis.readShort();
			framesA[i + 3] = dis.readShort();
			framesA[i + 0] = dis.readShort();
			framesA[i + 1] = dis.readShort();
		}
		sheetSplitIndex[idx] = splitIndex;
		sheetFramesA[idx] = framesA;
		short patchCount = dis.readShort();
		short pointSum = 0;
		int totalPoints = 0;
		short[] framesB = new short[patchCount * 6];
		short[][] patchPoints = new short[patchCount][];
		for (int i = 0; i < framesB.length; i += 6) {
			framesB[i + 2] = dis.readShort();
			framesB[i + 3] = dis.readShort();
			framesB[i + 0] = dis.readShort();
			framesB[i + 1] = dis.readShort();
			short pointCount = dis.readShort();
			int pointLen = pointCount * 3;
			framesB[i + 4] = pointSum;
			pointSum = (short) (pointSum + pointCount);
			totalPoints += pointLen;
			framesB[i + 5] = pointSum;
			patchPoints[i / 6] = new short[pointLen];
			for (int j = 0; j < patchPoints[i / 6].length; j += 3) {
				patchPoints[i / 6][j + 0] = dis.readShort();
				patchPoints[i / 6][j + 1] = dis.readShort();
				patchPoints[i / 6][j + 2] = dis.readByte();
			}
		}
		short[] patchData = new short[totalPoints];
		int pos = 0;
		for (int i = 0; i < patchCount; i++) {
			if (patchPoints[i] != null) {
				System.arraycopy(patchPoints[i], 0, patchData, pos,
						patchPoints[i].length);
				pos += patchPoints[i].length;
			}
		}
		sheetFramesB[idx] = framesB;
		sheetPatchData[idx] = patchData;
		sheetPatchImages[idx] = new Image[patchCount];
	}

	/**
	 * Only the first retain, on the move from 0 to 1, loads the image, with a garbage collection
	 * beforehand; exceptions are swallowed.
	 */
	public static void retainSheet(int sheetId) {
		try {
			if (useCounts[sheetId]++ == 0) {
				System.gc();
				sheetImages[sheetId] = MusicPlayer.loadImage(sheetId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A release at zero is ignored. The last release drops the image and replaces the patch cache
	 * with an empty array of the same length.
	 */
	public static void releaseSheet(int sheetId) {
		if (useCounts[sheetId] == 0) {
			return;
		}
		if (--useCounts[sheetId] == 0) {
			sheetImages[sheetId] = null;
			sheetPatchImages[sheetId] = new Image[sheetPatchImages[sheetId].length];
		}
	}

	// A sprite id holds the sheet in its upper bits and the frame in its low 8 bits.
	public static void getSpriteBounds(int spriteId, int x, int y, int[] out) {
		// Frames below splitIndex use table A and the rest use table B from splitIndex on. Id
		// 0x0305 with splitIndex 4 is sheet 3, B entry 1, i = 6.
		int sheetId = spriteId >> 8;
		int frameId = spriteId & 0xff;
		short splitIndex = sheetSplitIndex[sheetId];
		boolean baseFrame = frameId < splitIndex;
		short[] data = baseFrame ? sheetFramesA[sheetId] : sheetFramesB[sheetId];
		int i = (baseFrame ? frameId : frameId - splitIndex) * 6;
		out[0] = (short) (x - data[i++]);
		out[1] = (short) (y - data[i++]);
		out[2] = (short) (out[0] + data[i++]);
		out[3] = (short) (out[1] + data[i]);
	}

	public static short getSpriteWidth(int spriteId) {
		getSpriteBounds(spriteId, 0, 0, spriteBounds);
		return (short) (spriteBounds[2] - spriteBounds[0]);
	}

	public static short getSpriteHeight(int spriteId) {
		getSpriteBounds(spriteId, 0, 0, spriteBounds);
		return (short) (spriteBounds[3] - spriteBounds[1]);
	}

	/**
	 * Draws nothing when the sprite's bounds miss the current clip. A base frame's sheet image
	 * must be loaded by retainSheet, since drawRegion copies from it.
	 */
	public static void drawSprite(Graphics g, int spriteId, int x, int y) {
		int sheetId = spriteId >> 8;
		int frameId = spriteId & 0xff;
		short splitIndex = sheetSplitIndex[sheetId];
		boolean baseFrame = frameId < splitIndex;
		short[] data = baseFrame ? sheetFramesA[sheetId] : sheetFramesB[sheetId];
		int i = (baseFrame ? frameId : frameId - splitIndex) * 6;
		spriteBounds[0] = (short) (x - data[i++]);
		spriteBounds[1] = (short) (y - data[i++]);
		spriteBounds[2] = (short) (spriteBounds[0] + data[i++]);
		spriteBounds[3] = (short) (spriteBounds[1] + data[i]);
		clipBounds[0] = g.getClipX();
		clipBounds[1] = g.getClipY();
		clipBounds[2] = clipBounds[0] + g.getClipWidth();
		clipBounds[3] = clipBounds[1] + g.getClipHeight();
		if (Math.max(spriteBounds[0], clipBounds[0]) < Math.min(spriteBounds[2],
				clipBounds[2])
				&& Math.max(spriteBounds[1], clipBounds[1]) < Math.min(
						spriteBounds[3], clipBounds[3])) {
			if (baseFrame) {
				g.drawRegion(sheetImages[sheetId], sheetFramesA[sheetId][frameId * 6 + 4],
						sheetFramesA[sheetId][frameId * 6 + 5], spriteBounds[2]
						- spriteBounds[0], spriteBounds[3] - spriteBounds[1], Sprite.TRANS_NONE,
						spriteBounds[0], spriteBounds[1], Graphics.TOP | Graphics.LEFT);
			} else {
				// Saved locally because the recursive drawSprite calls below overwrite the shared
				// spriteBounds.
				int drawX = spriteBounds[0];
				int drawY = spriteBounds[1];
				frameId -= splitIndex;
				if (null != sheetPatchImages[sheetId][frameId]) {
					g.drawImage(sheetPatchImages[sheetId][frameId], drawX, drawY,
							Graphics.TOP | Graphics.LEFT);
				} else {
					// Composite frame: draw each of its parts from the same sheet.
					i = sheetFramesB[sheetId][frameId * 6 + 4];
					// i counts points from the start index to the end index, while j walks their
					// data at three shorts per point.
					for (int j = i * 3; i < sheetFramesB[sheetId][frameId * 6 + 5]; i++) {
						int dx = sheetPatchData[sheetId][j++];
						int dy = sheetPatchData[sheetId][j++];
						// Each part is a frame of the same sheet; the frame id fills the low 8
						// bits.
						int patchSprite = (sheetId << 8) | sheetPatchData[sheetId][j++];
						drawSprite(g, patchSprite, drawX + dx, drawY + dy);
					}
				}
			}
		}
	}

	public short[][][] animationData;
	public static final int MAX_SHEETS = 34;
	// Guards against re-entering paint while a frame is being drawn.
	private static boolean s_flushing = false;

	public final void loadAnimations(DataInputStream dis) throws IOException {
		animationData = MusicPlayer.readShortArray3D(dis);
	}

	public final short[][] getAnimation(int index) {
		return animationData[index];
	}

	/**
	 * Reads the screen size and prepares key slots and fonts before sheets load, so key events and
	 * text calls have their arrays.
	 */
	public void loadResources(Display display) throws IOException {
		System.gc();
		width = getWidth();
		height = getHeight();
		centerX = width / 2;
		centerY = height / 2;
		initKeyStates();
		initFonts();
		loadSheets(MusicPlayer.openStream(34));
	}

	public void onInit() {
	}

	public void hideNotify() {
		// Once stop has run, hiding the canvas does not pause; showNotify resumes in every case.
		if (!quitting) {
			pause();
		}
	}

	public void showNotify() {
		resume();
	}

	/**
	 * Each call starts another thread running run.
	 */
	public final void startLoop() {
		new Thread(this).start();
	}

	public synchronized final void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	/**
	 * The loop notices quitting at its next check, waits 1 s and then calls Resources.release(4).
	 */
	public final void stop() {
		paused = false;
		quitting = true;
	}

	/**
	 * Zeroing lastFrameTime makes the next frame's delta 0.
	 */
	public void reset() {
		resetKeys();
		lastFrameTime = 0L;
		now = 0L;
		frameCount = 0;
	}

	/**
	 * A pause change clears keys. Pausing stops the music before prefetchAll(false), while
	 * resuming calls prefetchAll(true) before unpausing. Each frame runs onUpdate, a blocking
	 * repaint, onTick, then clears the soft-key press flags and moves pressedKeys into prevKeys.
	 * Any Throwable ends the loop.
	 */
	public void run() {
		try {
			while (!quitting) {
				synchronized (this) {
					if (paused != appliedPaused) {
						appliedPaused = paused;
						resetKeys();
						if (paused) {
							MusicPlayer.setPaused(paused);
							MusicPlayer.prefetchAll(false);
						} else {
							MusicPlayer.prefetchAll(true);
							MusicPlayer.setPaused(paused);
						}
					}
				}
				if (paused) {
					Thread.sleep(200L);
					// Zeroed so the first frame after resuming gets delta 0 instead of the paused
					// time.
					lastFrameTime = 0L;
					continue;
				}
				now = MusicPlayer.nowMillis();
				frameDelta = lastFrameTime == 0L ? 0L : now - lastFrameTime;
				lastFrameTime = now;
				frameCount++;
				onUpdate((int) frameDelta);
				repaintSafe();
				onTick();
				leftPressed = false;
				rightPressed = false;
				System.arraycopy(pressedKeys, 0, prevKeys, 0, KEY_SLOT_COUNT);
				clearKeys(pressedKeys);
				// Aim for one frame every 20 ms.
				long sleep = lastFrameTime + 20L - MusicPlayer.nowMillis();
				if (sleep > 0L) {
					Thread.sleep(Math.min(sleep, Integer.MAX_VALUE));
				}
			}
		} catch (Throwable t) {
		}
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			throw new RuntimeException(e.toString());
		}
		Resources.release(4);
	}

	/**
	 * serviceRepaints blocks until paint has finished, so drawing completes before onTick and the
	 * key rollover. It skips entirely while paused.
	 */
	public final void repaintSafe() {
		synchronized (this) {
			if (paused) {
				return;
			}
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Applies the commands first and then pushes a snapshot of both slots.
	 */
	public final void pushState(int leftCmd, int rightCmd) {
		setCommandsByIndex(leftCmd, rightCmd);
		commandStack.push(new Object[]{
			commandLabels[0], commandLabels[1], new Integer(commandValues[0]), new Integer(commandValues[1])
		});
	}

	/**
	 * Restores the slots from the new top, or to null labels and -1 when the stack is empty;
	 * returns the removed entry or null.
	 */
	public final Object[] popState() {
		Object[] top = commandStack.empty() ? null : (Object[]) commandStack.pop();
		setCommands(commandStack.empty() ? null : (String) ((Object[]) commandStack.peek())[0],
				commandStack.empty() ? null : (String) ((Object[]) commandStack.peek())[1],
				commandStack.empty() ? -1 : ((Integer) ((Object[]) commandStack.peek())[2]).intValue(),
				commandStack.empty() ? -1 : ((Integer) ((Object[]) commandStack.peek())[3]).intValue());
		return top;
	}

	/**
	 * A negative index gives a null label. With the default getCommandLabel every label is null.
	 */
	public final void setCommandsByIndex(int leftCmd, int rightCmd) {
		setCommands(leftCmd < 0 ? null : getCommandLabel(leftCmd),
				rightCmd < 0 ? null : getCommandLabel(rightCmd),
				leftCmd, rightCmd);
	}

	public final void setCommand(int slot, int cmd) {
		setCommandSlot(slot, cmd < 0 ? null : getCommandLabel(cmd), cmd);
	}

	public String getCommandLabel(int cmd) {
		return null;
	}

	public final void setCommands(String leftLabel, String rightLabel, int leftCmd, int rightCmd) {
		setCommandSlot(0, leftLabel, leftCmd);
		setCommandSlot(1, rightLabel, rightCmd);
	}

	public final void setCommandSlot(int slot, String label, int cmd) {
		// Labels are compared by reference, not with equals.
		if (commandLabels[slot] == label && commandValues[slot] == cmd) {
			return;
		}
		commandLabels[slot] = label;
		commandValues[slot] = cmd;
	}

	public final int getCommandValue(int slot) {
		return commandValues[slot];
	}

	public void commandAction(Command cmd, Displayable displayable) {
	}

	public void onUpdate(int delta) {
	}

	public void onTick() {
	}

	/**
	 * The static flag makes a nested paint call return at once. The overlay is drawn before the
	 * soft keys when BattleScene.instance.isKindSelected() holds, and after them otherwise.
	 * Throwables are printed and the flag is reset in finally.
	 */
	public void paint(Graphics g) {
		if (s_flushing) {
			return;
		}
		try {
			s_flushing = true;
			g.setClip(0, 0, width, height);
			if (shouldDraw(g)) {
				g.setClip(0, 0, width, height);
				boolean drawOverlay = true;
				if (BattleScene.instance.isKindSelected()) {
					drawOverlay = false;
					drawOverlay(g);
				}
				if (commandLabels[0] != null || commandLabels[1] != null) {
					drawSoftKeys(g, commandLabels[0], commandLabels[1], leftHeld || leftPressed, rightHeld || rightPressed);
				}
				if (drawOverlay) {
					drawOverlay(g);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			s_flushing = false;
		}
	}

	public void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, boolean leftPressed, boolean rightPressed) {
	}

	public void drawOverlay(Graphics g) {
	}

	/**
	 * Rects use {left, top, right, bottom}; setClipRect replaces the clip, while clipToRect
	 * intersects with it.
	 */
	public static void getClipRect(Graphics g, int[] out) {
		out[0] = g.getClipX();
		out[1] = g.getClipY();
		out[2] = g.getClipX() + g.getClipWidth();
		out[3] = g.getClipY() + g.getClipHeight();
	}

	public static void setClipRect(Graphics g, int[] rect) {
		g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	public static void clipToRect(Graphics g, int[] rect) {
		g.clipRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	/**
	 * The width parameter is the tile width, while the loop runs across the screen width; step
	 * must be positive for the loop to end.
	 */
	public final void fillTiles(Graphics g, int y, int height, int width, int step, int color) {
		g.setColor(color);
		for (int x = 0; x < this.width; x += step) {
			g.fillRect(x, y, width, height);
		}
	}

	/**
	 * Hook that paint checks before drawing anything; it returns true here.
	 */
	public boolean shouldDraw(Graphics g) {
		return true;
	}

}
