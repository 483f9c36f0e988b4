import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and is driven from the single run() loop.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
   private static int levelIndex;
   private static int cellHeight;
   private static int cellWidth;
   private static boolean gameOver3;
   static byte fontIndex;
   static byte colorIndex;
   private static int[][] cellGrid;
   private static int boardHeight;
   private static int rowCount;
   private static int columnCount;
   private static int areaWidth;
   private static int boardX;
   private static int boardY;
   private static byte cursorStyle;
   private static byte ySlot;
   private static boolean hasStoredFile;
   private static boolean musicEnabled = true;
   private static boolean fullScreen;
   private static boolean firstFrame = true;
   private static int[] bgImageNames;
   private static int[] cellOrderB;
   private static int[] cellOrder;
   private static int[] cellIdsA;
   private static int[] cellIdsC;
   private static int[] cellIdsD;
   private static int[] cellSizes;
   private static int[] levelData2;
   private static int[] levelIndexList;
   private static String lastMessage;
   private static int enemyCount;
   private static int level;
   private static int lives;
   private static int colCount;
   private static int itemCount;
   private static int bonusCount;
   private static int[][] tileFlags;
   static Image backgroundImage;
   private static boolean cellsChanged;
   private static boolean barVisible;
   private static boolean bonusActive;
   static boolean paused2;
   private static boolean actionLocked;
   private static boolean exitFlag;
   private static boolean hasNewLevel;
   private static boolean hasInfoPanel;
   static boolean gameOver;
   static boolean chainFlag;
   private static boolean isPaused;
   private static boolean isWon;
   private static boolean lastUnused;
   private static boolean blockedInput;
   private static boolean autoplay;
   private static boolean flashFlag;
   private static boolean exitRequested;
   static boolean soundReady;
   static boolean gameOver2;
   static boolean busy;
   private static boolean bannerOn;
   static boolean itemActive;
   private static boolean exitRequested2Unused;
   private static boolean levelWon;
   public static boolean demoMode;
   private static boolean flagAa;
   private static boolean moveFlag;
   private static boolean extraFlag;
   private static boolean animating;
   private static int[][] cellData;
   private static int[][] animationFrames;
   private static int frameCounter;
   private static int highlightIndex;
   private static int overlayIndex;
   private static int barSteps;
   private static int cooldown;
   private static int idleCounter;
   private static int animTimerB;
   private static int animTimerA;
   private static int shotCount;
   private static int animTimerC;
   private static int animTimerD;
   private static int animPhaseA;
   private static int alphaValue;
   private static int barSegments;
   private static byte[][] levelData;
   public static boolean isBusy;
   private static int selectedIndex;
   private static int cursorX;
   private static int cursorY;
   private static boolean hasBonus;
   private static int currentLevel;
   private static int hudIconD;
   static int activeCount;
   private static int[][][] animFrames;
   private static int[][] unitPositions;
   static BitmapFont[] fonts;
   private static Font font;
   private Graphics graphics;
   private static boolean gameRunning;
   private static int screenHeight;
   private static int canvasMidY;
   private static int bestTime;
   private static int[] targetScores;
   private static int[][] pathPoints;
   private static int credits;
   static int[] cellFlags;
   private static long bestScore;
   private static int animToggle;
   private static int animCounter;
   private static int dialogLimit;
   private static int barInnerWidth;
   private static int barWidth;
   private static int flashPhase;
   private static int flashCounter;
   private static int lastCursor;
   private static int badgeIndex;
   private static int[] slotWidths;
   private static Image[] footerImages;
   private static int footerShift;
   private static Image[] badgeImages;
   private static int centerY;
   private static int dialogDir;
   private static boolean dialogAnimating;
   private static int dialogOffset;
   private static int dialogSpeed;
   private static int charWidth2;
   private static int charHeight;
   private static Image[] fontImages;
   private static Image[] bannerImages;
   private static int bannerTimer;
   private static Image[] iconImages;
   private static int[] cellWidths;
   private static int blinkCounter;
   private static int menuTimerB;
   private static int fadeAlpha2;
   private static int fadeSteps2;
   private static int fadeDirection;
   private static int clipOffset;
   private static boolean pressedFlag;
   static int pendingAction;
   static boolean keyHandled;
   static boolean keyReleasedFlag;
   private static int[][] cellBuffer;
   private static int blinkPhase;
   private static int comboCounter;
   private static int lastHint;
   private static long lastTickTime;
   private static int levelCount;
   private static int animIndex2;
   private static int animTick3;
   private static Image bannerImage2;
   private static int bannerHeight;
   private static int bannerWidth;
   static Image[] selImages;
   static int levelCount2;
   private static int bonusTime;
   public static boolean musicPlaying;
   private static int maxTextWidth;
   static Image backdropImage2;
   static Image footerImage;
   public static byte gameState;
   static int bestScore2;
   private static int lineHeight;
   private static int dialogHeight;
   private static int panelWidth;
   private static int dialogWidth;
   private static int displayedScore;
   private static Image animatedImage;
   private static Image[] counterImages;
   private static int counterValue;
   static Image bannerImage;
   private static long minFrameTime;
   private static int[] drawOrder;
   private static boolean hasSaveSlot;
   static short[] heightTable;
   private static Image[] cornerImages;
   private static byte[] cornerIndex;
   private static Image[] hudImages;
   private boolean initFlag;
   public static String[][] labels2;
   private static long lastSaveTime;
   private static long frameDelta;
   private static long memoryUsed;
   private static long peakMemory;
   private static long dialogDelay;
   static long dialogEndTime;
   private static long lastTick;
   private static long frameStart;
   private static long frameEnd;
   private static long frameBegin;
   private static int pendingBonus;
   private static int blinkPhase2;
   private static int selectedCol;
   private static int hudX;
   private static int hudDx;
   private static int selectedRow;
   private static int hudY;
   private static int hudDy;
   private static boolean[] cellRevealed;
   private static int slotCount2;
   private static int baseY;
   private static int[] offsetTable;
   private static int[] rowLeftX;
   private static int[] rowTopY;
   static int activeUnit;
   private static int cardStackCount;
   private static int lastSlot;
   private static String[][] messageTable;
   private static boolean[] cellVisited;
   private static int pendingMask;
   static int selectedBit;
   private static int[][] effectGrid;
   static boolean exitRequested2;
   static boolean actionPending;
   private static int screenWidth;

   /**
    * This runs setup once, then loops over intro, menu and play rounds until exitFlag is set.
    */
   public final void run() {
      this.initFlag = false;

      exitFlag = false;

      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      centerX = screenWidth >> 1;
      canvasMidY = screenHeight >> 1;
      Resources.setup(this, screenWidth, screenHeight);
      fonts = Resources.fontArray;
      KeyRouter.setup(this, Resources.fontArray[0]);
      hasBonus = KeyRouter.check(hasBonus);
      // An exit requested during setup quits before anything else loads.
      if (KeyRouter.isExit()) {
         NET_Lizard.quit();
      } else {
         // The second property key is tried only when the first one yields nothing.
         if (lastMessage == null) {
            try {
               lastMessage = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {
            }
         }

         if (lastMessage == null) {
            try {
               lastMessage = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {
            }
         }

         HighScoreScreen.setup(this, Resources.fontArray[0]);

         // Demo mode is kept only if the display reports more than two alpha levels. An exception
         // turns it off.
         if (demoMode) {
            try {
               demoMode = Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2;
            } catch (Exception e) {
               demoMode = false;
            }
         }

         // Without the string table the game quits, and exitFlag makes every later loading step
         // skip. Only the widest line of row 1 is kept in maxTextWidth.
         if ((labels2 = Resources.store.loadStrings(Resources.decodeName(levelIndexList))) != null) {
            for (int row = 1; row <= 2; ++row) {
               int widest = 0;
               String[] texts = labels2[row];

               for (int k = 0; k < texts.length; ++k) {
                  int width;
                  if ((width = fonts[0].measure(texts[k])) > widest) {
                     widest = width;
                  }
               }

               switch (row) {
                  case 1:
                     maxTextWidth = widest;
                     break;
                  default:
                     break;
               }
            }
         } else {
            NET_Lizard.quit();
            exitFlag = true;
         }

         if (!exitFlag) {
            gameState = 13;
            try {
               // The banner is clamped to the screen size. The resource load runs between two
               // fades, and the banner is released afterwards. Any exception during loading quits
               // the game.
               bannerWidth = (bannerImage2 = Resources.loadImage(Resources.decodeName(cellIdsA) + Resources.decodeName(cellSizes))).getWidth();
               bannerHeight = bannerImage2.getHeight();
               bannerWidth = bannerWidth > screenWidth ? screenWidth : bannerWidth;
               bannerHeight = bannerHeight > screenHeight ? screenHeight : bannerHeight;
               this.fade(10);
               this.loadResources();
               this.fade(-10);
               bannerImage2 = null;
               saveState((byte) 0);
            } catch (Exception e) {
               NET_Lizard.quit();
               exitFlag = true;
            }
         }

         if (exitFlag) return;
         // Full-screen mode is kept only on devices that report pointer events, and then it also
         // turns the banner on.
         if (fullScreen) {
            fullScreen = this.hasPointerEvents();
         }

         if (fullScreen) {
            bannerOn = fullScreen;
         }

         loadImages();
         loadSelectorImages();
         if (musicEnabled) {
            showLoading();
         }

         backdropImage2 = null;
         footerImage = null;
         restartLevel();
         // musicPlaying is set so the first pass of the outer loop runs the intro.
         musicPlaying = true;

         // musicPlaying routes through the intro and isBusy through the menu, and either sets
         // gameState 1. The round loop then runs with gameState 2 while gameRunning holds.
         while (!exitFlag) {
            if (musicPlaying) {
               gameState = 1;
               releaseResources();
               showDialog(1);
               runIntroLoop();
            } else if (isBusy) {
               gameState = 1;
               runMenuLoop();
            }

            gameState = 2;

            while (gameRunning) {
               // This returns to the intro and clears any pending action.
               if (hasBonus && KeyRouter.isDone(musicPlaying)) {
                  resetFrameFlags();
                  pendingAction = 0;
                  gameRunning = false;
                  musicPlaying = true;
                  break;
               }

               // While KeyRouter is busy, the frame only repaints and sleeps 7 ms, and no game
               // logic runs.
               if (KeyRouter.isBusy()) {
                  this.repaint();
                  this.serviceRepaints();

                  try {
                     Thread.sleep(7L);
                  } catch (Exception e) {
                  }
               } else {
                  frameBegin = System.currentTimeMillis();
                  keyHandled = true;
                  // Each case pairs a negative key code with a Canvas digit key (48 to 57), '#'
                  // (35) or '*' (42). 50, 52, 54 and 56 move up, left, right and down.
                  switch (pendingAction) {
                     case -7:
                     case 35:
                        // The exit key is ignored during the end-of-level screen. While chainFlag
                        // is set it stays pending and is not cleared.
                        if (!chainFlag) {
                           if (blockedInput) {
                              pendingAction = 0;
                              break;
                           }
                           lastCursor = 1;
                           lastSlot = 1;
                           lastTick = 0L;
                           isBusy = true;
                           gameRunning = false;
                           pendingAction = 0;
                        }
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // Presses are swallowed until the current dialog's delay has passed.
                        if (dialogEndTime > System.currentTimeMillis()) {
                           pendingAction = 0;
                           break;
                        }
                        // On the end-of-level screen, the first press stops the bar count and the
                        // next reveals the full score. Only a later press moves on.
                        if (blockedInput) {
                           if (barSteps > 0) {
                              barSteps = 0;
                              pendingAction = 0;
                              break;
                           }
                           if (displayedScore < credits) {
                              displayedScore = credits;
                              pendingAction = 0;
                              break;
                           }
                           if (levelWon) {
                              // The level's credits are stored, then the mean over the first
                              // levelCount levels is taken. For example, 100, 200 and 300 give
                              // 200. Only a higher mean triggers the panel, the optional
                              // submission and the record save.
                              cellFlags[selectedIndex] = credits;
                              int total = 0;
                              for (int k = 0; k < levelCount; k++) {
                                 total += cellFlags[k];
                              }
                              int average = total / levelCount;
                              if (bestScore2 < average) {
                                 bestScore2 = average;
                                 // gameState is 10 during the drawPanel, flush and reset sequence
                                 // and is restored afterwards. The other panels below follow the
                                 // same pattern.
                                 byte savedState = gameState;
                                 gameOver = true;
                                 gameState = 10;
                                 int margin = fonts[0].measure("0");
                                 int panelW = screenWidth - (margin << 1);
                                 int panelH = screenHeight >> 1;
                                 Resources.drawPanel("tsend", margin, screenHeight - panelH >> 1, panelW, panelH, false, true, false, 128, true, true);
                                 Resources.flush();
                                 Resources.reset();
                                 gameState = savedState;
                                 gameOver = false;
                                 if (soundReady) {
                                    // Submission steps repeat for as long as
                                    // HighScoreScreen.status stays 1.
                                    do {
                                       submitScoreStep();
                                    } while (HighScoreScreen.status == 1);
                                 }
                                 Resources.saveRecord("NLJEW_rec");
                              }
                           }
                           blockedInput = false;
                           if (levelWon) {
                              restartLevel();
                              int next;
                              // The next level is clamped to the last one, and levelCount only
                              // grows. For example, selectedIndex 4 with 10 levels unlocks at
                              // least 6, while on level 9 it stays at 9.
                              if ((next = selectedIndex + 1) >= levelCount2) {
                                 next = levelCount2 - 1;
                              }
                              if (levelCount <= next) {
                                 levelCount = next + 1;
                              }
                              saveState((byte) 0);
                              byte savedState = gameState;
                              releaseResources();
                              loadResultScreen();
                              charWidth2 = Resources.fontArray[0].measure("0");
                              // charHeight is set to the shorter screen side. The text wrap width
                              // is that side minus two widths of "0".
                              charHeight = screenWidth;
                              if (screenWidth > screenHeight) {
                                 charHeight = screenHeight;
                              }
                              int slot = slotIndex();
                              fadeSteps2 = 3;
                              if (demoMode) {
                                 extraFlag = true;
                              } else {
                                 extraFlag = false;
                              }
                              moveFlag = true;
                              fadeDirection = 1;
                              fadeAlpha2 = 0;
                              clipOffset = cellWidths[slot] / slotWidths[slot];
                              hasNewLevel = true;
                              hasInfoPanel = false;
                              String message;
                              if (levelWon) {
                                 message = labels2[5][0];
                              } else if (bestScore <= 0L) {
                                 message = labels2[5][1] + labels2[5][4] + labels2[5][3];
                              } else {
                                 message = labels2[5][1] + (pathPoints[selectedIndex][0] - credits) + labels2[5][2] + labels2[5][3];
                              }
                              Resources.textWrap = true;
                              Resources.textWidth = charHeight - (charWidth2 << 1);
                              Resources.layoutText(message, false);
                              Resources.commitText();
                              centerY = canvasMidY;
                              dialogAnimating = false;
                              dialogOffset = 0;
                              dialogDir = 0;
                              counterValue = computeCounter();
                              loadFooterImages();
                              loadBadgeImages();
                              loadFontImages();
                              loadIconImages();
                              loadBannerImages();
                              loadCounterImages();
                              Resources.resetInput();
                              animPhaseA = 0;
                              gameState = 14;
                              int step;
                              // Slides move a sixteenth of the screen height per tick, and at
                              // least 1 px. For example, a 320 px screen gives 20 px.
                              if ((step = screenHeight >> 4) < 1) {
                                 step = 1;
                              }
                              dialogEndTime = System.currentTimeMillis() + dialogDelay;
                              pendingAction = 0;
                              // Results screen runs its own loop until it is dismissed.
                              while (gameState == 14) {
                                 try {
                                    // The spinner advances every second tick and wraps at its
                                    // frame count.
                                    if (++animTick3 >= 2) {
                                       animTick3 = 0;
                                       if (++animIndex2 >= Resources.spinnerFrames.length) {
                                          animIndex2 = 0;
                                       }
                                    }
                                    animateBackground();
                                    updatePositions();
                                    if (!hasInfoPanel && !hasNewLevel) {
                                       // Once the banner is done, each footer step also requests
                                       // exit.
                                       if (footerShift > 0) {
                                          footerShift--;
                                          if (bannerTimer <= 0) {
                                             exitRequested2 = true;
                                          }
                                       }
                                       // When the banner countdown ends, footerShift takes how far
                                       // the two footer images together exceed the screen, capped
                                       // at 3. For example, 200+180 on a 320 px screen gives 60,
                                       // so 3. If they fit, footerShift is left as it was.
                                       if (bannerTimer > 0) {
                                          if ((bannerTimer -= step) <= 0) {
                                             processInput(4);
                                             bannerTimer = 0;
                                             System.currentTimeMillis();
                                             overlayIndex = 0;
                                             if (footerImages != null && footerImages[0] != null && footerImages[1] != null
                                                   && footerImages[0].getHeight() + footerImages[1].getHeight() > screenHeight
                                                   && (footerShift = footerImages[0].getHeight() + footerImages[1].getHeight() - screenHeight) > 3) {
                                                footerShift = 3;
                                             }
                                          }
                                       } else if (clipOffset > 0) {
                                          clipOffset--;
                                       } else {
                                          int currentSlot = slotIndex();
                                          // The fade or blink starts only after the badge sequence
                                          // reaches its last frame in the current slot.
                                          if (badgeIndex >= slotWidths[currentSlot] - 1) {
                                             if (extraFlag) {
                                                // alpha moves 50 per tick between 0 and 255. Each
                                                // return to 0 uses one of fadeSteps2, so 3 gives
                                                // three pulses before extraFlag drops.
                                                if (fadeDirection < 0 && (fadeAlpha2 -= 50) < 0) {
                                                   fadeAlpha2 = 0;
                                                   if (--fadeSteps2 > 0) {
                                                      fadeDirection = 1;
                                                   } else {
                                                      fadeDirection = 0;
                                                      extraFlag = false;
                                                   }
                                                }
                                                if (fadeDirection > 0 && (fadeAlpha2 += 50) > 255) {
                                                   fadeAlpha2 = 255;
                                                   fadeDirection = -1;
                                                }
                                             } else {
                                                if (moveFlag) {
                                                   blinkCounter = 8;
                                                   moveFlag = false;
                                                }
                                                // menuTimerB is pinned at 3. After it first gets
                                                // there, blinkCounter drops every tick.
                                                if (blinkCounter > 0 && ++menuTimerB >= 3) {
                                                   menuTimerB = 3;
                                                   blinkCounter--;
                                                }
                                             }
                                          }
                                       }
                                    }
                                    // The slide shrinks dialogOffset to zero. The new-level panel
                                    // then hands over to the info panel and restarts the dialog
                                    // delay, and the info panel closes to nothing.
                                    if (dialogAnimating) {
                                       if (dialogOffset > 0) {
                                          int slide;
                                          if ((slide = screenHeight >> 4) < 1) {
                                             slide = 1;
                                          }
                                          dialogOffset -= slide;
                                       } else if (hasNewLevel) {
                                          dialogAnimating = false;
                                          hasNewLevel = false;
                                          hasInfoPanel = true;
                                          centerY = canvasMidY;
                                          dialogOffset = 0;
                                          dialogDir = 0;
                                          dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                       } else {
                                          dialogAnimating = false;
                                          hasInfoPanel = false;
                                       }
                                    }
                                    this.repaintFrame();
                                    switch (pendingAction) {
                                       case -6:
                                       case -5:
                                       case 53:
                                          // With no panel left, a press sets gameState 0 and ends
                                          // the loop. Otherwise it starts a slide in a random
                                          // direction, with centerY offset by dialogSpeed against
                                          // it.
                                          if (dialogEndTime <= System.currentTimeMillis()) {
                                             if (!hasInfoPanel && !hasNewLevel) {
                                                gameState = 0;
                                             } else {
                                                if (!dialogAnimating) {
                                                   dialogAnimating = true;
                                                   dialogOffset = dialogSpeed;
                                                   if ((dialogDir = Resources.randomBit(0, 1) == 0 ? -1 : 1) < 0) {
                                                      centerY = canvasMidY + dialogSpeed;
                                                   } else {
                                                      centerY = canvasMidY - dialogSpeed;
                                                   }
                                                }
                                                actionPending = true;
                                             }
                                             pendingAction = 0;
                                             flagAa = false;
                                             break;
                                          }
                                          // falls through while the dialog is still locked
                                       case 51:
                                          pendingAction = 0;
                                          break;
                                       case 49:
                                          pendingAction = 0;
                                          break;
                                       default:
                                          break;
                                    }
                                    Thread.sleep(50L);
                                 } catch (Exception e) {
                                 }
                              }
                              // The result-screen images are dropped once the screen closes, then
                              // the state is restored and play moves to the next level.
                              footerImages = null;
                              badgeImages = null;
                              fontImages = null;
                              iconImages = null;
                              bannerImages = null;
                              counterImages = null;
                              animatedImage = null;
                              hudImages = null;
                              gameState = savedState;
                              selectedIndex++;
                           } else {
                              this.handleLevelFailed();
                           }
                           // This runs after both a win and a loss.
                           resetLevelState(false);
                        } else {
                           actionLocked = false;
                           if (bonusActive) {
                              bonusActive = false;
                           } else {
                              // The fire key toggles bonusActive. It is set only on a filled cell
                              // (column 0) whose columns 3, 4 and 8 are all zero.
                              int cell = cellGrid[cursorY][cursorX];
                              if (cellData[cell][0] != 0 && cellData[cell][3] == 0 && cellData[cell][4] == 0 && cellData[cell][8] == 0) {
                                 bonusActive = true;
                              }
                           }
                        }
                        pendingAction = 0;
                        break;
                     case -4:
                     case 54:
                        if (!chainFlag && !blockedInput) {
                           // The cursor is clamped to the board, and moveCursor is called only
                           // when it really moved. While chainFlag or blockedInput is set, the key
                           // is left pending.
                           if (++cursorX >= columnCount) {
                              cursorX = columnCount - 1;
                           } else {
                              moveCursor(1, 0);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case -3:
                     case 52:
                        if (!chainFlag && !blockedInput) {
                           if (--cursorX < 0) {
                              cursorX = 0;
                           } else {
                              moveCursor(-1, 0);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case -2:
                     case 56:
                        if (!chainFlag && !blockedInput) {
                           if (++cursorY >= rowCount) {
                              cursorY = rowCount - 1;
                           } else {
                              moveCursor(0, 1);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case -1:
                     case 50:
                        if (!chainFlag && !blockedInput) {
                           if (--cursorY < 0) {
                              cursorY = 0;
                           } else {
                              moveCursor(0, -1);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case 42:
                        pendingAction = 0;
                        break;
                     case 48:
                        if (!actionLocked && enemyCount > 0) {
                           refreshSelection(true);
                           int hint = 0;
                           // A random highlight costs dialogLimit credits. For example, 120
                           // credits and a cost of 50 leave 70. With too few credits only
                           // actionPending is set.
                           if (credits >= dialogLimit) {
                              credits -= dialogLimit;
                              addFloatText(1, -dialogLimit);
                              highlightIndex = Resources.randomBit(0, enemyCount - 1);
                              actionLocked = true;
                           } else {
                              actionPending = true;
                           }
                        }
                        pendingAction = 0;
                        break;
                     case 49:
                        pendingAction = 0;
                        break;
                     case 51:
                        pendingAction = 0;
                        break;
                     case 55:
                        pendingAction = 0;
                        break;
                     case 57:
                        pendingAction = 0;
                        break;
                     default:
                        break;
                  }

                  // A key release clears any action still pending, so a key left pending while
                  // blocked does not fire later.
                  if (keyReleasedFlag) {
                     pendingAction = 0;
                     keyReleasedFlag = false;
                  }

                  // The exit key ends the round before any update or paint.
                  if (!gameRunning) break;

                  if (!KeyRouter.isPaused()) {
                     if (!musicPlaying && !isBusy) {
                        ++frameCounter;
                        int fading;
                        // Both checks run in the same frame. The frame that reaches 255 also
                        // starts the fade-down and ends at 230, so 255 is never kept. Board logic
                        // is skipped while fading.
                        if (animating) {
                           if (currentLevel > 0 && (alphaValue += 25) >= 255) {
                              alphaValue = 255;
                              currentLevel = -1;
                           }

                           if (currentLevel < 0 && (alphaValue -= 25) < 0) {
                              alphaValue = 0;
                              animating = false;
                           }

                           fading = 1;
                        } else {
                           fading = 0;
                        }

                        if (fading == 0) {
                           // barSegments cycles 0 to lives-1.
                           if (++barSegments >= lives) {
                              barSegments = 0;
                           }

                           updateCells();

                           // The draw order is rebuilt as 0..n-1 every frame before flagged cells
                           // are moved back.
                           int length = drawOrder.length;
                           for (int k = 0; k < length; ++k) {
                              drawOrder[k] = k;
                           }

                           // Cells flagged in column 8 are moved to the end of the draw order.
                           for (int row = 0; row < rowCount; ++row) {
                              for (int col = 0; col < columnCount; ++col) {
                                 int cell = cellGrid[row][col];
                                 if (cellData[cell][8] != 0) {
                                    for (int k = 0; k < length - 1; ++k) {
                                       if (drawOrder[k] == cell) {
                                          int swap = drawOrder[k + 1];
                                          drawOrder[k + 1] = drawOrder[k];
                                          drawOrder[k] = swap;
                                       }
                                    }
                                 }
                              }
                           }

                           if (!blockedInput) {
                              // Once bestScore is at or below lastSaveTime, processInput(1) fires
                              // whenever bestScore has moved more than 1000 ms since the last
                              // call.
                              if (bestScore <= lastSaveTime && cornerImages[cornerIndex[110]] != null) {
                                 if (Resources.abs((int) (bestScore - lastTickTime)) > 1000) {
                                    lastTickTime = bestScore;
                                    processInput(1);
                                 }

                                 if (++idleCounter > 20) {
                                    idleCounter = 0;
                                 }

                                 // idleCounter runs 0 to 20, and a quarter of it picks the icon. 0
                                 // to 3 give 5, and 4 to 20 give 110 to 114; for example, 9 gives
                                 // 111.
                                 int frame;
                                 if ((frame = idleCounter / 4) == 0) {
                                    hudIconD = 5;
                                 } else {
                                    hudIconD = frame + 110 - 1;
                                 }
                              } else {
                                 idleCounter = 0;
                                 hudIconD = 5;
                              }

                              updatePositions();
                           }

                           // This block is skipped only while both pressedFlag and cellsChanged
                           // are set. pressedFlag is cleared whenever it runs.
                           if (!pressedFlag || !cellsChanged) {
                              pressedFlag = false;
                              if (gameOver2) {
                                 lastCursor = 1;
                                 lastSlot = 1;
                                 gameState = 10;
                                 int panelHeight = canvasMidY;
                                 isWon = true;
                                 dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                 Resources.drawPanel(Resources.decodeName(levelData2), 0, screenHeight - panelHeight, screenWidth, panelHeight, true, true, true, 128, true, true);
                                 Resources.flush();
                                 Resources.reset();
                                 backdropImage2 = null;
                                 gameState = 2;
                                 lastCursor = -1;
                                 lastSlot = -1;
                                 hasSaveSlot = true;
                                 gameOver2 = false;
                              }

                              if (!blockedInput && !cellsChanged && activeCount != 0) {
                                 paused2 = true;
                                 lastTick = 0L;
                                 byte savedState = gameState;
                                 gameState = 10;
                                 // The panel is inset by one cell and centred on the board. For
                                 // example, areaWidth 240 and cellWidth 30 give width 210 at
                                 // boardX+15.
                                 int panelW = areaWidth - cellWidth;
                                 int panelX = boardX + (areaWidth - panelW >> 1);
                                 int panelH = boardHeight - cellHeight;
                                 int panelY = boardY + (boardHeight - panelH >> 1);
                                 dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                 Resources.drawPanel(labels2[11][0], panelX, panelY, panelW, panelH, true, true, true, 256, false, true);
                                 Resources.flush();
                                 Resources.reset();
                                 activeCount = 0;
                                 paused2 = false;
                                 gameState = savedState;
                              }

                              refreshSelection(false);
                              tickTimers();
                              refreshBlockFlags();
                              int shown = 0;
                              // This is the no-move case. After the panel, shown = 1 skips the
                              // rest of this frame's board update.
                              if (chainFlag) {
                                 lastTick = 0L;
                                 lastCursor = 1;
                                 lastSlot = 1;
                                 gameState = 10;
                                 int panelW = areaWidth - cellWidth;
                                 int panelX = boardX + (areaWidth - panelW >> 1);
                                 int panelH = boardHeight - cellHeight;
                                 int panelY = boardY + (boardHeight - panelH >> 1);
                                 Resources.drawPanel(labels2[6][0], panelX, panelY, panelW, panelH, true, true, true, 128, false, true);
                                 Resources.flush();
                                 Resources.reset();
                                 gameState = 2;
                                 lastCursor = -1;
                                 lastSlot = -1;
                                 showCounter();
                                 chainFlag = false;
                                 shown = 1;
                              }

                              if (shown == 0) {
                                 if (!blockedInput) {
                                    long elapsed;
                                    // A lastTick of 0 restarts timing, and that frame charges
                                    // nothing. The panels that reset lastTick therefore keep their
                                    // on-screen time off the countdown.
                                    if (lastTick == 0L) {
                                       elapsed = 0L;
                                       lastTick = System.currentTimeMillis();
                                    } else {
                                       long currentTimeMillis;
                                       elapsed = (currentTimeMillis = System.currentTimeMillis()) - lastTick;
                                       lastTick += elapsed;
                                    }

                                    // bestScore counts down in milliseconds and is clamped at 0.
                                    // Reaching 0 ends the level as lost below.
                                    if ((bestScore -= elapsed) < 0L) {
                                       bestScore = 0L;
                                    }
                                 }

                                 updateScrollAnimation();

                                 // Entries with a nonzero column 0 ease their offsets (columns 3
                                 // and 4) towards zero and snap within minStep. When both reach
                                 // zero, the entry is freed, bestTime rises by one, level drops by
                                 // one and the flash restarts at 8.
                                 for (int k = 0; k < cellBuffer.length; ++k) {
                                    if (cellBuffer[k][0] != 0) {
                                       cellBuffer[k][3] -= Resources.ease(cellBuffer[k][3], 2);
                                       if (cellBuffer[k][3] > -Resources.minStep && cellBuffer[k][3] < Resources.minStep) {
                                          cellBuffer[k][3] = 0;
                                       }

                                       cellBuffer[k][4] -= Resources.ease(cellBuffer[k][4], 2);
                                       if (cellBuffer[k][4] > -Resources.minStep && cellBuffer[k][4] < Resources.minStep) {
                                          cellBuffer[k][4] = 0;
                                       }

                                       if (cellBuffer[k][3] == 0 && cellBuffer[k][4] == 0) {
                                          processInput(5);
                                          cellBuffer[k][0] = 0;
                                          ++bestTime;
                                          --level;
                                          flashPhase = 8;
                                       }
                                    }
                                 }

                                 // effectGrid is created lazily on first use and then reused.
                                 if (effectGrid == null) {
                                    effectGrid = new int[32][2];
                                 }

                                 updateParticles();

                                 // The bar is recomputed only while it is not full, and is clamped
                                 // at barWidth. For example, bestTime 12, barWidth 100 and target
                                 // 40 give 30.
                                 if (barInnerWidth != barWidth && (barInnerWidth = bestTime * barWidth / targetScores[selectedIndex]) > barWidth) {
                                    barInnerWidth = barWidth;
                                 }

                                 // The board is stuck when it is settled and no pair of cells can be linked.
                                 if (!chainFlag && !cellsChanged) {
                                    // If any cell is empty, moving or flagged (columns 0, 3, 4, 5
                                    // and 8), the board is not settled and the scan stops.
                                    // Otherwise every horizontal, then every vertical, neighbour
                                    // pair is tried. chainFlag is raised only if none links.
                                    scan: {
                                       for (int row = 0; row < rowCount; ++row) {
                                          for (int col = 0; col < columnCount; ++col) {
                                             int cell = cellGrid[row][col];
                                             if (cellData[cell][0] == 0 || cellData[cell][3] != 0 || cellData[cell][4] != 0 || cellData[cell][5] != 0 || cellData[cell][8] != 0) {
                                                break scan;
                                             }
                                          }
                                       }

                                       // enemyCount is zeroed before the pair checks. Key 48 later
                                       // picks a random index below it.
                                       enemyCount = 0;

                                       for (int row = 0; row < rowCount; ++row) {
                                          for (int col = 0; col < columnCount - 1; ++col) {
                                             if (linkCells(col, row, 1, 0)) {
                                                break scan;
                                             }
                                          }
                                       }

                                       for (int col = 0; col < columnCount; ++col) {
                                          for (int row = 0; row < rowCount - 1; ++row) {
                                             if (linkCells(col, row, 0, 1)) {
                                                break scan;
                                             }
                                          }
                                       }

                                       chainFlag = true;
                                    }
                                 }

                                 // The level ends once the target count is reached or the time
                                 // runs out, but only on a settled board (cellsChanged false).
                                 // Time left above zero decides levelWon.
                                 if (!blockedInput && (bestTime >= targetScores[selectedIndex] || bestScore <= 0L) && !cellsChanged) {
                                    blockedInput = true;
                                    dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                    actionLocked = false;
                                    displayedScore = 0;
                                    int fontHeight;
                                    lineHeight = fontHeight = fonts[0].getLineHeight();
                                    dialogWidth = 0;

                                    // Lines from index 1 also reserve the width of "00000" for a
                                    // number. Two line heights are then added as margin.
                                    for (int k = 0; k < labels2[3].length; ++k) {
                                       int width = fonts[0].measure(labels2[3][k]);
                                       if (k >= 1) {
                                          width += fonts[0].measure("00000");
                                       }

                                       if (dialogWidth < width) {
                                          dialogWidth = width;
                                       }
                                    }

                                    dialogWidth += lineHeight << 1;
                                    // panelWidth is the largest of the font height, heightTable[5]
                                    // and heightTable[4].
                                    panelWidth = fontHeight;
                                    if (fontHeight < heightTable[5]) {
                                       panelWidth = heightTable[5];
                                    }

                                    if (panelWidth < heightTable[4]) {
                                       panelWidth = heightTable[4];
                                    }

                                    int rows = 3;
                                    if (bestScore <= 0L) {
                                       rows = 2;
                                    }

                                    // For example, lineHeight 12, panelWidth 16 and 3 rows give
                                    // (12+16)×3+12 = 96. When time ran out there are only 2 rows.
                                    dialogHeight = (lineHeight + panelWidth) * rows + lineHeight;
                                    if (barVisible) {
                                       isPaused = true;
                                       barSteps = bonusTime;
                                    }

                                    if (bestScore > 0L) {
                                       levelWon = true;
                                       processInput(2);
                                    } else {
                                       levelWon = false;
                                       processInput(3);
                                    }
                                 }

                                 if (!blockedInput && !cellsChanged) {
                                    if (pendingMask != 0) {
                                       itemActive = true;
                                       lastTick = 0L;
                                       int bit = 0;

                                       // Only the lowest set bit is taken and cleared, so one
                                       // message panel is shown per frame. For example, a mask of
                                       // 0b10100 takes bit 2, leaves 0b10000 and sets selectedBit
                                       // 33.
                                       for (int k = 0; k < 32; ++k) {
                                          int mask;
                                          if ((mask = pendingMask & 1 << k) != 0) {
                                             bit = k;
                                             pendingMask &= ~mask;
                                             break;
                                          }
                                       }

                                       int shownBit = bit;
                                       // Bits 0 to 4 map to selectedBit 31 to 35. Any higher bit
                                       // leaves selectedBit unchanged.
                                       switch (bit) {
                                          case 0:
                                             selectedBit = 31;
                                             break;
                                          case 1:
                                             selectedBit = 32;
                                             break;
                                          case 2:
                                             selectedBit = 33;
                                             break;
                                          case 3:
                                             selectedBit = 34;
                                             break;
                                          case 4:
                                             selectedBit = 35;
                                             break;
                                          default:
                                             break;
                                       }

                                       startNewGame2();
                                       byte savedState = gameState;
                                       gameState = 10;
                                       int panelW = areaWidth - cellWidth;
                                       int panelX = boardX + (areaWidth - panelW >> 1);
                                       int panelH = boardHeight - cellHeight;
                                       int panelY = boardY + (boardHeight - panelH >> 1);
                                       dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                       Resources.drawPanel(messageTable[bit][0], panelX, panelY, panelW, panelH, true, true, true, 256, false, true);
                                       Resources.flush();
                                       Resources.reset();
                                       cellVisited[bit] = true;
                                       bannerImage = null;
                                       itemActive = false;
                                       gameState = savedState;
                                    } else {
                                       itemActive = false;
                                    }
                                 }

                                 // This runs only when pendingMask is zero or negative. At most
                                 // one unrevealed slot is shown per frame, and it is marked
                                 // revealed so it is never shown again.
                                 if (!blockedInput && !cellsChanged && pendingMask <= 0) {
                                    busy = false;
                                    int slot = 0;

                                    for (int k = 0; k < slotCount2; ++k) {
                                       if (!cellRevealed[k]) {
                                          busy = true;
                                          slot = k;
                                          break;
                                       }
                                    }

                                    if (busy) {
                                       lastTick = 0L;
                                       activeUnit = slot;
                                       byte savedState = gameState;
                                       gameState = 10;
                                       int panelW = areaWidth - cellWidth;
                                       int panelX = boardX + (areaWidth - panelW >> 1);
                                       int panelH = boardHeight - cellHeight;
                                       int panelY = boardY + (boardHeight - panelH >> 1);
                                       dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                       Resources.drawPanel(labels2[8][slot], panelX, panelY, panelW, panelH, true, true, true, 256, false, true);
                                       Resources.flush();
                                       Resources.reset();
                                       cellRevealed[slot] = true;
                                       busy = false;
                                       gameState = savedState;
                                    }
                                 }

                                 if (hudDx != 0 || hudDy != 0) {
                                    // The offsets ease towards zero by Resources.ease and snap to
                                    // zero once within minStep. pendingBonus is acted on only when
                                    // both have arrived.
                                    if ((hudDx -= Resources.ease(hudDx, 3)) >= -Resources.minStep && hudDx <= Resources.minStep) {
                                       hudDx = 0;
                                    }

                                    if ((hudDy -= Resources.ease(hudDy, 3)) >= -Resources.minStep && hudDy <= Resources.minStep) {
                                       hudDy = 0;
                                    }

                                    if (++blinkPhase2 >= 4) {
                                       blinkPhase2 = 0;
                                    }

                                    if (hudDx == 0 && hudDy == 0) {
                                       // pendingBonus is 1 after a hint-4 flight and 3 after a
                                       // hint-1 flight, hence cases 0 and 2. Hint 2 runs its
                                       // effect at once and never reaches here with a flight.
                                       switch (pendingBonus - 1) {
                                          case 0: {
                                             int centerCol = selectedCol;
                                             int centerRow = selectedRow;

                                             // This is the 3×3 blast around the selected cell.
                                             // Rows and columns outside the board are skipped, so
                                             // edge and corner cells hit fewer neighbours.
                                             for (int col = centerCol - 1; col <= centerCol + 1; ++col) {
                                                if (col >= 0 && col < columnCount) {
                                                   for (int row = centerRow - 1; row <= centerRow + 1; ++row) {
                                                      if (row >= 0 && row < rowCount && cellData[cellGrid[row][col]][0] > 0) {
                                                         cellData[cellGrid[row][col]][0] = -Resources.abs(cellData[cellGrid[row][col]][0]);
                                                         activateCell(col, row);
                                                      }
                                                   }
                                                }
                                             }
                                             break;
                                          }
                                          case 2: {
                                             placeTile(selectedCol, selectedRow);
                                             break;
                                          }
                                          default:
                                             break;
                                       }
                                       pendingBonus = 0;
                                    }
                                 }

                                 // The first hint of a kind only arms pendingBonus and leaves. The
                                 // effect runs only when the same hint arrives again while
                                 // pendingBonus still holds that value. Hint 1 needs at least 3
                                 // slots, hint 2 at least 2, and hint 4 at least 1. Otherwise, and
                                 // for any other hint, pendingBonus is cleared.
                                 if (lastHint != 0) {
                                    switch (lastHint) {
                                       case 1:
                                          if (slotCount2 >= 3) {
                                             if (pendingBonus != 3) {
                                                pendingBonus = 3;
                                                break;
                                             }

                                             if (pendingBonus == 3) {
                                                addFloatText(4, 50);
                                                addProgress(50);
                                                processInput(6);
                                                int target = pendingBonus - 1;
                                                int col;
                                                int row;
                                                int cell;
                                                // The loop repeats until it draws a cell whose
                                                // column 7 is zero.
                                                do {
                                                   col = Resources.randomBit(0, columnCount - 1);
                                                   row = Resources.randomBit(0, rowCount - 1);
                                                   cell = cellGrid[row][col];
                                                } while (cellData[cell][7] != 0);

                                                int[] picked;
                                                (picked = new int[2])[0] = col;
                                                picked[1] = row;
                                                selectedCol = picked[0];
                                                selectedRow = picked[1];
                                                // hudX/hudY hold the picked cell's centre, and
                                                // hudDx/hudDy the fixed-point offset from there to
                                                // HUD slot 2. Easing the offset to zero ends the
                                                // flight on the cell, where placeTile runs.
                                                int destX = rowLeftX[target];
                                                int destY = rowTopY[target] - offsetTable[target];
                                                hudX = boardX + selectedCol * cellWidth + (cellWidth >> 1);
                                                hudY = boardY + selectedRow * cellHeight + (cellHeight >> 1);
                                                hudDx = Resources.toFixed(destX - hudX);
                                                hudDy = Resources.toFixed(destY - hudY);
                                             }
                                             break;
                                          }

                                          pendingBonus = 0;
                                          break;
                                       case 2:
                                          if (slotCount2 >= 2) {
                                             if (pendingBonus != 2) {
                                                pendingBonus = 2;
                                                break;
                                             }

                                             if (pendingBonus == 2) {
                                                addFloatText(3, 50);
                                                addProgress(50);
                                                processInput(6);
                                                // Hint 2 has no flight. The shots start at HUD slot
                                                // 1, lifted by baseY.
                                                int target = pendingBonus - 1;
                                                hudX = rowLeftX[target];
                                                hudY = rowTopY[target] - baseY;
                                                int counted = 0;
                                                // Shots start counting from zero, with a 10-frame
                                                // cooldown.
                                                shotCount = 0;
                                                cooldown = 10;
                                                // unitPositions is sized once for the whole board,
                                                // one row per cell.
                                                if (unitPositions == null) {
                                                   unitPositions = new int[columnCount * rowCount][4];
                                                }

                                                animFrames = null;
                                                for (int row = 0; row < rowCount; ++row) {
                                                   for (int col = 0; col < columnCount; ++col) {
                                                      // counted advances for every marked cell, including
                                                      // those whose column 0 is not positive. Such a cell
                                                      // still takes a turn in the every-second
                                                      // alternation.
                                                      if (cellData[cellGrid[row][col]][6] != 0) {
                                                         // Every second marked cell is hit by a shot from the HUD.
                                                         if (counted % 2 == 0 && cellData[cellGrid[row][col]][0] > 0) {
                                                            unitPositions[shotCount][0] = col;
                                                            unitPositions[shotCount][1] = row;
                                                            unitPositions[shotCount][2] = boardX + col * cellWidth + (cellWidth >> 1);
                                                            unitPositions[shotCount][3] = boardY + row * cellHeight + (cellHeight >> 1);
                                                            int fromX = hudX;
                                                            int fromY = hudY;
                                                            int toX = unitPositions[shotCount][2];
                                                            int toY = unitPositions[shotCount][3];
                                                            // Each track has 11 points, stepping a tenth of the
                                                            // distance each time, so they run from the start to
                                                            // the target inclusive. For example, a 100 px gap
                                                            // gives points at 0, 10, …, 100 px.
                                                            int stepX = Resources.toFixed(toX - fromX) / 10;
                                                            int stepY = Resources.toFixed(toY - fromY) / 10;
                                                            if (animFrames != null) {
                                                               // Every hit appends levelIndex more tracks. Existing
                                                               // tracks are copied point by point into the larger
                                                               // array.
                                                               int[][][] grown = new int[animFrames.length + levelIndex][][];

                                                               for (int track = 0; track < animFrames.length; ++track) {
                                                                  grown[track] = new int[animFrames[track].length][];

                                                                  for (int point = 0; point < animFrames[track].length; ++point) {
                                                                     grown[track][point] = new int[animFrames[track][point].length];

                                                                     for (int coord = 0; coord < animFrames[track][point].length; ++coord) {
                                                                        grown[track][point][coord] = animFrames[track][point][coord];
                                                                     }
                                                                  }
                                                               }

                                                               animFrames = grown;
                                                               int total;
                                                               for (int track = (total = grown.length) - levelIndex; track < total; ++track) {
                                                                  animFrames[track] = new int[11][4];
                                                               }
                                                            } else {
                                                               animFrames = new int[levelIndex][11][4];
                                                            }

                                                            int count = animFrames.length;
                                                            int side;
                                                            if ((side = screenWidth) > screenHeight) {
                                                               side = screenHeight;
                                                            }

                                                            int jitter;
                                                            // The jitter is a thirty-second of the shorter
                                                            // screen side, and never less than 1 px. For
                                                            // example, a 240 px side gives ±7 px.
                                                            if ((jitter = side >> 5) < 1) {
                                                               jitter = 1;
                                                            }

                                                            for (int track = count - levelIndex; track < count; ++track) {
                                                               int[][] points = animFrames[track];
                                                               int px = Resources.toFixed(fromX);
                                                               int py = Resources.toFixed(fromY);

                                                               for (int point = 0; point < points.length; ++point) {
                                                                  points[point][0] = Resources.fromFixed(px) + Resources.randomBit(-jitter, jitter);
                                                                  points[point][1] = Resources.fromFixed(py) + Resources.randomBit(-jitter, jitter);
                                                                  points[point][2] = Resources.fromFixed(px) + Resources.randomBit(-jitter, jitter);
                                                                  points[point][3] = Resources.fromFixed(py) + Resources.randomBit(-jitter, jitter);
                                                                  px += stepX;
                                                                  py += stepY;
                                                               }
                                                            }

                                                            ++shotCount;
                                                            // Negating column 0 marks the cell as taken. The 3×3
                                                            // blast below skips cells that are already
                                                            // non-positive.
                                                            cellData[cellGrid[row][col]][0] = -Resources.abs(cellData[cellGrid[row][col]][0]);
                                                            activateCell(col, row);
                                                         }

                                                         ++counted;
                                                      }
                                                   }
                                                }

                                                pendingBonus = 0;
                                             }
                                             break;
                                          }

                                          pendingBonus = 0;
                                          break;
                                       case 4:
                                          if (slotCount2 >= 1) {
                                             if (pendingBonus != 1) {
                                                pendingBonus = 1;
                                                break;
                                             }

                                             if (pendingBonus == 1) {
                                                addFloatText(2, 50);
                                                addProgress(50);
                                                processInput(6);
                                                int target = pendingBonus - 1;
                                                int[] cellPos;
                                                selectedCol = (cellPos = randomCell())[0];
                                                selectedRow = cellPos[1];
                                                int destX = rowLeftX[target];
                                                int destY = rowTopY[target];
                                                hudX = boardX + selectedCol * cellWidth + (cellWidth >> 1);
                                                hudY = boardY + selectedRow * cellHeight + (cellHeight >> 1);
                                                hudDx = Resources.toFixed(destX - hudX);
                                                hudDy = Resources.toFixed(destY - hudY);
                                             }
                                             break;
                                          }

                                          pendingBonus = 0;
                                          break;
                                       default:
                                          pendingBonus = 0;
                                          break;
                                    }
                                 }

                                 // lastHint is consumed every frame, so a hint that only armed
                                 // pendingBonus must be raised again to fire.
                                 lastHint = 0;
                                 if (cooldown > 0) {
                                    --cooldown;
                                 }

                                 updateEffects();
                                 // cardStackCount cycles 1, 2 while a cooldown or HUD flight is
                                 // running, and is 0 otherwise.
                                 if (cooldown <= 0 && hudDx == 0 && hudDy == 0) {
                                    cardStackCount = 0;
                                 } else if (++cardStackCount > 2) {
                                    cardStackCount = 1;
                                 }

                                 animateBackground();
                                 // animTimerB and animTimerC drop by one every third frame and are
                                 // not clamped at zero.
                                 if (++animTimerA >= 3) {
                                    animTimerA = 0;
                                    --animTimerB;
                                 }

                                 if (++animTimerD >= 3) {
                                    animTimerD = 0;
                                    --animTimerC;
                                 }

                                 if (flashPhase > 0 && ++flashCounter >= 3) {
                                    flashCounter = 0;
                                    --flashPhase;
                                 }

                                 // blinkPhase only counts down after animTimerB has run out.
                                 if (blinkPhase > 0 && animTimerB <= 0 && ++comboCounter >= 3) {
                                    comboCounter = 0;
                                    --blinkPhase;
                                 }

                                 if (++animCounter >= 3) {
                                    animCounter = 0;
                                    animToggle = animToggle == 0 ? 1 : 0;
                                 }
                              }
                           }
                        }
                     }

                     // memoryUsed receives the update time and peakMemory the paint time, both in
                     // milliseconds. frameDelta is the whole frame.
                     memoryUsed = (frameStart = System.currentTimeMillis()) - frameBegin;
                     this.repaintFrame();
                     peakMemory = (frameEnd = System.currentTimeMillis()) - frameStart;
                     frameDelta = frameEnd - frameBegin;

                     try {
                        Thread.sleep(7L);
                     } catch (Exception e) {
                     }

                     // A 7 ms sleep always follows the paint. A frame still shorter than
                     // minFrameTime sleeps the rest; for example, minFrameTime 50 and frameDelta
                     // 30 add 20 ms.
                     if (frameDelta < minFrameTime) {
                        try {
                           Thread.sleep(minFrameTime - frameDelta);
                        } catch (Exception e) {
                        }

                        frameDelta = minFrameTime;
                     }
                  }
               }
            }
         }

         // This is reached only after exitFlag ends the outer loop. The early return after a
         // failed load skips it.
         Cleanup.release();
         NET_Lizard.quit();
      }
   }
}
