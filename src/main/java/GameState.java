/**
 * Holds one match's mutable board data as public arrays, with static helpers that take the state
 * as a parameter to count, read and update it. In a unit row, column 0 at -1 marks an empty slot,
 * columns 1 and 2 hold an owner and a tag, and columns 8 to 10 hold three stats. The constructor
 * sets nothing, so units, scores and tables stay null until assigned from outside, and the helpers
 * that read them need that done first.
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
     * Scans rows 0 to 4 only: side 0 counts occupied slots, 1 to 3 count occupied untagged slots
     * whose owner plus one equals side, 10 counts occupied untagged slots of any owner, 11 also
     * needs column 3 negative, and any other side gives 0.
     */
    static int countUnits(GameState g, int side) {
        int count = 0;
        
        for(int i = 0; i < 5; ++i) {
           int owner;
           int tag;
           switch(side) {
           case 0:
              if(g.units[i][0] != -1) {
                 ++count;
              }
              break;
           case 1:
           case 2:
           case 3:
        	  owner = 1 + g.units[i][1];
              tag = g.units[i][2];
              if(owner == side && tag == -1 && g.units[i][0] != -1) {
                 ++count;
              }
              break;
           case 10:
              if(g.units[i][0] != -1 && g.units[i][2] == -1) {
                 ++count;
              }
              break;
           case 11:
              if(g.units[i][0] != -1 && g.units[i][2] == -1 && g.units[i][3] < 0) {
                 ++count;
              }
              break;
           default:
              break;
           }
        }
        
        return count;
     }
	 
	 static int countCardsOfType(GameState g, int kind) {
        int count = 0;
        
        for(int i = 0; i < 8; ++i) {
           if(g.cards[i][0] == kind) {
              ++count;
           }
        }
        
        return count;
	 }
	 
	 static int[] cardRow(GameState g, int idx) {
        // Returns the row itself rather than a copy, so writes through it change the state.
        return g.cards[idx];
	 }
	 
	 static int[] cardPosition(GameState g, int idx) {
        return new int[]{g.cards[idx][1], g.cards[idx][2]};
	 }
	 
	 static int countOptions(GameState g, int slot) {
        int count = 0;
        
        for(int i = 0; i < g.tables[slot][0].length; ++i) {
           if(g.tables[slot][0][i] >= 0) {
              ++count;
           }
        }
        
        return count;
	 }
	 
	 static int[] unitStats(GameState g, int idx) {
        return new int[]{g.units[idx][8], g.units[idx][9], g.units[idx][10]};
	 }
	 
	 /**
	  * With accumulate the stats are deltas: the first two are floored at 0 (5 plus -7 gives 0)
	  * while the third may go negative; otherwise they are stored with the same floors.
	  */
	 static void setUnitStats(GameState g, boolean accumulate, int idx, int[] stats) {
        int[] unit = g.units[idx];
        if(accumulate) {
           unit[8] = Math.max(unit[8] + stats[0], 0);
           unit[9] = Math.max(unit[9] + stats[1], 0);
           unit[10] += stats[2];
        } else {
           unit[8] = Math.max(stats[0], 0);
           unit[9] = Math.max(stats[1], 0);
           unit[10] = stats[2];
        }

     }

 }
