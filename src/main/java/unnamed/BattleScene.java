/*
 * Runs one level from the resource pack. changeLevel clears the previous level and reads a level
 * record into a TerrainMap, a list of actors and a table of script rows. Once a mode is chosen,
 * onUpdate advances a clock, runs the timed actions that are due, lets the player fire, alerts
 * on-screen actors, updates every actor and then moves the shots. Script rows become timed actions
 * through triggerEffects or unlockObject, and runAction either sends each one to an actor by id or
 * handles it as a scene command. onUpdate and drawOverlay are synchronized on the scene, so a
 * paint never sees an update half done.
 */
package unnamed;

import framework.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The scene of one level. It loads the level's map, actors and script from the resource pack,
 * runs the actors, their shots and the timed actions once a difficulty mode is chosen, and draws
 * the level in five layers with the camera on the player. World positions are 16.16 fixed point,
 * one tile (0x10000) being TILE pixels; +x is right, +y down and z is height.
 */
public class BattleScene extends GameScreen {
	/**
	 * Pixels per tile. projectX turns x 0x28000 (2.5 tiles) into 0x28000 * 16 >> 16 = 40 pixels; x
	 * * 16 overflows past 0x8000000, which is 2048 tiles.
	 */
	public static final int TILE = 16;
	// Sheet 5 frame 12: five icons (up, down, left, right, fire) of three states each.
	public static final int ICONS = (5 << 8) | 12;
	// Icon index to game action.
	public static final int[] keyOrder = new int[]{UP, DOWN, LEFT, RIGHT, FIRE};

	// String ids: soft key labels, then the three mode names.
	private static final int STR_SELECT = 0;
	private static final int STR_MUSIC = 1;
	private static final int STR_EXIT = 2;
	/**
	 * The three mode names sit at string ids 3, 4 and 5, and drawOverlay indexes them by mode.
	 */
	private static final int STR_MODES = 3;

	/**
	 * The fade lasts this many milliseconds after a level loads, and its size shrinks in
	 * proportion to the time left.
	 */
	private static final int FADE_TIME = 400;
	/**
	 * How long, in milliseconds, setPaused keeps its message on screen.
	 */
	private static final int MESSAGE_TIME = 3000;
	/**
	 * A shot that hits nothing is removed once its age reaches this many milliseconds.
	 */
	private static final int SHOT_LIFE = 2000;
	// Columns of a shot's data.
	private static final int SHOT_OWNER = 0;
	private static final int SHOT_SPEED = 1;
	private static final int SHOT_DAMAGE = 2;
	private static final int SHOT_AGE = 3;

	/**
	 * Set by the constructor, so it always holds the most recently built scene; the test helpers
	 * wait on it.
	 */
	public static BattleScene instance;
	/**
	 * Key of the loaded level record, which is opened as resource 65 + key; reused to reload the
	 * level when the mode is chosen or the player is removed.
	 */
	public static int currentKey;
	/**
	 * Loaded from resource 38. Table 0 holds the speed factor by mode and level, and table 2 holds
	 * stat values by mode and index.
	 */
	public static int[][][] curveTable;

	public Vector actors = new Vector();
	/**
	 * The first actor of the level record. The camera follows it, and it fires while FIRE is held.
	 */
	public Actor aimedActor;
	public TerrainMap map;
	/**
	 * Read from the level record; selects the column of curveTable[0] that getSpeedFactor uses.
	 */
	public int currentLevel;
	// The map's collision cell size, set by TerrainMap.load.
	public int pitchX;
	public int pitchY;
	// Counters that Actor adds to.
	public int balanceFalls;
	public int airKills;
	public int groundKills;
	public int groundDamage;

	private SpriteDef[] templates;
	private String[] strings;
	// Rows of {key, track}.
	private int[][] soundTable;
	// Rows of {trigger, delay, target, type, value, extra}.
	private int[][] script;
	private final Vector shots = new Vector();
	// One {owner, speed, damage, age} per shot.
	private final Vector shotData = new Vector();
	/**
	 * Starts at the level's actor count, because actors take ids 0 to count - 1, so shot ids never
	 * clash with them.
	 */
	private int nextShotId;
	// Timed actions {due, target, type, value, extra}, and events {delay, target, type, value, extra}
	// waiting for runNextEvent.
	private final Vector actions = new Vector();
	private final Vector events = new Vector();
	/**
	 * Advances only while a mode is chosen. Action due times are absolute values on this clock.
	 */
	private int clock;
	// Four ints a draw: sprite, x, y, sort key; kept in ascending sort key.
	private final IntList drawQueue = new IntList();
	/**
	 * Returned by findActorAt when the map blocks an area, so a caller gets a non-null hit for
	 * walls too.
	 */
	private final Actor wall = new Actor();
	/**
	 * Scratch vector shared by centreCamera, isOnScreen, changeLevel and firing; its contents last
	 * only until the next of these calls.
	 */
	private final int[] tmp = new int[3];
	private final int[] from = new int[3];
	private final int[] hit = new int[3];
	/**
	 * Ranges 0 to 2 and starts at 1, the middle entry. Mode 0 is the boosted mode.
	 */
	private int mode = 1;
	/**
	 * Stays false until FIRE is pressed on the mode menu; until then onUpdate only runs the fade.
	 */
	private boolean kindSelected;
	/**
	 * Read from the level record and set by setPaused; while it is true, onUpdate alerts no
	 * actors.
	 */
	private boolean scenePaused;
	private String message;
	private int messageTime;
	private int fadeTime;

	public BattleScene() {
		instance = this;
	}

	/**
	 * Reads the packs in a fixed order. Resource 35 holds the sprite tables and then a short count
	 * of templates, 36 the animations, 37 the strings, and 38 the curve tables followed by the
	 * sound table in the same stream.
	 */
	public void loadResources(Display display) throws IOException {
		super.loadResources(display);
		DataInputStream dis = new DataInputStream(MusicPlayer.openStream(35));
		SpriteDef.readTables(dis);
		templates = new SpriteDef[dis.readShort()];
		for (int i = 0; i < templates.length; i++) {
			templates[i] = new SpriteDef();
			templates[i].read(dis);
		}
		loadAnimations(new DataInputStream(MusicPlayer.openStream(36)));
		strings = MusicPlayer.readStrings(new DataInputStream(MusicPlayer.openStream(37)));
		dis = new DataInputStream(MusicPlayer.openStream(38));
		curveTable = new int[dis.readShort()][][];
		for (int i = 0; i < curveTable.length; i++) {
			curveTable[i] = MusicPlayer.readIntArray2D(dis);
		}
		// The sound table is read from the same stream right after the curve tables, so it depends
		// on the curve count being read exactly.
		soundTable = MusicPlayer.readIntArray2D(dis);
		// Keeps loaded every sheet whose split index is positive or whose second frame list is not
		// empty.
		for (int i = 0; i < sheetSplitIndex.length; i++) {
			if (sheetSplitIndex[i] > 0 || sheetFramesB[i].length > 0) {
				retainSheet(i);
			}
		}
		// Before a mode is chosen, only the select label is set; -1 stands for no second command.
		setCommandsByIndex(STR_SELECT, -1);
	}

	/**
	 * Empties every list, the draw queue and the message before reading, so nothing from the old
	 * level survives into the new one.
	 */
	public void changeLevel(int key, int[] args) {
		if (null != map) {
			map.unload();
		}
		actors.removeAllElements();
		shots.removeAllElements();
		shotData.removeAllElements();
		actions.removeAllElements();
		events.removeAllElements();
		drawQueue.clear();
		clearMessages();
		currentKey = key;
		try {
			// Record layout: map resource short, music track byte, paused flag byte, level short,
			// actor count short; then for each actor a template, x and y in map pixels, an int
			// angle, a lock byte and a path; then the script rows.
			DataInputStream dis = new DataInputStream(MusicPlayer.openStream(65 + key));
			int mapResource = dis.readShort();
			int track = dis.readByte();
			scenePaused = 0 != dis.readByte();
			currentLevel = dis.readShort();
			map = new TerrainMap();
			map.load(mapResource);
			int count = dis.readShort();
			for (int i = 0; i < count; i++) {
				// An actor's id is its index in the record, which is what findObject and the
				// script targets look up.
				Actor actor = new Actor(templates[dis.readShort()], i);
				int x = dis.readShort();
				int y = dis.readShort();
				// For example, x 184 pixels gives (184 << 16) / 16 = 0xB8000, which is 11.5 tiles.
				tmp[0] = mapToScreenX(x, y);
				tmp[1] = mapToScreenY(x, y);
				tmp[2] = 0;
				actor.restorePosition(tmp);
				actor.setAngle(dis.readInt());
				actor.lockId = dis.readByte();
				actor.readPath(dis);
				actors.addElement(actor);
			}
			nextShotId = count;
			script = new int[dis.readShort()][];
			for (int i = 0; i < script.length; i++) {
				// Each script row holds a trigger byte, an int delay, then a short target, a short
				// type, an int value and an int extra.
				script[i] = new int[]{dis.readByte(), dis.readInt(), dis.readShort(), dis.readShort(), dis.readInt(), dis.readInt()};
			}
			dis.close();
			// The first actor of the record becomes the player and the camera target.
			aimedActor = (Actor) actors.elementAt(0);
			// Resets Actor's shared state so that a reloaded level does not inherit the previous
			// run's alert, delay or pause count.
			Actor.alerted = false;
			Actor.delay = 0;
			Actor.resetPauseCounter();
			// Queues every script row with trigger 0, each after its own delay, so this is the
			// level's start script.
			triggerEffects((byte) 0);
			fadeTime = FADE_TIME;
			MusicPlayer.play(track);
		} catch (IOException e) {
		}
		// Resources.show does nothing when the scene is already current, so reloading a level
		// causes no hide and show.
		Resources.show(MusicPlayer.display, this);
	}

	public static int projectX(int x, int y) {
		return x * TILE >> 16;
	}

	/**
	 * Height z lifts a point on screen. For example, y 3 tiles and z 1 tile give (0x30000 -
	 * 0x10000) * 16 >> 16 = 32 pixels.
	 */
	public static int projectY(int x, int y, int z) {
		return (y - z) * TILE >> 16;
	}

	public static int projectPointX(int[] p) {
		return projectX(p[0], p[1]);
	}

	public static int projectPointY(int[] p) {
		return projectY(p[0], p[1], p[2]);
	}

	// Map pixels, as the level data stores them, to world positions.
	public static int mapToScreenX(int x, int y) {
		// Equivalent to x << 12; for example, 8 pixels give 0x8000, half a tile. A short value (at
		// most 32767) shifted left by 16 still fits in an int.
		return (x << 16) / TILE;
	}

	public static int mapToScreenY(int x, int y) {
		return (y << 16) / TILE;
	}

	// Drawing and updating exclude each other: the display may paint while the loop updates.
	public synchronized void drawOverlay(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// The camera is recomputed at paint time so it matches the positions being drawn.
		centreCamera();
		g.translate(-offsetX, -offsetY);
		// Within each layer, the map is drawn first, then actors, then shots, then the sprites
		// queued while painting that layer. The queue is emptied after each layer, so a queued
		// sprite appears only in the layer in which it was queued.
		for (byte layer = 0; layer < 5; layer++) {
			map.drawLayer(g, layer);
			for (int i = 0; i < actors.size(); i++) {
				((Actor) actors.elementAt(i)).paint(g, layer);
			}
			for (int i = 0; i < shots.size(); i++) {
				((Actor) shots.elementAt(i)).paint(g, layer);
			}
			for (int i = 0; i < drawQueue.size; i += 4) {
				drawSprite(g, drawQueue.items[i], drawQueue.items[i + 1], drawQueue.items[i + 2]);
			}
			drawQueue.clear();
		}
		// Undoes the camera shift so the text and fade below are placed in screen coordinates.
		g.translate(offsetX, offsetY);
		if (messageTime > 0) {
			// Text is wrapped to the screen width minus an 8 pixel margin, and the lines stack
			// down from y 4.
			Vector lines = wrapText(1, message, width - 8);
			for (int i = 0; i < lines.size(); i++) {
				drawTextStyled(g, 1, (String) lines.elementAt(i), centerX, 4 + i * getFontHeight(1), Graphics.HCENTER, 0xffffff, 0);
			}
		}
		if (!kindSelected) {
			// Offsets i - 1 (-1, 0, 1) centre the three names on centerY; the current mode is
			// drawn in yellow.
			for (int i = 0; i < 3; i++) {
				drawTextStyled(g, 4, strings[STR_MODES + i], centerX, centerY + (i - 1) * getFontHeight(4), Graphics.HCENTER | Graphics.VCENTER, i == mode ? 0xffff00 : 0xffffff, 0);
			}
		}
		if (fadeTime > 0) {
			// The size passed to fillTiles shrinks with the time left: with 200 of 400 ms left it
			// is 16 * 200 / 400 = 8.
			fillTiles(g, 0, height, TILE * fadeTime / FADE_TIME, TILE, 0);
		}
	}

	/**
	 * Shifts the view so that the aimed actor's screen position (writeScreenPos with 2) lands on
	 * the screen centre.
	 */
	private void centreCamera() {
		aimedActor.writeScreenPos(tmp, 2);
		offsetX = tmp[0] - centerX;
		offsetY = tmp[1] - centerY;
	}

	/**
	 * Insertion sort over groups of four ints. It walks back from the end while the previous key
	 * is greater, so equal keys keep the order in which they were queued. With keys [10, 30] and a
	 * new key of 20: i starts at 8, items[7] = 30 > 20 gives i = 4, items[3] = 10 stops the walk,
	 * and the result is [10, 20, 30].
	 */
	public final void queueDraw(Graphics g, int spriteId, int x, int y, int sortKey) {
		int i = drawQueue.size;
		while (i > 0 && drawQueue.items[i - 1] > sortKey) {
			i -= 4;
		}
		drawQueue.insertSpace(4, i);
		drawQueue.items[i] = spriteId;
		drawQueue.items[i + 1] = x;
		drawQueue.items[i + 2] = y;
		drawQueue.items[i + 3] = sortKey;
	}

	// State 0 is on, 1 on and blinking, 2 off.
	public static void drawIcons(Graphics g, int x, int y, int icon, int state) {
		// For example, the right icon (3) blinking (1) is sprite ICONS + 3 * 3 + 1 = ICONS + 10.
		drawSprite(g, ICONS + icon * 3 + state, x, y);
	}

	/**
	 * Labels sit in the bottom corners with a 2 pixel margin; a pressed label is drawn in yellow.
	 */
	public void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, boolean leftPressed, boolean rightPressed) {
		if (null != leftLabel) {
			drawTextPlain(g, 3, leftLabel, 2, height - 2, Graphics.BOTTOM, leftPressed ? 0xffff00 : 0xffffff);
		}
		if (null != rightLabel) {
			drawTextPlain(g, 3, rightLabel, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT, rightPressed ? 0xffff00 : 0xffffff);
		}
	}

	public final boolean isKindSelected() {
		return kindSelected;
	}

	public final boolean isFadeActive() {
		return fadeTime > 0;
	}

	public final boolean isBlinkOn() {
		// Flips every 250 ms of now: 0 to 249 is on and 250 to 499 is off.
		return (now / 250) % 2 == 0;
	}

	/**
	 * The map is checked first and answers with wall. After that, the first actor in list order
	 * that is not skip, has flag set, lacks ignoreFlag and overlaps the area is returned; null
	 * means nothing was found.
	 */
	public final Actor findActorAt(int x, int y, int size, boolean withMap, boolean withActors, Actor skip, int flag, int ignoreFlag) {
		if (withMap && map.testArea(x, y, size)) {
			return wall;
		}
		if (withActors) {
			for (int i = 0; i < actors.size(); i++) {
				Actor actor = (Actor) actors.elementAt(i);
				if (actor != skip && actor.isFlagSet(flag) && !actor.isFlagSet(ignoreFlag) && actor.overlaps(x, y, size)) {
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new Vector on each call, empty when no actor other than skipId lies inside the box
	 * widened by margin.
	 */
	public final Vector findNearby(int[] box, int skipId, int margin) {
		Vector found = new Vector();
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.id != skipId && actor.isInside(box, margin)) {
				found.addElement(actor);
			}
		}
		return found;
	}

	/**
	 * Searches only actors, not shots, and returns null once an actor has been removed.
	 */
	public final Actor findObject(int id) {
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			if (actor.id == id) {
				return actor;
			}
		}
		return null;
	}

	public final SpriteDef getTemplate(int index) {
		// Returns null for an index outside the table instead of throwing.
		return index >= 0 && index < templates.length ? templates[index] : null;
	}

	public final int getCurrentMode() {
		return mode;
	}

	public final boolean isBoosted() {
		return 0 == mode;
	}

	public final int getSpeedFactor() {
		return curveTable[0][mode][currentLevel];
	}

	public final int getStatValue(int index) {
		return curveTable[2][mode][index];
	}

	/**
	 * Returns the track of the first row whose key matches, or -1 when no row matches.
	 */
	public final int getEffectId(int key) {
		for (int i = 0; i < soundTable.length; i++) {
			if (soundTable[i][0] == key) {
				return soundTable[i][1];
			}
		}
		return -1;
	}

	public final void playEffect(int track, int tenths) {
		MusicPlayer.play(track);
		// The duration is given in tenths of a second and converted to milliseconds, so 3 vibrates
		// for 300 ms.
		MusicPlayer.display.vibrate(tenths * 100);
	}

	public synchronized void onUpdate(int delta) {
		// The fade counts down even before a mode is chosen, so the menu shows the level fading
		// in.
		fadeTime = Math.max(0, fadeTime - delta);
		if (!kindSelected) {
			return;
		}
		clock += delta;
		// i advances only when an action is kept, because removing one shifts the later actions
		// down. If a scene command calls changeLevel, the action list is emptied and the loop
		// ends.
		for (int i = 0; i < actions.size();) {
			int[] action = (int[]) actions.elementAt(i);
			if (action[0] > clock) {
				i++;
				continue;
			}
			actions.removeElementAt(i);
			runAction(action);
		}
		Actor player = aimedActor;
		// Aims one tile ahead of the player along its angle, at the player's own height.
		if (wasActionHeld(FIRE) && !player.isHeld() && null != player.def.shot) {
			updateVectorFromAngle(tmp, player.angle, 0x10000);
			vec2Add(tmp, tmp, player.position);
			tmp[2] = player.position[2];
			player.fire(tmp, 0);
		}
		// The camera is updated before the on-screen test so that test uses the current view.
		centreCamera();
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			// Sends message 3 with the player's id to every on-screen actor other than the player
			// that has ability 5 and neither flag 4 nor flag 8, unless the scene is paused.
			if (!scenePaused && actor != player && !actor.isFlagSet(4) && actor.hasAbility(5) && !actor.isFlagSet(8) && isOnScreen(actor)) {
				actor.handleMessage(3, player.id, 0);
			}
		}
		for (int i = 0; i < actors.size(); i++) {
			((Actor) actors.elementAt(i)).update(delta);
		}
		// Shots move after the actors have updated, so they are tested against this frame's
		// positions.
		updateShots(delta);
		messageTime = Math.max(0, messageTime - delta);
	}

	private boolean isOnScreen(Actor actor) {
		actor.writeScreenPos(tmp, 1);
		// The bounds are half-open, so a point at offsetX + width counts as off screen.
		return tmp[0] >= offsetX && tmp[0] < offsetX + width && tmp[1] >= offsetY && tmp[1] < offsetY + height;
	}

	// Target -1 is a scene command; any other target gets the message while it still exists.
	private void runAction(int[] action) {
		if (-1 != action[1]) {
			Actor target = findObject(action[1]);
			if (null != target) {
				target.handleMessage(action[2], action[3], action[4]);
			}
			return;
		}
		// Type 1 loads the level given by value. Type 2 removes the actor with the id in value, or
		// reloads the current level if that actor is the player. Types 3 to 5 change map state.
		switch (action[2]) {
			case 1:
				changeLevel(action[3], null);
				break;
			case 2:
				Actor removed = findObject(action[3]);
				if (removed == aimedActor) {
					changeLevel(currentKey, null);
				} else {
					actors.removeElement(removed);
				}
				break;
			case 3:
				map.setLayerFlag(action[3], (byte) action[4]);
				break;
			case 4:
				map.setBit(action[3], (byte) action[4]);
				break;
			case 5:
				map.setGroupState(action[3], (byte) action[4]);
				break;
		}
	}

	public final void queueAction(int delay, int target, int type, int value, int extra) {
		// Stores an absolute due time, so a delay of 0 runs on the next onUpdate pass.
		actions.addElement(new int[]{clock + delay, target, type, value, extra});
	}

	public final void queueEvent(int delay, int target, int type, int value, int extra) {
		// Keeps the delay relative; it becomes a due time only when runNextEvent moves the event,
		// first in first out, to the action list.
		events.addElement(new int[]{delay, target, type, value, extra});
	}

	public final void runNextEvent() {
		if (!events.isEmpty()) {
			int[] event = (int[]) events.elementAt(0);
			events.removeElementAt(0);
			queueAction(event[0], event[1], event[2], event[3], event[4]);
		}
	}

	public final void triggerEffects(byte trigger) {
		// Script triggers and lock ids share one range of values; trigger 0 is used for the level
		// start.
		queueScript(trigger, 0);
	}

	// The lock's script runs once forced, or once no other living actor holds the lock.
	public final void unlockObject(int lock, boolean force, int delay, Actor actor) {
		// force skips the check through the loop condition. For example, with two enemies holding
		// lock 2, the first death returns early because the second still holds the lock; on the
		// second death, the first is flagged 4 and no longer counts, so the script runs.
		for (int i = 0; !force && i < actors.size(); i++) {
			Actor other = (Actor) actors.elementAt(i);
			if (other != actor && other.lockId == lock && !other.isFlagSet(4)) {
				return;
			}
		}
		queueScript(lock, delay);
	}

	private void queueScript(int trigger, int delay) {
		// Every matching row is queued, each with the caller's delay added to its own.
		for (int i = 0; i < script.length; i++) {
			int[] entry = script[i];
			if (entry[0] == trigger) {
				queueAction(delay + entry[1], entry[2], entry[3], entry[4], entry[5]);
			}
		}
	}

	public final void setPaused(boolean value, int messageId) {
		scenePaused = value;
		message = strings[messageId];
		messageTime = MESSAGE_TIME;
	}

	public final void clearMessages() {
		// Only the timer is zeroed; the message text stays until setPaused replaces it.
		messageTime = 0;
	}

	/**
	 * shots and shotData are parallel vectors and must stay index-aligned; every removal takes the
	 * same index from both.
	 */
	public final void addShot(int template, int[] pos, int angle, int ownerId, int speed, int damage) {
		Actor shot = new Actor(templates[template], nextShotId++);
		shot.restorePosition(pos);
		shot.setAngle(angle);
		shots.addElement(shot);
		shotData.addElement(new int[]{ownerId, speed, damage, 0});
	}

	public final void removeShots(Actor owner) {
		// Walks backwards so that removing an entry does not skip the one after it.
		for (int i = shots.size() - 1; i >= 0; i--) {
			if (((int[]) shotData.elementAt(i))[SHOT_OWNER] == owner.id) {
				shots.removeElementAt(i);
				shotData.removeElementAt(i);
			}
		}
	}

	// A shot ends on the first other living actor its move crosses, on a wall, or when its time is up.
	private void updateShots(int delta) {
		// The loop removes entries from shots, so it walks a copy and finds each shot's current
		// index again.
		Actor[] list = new Actor[shots.size()];
		shots.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			Actor shot = list[i];
			int index = shots.indexOf(shot);
			if (index < 0) {
				continue;
			}
			int[] data = (int[]) shotData.elementAt(index);
			shot.update(delta);
			vec3Copy(from, shot.position);
			// Distance is speed per second scaled by the frame time. For example, speed 0x80000 (8
			// tiles a second) and delta 20 give 0x80000 * 20 / 1000 = 10485, about 0.16 of a tile.
			updateVectorFromAngle(tmp, shot.angle, data[SHOT_SPEED] * delta / 1000);
			vec2Add(shot.position, shot.position, tmp);
			boolean ended = false;
			for (int j = 0; !ended && j < actors.size(); j++) {
				Actor actor = (Actor) actors.elementAt(j);
				// The test covers the segment from the old position to the new one, so a fast shot
				// cannot step over an actor. The owner and actors with flag 4 are never hit.
				if (actor.id != data[SHOT_OWNER] && !actor.isFlagSet(4) && actor.intersectSegment(from, shot.position, hit, null)) {
					actor.addHealth(-data[SHOT_DAMAGE], true);
					ended = true;
				}
			}
			// Because of short-circuit evaluation, the age grows only for a shot that has not
			// already ended.
			if (ended || map.testPoint(shot.position, null) || (data[SHOT_AGE] += delta) >= SHOT_LIFE) {
				// The index is looked up again instead of being reused, because the vector may
				// have changed during the hit.
				index = shots.indexOf(shot);
				if (index >= 0) {
					shots.removeElementAt(index);
					shotData.removeElementAt(index);
				}
			}
		}
	}

	public synchronized void onKeyPress(int keyCode) {
		if (kindSelected) {
			// After the mode is chosen, key code -6 toggles the music and -7 stops the game.
			// Before that, -6 counts as FIRE.
			if (-6 == keyCode) {
				MusicPlayer.toggleEnabled();
			} else if (-7 == keyCode) {
				stop();
			}
			return;
		}
		int action = -6 == keyCode ? FIRE : getGameAction(keyCode);
		if (UP == action) {
			// Adding 2 modulo 3 steps back by one with wrap-around: 1 goes to 0, and 0 goes to 2.
			mode = (mode + 2) % 3;
		} else if (DOWN == action) {
			mode = (mode + 1) % 3;
		} else if (FIRE == action) {
			kindSelected = true;
			// The level's cast is made again, with the health of the chosen mode.
			changeLevel(currentKey, null);
			// The press that chose the mode does not also fire.
			resetKeys();
			setCommandsByIndex(STR_MUSIC, STR_EXIT);
		}
	}

	public String getCommandLabel(int index) {
		// Command indices double as string ids.
		return strings[index];
	}
}
