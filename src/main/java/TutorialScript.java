/**
 * Drives scripted tutorial and story events as a step machine that is polled once per frame.
 * update switches on the shared static Game.scriptId, then on Game.scriptPhase, and for longer
 * scripts on game.step; it does at most one slice of work and returns. Phase 0 checks
 * preconditions and sets up, phase 1 runs the steps, and phase 3 is a hold that waits on actor
 * values. updateState moves a script between phases and ends it by writing phase 2 and id 0. Timed
 * waits compare an elapsed value taken from game.lastTime at the top of update, so every step that
 * starts a wait resets lastTime. The small static helpers place actors and start or tick the
 * frame-counter waits, which share game.counter and game.animating.
 */
public final class TutorialScript {

    /**
     * Shared by every static helper. Each constructor call replaces it for all instances, so the
     * last TutorialScript built decides which Game the scripts act on.
     */
    private static Game game;
    /**
     * Seven object ids that playSteps places at 33, one for each loop step 1 to 7. The index step
     * - 1 keeps the loop within 0..6.
     */
    private short[] stepsA = {8, 292, 293, 12, 9,
            10, 11};
    /**
     * A second row of seven object ids. playSteps places them at 30, two places lower than the
     * matching stepsA entry.
     */
    private short[] stepsB = {13, 14,
            15, 16, 17, 18, 19};

    /**
     * Only stores the Game. No script state is reset here, so Game.scriptId, scriptPhase and
     * game.step keep whatever values they already had.
     */
    public TutorialScript(Game instance) {
        game = instance;
    }

    // Places both rows of step objects for the given offset and hides those whose row falls below 11.
    private void playSteps(int offset) {
        // Object 291 sits at the offset itself and each row entry trails it. With offset 17, the
        // stepsA entries land at 16 down to 10 and the stepsB entries at 14 down to 8.
        game.moveObject(291, 30, offset);

        int step;
        for (step = 1; step < 8; ++step) {
            // Every entry is moved on every call, hidden or not. Script 480 calls this once per
            // offset from 17 down to 10, which walks the whole set toward the lower values.
            game.moveObject(this.stepsA[step - 1], 33, offset - step);
            // The hide test uses offset - step. At offset 17 only the seventh entry of each row
            // (17 - 7 = 10) is hidden. At offset 10 every entry is hidden, since 10 - 1 = 9 is
            // already below 11.
            if (offset - step < 11) {
                game.hideObject(this.stepsA[step - 1]);
            }
        }

        for (step = 1; step < 8; ++step) {
            game.moveObject(this.stepsB[step - 1], 30, offset - step - 2);
            if (offset - step < 11) {
                game.hideObject(this.stepsB[step - 1]);
            }
        }

    }

    // Moves the running script to its next phase; a finished script clears the script id.
    private static void updateState(boolean finished) {
        // Phase 2 marks a finished script, and while it holds this method changes nothing. A
        // second updateState(true) in the same call, as in step 34 of script 480 followed by more
        // writes, therefore has no effect.
        if (Game.scriptPhase != 2) {
            if (finished) {
                // Finishing writes phase 2 and id 0 together. Until another scriptId is set,
                // update takes its default branch and returns 0.
                Game.scriptPhase = 2;
                Game.scriptId = 0;
                if (Game.storyMode) {
                    // In story mode, music 2 is skipped only when currentLayer is 3 and
                    // storyChapter is 5 together. Any other pairing, and every case outside story
                    // mode, starts music 2 when a script finishes.
                    if (game.currentLayer != 3 || Game.storyChapter != 5) {
                        game.playMusic(2);
                    }
                } else {
                    game.playMusic(2);
                }
            } else if (Game.scriptPhase == 0 || Game.scriptPhase == 3) {
                Game.scriptPhase = 1;
            } else {
                // A non-finishing call from phase 1 goes to the next id at phase 0. For example,
                // script 140 in phase 1 would become script 141 in phase 0.
                Game.scriptPhase = 0;
                ++Game.scriptId;
            }
        }
    }

    /**
     * The cell of a GameStats is held in its col (x) and row (y) fields; setCell writes the
     * same pair. The non-short-circuit & evaluates both comparisons, and the result matches &&.
     */
    private static boolean isAt(GameStats gs, int x, int y) {
        return gs.col == x & gs.row == y;
    }

    // Starts the timed animation of the active player at frame 1.
    private static void beginWaitOne() {
        // Facing 3 and a counter start of 1 belong with tickTo13. Twelve frame steps take the
        // counter from 1 to 13.
        Game.setFacing(game.activePlayer.actor, 3);
        // frozen is cleared so the timed animation is not interrupted by automatic walking.
        game.activePlayer.frozen = false;
        // animating and counter are shared with tickTo13 and tickTo20, which clear both when their
        // end frame is reached.
        game.animating = true;
        game.counter = 1;
        // The clock starts here, so the first frame step needs more than 100 ms measured from this
        // call.
        game.lastTime = game.currentTime;
    }

    /**
     * Writes col and then row with byte casts, so values outside -128..127 would wrap. Every
     * literal cell this class passes is below 50. isAt reads back the same two fields.
     */
    private static void setCell(GameStats gs, int x, int y) {
        gs.col = (byte) x;
        gs.row = (byte) y;
    }

    // Advances the animation frame every 100 ms; returns true once frame 13 is reached.
    private static boolean tickTo13() {
        // Each frame needs strictly more than 100 ms, and lastTime moves to now on every frame
        // step. The wait is therefore the sum of twelve separate gaps: starting from counter 1,
        // more than 1.2 s pass before this returns true.
        if (game.currentTime - game.lastTime > 100L) {
            game.lastTime = game.currentTime;
            ++game.counter;
            // The >= test also ends a wait that began at 13 or above, such as one started by
            // beginWaitThirteen, on its first frame step. This is why each begin method must be
            // paired with its own tick method.
            if (game.counter >= 13) {
                game.animating = false;
                // Setting counter back to 0 and animating to false is the end signal. The calling
                // step advances only on the true result, and a false result leaves it to retry on
                // the next call.
                game.counter = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    // Starts the timed animation of the active player at frame 13.
    private static void beginWaitThirteen() {
        // Facing 7 and counter 13 belong with tickTo20. Seven frame steps, each more than 100 ms
        // apart, take the counter from 13 to 20, so the wait lasts more than 700 ms.
        Game.setFacing(game.activePlayer.actor, 7);
        game.activePlayer.frozen = false;
        game.animating = true;
        game.counter = 13;
        game.lastTime = game.currentTime;
    }

    // Advances the animation frame every 100 ms; returns true once frame 20 is reached.
    private static boolean tickTo20() {
        // Uses the same timing rule as tickTo13 and differs only in the end frame. A wait started
        // at 1 would need nineteen frame steps here.
        if (game.currentTime - game.lastTime > 100L) {
            game.lastTime = game.currentTime;
            ++game.counter;
            if (game.counter >= 20) {
                game.animating = false;
                game.counter = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Runs one slice of the current script per call and never blocks; each wait is a check against
     * elapsed or gameState that returns and retries next call. Returns 1 when a known script id was
     * handled, and 0 for an unknown id, for script 570 in an unexpected phase, or for script 550
     * while the active player is outside area 11.
     */
    public final int update() {
        // Read once, before any branch runs. A step that resets lastTime later in the same call
        // affects only the elapsed value of the next call, so a new wait starts counting from that
        // following frame.
        long elapsed = game.currentTime - game.lastTime;
        // Each script id keeps its progress in Game.scriptPhase and, for multi-step scripts, in
        // game.step. In every script that uses steps, phase 0 chooses the starting step before
        // moving to phase 1.
        switch (Game.scriptId) {
            case 140:
                switch (Game.scriptPhase) {
                    case 0:
                        // Phase 0 only advances to phase 1, so the repositioning below happens on
                        // the following call, one frame later.
                        updateState(false);
                        return 1;
                    case 1:
                        // Control mode 1 is set first. Each of the three actors is checked for
                        // null because other scripts create them: helperActor in 540 and
                        // guideActor in 550.
                        game.setControlMode(1);
                        if (game.marker != null) {
                            game.marker.visible = false;
                        }

                        if (game.helperActor != null) {
                            game.helperActor.visible = false;
                        }

                        if (game.guideActor != null) {
                            game.guideActor.visible = false;
                        }

                        // The other player is moved off 14,5 to 13,5 only when it stands there on
                        // layer 1. It is also given animation 0 and facing 1, so on layer 1 the
                        // two players never share 14,5 once the active player is placed there.
                        if (isAt(game.otherPlayer.actor, 14, 5) && game.otherPlayer.layer == 1) {
                            setCell(game.otherPlayer.actor, 13, 5);
                            game.setAnimation(game.otherPlayer.actor, 0);
                            Game.setFacing(game.otherPlayer.actor, 1);
                        } else if (isAt(game.otherPlayer.actor, 14, 5) && game.otherPlayer.layer == 1) {
                            setCell(game.otherPlayer.actor, 13, 5);
                            game.setAnimation(game.otherPlayer.actor, 0);
                            Game.setFacing(game.otherPlayer.actor, 1);
                        }

                        setCell(game.activePlayer.actor, 14, 5);
                        game.refreshView();
                        // Subtracting half the screen size centres the view on the cell. For
                        // example, a cell drawn at x 400 on a 240-wide screen gives a camera x of
                        // 400 - 120 = 280. Every camera move in this class uses this form.
                        game.setCamera(game.cellScreenX(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenWidth / 2, Game.cellScreenY(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenHeight / 2);
                        game.setTracking(game.activePlayer.actor, false);
                        Game.setFacing(game.activePlayer.actor, 7);
                        game.setAnimation(game.activePlayer.actor, 1);
                        // The script finishes in the same call that places the player, so this
                        // placement runs exactly once per run of script 140.
                        updateState(true);
                        return 1;
                    default:
                        return 1;
                }
            case 400:
                switch (Game.scriptPhase) {
                    case 0:
                        updateState(false);
                        return 1;
                    case 1:
                        // If the other player already stands at 23,41 on layer 1, the active
                        // player goes to 24,40 instead of 23,40. The camera is centred on 23,41 in
                        // both cases.
                        if (isAt(game.otherPlayer.actor, 23, 41) && game.otherPlayer.layer == 1) {
                            setCell(game.activePlayer.actor, 24, 40);
                        } else {
                            setCell(game.activePlayer.actor, 23, 40);
                        }

                        game.setCamera(game.cellScreenX(23, 41) - Game.screenWidth / 2, Game.cellScreenY(23, 41) - Game.screenHeight / 2);
                        Game.setFacing(game.activePlayer.actor, 7);
                        game.setAnimation(game.activePlayer.actor, 1);
                        // Here updateState(true) comes before refreshView, unlike script 140. Both
                        // run in the same call, so the view is refreshed either way.
                        updateState(true);
                        game.refreshView();
                        return 1;
                    default:
                        return 1;
                }
            case 410:
                switch (Game.scriptPhase) {
                    case 0:
                        updateState(false);
                        return 1;
                    case 1:
                        // In this script the other player is moved aside to 45,41, and only when
                        // it stands at 46,41 on layer 1. The active player is always placed at
                        // 46,40.
                        if (isAt(game.otherPlayer.actor, 46, 41) && game.otherPlayer.layer == 1) {
                            setCell(game.otherPlayer.actor, 45, 41);
                        }

                        setCell(game.activePlayer.actor, 46, 40);
                        game.setCamera(game.cellScreenX(46, 41) - Game.screenWidth / 2, Game.cellScreenY(46, 41) - Game.screenHeight / 2);
                        Game.setFacing(game.activePlayer.actor, 7);
                        game.setAnimation(game.activePlayer.actor, 1);
                        updateState(true);
                        game.refreshView();
                        return 1;
                    default:
                        return 1;
                }
            case 430:
                switch (Game.scriptPhase) {
                    case 0:
                        // switchState records which of two switches has been used. Script 430
                        // turns 0 into 1 and 2 into -1, and script 440 turns 0 into 2 and 1 into
                        // -1. Whichever order the switches are used in, the second one gives -1,
                        // the value that scripts 580, 630 and 830 test.
                        if (game.switchState == 0) {
                            game.switchState = 1;
                        } else if (game.switchState == 2) {
                            game.switchState = -1;
                            // Only the call that reaches -1 spawns targetActor at 33,32. Scripts
                            // 570 and 630 later act on that actor.
                            game.targetActor = game.spawn(10, 33, 32, 7);
                        }

                        // Object 157 is reset and activated, and event flag 34 is set, on every
                        // run of this script, whatever value switchState ends at.
                        game.setObjectState(157, 0);
                        game.activateObject(157);
                        game.setEventFlag((byte) 34);
                        // resetObjects runs only once both switches are used. The refreshObjects
                        // and refreshTiles calls below run in every case.
                        if (game.switchState == -1) {
                            game.resetObjects();
                        }

                        game.refreshObjects();
                        game.refreshTiles();
                        // The player is placed at 23,15 and hidden while the camera follows it
                        // there. Step 1 later brings it back next to object 157.
                        setCell(game.activePlayer.actor, 23, 15);
                        game.refreshView();
                        game.activePlayer.actor.visible = false;
                        game.setTracking(game.activePlayer.actor, true);
                        game.setCamera(game.cellScreenX(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenWidth / 2, Game.cellScreenY(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenHeight / 2);
                        // Step 0 is the longer path, taken when both switches are used: a 2 s
                        // wait, sound 51 and a camera move to 33,31, followed by step 1's 3 s
                        // wait. Otherwise step 1 runs straight away and only the 3 s wait plays.
                        game.step = game.switchState == -1 ? 0 : 1;
                        // The first phase 1 wait is measured from this call.
                        game.lastTime = game.currentTime;
                        updateState(false);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // elapsed must exceed 2000 ms since phase 0 set lastTime. After
                                // the camera moves, lastTime is reset so that step 1 measures its
                                // own 3000 ms from here.
                                if (elapsed > 2000L) {
                                    Game.playSound(51);
                                    ++game.step;
                                    setCell(game.activePlayer.actor, 33, 31);
                                    game.setCamera(game.cellScreenX(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenWidth / 2, Game.cellScreenY(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenHeight / 2);
                                    game.lastTime = game.currentTime;
                                    game.setTracking(game.activePlayer.actor, false);
                                }
                                return 1;
                            case 1:
                                if (elapsed > 3000L) {
                                    ++game.step;
                                    // Places the player one cell to the right of object 157. The
                                    // byte cast wraps a col of 127.
                                    setCell(game.activePlayer.actor, (byte) (game.tiles[157].col + 1), game.tiles[157].row);
                                    game.refreshView();
                                    // The player is shown at the switch after the view returns.
                                    // Step 2 then finishes the script on the next call.
                                    game.activePlayer.actor.visible = true;
                                    game.setTracking(game.activePlayer.actor, true);
                                }
                                return 1;
                            case 2:
                                // Step 2 is reached one call after the player reappears, so the
                                // script finishes on the frame after refreshView.
                                updateState(true);
                                return 1;
                            default:
                                return 1;
                        }
                    default:
                        return 1;
                }
            case 440:
                switch (Game.scriptPhase) {
                    case 0:
                        // While part 0 of object 158 is visible, only a message is shown: text 45
                        // when the hero is active, text 46 otherwise. Step 0 then waits for that
                        // message to close.
                        if (game.tiles[158].parts[0].visible) {
                            if (game.activePlayer == game.hero) {
                                game.showMessage(0, game.activePlayer.actor.kind, Game.text(45));
                                updateState(false);
                                game.step = 0;
                            } else {
                                game.showMessage(0, game.activePlayer.actor.kind, Game.text(46));
                                updateState(false);
                                game.step = 0;
                            }

                            return 1;
                        }

                        // With the part hidden, the switch acts only when switchState is 0 or 1.
                        // When it is 2 (this script already turned 0 into 2) or any negative
                        // value, the script ends at once.
                        if (game.switchState >= 0 && game.switchState != 2) {
                            game.step = 1;
                            updateState(false);
                            return 1;
                        }

                        updateState(true);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Waits until gameState leaves 131 before acting. The same check
                                // gates every message step below.
                                if (Game.gameState == Game.MESSAGE) {
                                    return 1;
                                }

                                // Only the ally calls disableSub on object 158 part 0, with sound
                                // 46. For the hero the script simply ends once the message closes.
                                if (game.activePlayer == game.ally) {
                                    game.disableSub(158, 0);
                                    Game.playSound(46);
                                }

                                updateState(true);
                                return 1;
                            case 1:
                                // Mirrors the 430 transitions with the roles swapped: 0 becomes 2
                                // and 1 becomes -1. For example, after 430 has run once
                                // switchState is 1, so this call gives -1, spawns targetActor and
                                // plays sound 51.
                                if (game.switchState == 0) {
                                    game.switchState = 2;
                                } else if (game.switchState == 1) {
                                    game.switchState = -1;
                                    game.targetActor = game.spawn(10, 33, 32, 7);
                                    Game.playSound(51);
                                }

                                if (game.switchState == -1) {
                                    game.resetObjects();
                                }

                                game.refreshObjects();
                                game.refreshTiles();
                                // The hidden player is parked at 33,32, the cell where targetActor
                                // spawns, and the camera centres there. Step 2 moves the player
                                // back onto object 158's cell after 3 s.
                                setCell(game.activePlayer.actor, 33, 32);
                                game.refreshView();
                                game.activePlayer.actor.visible = false;
                                game.setTracking(game.activePlayer.actor, true);
                                game.setCamera(game.cellScreenX(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenWidth / 2, Game.cellScreenY(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenHeight / 2);
                                ++game.step;
                                game.lastTime = game.currentTime;
                                return 1;
                            case 2:
                                // Measured from the lastTime set in step 1, so the view holds on
                                // 33,32 for more than 3 s.
                                if (elapsed > 3000L) {
                                    ++game.step;
                                    setCell(game.activePlayer.actor, game.tiles[158].col, game.tiles[158].row);
                                    game.refreshView();
                                    game.activePlayer.actor.visible = true;
                                    game.setTracking(game.activePlayer.actor, true);
                                }
                                return 1;
                            case 3:
                                updateState(true);
                                return 1;
                            default:
                                return 1;
                        }
                    default:
                        return 1;
                }
            case 460:
                switch (Game.scriptPhase) {
                    case 0:
                        updateState(false);
                        return 1;
                    case 1:
                        // Uses the same placement rule as script 400 around 21,30. The active
                        // player takes 20,31 when the other player holds 21,30 on layer 1, and
                        // 21,31 otherwise, and it faces 3 instead of 7.
                        if (isAt(game.otherPlayer.actor, 21, 30) && game.otherPlayer.layer == 1) {
                            setCell(game.activePlayer.actor, 20, 31);
                        } else {
                            setCell(game.activePlayer.actor, 21, 31);
                        }

                        game.setCamera(game.cellScreenX(21, 30) - Game.screenWidth / 2, Game.cellScreenY(21, 30) - Game.screenHeight / 2);
                        Game.setFacing(game.activePlayer.actor, 3);
                        game.setAnimation(game.activePlayer.actor, 1);
                        updateState(true);
                        game.refreshView();
                        return 1;
                    default:
                        return 1;
                }
            case 470:
                switch (Game.scriptPhase) {
                    case 0:
                        updateState(false);
                        return 1;
                    case 1:
                        // Same as 460 but around 41,34, with 40,35 or 41,35 for the active player.
                        // This script also turns on tracking for the active player before the
                        // camera moves.
                        if (isAt(game.otherPlayer.actor, 41, 34) && game.otherPlayer.layer == 1) {
                            setCell(game.activePlayer.actor, 40, 35);
                        } else {
                            setCell(game.activePlayer.actor, 41, 35);
                        }

                        game.setTracking(game.activePlayer.actor, true);
                        game.setCamera(game.cellScreenX(41, 34) - Game.screenWidth / 2, Game.cellScreenY(41, 34) - Game.screenHeight / 2);
                        Game.setFacing(game.activePlayer.actor, 3);
                        game.setAnimation(game.activePlayer.actor, 1);
                        updateState(true);
                        game.refreshView();
                        return 1;
                    default:
                        return 1;
                }
            case 480:
                switch (Game.scriptPhase) {
                    case 0:
                        // Three gates are checked in order, and each one ends the script with its
                        // own message using speaker argument 2. A hidden object 291 gives text 78,
                        // a progressStage other than 2 gives text 73, and a missing item 11 or 10
                        // gives text 74.
                        if (!game.tiles[291].visible) {
                            game.showMessage(0, 2, Game.text(78));
                            updateState(true);
                            return 1;
                        }

                        if (game.progressStage != 2) {
                            game.showMessage(0, 2, Game.text(73));
                            updateState(true);
                            return 1;
                        }

                        // Each of items 11 and 10 must be owned by at least one player. For
                        // example, the hero holding 11 and the ally holding 10 passes, while
                        // neither player holding 10 fails.
                        if ((!game.hero.flags[11].owned && !game.ally.flags[11].owned) || (!game.hero.flags[10].owned && !game.ally.flags[10].owned)) {
                            game.showMessage(0, 2, Game.text(74));
                            updateState(true);
                            return 1;
                        }

                        // The entry step depends on where the other player is. On a different
                        // layer or area, step 5 waits for message 77 and step 8 then puts the
                        // other player on layer 1 at 33,35. In the same area, standing in either
                        // zone (col >= 39 with row >= 30, or col >= 37 with row >= 34) leads to
                        // step 0, which first walks the other player to 41,34.
                        if (game.activePlayer.layer == game.otherPlayer.layer && game.areaOf(game.activePlayer.actor) == game.areaOf(game.otherPlayer.actor)) {
                            // Worked example: the other player at 30,18 is in neither zone. Col 30
                            // is over 22, and neither col > 34 nor row > 21 holds, so the script
                            // starts at step 21. At 40,31 the first zone matches and step 0 is
                            // chosen.
                            if ((game.otherPlayer.actor.col < 39 || game.otherPlayer.actor.row < 30) && (game.otherPlayer.actor.col < 37 || game.otherPlayer.actor.row < 34)) {
                                // col 22 or less: walk to 21,30 first (step 1). Past 34 or past
                                // 21 on row: begin directly at the walk to 35,27 (step 10). In
                                // between: both are at the lever and the sequence starts at step
                                // 21.
                                if (game.otherPlayer.actor.col <= 22) {
                                    game.step = 1;
                                    game.showMessage(0, 2, Game.text(77));
                                } else if (game.otherPlayer.actor.col > 34 || game.otherPlayer.actor.row > 21) {
                                    game.step = 10;
                                } else {
                                    game.step = 21;
                                    // At step 21, if either player is not standing on 33,16 or
                                    // 33,15, control first switches to the other hero with
                                    // selectHero.
                                    if ((!isAt(game.activePlayer.actor, 33, 16) && !isAt(game.activePlayer.actor, 33, 15)) || (!isAt(game.otherPlayer.actor, 33, 16) && !isAt(game.otherPlayer.actor, 33, 15))) {
                                        game.selectHero(game.activeHero == 1 ? 2 : 1);
                                    }
                                }
                            } else {
                                game.step = 0;
                                game.showMessage(0, 2, Game.text(77));
                            }
                        } else {
                            game.step = 5;
                            game.showMessage(0, 2, Game.text(77));
                        }

                        // Every path here that does not end the script has already set game.step.
                        updateState(false);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                if (Game.gameState == Game.MESSAGE) {
                                    return 1;
                                }

                                // The other player is frozen and walked to 41,34. Setting step 2
                                // directly skips step 1, which is the entry used for the walk to
                                // 21,30.
                                game.otherPlayer.frozen = true;
                                game.walkTo(game.otherPlayer.actor, 41, 34);
                                game.setTracking(game.otherPlayer.actor, true);
                                game.step = 2;
                                return 1;
                            case 1:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.otherPlayer.frozen = true;
                                    game.walkTo(game.otherPlayer.actor, 21, 30);
                                    game.setTracking(game.otherPlayer.actor, true);
                                    game.step = 2;
                                }
                                return 1;
                            case 2:
                                game.setTracking(game.otherPlayer.actor, true);
                                // An actor with dx and dy both -1 is treated here as
                                // having finished its walk. The same pair is written to -1 in 540
                                // before a fresh walkTo.
                                if (game.otherPlayer.actor.dx == -1 && game.otherPlayer.actor.dy == -1) {
                                    // Hiding the other player and taking the time starts the 500
                                    // ms pause of step 3. After that pause, step 8 shows the
                                    // player again at 33,35.
                                    game.otherPlayer.actor.visible = false;
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                return 1;
                            case 3:
                                if (elapsed > 500L) {
                                    game.step = 8;
                                }
                                return 1;
                            case 5:
                                // Step 5 is the entry for players on different layers or areas,
                                // and it only waits for message 77 to close.
                                if (Game.gameState != Game.MESSAGE) {
                                    game.step = 8;
                                }
                                return 1;
                            case 8:
                                // Whichever path reached step 8, the other player is put on layer
                                // 1 at 33,35 and made visible.
                                game.otherPlayer.layer = 1;
                                game.otherPlayer.actor.visible = true;
                                setCell(game.otherPlayer.actor, 33, 35);
                                game.setTracking(game.otherPlayer.actor, true);
                                game.step = 10;
                                return 1;
                            case 10:
                                // Step 10 starts the shared walk to 35,27. An entry at step 10
                                // from phase 0 skips the hide and reposition done in step 8.
                                game.otherPlayer.frozen = true;
                                game.walkTo(game.otherPlayer.actor, 35, 27);
                                game.setTracking(game.otherPlayer.actor, true);
                                ++game.step;
                                return 1;
                            case 11:
                                game.setTracking(game.otherPlayer.actor, true);
                                if (game.otherPlayer.actor.dx == -1 && game.otherPlayer.actor.dy == -1) {
                                    // Once the other player arrives, control switches with
                                    // selectHero. beginWaitOne then uses game.activePlayer as it
                                    // stands after that switch.
                                    game.selectHero(game.activeHero == 1 ? 2 : 1);
                                    beginWaitOne();
                                    ++game.step;
                                }
                                return 1;
                            case 12:
                                // This frame wait lasts more than 1.2 s, twelve frame steps from
                                // counter 1 to 13.
                                if (tickTo13()) {
                                    // After the 13-frame wait, the player is moved to 32,22 and
                                    // shown. Step 20 then waits for state and frame to reach
                                    // 0.
                                    setCell(game.activePlayer.actor, 32, 22);
                                    game.activePlayer.actor.visible = true;
                                    game.lastTime = game.currentTime;
                                    game.step = 20;
                                    // animating is turned back on after tickTo13 cleared it, and
                                    // it stays on until step 20 sees state 0 and frame 0.
                                    game.animating = true;
                                    game.setAnimation(game.activePlayer.actor, 1);
                                }
                                return 1;
                            case 20:
                                if (game.activePlayer.actor.state == 0 && game.activePlayer.actor.frame == 0) {
                                    game.animating = false;
                                    ++game.step;
                                }
                                return 1;
                            case 21:
                                // The target row depends on the other player's row: 15 when it is
                                // on row 16, otherwise 16. The two players therefore stop on
                                // different cells of column 33.
                                game.walkTo(game.activePlayer.actor, 33, game.otherPlayer.actor.row == 16 ? 15 : 16);
                                game.activePlayer.frozen = false;
                                ++game.step;
                                return 1;
                            case 22:
                                // Arrival is read from dx and dy both being -1, as in steps 2 and
                                // 11. Facing 5 and the new lastTime start the 500 ms pause of step
                                // 23.
                                if (game.activePlayer.actor.dx == -1 && game.activePlayer.actor.dy == -1) {
                                    Game.setFacing(game.activePlayer.actor, 5);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                return 1;
                            case 23:
                                // Steps 23, 24 and 25 each wait more than 500 ms after the step
                                // before, so about 1.5 s pass from arrival to the second swap.
                                if (elapsed > 500L) {
                                    Game.playSound(19);
                                    // The object pairs are swapped here and swapped back at step
                                    // 25. Step 24, between them, moves both players down one cell
                                    // by decrementing col.
                                    game.swapObjects(294, 292);
                                    game.swapObjects(295, 293);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                return 1;
                            case 24:
                                if (elapsed > 500L) {
                                    --game.otherPlayer.actor.col;
                                    game.otherPlayer.actor.visible = false;
                                    // col holds the cell x here, so this shifts the actor's cell
                                    // rather than spending a life. Both players shift together to
                                    // stay in formation.
                                    --game.activePlayer.actor.col;
                                    game.activePlayer.actor.visible = false;
                                    // No step after this one makes either player visible again,
                                    // and step 34 also writes visible false for both.
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                return 1;
                            case 25:
                                if (elapsed > 500L) {
                                    Game.playSound(19);
                                    // The swaps are undone using the same pairs with their
                                    // arguments reversed.
                                    game.swapObjects(292, 294);
                                    game.swapObjects(293, 295);
                                    game.lastTime = game.currentTime;
                                    // timer is set once at the second swap. The step-drop
                                    // sequence that follows runs within its span.
                                    game.timer = 1000;
                                    ++game.step;
                                }
                                return 1;
                            case 26:
                                // Steps 26 to 33 wait ever shorter gaps (800, 700, 550, 400, 250,
                                // 100, 50 and 50 ms) and call playSteps with offsets 17 down to
                                // 10. The rows move faster as they go, and the whole run takes
                                // more than 2.9 s.
                                if (elapsed > 800L) {
                                    Game.playSound(47);
                                    playSteps(17);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 27:
                                if (elapsed > 700L) {
                                    playSteps(16);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 28:
                                if (elapsed > 550L) {
                                    playSteps(15);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 29:
                                if (elapsed > 400L) {
                                    playSteps(14);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 30:
                                if (elapsed > 250L) {
                                    playSteps(13);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 31:
                                if (elapsed > 100L) {
                                    playSteps(12);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 32:
                                if (elapsed > 50L) {
                                    playSteps(11);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 33:
                                if (elapsed > 50L) {
                                    // Offset 10 is the last call. It hides every entry of both
                                    // rows, since each test value is then 9 or lower.
                                    playSteps(10);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                return 1;
                            case 34:
                                if (elapsed > 50L) {
                                    // Finishing first does not stop this block: the remaining
                                    // writes run in the same call. Because the phase is now 2, no
                                    // later call repeats them.
                                    updateState(true);
                                    game.selectHero(game.activeHero == 1 ? 2 : 1);
                                    setCell(game.activePlayer.actor, 38, 31);
                                    setCell(game.otherPlayer.actor, 38, 33);
                                    game.tutorialDone = true;
                                    game.otherPlayer.layer = 2;
                                    game.setControlMode(2);
                                    game.activePlayer.actor.visible = false;
                                    game.otherPlayer.actor.visible = false;
                                    Game.hudVisible = false;
                                }
                                return 1;
                            default:
                                return 1;
                        }
                    default:
                        return 1;
                }
            case 490:
                switch (Game.scriptPhase) {
                    case 0:
                        // Script 490 ends at once when the other player, on layer 1, already
                        // stands at 32,21 or 35,27. These are the two cells this script and script
                        // 500 use.
                        if (isAt(game.otherPlayer.actor, 32, 21) && game.otherPlayer.layer == 1) {
                            updateState(true);
                            return 1;
                        }

                        if (isAt(game.otherPlayer.actor, 35, 27) && game.otherPlayer.layer == 1) {
                            updateState(true);
                            return 1;
                        }

                        // If the active player is away from 35,27, a path is searched first. A
                        // null path ends the script, so no walk starts toward an unreachable
                        // target.
                        if (!isAt(game.activePlayer.actor, 35, 27)) {
                            game.clearPath();
                            game.findPath(game.activePlayer.actor.col, game.activePlayer.actor.row, 35, 27);
                            if (game.path == null) {
                                updateState(true);
                                return 1;
                            }

                            game.walkTo(game.activePlayer.actor, 35, 27);
                            game.step = 0;
                        } else {
                            // If the player already stands on 35,27, the walk is skipped and the
                            // frame wait starts now, at step 1.
                            beginWaitOne();
                            game.step = 1;
                        }

                        updateState(false);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // A walk that stops away from 35,27 is searched for and started
                                // again. If no path remains, the animation is reset to 0 and the
                                // script ends.
                                if (!Game.isMoving(game.activePlayer.actor) && !isAt(game.activePlayer.actor, 35, 27)) {
                                    game.clearPath();
                                    game.findPath(game.activePlayer.actor.col, game.activePlayer.actor.row, 35, 27);
                                    if (game.path == null) {
                                        game.setAnimation(game.activePlayer.actor, 0);
                                        updateState(true);
                                        return 1;
                                    }

                                    game.walkTo(game.activePlayer.actor, 35, 27);
                                }

                                // The frame wait starts only once the actor has stopped on 35,27.
                                // Incrementing moves step 0 to step 1.
                                if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 35, 27)) {
                                    beginWaitOne();
                                    ++game.step;
                                }
                                return 1;
                            case 1:
                                if (tickTo13()) {
                                    // After more than 1.2 s the player jumps to 32,22. Step 9 then
                                    // ends the script once the actor is no longer moving.
                                    setCell(game.activePlayer.actor, 32, 22);
                                    game.setTracking(game.activePlayer.actor, false);
                                    game.lastTime = game.currentTime;
                                    game.step = 9;
                                    game.animating = true;
                                    game.setAnimation(game.activePlayer.actor, 1);
                                }
                                return 1;
                            case 9:
                                if (Game.isMoving(game.activePlayer.actor)) {
                                    return 1;
                                }

                                // animating was turned on again when step 9 was entered, and it is
                                // cleared here before the script finishes.
                                game.animating = false;
                                updateState(true);
                                return 1;
                            default:
                                return 1;
                        }
                    default:
                        return 1;
                }
            case 500:
                switch (Game.scriptPhase) {
                    case 0:
                        // Uses the same cells as 490 in reverse: this script walks to 32,21 and
                        // lands the player at 35,27.
                        if (isAt(game.otherPlayer.actor, 35, 27) && game.otherPlayer.layer == 1) {
                            updateState(true);
                            return 1;
                        }

                        if (isAt(game.otherPlayer.actor, 32, 21) && game.otherPlayer.layer == 1) {
                            updateState(true);
                            return 1;
                        }

                        if (!isAt(game.activePlayer.actor, 32, 21)) {
                            game.clearPath();
                            game.findPath(game.activePlayer.actor.col, game.activePlayer.actor.row, 32, 21);
                            if (game.path == null) {
                                updateState(true);
                                return 1;
                            }
                            game.walkTo(game.activePlayer.actor, 32, 21);
                            game.step = 0;
                        } else {
                            // beginWaitThirteen must be paired with tickTo20. With tickTo13, a
                            // counter already at 13 would end the wait on its first frame step.
                            beginWaitThirteen();
                            game.step = 1;
                        }

                        updateState(false);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                if (!Game.isMoving(game.activePlayer.actor) && !isAt(game.activePlayer.actor, 32, 21)) {
                                    game.clearPath();
                                    game.findPath(game.activePlayer.actor.col, game.activePlayer.actor.row, 32, 21);
                                    if (game.path == null) {
                                        game.setAnimation(game.activePlayer.actor, 0);
                                        updateState(true);
                                        return 1;
                                    }

                                    game.walkTo(game.activePlayer.actor, 32, 21);
                                }

                                if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 32, 21)) {
                                    beginWaitThirteen();
                                    game.step = 1;
                                }
                                return 1;
                            case 1:
                                // The wait lasts more than 700 ms, seven frame steps from 13 to
                                // 20.
                                if (tickTo20()) {
                                    setCell(game.activePlayer.actor, 35, 27);
                                    game.activePlayer.actor.visible = true;
                                    game.setTracking(game.activePlayer.actor, false);
                                    game.lastTime = game.currentTime;
                                    game.step = 5;
                                    game.setAnimation(game.activePlayer.actor, 1);
                                }
                                return 1;
                            case 5:
                                // The player is held at 35,27 for more than 2 s after landing
                                // before the script ends. Unlike 490, there is no isMoving check.
                                if (elapsed > 2000L) {
                                    updateState(true);
                                }
                                return 1;
                            default:
                                return 1;
                        }
                    default:
                        return 1;
                }
            case 510:
                switch (Game.scriptPhase) {
                    case 0:
                        // Object 3 is shown, with timer 2000 and sound 47. In phase 1, elapsed is
                        // compared with 2000 ms counted from the lastTime set here.
                        game.showObject(3);
                        game.timer = 2000;
                        game.lastTime = game.currentTime;
                        updateState(false);
                        Game.playSound(47);
                        return 1;
                    case 1:
                        if (elapsed > 2000L) {
                            // endStage(true) runs once, and phase 2 then stops the script. Script
                            // 810 is the one that hides object 3 again.
                            game.endStage(true);
                            updateState(true);
                        }
                        return 1;
                    default:
                        return 1;
                }
            case 540:
                switch (Game.scriptPhase) {
                    case 0:
                        // This call only sets up: step 0, object 31 hidden and counter 45. The
                        // steps run in phase 1, and phase 3 is used twice as a hold, at step 21
                        // and at step 40.
                        game.step = 0;
                        game.hideObject(31);
                        game.counter = 45;
                        updateState(false);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // The dialogue waits until the active player has stopped walking,
                                // then starts music 1 and the first line.
                                if (!Game.isMoving(game.activePlayer.actor)) {
                                    game.playMusic(1);
                                    game.showMessage(0, 5, Game.text(189));
                                    ++game.step;
                                }
                                // Unlike most scripts, phase 1 here leaves the step switch with
                                // break, and a single return 1 follows it.
                                break;
                            case 1:
                                // Each message step advances only once the previous line has
                                // closed, so one line shows per step. The speaker argument
                                // alternates between 5 and 2.
                                if (Game.gameState != Game.MESSAGE) {
                                    // The same sprite = 127 and animation 11 pair starts the scene
                                    // in 630.
                                    game.activePlayer.actor.sprite = 127;
                                    game.setAnimation(game.activePlayer.actor, 11);
                                    Game.setFacing(game.activePlayer.actor, 5);
                                    game.showMessage(0, 5, Game.text(190));
                                    ++game.step;
                                }
                                break;
                            case 2:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 2, Game.text(191));
                                    ++game.step;
                                }
                                break;
                            case 3:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(192));
                                    ++game.step;
                                }
                                break;
                            case 4:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(193));
                                    ++game.step;
                                }
                                break;
                            case 5:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(194));
                                    ++game.step;
                                }
                                break;
                            case 6:
                                if (Game.gameState != Game.MESSAGE) {
                                    // Animation 0 and facing 5 are reset before speaker 2 talks.
                                    // Step 9 does the same with facing 7.
                                    game.setAnimation(game.activePlayer.actor, 0);
                                    Game.setFacing(game.activePlayer.actor, 5);
                                    game.showMessage(0, 2, Game.text(195));
                                    ++game.step;
                                }
                                break;
                            case 7:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(196));
                                    ++game.step;
                                }
                                break;
                            case 8:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(197));
                                    ++game.step;
                                }
                                break;
                            case 9:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.setAnimation(game.activePlayer.actor, 0);
                                    Game.setFacing(game.activePlayer.actor, 7);
                                    game.showMessage(0, 2, Game.text(198));
                                    ++game.step;
                                }
                                break;
                            case 10:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(199));
                                    ++game.step;
                                }
                                break;
                            case 11:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(200));
                                    ++game.step;
                                }
                                break;
                            case 12:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, 5, Game.text(201));
                                    ++game.step;
                                }
                                break;
                            case 13:
                                if (Game.gameState != Game.MESSAGE) {
                                    // After text 201 closes, timer 2000 and sound 48 start a
                                    // pause. Step 14 shows text 202 once more than 1200 ms have
                                    // passed.
                                    game.timer = 2000;
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                    Game.playSound(48);
                                }
                                break;
                            case 14:
                                if (elapsed > 1200L) {
                                    game.showMessage(0, 5, Game.text(202));
                                    ++game.step;
                                }
                                break;
                            case 15:
                                if (Game.gameState != Game.MESSAGE) {
                                    // helperActor is spawned at 36,9 and walked to 36,7.
                                    // closeDialog runs after the player has turned to face 5.
                                    game.helperActor = game.spawn(5, 36, 9, 3);
                                    game.walkTo(game.helperActor, 36, 7);
                                    Game.setFacing(game.activePlayer.actor, 5);
                                    game.closeDialog();
                                    ++game.step;
                                }
                                break;
                            case 16:
                                // showObject(31) is called on every call while the helper stands
                                // on 36,7, even while it is still moving. The step advances, with
                                // music 5, only once the helper has stopped there.
                                if (isAt(game.helperActor, 36, 7)) {
                                    game.showObject(31);
                                }

                                if (!Game.isMoving(game.helperActor) && isAt(game.helperActor, 36, 7)) {
                                    game.playMusic(5);
                                    ++game.step;
                                }
                                break;
                            case 17:
                                // The camera centres on the helper and counter is cleared before
                                // animation 5 starts.
                                game.setCamera(game.cellScreenX(game.helperActor.col, game.helperActor.row) - Game.screenWidth / 2, Game.cellScreenY(game.helperActor.col, game.helperActor.row) - Game.screenHeight / 2);
                                game.setTracking(game.helperActor, false);
                                game.counter = 0;
                                game.setAnimation(game.helperActor, 5);
                                ++game.step;
                                break;
                            case 18:
                                // Animation 5 plays twice: step 18 restarts it when state returns
                                // to 0, and step 19 waits for state 0 again before turning the
                                // helper to face 1.
                                if (game.helperActor.state == 0) {
                                    game.setAnimation(game.helperActor, 5);
                                    ++game.step;
                                }
                                break;
                            case 19:
                                if (game.helperActor.state == 0) {
                                    Game.setFacing(game.helperActor, 1);
                                    ++game.step;
                                    game.lastTime = game.currentTime;
                                }
                                break;
                            case 20:
                                // After more than 500 ms, the camera moves back to the player.
                                if (elapsed > 500L) {
                                    game.setCamera(game.cellScreenX(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenWidth / 2, Game.cellScreenY(game.activePlayer.actor.col, game.activePlayer.actor.row) - Game.screenHeight / 2);
                                    game.setTracking(game.activePlayer.actor, false);
                                    ++game.step;
                                    // scriptPhase is set to 3 directly, bypassing updateState.
                                    // Phase 3 holds the script at step 21 until the helper's
                                    // yOffset value matches baseY - 45, then returns to
                                    // phase 1.
                                    Game.scriptPhase = 3;
                                }
                                break;
                            case 21:
                                // yOffset starts at 100. Phase 3 pulls it down to baseY -
                                // 45 if below and waits while it stays above.
                                game.helperActor.yOffset = 100;
                                game.setAnimation(game.helperActor, 0);
                                // The other player is hidden only when it is on the current layer.
                                // Step 23 shows it again under the same test.
                                if (game.otherPlayer.layer == game.currentLayer) {
                                    game.otherPlayer.actor.visible = false;
                                }

                                // Both walks start in the same call, and step 22 waits for both to
                                // arrive.
                                game.walkTo(game.activePlayer.actor, 42, 6);
                                game.walkTo(game.helperActor, 45, 3);
                                // gameState is written directly here rather than through
                                // showMessage. Later steps in this script still compare it with
                                // Game.MESSAGE.
                                Game.gameState = 384;
                                game.lastTime = game.currentTime;
                                ++game.step;
                                break;
                            case 22:
                                // Walks that stop off target are retried. dx and dy
                                // are reset to -1 before each retry.
                                if (!Game.isMoving(game.activePlayer.actor) && !isAt(game.activePlayer.actor, 42, 6)) {
                                    game.activePlayer.actor.dx = -1;
                                    game.activePlayer.actor.dy = -1;
                                    game.walkTo(game.activePlayer.actor, 42, 6);
                                }

                                if (!Game.isMoving(game.helperActor) && !isAt(game.helperActor, 45, 3)) {
                                    game.helperActor.dx = -1;
                                    game.helperActor.dy = -1;
                                    game.walkTo(game.helperActor, 45, 3);
                                }

                                if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 42, 6)) {
                                    // The player turns toward the helper: facing 5 when the
                                    // helper's x (col) is under 42, facing 1 otherwise.
                                    if (game.helperActor.col < 42) {
                                        Game.setFacing(game.activePlayer.actor, 5);
                                    } else {
                                        Game.setFacing(game.activePlayer.actor, 1);
                                    }
                                }

                                // The step advances only on a call where both actors are stopped
                                // on their targets. Until then, the retries above keep them
                                // walking.
                                if (!Game.isMoving(game.helperActor) && isAt(game.helperActor, 45, 3) && !Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 42, 6)) {
                                    ++game.step;
                                }

                                // Keeps the player's yOffset at least 2 during the walk. A value
                                // of 0 or below is raised to 2.
                                if (game.activePlayer.actor.yOffset <= 0) {
                                    game.activePlayer.actor.yOffset = 2;
                                }
                                break;
                            case 23:
                                // The helper is hidden, and the player's dx and dy are set to -1,
                                // the same pair step 22 writes before each retried walk. Music 2
                                // resumes here.
                                game.helperActor.visible = false;
                                game.lastTime = game.currentTime;
                                ++game.step;
                                game.activePlayer.actor.dx = -1;
                                game.activePlayer.actor.dy = -1;
                                game.playMusic(2);
                                if (game.otherPlayer.layer == game.currentLayer) {
                                    game.otherPlayer.actor.visible = true;
                                }
                                break;
                            case 24:
                                // The next line shows more than 2 s after step 23. Its text
                                // depends on which hero is active.
                                if (elapsed > 2000L) {
                                    // Each line has a player one and a player two version, chosen
                                    // by activeHero.
                                    game.showMessage(0, 2, game.activeHero == 1 ? Game.text(203) : Game.text(204));
                                    ++game.step;
                                }
                                break;
                            case 25:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.closeDialog();
                                    game.walkTo(game.activePlayer.actor, 36, 7);
                                    ++game.step;
                                }
                            case 26:
                                // Steps 26 to 32 move the player between 36,7 and 35,6. Each
                                // arrival sets a facing and the time, and the following step waits
                                // 1000 ms before its line.
                                if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 36, 7)) {
                                    Game.setFacing(game.activePlayer.actor, 3);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 27:
                                if (elapsed > 1000L) {
                                    game.showMessage(0, 2, game.activeHero == 1 ? Game.text(205) : Game.text(206));
                                    ++game.step;
                                }
                                break;
                            case 28:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.walkTo(game.activePlayer.actor, 35, 6);
                                    ++game.step;
                                }
                                break;
                            case 29:
                                if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 35, 6)) {
                                    Game.setFacing(game.activePlayer.actor, 5);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 30:
                                if (elapsed > 1000L) {
                                    game.showMessage(0, 2, game.activeHero == 1 ? Game.text(207) : Game.text(208));
                                    ++game.step;
                                }
                                break;
                            case 31:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.walkTo(game.activePlayer.actor, 36, 7);
                                    ++game.step;
                                }
                                break;
                            case 32:
                                if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 36, 7)) {
                                    Game.setFacing(game.activePlayer.actor, 1);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 33:
                                if (elapsed > 500L) {
                                    // Texts 90 and 91 are the same for both heroes, unlike the
                                    // paired lines before them. Step 33 waits 500 ms before the
                                    // first of them.
                                    game.showMessage(0, 2, Game.text(90));
                                    ++game.step;
                                }
                                break;
                            case 34:
                                if (Game.gameState != Game.MESSAGE) {
                                    Game.setFacing(game.activePlayer.actor, 3);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }
                                break;
                            case 35:
                                if (elapsed > 500L) {
                                    game.showMessage(0, 2, Game.text(91));
                                    ++game.step;
                                }
                                break;
                            case 36:
                                if (Game.gameState != Game.MESSAGE) {
                                    // Animation 2 starts here. Step 37 then waits until the player
                                    // is stopped at 36,8, one row past 36,7.
                                    game.setAnimation(game.activePlayer.actor, 2);
                                    ++game.step;
                                }
                                break;
                            case 37:
                                if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 36, 8)) {
                                    ++game.step;
                                }
                                break;
                            case 38:
                                // spawnedActor appears at 36,6 facing 7, with sound 50. Its state
                                // is what the phase 3 hold at step 40 watches.
                                game.spawnedActor = game.spawn(8, 36, 6, 7);
                                game.lastTime = game.currentTime;
                                game.closeDialog();
                                ++game.step;
                                Game.playSound(50);
                                break;
                            case 39:
                                if (elapsed > 500L) {
                                    ++game.step;
                                    // Phase 3 again: step 40 waits until spawnedActor's state
                                    // is 3 or 4, and only then returns to phase 1, where step 40
                                    // finishes.
                                    Game.scriptPhase = 3;
                                }
                                break;
                            case 40:
                                // Reached only after the phase 3 hold at step 40 releases, so
                                // helperState becomes 1 once spawnedActor's state is 3 or 4.
                                game.helperState = 1;
                                updateState(true);
                                break;
                            default:
                                break;
                        }

                        return 1;
                    case 3:
                        // Only steps 21 and 40 can leave phase 3. Any other step returns 1 and
                        // stays in phase 3.
                        switch (game.step) {
                            case 21:
                                // Pulls yOffset up to baseY - 45 when below. The script
                                // stays in phase 3 while yOffset is above that value.
                                if (game.helperActor.yOffset < game.helperActor.baseY - 45) {
                                    // Worked example: with baseY 60 the target is 15. A yOffset of
                                    // 10 is raised to 15 and released in the same call, while a
                                    // yOffset of 20 keeps the script waiting. The byte cast wraps
                                    // any target outside -128..127.
                                    game.helperActor.yOffset = (byte) (game.helperActor.baseY - 45);
                                }

                                if (game.helperActor.yOffset > game.helperActor.baseY - 45) {
                                    return 1;
                                }
                                break;
                            case 40:
                                if (game.spawnedActor.state != 3 && game.spawnedActor.state != 4) {
                                    return 1;
                                }
                                break;
                            default:
                                return 1;
                        }

                        // The release writes phase 1 directly, not through updateState. The next
                        // call runs phase 1 at the same step.
                        Game.scriptPhase = 1;
                        return 1;
                    default:
                        return 1;
                }
            case 550:
                // All of script 550 requires the active player's cell to hold area 11 in areaMap,
                // indexed by col and then row. Outside that area no phase runs, and update returns
                // 0 from its final line.
                if (game.areaMap[game.activePlayer.actor.col][game.activePlayer.actor.row] == 11) {
                    switch (Game.scriptPhase) {
                        case 0:
                            // lessonState must be 1 for the lesson to start. Step 35 writes 2, so
                            // later runs of this script simply end.
                            if (game.lessonState != 1) {
                                updateState(true);
                                return 1;
                            }

                            game.step = 0;
                            // guideActor spawns at 33,35 and the dialog is closed. The active
                            // player is then walked to 33,40.
                            game.guideActor = game.spawn(7, 33, 35, 7);
                            game.closeDialog();
                            updateState(false);
                            game.walkTo(game.activePlayer.actor, 33, 40);
                            game.otherFollows = false;
                            // The other player joins only when it is on the current layer and its
                            // cell has the same areaMap value as the active player's cell.
                            // otherFollows records this choice for step 1.
                            if (game.otherPlayer.layer == game.currentLayer && game.areaMap[game.activePlayer.actor.col][game.activePlayer.actor.row] == game.areaMap[game.otherPlayer.actor.col][game.otherPlayer.actor.row]) {
                                game.otherFollows = true;
                                game.walkTo(game.otherPlayer.actor, 34, 41);
                            }

                            // Both heroes are unfrozen, whether or not the other one follows.
                            game.hero.frozen = false;
                            game.ally.frozen = false;
                            return 1;
                        case 1:
                            switch (game.step) {
                                case 0:
                                    // The guide moves out only once the active player's y (row)
                                    // drops below 42. The two objects are hidden at that moment.
                                    if (game.activePlayer.actor.row < 42) {
                                        ++game.step;
                                        game.hideObject(297);
                                        game.hideObject(296);
                                        game.clearPath();
                                        game.walkTo(game.guideActor, 33, 37);
                                    }
                                    return 1;
                                case 1:
                                    // Whenever the guide, the active player or a following other
                                    // player stops short of its target (33,37, 33,40 or 34,41),
                                    // its walk is restarted.
                                    if (!Game.isMoving(game.guideActor) && !isAt(game.guideActor, 33, 37)) {
                                        game.walkTo(game.guideActor, 33, 37);
                                    }

                                    if (!Game.isMoving(game.activePlayer.actor) && !isAt(game.activePlayer.actor, 33, 40)) {
                                        game.walkTo(game.activePlayer.actor, 33, 40);
                                    }

                                    if (game.otherFollows && !Game.isMoving(game.otherPlayer.actor) && !isAt(game.otherPlayer.actor, 34, 41)) {
                                        game.walkTo(game.otherPlayer.actor, 34, 41);
                                    }

                                    // Each arrival is faced separately: the active and other
                                    // players toward 3, the guide toward 7.
                                    if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 33, 40)) {
                                        Game.setFacing(game.activePlayer.actor, 3);
                                    }

                                    if (!Game.isMoving(game.guideActor) && isAt(game.guideActor, 33, 37)) {
                                        Game.setFacing(game.guideActor, 7);
                                    }

                                    if (game.otherFollows && !Game.isMoving(game.otherPlayer.actor) && isAt(game.otherPlayer.actor, 34, 41)) {
                                        Game.setFacing(game.otherPlayer.actor, 3);
                                    }

                                    // The step advances only once every actor involved has stopped
                                    // on its target. When otherFollows is false, the other player
                                    // is ignored.
                                    if (!Game.isMoving(game.activePlayer.actor) && isAt(game.activePlayer.actor, 33, 40) && !Game.isMoving(game.guideActor) && isAt(game.guideActor, 33, 37) && (!game.otherFollows || (!Game.isMoving(game.otherPlayer.actor) && isAt(game.otherPlayer.actor, 34, 41)))) {
                                        // The guide keeps animation 8 during the talk until step
                                        // 15 sets it back to 0.
                                        game.setAnimation(game.guideActor, 8);
                                        Game.setFacing(game.guideActor, 7);
                                        ++game.step;
                                        game.lastTime = game.currentTime;
                                        game.setTracking(game.guideActor, false);
                                    }

                                    return 1;
                                case 2:
                                    // The first line follows more than 500 ms after everyone has
                                    // arrived.
                                    if (elapsed > 500L) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(209));
                                    }
                                    return 1;
                                case 3:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        // kind 1 selects text 210 and 212; other kinds select 211
                                        // and 213, with a different speaker slot.
                                        if (game.activePlayer.actor.kind == 1) {
                                            game.showMessage(0, 4, Game.text(210));
                                        } else {
                                            game.showMessage(0, 4, Game.text(211));
                                        }
                                    }
                                    return 1;
                                case 4:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        if (game.activePlayer.actor.kind == 1) {
                                            game.showMessage(0, 1, Game.text(212));
                                        } else {
                                            game.showMessage(0, 0, Game.text(213));
                                        }
                                    }
                                    return 1;
                                case 5:
                                    // From here on, each step shows the next text once the
                                    // previous one closes, and the speaker argument is mostly 4 or
                                    // 2.
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(214));
                                    }
                                    return 1;
                                case 6:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(215));
                                    }
                                    return 1;
                                case 7:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(216));
                                    }
                                    return 1;
                                case 8:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(217));
                                    }
                                    return 1;
                                case 9:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(218));
                                    }
                                    return 1;
                                case 10:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(219));
                                    }
                                    return 1;
                                case 11:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(220));
                                    }
                                    return 1;
                                case 12:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(221));
                                    }
                                    return 1;
                                case 13:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(222));
                                    }
                                    return 1;
                                case 14:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(223));
                                    }
                                    return 1;
                                case 15:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.setAnimation(game.guideActor, 0);
                                        game.showMessage(0, 4, Game.text(224));
                                    }
                                    return 1;
                                case 16:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(225));
                                    }
                                    return 1;
                                case 17:
                                    // Step 17 turns the guide to face 1 and marks the time without
                                    // waiting for a message. Step 18 then waits 1000 ms.
                                    Game.setFacing(game.guideActor, 1);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                    return 1;
                                case 18:
                                    if (elapsed > 1000L) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(226));
                                    }
                                    return 1;
                                case 19:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(227));
                                    }
                                    return 1;
                                case 20:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(228));
                                    }
                                    return 1;
                                case 21:
                                    // lastTime was last set at step 17, so 229 also waits for
                                    // 228 to be closed.
                                    if (Game.gameState != Game.MESSAGE && elapsed > 1000L) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(229));
                                    }
                                    return 1;
                                case 22:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(230));
                                    }
                                    return 1;
                                case 23:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        // The guide turns back to face 7 before text 231.
                                        Game.setFacing(game.guideActor, 7);
                                        game.showMessage(0, 4, Game.text(231));
                                    }
                                    return 1;
                                case 24:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(232));
                                    }
                                    return 1;
                                case 25:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(233));
                                    }
                                    return 1;
                                case 26:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 2, Game.text(234));
                                    }
                                    return 1;
                                case 27:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(235));
                                        // Steps 27 and 28 both set lastTime, so step 29's 1000 ms
                                        // are counted from when text 235 closes.
                                        game.lastTime = game.currentTime;
                                    }
                                    return 1;
                                case 28:
                                    if (Game.gameState != Game.MESSAGE) {
                                        game.lastTime = game.currentTime;
                                        ++game.step;
                                    }
                                    return 1;
                                case 29:
                                    if (elapsed > 1000L) {
                                        ++game.step;
                                        // The player turns to face 1, and speaker argument 6 says
                                        // text 236 and then, after another 1000 ms, text 237.
                                        Game.setFacing(game.activePlayer.actor, 1);
                                        game.showMessage(0, 6, Game.text(236));
                                    }
                                    return 1;
                                case 30:
                                    if (Game.gameState != Game.MESSAGE) {
                                        game.lastTime = game.currentTime;
                                        ++game.step;
                                    }
                                    return 1;
                                case 31:
                                    if (elapsed > 1000L) {
                                        game.step = 34;
                                        game.showMessage(0, 6, Game.text(237));
                                    }
                                    return 1;
                                case 32:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showMessage(0, 4, Game.text(238));
                                    }
                                    return 1;
                                case 33:
                                    if (Game.gameState != Game.MESSAGE) {
                                        ++game.step;
                                        game.showHelpPage(38);
                                    }
                                    return 1;
                                case 34:
                                    if (Game.gameState != Game.MESSAGE) {
                                        // After the last line closes, the guide walks back to
                                        // 33,35, its spawn cell.
                                        game.walkTo(game.guideActor, 33, 35);
                                        ++game.step;
                                    }
                                    return 1;
                                case 35:
                                    // Completion waits only for the guide to stop moving, not for
                                    // it to reach 33,35.
                                    if (!Game.isMoving(game.guideActor)) {
                                        ++game.step;
                                        game.guideActor.visible = false;
                                        // progressStage 1 and lessonState 2 are written together
                                        // when the guide has stopped. Script 480 requires
                                        // progressStage 2, which QuestRunner's quest 110 sets after this.
                                        game.progressStage = 1;
                                        game.lessonState = 2;
                                        updateState(true);
                                        game.setTracking(game.activePlayer.actor, false);
                                    }
                                    return 1;
                                default:
                                    return 1;
                            }
                        default:
                            return 1;
                    }
                }
                // Reached only when the active player is outside area 11. The switch is left and
                // update returns 0.
                break;
            case 560:
                switch (Game.scriptPhase) {
                    case 0:
                        // The longer exchange needs the other player on layer 1 at 31,45 or 38,45,
                        // holding item 36 or item 37. Otherwise text 39 shows and step 0 ends the
                        // script when it closes.
                        if (game.otherPlayer.layer == 1 && (isAt(game.otherPlayer.actor, 31, 45) || isAt(game.otherPlayer.actor, 38, 45)) && (game.otherPlayer.flags[36].owned || game.otherPlayer.flags[37].owned)) {
                            game.showMessage(0, game.activePlayer.actor.kind, Game.text(40));
                            game.step = 1;
                        } else {
                            game.showMessage(0, game.activePlayer.actor.kind, Game.text(39));
                            game.step = 0;
                        }

                        updateState(false);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                if (Game.gameState != Game.MESSAGE) {
                                    updateState(true);
                                }

                                return 1;
                            case 1:
                                if (Game.gameState != Game.MESSAGE) {
                                    // Text 41 uses the other player's kind as the speaker
                                    // argument; the other lines use the active player's kind.
                                    game.showMessage(0, game.otherPlayer.actor.kind, Game.text(41));
                                    ++game.step;
                                }
                                return 1;
                            case 2:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, game.activePlayer.actor.kind, Game.text(42));
                                    ++game.step;
                                }
                                return 1;
                            case 3:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, game.activePlayer.actor.kind, Game.text(43));
                                    ++game.step;
                                }
                                return 1;
                            case 4:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.showMessage(0, game.activePlayer.actor.kind, Game.text(44));
                                    ++game.step;
                                }
                                return 1;
                            case 5:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.hideObject(5);
                                    game.hideObject(6);
                                    // Items 36 and 37 are each removed with second argument 2 and
                                    // with 1. These are the values script 590 pairs with the ally
                                    // and with the hero.
                                    game.removeItem((byte) 36, (byte) 2);
                                    game.removeItem((byte) 36, (byte) 1);
                                    game.removeItem((byte) 37, (byte) 2);
                                    game.removeItem((byte) 37, (byte) 1);
                                    updateState(true);
                                    Game.playSound(11);
                                }

                                return 1;
                            default:
                                return 1;
                        }
                    default:
                        return 1;
                }
            case 570:
                switch (Game.scriptPhase) {
                    case 0:
                        // The strict bounds give a zone of cols 32 to 33 and rows 33 to 35. For
                        // example, col 32 row 35 is inside, while col 34 is not.
                        boolean activeInside = game.activePlayer.actor.col > 31 && game.activePlayer.actor.col < 34 && game.activePlayer.actor.row > 32 && game.activePlayer.actor.row < 36;

                        boolean otherInside = game.otherPlayer.actor.col > 31 && game.otherPlayer.actor.col < 34 && game.otherPlayer.actor.row > 32 && game.otherPlayer.actor.row < 36;

                        // If nobody is inside, or targetActor is already in state 3 or 4, the
                        // script ends without acting.
                        if (!activeInside && !otherInside) {
                            updateState(true);
                            return 1;
                        } else if (game.targetActor.state != 3 && game.targetActor.state != 4) {
                            // The active player takes priority when both players are inside. Steps
                            // 0 and 1 act on the active player, and steps 2 and 3 on the other
                            // player.
                            if (activeInside) {
                                game.walkTo(game.activePlayer.actor, 33, 33);
                                game.step = 0;
                            } else {
                                game.setTracking(game.otherPlayer.actor, true);
                                game.walkTo(game.otherPlayer.actor, 33, 33);
                                game.step = 2;
                            }

                            updateState(false);
                            return 1;
                        } else {
                            updateState(true);
                            return 1;
                        }
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Arrival is checked by cell only, on every call. The target is
                                // moved to 33,34, next to 33,33, and turned to face 7 while the
                                // player plays animation 4.
                                if (isAt(game.activePlayer.actor, 33, 33)) {
                                    setCell(game.targetActor, 33, 34);
                                    game.setAnimation(game.activePlayer.actor, 4);
                                    Game.setFacing(game.targetActor, 7);
                                    ++game.step;
                                    // Sound 8 plays when the active player's kind is 0, and sound
                                    // 18 otherwise. The other-player path, steps 2 and 3, plays no
                                    // sound.
                                    Game.playSound(game.activePlayer.actor.kind == 0 ? 8 : 18);
                                }
                                return 1;
                            case 1:
                                game.spawnEffect(0, game.activePlayer.actor.col, game.activePlayer.actor.row, 54, 2);
                                // One call after arrival, the effect spawns at the player's cell,
                                // 50 health is taken and the script ends.
                                game.addHealth(game.activePlayer.actor, -50);
                                updateState(true);
                                return 1;
                            case 2:
                                if (isAt(game.otherPlayer.actor, 33, 33)) {
                                    setCell(game.targetActor, 33, 34);
                                    game.setAnimation(game.otherPlayer.actor, 4);
                                    Game.setFacing(game.targetActor, 7);
                                    ++game.step;
                                }
                                return 1;
                            case 3:
                                game.spawnEffect(0, game.otherPlayer.actor.col, game.otherPlayer.actor.row, 54, 2);
                                game.addHealth(game.otherPlayer.actor, -50);
                                updateState(true);
                                return 1;
                            default:
                                return 1;
                        }
                    default:
                        // Unlike the other scripts, any phase other than 0 or 1 returns 0 here.
                        return 0;
                }
            case 580:
                switch (Game.scriptPhase) {
                    case 0:
                        // When both switches are used (switchState below 0), objects 297 and 296
                        // are hidden and the current area is marked cleared at once. Otherwise
                        // text 38 shows, and once it closes cleared is set to false.
                        if (game.switchState < 0) {
                            game.hideObject(297);
                            game.hideObject(296);
                            game.areas[Game.currentArea].cleared = true;
                            updateState(true);
                            Game.playSound(11);
                        } else {
                            game.showMessage(0, game.activePlayer.actor.kind, Game.text(38));
                            updateState(false);
                        }

                        return 1;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            game.areas[Game.currentArea].cleared = false;
                            updateState(true);
                        }

                        return 1;
                    default:
                        return 1;
                }
            case 590:
                switch (Game.scriptPhase) {
                    case 0:
                        // The hero is checked first. If the hero holds items 19, 20 and 21, text
                        // 160 is shown with speaker argument 0. Otherwise the ally must hold all
                        // three, and the text uses speaker argument 1. If neither holds all three,
                        // the script ends.
                        if (game.hero.flags[19].owned && game.hero.flags[20].owned && game.hero.flags[21].owned) {
                            game.showMessage(0, 0, Game.text(160));
                        } else {
                            if (!game.ally.flags[19].owned || !game.ally.flags[20].owned || !game.ally.flags[21].owned) {
                                updateState(true);
                                return 1;
                            }
                            game.showMessage(0, 1, Game.text(160));
                        }

                        updateState(false);
                        game.step = 0;
                        return 1;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            // The first call after the message closes does the trade. The next
                            // call with gameState not 131 ends the script.
                            if (game.step == 0) {
                                ++game.step;
                                // The trade is checked again after the message, hero first.
                                // Example: the hero holds 19 and 20 while the ally holds all
                                // three, so the hero test fails; the ally's three items are
                                // removed with argument 2, and item 22 is given with 2.
                                if (game.hero.flags[19].owned && game.hero.flags[20].owned && game.hero.flags[21].owned) {
                                    game.removeItem((byte) 19, (byte) 1);
                                    game.removeItem((byte) 20, (byte) 1);
                                    game.removeItem((byte) 21, (byte) 1);
                                    game.giveItem(22, (byte) 1);
                                } else if (game.ally.flags[19].owned && game.ally.flags[20].owned && game.ally.flags[21].owned) {
                                    game.removeItem((byte) 19, (byte) 2);
                                    game.removeItem((byte) 20, (byte) 2);
                                    game.removeItem((byte) 21, (byte) 2);
                                    game.giveItem(22, (byte) 2);
                                }
                            } else {
                                updateState(true);
                            }
                        }
                    default:
                        return 1;
                }
            case 600:
                // Each of the three unlock scripts does all its work in one call: an event flag,
                // one bit of unlockFlags and saveProgress. Phase 1 then ends the script once no
                // message is open.
                if (Game.scriptPhase == 0) {
                    game.setEventFlag((byte) 28);
                    // Scripts 600, 610 and 620 set bits 1, 2 and 4. The OR keeps earlier bits, so
                    // running 600 and then 620 leaves the value 5.
                    game.unlockFlags |= 1;
                    game.saveProgress();
                    updateState(false);
                } else if (Game.gameState != Game.MESSAGE) {
                    updateState(true);
                }

                return 1;
            case 610:
                if (Game.scriptPhase == 0) {
                    game.setEventFlag((byte) 30);
                    game.unlockFlags |= 2;
                    game.saveProgress();
                    updateState(false);
                } else if (Game.gameState != Game.MESSAGE) {
                    updateState(true);
                }

                return 1;
            case 620:
                if (Game.scriptPhase == 0) {
                    game.setEventFlag((byte) 29);
                    game.unlockFlags |= 4;
                    game.saveProgress();
                    updateState(false);
                } else if (Game.gameState != Game.MESSAGE) {
                    updateState(true);
                }

                return 1;
            case 630:
                switch (Game.scriptPhase) {
                    case 0:
                        // The script runs only after both switches are used (switchState below 0).
                        // The active player must also hold item 18, otherwise text 92 ends it.
                        if (game.switchState >= 0) {
                            updateState(true);
                            return 1;
                        }

                        if (!game.activePlayer.flags[18].owned) {
                            game.showMessage(0, 2, Game.text(92));
                            updateState(true);
                            return 1;
                        }

                        game.step = 0;
                        updateState(false);
                        return 1;
                    case 1:
                        switch (game.step) {
                            case 0:
                                // Sprite 127 with animation 11 and facing 5 is the same set that
                                // step 1 of script 540 uses.
                                game.activePlayer.actor.sprite = 127;
                                game.setAnimation(game.activePlayer.actor, 11);
                                Game.setFacing(game.activePlayer.actor, 5);
                                game.showMessage(0, 2, Game.text(36));
                                ++game.step;
                                return 1;
                            case 1:
                                if (Game.gameState != Game.MESSAGE) {
                                    game.setTracking(game.targetActor, false);
                                    game.setEventFlag((byte) 22);
                                    game.setEventFlag((byte) 18);
                                    // The projectile goes from the player's cell to targetActor's
                                    // cell, and the target's cell is saved in targetX and targetY
                                    // in the same call.
                                    game.launchProjectile(8, game.activePlayer.actor.col, game.activePlayer.actor.row, game.targetActor.col, game.targetActor.row, (byte) 5);
                                    game.targetX = game.targetActor.col;
                                    game.targetY = game.targetActor.row;
                                    ++game.step;
                                }
                                return 1;
                            case 2:
                                // Once projectiles[0] is inactive, the target plays animation 3
                                // with sound 12. Step 3 then waits for its state to reach 3.
                                if (!game.projectiles[0].active) {
                                    game.setAnimation(game.targetActor, 3);
                                    ++game.step;
                                    Game.playSound(12);
                                }

                                return 1;
                            case 3:
                                // Waits for the target's state to reach 3, then holds 1 s
                                // before hiding objects 134 and 80 and clearing the area.
                                if (game.targetActor.state == 3) {
                                    game.setTracking(game.activePlayer.actor, true);
                                    game.lastTime = game.currentTime;
                                    ++game.step;
                                }

                                return 1;
                            case 4:
                                if (elapsed > 1000L) {
                                    game.setAnimation(game.activePlayer.actor, 0);
                                    game.hideObject(134);
                                    game.hideObject(80);
                                    game.areas[Game.currentArea].cleared = true;
                                    updateState(true);
                                }
                            default:
                                return 1;
                        }
                    default:
                        return 1;
                }
            case 810:
                // This script runs entirely in one call, with no phase check. If the active
                // player's area differs from the area of object 281's cell and exitMode is 0, the
                // stage ends with endStage(false). Object 3 is hidden and the script ends in every
                // case.
                if (game.areaMap[game.activePlayer.actor.col][game.activePlayer.actor.row] != game.areaMap[game.tiles[281].col][game.tiles[281].row]) {
                    if (game.exitMode == 0) {
                        game.endStage(false);
                    }
                }

                game.hideObject(3);
                updateState(true);
                Game.playSound(11);
                return 1;
            case 830:
                switch (Game.scriptPhase) {
                    case 0:
                        // Text 75 shows while switchState is 0 or above, and text 76 once it is
                        // negative. The script ends when the message closes.
                        if (game.switchState >= 0) {
                            game.showMessage(0, 2, Game.text(75));
                        } else {
                            game.showMessage(0, 2, Game.text(76));
                        }

                        updateState(false);
                        return 1;
                    case 1:
                        if (Game.gameState != Game.MESSAGE) {
                            updateState(true);
                        }

                        return 1;
                    default:
                        return 1;
                }
            default:
                // Unknown ids return 0, including id 0 after a script has finished.
                return 0;
        }
        return 0;
    }

}
