/**
 * Data holder for a match. units, scores and tables are not set by this constructor and stay null
 * until assigned.
 */
final class GameState {
    public int[][] units;
    public int[][] positions = new int[5][2];
    public int count = 0;
    public int selected = -1;
    public int turn = 0;
    public int phase = 0;
	public int[] scores;
    public int[][] cards = GameUtils.createGrid(8, 4);
    public int[] cursor = new int[2];
    public int[] lastMove = new int[2];
	public int[][][] tables;
    
    GameState(BattleMenu battleMenu) {
		
	}
    
    /**
     * Counts occupied rows (column 0 not -1) among the first five units. Side 0 counts all of
     * them. Sides 1 to 3 need owner + 1 to equal side and column 2 to be -1. Side 10 needs column
     * 2 to be -1 on any side. Side 11 also needs column 3 to be negative. Any other side gives 0.
     */
    static int countUnits(GameState g, int side) {
        int side2 = side;
        GameState g2 = g;
        int count = 0;
        
        for(int i = 0; i < 5; ++i) {
           int owner;
           int tag;
           switch(side2) {
           case 0:
              if(g2.units[i][0] != -1) {
                 ++count;
              }
              break;
           case 1:
           case 2:
           case 3:
        	  // Column 1 holds a zero-based owner, so owner 0 matches side 1.
        	  owner = 1 + g2.units[i][1];
              tag = g2.units[i][2];
              if(owner == side2 && tag == -1 && g2.units[i][0] != -1) {
                 ++count;
              }
              break;
           case 10:
              if(g2.units[i][0] != -1 && g2.units[i][2] == -1) {
                 ++count;
              }
              break;
           case 11:
              if(g2.units[i][0] != -1 && g2.units[i][2] == -1 && g2.units[i][3] < 0) {
                 ++count;
              }
              break;
           default:
              break;
           }
        }
        
        return count;
     }
	 
	 /**
	  * Scans exactly eight card rows, matching on column 0.
	  */
	 static int countCardsOfType(GameState g, int kind) {
        int kind2 = kind;
        GameState g2 = g;
        int count = 0;
        
        for(int i = 0; i < 8; ++i) {
           if(g2.cards[i][0] == kind2) {
              ++count;
           }
        }
        
        return count;
	 }
	 
	 /**
	  * Returns the live row, so writes to it change the state.
	  */
	 static int[] cardRow(GameState g, int idx) {
        int idx2 = idx;
        GameState g2 = g;
        return g.cards[idx2];
	 }
	 
	 /**
	  * Returns a fresh copy of columns 1 and 2.
	  */
	 static int[] cardPosition(GameState g, int idx) {
        int idx2 = idx;
        GameState g2 = g;
        return new int[]{g2.cards[idx2][1], g2.cards[idx2][2]};
	 }
	 
	 /**
	  * Negative entries are empty options and are not counted.
	  */
	 static int countOptions(GameState g, int slot) {
        int slot2 = slot;
        GameState g2 = g;
        int count = 0;
        
        for(int i = 0; i < g2.tables[slot2][0].length; ++i) {
           if(g2.tables[slot2][0][i] >= 0) {
              ++count;
           }
        }
        
        return count;
	 }
	 
	 /**
	  * Returns a copy of columns 8 to 10.
	  */
	 static int[] unitStats(GameState g, int idx) {
        int idx2 = idx;
        GameState g2 = g;
        int[] result;
        return result = new int[]{g2.units[idx2][8], g2.units[idx2][9], g2.units[idx2][10]};
	 }
	 
	 /**
	  * With accumulate set, stats are added as deltas; otherwise they replace the old values.
	  * Columns 8 and 9 clamp at 0 (3 plus -5 gives 0), but column 10 can go negative.
	  */
	 static void setUnitStats(GameState g, boolean accumulate, int idx, int[] stats) {
        int[] stats2 = stats;
        int idx2 = idx;
        boolean accumulate2 = accumulate;
        GameState g2 = g;
        int[] unit = g2.units[idx2];
        if(accumulate2) {
           unit[8] = Math.max(unit[8] + stats2[0], 0);
           unit[9] = Math.max(unit[9] + stats2[1], 0);
           unit[10] += stats2[2];
        } else {
           unit[8] = Math.max(stats2[0], 0);
           unit[9] = Math.max(stats2[1], 0);
           unit[10] = stats2[2];
        }

     }

 }
