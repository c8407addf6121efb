import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1 on a display larger than the game's 240x320 buffers. */
public class LargeDisplayTest extends MenuSteps {

	@BeforeClass
	public static void launch() throws Exception {
		start(-7, 300, 400);
	}

	@Test
	public void aFlushLeavesTheBackBufferWhereItIs() throws Exception {
		menuAt(1000, 100);
		assertEquals(300, canvas.getWidth());
		canvas.paused = true; // holds the timer, so only this thread draws
		Thread.sleep(500);
		Graphics g = canvas.backBufferGraphics;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 20, 20);
		canvas.flushBackBuffer();
		assertEquals(0xFFFFFF, pixel(10, 10));
		assertEquals(0, pixel(40, 50)); // the square 30 px right and 40 px down would be the buffer drawn onto itself at the display's centre
		canvas.paused = false;
	}

	private static int pixel(int x, int y) {
		int[] px = new int[1];
		canvas.backBuffer.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xFFFFFF;
	}
}
