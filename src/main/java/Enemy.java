/*
 * Runs one fighter sprite in a side-scrolling brawler. It uses an integer state (0 idle, 1 walking
 * or jumping, 2 guarding, 4 falling, 5 dying, 6 attacking), a set of frame sequences picked by
 * variant, and collision against a shared static list of platform rectangles. updateState turns a
 * GameCanvas key bitmask into a move code and advances the state machine by one tick. reactTo and
 * decide are AI routines that choose a bitmask and pass it to updateState, and takeHit applies
 * damage based on the shared static hitType. setupPlatforms must run before any movement, because
 * every collision test reads the static platform arrays.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class Enemy extends Sprite {

	/**
	 * Static, so one value is shared by all instances. hitType holds the last attack chosen by a
	 * variant-0 instance (1 plain, 2 and -1 side strikes, 3 heavy); takeHit on other variants
	 * reads it to pick damage. The sign of enemySide lets variant 0 turn a press toward that side
	 * into a side-attack code instead of a walk.
	 */
	static int enemySide, hitType;
	static boolean engaged;
	boolean hitLanded;
	/**
	 * health starts at 50 and reset restores it. state holds one of the state codes listed above.
	 */
	int health = 50, state;
	boolean facingRight;
	private boolean diving, jumping;
	public boolean guarding;

	/**
	 * Index into jumpSpeeds. A jump ends once this reaches 5, so only the first five entries are
	 * used: 12+12+12+10+7 = 53 px of rise before the fighter starts falling.
	 */
	private int jumpStep = 0;

	private int[] jumpSpeeds = {
			12, 12, 12, 10, 7, 5, 3, 1
	};
	/**
	 * Index into moveSpeeds, clamped to its last entry. Index 0 means no horizontal movement.
	 */
	private int speedIndex = 0;
	private int[] moveSpeeds = {
			0, 1, 3, 6
	};
	/**
	 * Grows by 2 each tick while falling or diving (2, 4, 6 px...) and is reset to 0 on landing.
	 */
	private int fallVelocity = 0;
	/**
	 * Frame sequences repeat an index to hold that frame for several ticks; for example,
	 * walkFrames shows each image for two ticks.
	 */
	private int[] idleFrames = {
			0, 0, 0, 0, 0,
			1, 1, 1, 1, 1,
			0, 0, 0, 1, 1, 1
	},
			deathFrames = {
					25, 25, 26, 26
			}, walkFrames = {
			4, 4, 5, 5, 6, 6, 7, 7, 8, 8
	}, guardFrames = {
			2, 2, 3, 3
	},
			fallFrames = {
					12
			},
			jumpFrames = {
					10
			};
	int frameWidth, frameHeight;
	private int variant;
	/**
	 * Parallel arrays where index i describes one rectangle. They are static, so every instance
	 * collides with the same level geometry.
	 */
	private static int[] platformX, platformY, platformW, platformH;
	/**
	 * Counts visibility toggles after the death animation reaches its last frame.
	 */
	private int blinkCount;

	Enemy(Image image, int width, int height, int kind) {
		super(image, width, height);
		variant = kind;
		frameWidth = width;
		frameHeight = height;
		facingRight = true;
		guarding = false;

		// The variant picks the per-fighter frame tables. Variant 1 also gets a fifth speed step
		// of 8 px.
		if (variant > 0) {
			switch (variant) {
				case 1:
					idleFrames = new int[]{
							0, 0, 0, 0, 0,
							1, 1, 1, 1
					};
					// Changed in place, so the fall sequence keeps its single entry.
					fallFrames[0] = 0;
					walkFrames = new int[]{
							4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9
					};
					guardFrames = new int[]{
							2, 2, 3, 3
					};
					guarding = false;
					moveSpeeds =
							new int[]{
									0, 1, 3, 6, 8
							};
					break;
				case 2:
					idleFrames = new int[]{
							0, 0, 0, 0, 0,
							1, 1, 1, 1
					};
					fallFrames[0] = 0;
					walkFrames = new int[]{
							4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9
					};
					guardFrames = new int[]{
							2, 2, 3, 3
					};
					break;
				case 3:
					idleFrames = new int[]{
							0, 0, 0, 0, 0,
							1, 1, 1, 1
					};
					fallFrames[0] = 0;
					walkFrames = new int[]{
							4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11
					};
					guardFrames = new int[]{
							2, 2, 3, 3
					};
					break;
				case 4:
					idleFrames = new int[]{
							0, 0, 0, 1, 1, 1
					};
					fallFrames[0] = 17;
					walkFrames = new int[]{
							0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8
					};
					guardFrames[0] = 2;
					break;
			}
		} else if (variant < 0) {
			// Variant -10 replaces only the idle animation and keeps the default walk and fall
			// tables.
			if (variant == -10) {
				idleFrames = new int[]{
						0, 1, 2, 3
				};
			} else {
				fallFrames[0] = 0;
				idleFrames = new int[]{
						3, 3, 3, 4, 4
				};
				walkFrames = new int[]{
						5, 6, 7, 8, 9
				};
			}
		}

		state = 0;
		// setFrameSequence resets the sequence to its first entry, so the fighter starts on idle
		// frame 0.
		setFrameSequence(idleFrames);
	}

	/**
	 * Every stage builds three rectangles: a left wall (x 0, 16 wide, 900 tall), a right wall at
	 * levelWidth, and a 16-tall floor starting at x 16. Stages differ only in the floor's top
	 * edge: screenHeight-16 for stages 1 and 4, -24 for stage 3, and -32 for stage 2 and any other
	 * value.
	 */
	final void setupPlatforms(int stage) {
		switch (stage) {
			case 1:
				platformX = new int[]{
						0, BrawlerCanvas.levelWidth, 16
				};
				platformY = new int[]{
						0, 0, BrawlerCanvas.screenHeight - 16
				};
				platformW = new int[]{
						16, 16, BrawlerCanvas.levelWidth
				};
				platformH = new int[]{
						900, BrawlerCanvas.screenHeight, 16
				};
				break;
			case 3:
				platformX = new int[]{
						0, BrawlerCanvas.levelWidth, 16
				};
				platformY = new int[]{
						0, 0, BrawlerCanvas.screenHeight - 24
				};
				platformW = new int[]{
						16, 16, BrawlerCanvas.levelWidth
				};
				platformH = new int[]{
						900, BrawlerCanvas.screenHeight, 16
				};
				break;
			case 4:
				platformX = new int[]{
						0, BrawlerCanvas.levelWidth, 16
				};
				platformY = new int[]{
						0, 0, BrawlerCanvas.screenHeight - 16
				};
				platformW = new int[]{
						16, 16, BrawlerCanvas.levelWidth
				};
				platformH = new int[]{
						900, BrawlerCanvas.screenHeight, 16
				};
				break;
			case 2:
			default:
				platformX = new int[]{
						0, BrawlerCanvas.levelWidth, 16
				};
				platformY = new int[]{
						0, 0, BrawlerCanvas.screenHeight - 32
				};
				platformW = new int[]{
						16, 16, BrawlerCanvas.levelWidth
				};
				platformH = new int[]{
						900, BrawlerCanvas.screenHeight, 16
				};
				break;
		}
		setVisible(true);
	}

	// Returns the index of the last platform overlapping the hitbox, or -1 if none does.
	private int findOverlappingPlatform() {
		// The hitbox is the middle half of the frame width over the full height. For example,
		// frameWidth 40 at x 100 gives 110..130. Because the tests below are strict, a sprite
		// whose bottom equals a platform's top does not overlap it, which is why landing code
		// places the sprite at platformY - frameHeight.
		int hitboxX = getX() + frameWidth / 4;
		int hitboxR = hitboxX + frameWidth / 2;
		int hitboxY = getY();
		int hitboxB = hitboxY + frameHeight;
		int idx = platformX.length - 1;

		do {
			if (idx < 0) {
				return -1;
			}

			int platL = platformX[idx];
			int platT = platformY[idx];
			int platR = platL + platformW[idx];
			int platB = platT + platformH[idx];

			if (platL < hitboxR && platT < hitboxB && platR > hitboxX && platB > hitboxY) {
				return idx;
			}

			--idx;
		} while (true);
	}

	/**
	 * Every variant gets back full health, a right-facing sprite and the idle animation. Only
	 * positive variants are also made visible again and moved: right by 250, 230 or 200 px for
	 * variants 1 to 3 (variant 4 stays put).
	 */
	final void reset() {
		health = 50;

		if (!facingRight) {
			setTransform(TRANS_NONE);
			facingRight = true;
		}

		state = 0;
		setFrameSequence(idleFrames);

		if (variant > 0) {
			setVisible(true);

			switch (variant) {
				case 1:
					setPosition(getX() + 250, getY());
					break;
				case 2:
					setPosition(getX() + 230, getY());
					break;
				case 3:
					setPosition(getX() + 200, getY());
					break;
			}

			// If the shifted hitbox now overlaps a rectangle, the sprite is set so its bottom
			// rests on that rectangle's top.
			int platIdx = findOverlappingPlatform();

			if (platIdx >= 0) {
				setPosition(getX(), platformY[platIdx] - frameHeight);
			}

			return;
		}
	}

	final void startDeath(boolean by) {
		// For positive variants, this branch only switches the state and animation. Health is not
		// changed here; takeHit clamps it to 0 before calling.
		if (variant > 0) {
			state = 5;

			try {
				// Plays music[2] only when volume is on and that player is not already running. A
				// MediaException is printed and the death still proceeds.
				if (BrawlerCanvas.volume > 0 && BrawlerCanvas.music[2].getState() != Player.STARTED) {
					BrawlerCanvas.music[2].start();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}

			switch (variant) {
				case 1:
					deathFrames = new int[]{
							15, 15, 15, 16, 16, 16
					};
					setFrameSequence(deathFrames);
					return;
				case 2:
					deathFrames = new int[]{
							15, 15, 16, 16, 17, 17
					};
					setFrameSequence(deathFrames);
					return;
				case 3:
					deathFrames = new int[]{
							17, 17, 17, 18, 18, 18
					};
					setFrameSequence(deathFrames);
					return;
				case 4:
					deathFrames = new int[]{
							27, 28, 28, 29, 29, 30, 30, 30
					};
					setFrameSequence(deathFrames);


			}
		} else {
			// An airborne fighter is placed at the fixed height screenHeight - 130 before its
			// death animation starts.
			if (jumping || state == 4) {
				setPosition(getX(), BrawlerCanvas.screenHeight - 130);
			}

			state = 5;
			setFrameSequence(deathFrames);
			health = 0;
			// Clears the shared static attack state, so other instances stop seeing an attack in
			// progress.
			enemySide = 0;
			hitType = 0;
			engaged = false;
			hitLanded = false;
		}
	}

	/**
	 * Callers update facingRight first, so this reads the new direction. Sprite.setTransform keeps
	 * the reference pixel fixed, which with the default reference pixel shifts the box by about
	 * the frame width; the move cancels that shift. The loop then nudges the sprite one pixel at a
	 * time until its hitbox is clear of every platform.
	 */
	private void turnAround() {
		if (facingRight) {
			setTransform(TRANS_NONE);
			move(-frameWidth, 0);


			while (findOverlappingPlatform() >= 0) {
				move(1, 0);
			}
		} else {
			setTransform(TRANS_MIRROR);
			move(frameWidth, 0);


			while (findOverlappingPlatform() >= 0) {
				move(-1, 0);
			}
		}

	}

	/**
	 * Moves the sprite sideways by moveSpeeds[speedIndex] and undoes the step if it would enter a
	 * platform, so walls stop movement without pushing the sprite back. Then it handles the
	 * vertical part: rising while jumping, or checking for ground and starting a fall if there is
	 * none.
	 */
	private void moveHorizontally(boolean forward) {
		if (forward != facingRight) {
			facingRight = forward;
			// Turning drops the speed to index 0, so the first tick after a turn moves 0 px.
			speedIndex = 0;
			turnAround();
		}

		if (forward) {
			move(moveSpeeds[speedIndex], 0);


			if (findOverlappingPlatform() >= 0) {
				move(-moveSpeeds[speedIndex], 0);
			}
		} else {
			// Variant 1 at the left edge re-enters updateState with a right press, so it turns
			// back toward the level.
			if (variant == 1 && getX() <= 10) {
				updateState(GameCanvas.RIGHT_PRESSED);
			}

			move(-moveSpeeds[speedIndex], 0);


			if (findOverlappingPlatform() >= 0) {
				move(moveSpeeds[speedIndex], 0);
			}
		}

		int platIdx;
		if (jumping) {

			// Each jump tick rises by the next jumpSpeeds entry. If the head enters a platform,
			// the sprite is placed just under that platform's bottom edge and starts falling.
			if (jumpStep < 5) {
				move(0, -jumpSpeeds[jumpStep]);


				if ((platIdx = findOverlappingPlatform()) >= 0) {
					setPosition(getX(), platformY[platIdx] + platformH[platIdx]);
					jumping = false;
					jumpStep = 0;
					fallVelocity = 0;
					state = 4;
					setFrameSequence(fallFrames);
					return;
				} else {
					++jumpStep;
					return;
				}
			} else {
				// After five rising ticks, control falls through to the code at the end of this
				// method, which starts the fall.
				jumping = false;
				jumpStep = 0;
			}
		} else {
			// A fighter already sunk into a platform is lifted to stand on its top edge.
			if ((platIdx = findOverlappingPlatform()) >= 0) {
				setPosition(getX(), platformY[platIdx] - frameHeight);
				return;
			}

			// A one-pixel probe downward. If it hits ground, the sprite steps back up and stays
			// grounded; if not, it starts falling. For example, with the bottom exactly at the
			// floor's top, the probe overlaps and the sprite is restored.
			move(0, 1);


			if (findOverlappingPlatform() >= 0) {
				move(0, -1);
				return;
			}
		}

		fallVelocity = 0;
		state = 4;
		setFrameSequence(fallFrames);
	}

	/**
	 * Advances one tick from a GameCanvas key bitmask. It returns true only once the death
	 * sequence and its 15 blink toggles have finished; every other path returns false.
	 */
	final boolean updateState(int input) {
		if (state == 5) {
			// getFrame is the position within the current sequence. The death frames play once,
			// then each call toggles visibility: hidden on even counts, shown on odd ones.
			if (getFrame() < deathFrames.length - 1) {
				nextFrame();
				blinkCount = 0;
				return false;
			} else if (blinkCount >= 15) {
				return true;
			} else {
				if (blinkCount % 2 == 0) {
					setVisible(false);
				} else {
					setVisible(true);
				}

				++blinkCount;
				return false;
			}
		}

		// On stage 3, an idle variant-0 fighter probes 5 px down. With nothing below, it switches
		// to falling right away instead of waiting for a move.
		if (BrawlerCanvas.stage == 3 && variant == 0 && state == 0) {
			move(0, 5);

			if (findOverlappingPlatform() < 0) {
				fallVelocity = 0;
				state = 4;
				setFrameSequence(fallFrames);
				return false;
			}

			move(0, -5);
		}

		// Move codes: -1 none, 0 left, 1 right, 2 up, 3 down, 4 up+left, 5 up+right, 6 fire, 7
		// fire+up, 8 fire+down, 9 fire+left, 10 fire+right. Fire takes priority over directions,
		// and up over left or right.
		int code = -1;

		if ((input & GameCanvas.FIRE_PRESSED) != 0) {
			if ((input & GameCanvas.UP_PRESSED) != 0) {
				code = 7;
			} else if ((input & GameCanvas.LEFT_PRESSED) != 0) {
				code = 9;
			} else if ((input & GameCanvas.RIGHT_PRESSED) != 0) {
				code = 10;
			} else if ((input & GameCanvas.DOWN_PRESSED) != 0) {
				code = 8;
			} else {
				code = 6;
			}
		} else if ((input & GameCanvas.UP_PRESSED) != 0) {
			if ((input & GameCanvas.LEFT_PRESSED) != 0) {
				// For variant 0, a press toward the side given by enemySide becomes side-attack
				// code 9 only while facing right (10 only while facing left); otherwise no move is
				// made.
				if (variant == 0 && enemySide < 0) {
					code = facingRight ? 9 : -1;
				} else {
					code = 4;
				}
			} else if ((input & GameCanvas.RIGHT_PRESSED) != 0) {
				if (variant == 0 && enemySide > 0) {
					if (!facingRight) {
						code = 10;
					}
				} else {
					code = 5;
				}
			} else {
				code = 2;
			}
		} else if ((input & GameCanvas.LEFT_PRESSED) != 0) {
			if (variant == 0 && enemySide < 0) {
				code = facingRight ? 9 : -1;
			} else {
				code = 0;
			}
		} else if ((input & GameCanvas.RIGHT_PRESSED) != 0) {
			if (variant == 0 && enemySide > 0) {
				if (!facingRight) {
					code = 10;
				}
			} else {
				code = 1;
			}
		} else if ((input & GameCanvas.DOWN_PRESSED) != 0) {
			code = 3;
		}

		if (state == 6) {
			// A dive accelerates like a fall. Touching a platform lands the fighter standing on it
			// and clears the shared attack state.
			if (diving) {
				fallVelocity += 2;
				move(0, fallVelocity);
				int platIdx;

				if ((platIdx = findOverlappingPlatform()) >= 0) {
					setPosition(getX(), platformY[platIdx] - frameHeight);
					fallVelocity = 0;
					speedIndex = 0;
					state = 0;
					setFrameSequence(idleFrames);
					diving = false;
					engaged = false;
					hitType = 0;
				}
			} else if (variant == 0 && code > 6 && !engaged) {
				chooseAnimation(code);
			} else {
				nextFrame();

				// When the sequence wraps back to its first entry, the attack is over and the
				// fighter returns to idle.
				if (getFrame() == 0) {
					state = 0;
					setFrameSequence(idleFrames);

					if (variant == 0) {
						engaged = false;
						hitType = 0;
					}
				}
			}

			return false;
		} else if (!jumping && code >= 6) {
			// Fire while falling turns variant 0 into a dive using frame 22 with hitType 1. Other
			// variants ignore fire in the air.
			if (state == 4) {
				if (variant == 0) {
					diving = true;
					hitType = 1;
					setFrameSequence(new int[]{
							22
					});
					state = 6;
				}
			} else if (state != 6) {
				chooseAnimation(code);
			}
		} else {
			stateSwitch:
			switch (state) {
				// From idle, left or right first turns the sprite if needed, then enters state 1.
				// The actual movement starts on the next tick.
				case 0:
					switch (code) {
						case 0:
							if (facingRight) {
								facingRight = false;
								speedIndex = 0;
								turnAround();
							}

							state = 1;
							setFrameSequence(walkFrames);
							break;
						case 1:
							if (!facingRight) {
								facingRight = true;
								speedIndex = 0;
								turnAround();
							}

							state = 1;
							setFrameSequence(walkFrames);
							break;
						case 2:
						case 4:
						case 5:
							if (!jumping) {
								if (input == 5) {
									if (facingRight) {
										facingRight = false;
										speedIndex = 4;
										turnAround();
									}
								} else if (input == 4 && !facingRight) {
									facingRight = true;
									speedIndex = 4;
									turnAround();
								}

								state = 1;
								jumping = true;
								setFrameSequence(jumpFrames);
							}
							break;
						// Down from idle raises the guard.
						case 3:
							state = 2;
							guarding = true;
							setFrameSequence(guardFrames);
							break;
						// With no recognised key, the idle animation keeps cycling.
						default:
							nextFrame();
					}
					break;
				case 1:
					switch (code) {
						case 0:
							break;
						// Code 5 starts a jump and then falls into the rightward case below, so
						// the jump carries forward motion.
						case 5:
							if (!jumping) {
								jumping = true;
								setFrameSequence(jumpFrames);
							}
						case 1:
							if (jumping) {
								// In the air, speed only decays toward index 3, so air speed is
								// capped at 6 px and variant 1's 8 px step is lost after one tick.
								if (speedIndex > 3) {
									--speedIndex;
								}

								guarding = false;
								moveHorizontally(facingRight);
								break stateSwitch;
							} else {
								// On the ground, speed climbs one index per tick up to the last
								// entry: 1, 3, then 6 px for the default table.
								++speedIndex;

								if (speedIndex >= moveSpeeds.length) {
									speedIndex = moveSpeeds.length - 1;
								}

								guarding = false;
								moveHorizontally(true);
							}
							nextFrame();
							break stateSwitch;
						case 2:
							if (!jumping) {
								jumping = true;
								guarding = false;
								setFrameSequence(jumpFrames);
								break stateSwitch;
							} else {
								if (speedIndex > 3) {
									--speedIndex;
								}

								moveHorizontally(facingRight);
								break stateSwitch;
							}
						case 3:
							if (!jumping) {
								state = 2;
								guarding = true;
								setFrameSequence(guardFrames);
							}
							break stateSwitch;
						// Starts a jump, then breaks to the shared leftward step below.
						case 4:
							if (!jumping) {
								jumping = true;
								setFrameSequence(jumpFrames);
							}
							break;
						default:
							// With no direction held, the fighter slows by one index per tick. It
							// keeps moving while jumping, and returns to idle once stopped on the
							// ground.
							if (speedIndex > 0) {
								--speedIndex;
								moveHorizontally(facingRight);
								nextFrame();
								break stateSwitch;
							} else if (jumping) {
								moveHorizontally(facingRight);
								break stateSwitch;
							} else {
								state = 0;
								setFrameSequence(idleFrames);
							}
							break stateSwitch;
					}
					// codes 0 and 4 move to the left
					if (jumping) {
						if (speedIndex > 3) {
							--speedIndex;
						}

						guarding = false;
						moveHorizontally(facingRight);
					} else {
						++speedIndex;

						if (speedIndex >= moveSpeeds.length) {
							speedIndex = moveSpeeds.length - 1;
						}

						moveHorizontally(false);
						guarding = false;
						nextFrame();
					}
					break;
				// While guarding, left or right first only turns the fighter; pressing the same
				// direction again starts walking. Up drops the guard to idle, and no key keeps the
				// guard up.
				case 2:
					switch (code) {
						case 0:
							if (facingRight) {
								facingRight = false;
								speedIndex = 0;
								turnAround();
								break;
							} else {
								state = 1;
								setFrameSequence(walkFrames);
								break;
							}
						case 1:
							if (!facingRight) {
								facingRight = true;
								speedIndex = 0;
								turnAround();
								break;
							} else {
								state = 1;
								setFrameSequence(walkFrames);
								break;
							}
						case 2:
						case 4:
						case 5:
							state = 0;
							setFrameSequence(idleFrames);
					}
					break;
				case 4:
					fallVelocity += 2;
					int platIdx;

					// Horizontal momentum is kept while falling. Hitting a wall reverts that step
					// and drops the speed to 0.
					if (speedIndex > 0) {
						move(facingRight ? moveSpeeds[speedIndex] : -moveSpeeds[speedIndex], 0);


						if (findOverlappingPlatform() >= 0) {
							move(facingRight ? -moveSpeeds[speedIndex] : moveSpeeds[speedIndex], 0);
							speedIndex = 0;
						}
					}

					move(0, fallVelocity);

					// Landing places the sprite so its bottom sits on the platform's top, then
					// resets speed and state to idle.
					if ((platIdx = findOverlappingPlatform()) >= 0) {
						setPosition(getX(), platformY[platIdx] - frameHeight);
						fallVelocity = 0;
						speedIndex = 0;
						state = 0;
						setFrameSequence(idleFrames);
						setPosition(getX(), platformY[platIdx] - frameHeight);
					}
					break;
				case 5:
					if (getFrame() < deathFrames.length - 1) {
						nextFrame();
					}
			}
		}

		return false;
	}

	/**
	 * Positive variants 1 to 3 have one fixed attack sequence each; variant 4 keeps its current
	 * sequence. Both paths set state 6. For variant 0, the code and current situation choose both
	 * the sequence and the shared hitType that takeHit will read.
	 */
	private void chooseAnimation(int code) {
		if (variant > 0) {
			switch (variant) {
				case 1:
					setFrameSequence(new int[]{
							10, 10, 11, 11, 12, 12, 13, 13, 14, 14
					});
					break;
				case 2:
					setFrameSequence(new int[]{
							10, 10, 11, 11, 12, 12, 13, 13, 14, 14
					});
					break;
				case 3:
					setFrameSequence(new int[]{
							12, 13, 13, 14, 14, 15, 15, 16, 16
					});
			}
		} else {
			switch (code) {
				case 6:
					// A plain attack from the guard is heavy (hitType 3). From a standing pose it
					// is plain (hitType 1), and the second sequence is used only when both random
					// draws miss their thresholds.
					if (!jumping && state != 4) {
						if (state == 2) {
							guarding = true;
							setFrameSequence(new int[]{
									10, 10, 11, 11, 12, 12, 13, 13, 14, 14
							});
							hitType = 3;
						} else {
							hitType = 1;

							if (BrawlerCanvas.nextRandom(100) < 80) {
								setFrameSequence(new int[]{
										20, 21, 22, 22
								});
							} else if (BrawlerCanvas.nextRandom(10) < 3) {
								setFrameSequence(new int[]{
										23, 24, 23, 24, 23, 24
								});
							} else {
								setFrameSequence(new int[]{
										20, 21, 22, 22
								});
							}
						}
					} else if (hitType != 3) {
						setFrameSequence(new int[]{
								13, 13, 14, 14, 15, 15, 16, 16
						});
						hitType = 3;
					}
					break;
				case 7:
					if (hitType != 3) {
						setFrameSequence(new int[]{
								13, 13, 14, 14, 15, 15, 16, 16
						});
						hitType = 3;
					}
					break;
				case 8:
					if (hitType != 3) {
						setFrameSequence(new int[]{
								23, 24, 23, 24, 23, 24
						});
						hitType = 3;
					}
					break;
				case 9:
					// Whether this strike goes forward or backward depends on facing. Left while
					// facing right gives the backward strike (hitType -1); left while facing left
					// gives the forward strike (hitType 2). Code 10 mirrors this.
					if (facingRight) {
						if (hitType != -1) {
							setFrameSequence(new int[]{
									27, 28, 29, 29
							});
							hitType = -1;
						}
					} else if (hitType != 2) {
						setFrameSequence(new int[]{
								17, 18, 19, 19
						});
						hitType = 2;
					}
					break;
				case 10:
					if (facingRight) {
						if (hitType != 2) {
							setFrameSequence(new int[]{
									17, 18, 19, 19
							});
							hitType = 2;
						}
					} else if (hitType != -1) {
						setFrameSequence(new int[]{
								27, 28, 29, 29
						});
						hitType = -1;
					}
			}

			state = 6;
		}

		state = 6;
	}

	/**
	 * Uses the full frame box, which is wider than the platform hitbox, with strict edges so boxes
	 * that only touch do not count.
	 */
	final boolean overlaps(int x1, int y1, int x2, int y2) {
		int left1 = getX();
		int right1 = getX() + frameWidth;
		int top1 = getY();
		int bottom1 = getY() + frameHeight;
		return left1 < x2 && top1 < y2 && right1 > x1 && bottom1 > y1;
	}

	/**
	 * Per-tick AI for variants 1 to 3, driven by the target's x position. After death, the fighter
	 * blinks 10 times and then respawns through reset.
	 */
	final void reactTo(int targetX, boolean playerEngaged) {
		if (state == 5) {
			if (getFrame() < deathFrames.length - 1) {
				nextFrame();
				blinkCount = 0;
			} else if (blinkCount < 10) {
				if (blinkCount % 2 == 0) {
					setVisible(false);
				} else {
					setVisible(true);
				}

				++blinkCount;
			} else {
				reset();
			}

			return;
		} else if (state == 6 && variant > 0) {
			nextFrame();

			if (getFrame() == 0) {
				state = 0;
				setFrameSequence(idleFrames);
				hitLanded = false;
				return;
			}
		} else {
			switch (variant) {
				case 1:
				case 2:
				case 3:
					int ownX = getX();
					int ownY = getY();
					// The strike zone runs from targetX to targetX+60, with its midpoint at
					// targetX+30. For example, with targetX 100 and ownX 170, reachRight is 160 <
					// 170, so the fighter presses left toward the target.
					int reachRight = targetX + 60;

					// While the target is engaged, a fighter within the widened band (targetX-60
					// to targetX+120) steps away from the midpoint; outside it, the fighter idles.
					if (playerEngaged) {
						if (overlaps(targetX - 60, ownY, reachRight + 60, ownY + frameHeight)) {
							if (ownX < targetX + 30) {
								updateState(GameCanvas.LEFT_PRESSED);
							} else {
								updateState(GameCanvas.RIGHT_PRESSED);
							}
						} else {
							state = 0;
							setFrameSequence(idleFrames);
						}
					} else {
						if (overlaps(targetX, ownY, reachRight, ownY + frameHeight)) {
							if (facingRight) {
								// A right-facing fighter left of the midpoint snaps 30 px (variant
								// 2: 20 px) left of targetX and attacks.
								if (ownX < targetX + 30) {
									if (variant == 2) {
										setPosition(targetX - 20, getY());
									} else {
										setPosition(targetX - 30, getY());
									}

									updateState(GameCanvas.FIRE_PRESSED);
								} else {
									updateState(GameCanvas.RIGHT_PRESSED);
								}
							} else if (ownX < targetX + 30) {
								updateState(GameCanvas.LEFT_PRESSED);
							} else if (BrawlerCanvas.nextRandom(10) < 3) {
								if (variant == 2) {
									setPosition(reachRight - 15, getY());
								} else {
									setPosition(reachRight - 20, getY());
								}

								updateState(GameCanvas.FIRE_PRESSED);
							} else {
								updateState(GameCanvas.DOWN_PRESSED);
							}
						} else if (reachRight < ownX) {
							updateState(GameCanvas.LEFT_PRESSED);
						} else if (targetX > ownX) {
							updateState(GameCanvas.RIGHT_PRESSED);
						} else {
							// Outside the zone but not clearly on either side of it, the fighter
							// keeps walking the way it faces.
							updateState(facingRight ? GameCanvas.RIGHT_PRESSED : GameCanvas.LEFT_PRESSED);
						}
					}
			}
		}
	}

	/**
	 * Per-tick AI that picks behaviour by health tier: below 25 with targetPos it heads for that
	 * spot, above 35 it presses the attack, from 16 to 35 it mixes attack and evasion, and
	 * otherwise it wanders at random. Unlike reactTo, after the 10 blinks the fighter stays
	 * visible and does not reset.
	 */
	final void decide(int[] targetPos, Enemy target, boolean approaching) {
		if (state == 5) {
			if (getFrame() < deathFrames.length - 1) {
				nextFrame();
				blinkCount = 0;
			} else if (blinkCount < 10) {
				if (blinkCount % 2 == 0) {
					setVisible(false);
				} else {
					setVisible(true);
				}

				++blinkCount;
			} else {
				setVisible(true);
			}

			return;
		} else if (state == 6) {
			nextFrame();

			if (getFrame() == 0) {
				state = 0;
				setFrameSequence(idleFrames);
				hitLanded = false;
				return;
			}
		} else {
			if (targetPos != null && health < 25) {
				// Overlapping the 22x19 box at targetPos makes the fighter guard; otherwise it
				// walks toward the box's x.
				if (overlaps(targetPos[0], targetPos[1], targetPos[0] + 22, targetPos[1] + 19)) {
					updateState(GameCanvas.DOWN_PRESSED);
				} else if (targetPos[0] < getX()) {
					updateState(GameCanvas.LEFT_PRESSED);
				} else {
					updateState(GameCanvas.RIGHT_PRESSED);
				}
			} else if (health > 35) {
				// When not approaching, it walks toward the target. When approaching, it attacks
				// through followTarget unless the shared engaged flag is set, in which case it
				// only animates.
				if (!approaching) {
					if (target.getX() < getX()) {
						updateState(GameCanvas.LEFT_PRESSED);
					} else {
						updateState(GameCanvas.RIGHT_PRESSED);
					}
				} else if (state == 6) {
					return;
				} else if (engaged) {
					nextFrame();
				} else {
					followTarget(target);
				}
			} else if (health > 15) {
				if (!approaching) {
					if (targetPos != null) {
						if (overlaps(targetPos[0], targetPos[1], targetPos[0] + 22, targetPos[1] + 19)) {
							updateState(GameCanvas.DOWN_PRESSED);
						} else if (targetPos[0] < getX()) {
							updateState(GameCanvas.LEFT_PRESSED);
						} else {
							updateState(GameCanvas.RIGHT_PRESSED);
						}
					} else if (BrawlerCanvas.nextRandom(10) < 2) {
						updateState(GameCanvas.UP_PRESSED);
					} else {
						updateState(GameCanvas.DOWN_PRESSED);
					}
				} else if (BrawlerCanvas.nextRandom(20) < 5) {
					// Patrol keeps x between 50 and 400 by turning at those limits; otherwise it
					// keeps its facing.
					if (getX() < 50) {
						updateState(GameCanvas.RIGHT_PRESSED);
					} else if (getX() > 400) {
						updateState(GameCanvas.LEFT_PRESSED);
					} else if (facingRight) {
						updateState(GameCanvas.RIGHT_PRESSED);
					} else {
						updateState(GameCanvas.LEFT_PRESSED);
					}
				} else if (state == 6) {
					return;
				} else if (engaged) {
					nextFrame();
				} else {
					followTarget(target);
				}
			} else {
				// Draw 1 jumps and stops. Draws 2 to 4 guard and then still take a patrol step
				// below. Any other draw only patrols.
				switch (BrawlerCanvas.nextRandom(10)) {
					case 1:
						updateState(GameCanvas.UP_PRESSED);
						return;
					case 2:
					case 3:
					case 4:
						updateState(GameCanvas.DOWN_PRESSED);
				}
				if (getX() < 50) {
					updateState(GameCanvas.RIGHT_PRESSED);
				} else if (getX() > 400) {
					updateState(GameCanvas.LEFT_PRESSED);
				} else if (facingRight) {
					updateState(GameCanvas.RIGHT_PRESSED);
				} else {
					updateState(GameCanvas.LEFT_PRESSED);
				}
			}
		}
	}

	/**
	 * Snaps the fighter 35 px beside the target, facing it; the facing is chosen by comparing its
	 * own x with target x + 27. It then sets state 6, picks a combo order of 6 plus a random draw,
	 * and subtracts damage straight from target.health.
	 */
	private void followTarget(Enemy target) {
		int followX = target.getX() + 27;

		if (followX < getX()) {
			if (facingRight) {
				facingRight = false;
				setTransform(TRANS_MIRROR);
			}
		} else if (!facingRight) {
			facingRight = true;
			setTransform(TRANS_NONE);
		}

		if (facingRight) {
			setPosition(target.getX() - 35, getY());
		} else {
			setPosition(target.getX() + 35, getY());
		}

		int comboOrder = 6 + BrawlerCanvas.nextRandom(5);

		// Against a guarding target, a random draw can force order 8, the only order that gets
		// through a guard.
		if (target.state == 2 && BrawlerCanvas.nextRandom(10) < 3) {
			comboOrder = 8;
		}

		state = 6;

		// A jumping target takes no damage. A guarding target loses 1 only on order 8. Otherwise
		// orders above 6 cost 2 and order 6 costs 1.
		if (!target.jumping) {
			if (target.state == 2) {
				if (comboOrder == 8) {
					--target.health;
				}
			} else if (comboOrder > 6) {
				target.health -= 2;
			} else {
				--target.health;
			}
		}

		switch (comboOrder) {
			case 6:
				if (state == 2) {
					setFrameSequence(new int[]{
							17, 17, 18, 18, 18
					});
				} else if (BrawlerCanvas.nextRandom(100) < 60) {
					setFrameSequence(new int[]{
							8, 8, 9, 9
					});
				} else if (BrawlerCanvas.nextRandom(10) < 3) {
					setFrameSequence(new int[]{
							10, 10, 11, 11, 11
					});
				} else {
					setFrameSequence(new int[]{
							25, 25, 26, 26, 27, 27
					});
				}
				break;
			case 7:
				setFrameSequence(new int[]{
						14, 14, 15, 15, 16, 16
				});
				break;
			case 8:
				setFrameSequence(new int[]{
						17, 17, 18, 18, 18
				});
				break;
			case 9:
				// Orders 9 and 10 use the 0,12,12 sequence and return only when the facing
				// matches. Otherwise they break out like the others.
				if (!facingRight) {
					setFrameSequence(new int[]{
							0, 12, 12
					});
					return;
				}
				break;
			case 10:
				if (facingRight) {
					setFrameSequence(new int[]{
							0, 12, 12
					});
					return;
				}
				break;
			default:
				return;
		}

		// Reached after orders 6, 7 and 8, and after 9 or 10 when the facing check fails.
		setFrameSequence(new int[]{
				0, 13, 13
		});
	}

	/**
	 * Returns true when the hit counts. Positive variants take damage from the shared hitType.
	 * Other variants lose 5 only when on the ground with no attack of their own in progress. The
	 * spark is placed at an offset of (35, 30) from the sprite, moved 15 px lower for some
	 * reactions.
	 */
	final boolean takeHit(int spriteWidth, boolean deathFlag) {
		int spriteX = getX() + 35;
		int spriteY = getY() + 30;

		if (variant > 0) {
			// A jump, or a guard against anything but a heavy hit, blocks the hit completely and
			// returns false.
			if (!jumping && (state != 2 || hitType == 3)) {
				engaged = true;

				try {
					// Plays music[1] only when volume is on and that player is not already
					// running.
					if (BrawlerCanvas.volume > 0 && BrawlerCanvas.music[1].getState() != Player.STARTED) {
						BrawlerCanvas.music[1].start();
					}
				} catch (MediaException e) {
					e.printStackTrace();
				}

				switch (hitType) {
					// hitType -1 takes variant 1's extra 30 and then continues into case 2. For
					// example, variant 1 loses 45 in total, variants 2 and 3 lose 15, and variant
					// 4 loses 2. A hitType of 0 deals no damage but still counts as a hit.
					case -1:
						if (variant == 1) {
							health -= 30;
						}
					case 2:
						BrawlerCanvas.score += 15;

						if (variant == 4) {
							health -= 2;
						} else {
							health -= 15;
						}
						break;
					case 1:
						BrawlerCanvas.score += 5;

						if (variant == 4) {
							--health;
						} else {
							health -= 8;
						}
						break;
					case 3:
						BrawlerCanvas.score += 25;

						if (variant == 4) {
							health -= 4;
						} else {
							health -= 20;
						}
				}

				// A walking fighter takes the damage without a reaction animation. Variant 2 also
				// enters state 6, so the reaction plays out as an attack sequence would.
				if (state != 1) {
					int[] frames;
					switch (variant) {
						case 1:
							frames = new int[]{
									8, 9, 10, 11, 12
							};
							setFrameSequence(frames);
							break;
						case 2:
							frames = new int[]{
									12, 12, 12, 13, 13, 13, 14, 14, 15, 15, 16, 16
							};
							state = 6;
							setFrameSequence(frames);
							break;
						case 3:
							frames = new int[]{
									7, 8, 8, 9, 9, 10, 10
							};
							setFrameSequence(frames);

							spriteY += 15;
							break;
						case 4:
							switch (hitType) {
								case -1:
									frames = new int[]{
											19, 20, 20, 21, 21
									};
									setFrameSequence(frames);
									spriteY += 15;
									break;
								case 2:
									frames = new int[]{
											8, 8, 11, 11, 11
									};
									setFrameSequence(frames);
									spriteY += 15;
									break;
								case 3:
									frames = new int[]{
											17, 17, 18, 18, 18
									};
									setFrameSequence(frames);
									spriteY += 15;
									break;
								default:
									frames = new int[]{
											8, 9, 9, 10, 10
									};
									setFrameSequence(frames);
									spriteY += 15;
									break;
							}
					}
				}

				BrawlerCanvas.hitSpark.setPosition(spriteX, spriteY);
				BrawlerCanvas.hitSpark.paint(BrawlerCanvas.graphics);
			} else {
				return false;
			}
		} else if (!jumping && hitType == 0) {
			health -= 5;
		} else {
			return false;
		}

		// Health is clamped at 0 before the death sequence starts, so health never goes negative.
		if (health <= 0) {
			health = 0;
			startDeath(deathFlag);
		}

		BrawlerCanvas.hitSpark.setPosition(spriteX, spriteY);
		BrawlerCanvas.hitSpark.paint(BrawlerCanvas.graphics);
		return true;
	}
}
