import javax.microedition.lcdui.Graphics;

public final class BattleMenu
{
  private GameCanvas game;
  public BattleContext context;
  private GameState[] playerSlots;
  public int[] state = { 0, 0, 0, 0, 0, 0 };
  private int controlMode;
  private int detailPage;
  private int commandIndex;
  private int[] orderTable;
  private int[] selectState = new int[5];
  private byte[] cardCounts;
  private boolean tutorialMode = false;
  private boolean[] tutorialFlags;
  private String[] names;
  private int[][] teams = new int[2][5];
  private boolean[] resetFlags = new boolean[5];

  public final void handleKey(int key)
  {
    // Dispatch is on state[0] first, then on state[1]; inside 3000 the values below 2000 and those
    // from 2000 to 3999 are handled as separate groups.
    switch (this.state[0])
    {
    case 0:
      if (context.mode == 0) {
        GameUtils.handleMenuKey(key);
      }
      break;
    case 150:
      if (this.state[1] == 200 && key == 8) {
        System.out.println("11 11 11 11");
      }
      // Any key leads on; key 8 only adds the printed line.
      setState(5000, 10000, 0, 0, 0, 0);
      break;
    case 500:
      if (this.state[1] == 100) {
        if (key == 52 || key == 142) {
          GameUtils.soundSetting = 0;
        } else if (key == 54 || key == 145) {
          GameUtils.soundSetting = 1;
        } else if (key == 53 || key == 131) {
          setSoundEnabled(GameUtils.soundSetting == 0);
          setState(900, 0, 0, 0, 0, 0);
        }
      }
      break;
    case 3000:
      {
        if (this.state[1] == 10000) {
          GameUtils.handlePauseKey(key);
          break;
        }
        // 数字键映射为方向/确认动作码
        int action;
        // Only the shown digit codes are remapped; every other key passes through unchanged, so
        // inner cases that test 50, 52 or 56 never match for these digits here.
        switch (key)
        {
        case 50:
          action = 141;
          break;
        case 52:
          action = 142;
          break;
        case 53:
          action = 131;
          break;
        case 54:
          action = 145;
          break;
        case 56:
          action = 146;
          break;
        default:
          action = key;
          break;
        }
        if (this.state[1] < 2000) {
          switch (this.state[1])
          {
          case 1110:
            switch (action)
            {
            case 9:
              setState(-1, 1800, 0, 0, 0, 0);
              break;
            case 53:
            case 131:
              setState(-1, 1120, 0, 0, 0, 0);
              break;
            case 142:
            case 145:
              // Until tutorial flag 10 is set, left and right only cycle selection[0] over 4
              // entries instead of going through moveCursor.
              if (this.tutorialMode && !this.tutorialFlags[10]) {
                this.playerSlots[0].selection[0] = GameUtils.wrap(this.playerSlots[0].selection[0], action == 142 ? -1 : 1, 4);
                break;
              }
              this.context.moveCursor(action, this.playerSlots[0].options, this.playerSlots[0].selection);
              break;
            default:
              break;
            }
            break;
          case 1210:
            // The current selection is applied on every key press, before the key itself is
            // handled.
            GameState.applySelection(this.playerSlots[0], this.playerSlots[0].selection[0]);
            switch (action)
            {
            case 9:
              setState(-1, 1101, -1, -1, -1, -1);
              break;
            case 48:
              this.detailPage = GameUtils.wrap(this.detailPage, 1, 2);
              break;
            case 50:
            case 56:
            case 141:
            case 146:
              // 141 and 50 step back by one; 146 and 56 step forward.
              moveSelection(0, action != 141 && action != 50 ? 1 : -1);
              break;
            case 53:
            case 131:
              setState(-1, 1250, -1, -1, -1, -1);
              break;
            default:
              break;
            }
            break;
          case 1410:
            switch (action)
            {
            case 9:
              setState(-1, 1101, -1, -1, -1, -1);
              break;
            case 48:
              this.detailPage = GameUtils.wrap(this.detailPage, 1, 2);
              break;
            case 50:
            case 56:
            case 141:
            case 146:
              if (this.selectState[2] == 0) {
                int step = action != 141 && action != 50 ? 1 : -1;
                moveSelection(this.selectState[0], step);
              }
              break;
            case 52:
            case 54:
            case 142:
            case 145:
              if (this.selectState[2] == 1) {
                // Left-type keys set cardIndex to 4, right-type keys set it to 0.
                int index = action != 145 && action != 54 ? 4 : 0;
                this.playerSlots[this.selectState[0]].cardIndex = index;
              }
              break;
            case 53:
            case 131:
              setState(-1, 1450, -1, -1, -1, -1);
              break;
            default:
              break;
            }
            break;
          default:
            break;
          }
        } else if (this.state[1] < 4000) {
          switch (this.state[1])
          {
          case 2010:
            // Until tutorial flag 40 is set, every key is ignored in this state.
            if (this.tutorialMode && !this.tutorialFlags[40]) {
              break;
            }
            switch (action)
            {
            case 9:
              setState(-1, 10000, -1, -1, -1, -1);
              break;
            case 35:
              // '#' is blocked until tutorial flag 48 is set.
              if (this.tutorialMode && !this.tutorialFlags[48]) {
                break;
              }
              setState(-1, 3000, -1, -1, -1, -1);
              break;
            case 48:
              this.detailPage = GameUtils.wrap(this.detailPage, 1, 2);
              break;
            case 50:
            case 56:
            case 141:
            case 146:
              if (action != 141 && action != 50) {
                moveSelection(this.state[2], 1);
                break;
              }
              moveSelection(this.state[2], -1);
              break;
            case 52:
            case 142:
              if (this.state[2] == 1) {
                this.state[2] = 0;
              }
              break;
            case 53:
            case 131:
              if (this.state[2] == 0) {
                setState(-1, 2100, -1, -1, -1, -1);
                break;
              }
              setState(-1, 2400, -1, -1, -1, -1);
              break;
            case 54:
            case 145:
              if (this.state[2] == 0) {
                this.state[2] = 1;
              }
              break;
            default:
              break;
            }
            break;
          case 2101:
            {
              // Fields 2 and 3 of the current card decide whether command 0 can be chosen;
              // cardIndex must point at an existing card.
              int first = this.playerSlots[0].cards[this.playerSlots[0].cardIndex][2];
              int second = this.playerSlots[0].cards[this.playerSlots[0].cardIndex][3];
              switch (action)
              {
              case 9:
                setState(-1, 2102, -1, -1, -1, 0);
                break;
              case 52:
              case 142:
                this.commandIndex = GameUtils.wrap(this.commandIndex, -1, 3);
                // 当前卡无可用项时跳过第 0 项
                if (first == -1 && second == -1 || this.commandIndex != 0) {
                  break;
                }
                this.commandIndex = GameUtils.wrap(this.commandIndex, -1, 3);
                break;
              case 53:
              case 131:
                switch (this.commandIndex)
                {
                case 0:
                  setState(-1, 2200, -1, -1, -1, -1);
                  break;
                case 1:
                  setState(-1, 2300, -1, -1, 0, 0);
                  break;
                case 2:
                  setState(-1, 2400, -1, -1, -1, -1);
                  break;
                default:
                  break;
                }
                break;
              case 54:
              case 145:
                this.commandIndex = GameUtils.wrap(this.commandIndex, 1, 3);
                if (first == -1 && second == -1 || this.commandIndex != 0) {
                  break;
                }
                this.commandIndex = GameUtils.wrap(this.commandIndex, 1, 3);
                break;
              default:
                break;
              }
              break;
            }
          case 2210:
            switch (this.state[5])
            {
            case 0:
              // Slot 0 is updated on every key press, before the key is handled.
              updateSlot(0);
              switch (action)
              {
              case 8:
                setState(-1, 2000, -1, -1, -1, 0);
                break;
              case 48:
                this.detailPage = GameUtils.wrap(this.detailPage, 1, 2);
                break;
              case 50:
              case 56:
              case 141:
              case 146:
                moveSelection(1, action != 141 && action != 50 ? 1 : -1);
                break;
              case 53:
              case 131:
                setState(-1, -1, -1, -1, -1, 100);
                break;
              default:
                break;
              }
              break;
            default:
              break;
            }
            break;
          case 2300:
            switch (this.state[5])
            {
            case 100:
              switch (action)
              {
              case 9:
                setState(-1, -1, -1, -1, -1, 1000);
                break;
              case 50:
              case 56:
              case 141:
              case 146:
                moveSelection(0, action != 141 && action != 50 ? 1 : -1);
                break;
              case 53:
              case 131:
                setState(-1, -1, -1, -1, -1, 200);
                break;
              default:
                break;
              }
              break;
            default:
              break;
            }
            break;
          case 2410:
            if (action == 8) {
              System.out.println("12 12 12 12");
            }
            // Any key leads on to 2450.
            setState(-1, 2450, -1, -1, -1, -1);
            break;
          default:
            break;
          }
        }
        break;
      }
    case 4000:
      if (context.mode == 2 && key == 48) {
        this.detailPage = GameUtils.wrap(this.detailPage, 1, 2);
      }
      break;
    case 5000:
      switch (this.state[1])
      {
      case 1000:
        // Only 5 or 131 confirms; other keys are ignored.
        if (key != 131 && key != 53) {
          break;
        }
        setState(-1, 9000, 0, 0, 0, 0);
        break;
      case 1100:
        if (key != 131 && key != 53) {
          break;
        }
        setState(-1, 10000, 0, 0, 0, 0);
        break;
      case 1200:
        switch (key)
        {
        case 50:
        case 56:
        case 141:
        case 146:
          // Up and down both toggle state[2] between 0 and 1.
          this.state[2] = this.state[2] == 0 ? 1 : 0;
          break;
        case 53:
        case 131:
          if (this.state[2] == 0) {
            setState(-1, 9000, 0, 0, 0, 0);
            break;
          }
          setState(-1, 10000, 0, 0, 0, 0);
          break;
        default:
          break;
        }
        break;
      case 20000:
        switch (this.state[2])
        {
        case 0:
          GameUtils.handleMenuKey(key);
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // “*”键切换自动/一般模式
    if (controlMode == 0 && key == 42 && GameUtils.battleSpeed >= 10) {
      GameUtils.battleSpeed = 20;
      GameUtils.showMessage(game.dialog, new String[] { "\u81ea\u52a8" }, 0, true);
      setState(3000, 0, 0, 0, 0, 0);
      return;
    }
    if (controlMode == 1 && GameUtils.battleSpeed >= 10 && key == 42) {
      GameUtils.showMessage(game.dialog, new String[] { "\u4e00\u822c" }, 0, true);
      GameUtils.battleSpeed = 10;
      return;
    }
    // 重新随机分配敌方手牌
    if (controlMode == 0 && context.mode == 0 && GameUtils.battleSpeed >= 10 && key == 190) {
      for (int i = 0; i < 5; i++) {
        playerSlots[1].cards[i] = GameUtils.randomCards(playerSlots[1].cards[i].length);
      }
      refreshCards(null, 0);
    }
  }

  private void drawBackground(Graphics graphics)
  {
    int terrain = 0;
    switch (context.mode)
    {
    case 0:
      terrain = GameUtils.terrain;
      break;
    case 1:
      terrain = GameUtils.randomInt(GameUtils.random, 8);
      break;
    case 2:
      terrain = GameUtils.terrain;
      break;
    default:
      break;
    }
    // Indexed by terrain, so terrain must stay within 0..7; mode 1 draws from that range, and
    // modes 0 and 2 rely on GameUtils.terrain staying in it.
    int[] skyColors = { 2396927, 2396927, 2396927, 7171499, 7152895, 2396927, 7152895, 4802987 };
    int horizon = GameUtils.scaleY(50);
    graphics.setColor(skyColors[terrain]);
    // The sky stops 20 pixels above the horizon; the backdrop drawn next covers the band below it.
    graphics.fillRect(0, 0, GameUtils.screenWidth, horizon - 20);
    int backdropImage = terrain + 130;
    // Anchor 33 equals Graphics.HCENTER | BOTTOM, so the backdrop sits on the horizon line.
    // Anchors 20 and 3 below equal TOP | LEFT and HCENTER | VCENTER.
    GameUtils.drawImage(graphics, 1, backdropImage, 88, horizon, 33);
    // Backdrop copies are centred every 176 pixels, at 88, 264 and 440, so screens up to 528
    // pixels wide are covered.
    if (GameUtils.screenWidth > 176) {
      GameUtils.drawImage(graphics, 1, backdropImage, 264, horizon, 33);
    }
    if (GameUtils.screenWidth > 352) {
      GameUtils.drawImage(graphics, 1, backdropImage, 440, horizon, 33);
    }
    // 地面图块：首行用边缘图块，其余随机变化
    for (int y = horizon; y < GameUtils.screenHeight; y += 16) {
      for (int x = 0; x < GameUtils.screenWidth; x += 16) {
        int variant = GameUtils.randomInt(GameUtils.random, 10) == 0 ? 2 : 1;
        if (y == horizon) {
          GameUtils.drawImage(graphics, 1, 140 + terrain * 3, x, y, 20);
        } else {
          GameUtils.drawImage(graphics, 1, 140 + terrain * 3 + variant, x, y, 20);
        }
      }
    }
    GameUtils.drawImage(graphics, 1, 172, GameUtils.screenWidth / 2 - GameUtils.scaleX(19), horizon - GameUtils.scaleY(21), 3);
    GameUtils.drawImage(graphics, 1, 173, GameUtils.screenWidth / 2 - GameUtils.scaleX(40), horizon - GameUtils.scaleY(43), 3);
    GameUtils.drawImage(graphics, 1, 173, GameUtils.screenWidth / 2 + GameUtils.scaleX(47), horizon - GameUtils.scaleY(27), 3);
    // Both sides get five slot markers, so slotPositions must return at least five x,y pairs.
    for (int side = 0; side < 2; side++) {
      int[][] positions = slotPositions(side);
      for (int i = 0; i < 5; i++) {
        GameUtils.drawImage(graphics, 1, 229, positions[i][0], positions[i][1], 3);
      }
    }
    GameUtils.drawImage(graphics, 1, 335, GameUtils.screenWidth / 2 - 360, 0, 20);
    GameUtils.drawImage(graphics, 1, 336, 0, 1, 20);
    // Image 337 is right-aligned using its own width.
    GameUtils.drawImage(graphics, 1, 337, GameUtils.screenWidth - GameUtils.getImage(1, 337).getWidth(), 1, 20);
    // Every image drawn here is released before returning.
    GameUtils.releaseImage(1, 335);
    GameUtils.releaseImage(1, 336);
    GameUtils.releaseImage(1, 337);
    GameUtils.releaseImage(1, backdropImage);
    GameUtils.releaseImage(1, terrain + 130);
    GameUtils.releaseImage(1, terrain + 130 + 1);
    GameUtils.releaseImage(1, terrain + 130 + 2);
    GameUtils.releaseImage(1, 172);
    GameUtils.releaseImage(1, 173);
    GameUtils.releaseImage(1, 229);
  }
}
