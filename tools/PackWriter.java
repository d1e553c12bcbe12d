import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import unnamed.MusicPlayer;

/**
 * Writes the game's resource pack, /restable.res (offsets) and /0.res (data), into the folder
 * given as the only argument. Run by the build: java -cp CLASSES tools/PackWriter.java OUT.
 * The art is blank placeholder images of one flat colour per sheet, the music a few notes a track.
 */
public class PackWriter {
	static final int SHEETS = 34;
	static final int RESOURCES = 65 + 39 + 1;
	static final int T = 0x10000; // one tile in world units
	static final int QUARTER = 102944; // a quarter turn

	// Per sheet: groups of base frames {count, width, height, anchorX, anchorY}, laid left to right.
	static final int[][][] FRAMES = {
		{{1, 64, 64, 0, 0}}, // 0 background
		{{8, 12, 18, 6, 16}}, // 1 player: two frames for each of four directions
		{{2, 14, 14, 7, 12}}, // 2 enemy
		{{1, 12, 16, 6, 14}}, // 3 sentry
		{{1, 14, 16, 7, 11}}, // 4 block
		// 5 HUD: 3 balance bar, 4 its marker, 11 gauge, 12..26 icons up, down, left, right, fire
		{{3, 4, 4, 2, 2}, {1, 38, 4, 0, 2}, {1, 3, 8, 1, 4}, {6, 4, 4, 2, 2}, {1, 12, 42, 0, 42}, {15, 12, 12, 6, 6}},
		{{1, 4, 64, 2, 60}}, // 6 rope
		{{1, 8, 64, 4, 4}}, // 7 slide
		{{1, 8, 8, 4, 8}, {1, 6, 24, 3, 22}}, // 8 swing: seat, post
		{{1, 96, 4, 0, 2}}, // 9 balance beam
		{{2, 12, 8, 0, 0}}, // 10 console parts; frame 2 is composite
		{{1, 16, 6, 8, 3}}, // 11 gap
		{{1, 96, 2, 0, 1}}, // 12 zipline
		{{1, 48, 48, 0, 0}}, // 13 platform
		{{1, 8, 16, 0, 16}, {1, 8, 16, 8, 16}}, // 14 door: right half, left half
		{{1, 4, 4, 2, 2}}, // 15 shot
		{{2, 10, 20, 5, 18}}, // 16 beacon
		{{2, 12, 24, 6, 22}}, // 17 beacon, second look
		{{2, 16, 24, 8, 20}}, // 18 vehicle
		{{1, 16, 16, 0, 16}}, // 19 wall
		{{1, 16, 6, 0, 6}}, // 20 lintel
		{{1, 16, 16, 0, 0}}, // 21 water
	};
	// Composite frames: {sheet, width, height, anchorX, anchorY, then dx, dy, frame for each part}.
	static final int[][] COMPOSITES = {
		{10, 12, 16, 6, 14, 0, 0, 0, 0, 8, 1},
	};
	static final int[] COLOURS = {
		0x203820, 0x3060e0, 0xe03030, 0xe0a020, 0xa07040, 0xf0f0f0, 0xc0a060, 0x80c0c0,
		0xc080c0, 0xb09060, 0x40e040, 0x101010, 0x909090, 0x806040, 0x6080a0, 0xffff40,
		0xff80c0, 0x80ffc0, 0x40a0ff, 0x707070, 0x604020, 0x2040c0,
	};

	// Animations: [direction][frame] sprite ids (sheet << 8 | frame).
	static final short[][][] ANIMATIONS = {
		{{0x100}, {0x102}, {0x104}, {0x106}}, // 0 player idle
		{{0x100, 0x101}, {0x102, 0x103}, {0x104, 0x105}, {0x106, 0x107}}, // 1 player walk
		{{0x100, 0x101}}, // 2 player acting
		{{0x101}}, // 3 player down
		{{0x200, 0x201}}, // 4 enemy
		{{0x300}}, // 5 sentry
		{{0x400}}, // 6 block
		{{0x600}}, // 7 rope
		{{0x700}}, // 8 slide
		{{0x801}}, // 9 swing post
		{{0x900}}, // 10 beam
		{{0xa02}}, // 11 console (composite)
		{{0xb00}}, // 12 gap
		{{0xc00}}, // 13 zipline
		{{0xd00}}, // 14 platform
		{{0xe00, 0xe01}}, // 15 door halves
		{{0xf00}}, // 16 shot
		{{0x1000}}, // 17 beacon
		{{0x1001}}, // 18 beacon, state 2
		{{0x1100}}, // 19 second look
		{{0x1101}}, // 20 second look, state 2
		{{0x1200, 0x1201}}, // 21 vehicle
	};

	// Per state 0..13: SpriteDef.stateTiming (0 loop, 1 wrap only, 2 once) and SpriteDef.stateFlags.
	static final int[] STATE_KEYS = {0, 0, 0, 2, 1, 1, 0, 0, 2, 2, 2, 0, 2, 2};
	static final int[] STATE_FLAGS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};

	// Templates, in order: their index is the template id the levels use.
	static final int PLAYER = 0, ENEMY = 1, SENTRY = 2, BLOCK = 3, ROPE = 4, SLIDE = 5, SWING = 6,
		BEAM = 7, CONSOLE = 8, GAP = 9, ZIPLINE = 10, PLATFORM = 11, DOOR = 12, SHOT = 13,
		VEHICLE = 14, BEACON = 15, SECOND_LOOK = 16;
	static final int[] PLAYER_STATES = {1, 0, 600, 2, 1, 400, 3, 3, 2000, 4, 2, 600, 5, 2, 600, 6, 2, 400,
		7, 2, 600, 8, 2, 200, 10, 2, 300, 11, 2, 600, 12, 2, 500, 13, 2, 300};

	static byte[] templates() throws IOException {
		Out o = new Out();
		o.writeShort(STATE_KEYS.length);
		for (int i = 0; i < STATE_KEYS.length; i++) {
			o.writeInt(STATE_KEYS[i]);
			o.writeInt(STATE_FLAGS[i]);
		}
		// type, health, startFlags (2 = does not block), flags, shape, radius
		List<Def> defs = new ArrayList<>();
		// player
		def(defs, 0, 100, 0, 0, 0, 0x6000).anim(3, PLAYER_STATES).section(1).section(2, 0x40000)
			.section(5, SHOT, 10, 0x80000, 0x8000, 2, 300).section(7);
		// enemy, lock 1 in level 17
		def(defs, 14, 30, 0, 0, 0, 0x6000).anim(3, 1, 4, 600, 3, 4, 2000, 8, 4, 200, 9, 4, 200, 10, 4, 300)
			.section(1).section(5, SHOT, 10, 0x60000, 0x8000, 3, 1500);
		// sentry: sweep rate, sweep half-width, range, cone half-width
		def(defs, 7, 10, 0, 0, 0, 0x6000).anim(3, 1, 5, 600).section(6, 60, QUARTER / 2, 5 * T, QUARTER / 4);
		// block
		def(defs, 1, 10, 0, 0, 1, 0x6000).anim(3, 1, 6, 600).section(1);
		// rope
		def(defs, 3, 0, 2, 0, 0, 0x4000).anim(3, 1, 7, 600);
		// slide
		def(defs, 4, 0, 2, 0, 0, 0x4000).anim(3, 1, 8, 600);
		// swing
		def(defs, 5, 0, 2, 0, 0, 0x6000).anim(3, 1, 9, 600).swing(2 * T, 0x808080, 0x800);
		// balance beam
		def(defs, 6, 0, 2, 0, 0, 0x4000).anim(1, 1, 10, 600);
		// console, lock 2 in level 17
		def(defs, 12, 1, 0, 0, 0, 0x6000).anim(3, 1, 11, 600, 3, 11, 2000);
		// gap: its health is the harm it does
		def(defs, 18, 5, 2, 0, 0, 0).anim(0, 1, 12, 600);
		// zipline
		def(defs, 33, 0, 2, 0, 0, 0x4000).anim(1, 1, 13, 600);
		// platform
		def(defs, 2, 0, 2, 0, 0, 0).anim(1, 1, 14, 600).platform(3, 3, 2 * T);
		// door
		def(defs, 8, 0, 2, 0, 0, 0).section(8, T, 0, 15);
		// shot
		def(defs, 20, 1, 2, 0, 0, 0).anim(3, 1, 16, 600);
		// vehicle
		def(defs, 16, 100, 0, 0, 0, 0x8000).anim(3, 1, 21, 600, 2, 21, 400, 3, 21, 2000, 8, 21, 200, 10, 21, 300)
			.section(1).section(2, 3 * T).section(5, SHOT, 10, 0xa0000, 0, 2, 250);
		// beacon
		def(defs, 9, 10, 0, 0, 1, 0x6000).anim(3, 1, 17, 600, 2, 18, 600, 10, 17, 300);
		// beacon, second look
		def(defs, 9, 10, 0, 0, 1, 0x6000).anim(3, 1, 19, 600, 2, 20, 600, 10, 19, 300);
		o.writeShort(defs.size());
		for (Def d : defs) {
			o.write(d.header.bytes());
			o.writeShort(d.sections);
			o.write(d.body.bytes());
		}
		return o.bytes();
	}

	static Def def(List<Def> defs, int type, int health, int startFlags, int flags, int shape, int radius) throws IOException {
		Def d = new Def();
		d.header.writeInt(type);
		d.header.writeShort(health);
		d.header.writeInt(startFlags);
		d.header.writeInt(flags);
		d.header.writeInt(shape);
		d.header.writeInt(radius);
		defs.add(d);
		return d;
	}

	// One SpriteDef: its header, then its sections, counted as they are added.
	static final class Def {
		final Out header = new Out();
		final Out body = new Out();
		int sections;

		// Section 0: draw layer and rows {state, animation, duration}.
		Def anim(int layer, int... rows) throws IOException {
			body.writeByte(0);
			body.writeInt(layer);
			body.writeShort(rows.length / 3);
			for (int row : rows) {
				body.writeInt(row);
			}
			return added();
		}

		// A section of ints.
		Def section(int id, int... values) throws IOException {
			body.writeByte(id);
			for (int value : values) {
				body.writeInt(value);
			}
			return added();
		}

		// Section 3: the cells a platform covers, then its speed.
		Def platform(int cellsX, int cellsY, int speed) throws IOException {
			body.writeByte(3);
			body.writeByte(cellsX);
			body.writeByte(cellsY);
			body.writeInt(speed);
			return added();
		}

		// Section 4: link height, link colour, sprite at the link end.
		Def swing(int height, int colour, int sprite) throws IOException {
			body.writeByte(4);
			body.writeInt(height);
			body.writeInt(colour);
			body.writeShort(sprite);
			return added();
		}

		Def added() {
			sections++;
			return this;
		}
	}

	// A level's map: background sprite, entries, collision grid, box layers.
	static byte[] map(int background, int width, int height, int[][] walls, int[][] water, int[][] overlays, int[][] boxes) throws IOException {
		byte[] cells = new byte[width * height];
		fill(cells, width, walls, 1);
		fill(cells, width, water, 2);
		List<int[]> ground = new ArrayList<>();
		List<int[]> standing = new ArrayList<>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (2 == cells[x + y * width]) {
					ground.add(new int[]{x * 16, y * 16, 0x1500});
				} else if (1 == cells[x + y * width]) {
					standing.add(new int[]{x * 16, y * 16 + 16, 0x1300});
				}
			}
		}
		Out o = new Out();
		o.writeShort(background);
		o.writeShort(ground.size());
		o.writeShort(standing.size());
		o.writeShort(overlays.length);
		for (List<int[]> group : List.of(ground, standing, List.of(overlays))) {
			for (int[] e : group) {
				o.writeShort(e[0]);
				o.writeShort(e[1]);
				o.writeShort(e[2]);
			}
		}
		o.writeShort(width);
		o.writeShort(height);
		o.writeInt(T);
		o.writeInt(T);
		if (0 == width * height) {
			o.writeByte(0);
			return o.bytes();
		}
		o.writeByte(1 + boxes.length);
		o.writeByte(1);
		// Two bits a cell, four cells a byte, first cell in the high bits.
		for (int i = 0; i < cells.length; i += 4) {
			o.writeByte(cells[i] << 6 | cells[i + 1] << 4 | cells[i + 2] << 2 | cells[i + 3]);
		}
		for (int[] box : boxes) {
			o.writeByte(2);
			for (int v : box) {
				o.writeShort(v);
			}
		}
		return o.bytes();
	}

	// Rectangles {x0, y0, x1, y1}, inclusive, in cells.
	static void fill(byte[] cells, int width, int[][] rects, int value) {
		for (int[] r : rects) {
			for (int y = r[1]; y <= r[3]; y++) {
				for (int x = r[0]; x <= r[2]; x++) {
					cells[x + y * width] = (byte) value;
				}
			}
		}
	}

	// Level 17: a walled field with a door room, a ledge room and three pools.
	static final int[][] WALLS_17 = {
		{0, 0, 23, 0}, {0, 25, 23, 25}, {0, 0, 0, 25}, {23, 0, 23, 25},
		{7, 0, 7, 5}, {0, 5, 2, 5}, {4, 5, 7, 5}, // door room; the door is cell (3, 5)
		{8, 0, 8, 5}, {14, 0, 14, 5}, {8, 5, 14, 5}, // ledge room, reached by the rope
	};
	static final int[][] WATER_17 = {{16, 8, 20, 10}, {16, 14, 20, 16}, {9, 17, 14, 19}};
	static final int[][] OVERLAYS_17 = {{48, 80, 0x1400}};
	static final int[][] BOXES_17 = {{3, 5, 1, 1}};

	// Actors {template, x, y (map pixels), angle, lockId, then path nodes (x, y)}.
	static final int[][] ACTORS_17 = {
		{PLAYER, c(11), c(24), 3 * QUARTER, -1},
		{ENEMY, c(3), c(8), QUARTER, 1},
		{SENTRY, c(6), c(11), 5 * QUARTER / 2, -1},
		{BLOCK, c(5), c(20), 0, -1},
		{ROPE, c(10), c(7), 0, -1, c(10), c(3)},
		{SLIDE, c(12), c(3), 0, -1, c(12), c(7)},
		{SWING, c(15), c(9), 0, -1, c(21), c(9)},
		{BEAM, c(15), c(15), 0, -1, c(21), c(15)},
		{CONSOLE, c(3), c(2), 0, 2},
		{GAP, c(5), c(14), 0, -1, c(5), c(12)},
		{ZIPLINE, c(15), c(3), 0, -1, c(21), c(3)},
		{PLATFORM, 9 * 16, 17 * 16, 0, -1, 12 * 16, 17 * 16},
		{DOOR, c(3), 6 * 16, 0, -1},
		{BEACON, c(18), c(21), 0, -1},
	};
	// Script entries {trigger, delay, target, type, value, extra}; target -1 is a scene command.
	static final int[][] SCRIPT_17 = {
		{0, 0, 0, 8, c(11), c(22)}, // the player walks in
		{0, 0, 13, 4, -50, 0}, // the beacon loses half its health,
		{0, 0, 13, 5, 16, 0}, // has flag 16 set
		{0, 500, 13, 6, 16, 0}, // and cleared again,
		{0, 0, 13, 7, 2, 0}, // enters state 2,
		{0, 0, 13, 9, QUARTER, 0}, // turns
		{0, 1000, 13, 12, SECOND_LOOK, 0}, // and takes its second look
		{1, 0, 12, 1, 0, 1}, // lock 1 (the enemy) opens the door
		{1, 0, -1, 3, 1, 1}, // and drops its box
		{2, 1500, -1, 1, 39, 0}, // lock 2 (the console) leads to level 39
	};
	static final int[][] ACTORS_39 = {
		{VEHICLE, c(5), c(60), 3 * QUARTER, -1},
		{ENEMY, c(5), c(50), QUARTER, -1},
	};

	// The centre of a cell, in map pixels.
	static int c(int cell) {
		return cell * 16 + 8;
	}

	static byte[] level(int map, int track, int paused, int column, int[][] actors, int[][] script) throws IOException {
		Out o = new Out();
		o.writeShort(map);
		o.writeByte(track);
		o.writeByte(paused);
		o.writeShort(column);
		o.writeShort(actors.length);
		for (int[] a : actors) {
			o.writeShort(a[0]);
			o.writeShort(a[1]);
			o.writeShort(a[2]);
			o.writeInt(a[3]);
			o.writeByte(a[4]);
			o.writeByte((a.length - 5) / 2);
			for (int i = 5; i < a.length; i += 2) {
				o.writeByte(1);
				o.writeShort(a[i]);
				o.writeShort(a[i + 1]);
			}
		}
		o.writeShort(script.length);
		for (int[] s : script) {
			o.writeByte(s[0]);
			o.writeInt(s[1]);
			o.writeShort(s[2]);
			o.writeShort(s[3]);
			o.writeInt(s[4]);
			o.writeInt(s[5]);
		}
		return o.bytes();
	}

	static byte[] frameTables() throws IOException {
		Out o = new Out();
		for (int s = 0; s < SHEETS; s++) {
			int[][] groups = s < FRAMES.length ? FRAMES[s] : new int[][]{{1, 8, 8, 0, 0}};
			int count = 0;
			for (int[] g : groups) {
				count += g[0];
			}
			o.writeShort(count);
			int x = 0;
			for (int[] g : groups) {
				for (int i = 0; i < g[0]; i++, x += g[1]) {
					o.writeShort(x);
					o.writeShort(0);
					o.writeShort(g[1]);
					o.writeShort(g[2]);
					o.writeShort(g[3]);
					o.writeShort(g[4]);
				}
			}
			List<int[]> composites = new ArrayList<>();
			for (int[] c : COMPOSITES) {
				if (c[0] == s) {
					composites.add(c);
				}
			}
			o.writeShort(composites.size());
			for (int[] c : composites) {
				for (int i = 1; i < 5; i++) {
					o.writeShort(c[i]);
				}
				o.writeShort((c.length - 5) / 3);
				for (int i = 5; i < c.length; i += 3) {
					o.writeShort(c[i]);
					o.writeShort(c[i + 1]);
					o.writeByte(c[i + 2]);
				}
			}
		}
		return o.bytes();
	}

	// A flat colour image as wide as the sheet's frames side by side and as tall as the tallest.
	static byte[] sheetImage(int s) throws IOException {
		int[][] groups = s < FRAMES.length ? FRAMES[s] : new int[][]{{1, 8, 8, 0, 0}};
		int w = 0;
		int h = 1;
		for (int[] g : groups) {
			w += g[0] * g[1];
			h = Math.max(h, g[2]);
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int colour = s < COLOURS.length ? COLOURS[s] : 0x808080;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] animations() throws IOException {
		Out o = new Out();
		o.writeShort(ANIMATIONS.length);
		for (short[][] a : ANIMATIONS) {
			o.writeShort(a.length);
			for (short[] dir : a) {
				o.writeShort(dir.length);
				for (short sprite : dir) {
					o.writeShort(sprite);
				}
			}
		}
		return o.bytes();
	}

	static byte[] strings() throws IOException {
		String[] s = new String[74];
		java.util.Arrays.fill(s, "");
		s[0] = "Select";
		s[1] = "Music";
		s[2] = "Exit";
		s[3] = "Easy";
		s[4] = "Normal";
		s[5] = "Hard";
		s[73] = "You have been spotted! The guards open fire.";
		Out o = new Out();
		MusicPlayer.writeStrings(o, s);
		return o.bytes();
	}

	// curveTable rows [mode][column]: 0 speed factor, 1 balance drift divisor, 2 stats (16.16: enemy
	// health, damage to the player), 3 enemy health added; then the sound table {key, track}.
	static byte[] tables() throws IOException {
		Out o = new Out();
		o.writeShort(4);
		MusicPlayer.writeIntArray2D(o, new int[][]{{2, 2}, {1, 1}, {1, 1}});
		MusicPlayer.writeIntArray2D(o, new int[][]{{60, 60}, {40, 40}, {25, 25}});
		MusicPlayer.writeIntArray2D(o, new int[][]{{0x8000, 0x8000}, {0x10000, 0x10000}, {0x18000, 0x18000}});
		MusicPlayer.writeIntArray2D(o, new int[][]{{0, 0}, {0, 10}, {10, 20}});
		MusicPlayer.writeIntArray2D(o, new int[][]{{115, 58}});
		return o.bytes();
	}

	// A few notes, rising with the track number.
	static byte[] track(int id) throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 4);
		Track track = sequence.createTrack();
		for (int i = 0; i < 4; i++) {
			int note = 48 + (id - 50) * 2 + i * 4;
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), i * 2));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), i * 2 + 2));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 0, out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		byte[][] res = new byte[RESOURCES][];
		for (int s = 0; s < SHEETS; s++) {
			res[s] = sheetImage(s);
		}
		res[34] = frameTables();
		res[35] = templates();
		res[36] = animations();
		res[37] = strings();
		res[38] = tables();
		res[39] = map(0, 24, 26, WALLS_17, WATER_17, OVERLAYS_17, BOXES_17);
		res[40] = map(-1, 0, 0, new int[0][], new int[0][], new int[0][], new int[0][]);
		for (int t = 50; t <= 64; t++) {
			res[t] = track(t);
		}
		res[65 + 17] = level(39, 50, 1, 0, ACTORS_17, SCRIPT_17);
		res[65 + 39] = level(40, 51, 0, 1, ACTORS_39, new int[0][]);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream table = new DataOutputStream(new FileOutputStream(new File(args[0], "restable.res")));
		table.writeShort(RESOURCES + 1);
		for (byte[] r : res) {
			table.writeInt(data.size());
			if (null != r) {
				data.write(r);
			}
		}
		table.writeInt(data.size());
		table.close();
		DataOutputStream pack = new DataOutputStream(new FileOutputStream(new File(args[0], "0.res")));
		pack.writeInt(data.size());
		data.writeTo(pack);
		pack.close();
	}

	// A data stream over a growing buffer.
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
