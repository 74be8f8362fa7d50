/**
 * Runs a set of tutorial cutscene scripts one frame at a time, keyed by Game.scriptId and moved
 * along by Game.scriptPhase and the per-script game.subStep. The caller polls update() every
 * frame. Phase 0 does a script's setup, and phase 1 steps through subStep cases. Each of those
 * cases waits on a timer measured from game.stepStartTime, on gameState leaving 131, or on an
 * actor ending its walk. advanceStep() makes every phase change: it either ends the script or
 * moves it on, and from phase 1 it chains into scriptId + 1. highlightCells() slides the tile
 * columns for scripts 640 and 710, and all work goes through the Game stored by the constructor.
 */
public final class TutorialScript2
{
  /**
   * Static, so the most recent constructor call decides which Game every static method here uses.
   * update() dereferences it at once and throws a NullPointerException if no instance has been
   * constructed first.
   */
  private static Game game;
  public TutorialScript2(Game gameInstance) {
    // Writes the shared static field rather than instance state, so the object holds nothing
    // itself and only hands the Game to the static methods.
    game = gameInstance;
  }

  // Runs one frame of the active tutorial script; returns 1 if the script id was handled here.
  public static int update() {
    // Stays 0 only when scriptId matches no case. Every other script sets it to 1 before leaving
    // the switch, except 731, 732 and 860, which return directly and give 0 for a phase outside
    // their cases.
    int result = 0;
    // Computed once per call, so resetting stepStartTime inside a case only takes effect on the
    // next frame; later elapsed tests in the same call still see this value. For example, a start
    // of 1000 and a currentTime of 1600 give 600, so a 500 ms wait passes.
    long elapsed = game.currentTime - game.stepStartTime;
    // Each script id has its own case, except 680 and 690, which share one case and test scriptId
    // again inside.
    switch (Game.scriptId) {
    case 530:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // Shows text 108 and clears exitBlocked, the flag script 710 checks first before letting
        // the heroes leave.
        game.showMessage(0, 2, Game.getText(108));
        game.exitBlocked = false;
        advanceStep(false);
        break;
      case 1:
        // State 131 is the value that every message wait in this method polls. The script ends on
        // the first frame after gameState changes from it.
        if (Game.gameState != 131) {
          advanceStep(true);
        }
      }
      result = 1;
      break;
    case 640:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // Both heroes are hidden and moved to layer 2 while the tiles slide; step 12 puts
        // them back at (38,31) and (38,32).
        game.activePlayer.layer = 2;
        game.activePlayer.actor.visible = false;
        game.otherPlayer.layer = 2;
        game.otherPlayer.actor.visible = false;
        // subStep 0 and a fresh stepStartTime start the slide timing that phase 1 measures.
        game.subStep = 0;
        game.stepStartTime = game.currentTime;
        advanceStep(false);
        break;
      case 1:
        // Each subStep moves the tile columns one row up with highlightCells, from start row 39
        // down to 29. The wait before each row grows: 50 ms for the first three, then 100, 200,
        // 300, 450, 600, 750, 900 and 1050 ms.
        switch (game.subStep) {
        case 0:
          if (elapsed > 50L)
          {
            // Sound 47 plays only with the first row; script 710 plays it again when the columns
            // start sliding back.
            Game.playSound(47);
            highlightCells(39);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 1:
          if (elapsed > 50L)
          {
            highlightCells(38);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 2:
          if (elapsed > 50L)
          {
            highlightCells(37);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 3:
          if (elapsed > 100L)
          {
            highlightCells(36);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 4:
          if (elapsed > 200L)
          {
            highlightCells(35);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 5:
          if (elapsed > 300L)
          {
            highlightCells(34);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 6:
          if (elapsed > 450L)
          {
            highlightCells(33);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 7:
          if (elapsed > 600L)
          {
            highlightCells(32);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 8:
          if (elapsed > 750L)
          {
            highlightCells(31);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 9:
          if (elapsed > 900L)
          {
            highlightCells(30);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 10:
          if (elapsed > 1050L)
          {
            highlightCells(29);
            game.timer = 750;
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 11:
          // After the final row comes the longest pause, 2000 ms, before the object swap.
          if (elapsed > 2000L)
          {
            // Objects 220 and 221 take the place of 191 and 192, the same swap script 710 makes in
            // its step 5. Step 13 reverses it 500 ms later, after step 12's 250 ms and its own 250
            // ms.
            Game.playSound(19);
            game.showObject(220);
            game.showObject(221);
            game.hideObject(192);
            game.hideObject(191);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 12:
          if (elapsed > 250L)
          {
            // Both heroes reappear in one column, a row apart, facing direction 1. These are the
            // same two tiles script 710 walks them back to before they leave.
            game.activePlayer.actor.col = 38;
            game.activePlayer.actor.row = 31;
            game.activePlayer.actor.visible = true;
            game.activePlayer.actor.direction = 1;
            game.otherPlayer.actor.col = 38;
            game.otherPlayer.actor.row = 32;
            game.otherPlayer.actor.visible = true;
            game.otherPlayer.actor.direction = 1;
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 13:
          if (elapsed > 250L)
          {
            Game.playSound(19);
            game.showObject(192);
            game.showObject(191);
            game.hideObject(220);
            game.hideObject(221);
            advanceStep(true);
            game.endCutscene();
            // Set after endCutscene(), so this script leaves hudVisible on (normal play).
            Game.hudVisible = true;
          }
          break;
        }
      }
      result = 1;
      break;
    case 650:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // Opens a text entry with prompt 88 and a length argument of 5. Phase 1 acts only once
        // gameState is no longer 137.
        game.openTextInput(Game.getText(88), (byte)5);
        advanceStep(false);
        break;
      case 1:
        if (Game.gameState != 137) {
          // Compares the first five characters, case-sensitively, against G, U, E, S and T. A
          // match hides object 225 with sound 11; anything else, including lowercase letters,
          // shows text 89. charAt needs game.code to hold at least five characters, or it throws
          // StringIndexOutOfBoundsException.
          if ((game.code.charAt(0) == 'G') && (game.code.charAt(1) == 'U') && (game.code.charAt(2) == 'E') && (game.code.charAt(3) == 'S') && (game.code.charAt(4) == 'T'))
          {
            game.hideObject(225);
            Game.playSound(11);
          }
          else {
            game.showMessage(0, 2, Game.getText(89));
          }
          // Ends after either outcome, so this script gives no second try at the entry.
          advanceStep(true);
        }
      }
      result = 1;
      break;
    case 670:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // The room is looked up from tile (18,17), and areaMap is indexed [x][y].
        byte roomId = game.areaMap[18][17];
        // If the other character is visible and already in that room, the scene is skipped. The room's
        // doors are unblocked and the script ends at once.
        if ((game.areaMap[game.otherPlayer.actor.col][game.otherPlayer.actor.row] == roomId) && (game.otherPlayer.actor.visible))
        {
          // Clears blocking on the tile indexed by each door's x value, for all doorCount doors of
          // the room. A room with doorCount 0 changes nothing.
          for (int i = 0; i < game.areas[roomId].doorCount; i++) {
            game.tiles[game.areas[roomId].doors[i].x].blocking = false;
          }
          advanceStep(true);
          result = 1;
          break;
        }
        // The cutscene plays only when the active character stands on (22,24). Any other position
        // unblocks the doors and ends the script, the same as the skip above.
        if ((game.activePlayer.actor.col == 22) && (game.activePlayer.actor.row == 24))
        {
          game.subStep = 0;
          // The spawned guide is kept in guideActor, which the later steps of this cutscene walk,
          // turn and animate. The player is then sent toward (23,17).
          game.guideActor = game.spawn(7, 18, 16, 3);
          game.walkTo(game.activePlayer.actor, 23, 17);
          advanceStep(false);
          result = 1;
          break;
        }
        for (int i = 0; i < game.areas[roomId].doorCount; i++) {
          game.tiles[game.areas[roomId].doors[i].x].blocking = false;
        }
        advanceStep(true);
        result = 1;
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          // Each walk step checks both that the actor has stopped and that it stands on the target
          // tile. A walk that ends anywhere else keeps the script waiting here.
          if ((!Game.isMoving(game.activePlayer.actor)) && (game.activePlayer.actor.col == 23) && (game.activePlayer.actor.row == 17))
          {
            game.subStep += 1;
            game.walkTo(game.activePlayer.actor, 20, 16);
          }
          break;
        case 1:
          // Turns the guide as soon as the player's column drops below 22. This can happen
          // mid-walk, before the arrival test below passes.
          if (game.activePlayer.actor.col < 22) {
            Game.setFacing(game.guideActor, 1);
          }
          if ((!Game.isMoving(game.activePlayer.actor)) && (game.activePlayer.actor.col == 20) && (game.activePlayer.actor.row == 16))
          {
            Game.setFacing(game.activePlayer.actor, 5);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
            // Music 1 starts on arrival at (20,16). The stepStartTime reset here is what step 2's
            // 500 ms wait measures from.
            game.playMusic(1);
          }
          break;
        case 2:
          if (elapsed > 500L)
          {
            game.showMessage(0, 2, Game.getText(239));
            game.subStep += 1;
          }
          break;
        case 3:
          // From here on, a step that shows a message advances at once, and the step after it
          // waits for gameState to leave 131 before acting.
          if (Game.gameState != 131) {
            game.setTracking(game.guideActor, true);
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 4:
          if (elapsed > 500L)
          {
            game.showMessage(0, 4, Game.getText(240));
            game.subStep += 1;
          }
          break;
        case 5:
          if (Game.gameState != 131) {
            game.setAnimation(game.guideActor, 8);
            Game.setFacing(game.guideActor, 1);
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 6:
          if (elapsed > 1000L)
          {
            game.showMessage(0, 2, Game.getText(241));
            game.subStep += 1;
          }
          break;
        case 7:
          if (Game.gameState != 131) {
            game.showMessage(0, 4, Game.getText(242));
            game.subStep += 1;
          }
          break;
        case 8:
          if (Game.gameState != 131) {
            game.showMessage(0, 4, Game.getText(243));
            game.subStep += 1;
          }
          break;
        case 9:
          if (Game.gameState != 131) {
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 10:
          if (elapsed > 1000L)
          {
            game.showMessage(0, 2, Game.getText(244));
            game.subStep += 1;
          }
          break;
        case 11:
          if (Game.gameState != 131) {
            game.showMessage(0, 2, Game.getText(245));
            game.subStep += 1;
          }
          break;
        case 12:
          if (Game.gameState != 131) {
            game.showMessage(0, 2, Game.getText(246));
            game.subStep += 1;
          }
          break;
        case 13:
          if (Game.gameState != 131) {
            game.setAnimation(game.guideActor, 0);
            Game.setFacing(game.guideActor, 1);
            game.showMessage(0, 4, Game.getText(247));
            game.subStep += 1;
          }
          break;
        case 14:
          // Has no wait, so it runs on the first frame after step 13 advances. It resets
          // stepStartTime for step 15's 1000 ms pause.
          game.subStep += 1;
          // A second actor is spawned, kept in helperActor and made solid before it is walked to
          // (18,18) in step 15.
          game.helperActor = game.spawn(5, 18, 24, 3);
          game.helperActor.solid = true;
          game.setTracking(game.helperActor, true);
          game.stepStartTime = game.currentTime;
          game.setAnimation(game.activePlayer.actor, 11);
          Game.setFacing(game.activePlayer.actor, 7);
          game.playMusic(5);
          Game.playSound(48);
          break;
        case 15:
          if (elapsed > 1000L)
          {
            Game.setFacing(game.guideActor, 7);
            game.setTracking(game.guideActor, true);
            // The helper heads for (18,18) now, and the guide for (18,17) once the next message
            // closes; step 17 waits for both tiles.
            game.walkTo(game.helperActor, 18, 18);
            game.showMessage(0, 4, Game.getText(248));
            game.subStep += 1;
          }
          break;
        case 16:
          if (Game.gameState != 131) {
            game.walkTo(game.guideActor, 18, 17);
            game.subStep += 1;
          }
          break;
        case 17:
          // Unlike the player's walk checks, this one tests only the two positions, not isMoving.
          if ((game.guideActor.col == 18) && (game.guideActor.row == 17) && (game.helperActor.col == 18) && (game.helperActor.row == 18))
          {
            game.setAnimation(game.helperActor, 5);
            Game.setFacing(game.activePlayer.actor, 5);
            game.subStep += 1;
          }
          break;
        case 18:
          // Moves on once the helper's animation 5 has passed frame 4.
          if (game.helperActor.frame > 4)
          {
            game.setAnimation(game.guideActor, 3);
            game.subStep += 1;
          }
          break;
        case 19:
          // Objects 134 and 180 swap on frame 1 or 2 of the guide's state 3. The calls repeat on
          // each frame while that holds.
          if ((game.guideActor.state == 3) && ((game.guideActor.frame == 1) || (game.guideActor.frame == 2)))
          {
            game.hideObject(134);
            game.showObject(180);
          }
          if (game.guideActor.state == 4)
          {
            // gameState 384 is the value script 860 waits for in its phase 3 before it ends.
            Game.gameState = 384;
            Game.setFacing(game.activePlayer.actor, 7);
            game.walkTo(game.helperActor, 22, 25);
            // The other hero stays hidden while the helper walks to (22,25). Step 20 shows the
            // hero again as the helper is hidden there.
            game.otherPlayer.actor.visible = false;
            game.subStep += 1;
          }
          break;
        case 20:
          if ((game.helperActor.col == 22) && (game.helperActor.row == 25))
          {
            game.playMusic(2);
            game.subStep += 1;
            game.helperActor.visible = false;
            game.otherPlayer.actor.visible = true;
            game.walkTo(game.activePlayer.actor, 19, 16);
          }
          break;
        case 21:
          if ((!Game.isMoving(game.activePlayer.actor)) && (game.activePlayer.actor.col == 19) && (game.activePlayer.actor.row == 16))
          {
            Game.setFacing(game.activePlayer.actor, 5);
            game.showMessage(0, 4, Game.getText(249));
            game.subStep += 1;
          }
          break;
        case 22:
          if (Game.gameState != 131) {
            game.showMessage(0, 2, Game.getText(250));
            game.subStep += 1;
          }
          break;
        case 23:
          if (Game.gameState != 131) {
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 24:
          if (elapsed > 1500L)
          {
            game.showMessage(0, 4, Game.getText(251));
            game.subStep += 1;
          }
          break;
        case 25:
          if (Game.gameState != 131) {
            // Help pages 52 and then 40 follow, each gated by the same gameState 131 check as the
            // message steps.
            game.showHelpPage(52);
            game.subStep += 1;
          }
          break;
        case 26:
          if (Game.gameState != 131) {
            game.showHelpPage(40);
            game.subStep += 1;
          }
          break;
        case 27:
          if (Game.gameState != 131) {
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 28:
          if (elapsed > 1000L)
          {
            game.showMessage(0, 4, Game.getText(252));
            game.subStep += 1;
          }
          break;
        case 29:
          if (Game.gameState != 131) {
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 30:
          if (elapsed > 1000L)
          {
            game.showMessage(0, 4, Game.getText(253));
            game.subStep += 1;
          }
          break;
        case 31:
          if (Game.gameState != 131) {
            game.showMessage(0, 2, Game.getText(254));
            game.subStep += 1;
          }
          break;
        case 32:
          if (Game.gameState != 131)
          {
            // Tracking is switched back on for the active player as the script ends.
            game.setTracking(game.activePlayer.actor, true);
            advanceStep(true);
          }
          break;
        }
      }
      result = 1;
      break;
    case 680:
    case 690:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        if (Game.scriptId == 680)
        {
          // Each place sets its own bit: 680 sets bit 0 and event flag 39, and 690 sets bit 1 and
          // event flag 40. Visiting the same place twice leaves the mask unchanged.
          game.visitedFlags |= 1;
          game.setEventFlag((byte)39);
          game.showMessage(0, 2, Game.getText(104));
        }
        else if (Game.scriptId == 690)
        {
          game.visitedFlags |= 2;
          game.setEventFlag((byte)40);
          game.showMessage(0, 2, Game.getText(105));
        }
        // both places visited
        if ((~game.visitedFlags & 3) == 0)
        {
          // Worked case: after 680, visitedFlags is 1; 690 then ORs in 2 to give 3, and ~3 & 3 is
          // 0, so the longer path with text 103 and help page 38 runs. With only 1 set, ~1 & 3 is
          // 2, and the script ends at once.
          game.subStep = 0;
          game.timer = 500;
          game.stepStartTime = game.currentTime;
          advanceStep(false);
        }
        else {
          advanceStep(true);
        }
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          // Waits 750 ms from the reset in phase 0. The plain break leaves only the inner switch,
          // and the return after it still reports the script as handled.
          if (!(elapsed >= 750L)) {
            break;
          }
          game.showMessage(0, 2, Game.getText(103));
          // Returns straight away instead of reaching the result assignment; the value is the same
          // 1.
          game.subStep += 1; return 1;
        case 1:
          if (Game.gameState != 131) {
            game.showHelpPage(38);
            game.subStep += 1;
          } return 1;
        case 2:
          if (Game.gameState != 131) {
            advanceStep(true);
          }
          return 1;
        }
        return 1;
      }result = 1;
      break;
    case 700:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // Unlike 680 and 690, script 700 always takes the longer path: event flag 41, text 102,
        // then help page 39.
        game.setEventFlag((byte)41);
        game.timer = 500;
        game.stepStartTime = game.currentTime;
        game.subStep = 0;
        advanceStep(false);
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          if (!(elapsed >= 750L)) {
            break;
          }
          game.showMessage(0, 2, Game.getText(102));
          game.subStep += 1; return 1;
        case 1:
          if (Game.gameState != 131) {
            game.showHelpPage(39);
            game.subStep += 1;
          } return 1;
        case 2:
          if (Game.gameState != 131) {
            advanceStep(true);
          }
          return 1;
        }
        return 1;
      }result = 1;
      break;
    case 710:
      steps: switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // There are three outcomes. If exitBlocked is set, text 78 shows and the script ends once
        // it closes, via subStep 0. If the exit is not yet opened, text 99 shows and the same
        // happens. Otherwise the heroes leave, starting at subStep 3 when they share an area, or
        // at subStep 1 when the other hero must first be brought over.
        if (game.exitBlocked)
        {
          game.subStep = 0;
          game.showMessage(0, 2, Game.getText(78));
        }
        else
        {
          if (!game.exitOpened)
          {
            game.subStep = 0;
            game.showMessage(0, 2, Game.getText(99));
            advanceStep(false);
            // This break leaves the labelled phase switch, so the shared advanceStep below is
            // skipped after the one just made.
            break;
          }
          if (game.areaOf(game.activePlayer.actor) == game.areaOf(game.otherPlayer.actor))
          {
            // Swaps the active hero: 1 becomes 2, and any other value becomes 1.
            game.selectHero(game.activeHero == 1 ? 2 : 1);
            game.activePlayer.frozen = true;
            game.subStep = 3;
          }
          else
          {
            game.subStep = 1;
            game.showMessage(0, 2, Game.getText(100));
          }
        }
        advanceStep(false);
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          if (Game.gameState != 131) {
            advanceStep(true);
          }
          break steps;
        case 1:
          if (Game.gameState != 131) {
            game.subStep += 1;
          }
          break steps;
        case 2:
          // Runs with no wait: the other hero is placed, visible, at (39,22) before the swap.
          game.otherPlayer.actor.visible = true;
          game.otherPlayer.actor.col = 39;
          game.otherPlayer.actor.row = 22;
          game.selectHero(game.activeHero == 1 ? 2 : 1);
          game.activePlayer.frozen = true;
          game.subStep += 1;
          break steps;
        case 3:
          // The active character goes to whichever of (38,31) and (38,32) the other one does not hold.
          if (game.otherPlayer.actor.row == 32) {
            game.walkTo(game.activePlayer.actor, 38, 31);
          } else {
            game.walkTo(game.activePlayer.actor, 38, 32);
          }
          game.subStep += 1;
          break steps;
        case 4:
          // Continues once dx and dy both read -1 after step 3's walk; script 730 assigns this
          // same pair before it restarts a walk.
          if ((game.activePlayer.actor.dx == -1) && (game.activePlayer.actor.dy == -1))
          {
            Game.setFacing(game.activePlayer.actor, 5);
            game.activePlayer.frozen = false;
            // The second argument is 1 when activeHero is 1 and 0 otherwise.
            game.showMessage(0, game.activeHero == 1 ? 1 : 0, Game.getText(101));
            game.subStep += 1;
          }
          break steps;
        case 5:
          if (Game.gameState != 131)
          {
            // The same swap as script 640's step 11; step 8 swaps the objects back after both
            // heroes are hidden.
            Game.playSound(19);
            game.hideObject(192);
            game.hideObject(191);
            game.showObject(220);
            game.showObject(221);
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break steps;
        case 6:
          if (elapsed > 500L)
          {
            // Each hero steps one column left and is hidden, the other hero first, with 500 ms
            // between them.
            game.otherPlayer.actor.col -= 1;
            game.otherPlayer.actor.visible = false;
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break steps;
        case 7:
          if (elapsed > 500L)
          {
            game.activePlayer.actor.col -= 1;
            game.activePlayer.actor.visible = false;
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break steps;
        case 8:
          if (elapsed > 500L)
          {
            Game.playSound(19);
            game.showObject(192);
            game.showObject(191);
            game.hideObject(220);
            game.hideObject(221);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break steps;
        case 9:
          if (elapsed > 100L)
          {
            game.timer = 1000;
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break steps;
        case 10:
          // The columns now slide back the other way, from start row 29 toward 39. The waits
          // shrink from 800 ms to 50 ms, the reverse order of script 640.
          if (elapsed > 800L)
          {
            Game.playSound(47);
            highlightCells(29);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break steps;
        case 11:
          if (elapsed > 700L)
          {
            highlightCells(30);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break steps;
        case 12:
          if (elapsed > 550L)
          {
            highlightCells(31);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break steps;
        case 13:
          if (elapsed > 400L)
          {
            highlightCells(32);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break steps;
        case 14:
          if (elapsed > 250L)
          {
            highlightCells(33);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break steps;
        case 15:
          if (elapsed > 100L)
          {
            highlightCells(34);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break steps;
        case 16:
          if (elapsed > 50L)
          {
            highlightCells(35);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
        case 17:
          if (elapsed > 50L)
          {
            highlightCells(36);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
        case 18:
          if (elapsed > 50L)
          {
            highlightCells(37);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
        case 19:
          if (elapsed > 50L)
          {
            highlightCells(38);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 20:
          break;
        case 21:
          if (elapsed > 50L)
          {
            // The script ends and the game moves to map 3 with both heroes placed at (5,8) and
            // (5,9). Layer 3 is set on the other character after the map change.
            advanceStep(true);
            game.activePlayer.actor.col = 5;
            game.activePlayer.actor.row = 8;
            game.otherPlayer.actor.col = 5;
            game.otherPlayer.actor.row = 9;
            // Control mode 3 is set after both heroes are placed. This script ends with hudVisible
            // off, where script 640 turns it on.
            game.setControlMode(3);
            Game.hudVisible = false;
            game.activePlayer.actor.visible = true;
            game.otherPlayer.actor.visible = true;
            game.otherPlayer.layer = 3;
          }
          break steps;
        default:
          break steps;
        }
        // steps 19 and 20 finish with the last row
        if (elapsed > 50L)
        {
          // highlightCells(39) leaves only eight objects of each column shown, because rows past
          // 46, or 44 for the second column, are hidden. subStep then reaches 21, where the map
          // change happens.
          highlightCells(39);
          game.subStep += 1;
          game.stepStartTime = game.currentTime;
        }
      }

      result = 1;
      break;
    case 720:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        game.subStep = 0;
        // Script 720 works on hero and ally rather than activePlayer and otherPlayer. It starts by
        // walking the ally to (3,8).
        game.walkTo(game.ally.actor, 3, 8);
        advanceStep(false);
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          if ((game.ally.actor.dx == -1) && (game.ally.actor.dy == -1))
          {
            game.ally.actor.direction = 7;
            // The spawned actor is kept in marker, which scripts 720, 730, 840 and 850 move,
            // animate or hide.
            game.marker = game.spawn(3, 3, 8, 7);
            game.walkTo(game.ally.actor, 3, 7);
            game.setAnimation(game.marker, 4);
            game.walkTo(game.hero.actor, 4, 8);
            game.subStep += 1;
          }
          break;
        case 1:
          if ((game.ally.actor.dx == -1) && (game.ally.actor.dy == -1))
          {
            game.ally.actor.direction = 7;
            game.showMessage(0, 1, Game.getText(109));
            game.subStep += 1;
          }
          break;
        case 2:
          if (Game.gameState != 131) {
            game.subStep += 1;
          }
          break;
        case 3:
          if ((game.hero.actor.dx == -1) && (game.hero.actor.dy == -1))
          {
            game.hero.actor.direction = 5;
            // The line chosen depends on whether the hero already owns item 38. Ownership
            // then passes from the ally to the hero; step 6 passes it back.
            game.showMessage(0, 0, game.hero.flags[38].owned ? Game.getText(110) : Game.getText(111));
            game.hero.flags[38].owned = true;
            game.ally.flags[38].owned = false;
            game.subStep += 1;
          }
          break;
        case 4:
          if (Game.gameState != 131) {
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 5:
          if (elapsed > 1000L)
          {
            game.showMessage(0, 1, Game.getText(112));
            game.subStep += 1;
          }
          break;
        case 6:
          if (Game.gameState != 131)
          {
            game.showMessage(0, 0, Game.getText(113));
            game.subStep += 1;
            game.hero.flags[38].owned = false;
            game.ally.flags[38].owned = true;
          }
          break;
        case 7:
          if (Game.gameState != 131) {
            game.showMessage(0, 0, Game.getText(114));
            game.subStep += 1;
          }
          break;
        case 8:
          if (Game.gameState != 131) {
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 9:
          // The 3000 ms wait is the longest in this script; it measures from the reset in step 8,
          // made when the message closed.
          if (elapsed > 3000L)
          {
            game.setAnimation(game.marker, 0);
            game.showMessage(0, 3, Game.getText(115));
            game.subStep += 1;
          }
          break;
        case 10:
          if (Game.gameState != 131) {
            game.showMessage(0, 1, Game.getText(116));
            game.subStep += 1;
          }
          break;
        case 11:
          if (Game.gameState != 131) {
            game.showMessage(0, 0, Game.getText(117));
            game.subStep += 1;
          }
          break;
        case 12:
          if (Game.gameState != 131) {
            game.showMessage(0, 1, Game.getText(118));
            game.subStep += 1;
          }
          break;
        case 13:
          if (Game.gameState != 131) {
            game.showMessage(0, 0, Game.getText(119));
            game.subStep += 1;
          }
          break;
        case 14:
          if (Game.gameState != 131) {
            game.showMessage(0, 1, Game.getText(120));
            game.subStep += 1;
          }
          break;
        case 15:
          if (Game.gameState != 131) {
            game.walkTo(game.ally.actor, 3, 10);
            game.subStep += 1;
          }
          break;
        case 16:
          if ((game.ally.actor.dx == -1) && (game.ally.actor.dy == -1))
          {
            game.walkTo(game.ally.actor, 3, 16);
            game.walkTo(game.hero.actor, 3, 11);
            game.subStep += 1;
          }
          break;
        case 17:
          if ((game.hero.actor.dx == -1) && (game.hero.actor.dy == -1))
          {
            game.walkTo(game.marker, 3, 12);
            game.walkTo(game.hero.actor, 3, 13);
            game.subStep += 1;
          }
          break;
        case 18:
          if ((game.hero.actor.dx == -1) && (game.hero.actor.dy == -1))
          {
            game.setAnimation(game.hero.actor, 10);
            game.setAnimation(game.ally.actor, 9);
            game.setAnimation(game.marker, 8);
            game.timer = 500;
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 19:
          if (elapsed > 1000L)
          {
            // Sprite 127 (none) is set on hero and ally before control goes to hero 0; step 23 hands control
            // back to hero 1.
            game.hero.actor.sprite = 127;
            game.ally.actor.sprite = 127;
            game.selectHero(0);
            game.setAnimation(game.hero.actor, 0);
            game.setAnimation(game.ally.actor, 0);
            // The ally stays frozen while hero 0 is selected. It is unfrozen in step 23, when hero
            // 1 is selected again.
            game.ally.frozen = true;
            game.setAnimation(game.marker, 0);
            game.showMessage(0, 1, Game.getText(121));
            game.subStep += 1;
          }
          break;
        case 20:
          if (Game.gameState != 131)
          {
            // Object 6 appears with sound 19 while the ally walks to (3,14); script 730 hides it
            // again in its step 1.
            Game.playSound(19);
            game.showObject(6);
            game.walkTo(game.ally.actor, 3, 14);
            game.subStep += 1;
          }
          break;
        case 21:
          if ((game.ally.actor.dx == -1) && (game.ally.actor.dy == -1))
          {
            game.showMessage(0, 1, Game.getText(122));
            game.subStep += 1;
          }
          break;
        case 22:
          if (Game.gameState != 131) {
            game.playMusic(5);
            game.showMessage(0, 6, Game.getText(123));
            game.subStep += 1;
          }
          break;
        case 23:
          if (Game.gameState != 131)
          {
            game.selectHero(1);
            game.ally.frozen = false;
            game.showMessage(0, 0, Game.getText(124));
            game.subStep += 1;
          }
          break;
        case 24:
          if (Game.gameState != 131) {
            game.showMessage(0, 1, Game.getText(125));
            game.subStep += 1;
          }
          break;
        case 25:
          if (Game.gameState != 131)
          {
            game.hero.actor.direction = 3;
            game.marker.direction = 3;
            game.timer = 500;
            // Object 7 gives way to 19. Script 750 later hides 19 again once trigger 11 has fired.
            game.hideObject(7);
            game.showObject(19);
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 26:
          if (elapsed > 1000L)
          {
            // The returned actor is not kept, unlike the spawns stored in guideActor,
            // helperActor and marker.
            game.spawn(5, 3, 3, 7);
            game.walkTo(game.marker, 1, 12);
            game.subStep += 1;
          }
          break;
        case 27:
          if ((game.marker.dx == -1) && (game.marker.dy == -1))
          {
            game.marker.direction = 1;
            game.setAnimation(game.marker, 8);
            // removeSpawnedActors() is called after setAnimation on marker, and script 730
            // still uses marker afterwards.
            game.removeSpawnedActors();
            advanceStep(true);
            Game.playSound(48);
            // As in script 640, hudVisible is set after the script has already ended.
            Game.hudVisible = true;
          }
          break;
        }
      }
      result = 1;
      break;
    case 730:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // helperActor is animated before removeSpawnedActors(), and marker after it. Music 2
        // starts here, and step 0 waits for the hero's walk to (2,12).
        game.setAnimation(game.helperActor, 4);
        game.removeSpawnedActors();
        game.playMusic(2);
        game.setAnimation(game.marker, 0);
        game.walkTo(game.hero.actor, 2, 12);
        game.subStep = 0;
        advanceStep(false);
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          if ((game.hero.actor.dx == -1) && (game.hero.actor.dy == -1))
          {
            game.hero.actor.direction = 5;
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 1:
          if (elapsed > 1000L)
          {
            Game.playSound(19);
            game.hideObject(6);
            game.hero.actor.direction = 7;
            // Sprite is set to 2 and then to 127 within the same step, so only 127 remains after
            // this frame.
            game.hero.actor.sprite = 2;
            game.setAnimation(game.hero.actor, 0);
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
            game.hero.actor.sprite = 127;
          }
          break;
        case 2:
          if (elapsed > 500L)
          {
            // The ally is placed at (3,14) and walked one tile up, to (3,13).
            game.ally.actor.col = 3;
            game.ally.actor.row = 14;
            game.walkTo(game.ally.actor, 3, 13);
            game.subStep += 1;
          }
          break;
        case 3:
          if ((game.ally.actor.dx == -1) && (game.ally.actor.dy == -1))
          {
            game.ally.actor.direction = 3;
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break;
        case 4:
          if (elapsed > 1000L)
          {
            game.hero.actor.sprite = 127;
            game.setAnimation(game.hero.actor, 0);
            game.showMessage(0, 0, Game.getText(126));
            game.subStep += 1;
          }
          break;
        case 5:
          if (Game.gameState != 131)
          {
            game.hero.actor.direction = 5;
            game.showMessage(0, 0, Game.getText(127));
            game.subStep += 1;
          }
          break;
        case 6:
          if (Game.gameState != 131) {
            game.showMessage(0, 3, Game.getText(128));
            game.subStep += 1;
          }
          break;
        case 7:
          if (Game.gameState != 131) {
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 8:
          if (elapsed > 1000L)
          {
            // After its 1000 ms wait, step 8 sets timer to 1000 and restarts the clock, so step 9
            // adds a further 1500 ms wait.
            game.timer = 1000;
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 9:
          if (elapsed > 1500L)
          {
            game.hero.actor.direction = 7;
            game.showMessage(0, 1, Game.getText(129));
            game.subStep += 1;
          }
          break;
        case 10:
          if (Game.gameState != 131)
          {
            game.showMessage(0, 1, Game.getText(130));
            game.walkTo(game.ally.actor, 3, 11);
            game.subStep += 1;
          }
          break;
        case 11:
          // Needs both that the message has closed and that the ally has ended its walk to (3,11).
          if ((Game.gameState != 131) && 
            (game.ally.actor.dx == -1) && (game.ally.actor.dy == -1))
          {
            game.hero.actor.direction = 1;
            game.showMessage(0, 0, Game.getText(131));
            game.subStep += 1;
          }
          break;
        case 12:
          if (Game.gameState != 131)
          {
            game.hero.actor.direction = 1;
            game.showMessage(0, 1, Game.getText(132));
            game.walkTo(game.ally.actor, 4, 10);
            game.walkTo(game.hero.actor, 3, 11);
            game.walkTo(game.marker, 3, 10);
            game.subStep += 1;
          }
          break;
        case 13:
          if (Game.gameState != 131)
          {
            // dx and dy must be -1 for both the ally and the hero, so the step waits until both
            // walks from step 12 have ended.
            if ((game.ally.actor.dx == -1) && (game.hero.actor.dy == -1) && 
              (game.hero.actor.dx == -1) && (game.ally.actor.dy == -1))
            {
              // A new walk starts only if marker differs from (4,9) in both coordinates;
              // differing in just one leaves its current target.
              if ((game.marker.col != 4) && (game.marker.row != 9))
              {
                game.marker.dx = -1;
                game.marker.dy = -1;
                game.walkTo(game.marker, 4, 9);
              }
              game.hero.actor.direction = 1;
              game.showMessage(0, 0, Game.getText(133));
              game.walkTo(game.ally.actor, 5, 9);
              game.walkTo(game.hero.actor, 5, 8);
              game.subStep += 1;
            }
          }
          break;
        case 14:
          if (Game.gameState != 131)
          {
            if ((game.ally.actor.dx == -1) && (game.hero.actor.dy == -1) && 
              (game.hero.actor.dx == -1) && (game.ally.actor.dy == -1))
            {
              game.hero.actor.direction = 7;
              game.ally.actor.direction = 3;
              game.showMessage(0, 1, Game.getText(134));
              game.walkTo(game.marker, 4, 9);
              game.subStep += 1;
            }
          }
          break;
        case 15:
          if (Game.gameState != 131)
          {
            Game.playSound(19);
            game.hero.actor.direction = 1;
            game.ally.actor.direction = 1;
            game.hideObject(10);
            game.hideObject(9);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break;
        case 16:
          if (elapsed > 2000L)
          {
            // The ally is hidden 2000 ms after objects 10 and 9 are hidden, and marker then heads
            // for (5,9).
            game.ally.actor.visible = false;
            game.walkTo(game.marker, 5, 9);
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break;
        case 17:
          if (elapsed > 1000L)
          {
            game.hero.actor.visible = false;
            // Uses the same both-coordinates test as step 13, aimed here at (5,9).
            if ((game.marker.col != 5) && (game.marker.row != 9))
            {
              game.marker.dx = -1;
              game.marker.dy = -1;
              game.walkTo(game.marker, 5, 9);
            }
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          break;
        case 18:
          // After 1000 ms, a marker whose dx and dy are both -1 is hidden. Otherwise, if marker
          // differs from (5,9) in both coordinates, the walk is reissued and the clock reset for
          // another 1000 ms.
          if ((elapsed > 1000L) && (game.marker.dx == -1) && (game.marker.dy == -1))
          {
            game.marker.visible = false;
            game.subStep += 1;
            game.stepStartTime = game.currentTime;
          }
          else if ((elapsed > 1000L) && ((game.marker.col != 5) && (game.marker.row != 9)))
          {
            game.marker.dx = -1;
            game.marker.dy = -1;
            game.walkTo(game.marker, 5, 9);
            game.stepStartTime = game.currentTime;
          }
          break;
        case 19:
          if (elapsed > 2000L)
          {
            // advanceStep(false) from phase 1 moves the script on rather than ending it: scriptId
            // becomes 731 with phase 0, so script 731 runs on the next call.
            advanceStep(false);
            Game.hudVisible = false;
          }
          break;
        }
      }
      result = 1;
      break;
    case 731:
      switch (Game.scriptPhase) {
      default:
        return 0;
      case 0:
        // counter starts at 50 and rises by one with each subStep. This lets the default case tell
        // step 3, which has counter 53, apart from the others.
        game.counter = 50;
        game.subStep = 0;
        game.stepStartTime = game.currentTime;
        game.playMusic(6);
        advanceStep(false);
        return 1;
      case 1:
        switch (game.subStep) {
        // Step 2 ignores input and always waits the full 2000 ms.
        case 2:
          if (elapsed > 2000L)
          {
            game.subStep += 1;
            game.counter += 1;
            game.stepStartTime = game.currentTime;
          } break;
        case 5:
          // Step 5 waits for any pressed key or a released pointer event with index 1003. It clears
          // both inputs before leaving the scene, so the press does not carry over to the next
          // screen.
          if ((Game.getPressedKey() == 0) && ((Game.pointerEvent == null) || (Game.pointerEvent.index != 1003) || (!Game.pointerReleased))) {
            break;
          }
          Game.clearKeys();
          Game.clearPointer();
          game.setScreen(10);
          // Follows the switch to screen 10; showWelcome is also set, but only on a first launch.
          Game.tutorialComplete = true;
          if (Game.firstLaunch) {
            Game.showWelcome = true;
          }
          // Flag 3 is cleared only when it is set.
          if (!Game.isFlagSet(3)) break;
          Game.clearFlag(3); break;
        default:
          // Trace: steps 0 and 1 have counter 50 and 51, so they move on after 2000 ms or on any
          // released pointer. Step 2 raises counter to 53. At step 3 the timeout is off, so only
          // checkInput(2821) or a released pointer moves on. Step 4, with counter 54, uses the
          // timeout again, and step 5 waits for a key.
          if (((game.counter == 53) && (game.checkInput(2821))) || ((Game.pointerEvent != null) && (Game.pointerReleased)) || ((game.counter != 53) && (elapsed > 2000L)))
          {
            game.subStep += 1;
            game.counter += 1;
            game.stepStartTime = game.currentTime;
            // Input is cleared on each advance, so one press moves only one step.
            Game.clearKeys();
            Game.clearPointer();
          }
          break;
        }
      }

      return 1;
    case 732:
      switch (Game.scriptPhase) {
      default:
        return 0;
      case 0:
        game.subStep = 0;
        advanceStep(false);
        return 1;
      case 1:
        // Waits for gameState to leave 131, then closes the scene and switches the screen.
        if (Game.gameState != 131)
        {
          game.closeScene();
          Game.switchScreen(1, 297, 24);
        }
        return 1;
      }
    case 750:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // Ends silently only when the guide has been met and trigger 11 has not fired. In every
        // other case, text 138 opens the check below.
        if ((game.guideMet) && (!game.triggers[11].triggered))
        {
          advanceStep(true);
        }
        else {
          game.showMessage(0, 1, Game.getText(138));
          game.subStep = 0;
          advanceStep(false);
        }
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          if (Game.gameState != 131) {
            // By this point guideMet is false or trigger 11 has fired, so the else-if branch
            // covers every case where the guide was met. Objects 11, 8 and 19 give way to 20, 22
            // and 21, with text 137.
            if (!game.guideMet)
            {
              game.showMessage(0, 6, Game.getText(135));
            }
            else if (game.triggers[11].triggered)
            {
              game.hideObject(11);
              game.hideObject(8);
              game.hideObject(19);
              game.showObject(20);
              game.showObject(22);
              game.showObject(21);
              game.showMessage(0, 0, Game.getText(137));
            }
            game.subStep += 1;
          } return 1;
        case 1:
          if (Game.gameState != 131) {
            advanceStep(true);
          }
          return 1;
        }
        return 1;
      }result = 1;
      break;
    case 760:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // guideMet is the flag script 750 tests.
        game.guideMet = true;
        game.showMessage(0, 6, Game.getText(136));
        advanceStep(false);
        break;
      case 1:
        if (Game.gameState != 131)
          advanceStep(true);
      }
      result = 1;
      break;
    case 770:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // bonusType picks both the stat raised and the amount: types 1 to 3 add 10, and type 4
        // adds 5. Any other value goes to phase 1 with no change and no message.
        switch (game.hero.bonusType) {
        case 1:
          game.activePlayer.stats[game.hero.bonusType] += 10; break;
        case 2:
          game.activePlayer.stats[game.hero.bonusType] += 10; break;
        case 3:
          game.activePlayer.stats[game.hero.bonusType] += 10; break;
        case 4:
          game.activePlayer.stats[game.hero.bonusType] += 5; break;
        default:
          advanceStep(false);
          return 1;
        }
        // Caps the raised stat at 100; for example, 95 plus 10 gives 105, which is stored as 100.
        if (game.activePlayer.stats[game.hero.bonusType] > 100) {
          game.activePlayer.stats[game.hero.bonusType] = 100;
        }
        advanceStep(false);
        // The icon comes from statIcons at the same index as the raised stat.
        game.showMessage(2, Game.statIcons[game.hero.bonusType], Game.getText(31));
        break;
      case 1:
        if (Game.gameState != 131) {
          game.hideObject(24);
          game.showObject(0);
          advanceStep(true);
          // statBonusPending is cleared only after the script has ended and objects 24 and 0 have
          // been swapped.
          Game.statBonusPending = false;
        }
        break;
      }
      result = 1;
      break;
    case 780:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        game.showMessage(0, 0, Game.getText(139));
        advanceStep(false);
        break;
      case 1:
        if (Game.gameState != 131)
          advanceStep(true);
      }
      result = 1;
      break;
    case 840:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // The two heroes take opposite spots, (36,19) and (36,16), depending on which hero is
        // active. subStep 0 then sends the other character to the other spot.
        if (game.activeHero == 1) {
          game.walkTo(game.activePlayer.actor, 36, 19);
        }
        else {
          game.walkTo(game.activePlayer.actor, 36, 16);
        }
        game.stepStartTime = game.currentTime;
        game.subStep = 0;
        advanceStep(false);
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          if (elapsed > 1000L)
          {
            // After 1000 ms the other hero is placed at (39,21) and walked to whichever spot the
            // active hero did not take.
            game.otherPlayer.actor.col = 39;
            game.otherPlayer.actor.row = 21;
            if (game.activeHero == 1) {
              game.walkTo(game.otherPlayer.actor, 36, 16);
            } else
              game.walkTo(game.otherPlayer.actor, 36, 19);
            game.subStep += 1;
          }
          break;
        case 1:
          // Each hero is turned as soon as its own walk ends. The step moves on to text 93 only
          // when both walks have ended.
          if ((game.activePlayer.actor.dx == -1) && (game.activePlayer.actor.dy == -1))
          {
            if (game.activeHero == 1) {
              Game.setFacing(game.activePlayer.actor, 3);
            } else
              Game.setFacing(game.activePlayer.actor, 7);
          }
          if ((game.otherPlayer.actor.dx == -1) && (game.otherPlayer.actor.dy == -1)) {
            if (game.activeHero == 1) {
              Game.setFacing(game.otherPlayer.actor, 7);
            } else
              Game.setFacing(game.otherPlayer.actor, 3);
          }
          if ((game.activePlayer.actor.dx == -1) && (game.activePlayer.actor.dy == -1) && 
            (game.otherPlayer.actor.dx == -1) && (game.otherPlayer.actor.dy == -1))
          {
            game.subStep += 1;
            game.showMessage(0, 1, Game.getText(93));
          }
          break;
        case 2:
          if (Game.gameState != 131)
          {
            // marker is spawned hidden at (36,17), between the two heroes' spots, and counter
            // starts at 35 for the ticks that follow.
            game.marker = game.spawn(3, 36, 17, 1);
            game.setAnimation(game.marker, 4);
            game.marker.visible = false;
            game.setAnimation(game.ally.actor, 11);
            game.counter = 35;
            game.subStep += 1;
          }
          break;
        case 3:
        case 4:
        case 5:
        case 6:
          // Four 200 ms ticks raise counter from 35 to 39. Only the fourth reaches 39: it shows
          // marker at (36,17) and resets counter to 0.
          if (elapsed > 200L)
          {
            game.counter += 1;
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
            if (game.counter >= 39)
            {
              game.marker.visible = true;
              game.marker.col = 36;
              game.marker.row = 17;
              game.counter = 0;
            }
          }
          break;
        case 7:
          if (elapsed > 1000L)
          {
            // The spawned actors are removed 1000 ms after the last tick, before text 94.
            game.removeSpawnedActors();
            game.setAnimation(game.ally.actor, 0);
            game.subStep += 1;
            game.showMessage(0, 0, Game.getText(94));
          }
          break;
        case 8:
          if (Game.gameState != 131)
            advanceStep(true);
          break;
        }
      }
      result = 1;
      break;
    case 850:
      switch (Game.scriptPhase) {
      default:
        break;
      case 0:
        // Text 93 and an immediate end follow if neither hero nor ally holds item 38. Otherwise subStep 1
        // starts the sequence.
        if ((!game.hero.flags[38].owned) && (!game.ally.flags[38].owned))
        {
          game.showMessage(0, 2, Game.getText(93));
          game.subStep = 0;
        }
        else {
          game.showMessage(0, 2, Game.getText(95));
          // Starting at subStep 1 skips case 0, which only ends the script once text 93 closes.
          game.subStep = 1;
        }
        advanceStep(false);
        break;
      case 1:
        switch (game.subStep) {
        case 0:
          if (Game.gameState != 131) {
            advanceStep(true);
          }
          break;
        case 1:
          if (Game.gameState != 131) {
            // If the other character stands in the same room as tile (36,16), it first steps aside to
            // (38,17). Otherwise the active character walks there directly.
            if (game.areaMap[game.otherPlayer.actor.col][game.otherPlayer.actor.row] == game.areaMap[36][16])
            {
              game.walkTo(game.otherPlayer.actor, 38, 17);
              game.subStep += 1;
            }
            else {
              game.walkTo(game.activePlayer.actor, 36, 16);
              game.subStep = 3;
            }
          }
          break;
        case 2:
          // The active hero starts toward (36,16) only after the other hero has stopped on
          // (38,17).
          if ((!Game.isMoving(game.otherPlayer.actor)) && (game.otherPlayer.actor.col == 38) && (game.otherPlayer.actor.row == 17))
          {
            Game.setFacing(game.otherPlayer.actor, 5);
            game.walkTo(game.activePlayer.actor, 36, 16);
            game.subStep = 3;
          }
          break;
        case 3:
          if ((!Game.isMoving(game.activePlayer.actor)) && (game.activePlayer.actor.col == 36) && (game.activePlayer.actor.row == 16))
          {
            Game.setFacing(game.activePlayer.actor, 7);
            game.showMessage(0, 2, Game.getText(96));
            game.subStep += 1;
          }
          break;
        case 4:
          if (Game.gameState != 131)
          {
            game.setAnimation(game.activePlayer.actor, 8);
            // counter starts at 39 and rises by one every 200 ms over steps 5 to 8, reaching 43;
            // step 9 then resets it to 0.
            game.counter = 39;
            game.subStep += 1;
            // marker must still refer to an actor here, such as the one created by script
            // 840.
            game.marker.visible = false;
            game.stepStartTime = game.currentTime;
          }
          break;
        case 5:
        case 6:
        case 7:
        case 8:
          if (elapsed > 200L)
          {
            game.counter += 1;
            game.stepStartTime = game.currentTime;
            game.subStep += 1;
          }
          break;
        case 9:
          if (elapsed > 250L)
          {
            game.counter = 0;
            game.setAnimation(game.activePlayer.actor, 0);
            game.showMessage(0, 2, Game.getText(97));
            game.subStep += 1;
          }
          break;
        case 10:
          if (Game.gameState != 131)
          {
            game.hideObject(227);
            // exitOpened is what script 710 needs before the heroes can leave.
            game.exitOpened = true;
            advanceStep(true);
          }
          break;
        }
      }
      result = 1;
      break;
    case 860:
      switch (Game.scriptPhase) {
      default:
        return 0;
      case 0:
        // Jumps straight to phase 3 without advanceStep. From there only the finishing call is
        // used, once gameState is 384, the value script 670 sets in step 19.
        Game.scriptPhase = 3;
        return 1;
      case 3:
        if (Game.gameState == 384) {
          advanceStep(true);
        }
        return 1;
      }

    case 870:
      // Chooses the text from the two visit bits: bit 0 alone gives 104, bit 1 alone gives 105,
      // and neither or both gives 106. The script ends in the same frame, with no phase handling.
      if (((game.visitedFlags & 0x1) == 0) || ((game.visitedFlags & 0x2) == 0))
      {
        if ((game.visitedFlags & 0x1) != 0) {
          game.showMessage(0, 2, Game.getText(104));
        }
        else if ((game.visitedFlags & 0x2) != 0) {
          game.showMessage(0, 2, Game.getText(105));
        } else {
          game.showMessage(0, 2, Game.getText(106));
        }
      }
      else
      {
        game.showMessage(0, 2, Game.getText(106));
      }
      advanceStep(true);
      result = 1;
    }

    return result;
  }

  // Moves the two columns of tile objects to start at the given row; tiles past the bottom edge are hidden.
  private static void highlightCells(int startY) {
    // Each object is moved first and then shown or hidden by its row, so a hidden object still
    // takes the new position. The first column is 222 and then 190 to 204, at column 38 on rows
    // startY to startY+15. Example: startY 39 shows 222 and 190 to 196 on rows 39 to 46, and hides
    // 197 to 204.
    game.moveObject(222, 38, startY);
    if (startY > 46) {
      game.hideObject(222);
    }
    else {
      game.showObject(222);
    }
    game.moveObject(190, 38, startY + 1);
    if (startY + 1 > 46) {
      game.hideObject(190);
    }
    else {
      game.showObject(190);
    }
    game.moveObject(191, 38, startY + 2);
    if (startY + 2 > 46) {
      game.hideObject(191);
    }
    else {
      game.showObject(191);
    }
    game.moveObject(192, 38, startY + 3);
    if (startY + 3 > 46) {
      game.hideObject(192);
    }
    else {
      game.showObject(192);
    }
    game.moveObject(193, 38, startY + 4);
    if (startY + 4 > 46) {
      game.hideObject(193);
    }
    else {
      game.showObject(193);
    }
    game.moveObject(194, 38, startY + 5);
    if (startY + 5 > 46) {
      game.hideObject(194);
    }
    else {
      game.showObject(194);
    }
    game.moveObject(195, 38, startY + 6);
    if (startY + 6 > 46) {
      game.hideObject(195);
    }
    else {
      game.showObject(195);
    }
    game.moveObject(196, 38, startY + 7);
    if (startY + 7 > 46) {
      game.hideObject(196);
    }
    else {
      game.showObject(196);
    }
    game.moveObject(197, 38, startY + 8);
    if (startY + 8 > 46) {
      game.hideObject(197);
    }
    else {
      game.showObject(197);
    }
    game.moveObject(198, 38, startY + 9);
    if (startY + 9 > 46) {
      game.hideObject(198);
    }
    else {
      game.showObject(198);
    }
    game.moveObject(199, 38, startY + 10);
    if (startY + 10 > 46) {
      game.hideObject(199);
    }
    else {
      game.showObject(199);
    }
    game.moveObject(200, 38, startY + 11);
    if (startY + 11 > 46) {
      game.hideObject(200);
    }
    else {
      game.showObject(200);
    }
    game.moveObject(201, 38, startY + 12);
    if (startY + 12 > 46) {
      game.hideObject(201);
    }
    else {
      game.showObject(201);
    }
    game.moveObject(202, 38, startY + 13);
    if (startY + 13 > 46) {
      game.hideObject(202);
    }
    else {
      game.showObject(202);
    }
    game.moveObject(203, 38, startY + 14);
    if (startY + 14 > 46) {
      game.hideObject(203);
    }
    else {
      game.showObject(203);
    }
    game.moveObject(204, 38, startY + 15);
    if (startY + 15 > 46) {
      game.hideObject(204);
    }
    else {
      game.showObject(204);
    }
    // the second column runs two rows higher
    int lowerY = startY - 2;
    // lowerY + k > 44 is the same test as startY + k > 46, so each second-column object is hidden
    // exactly when the first-column object at the same offset is. With startY 39, objects 223 and
    // 205 to 211 stay shown.
    game.moveObject(223, 35, lowerY);
    if (lowerY > 44)
      game.hideObject(223);
    else {
      game.showObject(223);
    }
    game.moveObject(205, 35, lowerY + 1);
    if (lowerY + 1 > 44)
      game.hideObject(205);
    else {
      game.showObject(205);
    }
    game.moveObject(206, 35, lowerY + 2);
    if (lowerY + 2 > 44)
      game.hideObject(206);
    else {
      game.showObject(206);
    }
    game.moveObject(207, 35, lowerY + 3);
    if (lowerY + 3 > 44)
      game.hideObject(207);
    else {
      game.showObject(207);
    }
    game.moveObject(208, 35, lowerY + 4);
    if (lowerY + 4 > 44)
      game.hideObject(208);
    else {
      game.showObject(208);
    }
    game.moveObject(209, 35, lowerY + 5);
    if (lowerY + 5 > 44)
      game.hideObject(209);
    else {
      game.showObject(209);
    }
    game.moveObject(210, 35, lowerY + 6);
    if (lowerY + 6 > 44)
      game.hideObject(210);
    else {
      game.showObject(210);
    }
    game.moveObject(211, 35, lowerY + 7);
    if (lowerY + 7 > 44)
      game.hideObject(211);
    else {
      game.showObject(211);
    }
    game.moveObject(212, 35, lowerY + 8);
    if (lowerY + 8 > 44)
      game.hideObject(212);
    else {
      game.showObject(212);
    }
    game.moveObject(213, 35, lowerY + 9);
    if (lowerY + 9 > 44)
      game.hideObject(213);
    else {
      game.showObject(213);
    }
    game.moveObject(214, 35, lowerY + 10);
    if (lowerY + 10 > 44)
      game.hideObject(214);
    else {
      game.showObject(214);
    }
    game.moveObject(215, 35, lowerY + 11);
    if (lowerY + 11 > 44)
      game.hideObject(215);
    else {
      game.showObject(215);
    }
    game.moveObject(216, 35, lowerY + 12);
    if (lowerY + 12 > 44)
      game.hideObject(216);
    else {
      game.showObject(216);
    }
    game.moveObject(217, 35, lowerY + 13);
    if (lowerY + 13 > 44)
      game.hideObject(217);
    else {
      game.showObject(217);
    }
    game.moveObject(218, 35, lowerY + 14);
    if (lowerY + 14 > 44)
      game.hideObject(218);
    else {
      game.showObject(218);
    }
    game.moveObject(219, 35, lowerY + 15);
    if (lowerY + 15 > 44)
      game.hideObject(219);
    else {
      game.showObject(219);
    }
    // Object 226 sits below the second column at startY+16, but it is checked against the first
    // column's limit of 46. startY 29 puts it on row 45, shown, while any startY from 31 up hides
    // it.
    game.moveObject(226, 35, startY + 16);
    if (startY + 16 > 46)
      game.hideObject(226);
    else {
      game.showObject(226);
    }
  }

  // Ends the current script when finished, otherwise moves on to its next phase.
  private static void advanceStep(boolean finished)
  {
    // Once phase 2 is reached, further calls do nothing, so a script that has already ended in
    // this frame cannot be advanced again.
    if (Game.scriptPhase == 2) {
      return;
    }
    if (finished)
    {
      Game.scriptPhase = 2;
      // With scriptId cleared to 0, no case in update() matches on later calls until a new script
      // id is set.
      Game.scriptId = 0;
      if (Game.storyMode)
      {
        // In story mode, music 2 is skipped only when the layer is 3 and the chapter is 5; outside
        // story mode it always plays when a script finishes.
        if ((game.currentLayer != 3) || (Game.storyChapter != 5)) {
          game.playMusic(2);
        }
      }
      else
      {
        game.playMusic(2);
      }
    }
    else
    {
      // Phases 0 and 3 both lead to phase 1. From phase 1, or any other phase but 2, the call
      // resets the phase to 0 and moves to scriptId + 1. This chains into the next script, as
      // script 730 does to reach 731.
      if ((Game.scriptPhase == 0) || (Game.scriptPhase == 3)) Game.scriptPhase = 1;
      else {
        Game.scriptPhase = 0;
        Game.scriptId += 1;
      }
    }
  }
}
