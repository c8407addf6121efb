/**
 * Stocks a shop with up to four random items when built, and prices items. Each item row holds
 * variant, type, rarity and a trailing 0, and pricing reads the first three.
 */
public final class Shop {
	
	private int[] prices; // used for pricing
	public int[][] items;
	public int[] cursor;
	private final SetupScreen setupScreen;

	public Shop(SetupScreen screen, int[][] equippedCards) {
		this.setupScreen = screen;
		int columns = screen.model.getColumns();
		this.cursor = new int[2];
		this.items = GameUtils.createGrid(columns, 4);
		int slot;
		for (slot = 0; slot < Math.min(4, columns); ++slot) {
			int variant = GameUtils.randomInt(GameUtils.random, 100) % 2;
			int type = variant == 0 ?
				GameUtils.randomInt(GameUtils.random, 80) : GameUtils.randomInt(GameUtils.random, 60);
			int rarity = GameUtils.randomInt(GameUtils.random, 2);
			boolean unobtainable = false;
			
			// An item is rejected, and its slot retried, when hasDuplicate reports it or when it
			// is variant 1 with one of the listed types.
			if((unobtainable = screen.hasDuplicate(variant, type, rarity)) || variant == 1) 
				if(type == 10 || type == 11 || type == 27 || type == 49 || type == 50 || type == 59) 
					unobtainable = true;
				
			if(unobtainable) { --slot; continue; }
				
			this.items[slot] = new int[] { variant, type, rarity, 0 };
		}
		this.prices = screen.game.resourceLoader.readInts("/data/cn1/m_price.txt");

	}

	/**
	 * Empty items (type -1) cost 0; variant 0 costs 15 times its three stats' sum (3 + 4 + 5 gives
	 * 180); others cost the listed price times rarity plus one.
	 */
	static int pricing(Shop shop, int[] item) {
		if(item[1] == -1) return 0;
		if(item[0] == 0) {
			int[] stats = shop.setupScreen.model.getUnitStats(item[1], item[2]);
			return (stats[0] + stats[1] + stats[2]) * 15;
		}
		return shop.prices[item[1]] + shop.prices[item[1]] * item[2];
	}

}
