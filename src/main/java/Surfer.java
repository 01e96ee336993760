/**
 * The player. Rides the collision layer's ground (wave and overlay scenes) or the water line of
 * one of three lanes (scrolling scenes), jumps, rides paths and ramps, and meets the level's
 * actors and zones.
 */
public final class Surfer extends Actor {
    /**
     * 7 rows of 13: rows 0-2 are the collision scenes and rows 3-5 the scrolling scenes, by
     * difficulty, with the columns below (speeds 8.8 fixed point per frame); row 6 holds the
     * shared values at the indices named below.
     */
    public static int[] tuningTable;
    /**
     * Order number of the last checkpoint reached in this level (checkpoint slot 7).
     */
    public static int checkpointBonus;
    /**
     * Set with a raised SurfCanvas.cameraSpeed while the camera catches up after a lock.
     */
    public static boolean cameraBoost;
    /**
     * Columns 0-12 are offsets into one row; tune picks rows 0-2 or 3-5 by scene type and adds
     * difficulty.
     */
    static final int ACCEL = 0;
    static final int BRAKE = 1;
    static final int MIN_SPEED = 2;
    static final int CRUISE = 3;
    static final int MAX_SPEED = 4;
    static final int GRAVITY = 5;
    static final int JUMP = 6;
    static final int MAX_FALL = 7;
    static final int LAUNCH = 8;
    static final int FLASH = 9;
    /**
     * Speed of the overlay wave (collision rows) or of the scrolling view (scrolling rows).
     */
    static final int PACE = 10;
    static final int KNOCKBACK = 11;
    static final int BREAK = 12;
    /**
     * Row 6 starts at 6 * 13 = 78, so tune reads the shared indices 78 to 85 straight from the
     * table, with no row added.
     */
    static final int LOOK_AHEAD = 78;
    static final int LANE = 79;
    static final int WATER_LINE = 80;
    static final int PAN_SPEED = 81;
    static final int PAN_HOLD = 82;
    static final int BOOST = 83;
    static final int SHAKE = 84;
    static final int FALL_MARGIN = 85;
    /**
     * Key masks: update reads UP, DOWN and FIRE through SurfCanvas.isPressed, and LEFT and RIGHT
     * through SurfCanvas.isHeld.
     */
    static final int UP = 65;
    static final int DOWN = 4098;
    static final int LEFT = 260;
    static final int RIGHT = 1032;
    static final int FIRE = 786944;
    /**
     * Collision values: water and ground carry the surfer, reef hurts; 2, 3 and 15 are clear.
     */
    static final int REEF = 1;
    /**
     * Sentinel y for no path: pathY returns it when no path is attached, and move and leavePath
     * test for it before using a y.
     */
    static final int NO_PATH = 1 << 20;
    /**
     * Position in 8.8 fixed point, with posX and posY as fx >> 8 and fy >> 8, so speeds keep their
     * sub-pixel part across frames; fx 0x1280 is pixel 18 plus half a pixel.
     */
    int fx;
    int fy;
    /**
     * onGround and onPath are never both set: ridePath clears onGround, and a jump or leavePath
     * clears onPath.
     */
    boolean onGround;
    boolean onPath;
    boolean dead;
    /**
     * Where the current ride began; leavePath compares the path's end with it to decide on a
     * launch.
     */
    int rideStartX;
    int rideStartY;
    /**
     * Camera target used while cameraFlagX or cameraFlagY is set; a type 2 zone puts it at the
     * zone's centre.
     */
    int lockX;
    int lockY;
    /**
     * The scrolling view's sub-pixel remainder, 8.8 fixed point.
     */
    static int scrollRest;

    /**
     * overlaps tests other actors against this 20 by 32 box, and move's head check looks height
     * pixels above the feet.
     */
    public Surfer() {
        width = 20;
        height = 32;
    }

    /**
     * A scrolling scene at difficulty 1 reading CRUISE gives index (3 + 1) * 13 + 3 = 55; a column
     * of 13 or more is taken as an absolute index.
     */
    static int tune(int column) {
        if (column >= 13) {
            return tuningTable[column];
        }
        return tuningTable[((SurfCanvas.isScrollingScene() ? 3 : 0) + SurfCanvas.difficulty) * 13 + column];
    }

    /**
     * Back on the ground at cruise speed, with no path, state or camera hold; in scrolling scenes
     * offsetY puts lane 2 at 2 * tune(LANE) below lane 0.
     */
    void reset() {
        dead = false;
        onGround = true;
        onPath = false;
        pathSlot = -1;
        speedX = tune(CRUISE);
        speedY = 0;
        flags = 0;
        state = 0;
        stateArg = 0;
        timers[0] = 0;
        setAnimation(0, 0, true);
        offsetY = SurfCanvas.isScrollingScene() ? layer * tune(LANE) : 0;
    }

    /**
     * Rebuilds fx and fy from whole pixels, dropping any sub-pixel remainder.
     */
    void setPosition(int x, int y) {
        super.setPosition(x, y);
        fx = x << 8;
        fy = y << 8;
    }

    boolean isDead() {
        return dead;
    }

    /**
     * Airborne and moving down; positive speedY is downward.
     */
    boolean isLanding() {
        return !onGround && !onPath && speedY > 0;
    }

    static boolean blocks(int x, int y) {
        return SurfCanvas.isBlockingTile(canvas.getTileTypeAtPixel(x, y));
    }

    /**
     * The y of the attached path under posX, or NO_PATH past its ends.
     */
    int pathY() {
        return pathSlot < 0 ? NO_PATH : canvas.clampToPath(posX, NO_PATH, this);
    }

    /**
     * Order per frame: keys set speedX, clamp, lane and jump, move, then view limit or fall death,
     * contacts, zones, blink, animation and camera. A dead surfer skips it all.
     */
    void update() {
        if (dead) {
            return;
        }
        boolean scrolling = SurfCanvas.isScrollingScene();
        // Scaled by scenePace as a percentage: PACE 256 at scenePace 50 gives 128, half a pixel
        // per frame.
        int pace = tune(PACE) * scenePace / 100;
        if (SurfCanvas.isHeld(RIGHT)) {
            speedX += tune(ACCEL);
        } else if (SurfCanvas.isHeld(LEFT)) {
            speedX -= tune(BRAKE);
        } else {
            // Coasting steps speedX one ACCEL toward CRUISE: up when below it, down otherwise.
            speedX += speedX < tune(CRUISE) ? tune(ACCEL) : -tune(ACCEL);
        }
        // In scrolling scenes the floor is the view's pace, so the surfer can't fall behind, and
        // the ceiling rises by the same pace.
        int min = scrolling ? pace : tune(MIN_SPEED);
        int max = tune(MAX_SPEED) + (scrolling ? pace : 0);
        // Below min, speed climbs by 2 * ACCEL a frame, capped at min. With min 256, ACCEL 40 and
        // speedX -100 after knockback, it goes -20, 60, 140, 220, 256.
        speedX = speedX > max ? max : speedX < min ? Math.min(min, speedX + 2 * tune(ACCEL)) : speedX;
        // Lanes change only on the water, one per press within 0-2.
        if (scrolling && onGround) {
            if (SurfCanvas.isPressed(UP) && layer > 0) {
                layer--;
            } else if (SurfCanvas.isPressed(DOWN) && layer < 2) {
                layer++;
            }
            offsetY = layer * tune(LANE);
        }
        // Dropping pathSlot detaches the path; the rising branch of move never re-attaches one.
        if (SurfCanvas.isPressed(FIRE) && (onGround || onPath)) {
            speedY = -tune(JUMP);
            onGround = false;
            onPath = false;
            pathSlot = -1;
        }
        move(scrolling);
        // The base setPosition is called so fx and fy keep their sub-pixel parts, which this
        // class's override would drop.
        super.setPosition(posX, posY);
        int inView = SurfCanvas.clampValue(posX, SurfCanvas.viewRect[0] + 16, SurfCanvas.viewRect[2] - 40);
        // Scrolling scenes push the surfer back between 16 pixels past the view's left edge and 40
        // before its right. Collision scenes ignore that range and kill a surfer that falls
        // FALL_MARGIN below layer 0's height.
        if (scrolling && inView != posX) {
            setPosition(inView, posY);
        } else if (!scrolling && posY > canvas.layerPixelHeights[0] + tune(FALL_MARGIN)) {
            die();
            return;
        }
        // Each other actor that isn't removed and overlaps gets touch, with the surfer as its
        // argument.
        for (int i = 0; i < extraCount; i++) {
            if (extras[i] != this && !extras[i].removed && overlaps(extras[i])) {
                extras[i].touch(this);
            }
        }
        checkZones();
        // Bit 1 of levelTicks hides the surfer two frames out of every four.
        if (stateArg == 1) {
            setFlag(HIDDEN, (levelTicks & 2) != 0);
        }
        // Set only on a change, so a running animation isn't restarted every frame.
        int anim = stateArg == 1 ? 2 : onGround || onPath ? 0 : 1;
        if (anim != animation) {
            setAnimation(anim, 0, true);
        }
        followCamera(scrolling, pace);
    }

    /**
     * Horizontal first, with wall and step-up checks, then vertical: along a path, on the ground,
     * or under gravity.
     */
    private void move(boolean scrolling) {
        fx += speedX;
        int nx = fx >> 8;
        int front = canvas.getTileTypeAtPixel(nx + 10, posY - 8);
        // Walls count only in collision scenes and only when moving right: a block 10 pixels
        // ahead, at 8 or 24 pixels above the feet.
        if (!scrolling && nx > posX && (SurfCanvas.isBlockingTile(front) || blocks(nx + 10, posY - 24))) {
            // Step-up: a grounded surfer facing a low tile that isn't reef, with room at 24 and 40
            // pixels up, rises one 16-pixel row. With posY 96, (96 - 8) & ~15 = 80.
            if (onGround && front != REEF && !blocks(nx + 10, posY - 24) && !blocks(nx + 10, posY - 40)) {
                posY = (posY - 8) & ~15;
                fy = posY << 8;
            } else {
                if (front == REEF) {
                    hurt();
                }
                // Otherwise the surfer stops at the old x.
                nx = posX;
                fx = nx << 8;
                speedX = 0;
            }
        }
        posX = nx;
        if (onPath) {
            int y = pathY();
            fx = posX << 8 | fx & 0xff;
            if (y == NO_PATH) {
                leavePath();
            } else {
                posY = y;
                fy = y << 8;
            }
            return;
        }
        // In collision scenes an empty tile under the feet starts a fall next frame; otherwise a
        // path at most 12 pixels above the feet is boarded.
        if (onGround) {
            if (!scrolling && !blocks(posX, posY)) {
                onGround = false;
            } else if (canvas.attachToPath(this)) {
                int y = pathY();
                if (y <= posY && y >= posY - 12) {
                    ridePath(y);
                }
            }
            return;
        }
        speedY = Math.min(speedY + tune(GRAVITY), tune(MAX_FALL));
        fy += speedY;
        int ny = fy >> 8;
        // A blocking tile at head height ends the rise at the old y; no landing or path check runs
        // while rising.
        if (speedY < 0) {
            if (!scrolling && blocks(posX, ny - height)) {
                speedY = 0;
                ny = posY;
                fy = ny << 8;
            }
            posY = ny;
            return;
        }
        canvas.attachToPath(this);
        int y = pathY();
        // The surfer boards the path if the feet were no more than 4 pixels below its y.
        if (y != NO_PATH && canvas.isBelowPath(posX, ny, this) && posY <= y + 4) {
            ridePath(y);
            return;
        }
        int row = ny & ~15;
        // Collision scenes land only if the tile row lies below the previous feet. With posY 94
        // and ny 99, row 96 lands. With posY 97 and ny 101, row 96 isn't below 97, so the surfer
        // doesn't land.
        if (scrolling ? ny >= tune(WATER_LINE) : row > posY && blocks(posX, ny)) {
            ny = scrolling ? tune(WATER_LINE) : row;
            onGround = true;
            speedY = 0;
            // Reef underfoot hurts and bounces the surfer up at half the jump speed.
            if (!scrolling && canvas.getTileTypeAtPixel(posX, ny) == REEF) {
                hurt();
                onGround = false;
                speedY = -tune(JUMP) / 2;
            }
        }
        posY = ny;
        // Landing drops the sub-pixel part so the feet sit exactly on the row.
        fy = ny << 8 | (onGround ? 0 : fy & 0xff);
    }

    private void ridePath(int y) {
        onPath = true;
        onGround = false;
        speedY = 0;
        posY = y;
        fy = y << 8;
        rideStartX = posX;
        rideStartY = y;
    }

    /**
     * Past a path's end: leaving the far end of one that rose launches the surfer.
     */
    private void leavePath() {
        int endX = canvas.nearestPathEnd(posX, pathSlot);
        int endY = canvas.pathEndAt(posX, posY, pathSlot);
        onPath = false;
        pathSlot = -1;
        speedY = 0;
        // A launch needs the end to be right of the start and more than 8 pixels higher: start y
        // 200 and end y 180 give 180 < 192, so the surfer leaves at -LAUNCH.
        if (endX > rideStartX && endY < rideStartY - 8) {
            speedY = -tune(LAUNCH);
            posY = endY;
            fy = endY << 8;
        }
    }

    private void followCamera(boolean scrolling, int pace) {
        // timers[0] counts a zone's hold down: the bars retract when it reaches 1, and the camera
        // boost starts at 0.
        if (timers[0] > 0) {
            timers[0]--;
            SurfCanvas.setFollowFlags(timers[0] > 0, timers[0] > 0, true);
            if (timers[0] == 1) {
                SurfCanvas.barsRetracting = true;
            } else if (timers[0] == 0) {
                cameraBoost = true;
                SurfCanvas.cameraSpeed = tune(BOOST);
            }
        }
        // scrollRest keeps the 8.8 remainder. With pace 0x180 the view moves 1 pixel, then 0x80 +
        // 0x180 = 0x200 moves 2, which averages 1.5 pixels a frame.
        scrollRest = (scrollRest & 0xff) + pace;
        int x = scrolling ? SurfCanvas.cameraX + 160 + (scrollRest >> 8) : posX + tune(LOOK_AHEAD);
        // A set lock flag replaces that axis with the lock point; otherwise y aims 48 pixels above
        // the feet plus the lane offset.
        canvas.setCameraTarget(cameraFlagX ? lockX : x, cameraFlagY ? lockY : posY + offsetY - 48);
    }

    /**
     * A zone listed in triggers never fires again. Only zone layers whose id equals the surfer's
     * lane are scanned, and once triggerIndex reaches triggerCount nothing more fires.
     */
    private void checkZones() {
        for (int z = 0; z < SurfCanvas.zoneCount; z++) {
            boolean fired = false;
            for (int i = 0; i < triggerIndex; i++) {
                fired |= triggers[i] == z;
            }
            for (int l = 0; !fired && l < SurfCanvas.zoneLayerCounts[z]; l++) {
                byte[] cells = SurfCanvas.zoneCells[z][l];
                // Each cell is 8 bytes: x, y, w and h. A layer for another lane fails the loop
                // condition at once.
                for (int c = 0; SurfCanvas.zoneLayerIds[z][l] == layer && c < SurfCanvas.zoneCellCounts[z][l] * 8; c += 8) {
                    int x = SurfCanvas.readUnsignedShort(cells, c);
                    int y = SurfCanvas.readUnsignedShort(cells, c + 2);
                    int w = SurfCanvas.readUnsignedShort(cells, c + 4);
                    int h = SurfCanvas.readUnsignedShort(cells, c + 6);
                    // x is inclusive at the left and exclusive at the right; y is inclusive at
                    // both ends.
                    if (posX >= x && posX < x + w && posY >= y && posY <= y + h && triggerIndex < triggerCount) {
                        triggers[triggerIndex++] = z;
                        fired = true;
                        fire(z, x + w / 2, y + h / 2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Zone types: 0 shows message id, 1 runs the camera sequence to map x id, 2 holds the camera
     * on the zone's centre for id frames.
     */
    private void fire(int zone, int centreX, int centreY) {
        int id = SurfCanvas.zoneIds[zone];
        if (SurfCanvas.zoneTypes[zone] == 0) {
            SurfCanvas.showMessage(id);
        } else if (SurfCanvas.zoneTypes[zone] == 1) {
            scriptActor.startScript(id);
        } else {
            timers[0] = id;
            lockX = centreX;
            lockY = centreY;
            SurfCanvas.barsRetracting = false;
        }
    }

    /**
     * Costs one health, unless still flashing from the last hit; the last one is death.
     */
    void hurt() {
        if (dead || flashTimer > 0) {
            return;
        }
        // counters[1] is health and scoreCounts[3] counts hits.
        addCounter(1, -1);
        SurfCanvas.scoreCounts[3]++;
        if (counters[1] <= 0) {
            die();
            return;
        }
        flashTimer = tune(FLASH);
        setFlashing(true);
        SurfCanvas.setShake(3, 2, tune(SHAKE));
        SurfCanvas.vibrate(300);
        SurfCanvas.playSound(6, 1, false);
        // The knockback pushes the surfer backward; update's clamp then raises speedX back toward
        // min.
        speedX = -tune(KNOCKBACK);
    }

    void die() {
        if (dead) {
            return;
        }
        dead = true;
        // counters[0] is lives. The dead flag makes later calls to die and update return at once.
        addCounter(0, -1);
        speedX = 0;
        speedY = 0;
        SurfCanvas.vibrate(600);
        SurfCanvas.setState(19);
    }

    /**
     * Slots: the point's x and y, the scripted flag, counters 1, 0, 2 and 3, the order number, and
     * then scoreCounts 0, 2 and 1 in that order.
     */
    void saveCheckpoint(Actor point) {
        int[] c = SurfCanvas.checkpoint;
        checkpointBonus = point.params[0];
        c[0] = point.posX;
        c[1] = point.posY;
        c[2] = scripted ? 1 : 0;
        c[3] = counters[1];
        c[4] = counters[0];
        c[5] = counters[2];
        c[6] = counters[3];
        c[7] = checkpointBonus;
        c[8] = SurfCanvas.scoreCounts[0];
        c[9] = SurfCanvas.scoreCounts[2];
        c[10] = SurfCanvas.scoreCounts[1];
        // The (byte) cast keeps only the low 8 bits.
        checkpointChangeCount = (byte) tileChangeCount;
        SurfCanvas.showMessage(182);
    }
}
