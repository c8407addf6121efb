import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** J7: the game channel in column 2 asks the platform to open its link, then the MIDlet quits. */
public class ChannelTest extends MenuSteps {
	static String request;

	@BeforeClass
	public static void launch() throws Exception {
		start(-6);
	}

	@Test
	public void confirmRequestsTheChannelLinkAndQuits() throws Exception {
		// MicroEmulator's headless platformRequest reports the URL as an info message.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable cause) {
				if (text.indexOf("http") >= 0) {
					request = text;
				}
			}
		});
		openMenu();
		pick(2, 0);
		key(-5);
		waitFor(new Check() {
			public boolean ok() throws Exception {
				return request != null && destroyed();
			}
		}, 10000);
		assertEquals("http://portal.example/go/channel", request.substring(request.indexOf("http")));
	}
}
