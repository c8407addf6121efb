import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** J21 card shop from a new game; its refusals (and J18's) on a save image loaded through Continue. */
public class ShopTest extends MapDriver {

	@Test
	public void buysWithMoneyAndRoomRefusesAFullBoxOrTooLittleMoney() throws Exception {
		launchNewGame();
		waitMap();
		final SetupScreen map = canvas.setupScreen;
		key(-4);
		key(-5);
		waitShop(0);
		// The cheapest of the four offers (a new game has 1000).
		final Shop shop = map.picker;
		int pick = 0;
		for (int i = 1; i < 4; i++) {
			if (Shop.pricing(shop, shop.items[i]) < Shop.pricing(shop, shop.items[pick])) {
				pick = i;
			}
		}
		int[] offer = shop.items[pick];
		int price = Shop.pricing(shop, offer);
		// A tap at the right end of each of the five offers as drawn (cardWidth + 1 apart) selects it.
		final int[] row = GameUtils.popupRects[0];
		waitFor(new Check() {
			public boolean ok() {
				return row[2] > 0; // set as the row is drawn
			}
		}, 5000);
		int width = map.model.cardWidth;
		for (int i = 4; i >= 0; i--) {
			tap(row[0] + (width + 1) * i + width - 1, row[1] + row[3] / 2);
			assertEquals(i, shop.cursor[0]);
		}
		for (int i = 0; i < pick; i++) {
			key(-4);
		}
		assertEquals(pick, shop.cursor[0]);
		tap(row[0] + (width + 1) * pick + width - 1, row[1] + row[3] / 2); // a second tap
		waitShop(200); // money and price, buy or cancel
		key(-5);
		waitShop(0);
		assertEquals(1000 - price, GameUtils.stageScores[1]);
		int[][] box = grid()[1][offer[0]];
		assertEquals(offer[1], box[0][0]);
		assertEquals(offer[2], box[1][0]);
		assertEquals(-1, shop.items[pick][1]);

		// A save image: 500 money, the magic box full, a magic offer (price <= 380) and a creature
		// offer dearer than 500.
		byte[] save = new byte[450];
		Arrays.fill(save, 10, 340, (byte) -1);
		save[3] = 1;
		save[4] = (byte) 0xF4;
		for (int i = 0; i < 8; i++) {
			save[60 + i] = (byte) i; // a magic deck of eight, level 0
			save[72 + i] = 0;
		}
		Arrays.fill(save, 220, 340, (byte) 0); // 60 magic cards id 0, level 0
		byte[] offers = { 1, 2, 1, 0, 0, 89, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1 };
		System.arraycopy(offers, 0, save, 400, 16);
		GameUtils.writeRecordStore("save0", save);

		key(-7);
		waitAt(1000, 100);
		mapToMainMenu();
		continueSlot(0);
		assertEquals(500, GameUtils.stageScores[1]);
		key(-4);
		key(-5);
		waitShop(0);
		assertTrue(Shop.pricing(map.picker, map.picker.items[0]) <= 500);
		assertTrue(Shop.pricing(map.picker, map.picker.items[1]) > 500);
		key(-5);
		waitShop(210); // "保管盒已满": enough money, no room
		key(-5);
		waitShop(0);
		key(-4);
		key(-5);
		waitShop(210); // "不可购买": room, too little money
		key(-5);
		waitShop(0);
		assertEquals(500, GameUtils.stageScores[1]);
		assertEquals(0, filled(grid()[1][0][0], 60));

		// Deck edit, magic set: no free box slot, so the card stays and the notice shows.
		key(-7);
		waitAt(1000, 100);
		mapToHome();
		key(-5);
		waitAt(5100, 100);
		key(35);
		final int[][] deck = grid()[0][1];
		int card = deck[0][0];
		assertTrue(pixel(40, 150) != 0xDBDBAB);
		key(-5);
		waitFor(new Check() {
			public boolean ok() {
				return pixel(40, 150) == 0xDBDBAB; // the notice's panel
			}
		}, 5000);
		assertEquals(card, deck[0][0]);
		assertEquals(60, filled(grid()[1][1][0], 60));
	}

	private static void waitShop(final int step) throws Exception {
		waitFor(new Check() {
			public boolean ok() {
				return at(6000, 100) && canvas.setupScreen.state[2] == step;
			}
		}, 10000);
	}
}
