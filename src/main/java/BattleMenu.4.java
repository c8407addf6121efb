import java.util.Date;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu 
{
	private GameCanvas canvas;
	public CardTable cards;
	private GameState[] players;
	public int[] state = {0, 0, 0, 0, 0, 0};
	private static int sharedCounter = 0;
	private int current;
	private int[] order;
	private int[] slotValues = new int[5];
	private int elapsed;
	private byte[] data;
	private boolean busy = false;
	private Date startTime;
	private boolean[] slotFlags = new boolean[5];
	private boolean[][] sideSlotFlags = new boolean[2][5];

	/**
	 * Looks only at player 0's unit at its targetSlot and ignores the argument. Returns true when
	 * that unit's column 4 holds a card whose growth field 19 is 6.
	 */
	private boolean isTargetLocked(int param1)
	{
		int card;
		if((card = players[0].units[players[0].targetSlot][4]) != -1)
		{
			if(cards.readGrowth(card, 19) == 6)
				return true;
		}
		return false;
	}	
	
	/**
	 * Advances the side's automatic turn by one phase per call, keyed on state[1]. The phases are
	 * 100 (units from table 0), 200 (cards from table 1), 300 (auto move), 400 (reordering) and
	 * 1000 (begin turn). Each phase sets the next state and repaints before returning.
	 */
	private void drawColumn(Graphics graphics, int side)
	{
		switch(state[1])
		{		
		case 0: 
			setState(-1, 100, 0, 0, 0, 0);
			return;
			
		case 100: 
		{
			boolean acted;
			if(players[side].turn != 2)
			{
				int slot = -1;
				int secondSlot = -1;
				int[] typeCounts = new int[3];
				int[] freeCounts = new int[3];
				int emptySlots = 0;
				int[] options = players[side].tables[0][1];
				for(int i = 0; i < options.length; i++)
				{
					if(options[i] >= 0)
						typeCounts[options[i]]++;
				}
				for(int i = 0; i < 5; i++)
				{
					int kind = players[side].units[i][1];
					int link = players[side].units[i][2];
					if(kind >= 0 && link == -1)
						freeCounts[kind]++;
				}
				for(int i = 0; i < 5; i++)
				{
					if(players[1].units[i][0] == -1)
						emptySlots++;
				}
				boolean canPlace = typeCounts[0] > 0 && emptySlots > 0;
				boolean canAttach = typeCounts[1] > 0 && freeCounts[0] > 0;
				// Option type 2 needs either two free type-0 units or one free type-1 unit,
				// matching the two searches in case 2 below.
				boolean canCombine = typeCounts[2] > 0 && freeCounts[0] > 1;
				if(typeCounts[2] > 0 && freeCounts[1] > 0)
					canCombine = true;
				boolean[] usable = { canPlace, canAttach, canCombine };
				
				int usableCount = 0;
				for(int i = 0; i < options.length; i++)
				{
					if(options[i] >= 0 && usable[options[i]])
						usableCount++;
				}
				int[] picks;
				if(usableCount == 0)
					picks = null;
				else
				{
					picks = new int[usableCount];
					int n = 0;
					for(int i = 0; i < options.length; i++)
					{
						if(options[i] != -1 && usable[options[i]])
						{
							picks[n] = i;
							n++;
						}
					}
					shuffle(picks);
				}
				
				if(picks != null)
				{
					int kind;
					// When the first pick is not type 0, the picks are reshuffled once, which
					// favours placing. The second draw may still be any type.
					if((kind = players[side].tables[0][1][picks[0]]) > 0)
					{
						shuffle(picks);
						kind = players[side].tables[0][1][picks[0]];
					}
					int[][] units = players[side].units;
					switch(kind)
					{
					case 0: 
						for(int i = 0; i < 5; i++)
						{
							if(units[i][1] == -1)
							{
								slot = i; 
								break;
							}
						}
						break;
						
					case 1: 
						for(int i = 0; i < 5; i++)
						{
							if(units[i][1] == 0 && units[i][2] == -1) 
							{
								slot = i;
								break;
							}
						}
						break;
						
					case 2: 
						for(int i = 0; i < 5; i++)
						{
							if(units[i][1] == 1 && units[i][2] == -1)
							{
								slot = i; 
								break;
							}
						}
						// No free unit of type 1: two free units of type 0 are needed instead
						if(slot == -1)
						{
							for(int i = 0; i < 5; i++)
							{
								if(units[i][1] == 0 && units[i][2] == -1)
								{
									slot = i; 
									break;
								}
							}
							for(int i = 0; i < 5; i++)
							{
								if(i != slot && units[i][1] == 0 && units[i][2] == -1)
								{
									secondSlot = i; 
									break;
								}
							}
							// The pair counts only when both slots were found. Otherwise both are
							// reset so placeUnit never gets half a pair.
							if(slot != -1 && secondSlot != -1)
								break;
							slot = -1;
							secondSlot = -1;
						}
						break;
						
					default:
						break;
					}
					
					if(slot >= 0)
					{
						placeUnit(graphics, side, picks[0], slot, secondSlot);
						acted = true;
					}
					else
						acted = false;
				}
				else 
				{
					acted = false;
				}
			}
			else
			{
				acted = false;
			}
			
			// After a successful action this method leaves state at 100, so the next call tries
			// another placement. Only a failed attempt moves on to 200.
			if(!acted)
				setState(-1, 200, 0, 0, 0, 0);
			repaint(graphics, true);
			return;
		}
											
		case 200: 
		{
			// At most two cards are played and the loop makes at most six passes. A pass without a
			// target uses up an attempt but not a play. The loop stops at once when no option is
			// left.
			int attempts = 6;
			int remaining = 2;
			boolean ended;
			while(true)
			{
				int optionCount;
				int[] picks;
				if((optionCount = GameState.countOptions(players[side], 1)) == 0) 
					picks = null;
				else 
				{
					picks = GameUtils.allocInts(optionCount);
					int[][] table = players[side].tables[1];
					int n = 0;
					for(int i = 0; i < table[0].length; i++)
					{
						if(table[0][i] >= 0)
						{
							picks[n] = i;
							n++;
						}
					}
					shuffle(picks);
				}
				if(picks != null)
				{
					int card = players[side].tables[1][0][picks[0]];
					int effect = cards.readGrowth(card, 19);
					int needsSlot = cards.readGrowth(card, 22);
					int[] target;
					if(needsSlot != 0)
					{
						int[] slots = {0, 1, 2, 3, 4};
						shuffle(slots);
						int chosen = -1;
						boolean[] movable = computeMovable(side, card);
						for(int i = 0; i < 5; i++)
						{
							if(movable[slots[i]])
							{
								chosen = slots[i];
								break;
							}
						}
						// Picks a random movable own slot. Effects 5 and 6 need column 4 of that
						// unit empty, and other effects need column 6 empty. {-1, -1} means the
						// card is not played this pass.
						target = chosen != -1 && (effect != 5 && effect != 6 ? players[side].units[chosen][6]
								: players[side].units[chosen][4]) == -1 ? new int[]{chosen, side} : new int[]{-1, -1};
					}
					else
					{
						int opponent = side == 0 ? 1 : 0;
						target = new int[]{-1, side};
						int range = cards.readGrowth(card, 20);
						int power = Math.abs(cards.readGrowth(card, 13));
						int[] ownSlots = collectTopCards(side);
						int[] enemySlots = collectTargets(opponent);
						int totalStrength = 0;
						int frontCount = 0;
						int backCount = 0;
						for(int i = 0; i < 5; i++)
						{
							if(players[opponent].units[i][0] != -1)
							{
								if(i < 3)
									frontCount++;
								else
									backCount++;
							}
						}
						if(effect == 0)
						{
							boolean playable;
							if(!(playable = isPlayable(card)))
								target[1] = opponent;
							if(players[target[1]].hand[0] == -1)
							{
								if(GameUtils.dataBuffer[0] < 5 || target[1] != opponent)
									target[0] = 0;
							}
							else if(isPlayable(players[target[1]].hand[0]) != playable)
								target[1] = 0;
						}
						else
						{
							target[1] = opponent;
							int[][] units = players[opponent].units;
							for(int i = 0; i < ownSlots.length; i++)
								totalStrength += units[ownSlots[i]][8];
							switch(effect)
							{
							case 2:
							{
								int[] matches = new int[5];
								for(int i = 0; i < 5; i++)
								{
									int type = units[i][0] != -1 ? cards.indexOfType(units[i][0], cards.typeTable) : -1;
									int hit;
									if(type != -1)
									{
										if(cards.readGrowth(card, type + 6) == 1)
											hit = 1;
										else
											hit = 0;
									}
									else
										hit = 0;
									matches[i] = hit;
								}
								// Range 0 takes the last matching slot, since later matches
								// overwrite earlier ones. Range 1 works by row: slots 0-2 are the
								// front row and 3-4 the back. Any other range hits the whole board
								// and needs more than two matches.
								if(range == 0)
								{
									for(int i = 0; i < 5; i++)
									{
										if(matches[i] != 0)
											target[0] = i;
									}
									break;
								}
								if(range == 1)
								{
									if(matches[0] + matches[1] + matches[2] > 1)
									{
										target[0] = 0;
										break;
									}
									if(matches[3] + matches[4] > 0)
										target[0] = 3;
									break;
								}
								if(matches[0] + matches[1] + matches[2] + matches[3] + matches[4] > 2)
									target[0] = 0;
								break;
							}
							
							case 3:
								for(int i = 0; i < 5; i++)
								{
									int health;
									// First choice is a unit with health between 1 and power-1.
									// Failing that, it looks for an enemy whose health after the
									// hit falls below one own unit's column 8, and then below
									// their sum. Within each pass the last match wins.
									if((health = units[i][10]) > 0 && health < power)
										target[0] = i;
								}
								if(target[0] < 0)
								{
									for(int i = 0; i < enemySlots.length; i++)
									{
										int enemy = enemySlots[i];
										int health = units[enemy][10];
										for(int j = 0; j < ownSlots.length; j++)
										{
											if(health - power < units[ownSlots[j]][8])
												target[0] = enemy;
										}
									}
									if(target[0] < 0)
									{
										for(int i = 0; i < enemySlots.length; i++)
										{
											int enemy = enemySlots[i];
											if(units[enemy][10] - power < totalStrength)
												target[0] = enemy;
										}
									}
								}
								break;
								
							case 4:
								if(range == 0)
								{
									int best = 0;
									for(int i = 0; i < 3; i++)
									{
										if(units[i][8] > best && units[i][3] == -1)
										{
											best = units[i][8];
											target[0] = i;
										}
									}
									break;
								}
								if(range == 1)
								{
									target[0] = frontCount > backCount ? 0 : 3;
									break;
								}
								target[0] = 0;
								break;
								
							case 7:
							{
								int[] attached = new int[5];
								for(int i = 0; i < 5; i++)
								{
									if(units[i][4] != -1)
										attached[i]++;
									if(units[i][6] != -1)
										attached[i]++;
								}
								if(range == 0)
								{
									for(int i = 0; i < 5; i++)
									{
										if(attached[i] > 0)
											target[0] = i;
									}
									break;
								}
								if(range == 1)
								{
									if(attached[0] != 0 || attached[1] != 0 || attached[2] != 0)
										target[0] = 0;
									if(attached[3] == 0 && attached[4] == 0)
										break;
									target[0] = 3;
									break;
								}
								int total = 0;
								for(int i = 0; i < 5; i++)
								{
									if(attached[i] > 0)
										total += attached[i];
								}
								if(total > 2)
									target[0] = 0;
								break;
							}
							
							case 8:
								if(range == 0)
								{
									for(int i = 0; i < 5; i++)
									{
										if(units[i][1] > 0)
											target[0] = i;
									}
									break;
								}
								if(range == 2)
								{
									for(int i = 0; i < 5; i++)
									{
										if(units[i][1] > 0)
											target[0] = 0;
									}
								}
								break;
								
							default:
							{
								int best = -1;
								for(int i = 0; i < 5; i++)
								{
									int health;
									if((health = units[i][10]) > 0 && health < power)
										best = i;
								}
								if(best == -1)
								{
									for(int i = 0; i < enemySlots.length; i++)
									{
										int enemy = enemySlots[i];
										int health = units[enemy][10];
										for(int j = 0; j < ownSlots.length; j++)
										{
											if(health - power < units[ownSlots[j]][8])
												best = enemy;
										}
									}
								}
								if(best == -1)
								{
									for(int i = 0; i < enemySlots.length; i++)
									{
										int enemy = enemySlots[i];
										if(units[enemy][10] - power < totalStrength)
											best = enemy;
									}
								}
								if(target[0] == -1)
								{
									if(range == 0)
									{
										if(best != -1)
											target[0] = best;
										break;
									}
									if(range == 1)
									{
										if(best != -1 && best < 3)
										{
											target[0] = 0;
											break;
										}
										if(best != -1 & best >= 3)
											target[0] = 3;
										break;
									}
									if(best != -1)
										target[0] = 0;
								}
								break;
							}
							}
						}
					}
					
					if(target[0] != -1)
					{
						remaining--;
						setSlotPlan(side, 1, players[side].cursor[0], picks[0]);
						int[] source = resolveSlot(side, players[side].cursor[0]);
						players[target[1]].targetSlot = target[0];
						int sourceSlot = source[0];
						int sourceIndex = source[1];
						// 1 = roll succeeded, 0 = failed, -1 = no source
						int hit = sourceSlot >= 0 ? (GameUtils.randomInt(GameUtils.random, 100) < cards.getMonsterStats(sourceSlot, sourceIndex)[0] ? 1 : 0) : -1;
						performAction(graphics, side, target[1], target[0], source[0], source[1], hit);
					}
					// End of battle is checked after every pass, even one that played nothing, so
					// a finished battle goes straight to state 5000.
					if(checkBattleEnd() >= 0)
					{
						ended = true;
						break;
					}
					if(--attempts > 0 && remaining > 0)
						continue;
				}
				ended = false;
				break;
			}
			
			if(ended)
				setState(5000, 0, 0, 0, 0, 0);
			else
				setState(-1, 300, 0, 0, 0, 0);
			repaint(graphics, true);
			return;					
		}
				
		case 300: 
			if(tryAutoMove(graphics, side))
				setState(5000, 0, 0, 0, 0, 0);
			else
				setState(-1, 400, 0, 0, 0, 0);
			repaint(graphics, true);
			return;

		case 400: 	
		{
			int[] preferred = null;
			int unitCount;
			switch(unitCount = GameState.countUnits(players[side], 0))
			{
			case 2: 
				// The strongest unit goes to slot 3 first. With two units, for example, the
				// stronger ends in slot 3 and the weaker in slot 1.
				preferred = new int[] { 3, 1 }; 
				break;
			case 3: 
				preferred = new int[] { 3, 0, 1 }; 
				break;
			case 4: 
				preferred = new int[] { 3, 4, 0, 1 }; 
				break;
			case 5: 
				preferred = new int[] { 3, 4, 2, 0, 1 }; 
				break;
			default:
				break;
			}
			
			// preferred stays null for fewer than two units, so this guard must match the switch
			// cases.
			if(unitCount >= 2)
			{
				// Rank positions are rebuilt on every iteration because swapUnits changes the
				// units. The sort swaps only on a strict less-than, so equal values keep slot
				// order.
				for(int i = 0; i < preferred.length; i++)
				{
					// Slots ordered by descending value of column 10
					int[] values = new int[5];
					int[] ranking = new int[5];
					for(int j = 0; j < 5; j++)
					{
						values[j] = players[side].units[j][10];
						ranking[j] = j;
					}
					for(int pass = 1; pass < 5; pass++)
					{
						for(int j = 0; j < 4; j++)
						{
							if(values[j] < values[j + 1])
							{
								swap(values, j, j + 1);
								swap(ranking, j, j + 1);
							}
						}
					}
					// Ranking is descending, so once an empty slot is reached every later rank is
					// empty too.
					if(players[side].units[ranking[i]][0] == -1)
						break;
					if(preferred[i] != ranking[i])
					{
						int[] wanted = GameState.unitStats(players[side], preferred[i]);
						int[] actual = GameState.unitStats(players[side], ranking[i]);
						// A move happens only when the stats differ in field 2, or the wanted
						// slot's field 1 is larger.
						if(wanted[2] != actual[2] || wanted[1] > actual[1])
						{
							swapUnits(graphics, side, preferred[i], ranking[i]);
							GameCanvas.sleepMillis(50);
						}
					}
				}
			}
			setState(-1, 1000, 0, 0, 0, 0); 
			repaint(graphics, true);
			return;
		}

		case 1000:
			beginTurn(graphics, side);
			break;
			
		default:
			break;
		}
	}
	
	private void repaint(Graphics graphics, boolean flush)
	{
		drawSide(graphics, 0);
		drawSide(graphics, 1);
		
		// Without flush the drawing stays in the back buffer.
		if(flush)
			canvas.flushBackBuffer();	
	}	
	
	/**
	 * Records into counters[slot] the table, its row 0 and row 1 values for the option, and the
	 * option index, in that order.
	 */
	private void setSlotPlan(int player, int table, int slot, int option)
	{
		players[player].counters[slot][0] = table;
		players[player].counters[slot][1] = players[player].tables[table][0][option];
		players[player].counters[slot][2] = players[player].tables[table][1][option];
		players[player].counters[slot][3] = option;
	}
}
