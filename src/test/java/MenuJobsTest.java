import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** J11 pause (on the title, so it runs first), J6 help, J8 options, J9 about. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends MenuSteps {

	@BeforeClass
	public static void launch() throws Exception {
		start(-6);
	}

	@Test
	public void a_j11_hidingTheCanvasPausesAndAnyKeyResumesWithTheTitleMusic() throws Exception {
		menuAt(1000, 100);
		// What MicroEmulator does when its window is iconified and restored: pauseApp, then
		// startApp, which shows the canvas again (MicroEmulator then also sends it hideNotify).
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		access.startApp();
		Thread.sleep(1000);
		final int paused = GameUtils.frameCount;
		Thread.sleep(500);
		assertEquals(paused, GameUtils.frameCount);
		assertTrue(canvas.paused);
		Image shot = Image.createImage(240, 320);
		canvas.paint(shot.getGraphics());
		int[] line = new int[240 * 40];
		shot.getRGB(line, 0, 240, 0, 150, 240, 40);
		boolean text = false; // paint fills the screen black first; a CJK font anti-aliases the text
		for (int i = 0; i < line.length; i++) {
			text |= (line[i] & 0xFFFFFF) != 0;
		}
		assertTrue("游戏暂停 drawn", text);

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(log, true));
		try {
			key(-5); // only resumes: the title stays
			Thread.sleep(500);
		} finally {
			System.setErr(err);
		}
		assertFalse(canvas.paused);
		assertEquals(1000, canvas.menuScreen.state[0]);
		final int frame = GameUtils.frameCount;
		waitFor(new Check() {
			public boolean ok() {
				return GameUtils.frameCount > frame + 2;
			}
		}, 10000);
		// The title track is started again; without a MIDI device the player reports why it failed.
		assertTrue(field(SoundManager.class, canvas.sound, "player") != null
				|| log.toString().contains("GameCanvas.resumeGame"));
	}

	@Test
	public void b_j06_helpTopicsPageBothWaysAndGoBackToTheMenu() throws Exception {
		openMenu();
		for (int topic = 0; topic < 3; topic++) {
			pick(1, topic);
			key(-5);
			menuAt(4000 + topic * 100, 0);
			waitFor(new Check() {
				public boolean ok() {
					return canvas.menuScreen.listState[0] == 1100;
				}
			}, 10000);
			assertSame(CardGameStrings.battleRulesText[topic], field(GameScreens.class, canvas.menuScreen, "pageItems"));
			int pages = (CardGameStrings.battleRulesText[topic].length + 4) / 5;
			key(-4);
			assertEquals(1 % pages, canvas.menuScreen.listState[2]);
			key(-3);
			key(-3); // before the first page comes the last
			assertEquals(pages - 1, canvas.menuScreen.listState[2]);
			if (topic == 2) { // 14 lines: the last page holds the deck-edit keys
				List<String> drawn = helpPageDrawn();
				assertTrue(drawn.contains("查看卡片  : 0"));
				assertTrue(drawn.contains("<< 3/3 >>"));
			}
			key(-7);
			menuAt(2000, 100);
			assertEquals(1, canvas.menuScreen.state[2]);
			assertEquals(topic, canvas.menuScreen.state[3]);
		}
	}

	/** The strings that the help screen's own draw writes for the page shown. */
	private static List<String> helpPageDrawn() {
		TextRecorder recorder = new TextRecorder();
		canvas.menuScreen.updateList(recorder, null);
		return recorder.drawn;
	}

	@Test
	public void c_j08_optionsSwitchMusicVibrationSpeedAndKeepThemInTheStore() throws Exception {
		menuAt(2000, 100);
		pick(3, 0);
		int[] start = GameUtils.options.clone();
		key(-5);
		assertEquals(1 - start[0], GameUtils.options[0]);
		assertEquals(GameUtils.options[0] == 1, field(SoundManager.class, null, "musicEnabled"));
		pick(3, 1);
		key(-5);
		assertEquals(1 - start[1], GameUtils.options[1]);
		assertEquals(GameUtils.options[1] == 1, field(SoundManager.class, null, "vibrateEnabled"));
		pick(3, 2);
		key(-5);
		key(-5);
		assertEquals((start[2] + 2) % 3, GameUtils.options[2]);
		assertEquals(3, canvas.menuScreen.state[2]); // options act in place

		byte[] stored = GameUtils.readRecordStore("option");
		assertEquals(12, stored.length);
		int[] shown = GameUtils.options;
		GameUtils.loadOptions(); // as the next start does
		assertNotSame(shown, GameUtils.options);
		assertArrayEquals(shown, GameUtils.options);
	}

	@Test
	public void d_j09_aboutShowsTheCopyrightAndBackReturns() throws Exception {
		menuAt(2000, 100);
		pick(4, 0);
		key(-5);
		menuAt(7000, 100);
		key(-7);
		menuAt(2000, 100);
		assertEquals(4, canvas.menuScreen.state[2]);
	}
}
