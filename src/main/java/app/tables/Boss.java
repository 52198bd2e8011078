package app.tables;

import com.pellevel.actiongame.GameScreen;
import com.pellevel.actiongame.LevelData;
import com.pellevel.actiongame.Sprite;

/**
 * Boss enemies of kinds 7, 8 and 9.
 */
public final class Boss extends ActionSprite {

    // Art per boss kind, indexed by kind - 7.
    public static LevelData[] frameSets;

    public int turnTimer;

    public int nextAttackTick;
    public int savedFacing;

    // Patrol ranges: left side min/max, right side min/max.
    public static final int[] xBounds = {0x39, 0x8F, 0x16F, 0x1C5};
    // Patrol limits; the first is used on the left side, the last on the right side.
    public static final int[] xStops = {0x28, 0xA0, 0x15E, 0x1D6};

    public int animFacing;            // 0 = left, 1 = right
    public int direction;          // 0 = left side, 1 = right side
    public int animState;
    public int turnCount;
    public int action;

    // Movement pattern in steps of three: duration, x speed, y speed.
    public static final int[] pattern = {
        10, -4, 4,   10, -4, -4,   10, 4, -4,   10, 4, 4,
        10, 4, 4,    10, 4, -4,    10, -4, -4,  10, -4, 4
    };
    public int stepTimer;
    public int stepIndex;
    public int patternFacing;
    public int patternState;

    public int fullHealth;
    public int cooldownUntil;
    public int damageDealt;
    public int actionTimer;
    /** Tick at which the current timed action or state ends. */
    public int actionDeadline;
    /** Speeds of the pattern step interrupted by a turn, taken up again when the turn ends. */
    public int goalX, goalY;

    // --- Construction -----------------------------------------------------------------------

    public Boss(int kind, int x, int y, int pose, int index, int slot) {
        this.kind = kind;
        this.actionIndex = index;
        // The boss starts on the right side.
        this.direction = 1;
        this.dataOffset = slot * 9;

        switch (kind) {
            case 7:
                this.health = 300;
                this.attackDamage = 10;
                break;
            case 8: {
                this.health = 350;
                this.attackDamage = 15;
                this.fullHealth = this.health;
                setFlag(3, 1);
                break;
            }
            case 9: {
                this.health = 1000;
                this.attackDamage = 25;
                setFlag(3, 1);

                // Two attached parts
                EffectSprite host = new EffectSprite(this, 6, -9, 115, 0, this.attackDamage);
                // Each part is added to both layers, like the effect in setState(2).
                host.setFlag(3, 1);
                host.setSpeed(0);
                GameScreen.overlayLayer.add(host);
                GameScreen.worldLayer.add(host);

                host = new EffectSprite(this, 7, 138, 115, 0, this.attackDamage);
                host.setFlag(3, 1);
                host.setSpeed(0);
                GameScreen.overlayLayer.add(host);
                GameScreen.worldLayer.add(host);
                break;
            }
        }

        this.homeIndex = index;
        this.goalIndex = 0;
        setPosition(x, y);
        setSpeed(pose);

        // frameSets must be filled before construction. Kinds outside 7..9 index out of range.
        setImages(frameSets[kind - 7].objects);
        this.bounds = frameSets[kind - 7].indices;
        setFrames(frameSets[kind - 7].paths);

        // Each bounds box is x, y, width, height, so [2] and [3] size the first box.
        setSize(this.bounds[0x02], this.bounds[0x03]);

        playAnim(0, true);
    }

    public Boss() {
        super();
    }

    /**
     * Keeps the speeds of the pattern step that a turn interrupts, for when the turn ends.
     */
    public final void setGoal(int dx, int dy) {
        this.goalX = dx;
        this.goalY = dy;
    }

    public final void spawnHelpers() {
        // Spawns only while worldLayer holds 4 sprites or fewer, which caps how many pile up.
        if (GameScreen.worldLayer.size() <= 4) {
            // Above half health one pair of sprites, below it another
            if (this.health > this.fullHealth >> 1) {
                MainCanvas.spawnSprite(3, 0x71, 0x82, 80, 2, 0);
                MainCanvas.spawnSprite(3, 0x121, 0x82, 80, 2, 0);
            } else {
                MainCanvas.spawnSprite(5, 0xE6, 0x4F, 80, 14, 3);
                MainCanvas.spawnSprite(5, 0x58, 0x4F, 80, 14, 3);
            }

            // Always spawned
            MainCanvas.spawnSprite(1, 0x52, 0x88, 80, 4, 9);
            MainCanvas.spawnSprite(1, 0x112, 0x88, 80, 4, 9);
        }
    }

    /**
     * Handles events.
     *
     */
    public final void onTick() {
        // If it's already done, skip the other logic
        if (MainCanvas.state == 11 || MainCanvas.state == 10) {
            return;
        }

        // The level is wrapping up; don't process this level anymore
        if (MainCanvas.levelDone) {
            return;
        }

        // Death animation is done: the stage is won
        if (this.kind == 7 && this.animState == 0x0E && animDone()) {
            if (Fighter.scripted) {
                // One bit per stage; for example, stage 2 sets 0x04.
                MainCanvas.collectedMask |= 0x01 << MainCanvas.stage;
                MK3Midlet.canvas.setState((byte) 12, 0);
                return;
            }
        }

        // Death state reached: level complete
        if (this.kind == 8 && this.patternState == 3 && Fighter.scripted) {
            // Kind 8 sets the fixed bit 0x08 rather than the stage bit.
            MainCanvas.collectedMask |= 0x08;
            MainCanvas.levelDone = true;
            this.progress = 0;
            return;
        }

        // Dead after at least one tick: the stage is won
        if (this.kind == 9 && this.tick > 0 && this.health <= 0 && Fighter.scripted) {
            MainCanvas.collectedMask |= 0x01 << MainCanvas.stage;
            MK3Midlet.canvas.setState((byte) 12, 4);
            return;
        }

        // Special routines for each boss
        switch (this.kind) {
            case 7:
                // Fall while flag 16 is set
                if (getFlag(0x10) == 1) {
                    // Height falls by 4 per tick, capped at 12, so the values run 4, 8, 12.
                    this.moveY += 4;

                    if (this.moveY > 12) {
                        this.moveY = 12;
                    }
                } else {
                    if (this.turnTimer > 0) {
                        this.turnTimer--;
                    }
                }

                // Handles its actions
                updateAction();

                // Jump forward
                if (this.animIndex == 2 || this.animIndex == 3) {
                    if (this.animPos == 1) {
                        // Forward movement happens only on animation frame 1: -8 for action frame
                        // 2 and +8 for 3.
                        this.moveX = this.animIndex == 2 ? -8 : 8;
                    } else {
                        this.moveX = 0;
                    }
                }
                // Run
                else if (this.animIndex == 8 || this.animIndex == 9) {
                    this.moveX = this.animIndex == 8 ? -16 : 16;
                }

                // Take damage
                takeDamage();
                break;

            case 8:
                // Moves along a fixed pattern
                runPattern();

                // Take damage
                takeDamage();
                break;

            case 9:
                idleSway();

                // Take damage
                takeDamage();
                break;
        }

        // Timer handling
        this.tick++;
    }

    /**
     * Up and down bobbing with a periodic attack (kind 9).
     *
     */
    public final void idleSway() {
        if (this.health > 0) {
            // Move
            if (this.actionTimer / 10 == 0) {
                this.moveY = -1;
            } else {
                this.moveY = 1;
            }
            // The pre-increment is stored before the modulo, so actionTimer cycles 0..19. Ticks
            // 0-9 give moveY -1 and ticks 10-19 give +1.
            this.actionTimer = ++this.actionTimer % 20;

            // Attack at a random interval, not on the first pass
            if (this.tick > this.nextAttackTick) {
                // nextAttackTick holds the tick of the next attack. It starts at 0, so the first pass
                // only schedules an attack and does not fire one.
                if (this.nextAttackTick != 0) {
                    createAttack((byte) 4, 0);
                }

                this.nextAttackTick = this.tick + GameScreen.randomRange(80, 128);
            }
        }
    }

    /**
     * Walks a fixed speed schedule, with pauses and a timed state in between.
     */
    public final void runPattern() {
        // Death by any means goes here
        if (this.health <= 0) {
            if (this.patternState != 3) {
                MainCanvas.collectedMask |= 0x01 << MainCanvas.stage;
                setState(3, this.animFacing);
            }
            return;
        }

        // And if it isn't dead, see what we do
        switch (this.patternState) {
            case 0: // Move according to pattern
                // Move in the pattern
                if (this.stepTimer < pattern[this.stepIndex * 3]) {
                    // stepTimer counts 0 up to the duration, so a step of duration 10 lasts 11
                    // ticks.
                    this.stepTimer++;
                }
                // Next pattern move
                else {
                    // Next pattern step
                    this.stepTimer = 0;
                    // The pattern has 24 / 3 = 8 steps, indexed 0..7.
                    this.stepIndex++;

                    // Normal in-pattern maneuver
                    if (this.stepIndex < pattern.length/3) {
                        // Face along the x speed
                        setState(0, pattern[this.stepIndex * 3 + 1] > 0 ? 1 : 0);

                        // Steps 2 and 6 stop to turn towards the player
                        if (this.stepIndex == 2 || this.stepIndex == 6) {
                            // The step's speeds wait in goalX and goalY until the turn is over;
                            // the turn animation sets the speeds meanwhile.
                            setGoal(pattern[this.stepIndex * 3 + 1], pattern[this.stepIndex * 3 + 2]);

                            setState(1, playerSide());
                            return;
                        }
                    }
                    // End of pattern
                    else {
                        // Enough damage taken since the last time: enter state 2
                        if (this.damageDealt > this.health/10 && this.damageDealt > 25) {
                            // Both limits must be passed. At 350 health that means more than 35;
                            // below 250 health the limit of 25 is the binding one.
                            this.damageDealt = 0;
                            setState(2, playerSide());
                        }

                        // Restart pattern
                        this.stepIndex = 0;
                    }
                }

                // Set signed speeds from step
                this.moveX = pattern[this.stepIndex * 3 + 1];
                this.moveY = pattern[this.stepIndex * 3 + 2];
                break;

            case 1: // Wait out the animation, then move on
                if (animDone()) {
                    // stepIndex is not advanced, so after the turn the pattern resumes the same
                    // step from a zero timer, moving at its speeds from this tick.
                    this.stepTimer = 0;

                    // Face along the x speed
                    setState(0, pattern[this.stepIndex * 3 + 1] > 0 ? 1 : 0);
                    this.moveX = this.goalX;
                    this.moveY = this.goalY;

                    spawnHelpers();
                }
                break;

            case 2: // Wait for the deadline, then restart the pattern
                // This is an exact match. tick grows by one each processed onTick, so it is hit
                // once, 100 ticks after setState(2).
                if (this.actionDeadline == this.tick) {
                    // Next step
                    this.stepIndex = 0;
                    this.stepTimer = 0;

                    // Face along the x speed
                    setState(0, pattern[this.stepIndex * 3 + 1] > 0 ? 1 : 0);
                }
                break;
        }
    }

    /**
     * Events that happen on a single boss state change
     *
     * @param state The new state.
     * @param dir   The direction; 0 = left, 1 = right.
     */
    public final void setState(int state, int dir) {
        // Only process new states
        if (this.patternState == state && this.patternFacing == dir) {
            // Do nothing
            return;
        }

        // Repeating the current state with the same direction returns early, so the attached
        // effect and removeOtherWorldSprites never run twice for one state.
        switch (state) {
            case 0: // Move
                playAnim(0 + dir, true);
                break;

            case 1: // Turn towards the player
                playAnim(2 + dir, false);
                break;

            case 2: // Timed state with an attached effect
                this.actionDeadline = this.tick + 100;
                playAnim(4 + dir, false);

                EffectSprite host = new EffectSprite(this, 5, this.posX + 3, this.posY + 60, 0, 20);
                host.setFlag(3, 1);
                GameScreen.worldLayer.add(host);
                GameScreen.overlayLayer.add(host);
                break;

            case 3: // Death
                // Death reuses the move animation without looping.
                playAnim(0 + dir, false);

                removeOtherWorldSprites();
                break;
        }

        // Set up state
        this.patternState = state;
        this.patternFacing = dir;
    }

    /**
     * Switches to a new action.
     *
     * @param newAction The new action.
     */
    public final void setAction(int newAction) {
        this.action = newAction;

        switch (this.action) {
            case 2: // Jump
                // The landing effect in updateAction fires exactly 11 ticks after the jump starts.
                this.shakeTick = this.tick + 11;
                setAnim(6, this.animFacing);
                break;

            case 3: // Turn on the patrol
                // Actions 1, 3, 4 and 5 stamp this so that 30 - actionDeadline + tick counts ticks
                // since the action began.
                this.actionDeadline = this.tick + 30;
                setAnim(10, 1 - this.animFacing);
                break;

            case 1: // Patrol
                this.actionDeadline = this.tick + 30;
                setAnim(8, this.direction);
                break;

            case 4: // Close attack
            case 5: // Ranged attack
                this.actionDeadline = this.tick + 30;
                setAnim(action == 5 ? 0x0C : 4, this.animFacing);
                break;
        }
    }

    /**
     * Events that happen on a single boss animation change
     *
     * @param anim  The new animation.
     * @param newFacing The facing; 0 = left, 1 = right.
     */
    public final void setAnim(int anim, int newFacing) {
        // Only process new animations, never after death
        if ((this.animState == anim && this.animFacing == newFacing) || this.animState == 14) {
            // Do nothing
            return;
        }

        // Once animState is 14 (death), every later call is ignored.
        switch (anim) {
            case 0: // Idle
                playAnim(anim + newFacing, true);
                break;

            case 2: // Walk
                playAnim(anim + newFacing, true);
                break;

            case 4: // Attack 1
            case 0x0C: // Attack 2
                // Face the player; 0 = left, 1 = right
                newFacing = centerX() > MainCanvas.player.centerX() ? 0 : 1;
                playAnim(anim + newFacing, false);

                // So we remember
                this.animState = anim;
                this.animFacing = newFacing;
                return;

            case 6: // Jump
                playAnim(anim + newFacing, false);
                break;

            case 8: // Run
                playAnim(anim + newFacing, true);
                break;

            case 0x0A: // Turn
                playAnim(anim + newFacing, false);
                break;

            case 0x0E: // Death
                playAnim(anim + newFacing, false);
                break;
        }

        this.animState = anim;
        this.animFacing = newFacing;
    }

    /**
     * Handles damage.
     *
     */
    public final void takeDamage() {
        // No more health? No chance of hitting anymore
        if (this.health <= 0) {
            return;
        }

        // Only take damage when indicated
        if (getFlag(0x11) == 1) {
            // Find all hurt boxes this sprite intersects
            int damage = 0;
            int hitX = 0;
            int hitY = 0;
            // This runs contactCount + 1 times. Each entry uses four contactData ints: [0] is the box
            // offset in the other sprite's bounds, [1] is 1 on a hit, and [2] is the box offset in this
            // sprite's bounds.
            for (int point = 0; point <= this.contactCount; point++) {
                // Check if we're intersecting hurt boxes
                if (this.contactData[(point << 2) + 1] == 1) {
                    // The amount added for every hit entry depends on the type of contacts[0], not
                    // contacts[point].
                    if (this.contacts[0] instanceof Fighter) {
                        switch (((Fighter)this.contacts[0]).kind) {
                            case 0:
                                damage += GameTables.comboDamage[((Fighter)this.contacts[0]).comboIndex];
                                break;

                            case 1:
                                damage += 5;
                                break;

                            case 4:
                                if (((Fighter)this.contacts[0]).state == 102) {
                                    damage += 3;
                                } else {
                                    damage += 10;
                                }

                                break;

                            case 5:
                                damage += 5;
                                break;
                        }
                    } else if (this.contacts[0] instanceof EffectSprite) {
                        damage += GameTables.effectDamage[((EffectSprite)this.contacts[0]).kind];
                    }

                    // Get the collision that's still going on
                    try {
                        // If this throws, the hit still counts toward damage and hitX and hitY
                        // keep the values from an earlier entry.
                        int result = MainCanvas.packOverlapCenter(this.contacts[point].getX() +
                            this.contacts[point].bounds[this.contactData[(point << 2)]],
                            this.contacts[point].getY() +
                            this.contacts[point].bounds[this.contactData[(point << 2)] + 1],
                            this.contacts[point].bounds[this.contactData[(point << 2)] + 2],
                            this.contacts[point].bounds[this.contactData[(point << 2)] + 3],
                            this.posX + this.bounds[this.contactData[(point << 2) + 2]],
                            this.posY + this.bounds[this.contactData[(point << 2) + 2] + 1],
                            this.bounds[this.contactData[(point << 2) + 2] + 2],
                            this.bounds[this.contactData[(point << 2) + 2] + 3]);

                        // Hit position packed as x << 16 | y
                        hitX = result >> 16;
                        // Shifting left then right sign-extends the low 16 bits. For example,
                        // 0x0003FFFE gives x 3 and y -2.
                        hitY = (result << 16) >> 16;
                    } catch (Exception ex) {}
                }
            }

            // Lose health
            this.health -= damage;
            this.damageDealt += damage;

            // Spawn hit effect
            if (damage != 0) {
                spawnEffect(GameScreen.randomRange(0, 2), hitX, hitY);
            }

            // Death by any means goes here
            switch (this.kind) {
                case 7:
                    // Only a negative result is handled here. Health of exactly 0 is left to
                    // updateAction or runPattern, which test <= 0.
                    if (this.health < 0) {
                        this.health = 0;

                        MainCanvas.collectedMask |= 0x01 << MainCanvas.stage;
                        setAnim(14, this.animFacing);
                    }
                    break;

                case 8:
                    if (this.health < 0) {
                        this.health = 0;

                        MainCanvas.collectedMask |= 0x01 << MainCanvas.stage;
                        setState(3, this.animFacing);
                    }
                    break;

                case 9:
                    if (this.health < 0) {
                        this.health = 0;
                        MainCanvas.collectedMask |= 0x01 << MainCanvas.stage;
                    }
                    break;
            }
        }

        // Done being processed
        setFlag(0x11, 0);
    }

    /**
     * Spawns projectile attacks.
     *
     * @param type Which attack to spawn.
     *
     * @return  The second spawned projectile, or null.
     */
    public final EffectSprite spawnShots(byte type) {
        // The spawned projectile, if any.
        EffectSprite host = null;

        switch (type) {
            case 5:
                // Direction goes in the high 16 bits and 0x10 in the low bits. The x offsets
                // mirror with animFacing, and only the second shot is returned.
                host = new EffectSprite(this, 4, this.posX + (this.animFacing == 0 ? -10 : 1), this.posY + 12, this.animFacing << 16 | 0x10, 30);
                host.setFlag(3, 1);
                host.setSpeed(75);
                GameScreen.overlayLayer.add(host);
                GameScreen.worldLayer.add(host);

                host = new EffectSprite(this, 4, this.posX + (this.animFacing == 0 ? 3 : -3), this.posY + 30, this.animFacing << 16 | 0x10, 30);
                host.setFlag(3, 1);
                host.setSpeed(75);
                GameScreen.overlayLayer.add(host);
                GameScreen.worldLayer.add(host);
                break;
        }

        return host;
    }

    /**
     * Sets flag 5 on every world sprite except the first.
     *
     */
    public final void removeOtherWorldSprites() {
        // Index 0 of worldLayer is skipped.
        for (int point = 0; point < GameScreen.worldLayer.size(); point++) {
            Sprite host = (Sprite)GameScreen.worldLayer.get(point);
            if (point != 0) {
                host.setFlag(5, 1);
            }
        }
    }

    public final int playerSide() {
        // A tie counts as the left side (0).
        return MainCanvas.player.centerX() <= centerX() ? 0 : 1;
    }

    /**
     * Moves within the current side's range, turning at its edges.
     *
     */
    public final void chargeMove() {
        // Try to attack first
        if (tryAttack()) {
            return;
        }

        // Out of bounds? Turn around
        boolean edge = false;
        if (this.direction == 0) {
            if (this.posX < xBounds[0]) {
                edge = true;
                // This clamps posX into the current side's range and marks the edge so a turn can
                // start.
                this.posX = xBounds[0];
            } else if (this.posX > xBounds[1]) {
                edge = true;
                this.posX = xBounds[1];
            }
        } else {
            if (this.posX < xBounds[2]) {
                edge = true;
                this.posX = xBounds[2];
            } else if (this.posX > xBounds[3]) {
                edge = true;
                this.posX = xBounds[3];
            }
        }

        // Wall; turn around
        if (edge && this.turnTimer == 0) {
            // turnTimer only counts down in onTick while flag 0x10 is clear. It steps 10 to 0,
            // hitting 7 for idle, 3 for the turn or jump, and below 3 for walking.
            this.turnTimer = 10;
        }

        // Flip frames
        if (this.turnTimer == 7) {
            setAnim(0, this.animFacing);
        } else if (this.turnTimer == 3) {
            this.turnCount++;

            // Jump; reset
            if (this.turnCount >= 1) {
                setAction(2);

                this.turnCount = 0;
            }
            // Plain turn
            else {
                setAnim(0, 1 - this.animFacing);
            }
        } else if (this.turnTimer < 3) {
            // A turnTimer of 0 also lands here, so walking is the default. Repeated calls do
            // nothing because setAnim ignores an unchanged animation.
            setAnim(2, this.animFacing);
        }
    }

    /**
     * Handles the boss character's actions.
     *
     */
    public final void updateAction() {
        // Process death outcome
        if (this.health <= 0) {
            // Process death
            if (this.animState != 14) {
                MainCanvas.collectedMask |= 0x01 << MainCanvas.stage;

                setAnim(14, this.animFacing);
            }

            return;
        }

        // Handle states
        switch (this.action) {
            // Patrol
            case 1:
                patrol();
                break;

            // Move within range
            case 0:
                chargeMove();
                break;

            // Jump
            case 2: {
                // Landing effect
                if (this.shakeTick == this.tick) {
                    MainCanvas.startShake(1);

                    // The effect spawns at the bottom centre of the first box. Bounds of 10, 0,
                    // 40, 60 give posX + 30 and posY + 60.
                    spawnEffect(6, this.posX + this.bounds[0] + this.bounds[2] / 2, this.posY + this.bounds[1] + this.bounds[3]);
                }

                // Start patrolling if done
                if (animDone()) {
                    setAction(1);
                }
                break;
            }

            // Turn on the patrol
            case 3: {
                handleWindup();
                break;
            }

            // Ranged attack
            case 5: {
                // Fire 5 ticks into the action
                if ((30 - this.actionDeadline + this.tick) == 5) {
                    // This fires once, when 5 ticks have passed since setAction(5) set
                    // actionDeadline to tick + 30.
                    spawnShots((byte) 5);
                }
            }
            // Case 5 has no break and falls through here, so the ranged attack also ends through
            // this isFinished check.
            case 4: { // Attack
                // Go back to idle if done
                if (animDone()) {
                    // Idle
                    this.animFacing = this.savedFacing;
                    setAction(0);

                    // Set new cooldown
                    this.cooldownUntil = this.tick + 20;
                }
                break;
            }
        }
    }

    /**
     * Switches to the ranged attack 15 ticks into the action.
     *
     */
    public final void handleWindup() {
        // The value switched on is ticks elapsed since setAction stamped actionDeadline as tick +
        // 30. For example, a deadline of 130 set at tick 100 gives 30 - 130 + 115 = 15 at tick
        // 115.
        switch (30 - this.actionDeadline + this.tick) {
            case 15:
                this.savedFacing = this.animFacing;
                // Keeps the facing so it can be restored after the ranged attack.
                setAction(5);
                break;
        }
    }

    /**
     * Platform patrol back and forth
     */
    public final void patrol() {
        // If it's been a bit, start moving
        if ((30 - this.actionDeadline + this.tick) > 3) {
            // Left side
            if (this.direction == 0) {
                // Past the limit
                if (this.posX < xStops[0]) {
                    setAnim(8, 1 - this.direction);
                    return;
                }
                // Turn
                else if (this.posX > xBounds[3]) {
                    // Bounce off the wall
                    this.posX = xBounds[3];
                    this.direction = 1 - this.direction;
                    setAction(3);
                }
            }
            // Right side
            else {
                // Past the limit
                if (this.posX > xStops[3]) {
                    setAnim(8, 1 - this.direction);
                    return;
                }
                // Turn
                else if (this.posX < xBounds[0]) {
                    // Bounce off the wall
                    this.posX = xBounds[0];
                    this.direction = 1 - this.direction;
                    setAction(3);
                }
            }
        }
    }

    /**
     * Checks if it should go into attack mode.
     *
     * @return true if so.
     */
    public final boolean tryAttack() {
        // Attack only from action 0 and after the cooldown
        if (this.action == 0 && this.tick > this.cooldownUntil) {
            // Player close by
            if (ActionSprite.isWithinBox(this, MainCanvas.player,
                40, 60)) {
                // The attack animation may overwrite animFacing, and updateAction restores it from
                // here when the attack ends.
                this.savedFacing = this.animFacing;
                setAction(4);
                return true;
            }

            // Player further away
            else if (ActionSprite.isWithinBox(this, MainCanvas.player,
                90, 80)) {
                this.savedFacing = this.animFacing;
                setAction(5);
                return true;
            }
        }

        return false;
    }
}
