/**
 * Runs scripted quests and cutscenes one tick at a time. The caller polls update() over and over.
 * Each call switches on Game.scriptId and then on Game.scriptPhase, and returns 0 only when the id
 * has no case, otherwise 1 or 2. Phase 0 sets a quest up and usually resets game.step. Phase 1
 * moves game.step forward as timers pass, actors arrive or gameState leaves Game.MESSAGE, and some
 * quests wait in phase 3 until a world condition holds. Finishing branches call
 * Game.setBusy(true), while setups that leave work for later calls call setBusy(false). All state
 * is read from and written to the shared Game object that the constructor stores in a static
 * field, so a QuestRunner must be constructed before update() is first called.
 */
public final class QuestRunner {
    /**
     * Static, yet assigned by the constructor. Every runner therefore shares the Game passed most
     * recently, and update and the timer helpers throw NullPointerException if no runner has been
     * built yet.
     */
    private static Game game;

    /**
     * Only stores the given Game in the static field. Building a second runner replaces the game
     * that every later static call works on.
     */
    public QuestRunner(final Game game) {
        QuestRunner.game = game;
    }

    /**
     * Runs one tick of the current quest and returns its state. Any step whose wait condition is
     * false leaves game.step as it is, so the same test runs again on the next call. The 2 result
     * comes only from quests 30, 50, 60, 120, 220-240 and 250-330, and only from the branches that
     * assign it.
     */
    public static int update() {
        // Starts at 0. A known quest whose scriptPhase matches none of its cases also returns 0,
        // for example quest 0 in phase 3, because no assignment runs.
        int state = 0;
        // Computed once, before any branch runs. A branch that resets stateStart therefore sees
        // the new start only on the next call. Example: currentTime 5000 and stateStart 3900 give
        // elapsed 1100, which passes a "> 1000" test but not a "> 2000" one.
        final long elapsed = game.currentTime - game.stateStart;
        // Several ids share one body (220/230/240 and 250-330). Those bodies read the static
        // Game.scriptId again inside to choose their door slot and value.
        switch (Game.scriptId) {
            // Quest 0 sets up map 1 and the hero/ally pairing in phase 0, then in phase 1 only
            // waits for its opening line to be dismissed.
            case 0:
                switch (Game.scriptPhase) {
                    case 0:
                        game.setMap(1);
                        // Later quests mostly move activePlayer and otherPlayer rather than hero
                        // and ally. This assignment decides which actor those references point to
                        // until something else swaps them.
                        game.activePlayer = game.hero;
                        game.otherPlayer = game.ally;
                        game.pairState = 1;
                        game.setTracking(game.activePlayer.actor, true);
                        game.say(3, 0, Game.text(47));
                        // setPosition writes col and row straight into the actor, with no walk and
                        // no arrival state. The ally jumps to cell 1,0 on this call.
                        setPosition(game.ally.actor, 1, 0);
                        game.step = 0;
                        // Phase 0 ends with setBusy(false) and a return of 1. The dialogue started
                        // above is then handled by the phase 1 branch below.
                        Game.setBusy(false);
                        Game.needRedraw = true;
                        state = 1;
                        break;
                    case 1:
                        // Any gameState other than 131 counts as a confirm. While gameState is 131
                        // the quest stays on this step and keeps returning 1.
                        if (Game.gameState != Game.MESSAGE) {
                            Game.setBusy(true);
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 10 is a cutscene of steps 0 to 27 on map 2. Phase 0 places the actors and
            // starts the hero's walk, and phase 1 moves on one step each time the current step's
            // condition holds.
            case 10:
                switch (Game.scriptPhase) {
                    case 0:
                        game.setMap(2);
                        // The first spawn is not stored. guardA keeps the second spawn so that
                        // steps 6 to 13 can change its state, animation and offset and test its
                        // cell.
                        game.spawn(0, 29, 47, 3);
                        game.guardA = game.spawn(2, 25, 37, 3);
                        game.setActorState(game.guardA, 0);
                        game.guardA.solid = true;
                        // Step 0 waits for the hero to stop on exactly this cell. If the walk ends
                        // anywhere else, the cutscene stays on step 0.
                        game.moveActor(game.hero.actor, 27, 43);
                        game.step = 0;
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Both tests are needed. An idle actor may have stopped short, and
                                // an actor on the cell may still be animating. stateStart is reset
                                // on arrival so that step 1's one-second wait counts from that
                                // moment.
                                if (!Game.isBusy(game.hero.actor) && isAt(game.hero.actor, 27, 43)) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 1:
                                // More than 1000 ms after arrival, text 49 is shown. Step 2 then
                                // holds until gameState has left Game.MESSAGE.
                                if (elapsed > 1000L) {
                                    ++game.step;
                                    game.say(0, Game.text(49));
                                }
                                break;
                            case 2:
                                // The clock restarts here, so step 3 waits a further second after
                                // the dialogue before sending the hero on to 25,40.
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.setAnim(game.hero.actor, 1);
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 3:
                                if (elapsed > 1000L) {
                                    game.moveActor(game.hero.actor, 25, 40);
                                    ++game.step;
                                }
                                break;
                            case 4:
                                // Same idle-and-on-cell test as step 0, now for 25,40. The hero's
                                // animation is set before text 50 appears.
                                if (!Game.isBusy(game.hero.actor) && isAt(game.hero.actor, 25, 40)) {
                                    ++game.step;
                                    Game.setAnim(game.hero.actor, 3);
                                    game.say(0, Game.text(50));
                                }
                                break;
                            case 5:
                                // Confirming text 50 only restarts the clock. The guard and ally
                                // changes in step 6 come half a second later.
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 6:
                                // In one tick the guard's animation and sound start, a second
                                // actor is spawned at 30,47, and the ally is frozen with sprite
                                // 127 and sent to 25,42. Step 9 waits for that walk.
                                if (elapsed > 500L) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                    Game.setAnim(game.guardA, 7);
                                    Game.playSound(25);
                                    game.spawn(1, 30, 47, 3);
                                    game.ally.frozen = true;
                                    game.ally.actor.sprite = 127;
                                    game.moveActor(game.ally.actor, 25, 42);
                                }
                                break;
                            case 7:
                                // guardA gets state 1 one second after step 6. No moveActor is
                                // issued for guardA in this quest, so step 8 relies on the guard
                                // reaching 25,38 by other means after this state change.
                                if (elapsed > 1000L) {
                                    ++game.step;
                                    game.setActorState(game.guardA, 1);
                                }
                                break;
                            case 8:
                                // Only the guard's cell is tested here, not its busy state. The
                                // line is shown as soon as col and row read 25,38.
                                if (isAt(game.guardA, 25, 38)) {
                                    ++game.step;
                                    game.say(0, Game.text(51));
                                }
                                break;
                            case 9:
                                // Once the ally is idle on 25,42, it is unfrozen and its sprite
                                // goes from the 127 set in step 6 to 6. The held item and both
                                // actor states are changed in the same tick, so they switch
                                // together.
                                if (!Game.isBusy(game.ally.actor) && isAt(game.ally.actor, 25, 42)) {
                                    Game.setAnim(game.ally.actor, 3);
                                    game.ally.frozen = false;
                                    game.setHeldItem(1, 2);
                                    game.ally.actor.sprite = 6;
                                    game.setActorState(game.ally.actor, 9);
                                    ++game.step;
                                    Game.setAnim(game.hero.actor, 7);
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 10:
                                // setHeldItem is called again here with 127 and 1, and the hero's
                                // sprite becomes 127. This quest never restores the hero's sprite.
                                if (elapsed > 500L) {
                                    game.setHeldItem(127, 1);
                                    game.hero.actor.sprite = 127;
                                    game.setActorState(game.hero.actor, 11);
                                    ++game.step;
                                    game.say(0, Game.text(52));
                                }
                                break;
                            case 11:
                                // Steps 11 and 12 chain two lines, the first with speaker 0 and
                                // the second with speaker 1. The effect in step 12 fires only
                                // after both are dismissed.
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(1, Game.text(53));
                                }
                                break;
                            case 12:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    // The effect id is offset from the ally's current direction value,
                                    // so it depends on the direction the ally is facing at this
                                    // moment.
                                    game.spawnEffect(game.ally.actor.direction + 21, game.ally.actor.col, game.ally.actor.row, 0, 0);
                                    // timer, stateStart, the screen clear and sound 13 are all set
                                    // in the same tick as the effect. Step 13's half-second wait
                                    // counts from here.
                                    game.timer = 100;
                                    game.stateStart = game.currentTime;
                                    Game.clearScreen();
                                    Game.playSound(13);
                                }
                                break;
                            case 13:
                                // guardA gets state 3 and its yOffset is set to 0 together. The
                                // next step's one-second wait starts from this tick.
                                if (elapsed > 500L) {
                                    game.setActorState(game.guardA, 3);
                                    game.guardA.yOffset = 0;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 14:
                                // Both main actors return to state 0 one second later, and the
                                // hero's animation is then set twice more: 3 here and 7 in step
                                // 15.
                                if (elapsed > 1000L) {
                                    game.setActorState(game.ally.actor, 0);
                                    game.setActorState(game.hero.actor, 0);
                                    Game.setAnim(game.hero.actor, 3);
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 15:
                                if (elapsed > 1000L) {
                                    Game.setAnim(game.hero.actor, 7);
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 16:
                                // Text 54 comes half a second after the hero's animation 7. Step
                                // 17 then sends the ally one cell up, to 25,41.
                                if (elapsed > 500L) {
                                    ++game.step;
                                    game.say(0, Game.text(54));
                                }
                                break;
                            case 17:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.moveActor(game.ally.actor, 25, 41);
                                }
                                break;
                            case 18:
                                // Arrival is detected by the ally's dx and dy both being -1, the
                                // same test used elsewhere in this method after moveActor, rather
                                // than by comparing the cell with 25,41. setMap(2) is then called
                                // a second time.
                                if (game.ally.actor.dx == -1 && game.ally.actor.dy == -1) {
                                    game.setMap(2);
                                    ++game.step;
                                    game.say(0, Game.text(55));
                                }
                                break;
                            case 19:
                                // Steps 19 to 26 form a chain of lines. Each step waits for
                                // gameState to leave Game.MESSAGE, moves step on and shows the
                                // next line, so every line needs its own confirm.
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(1, Game.text(56));
                                }
                                break;
                            case 20:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 1, Game.text(57));
                                }
                                break;
                            case 21:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(58));
                                }
                                break;
                            case 22:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 1, Game.text(59));
                                }
                                break;
                            case 23:
                                // Step 23 shows a help page instead of a line of dialogue. Step 24
                                // uses the same Game.MESSAGE test to wait for it.
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    // This opens help page 2 (granting item 2) while the quest is still
                                    // mid-sequence. The next tick waits for gameState to leave 131 before
                                    // step 24 runs.
                                    game.showHelpPage(2);
                                }
                                break;
                            case 24:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 1, Game.text(60));
                                }
                                break;
                            case 25:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 6, Game.text(61));
                                }
                                break;
                            case 26:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 6, Game.text(62));
                                }
                                break;
                            case 27:
                                // The last step sets the finish flags and calls Game.finish(),
                                // then clears hintShown after finish returns. step is not raised,
                                // so this step runs again on any later phase 1 call that finds no
                                // message open.
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.finished = true;
                                    Game.setBusy(true);
                                    Game.hudVisible = true;
                                    Game.finish();
                                    Game.hintShown = false;
                                }
                                break;
                        }
                        // Phase 1 returns 1 whichever step ran. A step whose condition fails does
                        // nothing else on this call.
                        state = 1;
                        break;
                }
                break;
            // Quest 20 runs the same way in every phase and ends on its first call. helperActor is
            // assigned in quest 90's step 2, so before that the quest hides the matching extras
            // instead.
            case 20:
                if (game.helperActor != null) {
                    setPosition(game.helperActor, 5, 0);
                    game.helperActor.visible = false;
                } else {
                    // Reads extras[0] to extras[24], so extras needs at least 25 non-null entries.
                    // Every extra of kind 5 among them is moved to 5,0 and hidden, not just the
                    // first one.
                    for (int i = 0; i < 25; ++i) {
                        if (game.extras[i].kind == 5) {
                            setPosition(game.extras[i], 5, 0);
                            game.extras[i].visible = false;
                        }
                    }
                }
                Game.setBusy(true);
                state = 1;
                break;
            case 30:
                switch (Game.scriptPhase) {
                    case 0:
                        // Event flag 31 is set before the variant is read, so it is recorded on
                        // every entry to phase 0 of this quest, whichever branch follows.
                        game.setEventFlag((byte) 31);
                        // Variant 0 moves to variant 2 and ends at once. Any other variant moves
                        // to variant 3 and leaves the quest running so that phase 1 can start
                        // showing help page 26. Quest 60 mirrors this with variant 1, so entering both in turn
                        // always ends at 3.
                        if (game.variant == 0) {
                            game.disableSub(2, 7);
                            game.enableSub(2, 0);
                            game.enableSub(2, 3);
                            game.variant = 2;
                            Game.setBusy(true);
                        } else {
                            game.disableSub(2, 1);
                            game.disableSub(2, 4);
                            game.enableSub(2, 2);
                            game.enableSub(2, 5);
                            game.enableSub(2, 6);
                            game.variant = 3;
                            // Help page 8, the reset of step and setBusy(false) happen only in the
                            // variant-3 branch. The variant-2 branch ends at once.
                            game.showHelpPage(8);
                            game.step = 0;
                            Game.setBusy(false);
                        }
                        // Phase 0 returns 2 in both branches. The caller sees the same value
                        // whether the quest ended or went on to phase 1.
                        state = 2;
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            // step is 0 only on the first confirm after the variant-3 setup. That
                            // confirm opens help page 26 and sets step 1, and the next confirm ends
                            // the quest.
                            if (game.step != 0) {
                                Game.setBusy(true);
                                state = 2;
                            } else {
                                game.showHelpPage(26);
                                game.step = 1;
                                state = 1;
                            }
                        } else {
                            state = 1;
                        }
                        break;
                }
                break;
            // Quest 40 is a word lock. When done is already true, the quest ends at once.
            // Otherwise it opens a text entry with prompt text 87 and a second argument of 5.
            case 40:
                switch (Game.scriptPhase) {
                    case 0:
                        if (game.done) {
                            Game.setBusy(true);
                            state = 1;
                        } else {
                            game.openTextInput(Game.text(87), (byte) 5);
                            Game.setBusy(false);
                            state = 1;
                        }
                        break;
                    case 1:
                        // State 137 keeps the text entry open. Any other state checks the entered code and
                        // ends the quest whether or not it matched.
                        if (Game.gameState != Game.TEXT_ENTRY) {
                            // Letters are compared one by one, so indexes 0 to 4 are read and
                            // game.code must hold at least five characters when the entry closes,
                            // or charAt throws. Input that begins with the five matching letters
                            // and has more after them also passes.
                            if (game.code.charAt(0) == 'R' && game.code.charAt(1) == 'A' && game.code.charAt(2) == 'V' && game.code.charAt(3) == 'E' && game.code.charAt(4) == 'N') {
                                // The blocked cell under tile 545 is set to -1 and the tile is
                                // enabled. phase2 is set to 0, which quest 800 compares with 1.
                                game.blocked[game.tiles[545].col][game.tiles[545].row] = -1;
                                game.done = true;
                                game.phase2 = 0;
                                game.enable(545);
                                game.refresh();
                                Game.playSound(11);
                            } else {
                                // A wrong entry only shows text 89. done stays false, so the next
                                // run of this quest opens the entry again.
                                game.say(0, 2, Game.text(89));
                            }
                            Game.setBusy(true);
                            state = 1;
                            break;
                        }
                        state = 1;
                        break;
                    // Any phase other than 0 and 1 returns 1 and does nothing, so an unexpected
                    // phase leaves the quest waiting.
                    default:
                        state = 1;
                        break;
                }
                break;
            // Quest 50 spawns guardA on row 30 next to the other player, shows text 63 with
            // tracking on the guard, and then waits in phase 3 for the guard's state.
            case 50:
                switch (Game.scriptPhase) {
                    case 0:
                        // The path is cleared before the spawn. clearActors is called after it, so
                        // the new guard is created before that call.
                        game.clearPath();
                        // The spawn column is chosen so that it never lands on the other player.
                        // Someone standing on 29,30 gets the guard at 30,30, and any other
                        // position, including 30,30, gets 29,30.
                        if (game.otherPlayer.actor.col == 29 && game.otherPlayer.actor.row == 30) {
                            game.guardA = game.spawn(2, 30, 30, 7);
                        } else {
                            game.guardA = game.spawn(2, 29, 30, 7);
                        }
                        game.clearActors();
                        game.setTracking(game.guardA, true);
                        game.say(0, 2, Game.text(63));
                        game.step = 0;
                        Game.setBusy(false);
                        state = 2;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // The camera is put back on the guard on every tick while waiting, because
                                // other code may release it between ticks.
                                game.setTracking(game.guardA, true);
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.setTracking(game.activePlayer.actor, true);
                                    // Phase 3 is entered by writing Game.scriptPhase directly.
                                    // step is left at 1, and phase 3 never reads it.
                                    Game.scriptPhase = 3;
                                }
                                break;
                        }
                        state = 1;
                        break;
                    case 3:
                        // guardA.state is polled on every call. State 4 ends the quest with a
                        // return of 2, and any other state returns 1, so a guard that never
                        // reaches 4 leaves the quest in phase 3.
                        if (game.guardA.state == 4) {
                            Game.setBusy(true);
                            state = 2;
                        } else {
                            state = 1;
                        }
                        break;
                }
                break;
            // Quest 60 mirrors quest 30 with event flag 32. Variant 0 becomes 1 and subs 1 and 4
            // are enabled. Any other variant disables subs 0 and 3, which quest 30 enabled, and
            // moves to variant 3.
            case 60:
                switch (Game.scriptPhase) {
                    case 0:
                        game.setEventFlag((byte) 32);
                        if (game.variant == 0) {
                            game.disableSub(2, 7);
                            game.enableSub(2, 1);
                            game.enableSub(2, 4);
                            game.variant = 1;
                            Game.setBusy(true);
                        } else {
                            game.disableSub(2, 0);
                            game.disableSub(2, 3);
                            game.enableSub(2, 2);
                            game.enableSub(2, 5);
                            game.enableSub(2, 6);
                            game.variant = 3;
                            game.showHelpPage(8);
                            game.step = 0;
                            Game.setBusy(false);
                        }
                        state = 2;
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            if (game.step != 0) {
                                Game.setBusy(true);
                                state = 2;
                            } else {
                                game.showHelpPage(26);
                                game.step = 1;
                                state = 1;
                            }
                        } else {
                            state = 1;
                        }
                        break;
                }
                break;
            // Quest 70 spawns a marker and two guards and shows text 64. It then waits in phase 3
            // until both guards are dealt with, and afterwards walks the pair into place for a
            // long exchange of lines.
            case 70:
                switch (Game.scriptPhase) {
                    case 0:
                        // marker, guardA and guardB are stored in game because phase 3 and steps 3
                        // to 19 read them. guardA and marker replace any actor an earlier quest
                        // left there.
                        game.marker = game.spawn(3, 33, 19, 1);
                        game.guardA = game.spawn(11, 37, 21, 7);
                        game.guardB = game.spawn(11, 24, 19, 1);
                        game.clearActors();
                        game.step = 0;
                        Game.setBusy(false);
                        game.setTracking(game.marker, true);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Step 0 has no wait. It shows text 64 on the first phase 1 call
                                // and moves straight to step 1.
                                game.say(0, 3, Game.text(64));
                                ++game.step;
                                break;
                            case 1:
                                // Tracking is set on the marker again on every call while the line
                                // is open, as in quest 50, and moved to the active player once it
                                // closes.
                                game.setTracking(game.marker, true);
                                if (Game.gameState != Game.MESSAGE) {
                                    game.setTracking(game.activePlayer.actor, true);
                                    // step is left at 1 when phase 3 begins. Phase 3 later sets it
                                    // to 3 directly, so step 2 never runs.
                                    Game.scriptPhase = 3;
                                }
                                break;
                            case 3:
                                // Puts the partner next to the active player. Hero active on 29,29
                                // sends the ally to 30,29, and hero active elsewhere makes the
                                // ally visible on layer 0 and places it on 29,29. With the ally
                                // active, the hero goes to 29,29 when the ally is on 30,29, and
                                // otherwise is shown and placed on 30,29.
                                if (game.activePlayer == game.hero) {
                                    if (isAt(game.hero.actor, 29, 29)) {
                                        setPosition(game.ally.actor, 30, 29);
                                    } else {
                                        game.ally.layer = 0;
                                        game.ally.actor.visible = true;
                                        setPosition(game.ally.actor, 29, 29);
                                    }
                                } else if (isAt(game.ally.actor, 30, 29)) {
                                    setPosition(game.hero.actor, 29, 29);
                                } else {
                                    game.hero.layer = 0;
                                    game.hero.actor.visible = true;
                                    setPosition(game.hero.actor, 30, 29);
                                }
                                // Both actors are frozen with sprite 127 while their walks run.
                                // Steps 4 to 8 unfreeze each one when it arrives.
                                game.ally.frozen = true;
                                game.ally.actor.sprite = 127;
                                game.hero.frozen = true;
                                game.hero.actor.sprite = 127;
                                // The hero walks to whichever of columns 32 and 35 on row 21 is
                                // nearer. Integer columns cannot tie, because that would need
                                // 33.5. Column 33 or less gives 32, and column 34 or more gives
                                // 35.
                                if (Math.abs(game.hero.actor.col - 32) < Math.abs(game.hero.actor.col - 35)) {
                                    game.moveActor(game.hero.actor, 32, 21);
                                } else {
                                    game.moveActor(game.hero.actor, 35, 21);
                                }
                                game.moveActor(game.ally.actor, 32, 24);
                                ++game.step;
                                break;
                            case 4:
                                // This plays music 1 on every tick of this step while pairState is
                                // 2. sfx = 2 is kept so that step 19 replays it once and then
                                // clears it.
                                if (game.pairState == 2) {
                                    game.playMusic(1);
                                    game.sfx = 2;
                                }
                                // The ally's arrival block is repeated in steps 4, 6, 7 and 8,
                                // because the ally may reach 32,24 during any of them. Once the
                                // ally is there, it runs again on every call of those steps.
                                if (!Game.isBusy(game.ally.actor) && isAt(game.ally.actor, 32, 24)) {
                                    game.ally.frozen = false;
                                    game.setActorState(game.ally.actor, 0);
                                    Game.setAnim(game.ally.actor, 1);
                                }
                                // The hero is done when it is idle and its target has been cleared
                                // to -1,-1. This covers both possible targets, 32,21 and 35,21,
                                // without naming either.
                                if (!Game.isBusy(game.hero.actor) && game.hero.actor.dx == -1 && game.hero.actor.dy == -1) {
                                    game.hero.frozen = false;
                                    game.setActorState(game.hero.actor, 0);
                                    Game.setAnim(game.hero.actor, 3);
                                    game.moveActor(game.marker, 39, 24);
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 5:
                                // A quarter of a second after the hero arrives, text 65 is shown.
                                // The marker's walk to 39,24 started in step 4 continues
                                // meanwhile.
                                if (elapsed > 250L) {
                                    game.say(0, 0, Game.text(65));
                                    ++game.step;
                                }
                                break;
                            case 6:
                                if (!Game.isBusy(game.ally.actor) && isAt(game.ally.actor, 32, 24)) {
                                    game.ally.frozen = false;
                                    game.setActorState(game.ally.actor, 0);
                                    Game.setAnim(game.ally.actor, 1);
                                }
                                if (Game.gameState != Game.MESSAGE) {
                                    // After text 65, the hero walks to 33,19, the cell where phase
                                    // 0 spawned the marker.
                                    game.moveActor(game.hero.actor, 33, 19);
                                    ++game.step;
                                }
                                break;
                            case 7:
                                if (!Game.isBusy(game.ally.actor) && isAt(game.ally.actor, 32, 24)) {
                                    game.ally.frozen = false;
                                    game.setActorState(game.ally.actor, 0);
                                    Game.setAnim(game.ally.actor, 1);
                                }
                                // Only the hero's target is checked here, not isBusy. direction is
                                // set as soon as the target clears.
                                if (game.hero.actor.dx == -1 && game.hero.actor.dy == -1) {
                                    game.hero.actor.direction = 1;
                                    ++game.step;
                                }
                                break;
                            case 8:
                                if (!Game.isBusy(game.ally.actor) && isAt(game.ally.actor, 32, 24)) {
                                    game.ally.frozen = false;
                                    game.setActorState(game.ally.actor, 0);
                                    Game.setAnim(game.ally.actor, 1);
                                }
                                // The marker's arrival at 39,24 sends it on to 51,26 and the hero
                                // to 33,24 in the same tick.
                                if (game.marker.dx == -1 && game.marker.dy == -1) {
                                    game.moveActor(game.marker, 51, 26);
                                    game.moveActor(game.hero.actor, 33, 24);
                                    ++game.step;
                                }
                                break;
                            case 9:
                                // On arrival the hero's direction is set to 5, and the clock
                                // restarts for step 10's half-second pause.
                                if (game.hero.actor.dx == -1 && game.hero.actor.dy == -1) {
                                    game.hero.actor.direction = 5;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 10:
                                if (elapsed > 500L) {
                                    ++game.step;
                                    game.say(0, 1, Game.text(66));
                                }
                                break;
                            case 11:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    Game.setAnim(game.hero.actor, 1);
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 12:
                                if (elapsed > 1000L) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(67));
                                }
                                break;
                            case 13:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 1, Game.text(68));
                                }
                                break;
                            case 14:
                                // Step 14 has no wait. It gives the hero state 1, and step 15
                                // waits until the hero is no longer busy before text 69.
                                game.setActorState(game.hero.actor, 1);
                                ++game.step;
                                break;
                            case 15:
                                if (!Game.isBusy(game.hero.actor)) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(69));
                                }
                                break;
                            case 16:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(70));
                                }
                                break;
                            case 17:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    // The ally is given state 1 after text 70. Step 18 waits for
                                    // the ally to be idle before text 71.
                                    game.setActorState(game.ally.actor, 1);
                                }
                                break;
                            case 18:
                                if (!Game.isBusy(game.ally.actor)) {
                                    ++game.step;
                                    game.say(0, 1, Game.text(71));
                                }
                                break;
                            case 19:
                                if (Game.gameState != Game.MESSAGE) {
                                    // An sfx of 0 means nothing is pending. Clearing it afterwards
                                    // stops the music from replaying on a later tick.
                                    if (game.sfx != 0) {
                                        game.playMusic(game.sfx);
                                        game.sfx = 0;
                                    }
                                    // The marker is hidden and the quest ends. step is not raised,
                                    // so the music test above runs at most once, because sfx is
                                    // cleared.
                                    game.marker.visible = false;
                                    Game.setBusy(true);
                                }
                                break;
                        }
                        state = 1;
                        break;
                    case 3:
                        // A guard counts as dealt with when its state is 4 or it is no longer
                        // visible, and both guards must be. Example: guardA in state 4 and guardB
                        // hidden returns to phase 1 at step 3. guardA in state 2 and still visible
                        // keeps waiting.
                        if ((game.guardA.state == 4 || !game.guardA.visible) && (game.guardB.state == 4 || !game.guardB.visible)) {
                            Game.scriptPhase = 1;
                            game.step = 3;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 80 enables tile 521 and then plays a short timed scene for the active player.
            // Sound and text 85 come after half a second, an animation after that line, text 168 a
            // second later, and the end after the last confirm.
            case 80:
                switch (Game.scriptPhase) {
                    case 0:
                        game.enable(521);
                        game.step = 0;
                        game.stateStart = game.currentTime;
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                if (elapsed > 500L) {
                                    Game.playSound(16);
                                    ++game.step;
                                    game.say(0, 6, Game.text(85));
                                }
                                break;
                            case 1:
                                if (Game.gameState != Game.MESSAGE) {
                                    // The animation goes to activePlayer, not to the hero, so it
                                    // follows whichever actor quest 0 or later code made active.
                                    Game.setAnim(game.activePlayer.actor, 1);
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 2:
                                if (elapsed > 1000L) {
                                    ++game.step;
                                    game.say(0, 2, Game.text(168));
                                }
                                break;
                            case 3:
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.setBusy(true);
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 90 walks the hero to 64,20 and spawns helperActor, drives it through states 1
            // and 5, waits in phase 3 until its yOffset is low enough, then sends it to 57,24
            // while the active player follows.
            case 90:
                switch (Game.scriptPhase) {
                    case 0:
                        // The walk is started before music 1 plays and before step 0 begins
                        // testing arrival.
                        game.moveActor(game.hero.actor, 64, 20);
                        game.step = 0;
                        game.playMusic(1);
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Arrival uses isStill and reads col and row directly, rather than
                                // the isBusy and isAt pair used elsewhere in this method.
                                if (game.isStill(game.hero.actor) && game.hero.actor.col == 64 && game.hero.actor.row == 20) {
                                    game.say(0, 0, Game.text(169));
                                    ++game.step;
                                }
                                break;
                            case 1:
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.setAnim(game.hero.actor, 5);
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 2:
                                if (elapsed > 2000L) {
                                    // helperActor is assigned here. Quests 20 and 390 test it for
                                    // null, and it is tracked and set to animation 1 and state 1
                                    // as soon as it appears.
                                    game.helperActor = game.spawn(5, 58, 25, 3);
                                    game.setTracking(game.helperActor, true);
                                    Game.setAnim(game.helperActor, 1);
                                    game.setActorState(game.helperActor, 1);
                                    ++game.step;
                                }
                                break;
                            case 3:
                            case 4:
                                // Steps 3 and 4 share one body. State 5 is therefore requested
                                // twice, each time after helperActor has gone back to state 0.
                                if (game.helperActor.state == 0) {
                                    game.setActorState(game.helperActor, 5);
                                    ++game.step;
                                }
                                break;
                            case 5:
                                if (game.helperActor.state == 0) {
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                            case 6:
                                // More than 700 ms after the last stateStart reset, the helper's
                                // animation is set to 3 and the clock restarts for step 7's
                                // half-second wait.
                                if (elapsed > 700L) {
                                    Game.setAnim(game.helperActor, 3);
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 7:
                                if (elapsed > 500L) {
                                    game.setActorState(game.helperActor, 5);
                                    ++game.step;
                                }
                            case 8:
                                if (game.helperActor.state == 0) {
                                    // step becomes 9, which has no case in phase 1. Phase 3
                                    // replaces it with 10, the value phase 1 handles next.
                                    game.clearMarkers();
                                    game.setTracking(game.hero.actor, false);
                                    Game.scriptPhase = 3;
                                    ++game.step;
                                }
                                break;
                            case 10:
                                // The helper becomes solid for its walk to 57,24. An active player
                                // on row 19 at column 62 or less is moved to 63,19. Example: a
                                // player at 60,19 goes to 63,19, and one at 60,18 is left alone.
                                game.helperActor.solid = true;
                                game.moveActor(game.helperActor, 57, 24);
                                ++game.step;
                                if (game.activePlayer.actor.col <= 62 && game.activePlayer.actor.row == 19) {
                                    game.moveActor(game.activePlayer.actor, 63, 19);
                                }
                                break;
                            case 11:
                                if (!Game.isBusy(game.activePlayer.actor)) {
                                    // On each call that finds the active player idle, the player
                                    // is sent toward the helper's current cell. The player
                                    // therefore keeps following while the helper moves.
                                    Game.moveTo(game.activePlayer.actor, game.helperActor.col, game.helperActor.row);
                                }
                                // Once the helper's target clears, it is hidden and made
                                // non-solid, markers are cleared and the quest ends. The ally's
                                // state is reset to 0 in the same tick.
                                if (game.helperActor.dx == -1 && game.helperActor.dy == -1) {
                                    game.helperActor.visible = false;
                                    game.helperActor.solid = false;
                                    game.clearMarkers();
                                    Game.setBusy(true);
                                    game.setActorState(game.ally.actor, 0);
                                    break;
                                }
                                // Until the helper arrives, it is put back into state 1 whenever
                                // something else has changed its state.
                                if (game.helperActor.state != 1) {
                                    game.setActorState(game.helperActor, 1);
                                    break;
                                }
                                break;
                        }
                        state = 1;
                        break;
                    case 3:
                        // yOffset is clamped up to baseY - 45 and then compared with that floor.
                        // Example: with baseY 60 the floor is 15, so a yOffset of 10 becomes 15
                        // and passes, while 20 keeps waiting. The cast to byte means the floor
                        // must fit -128..127.
                        if (game.helperActor.yOffset < game.helperActor.baseY - 45) {
                            game.helperActor.yOffset = (byte) (game.helperActor.baseY - 45);
                        }
                        if (game.helperActor.yOffset <= game.helperActor.baseY - 45) {
                            game.step = 10;
                            Game.setBusy(false);
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 100 runs the same in every phase and ends on its first call. It checks whether
            // part 1 of tile 11 is visible.
            case 100:
                // When that part is visible, disableSub(11, 1) is called and help page 47 is
                // shown. Otherwise text 72 is shown.
                if (game.tiles[11].parts[1].visible) {
                    game.disableSub(11, 1);
                    game.showHelpPage(47);
                } else {
                    game.say(0, 2, Game.text(72));
                }
                Game.setBusy(true);
                state = 1;
                break;
            // Quest 110 is a scene on 53,30 guarded by three checks. Each failed check ends the
            // quest at once with a return of 1.
            case 110:
                switch (Game.scriptPhase) {
                    case 0:
                        // This compares area ids, not coordinates, so the target standing on any
                        // cell with the same area id as 53,30 also blocks the scene.
                        if (game.areaMap[game.otherPlayer.actor.col][game.otherPlayer.actor.row] == game.areaMap[53][30] && game.otherPlayer.actor.visible) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (!isAt(game.activePlayer.actor, 55, 27)) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (game.progressStage != 1) {
                            Game.setBusy(true);
                            state = 1;
                        } else {
                            // The marker is given state 4 and tracked. The active player is frozen
                            // with sprite 127 and walked to 53,29, one cell above the marker.
                            game.marker = game.spawn(3, 53, 30, 1);
                            game.setActorState(game.marker, 4);
                            game.setTracking(game.marker, true);
                            game.activePlayer.frozen = true;
                            game.activePlayer.actor.sprite = 127;
                            game.moveActor(game.activePlayer.actor, 53, 29);
                            game.step = 0;
                            Game.setBusy(false);
                            state = 1;
                        }
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // On arrival the player is unfrozen and given state 11 and
                                // animation 7. The clock restarts for the one-second pause before
                                // text 183.
                                if (!Game.isBusy(game.activePlayer.actor) && isAt(game.activePlayer.actor, 53, 29)) {
                                    game.activePlayer.frozen = false;
                                    game.setActorState(game.activePlayer.actor, 11);
                                    Game.setAnim(game.activePlayer.actor, 7);
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 1:
                                if (elapsed > 1000L) {
                                    game.say(0, 2, Game.text(183));
                                    ++game.step;
                                }
                                break;
                            case 2:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 3:
                                if (elapsed > 2000L) {
                                    game.say(0, 3, Game.text(184));
                                    ++game.step;
                                }
                                break;
                            case 4:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 3, Game.text(185));
                                    ++game.step;
                                }
                                break;
                            case 5:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.setActorState(game.activePlayer.actor, 0);
                                    Game.setAnim(game.activePlayer.actor, 7);
                                    game.setTracking(game.activePlayer.actor, false);
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 6:
                                if (elapsed > 2000L) {
                                    game.say(0, 2, Game.text(186));
                                    ++game.step;
                                }
                                break;
                            case 7:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 2, Game.text(187));
                                    ++game.step;
                                }
                                break;
                            case 8:
                                if (Game.gameState != Game.MESSAGE) {
                                    // The player returns to state 11 and the marker is hidden.
                                    // counter starts at 30 for the frame sequence in the next
                                    // steps.
                                    game.setActorState(game.activePlayer.actor, 11);
                                    Game.setAnim(game.activePlayer.actor, 7);
                                    game.marker.visible = false;
                                    game.counter = 30;
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                // Steps 9 to 12 share one body, and each raises counter once after
                                // more than 200 ms. counter therefore goes from 30 to 34 over four
                                // steps, and step 13 holds it for 1.5 s before setting it to 0.
                                if (elapsed > 200L) {
                                    ++game.counter;
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 13:
                                if (elapsed > 1500L) {
                                    game.counter = 0;
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 14:
                                // Step 14 has no wait. It resets the player's state and shows text
                                // 188 on the same call.
                                game.setActorState(game.activePlayer.actor, 0);
                                game.say(0, 2, Game.text(188));
                                ++game.step;
                                break;
                            case 15:
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.setAnim(game.activePlayer.actor, 1);
                                    // progressStage moves from 1 to 2 together with the end, which
                                    // closes the check at the start of this quest.
                                    game.progressStage = 2;
                                    Game.setBusy(true);
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 120 first makes sure the other player is clear of 29,12, then counts ticks on
            // waitB in phase 3 before opening the passage.
            case 120:
                switch (Game.scriptPhase) {
                    case 0:
                        if (game.passageOpen) {
                            Game.setBusy(true);
                        }
                        // The active player's selectedItem is set to 0 before any other check,
                        // whatever branch follows.
                        game.activePlayer.selectedItem = 0;
                        // If the other player is on another layer or not on 29,12, the walk is
                        // skipped and the quest goes straight to phase 3. Otherwise that player
                        // first walks down one cell to 29,13.
                        if (game.otherPlayer.layer != 0 || !isAt(game.otherPlayer.actor, 29, 12)) {
                            // targetId, waitA and waitB are set the same way in both paths, so
                            // phase 3 always starts counting from a waitB of 0.
                            game.targetId = 532;
                            game.waitA = 0;
                            game.waitB = 0;
                            Game.scriptPhase = 3;
                            state = 1;
                            break;
                        }
                        game.step = 0;
                        game.moveActor(game.otherPlayer.actor, 29, 13);
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Once the other player is idle on 29,13, phase 3 is entered by
                                // writing scriptPhase, and step stays 0.
                                if (!Game.isBusy(game.otherPlayer.actor) && isAt(game.otherPlayer.actor, 29, 13)) {
                                    game.targetId = 532;
                                    game.waitA = 0;
                                    game.waitB = 0;
                                    Game.scriptPhase = 3;
                                    break;
                                }
                                break;
                        }
                        state = 1;
                        break;
                    case 3:
                        // Counts calls rather than time. Starting from 0, calls 1 to 35 raise
                        // waitB to 35 and call 36 opens the passage by disabling 532 and enabling
                        // 74 and 536, with a return of 2.
                        if (game.waitB >= 35) {
                            game.disable(532);
                            game.enable(74);
                            game.enable(536);
                            game.passageOpen = true;
                            Game.setBusy(true);
                            state = 2;
                        } else {
                            ++game.waitB;
                            state = 1;
                        }
                        break;
                }
                break;
            // Quest 130 walks a marker up to the hero, plays a long dialogue, then sends the
            // marker through tiles 234/235. Every side and offset depends on goLeft.
            case 130:
                switch (Game.scriptPhase) {
                    case 0:
                        // Setup requires, in order, an active actor of kind 0, the other player
                        // outside the area of 64,20 or hidden, the active player on 67,18, 58,25
                        // or 58,24, and helperState 1. Any failure ends the quest.
                        if (game.activePlayer.actor.kind != 0) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (game.areaMap[game.otherPlayer.actor.col][game.otherPlayer.actor.row] == game.areaMap[64][20] && game.otherPlayer.actor.visible) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (!isAt(game.activePlayer.actor, 67, 18) && !isAt(game.activePlayer.actor, 58, 25) && !isAt(game.activePlayer.actor, 58, 24)) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (game.helperState != 1) {
                            Game.setBusy(true);
                            state = 1;
                        } else {
                            // The marker is spawned at 64,21. Its column of 64 is then compared
                            // with the active player's column to choose the side.
                            game.marker = game.spawn(3, 64, 21, 5);
                            game.step = 0;
                            Game.setBusy(false);
                            // goLeft is true when the active player's column is greater than 64.
                            // Example: a player on 67,18 sets goLeft, and a player on 58,25 does
                            // not and walks to 62,23 instead.
                            if (game.activePlayer.actor.col > game.marker.col) {
                                // The active player's yOffset is saved before the spawn and the
                                // hero's move and written back after them, so those two calls
                                // leave it as it was.
                                final byte test = game.activePlayer.actor.yOffset;
                                game.goLeft = true;
                                game.spawn(0, game.tiles[545].col, game.tiles[545].row, 7);
                                Game.setAnim(game.hero.actor, 7);
                                game.moveActor(game.hero.actor, game.tiles[545].col, game.tiles[545].row + 2);
                                game.activePlayer.actor.yOffset = test;
                            } else {
                                game.goLeft = false;
                                game.moveActor(game.activePlayer.actor, 62, 23);
                            }
                            game.setTracking(game.marker, true);
                            state = 1;
                        }
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Waits on game.hero even when the else branch moved activePlayer.
                                // The clock restarts here, and the marker's animation depends on
                                // goLeft.
                                if (!Game.isBusy(game.hero.actor)) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                    if (game.goLeft) {
                                        Game.setAnim(game.marker, 1);
                                        break;
                                    }
                                    Game.setAnim(game.marker, 7);
                                    break;
                                }
                                break;
                            case 1:
                                // One second later the marker walks to the cell below the hero
                                // (goLeft) or to the right of the hero, and the hero turns with
                                // animation 5 or 3.
                                if (elapsed > 1000L) {
                                    if (game.goLeft) {
                                        game.moveActor(game.marker, game.hero.actor.col, game.hero.actor.row + 1);
                                        Game.setAnim(game.hero.actor, 5);
                                    } else {
                                        game.moveActor(game.marker, game.hero.actor.col + 1, game.hero.actor.row);
                                        Game.setAnim(game.hero.actor, 3);
                                    }
                                    ++game.step;
                                    break;
                                }
                                break;
                            case 2:
                                if (game.goLeft) {
                                    // While the marker is still more than one row above the hero's
                                    // position offset, the hero's animation is set to 7 on each
                                    // call. The step ends when the marker is idle on the cell just
                                    // below the hero.
                                    if (game.marker.row > game.hero.actor.row - 1) {
                                        Game.setAnim(game.hero.actor, 7);
                                    }
                                    // Both the cell and an idle marker are required, so a marker
                                    // passing through that cell does not end the step.
                                    if (isAt(game.marker, game.hero.actor.col, game.hero.actor.row + 1) && !Game.isBusy(game.marker)) {
                                        Game.setAnim(game.marker, 3);
                                        ++game.step;
                                        game.stateStart = game.currentTime;
                                        break;
                                    }
                                    break;
                                } else {
                                    // This mirrors the goLeft branch along columns. The hero gets
                                    // animation 1 while the marker is still more than one column
                                    // to the right, and the step ends when the marker is idle one
                                    // column to the right.
                                    if (game.marker.col > game.hero.actor.col + 1) {
                                        Game.setAnim(game.hero.actor, 1);
                                    }
                                    if (isAt(game.marker, game.hero.actor.col + 1, game.hero.actor.row) && !Game.isBusy(game.marker)) {
                                        Game.setAnim(game.marker, 5);
                                        ++game.step;
                                        game.stateStart = game.currentTime;
                                        break;
                                    }
                                    break;
                                }
                            case 3:
                                if (elapsed > 500L) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(170));
                                }
                                break;
                            case 4:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 3, Game.text(171));
                                }
                                break;
                            case 5:
                                if (Game.gameState != Game.MESSAGE) {
                                    // Tracking is set on the hero again before text 172, and again
                                    // in step 7 after help page 37 closes.
                                    game.setTracking(game.hero.actor, true);
                                    ++game.step;
                                    game.say(0, 3, Game.text(172));
                                }
                                break;
                            case 6:
                                if (Game.gameState != Game.MESSAGE) {
                                    // A help page sits between two lines. Step 7 waits for it with
                                    // the same Game.MESSAGE test.
                                    game.showHelpPage(37);
                                    ++game.step;
                                }
                                break;
                            case 7:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.setTracking(game.hero.actor, true);
                                    ++game.step;
                                    game.say(0, 0, Game.text(173));
                                }
                                break;
                            case 8:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 9:
                                if (elapsed > 1000L) {
                                    ++game.step;
                                    game.say(0, 3, Game.text(174));
                                }
                                break;
                            case 10:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(175));
                                }
                                break;
                            case 11:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(176));
                                }
                                break;
                            case 12:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    // Tracking leaves the marker, and the marker walks two cells
                                    // away: two left and two down for goLeft, or two right on the
                                    // hero's row otherwise.
                                    game.setTracking(game.marker, false);
                                    if (game.goLeft) {
                                        game.moveActor(game.marker, game.hero.actor.col - 2, game.hero.actor.row + 2);
                                        break;
                                    }
                                    game.moveActor(game.marker, game.hero.actor.col + 2, game.hero.actor.row);
                                    break;
                                }
                                break;
                            case 13:
                                // When the marker is idle, it turns back toward the hero
                                // (animation 5 or 1 by side) and text 177 is shown in the same
                                // tick.
                                if (!Game.isBusy(game.marker)) {
                                    ++game.step;
                                    if (game.goLeft) {
                                        Game.setAnim(game.marker, 5);
                                    } else {
                                        Game.setAnim(game.marker, 1);
                                    }
                                    game.say(0, 3, Game.text(177));
                                    break;
                                }
                                break;
                            case 14:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(178));
                                }
                                break;
                            case 15:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 16:
                                if (elapsed > 500L) {
                                    ++game.step;
                                    if (game.goLeft) {
                                        Game.setAnim(game.marker, 1);
                                    } else {
                                        Game.setAnim(game.marker, 5);
                                    }
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 17:
                                if (elapsed > 1000L) {
                                    ++game.step;
                                    game.say(0, 3, Game.text(179));
                                }
                                break;
                            case 18:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 3, Game.text(180));
                                }
                                break;
                            case 19:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.say(0, 3, Game.text(181));
                                }
                            case 20:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.moveActor(game.marker, 64, 18);
                                }
                                break;
                            case 21:
                                // When the marker's row equals the hero's row, the hero turns and
                                // gets state 1 on each call. Animation 5 or 1 depends on goLeft.
                                if (game.marker.row == game.hero.actor.row) {
                                    if (game.goLeft) {
                                        Game.setAnim(game.hero.actor, 5);
                                        game.setActorState(game.hero.actor, 1);
                                    } else {
                                        Game.setAnim(game.hero.actor, 1);
                                        game.setActorState(game.hero.actor, 1);
                                    }
                                }
                                // The marker is idle on 64,18. It gets animation 3 and state 5,
                                // and hold is set until step 22 sees it at 64,17.
                                if (!Game.isBusy(game.marker) && isAt(game.marker, 64, 18)) {
                                    ++game.step;
                                    Game.setAnim(game.marker, 3);
                                    game.setActorState(game.marker, 5);
                                    game.hold = true;
                                    break;
                                }
                                break;
                            case 22:
                                if (!Game.isBusy(game.hero.actor)) {
                                    Game.setAnim(game.hero.actor, 3);
                                }
                                // Tile 234 is shown in place of 235 on the call where the marker's
                                // frame is exactly 2. Step 22 waits for the marker on 64,17, one
                                // row above where step 21 stopped it, with no moveActor call in
                                // between.
                                if (game.marker.frame == 2) {
                                    game.disable(235);
                                    game.enable(234);
                                }
                                // On arrival hold is released, the tiles are swapped back to 235,
                                // tracking returns to the active player and the marker is hidden.
                                // The hero gets state 1 for the last pause.
                                if (!Game.isBusy(game.marker) && isAt(game.marker, 64, 17)) {
                                    game.hold = false;
                                    game.disable(234);
                                    game.enable(235);
                                    game.setTracking(game.activePlayer.actor, false);
                                    game.marker.visible = false;
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                    Game.setAnim(game.hero.actor, 3);
                                    game.setActorState(game.hero.actor, 1);
                                    break;
                                }
                                break;
                            case 23:
                                if (elapsed > 1000L) {
                                    ++game.step;
                                    game.say(0, 0, Game.text(182));
                                }
                                break;
                            case 24:
                                if (Game.gameState != Game.MESSAGE) {
                                    // helperState becomes 2, so the helperState check in phase 0
                                    // ends any later run at once. lessonState and trigger 165 are
                                    // set together with it.
                                    game.helperState = 2;
                                    game.lessonState = 1;
                                    game.triggers[165].visible = true;
                                    Game.setBusy(true);
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 150 takes the active player from 29,13 to 36,9 through a frame transition.
            // Phase 0 refuses when the other player blocks either end.
            case 150:
                switch (Game.scriptPhase) {
                    case 0:
                        // Each refusal ends the quest with 1. The checks cover the other player
                        // standing on or heading for 36,8 or 29,13, mostly on layer 0, and one
                        // check matches layers with the active player instead.
                        if (isAt(game.otherPlayer.actor, 36, 8) && game.otherPlayer.layer == 0) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (isAt(game.otherPlayer.actor, 29, 13) && game.otherPlayer.layer == game.activePlayer.layer) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (game.otherPlayer.actor.dx == 36 && game.otherPlayer.actor.dy == 8 && game.otherPlayer.layer == 0) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (isAt(game.otherPlayer.actor, 29, 13) && game.otherPlayer.layer == 0) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (game.otherPlayer.actor.dx == 29 && game.otherPlayer.actor.dy == 13 && game.otherPlayer.layer == 0) {
                            Game.setBusy(true);
                            state = 1;
                        } else {
                            // An active player already on 29,13 starts the transition at once, at
                            // step 1. Otherwise the player walks there first, at step 0.
                            if (game.activePlayer.actor.col == 29 && game.activePlayer.actor.row == 13) {
                                resetTimer();
                                game.step = 1;
                            } else {
                                // Before that walk, the neighbouring cell 28,13 must not be
                                // occupied or targeted by the other player on layer 0.
                                if (isAt(game.otherPlayer.actor, 28, 13) && game.otherPlayer.layer == 0) {
                                    Game.setBusy(true);
                                    state = 1;
                                    break;
                                }
                                if (game.otherPlayer.actor.dx == 28 && game.otherPlayer.actor.dy == 13 && game.otherPlayer.layer == 0) {
                                    Game.setBusy(true);
                                    state = 1;
                                    break;
                                }
                                game.moveActor(game.activePlayer.actor, 29, 13);
                                game.step = 0;
                            }
                            Game.setBusy(false);
                            state = 1;
                        }
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                if (!Game.isBusy(game.activePlayer.actor) && isAt(game.activePlayer.actor, 29, 13)) {
                                    resetTimer();
                                    ++game.step;
                                    break;
                                }
                                break;
                            case 1:
                                // checkTimeout8 moves counter on from the 1 set by resetTimer and
                                // returns true once it reaches 8. That takes at least seven
                                // intervals of more than 100 ms, so the teleport to 36,9 comes
                                // after roughly 0.7 s or more.
                                if (checkTimeout8()) {
                                    setPosition(game.activePlayer.actor, 36, 9);
                                    game.activePlayer.actor.visible = true;
                                    game.refreshView();
                                    // The camera is centred on the actor's new cell by subtracting
                                    // half the screen from its screen position.
                                    game.setCamera(game.cellScreenX(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenWidth / 2, Game.cellScreenY(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenHeight / 2);
                                    game.setTracking(game.activePlayer.actor, false);
                                    game.stateStart = game.currentTime;
                                    // step jumps from 1 to 9. Step 9 ends the quest one second
                                    // after the arrival at 36,9.
                                    game.step = 9;
                                    game.setActorState(game.activePlayer.actor, 1);
                                    break;
                                }
                                break;
                            case 9:
                                if (elapsed > 1000L) {
                                    Game.setBusy(true);
                                    break;
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 160 is the reverse trip, from 36,8 to 29,12. It checks a route with findPath
            // before any walk.
            case 160:
                switch (Game.scriptPhase) {
                    case 0:
                        // There are three refusals: the other player on 29,13 on layer 0, on 36,8
                        // on the active player's layer, or heading for 29,13 on layer 0.
                        if (isAt(game.otherPlayer.actor, 29, 13) && game.otherPlayer.layer == 0) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (isAt(game.otherPlayer.actor, 36, 8) && game.otherPlayer.layer == game.activePlayer.layer) {
                            Game.setBusy(true);
                            state = 1;
                        } else if (game.otherPlayer.actor.dx == 29 && game.otherPlayer.actor.dy == 13 && game.otherPlayer.layer == 0) {
                            Game.setBusy(true);
                            state = 1;
                        } else {
                            // An active player already on 36,8 starts the transition from counter
                            // 13. Otherwise a path is requested first.
                            if (game.activePlayer.actor.col == 36 && game.activePlayer.actor.row == 8) {
                                resetTimerLong();
                                game.step = 1;
                            } else {
                                game.clearPath();
                                // A null path after findPath means no route was found. The quest
                                // ends instead of starting a walk to 36,8.
                                game.findPath(game.activePlayer.actor.col, game.activePlayer.actor.row, 36, 8);
                                if (game.path == null) {
                                    Game.setBusy(true);
                                    state = 1;
                                    break;
                                }
                                game.moveActor(game.activePlayer.actor, 36, 8);
                                game.step = 0;
                            }
                            Game.setBusy(false);
                            state = 1;
                        }
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // While the player is idle but not on 36,8, a new path is
                                // requested and the walk restarted on every call. A null path
                                // resets the actor's state and ends the quest.
                                if (!Game.isBusy(game.activePlayer.actor) && (game.activePlayer.actor.col != 36 || game.activePlayer.actor.row != 8)) {
                                    game.clearPath();
                                    game.findPath(game.activePlayer.actor.col, game.activePlayer.actor.row, 36, 8);
                                    if (game.path == null) {
                                        game.setActorState(game.activePlayer.actor, 0);
                                        Game.setBusy(true);
                                        state = 1;
                                        // Returns at once instead of breaking, so the outer state
                                        // assignment is skipped. The result is the same 1.
                                        return state;
                                    }
                                    game.moveActor(game.activePlayer.actor, 36, 8);
                                }
                                if (!Game.isBusy(game.activePlayer.actor) && isAt(game.activePlayer.actor, 36, 8)) {
                                    resetTimerLong();
                                    game.step = 1;
                                    break;
                                }
                                break;
                            case 1:
                                // From the 13 set by resetTimerLong, the first advance after more
                                // than 100 ms reaches 14 and returns true, so this transition is
                                // much shorter than quest 150's.
                                if (checkTimeout14Or20()) {
                                    setPosition(game.activePlayer.actor, 29, 12);
                                    game.activePlayer.actor.visible = true;
                                    game.refreshView();
                                    game.setCamera(game.cellScreenX(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenWidth / 2, Game.cellScreenY(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenHeight / 2);
                                    game.setTracking(game.activePlayer.actor, false);
                                    game.stateStart = game.currentTime;
                                    // Same centring and tracking as quest 150, here for the
                                    // arrival cell 29,12. step jumps to 5 for the one-second hold
                                    // before the end.
                                    game.step = 5;
                                    game.setActorState(game.activePlayer.actor, 1);
                                    break;
                                }
                                break;
                            case 5:
                                if (elapsed > 1000L) {
                                    Game.setBusy(true);
                                    break;
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            case 170:
                switch (Game.scriptPhase) {
                    case 0:
                        // Active kind 0 always ends after one confirm. Kind 1 holding both flags
                        // 16 and 17 calls setBusy(false), which chains to quest 171. Any other kind
                        // neither speaks nor ends.
                        if (game.activePlayer.actor.kind == 0) {
                            // The hero's line depends only on flag 17: text 79 without it, text 80
                            // with it. Phase 1 then ends the quest for kind 0 in either case.
                            if (!game.hero.flags[17].owned) {
                                game.say(0, 0, Game.text(79));
                            } else {
                                game.say(0, 0, Game.text(80));
                            }
                        } else if (game.activePlayer.actor.kind == 1) {
                            // Flag 17 is checked before flag 16. An ally missing both gets text
                            // 81, and an ally holding 17 but not 16 gets text 83.
                            if (!game.ally.flags[17].owned) {
                                game.say(0, 1, Game.text(81));
                            } else if (!game.ally.flags[16].owned) {
                                game.say(0, 1, Game.text(83));
                            } else {
                                // hudVisible is cleared only when the ally holds both flags, the
                                // case in which phase 1 does not end the quest.
                                Game.hudVisible = false;
                                game.say(0, 1, Game.text(82));
                            }
                        }
                        // Called in every branch of phase 0, including an actor of any other kind,
                        // for which nothing was said.
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            // After the line is dismissed, kind 0 ends the quest, and kind 1
                            // without both flags ends it too. Kind 1 with both flags calls
                            // setBusy(false), and any other kind returns 1 without either call.
                            if (game.activePlayer.actor.kind != 0) {
                                if (game.activePlayer.actor.kind != 1) {
                                    state = 1;
                                    break;
                                }
                                if (game.ally.flags[17].owned && game.ally.flags[16].owned) {
                                    Game.setBusy(false);
                                    state = 1;
                                    break;
                                }
                            }
                            Game.setBusy(true);
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 171 takes flags 16 and 17 from the ally and regroups the pair around 42 to 44
            // on rows 24 and 25.
            case 171:
                switch (Game.scriptPhase) {
                    case 0:
                        // The flags are cleared whether or not the ally still holds them. The
                        // itemCount change below subtracts 2 either way.
                        game.ally.flags[16].owned = false;
                        game.ally.flags[17].owned = false;
                        // itemCount drops by 2 together with the two flags cleared above, one for each.
                        game.ally.itemCount -= 2;
                        game.ally.selectedItem = 0;
                        // A hero on layer 0 with column 45 to 57 and row 23 to 26 is walked out to
                        // 42,25 first, at step 0. Example: a hero on 50,24 walks out, and a hero
                        // on 40,24 skips straight to step 1.
                        if (game.hero.actor.col > 44 && game.hero.actor.col < 58 && game.hero.actor.row > 22 && game.hero.actor.row < 27 && game.hero.layer == 0) {
                            game.step = 0;
                            game.hero.frozen = true;
                            game.moveActor(game.hero.actor, 42, 25);
                        } else {
                            game.step = 1;
                            game.ally.frozen = true;
                            // The ally goes to 44,25 when the hero stands on 44,24, and to 44,24
                            // otherwise, so the two never share a target cell.
                            if (isAt(game.hero.actor, 44, 24)) {
                                game.moveActor(game.ally.actor, 44, 25);
                            } else {
                                game.moveActor(game.ally.actor, 44, 24);
                            }
                            game.setTracking(game.ally.actor, true);
                        }
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Step 0 waits until the walking hero's column drops below 50,
                                // then starts the ally's walk with the same cell choice as phase
                                // 0.
                                if (game.hero.actor.col < 50) {
                                    game.ally.frozen = true;
                                    if (isAt(game.hero.actor, 44, 24)) {
                                        game.moveActor(game.ally.actor, 44, 25);
                                    } else {
                                        game.moveActor(game.ally.actor, 44, 24);
                                    }
                                    game.setTracking(game.ally.actor, true);
                                    ++game.step;
                                    break;
                                }
                                break;
                            case 1:
                                // The hero is released only if it is still frozen, idle and on
                                // 42,25. The hero frozen in phase 0 is unfrozen here when it
                                // arrives.
                                if (game.hero.frozen && !Game.isBusy(game.hero.actor) && isAt(game.hero.actor, 42, 25)) {
                                    game.hero.frozen = false;
                                    game.setActorState(game.hero.actor, 0);
                                    Game.setAnim(game.hero.actor, 1);
                                }
                                // Waits while the ally's column is 48 or more. Example: an ally on
                                // column 48 waits, and one on 47 releases both actors.
                                if (game.ally.actor.col >= 48) {
                                    break;
                                }
                                game.ally.frozen = false;
                                // dx and dy are set to -1, the value this method treats as no walk
                                // target. The ally therefore stops where it is rather than going
                                // on to 44.
                                game.ally.actor.dx = -1;
                                game.ally.actor.dy = -1;
                                game.setActorState(game.ally.actor, 0);
                                Game.setAnim(game.ally.actor, 1);
                                game.hero.frozen = false;
                                // Ends with setBusy(false), not setBusy(true), and step stays 1.
                                Game.setBusy(false);
                                break;
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            // Quest 172 pins the camera near 50,23 and plays a timed frame sequence through
            // counter 20 to 25, with random effects, until the timer runs out.
            case 172:
                switch (Game.scriptPhase) {
                    case 0:
                        // Phase 0 only resets step. Steps 0 and 1 then run once each before the
                        // timed part begins.
                        game.step = 0;
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        // The camera is pinned every tick. Note the cellScreenX row is 23 but the
                        // cellScreenY row is 24.
                        game.setCamera(game.cellScreenX(50, 23) - Game.screenWidth / 2, Game.cellScreenY(50, 24) - Game.screenHeight / 2);
                        // Effects are spawned only while step is 4 to 9, on calls where rand() %
                        // 10 is below 6. For non-negative rand() values, 6 of the 10 possible
                        // remainders pass.
                        if (game.step > 3 && game.step < 10 && game.rand() % 10 < 6) {
                            // Each offset is rand() % 5 - 2, which gives -2 to 2 when rand() is
                            // non-negative. Effects therefore land within two cells of 54,24.
                            final int x = game.rand() % 5 - 2;
                            final int y = game.rand() % 5 - 2;
                            game.spawnEffect(4, x + 54, y + 24, 54, 0);
                        }
                        switch (game.step) {
                            case 0:
                                ++game.step;
                                break;
                            case 1:
                                // timer is set in step 1. Step 10 waits for it to reach 0 or
                                // below, so the end depends on whatever lowers timer.
                                game.timer = 7000;
                                ++game.step;
                                break;
                            case 2:
                                game.counter = 20;
                                // Tile 538 is disabled here and again in step 10.
                                game.disable(538);
                                ++game.step;
                                game.stateStart = game.currentTime;
                                break;
                            case 3:
                                // Three seconds after step 2, sound 12 plays and counter starts
                                // its run 21, 22, 23, 24, 25 at more than 100 ms per value.
                                if (elapsed > 3000L) {
                                    Game.playSound(12);
                                    game.counter = 21;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 4:
                                if (elapsed > 100L) {
                                    game.counter = 22;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 5:
                                if (elapsed > 100L) {
                                    game.counter = 23;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 6:
                                if (elapsed > 100L) {
                                    game.counter = 24;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 7:
                                if (elapsed > 100L) {
                                    game.counter = 25;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 8:
                                // counter returns to 0 after the last value has been held for more
                                // than 500 ms. Step 9 adds one more second before the wait on
                                // timer.
                                if (elapsed > 500L) {
                                    game.counter = 0;
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 9:
                                if (elapsed > 1000L) {
                                    ++game.step;
                                }
                                break;
                            case 10:
                                // Ends once timer is 0 or below. hudVisible is restored, after
                                // quest 170 cleared it.
                                if (game.timer <= 0) {
                                    game.disable(538);
                                    Game.setBusy(true);
                                    Game.hudVisible = true;
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            case 180:
                switch (Game.scriptPhase) {
                    case 0:
                        game.step = 1;
                        // Only an ally on layer 0 in the current area and inside the region
                        // with column at least 44 and row at most 26 gets the extra line and the
                        // walk to 29,29. Otherwise the quest begins at step 1.
                        if (game.ally.layer == 0 && game.areaOf(game.ally.actor) == game.currentArea && game.ally.actor.col >= 44 && game.ally.actor.row <= 26) {
                            game.say(0, 1, Game.text(141));
                            game.step = 0;
                        }
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.ally.frozen = true;
                                    game.moveActor(game.ally.actor, 29, 29);
                                    ++game.step;
                                }
                                break;
                            case 1:
                                // Step 1 runs without a wait. It disables 164 and 163 and spawns
                                // the marker at 60,25.
                                game.disable(164);
                                game.disable(163);
                                game.marker = game.spawn(3, 60, 25, 5);
                                ++game.step;
                                break;
                            case 2:
                                // Step 2 waits only while the frozen ally is still at column 47 or
                                // more in the current area. Any other case moves on at once.
                                if (game.ally.layer == 0 && game.areaOf(game.ally.actor) == game.currentArea && game.ally.frozen) {
                                    if (game.ally.actor.col < 47) {
                                        ++game.step;
                                        break;
                                    }
                                    break;
                                } else {
                                    ++game.step;
                                    break;
                                }
                            case 3:
                                // The marker takes the row the hero is not on. Example: a hero on
                                // row 24 sends the marker to 57,25, and a hero on any other row
                                // sends it to 57,24.
                                if (game.hero.actor.row == 24) {
                                    game.moveActor(game.marker, 57, 25);
                                } else {
                                    game.moveActor(game.marker, 57, 24);
                                }
                                // Step 3 runs only once: it starts the marker's walk, and
                                // setBusy(false) in phase 1 then chains to quest id + 1 (181), so
                                // step is never raised past 3.
                                Game.setBusy(false);
                                break;
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            // Quest 181 has the hero and marker face each other and look around after the marker's
            // walk from quest 180 ends, then releases the ally.
            case 181:
                switch (Game.scriptPhase) {
                    case 0:
                        game.step = 0;
                        game.stateStart = game.currentTime;
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // The marker must be idle with its target cleared. The hero then
                                // faces it with animation 3 when the marker is on row 24, and with
                                // 7 otherwise.
                                if (!Game.isBusy(game.marker) && game.marker.dx == -1 && game.marker.dy == -1) {
                                    if (game.marker.row == 24) {
                                        Game.setAnim(game.hero.actor, 3);
                                    } else {
                                        Game.setAnim(game.hero.actor, 7);
                                    }
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 1:
                                if (elapsed > 1000L) {
                                    // Steps 1 and 2 turn the marker one second apart, first with
                                    // one animation of 3 and 7 and then with the other, the order
                                    // depending on its row.
                                    if (game.marker.row == 24) {
                                        Game.setAnim(game.marker, 3);
                                    } else {
                                        Game.setAnim(game.marker, 7);
                                    }
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 2:
                                if (elapsed > 1000L) {
                                    if (game.marker.row == 24) {
                                        Game.setAnim(game.marker, 7);
                                    } else {
                                        Game.setAnim(game.marker, 3);
                                    }
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 3:
                                if (elapsed > 2500L) {
                                    // After 2.5 s the marker gets animation 1 and state 1.
                                    Game.setAnim(game.marker, 1);
                                    game.setActorState(game.marker, 1);
                                    // The ally is unfrozen only if isStill reports it still. An
                                    // ally still walking keeps the frozen flag from quest 180.
                                    if (game.isStill(game.ally.actor)) {
                                        game.ally.frozen = false;
                                        game.setActorState(game.ally.actor, 0);
                                    }
                                    Game.setBusy(false);
                                    break;
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 182 places the marker facing the hero and runs a long exchange, then sends the
            // marker off and ends when the hero walks past column 57.
            case 182:
                switch (Game.scriptPhase) {
                    case 0:
                        // The ally is unfrozen at setup.
                        game.ally.frozen = false;
                        game.step = 0;
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Waits for the marker's frame to pass 3, then stops it and places
                                // it directly on column 57.
                                if (game.marker.frame > 3) {
                                    game.setActorState(game.marker, 0);
                                    Game.setAnim(game.marker, 1);
                                    // The marker takes the row opposite the hero, as in quest 180:
                                    // hero on row 24 puts it on row 25, and any other row puts it
                                    // on row 24.
                                    if (game.hero.actor.row == 24) {
                                        game.marker.row = 25;
                                    } else {
                                        game.marker.row = 24;
                                    }
                                    game.marker.col = 57;
                                    ++game.step;
                                }
                                break;
                            case 1:
                                // Step 1 has no wait. It shows text 142 on the next call after the
                                // marker is placed.
                                game.say(0, 0, Game.text(142));
                                ++game.step;
                                break;
                            case 2:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 3:
                                if (elapsed > 1000L) {
                                    // Steps 2 to 23 alternate lines mostly between speakers 0 and
                                    // 3. There are one-second pauses at steps 3, 5, 9, 19 and 21,
                                    // each started by a stateStart reset in the step before.
                                    game.say(0, 3, Game.text(143));
                                    ++game.step;
                                }
                                break;
                            case 4:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 5:
                                if (elapsed > 1000L) {
                                    game.say(0, 0, Game.text(144));
                                    ++game.step;
                                }
                                break;
                            case 6:
                                if (Game.gameState != Game.MESSAGE) {
                                    // Speaker 6 gets text 84 here, between lines from speaker 0.
                                    game.say(0, 6, Game.text(84));
                                    ++game.step;
                                }
                                break;
                            case 7:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 0, Game.text(145));
                                    ++game.step;
                                }
                                break;
                            case 8:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 9:
                                if (elapsed > 1000L) {
                                    game.say(0, 1, Game.text(146));
                                    ++game.step;
                                }
                                break;
                            case 10:
                                if (Game.gameState != Game.MESSAGE) {
                                    if (game.hero.actor.row == 24) {
                                        Game.setAnim(game.marker, 3);
                                    } else {
                                        Game.setAnim(game.marker, 7);
                                    }
                                    game.say(0, 0, Game.text(147));
                                    ++game.step;
                                }
                                break;
                            case 11:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 3, Game.text(148));
                                    ++game.step;
                                }
                                break;
                            case 12:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 0, Game.text(149));
                                    ++game.step;
                                }
                                break;
                            case 13:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 3, Game.text(150));
                                    ++game.step;
                                }
                                break;
                            case 14:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 0, Game.text(151));
                                    ++game.step;
                                }
                                break;
                            case 15:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 3, Game.text(152));
                                    ++game.step;
                                }
                                break;
                            case 16:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 0, Game.text(153));
                                    ++game.step;
                                }
                                break;
                            case 17:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 3, Game.text(154));
                                    ++game.step;
                                }
                                break;
                            case 18:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 19:
                                if (elapsed > 1000L) {
                                    // Sound 48 plays together with text 155 for speaker 6.
                                    Game.playSound(48);
                                    game.say(0, 6, Game.text(155));
                                    ++game.step;
                                }
                                break;
                            case 20:
                                if (Game.gameState != Game.MESSAGE) {
                                    ++game.step;
                                    game.stateStart = game.currentTime;
                                }
                                break;
                            case 21:
                                if (elapsed > 1000L) {
                                    Game.setAnim(game.hero.actor, 5);
                                    game.say(0, 0, Game.text(156));
                                    ++game.step;
                                }
                                break;
                            case 22:
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.setAnim(game.marker, 1);
                                    game.say(0, 3, Game.text(157));
                                    ++game.step;
                                }
                                break;
                            case 23:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.say(0, 0, Game.text(158));
                                    ++game.step;
                                }
                                break;
                            case 24:
                                // Step 24 has no wait. It starts the marker's walk back to 60,25
                                // and the two-second clock for step 25.
                                game.moveActor(game.marker, 60, 25);
                                game.stateStart = game.currentTime;
                                ++game.step;
                                break;
                            case 25:
                                Game.setAnim(game.hero.actor, 1);
                                // The hero's animation is set to 1 on every call of this step.
                                // After 2 s the marker is moved to 3,3, its target cleared and
                                // hidden, and the hero gets state 1.
                                if (elapsed > 2000L) {
                                    setPosition(game.marker, 3, 3);
                                    game.marker.dx = -1;
                                    game.marker.dy = -1;
                                    game.marker.visible = false;
                                    game.setActorState(game.hero.actor, 1);
                                    ++game.step;
                                }
                                break;
                            case 26:
                                // Ends once the hero's column passes 57. Nothing in this quest
                                // moves the hero after the state change in step 25.
                                if (game.hero.actor.col > 57) {
                                    Game.setBusy(true);
                                    break;
                                }
                                break;
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            // Quest 190 waits 600 ms after setup, clears blink and calls setBusy(false). step
            // stays 0.
            case 190:
                switch (Game.scriptPhase) {
                    case 0:
                        game.stateStart = game.currentTime;
                        game.step = 0;
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                if (elapsed > 600L) {
                                    game.blink = false;
                                    Game.setBusy(false);
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 191 has two outcomes set in phase 0: the tile swap and a two-stage move when
            // both gotA and gotB are set, and a single line otherwise.
            case 191:
                switch (Game.scriptPhase) {
                    case 0:
                        // Tiles 215, 542 and 541 are enabled and 214 disabled. Quest 192 reverses
                        // this.
                        if (game.gotA && game.gotB) {
                            game.disable(214);
                            game.enable(215);
                            game.enable(542);
                            game.enable(541);
                            game.step = 0;
                        } else {
                            // Without both items, step starts at 4 with a fresh clock. Step 3 has
                            // no case and is never used.
                            game.step = 4;
                            game.stateStart = game.currentTime;
                        }
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // The active player is placed one row below tile 542. The byte
                                // cast means that row plus one must fit in a byte.
                                setPosition(game.activePlayer.actor, game.tiles[542].col, (byte) (game.tiles[542].row + 1));
                                game.stateStart = game.currentTime;
                                ++game.step;
                                break;
                            case 1:
                                // After more than 4 s the player jumps to 58,26, and 2 s later is
                                // reset and the quest ends with setBusy(false).
                                if (elapsed > 4000L) {
                                    setPosition(game.activePlayer.actor, 58, 26);
                                    game.stateStart = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 2:
                                if (elapsed > 2000L) {
                                    game.setActorState(game.activePlayer.actor, 0);
                                    Game.setAnim(game.activePlayer.actor, 3);
                                    Game.setBusy(false);
                                }
                                break;
                            case 4:
                                if (elapsed > 1500L) {
                                    // The line depends on the active actor's kind: speaker 0 and
                                    // text 166 for kind 0, and speaker 1 and text 167 for any
                                    // other kind.
                                    if (game.activePlayer.actor.kind == 0) {
                                        game.say(0, 0, Game.text(166));
                                    } else {
                                        game.say(0, 1, Game.text(167));
                                    }
                                    Game.setAnim(game.activePlayer.actor, 5);
                                    ++game.step;
                                }
                                break;
                            case 5:
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.setBusy(false);
                                }
                                break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 192 undoes quest 191's tile swap when both items are held, also swaps 212 for
            // 213, then toggles blink nine times before ending.
            case 192:
                switch (Game.scriptPhase) {
                    case 0:
                        if (game.gotA && game.gotB) {
                            game.disable(215);
                            game.disable(542);
                            game.disable(541);
                            game.enable(214);
                            game.disable(212);
                            game.enable(213);
                        }
                        game.stateStart = game.currentTime;
                        game.step = 0;
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        // Each toggle waits frameDelays[step], so indexes 0 to 8 are read and the
                        // array needs at least nine entries. Nine toggles leave blink inverted
                        // from its value at the start.
                        if (elapsed > LevelData.frameDelays[game.step]) {
                            game.blink = !game.blink;
                            ++game.step;
                            // step reaches 9 on the ninth toggle, which ends the quest and turns
                            // the HUD back on.
                            if (game.step > 8) {
                                Game.setBusy(true);
                                Game.hudVisible = true;
                            }
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 200 uses up flag 26 of the active player and sets gotA, which quests 191, 192
            // and 820 read. Quest 210 does the same with flag 27 and gotB.
            case 200:
                switch (Game.scriptPhase) {
                    case 0:
                        Game.playSound(16);
                        game.gotA = true;
                        // The flag is cleared and itemCount decreased by one together, and the
                        // selection is reset so that no cleared item stays selected.
                        game.activePlayer.flags[26].owned = false;
                        --game.activePlayer.itemCount;
                        game.activePlayer.selectedItem = 0;
                        game.say(0, 2, Game.text(161));
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            Game.setBusy(true);
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            case 210:
                switch (Game.scriptPhase) {
                    case 0:
                        Game.playSound(16);
                        game.gotB = true;
                        game.activePlayer.flags[27].owned = false;
                        --game.activePlayer.itemCount;
                        game.activePlayer.selectedItem = 0;
                        game.stateStart = game.currentTime;
                        game.say(0, 2, Game.text(162));
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            Game.setBusy(true);
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            // Quests 220, 230 and 240 take the value out of one of three door slots. They show the
            // help page stored there and mark the slot empty with -1.
            case 220:
            case 230:
            case 240:
                switch (Game.scriptPhase) {
                    case 0:
                        // A value of -2 in doors[0] is written by the door quests below when all
                        // three doors are right. The puzzle then refuses any further removal.
                        if (game.doors[0] == -2) {
                            Game.setBusy(true);
                            state = 1;
                        } else {
                            int slot = 0;
                            int flag = 0;
                            // Id 220 maps to slot 501 and door 0, 230 to 505 and door 1, and 240
                            // to 502 and door 2. Any other id leaves slot 0 and flag 0, but only
                            // these three reach here.
                            if (Game.scriptId == 220) {
                                slot = 501;
                                flag = 0;
                            } else if (Game.scriptId == 230) {
                                slot = 505;
                                flag = 1;
                            } else if (Game.scriptId == 240) {
                                slot = 502;
                                flag = 2;
                            }
                            // An empty door shows text 159 and changes nothing, yet phase 0 still
                            // returns 2 and calls setBusy(false).
                            if (game.doors[flag] == -1) {
                                game.say(0, 2, Game.text(159));
                            } else {
                                game.disableSub(slot, 0);
                                game.disableSub(slot, 1);
                                game.disableSub(slot, 2);
                                // The help page number is the door's stored value. Example: quest
                                // 220 with doors[0] at 23 shows page 23 and leaves doors[0] at -1.
                                game.showHelpPage(game.doors[flag]);
                                game.doors[flag] = -1;
                                // Tile 508 goes back to 2,22 whenever doors[0] is not 23, and tile
                                // 507 to 2,21 whenever doors[1] is not 24. Both are tested after
                                // the slot was emptied, so a door just emptied moves its tile
                                // back.
                                if (game.doors[0] != 23) {
                                    game.tiles[508].col = 2;
                                    game.tiles[508].row = 22;
                                    game.tiles[508].screenX = (short) game.cellScreenX(game.tiles[508].col, game.tiles[508].row);
                                    game.tiles[508].screenY = (short) Game.cellScreenY(game.tiles[508].col, game.tiles[508].row);
                                    game.refreshTiles();
                                }
                                if (game.doors[1] != 24) {
                                    game.tiles[507].col = 2;
                                    game.tiles[507].row = 21;
                                    game.tiles[507].screenX = (short) game.cellScreenX(game.tiles[507].col, game.tiles[507].row);
                                    game.tiles[507].screenY = (short) Game.cellScreenY(game.tiles[507].col, game.tiles[507].row);
                                    game.refreshTiles();
                                }
                            }
                            // Both the empty and the removal branch reach this point. Phase 1 then
                            // ends the quest once gameState leaves Game.MESSAGE.
                            Game.setBusy(false);
                            state = 2;
                        }
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            Game.setBusy(true);
                        }
                        state = 1;
                        break;
                }
                break;
            // Quests 250 to 330 place a value in one door. The id chooses the door from three
            // groups and the value from three others, so together the nine ids cover every pair.
            case 250:
            case 260:
            case 270:
            case 280:
            case 290:
            case 300:
            case 310:
            case 320:
            case 330: {
                // Runs in every phase: the quest id selects the door slot and the value placed in it.
                int slot = 0;
                int flag = 0;
                // Ids 250, 280 and 310 address door 0 in slot 501, ids 260, 290 and 320 door 1 in
                // slot 505, and ids 270, 300 and 330 door 2 in slot 502.
                if (Game.scriptId == 310 || Game.scriptId == 280 || Game.scriptId == 250) {
                    slot = 501;
                    flag = 0;
                } else if (Game.scriptId == 320 || Game.scriptId == 290 || Game.scriptId == 260) {
                    slot = 505;
                    flag = 1;
                } else if (Game.scriptId == 330 || Game.scriptId == 300 || Game.scriptId == 270) {
                    slot = 502;
                    flag = 2;
                }
                // A door that is not empty, including one set to -2 after the puzzle is solved,
                // ends the quest at once with a return of 2.
                if (game.doors[flag] != -1) {
                    Game.setBusy(true);
                    state = 2;
                } else {
                    int val = 0;
                    // The three quest ids in each group choose the value 25, 24 or 23, which is
                    // also passed to setEventFlag, together with sub-tile 2, 1 or 0.
                    if (Game.scriptId == 310 || Game.scriptId == 320 || Game.scriptId == 330) {
                        game.doors[flag] = 25;
                        val = 2;
                    } else if (Game.scriptId == 280 || Game.scriptId == 290 || Game.scriptId == 300) {
                        game.doors[flag] = 24;
                        val = 1;
                    } else if (Game.scriptId == 250 || Game.scriptId == 260 || Game.scriptId == 270) {
                        game.doors[flag] = 23;
                        val = 0;
                    }
                    // The door value itself is passed to setEventFlag, and sub-tile 0, 1 or 2 of
                    // the slot is enabled. Example: quest 250 puts 23 in door 0, sets event flag
                    // 23 and enables sub 0 of slot 501.
                    game.setEventFlag(game.doors[flag]);
                    game.enableSub(slot, val);
                    // These are the counterparts of quests 220-240's moves. Tile 508 goes to 2,23
                    // when door 0 holds 23, and tile 507 to 2,20 when door 1 holds 24.
                    if (game.doors[0] == 23) {
                        game.tiles[508].col = 2;
                        game.tiles[508].row = 23;
                        game.tiles[508].screenX = (short) game.cellScreenX(game.tiles[508].col, game.tiles[508].row);
                        game.tiles[508].screenY = (short) Game.cellScreenY(game.tiles[508].col, game.tiles[508].row);
                        game.refreshTiles();
                    }
                    if (game.doors[1] == 24) {
                        game.tiles[507].col = 2;
                        game.tiles[507].row = 20;
                        game.tiles[507].screenX = (short) game.cellScreenX(game.tiles[507].col, game.tiles[507].row);
                        game.tiles[507].screenY = (short) Game.cellScreenY(game.tiles[507].col, game.tiles[507].row);
                        game.refreshTiles();
                    }
                    // All three doors set correctly: lock the puzzle as solved.
                    if (game.doors[2] == 25 && game.doors[0] == 23 && game.doors[1] == 24) {
                        game.tiles[506].animated = false;
                        game.tiles[531].animated = true;
                        // Setting all three doors to -2 makes quests 220-240 refuse at once and
                        // makes the != -1 test above end any further placement.
                        game.doors[2] = (game.doors[1] = (game.doors[0] = -2));
                        game.refreshTiles();
                        Game.playSound(11);
                        game.say(0, 2, Game.text(901));
                    }
                    // Every placement ends the quest with 1 on the same call, whether or not it
                    // solved the puzzle.
                    Game.setBusy(true);
                    state = 1;
                }
                break;
            }
            case 340:
                switch (Game.scriptPhase) {
                    case 0:
                        game.openTextInput(Game.text(86), (byte) 4);
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        if (Game.gameState != Game.TEXT_ENTRY) {
                            // State 137 (text entry) waits. Any other state checks the first four characters, so
                            // code needs at least four of them or charAt throws.
                            if (game.code.charAt(0) == '2' && game.code.charAt(1) == '2' && game.code.charAt(2) == '3' && game.code.charAt(3) == '6') {
                                // The right code disables 531, one of the tiles the door puzzle
                                // animates, and enables 530. A wrong code shows text 89 and leaves
                                // both unchanged.
                                game.disable(531);
                                game.enable(530);
                                Game.playSound(11);
                            } else {
                                game.say(0, 2, Game.text(89));
                            }
                            Game.setBusy(true);
                            state = 1;
                            break;
                        }
                        state = 1;
                        break;
                }
                break;
            // Quest 350 ends on its first call in any phase.
            case 350:
                Game.setBusy(true);
                state = 1;
                break;
            // Quest 360 shows prompt text 29 and, once the prompt closes, grants a one-time reward
            // when count is exactly 3.
            case 360:
                switch (Game.scriptPhase) {
                    case 0:
                        game.showPrompt(Game.text(29));
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        if (Game.gameState != Game.PROMPT) {
                            // rewarded is set on the first success, so later runs with count 3 get
                            // text 30 like any other count.
                            if (game.count == 3 && !game.rewarded) {
                                game.rewarded = true;
                                game.setEventFlag((byte) 33);
                                game.showHelpPage(28);
                                game.triggers[119].visible = true;
                            } else {
                                game.say(0, 2, Game.text(30));
                            }
                            Game.setBusy(true);
                            state = 1;
                            break;
                        }
                        state = 1;
                        break;
                }
                break;
            case 370:
                switch (Game.scriptPhase) {
                    case 0:
                        // The hero's set of flags 19 to 21 is checked before the ally's. If both
                        // hold all three, only the hero's three items are swapped for item 22.
                        if (game.hero.flags[19].owned && game.hero.flags[20].owned && game.hero.flags[21].owned) {
                            game.say(0, 0, Game.text(160));
                        } else if (game.ally.flags[19].owned && game.ally.flags[20].owned && game.ally.flags[21].owned) {
                            game.say(0, 1, Game.text(160));
                        } else {
                            Game.setBusy(true);
                            state = 1;
                            break;
                        }
                        Game.setBusy(false);
                        game.step = 0;
                        state = 1;
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            // step 0 means the swap has not run yet. It is raised before the swap,
                            // so the next call that finds no message open ends the quest. The
                            // flags are checked again here rather than carried over from phase 0.
                            if (game.step == 0) {
                                ++game.step;
                                if (game.hero.flags[19].owned && game.hero.flags[20].owned && game.hero.flags[21].owned) {
                                    // The second argument is 1 in the hero branch and 2 in the
                                    // ally branch, matching the owner whose three flags were
                                    // checked.
                                    game.removeItem((byte) 19, (byte) 1);
                                    game.removeItem((byte) 20, (byte) 1);
                                    game.removeItem((byte) 21, (byte) 1);
                                    // This call passes 22 as an int while the others cast to byte,
                                    // so it is the giveItem call, which grants item 22.
                                    game.giveItem(22, (byte) 1);
                                } else if (game.ally.flags[19].owned && game.ally.flags[20].owned && game.ally.flags[21].owned) {
                                    game.removeItem((byte) 19, (byte) 2);
                                    game.removeItem((byte) 20, (byte) 2);
                                    game.removeItem((byte) 21, (byte) 2);
                                    game.giveItem(22, (byte) 2);
                                }
                            } else {
                                Game.setBusy(true);
                            }
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            case 380:
                switch (Game.scriptPhase) {
                    case 0:
                        // Tile 545 is enabled and timer set before the clock starts, and sound 47
                        // plays on the same call.
                        game.enable(545);
                        game.timer = 2000;
                        game.stateStart = game.currentTime;
                        Game.setBusy(false);
                        Game.playSound(47);
                        state = 1;
                        break;
                    case 1:
                        // This relies on the stateStart set in phase 0 to hold endStage(true) back for 2
                        // s.
                        if (elapsed > 2000L) {
                            game.endStage(true);
                            Game.setBusy(true);
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            // Quest 390 does nothing in phase 0. Phase 1 then does all its work in one call and
            // ends.
            case 390:
                switch (Game.scriptPhase) {
                    case 0:
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        // Control mode 0 is set first, then marker, helperActor and guideActor are
                        // hidden, each only if it exists.
                        game.setControlMode(0);
                        if (game.marker != null) {
                            game.marker.visible = false;
                        }
                        if (game.helperActor != null) {
                            game.helperActor.visible = false;
                        }
                        if (game.guideActor != null) {
                            game.guideActor.visible = false;
                        }
                        // A layer-0 other player on 36,18, or heading for it, is moved one cell
                        // left to 35,18 and reset, so the active player can take that cell.
                        if (isAt(game.otherPlayer.actor, 36, 18) && game.otherPlayer.layer == 0) {
                            setPosition(game.otherPlayer.actor, 35, 18);
                            game.setActorState(game.otherPlayer.actor, 0);
                            Game.setAnim(game.otherPlayer.actor, 1);
                        } else if (game.otherPlayer.actor.dx == 36 && game.otherPlayer.actor.dy == 18 && game.otherPlayer.layer == 0) {
                            setPosition(game.otherPlayer.actor, 35, 18);
                            game.setActorState(game.otherPlayer.actor, 0);
                            Game.setAnim(game.otherPlayer.actor, 1);
                        }
                        // The active player jumps to 36,18, and the camera is centred on that cell
                        // by subtracting half the screen size from its screen position.
                        setPosition(game.activePlayer.actor, 36, 18);
                        game.refreshView();
                        game.setCamera(game.cellScreenX(36, 18) - Game.screenWidth / 2, Game.cellScreenY(36, 18) - Game.screenHeight / 2);
                        Game.setAnim(game.activePlayer.actor, 7);
                        game.setActorState(game.activePlayer.actor, 1);
                        Game.setBusy(true);
                        state = 1;
                        break;
                }
                break;
            case 800:
                // This compares area ids, so any cell in tile 543's area counts. The stage exit is
                // switched off only when the active actor is off such a cell while phase2 is 1.
                if (game.areaMap[game.activePlayer.actor.col][game.activePlayer.actor.row] != game.areaMap[game.tiles[543].col][game.tiles[543].row] && game.phase2 == 1) {
                    game.endStage(false);
                }
                // Tile 545 is disabled in every case, undoing the enable from quests 40 and 380,
                // and sound 11 plays whether or not the stage was ended.
                game.disable(545);
                Game.setBusy(true);
                Game.playSound(11);
                state = 1;
                break;
            // Quest 820 picks one of three lines from gotA and gotB: text 165 when both are set,
            // 163 when neither is, and 164 when exactly one is.
            case 820:
                switch (Game.scriptPhase) {
                    case 0:
                        if (game.gotA && game.gotB) {
                            game.say(0, 2, Game.text(165));
                        } else if (!game.gotA && !game.gotB) {
                            game.say(0, 2, Game.text(163));
                        } else {
                            game.say(0, 2, Game.text(164));
                        }
                        Game.setBusy(false);
                        state = 1;
                        break;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            Game.setBusy(true);
                        }
                        state = 1;
                        break;
                    default:
                        state = 1;
                        break;
                }
                break;
            // An id with no case returns 0 and changes nothing.
            default:
                state = 0;
                break;
        }
        return state;
    }

    /**
     * Compares the cell only, with no layer check. Callers that need the layer test it separately.
     */
    private static boolean isAt(final GameStats actor, final int x, final int y) {
        return actor.col == x && actor.row == y;
    }

    // Starts the transition animation at frame 1.
    private static void resetTimer() {
        // Pairs with checkTimeout8. The active player is unfrozen, animating is set, and
        // stateStart is reset so the first frame also waits more than 100 ms.
        Game.setAnim(game.activePlayer.actor, 3);
        game.activePlayer.frozen = false;
        game.animating = true;
        game.counter = 1;
        game.stateStart = game.currentTime;
    }

    /**
     * Both coordinates are cast to byte, so values must fit -128..127. Example: 200 would be
     * stored as -56.
     */
    private static void setPosition(final GameStats actor, final int x, final int y) {
        actor.col = (byte) x;
        actor.row = (byte) y;
    }

    // Advances the transition one frame every 100 ms; done once frame 8 is reached.
    private static boolean checkTimeout8() {
        // Only one frame is advanced per call, however long has passed, because stateStart is set
        // to currentTime rather than moved on by 100.
        if (game.currentTime - game.stateStart > 100L) {
            game.stateStart = game.currentTime;
            ++game.counter;
            // Uses >= so a counter already past 8 also finishes. Finishing clears animating and
            // counter together.
            if (game.counter >= 8) {
                game.animating = false;
                game.counter = 0;
                return true;
            }
        }
        return false;
    }

    // Starts the transition animation at frame 13.
    private static void resetTimerLong() {
        // Pairs with checkTimeout14Or20. It is the same setup as resetTimer, with animation 7 and
        // a starting counter of 13.
        Game.setAnim(game.activePlayer.actor, 7);
        game.activePlayer.frozen = false;
        game.animating = true;
        game.counter = 13;
        game.stateStart = game.currentTime;
    }

    // Advances the transition one frame every 100 ms; done at frame 14 or from frame 20 on.
    private static boolean checkTimeout14Or20() {
        // One frame per call after more than 100 ms, with stateStart reset as in checkTimeout8.
        if (game.currentTime - game.stateStart > 100L) {
            game.stateStart = game.currentTime;
            ++game.counter;
            // From 13 the first advance hits 14 and finishes. A counter already at 14 or more when
            // counting starts climbs to 20 instead, for example from 16 after four advances.
            if (game.counter == 14) {
                game.animating = false;
                game.counter = 0;
                return true;
            }
            if (game.counter >= 20) {
                game.animating = false;
                game.counter = 0;
                return true;
            }
        }
        return false;
    }
}
