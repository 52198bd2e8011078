/*
 * Runs a fighter sprite as a state machine over numeric state codes. Key events in handleKey and
 * the per-tick logic in onTick both change state through setState, which picks the animation,
 * clears per-state speeds and recomputes canAct. kind selects a form whose images, box and
 * animation bases come from indexed tables, and setKind swaps forms while holding the box's left
 * and bottom edges in place. Each onTick applies gravity, scores incoming contacts in checkHits,
 * ends timed states against the tick counter, auto-fires shots for kind 6, eases the shown health
 * bars and clamps the position to the map. The health, level, meter and unlock fields are static,
 * so every instance shares them.
 */
package app.tables;

import com.pellevel.actiongame.GameScreen;
import com.pellevel.actiongame.Sprite;

/**
 * A fighter that is controlled either by the player or, through subclasses, by the game.
 */
public class Fighter extends Sprite
{
    /**
     * Current state code. setState assigns it and stores the old value in prevState first.
     */
    public int state;
    /**
     * State held before the last change. State 50 reads it to end an air attack (entered from
     * state 3) on landing.
     */
    public int prevState;
    /**
     * Per-fighter tick counter, raised once at the end of each onTick that runs to completion.
     * hitImmuneUntil, comboWindowEnd, comboResetTick, nextShotTick, chargeEndTick,
     * knockbackEndTick and shakeTick are all compared against it.
     */
    public int tick;
    
    /**
     * Selects the player's paths: damage read from GameTables instead of attackDamage, the layer
     * that attacks join, zone checks and health bar easing.
     */
    public boolean player = false;
    
    /**
     * Three projectile slots for kind 6. A null slot is free, and resetProjectiles releases and
     * reallocates them.
     */
    public EffectSprite[] shots;
    /**
     * Allocated with three entries alongside shots in resetProjectiles.
     */
    public int[] orbitPositions;
    
    /**
     * 0 or 1, added to each animation base number. Facing 0 goes with negative moveX in handleKey,
     * and 1 with positive moveX.
     */
    public int facing;
    
    /**
     * checkHits clamps it at 0. heal and healPercent cap it at maxHealth.
     */
    public int health;
    /**
     * Horizontal speed stored when kind 2 starts a leap. It is added to moveX only when state 71
     * ends.
     */
    public int leapSpeedX;
    
    /**
     * Direction of the held horizontal key, 0 or 1, or -1 when none is held. resetState uses it to
     * choose walking over idle.
     */
    public int inputDir = -1;
    
    /**
     * Recomputed by every state change in setState.
     */
    public boolean canAct;
    
    public int progress;
    
    /**
     * Form index into the GameTables arrays and MainCanvas.actorDefs. Values of 60 and above never
     * get stored, because setKind routes them to handleSpecialState.
     */
    public int kind;
    
    /**
     * Deadline after which updateComboTimer drops comboIndex to 0. Each landed hit pushes it to
     * tick + 4.
     */
    public int comboResetTick;
    /**
     * Extra per-tick speeds that onTick adds to moveX and moveY. setState zeroes both.
     */
    public int speedX;
    public int speedY;
    
    /**
     * Set by kind 4's guard key and cleared when any key is released. States 100 and 101 read it.
     */
    public boolean guardUp;
    
    /**
     * Position in kind 0's ground attack chain, 0 to 4. It selects the attack animation and the
     * GameTables.comboDamage entry.
     */
    public int comboIndex;
    
    /**
     * Stops kind 2 from entering state 73 more than once per air time. Entering state 0 clears it.
     */
    public boolean airMountUsed;
    /**
     * True while kind 6 recovers from state 110. It blocks both auto fire and another state 110.
     */
    public boolean charging;
    public int shakeTick;
    /**
     * Set when createAttack makes an attack of type 1 or 2, and cleared by knockback. It changes
     * kind 2's hurt animation and what follows it.
     */
    public boolean mounted;
    /**
     * Form mapped from the last key pressed in the form menu.
     */
    public int chosenForm;
    /**
     * Earliest tick at which kind 6 may auto-fire again.
     */
    public int nextShotTick;
    /**
     * Number of occupied shot slots. Auto fire stops at 3.
     */
    public int shotCount;
    
    /**
     * Second attack press taken during state 50. It makes the attack repeat once the current
     * animation ends.
     */
    public boolean attackBuffered;
    
    /**
     * A frenzied non-player fighter takes no knockback. While alive it gets short hit immunity
     * instead.
     */
    public boolean frenzied;
    public int chargeEndTick;
    public int hitImmuneUntil;
    public int knockbackEndTick;
    
    /**
     * Shared switch that changes how death, zone checks, pickups and the health bar behave.
     */
    public static boolean scripted;
    
    /**
     * Shown health values that catch up with health each tick, healthFast by 2 and healthSlow by
     * 4.
     */
    public static int healthFast;
    public static int healthSlow;
    
    /**
     * Always level * 24 wherever this class sets it.
     */
    public static int maxHealth;
    public static int level;
    
    /**
     * Packed into the data of attack types 1 and 2 made by non-player fighters.
     */
    public int variant;
    
    /**
     * Index of the next expected key in comboSequence, with comboWindowEnd as the tick before
     * which it must arrive.
     */
    public int comboStep;
    public int comboWindowEnd;
    
    /**
     * Keys 3, 3, 6. Each key must come within 5 ticks of the one before it to trigger state 52.
     */
    public static final int[] comboSequence = {3, 3, 6};
    /**
     * Bit n set means form n can be chosen in the form menu.
     */
    public static byte unlockedMask;
    /**
     * Gate for key 10, which needs at least 20. It is zeroed after state 52 and after a form
     * change away from the base form.
     */
    public static int specialMeter;

    /**
     * Handles form codes of 60 and above passed to setKind. 60 and 120 give kind 0 with the shared
     * image set, 121 to 123 give kinds 1, 2 and 4, and any other code changes nothing.
     */
    public final void handleSpecialState(int code)
    {
        switch(code)
        {
            case 60:
            case 120:
                setKind(0);
                // This runs after setKind(0), because setKind has just loaded kind 0's own images.
                // Only the image set changes here, not the box or frames.
                setImages(MainCanvas.sharedActorData.objects);
                return;
            case 121:
                setKind(1);
                return;
            case 122:
                setKind(2);
                return;
            case 123:
                setKind(4);
                break;
            default:
                break;
        }
    }
    
    /**
     * Takes a key event, where type 1 is a press and type 2 a release, and may change state, moves
     * or form. Every path returns 0.
     */
    public final int handleKey(int type, int key)
    {
        //Only pay attention to key presses if the level is not completed.
        if (type == 1 && MainCanvas.levelDone) {
            return 0;
        } else if (type == 1) {
            //Choosing a new form...
            if (this.state == 4)
            {
                // Only kind 0 handles the form menu here. For any other kind, onTick sees state 4
                // and reverts to kind 0 on its own.
                if (this.kind == 0)
                {
                    // chosenForm keeps the mapped form even when that form turns out to be
                    // locked. Bit n of unlockedMask must be set for form n to be taken.
                    boolean accepted = true;
                    switch (key) {
                        case 0:
                            chosenForm = 4;
                            break;
                        case 1:
                            chosenForm = 6;
                            break;
                        case 2:
                            chosenForm = 2;
                            break;
                        case 4:
                            chosenForm = 1;
                            break;
                        case 5:
                            chosenForm = 3;
                            break;
                        case 6:
                            chosenForm = 5;
                            break;
                        case 7:
                            chosenForm = 0;
                            break;
                        default:
                            accepted = false;
                            break;
                    }

                    //Only unlocked forms can be taken...
                    if (accepted && (unlockedMask & (1 << chosenForm)) != 0) {
                        // Key 7 maps to form 0, the base form. Returning there skips the effect
                        // and does not clear the meter.
                        if (key != 7)
                        {
                            spawnEffect(7, this.posX, this.posY);
                            specialMeter = 0;
                        }

                        this.setKind(chosenForm);
                        resetState();

                        return 0;
                    }
                }
                return 0;
            }

            //Check for combos...
            if (this.kind == 0 && this.state == 0)
            {
                // Example with keys 3, 3, 6: 3 at tick 10 gives step 1 and a window to 15. 3 at
                // tick 12 gives step 2 and a window to 17. 6 at tick 14 completes the sequence. If
                // the window has passed while comboStep is above 0, this block is skipped and the
                // step stays until setState clears it.
                if (comboStep == 0 || comboWindowEnd > tick) //if this is the 1st input or the combo is being attempted...
                {
                    if (key == comboSequence[comboStep]) //if the key is correct...
                    {
                        comboStep++;
                        comboWindowEnd = tick + 5; //set the timer.

                        if (comboStep == comboSequence.length) //if the combo is complete...
                        {
                            comboStep = 0;

                            //Check if there is sufficient health to carry out the move...
                            if (this.health > 24) {
                                // A completed combo costs 24 health and needs more than 24. With
                                // 24 or less, the key 6 press falls through to the normal attack
                                // below.
                                this.health -= 24;

                                setState(52, this.facing, 0);
                            }
                        }
                    } else //if the key was not a part of the combo, reset data...
                    {
                        comboStep = 0;
                    }
                }
            }

            //Check the key that was input...
            switch (key) {
                case 0:
                case 1:
                    // Key 0 maps to direction 0 and key 1 to direction 1.
                    inputDir = (key == 0 ? 0 : 1);

                    if (this.kind == 5)
                    {
                        // Kind 5 steers the same way on the ground or in the air and always enters
                        // walking state 1. If state 1 is already set with the same facing,
                        // setState does nothing, but moveX is still set below.
                        switch (this.state) {
                            case 0:
                            case 2:
                            case 3:
                                setState(1, inputDir, 0);
                                // Kind 5 ignores gravity and moves in four directions, using moveX
                                // and moveY as velocity.
                                moveX = inputDir == 0 ? -GameTables.moveSpeeds[kind] : GameTables.moveSpeeds[kind];
                                break;
                        }
                    } else
                    {
                        switch (this.state) {
                            case 0:
                                setState(1, inputDir, 0);
                                break;

                            case 2:
                                // Kind 1 cannot steer while rising. Other kinds keep their
                                // vertical speed through constraint flag 2 and take a new moveX.
                                if (this.kind != 1)
                                {
                                    setState(2, inputDir, 2);
                                    moveX = inputDir == 0 ? -GameTables.moveSpeeds[kind] : GameTables.moveSpeeds[kind];
                                }
                                break;

                            case 3:
                                // Falling fighters of every kind can steer sideways, again keeping
                                // moveY.
                                setState(3, inputDir, 2);
                                moveX = inputDir == 0 ? -GameTables.moveSpeeds[kind] : GameTables.moveSpeeds[kind];
                                break;
                        }
                    }
                    break;

                case 2:
                case 4:
                case 5:
                    // Key 2 moves kind 5 up and key 3 moves it down.
                    if (this.kind == 5 && key == 2)
                    {
                        switch (this.state) {
                            case 0:
                            case 2:
                            case 3:
                                setState(1, this.facing, 0);
                                moveY = -GameTables.moveSpeeds[kind];
                                break;
                        }
                        break;
                    }

                    switch (this.kind) {
                        case 0:
                        case 4:
                        case 6:
                        {
                            if (this.state != 0) {
                                break;
                            }

                            // Key 2 jumps straight up in the current facing, key 4 jumps left and
                            // key 5 jumps right. dispX is 0, minus or plus the form's move speed
                            // to match.
                            inputDir = key == 2 ? this.facing : (key == 4 ? 0 : 1);
                            int dispX = key == 2 ? 0 : (key == 4 ? -GameTables.moveSpeeds[kind] : GameTables.moveSpeeds[kind]);
                            setState(2, inputDir, 0); //jump

                            // The jump's vertical speed comes from the per-form table. Gravity in
                            // onTick then adds 4 per tick.
                            moveY = GameTables.jumpSpeeds[kind];
                            moveX += dispX;
                            
                            if (this.kind == 0) {
                                spawnEffect(4 + inputDir, posX, posY);
                            }
                          
                            // Clearing inputDir makes resetState pick idle after landing unless a
                            // direction key is pressed again.
                            inputDir = -1;
                            break;
                        }

                        case 2:
                            if (this.state == 0)
                            {
                                inputDir = key == 2 ? this.facing : (key == 4 ? 0 : 1);
                                // The leap starts only when state 71's animation ends, where
                                // leapSpeedX is added to moveX and moveY is set to -18.
                                leapSpeedX = key == 2 ? 0 : (key == 4 ? -6 : 6);
                                setState(71, inputDir, 0);

                                inputDir = -1;
                            }
                            break;

                        case 1:
                            // Kind 1 only jumps sideways, with a fixed upward speed of 10. Since
                            // key 2 is excluded, inputDir is 0 for key 4 and 1 for key 5.
                            if (this.state == 0 && key != 2)
                            {
                                inputDir = key == 2 ? this.facing : (key == 4 ? 0 : 1);
                                int dispX = key == 4 ? -GameTables.moveSpeeds[kind] : GameTables.moveSpeeds[kind];
                                setState(2, inputDir, 0); //jump

                                moveY = -10;
                                moveX += dispX;

                                inputDir = -1;
                            }
                            break;
                    }
                    break;

                case 3:
                    if (this.kind == 5)
                    {
                        switch (this.state) {
                            case 0:
                            case 2:
                            case 3:
                                setState(1, this.facing, 0);
                                moveY = GameTables.moveSpeeds[kind];
                                break;
                        }
                    }
                    break;

                case 10:
                    switch (this.kind) {
                        case 0:
                            // Key 10 starts state 52 directly from idle, spending the meter when
                            // that state ends.
                            if (this.state == 0 && specialMeter >= 20) {
                                setState(52, this.facing, 0);
                            }
                            break;
                    }
                    break;

                case 6:
                    switch (this.kind) {
                        case 0:
                            // Kind 0 attacks from idle, jumping or falling, and constraint 3 keeps
                            // its momentum. A press during state 50 is buffered only while
                            // comboIndex is not 0, which is after the chain has wrapped.
                            if (this.state == 0 || this.state == 2 || this.state == 3)
                            {
                                setState(50, this.facing, 3);
                            } else if (this.state == 50)
                            {
                                if (this.comboIndex != 0)
                                {
                                    this.attackBuffered = true;
                                }
                            }
                            break;

                        case 2:
                            if (this.state == 0)
                            {
                                // Kind 2 uses state 72 on the ground. In the air it uses state 73,
                                // once per air time.
                                setState(72, this.facing, 0);
                            } else if ((this.state == 2 || this.state == 3) && !airMountUsed)
                            {
                                setState(73, this.facing, 0);
                            }
                            break;

                        case 3:
                            if (this.state == 0)
                            {
                                setState(60, this.facing, 0);
                            }
                            break;

                        case 4:
                            if (this.state == 0)
                            {
                                // Kind 4 raises its guard on the ground. In the air it starts
                                // state 102, which becomes the dive of states 103 and 104.
                                setState(101, this.facing, 0);
                                this.guardUp = true;
                            } else if (this.state == 2 || this.state == 3)
                            {
                                setState(102, this.facing, 0);
                            }
                            break;

                        case 5:
                            if (this.state == 0 || this.state == 2 || this.state == 3)
                            {
                                setState(80, this.facing, 0);
                            }
                            break;

                        case 6:
                            // Kind 6 starts state 110 only when it is not charging and has at
                            // least one shot out.
                            if ((this.state == 0 || this.state == 2 || this.state == 3) &&
                                    !charging && shotCount > 0) {
                                setState(110, this.facing, 0);
                            }
                            break;
                    }
                    break;

                case 7:
                    // The form menu opens from idle. Kind 5 can open it from any state except hurt
                    // (5) and knockback (6).
                    if (this.state == 0 || (this.kind == 5 && this.state != 5 && this.state != 6))
                    {
                        setState(4, this.facing, 0); //start choosing a new form
                    }
                    break;
            }
        } else if (type == 2) {
            // Any release clears the held direction and the guard. A walking fighter stops.
            inputDir = -1;
            guardUp = false;

            switch (this.state) {
                case 1:
                    setState(0, this.facing, 0);
                    break;
            }
        }

        return 0;
    }

    /**
     * Sets health, the cap and both shown bars to level * 24. For example, level 3 gives 72.
     */
    public final void restoreHealth()
    {
        maxHealth = health = level*24;
        healthSlow = health;
        healthFast = health;
    }
    
    //Advances the fighter by one tick.
    public void onTick()
    {
        if (MainCanvas.state != 11 &&
            MainCanvas.state != 10) {
            if (this.player) {
                if (!scripted) {
                    checkStageZones();
                }

                // An unseen help zone opens its screen and ends this tick before any movement or
                // hit.
                if (checkHelpZones()) {
                    return;
                }
            }

            // On landing from knockback, a living kind 0 recovers through state 51. Other kinds
            // get 5 ticks of hit immunity and reset directly. A fighter with no health enters the
            // death state.
            if (this.state == 6)
            {
                if (getFlag(16) == 0)
                {
                    knockbackEndTick = 0;

                    if (this.health > 0)
                    {
                        if (this.kind == 0)
                        {
                            setState(51, this.facing, 0);
                        } else {
                            hitImmuneUntil = this.tick + 4;

                            resetState();
                        }

                        spawnEffect(6, this.posX + this.bounds[0] + this.bounds[2] / 2, this.posY + this.bounds[1] + this.bounds[3]);
                    } else
                    {
                        setState(7, this.facing, 0);
                    }
                }
            }

            // Gravity skips states 73, 102 and 110 and the free-flying kind 5.
            if ((getFlag(16) == 1 && this.state != 73 &&
                this.state != 102 && this.state != 110 && this.kind != 5))
            {
                if (this.state != 103)
                {
                    // moveY serves as vertical speed here: +4 per tick, capped at 12. Being in
                    // the air also drops the ground combo.
                    this.moveY += 4;

                    //Limit the fall speed.
                    if (this.moveY > 12) {
                        this.moveY = 12;
                    }

                    this.comboIndex = 0;
                } else
                {
                    // State 103 is the dive and reaches its 24 cap on the first tick.
                    this.moveY += 24;

                    if (this.moveY > 24) {
                        this.moveY = 24;
                    }
                }

                //Handle falling...
                if (this.moveY >= 0 && this.state != 50 && this.state != 5 && this.state != 6 && this.state != 90 && this.state != 103) {
                    // Kind 1 turns a descending jump into state 90 instead of plain falling.
                    if (this.kind == 1 && this.state == 2) {
                        setState(90, this.facing, 1);
                    } else {
                        setState(3, this.facing, 1);
                    }
                }
            }

            // Once the level is done, the fighter is put back to idle or falling and stage logic
            // takes over. Nothing below runs, and tick does not advance.
            if (MainCanvas.levelDone) {
                resetState();
                MainCanvas.updateStageLogic();
                return;
            }
            
            // hitImmuneUntil = tick + 4 makes hits count again 5 ticks later. For example, if it is
            // set at tick 10, hits are checked from tick 15.
            if (this.tick > hitImmuneUntil) {
                checkHits();
            }

            //Handle the end of the current state...
            switch (this.state) {
                case 3:
                case 90:
                    // Landing from a fall or from state 90 plays the dust effect under the box's
                    // bottom centre. Kind 2 goes through its landing state 75.
                    if (getFlag(16) == 0)
                    {
                        if (this.kind == 2)
                        {
                            setState(75, this.facing, 0);
                        } else
                        {
                            resetState();
                        }

                        spawnEffect(6, this.posX + this.bounds[0] + this.bounds[2] / 2, this.posY + this.bounds[1] + this.bounds[3]);
                    }
                    break;

                case 4:
                    // Kind 0 leaves the form menu when its animation ends. Any other kind in state
                    // 4 drops straight back to kind 0 with effect 7.
                    if (this.kind == 0)
                    {
                        if (animDone())
                        {
                            resetState();
                            return;
                        }
                        break;
                    }

                    spawnEffect(7, this.posX, this.posY);
                    setKind(0);
                    break;

                case 5:
                    if (animDone())
                    {
                        // When the hurt animation ends, kind 5 goes idle. A mounted kind 2 returns
                        // to its ground mount state 70 or air mount state 73. Others reset.
                        if (this.kind == 5)
                        {
                            setState(0, this.facing, 0);
                        } else if (this.kind == 2 && mounted)
                        {
                            if (getFlag(16) == 0)
                            {
                                setState(70, this.facing, 0);
                            } else {
                                setState(73, this.facing, 0);
                            }
                        } else {
                            resetState();
                        }
                    }
                    break;

                case 6:
                    // knockbackEndTick is set to tick + 6 when a living fighter enters state 6, so
                    // the stun can end before the animation does.
                    if (this.knockbackEndTick == this.tick)
                    {
                        resetState();
                    }

                    if (animDone())
                    {
                        if (this.health > 0)
                        {
                            setState(0, this.facing, 0);
                        } else
                        {
                            // A dying fighter stops all shot timing. Kind 6 also releases its
                            // projectiles and gets fresh empty slots.
                            this.nextShotTick = 0;
                            this.charging = false;
                            this.chargeEndTick = 0;

                            if (this.kind == 6)
                            {
                                resetProjectiles(true);
                            }

                            setState(7, this.facing, 0);
                        }
                    }
                    break;

                case 7:
                    if (animDone())
                    {
                        // Ends the death animation. The player's death switches the canvas to
                        // state 2. In scripted play, the last frenzied fighter finishes the stage,
                        // except for kinds 1, 3 and 5. Stage 5 also swaps to special code 60
                        // first.
                        if (this.player)
                        {
                            MK3Midlet.canvas.setState((byte) 2, 0);
                        } else if (scripted && countFrenzied() == 1 && this.kind != 1 && this.kind != 3 && this.kind != 5)
                        {
                            if (MainCanvas.stage == 5) { setKind(60); }

                            playAnim(this.facing + 0, true);
                            finishStage();
                        } else
                        {
                            if (scripted && MainCanvas.stage == 5) {
                                setKind(60);

                                playAnim(this.facing + 0, true);
                                finishStage();
                                return;
                            }

                            // A non-player fighter outside the scripted cases sets flag 5 on
                            // itself. It may drop a pickup near its centre when randomRange
                            // returns 0 outside scripted play.
                            setFlag(5, 1);

                            if (this.kind == 6)
                            {
                                resetProjectiles(true);
                            }

                            if (GameScreen.randomRange(0, 5) == 0 && !scripted)
                            {
                                MainCanvas.dropPickup(centerX() - 4, centerY() - 10);
                            }
                        }
                    }
                    break;

                case 50:
                    if (animDone())
                    {
                        // A buffered press chains straight into the next attack, since setState
                        // always re-enters state 50.
                        if (this.attackBuffered) {
                            setState(50, this.facing, 0);
                        } else {
                            resetState();
                        }
                    } else if (this.prevState == 3 && getFlag(16) == 0) {
                        resetState();

                        spawnEffect(6, this.posX + this.bounds[0] + this.bounds[2] / 2, this.posY + this.bounds[1] + this.bounds[3]);
                    }
                    break;

                case 51:
                    if (animDone())
                    {
                        // After recovering, hits count again 5 ticks later.
                        this.hitImmuneUntil = this.tick + 4;

                        resetState();
                    }
                    break;

                case 52:
                    if (animDone())
                    {
                        // The meter is spent only when the special animation completes.
                        specialMeter = 0;
                        resetState();
                    }
                    break;

                case 60:
                    // The attack and its effect come at animation position 21 only, so they happen
                    // once per play.
                    if (animPos == 21) {
                        createAttack((byte) 0, 0);
                        spawnEffect(6, this.posX + this.bounds[0] + this.bounds[2] / 2, this.posY + this.bounds[1] + this.bounds[3]);
                    }

                    if (animDone())
                    {
                        setState(0, this.facing, 0);
                    }
                    break;

                case 71:
                    if (animDone())
                    {
                        setState(2, this.facing, 0);
                        moveY = -18; //Fly upwards...
                        moveX += leapSpeedX;
                    }
                    break;

                case 72:
                    if (animDone()) {
                        // The attack is created before entering state 70. This sets mounted, which
                        // later changes kind 2's hurt handling.
                        createAttack((byte) 1, 0);
                        setState(70, this.facing, 0);
                    }
                    break;

                case 74:
                    if (animDone()) {
                        setState(0, this.facing, 0);
                    }
                    break;

                case 75:
                    if (animDone()) {
                        resetState();
                    }
                    break;

                case 80:
                    if (animDone())
                    {
                        setState(0, this.facing, 0);
                    }
                    break;

                case 100:
                    // Only the player drops the guard automatically when guardUp clears. A
                    // non-player stays in state 100 here.
                    if (!this.guardUp) {
                        if (this.player) {
                            resetState();
                        }
                    }
                    break;

                case 101:
                    if (animDone()) {
                        // If the guard is still held when the raise animation ends, the fighter
                        // holds state 100.
                        if (this.guardUp) {
                            setState(100, this.facing, 0);
                        } else {
                            resetState();
                        }
                    }
                    break;

                case 102:
                    if (animDone()) {
                        // The dive then falls at full speed until it lands in state 104.
                        setState(103, this.facing, 0);
                    }
                    break;

                case 103:
                    if (getFlag(16) == 0) //if on the floor...
                    {
                        setState(104, this.facing, 0);
                    }
                    break;

                case 104:
                    // shakeTick is one tick after entering state 104, so this fires once.
                    if (this.shakeTick == this.tick)
                    {
                        MainCanvas.startShake(0);
                    }

                    if (animDone())
                    {
                        resetState();
                    }
                    break;
                case 110:
                    if (animDone())
                    {
                        resetState();
                    }
                    break;
            }

            // Kind 6 auto-fires every 8 ticks while alive, free to act and holding fewer than 3
            // shots. For example, a shot at tick 20 allows the next one at tick 28. State 110
            // delays this to 18 ticks and charging to 32 ticks.
            if (this.kind == 6)
            {
                if (this.state != 5 && this.state != 6 && this.state != 4 && this.state != 110 &&
                    !charging && this.tick >= this.nextShotTick && this.shotCount < 3 && this.health > 0)
                {
                    fireShot();
                }

                // Charging ends once tick passes chargeEndTick, unless the fighter is in state 6.
                if (charging && this.state != 6 && this.tick > this.chargeEndTick)
                {
                    charging = false;
                }
            }
            
            // The extra speeds add on top of any state's movement each tick. setState resets both.
            moveX += speedX;
            moveY += speedY;
            
            if (this.kind == 0) {
                updateComboTimer();
            }
            
            // checkHits reads contacts only while flag 17 is 1. It is cleared here after this
            // tick's hit check.
            setFlag(17, 0);
            
            // Kind 3 is the only kind that zones tagged 252 do not push.
            if (this.kind != 3) {
                applyPushZones();
            }
            
            if (this.player) {
                //Let the displayed health bars catch up with the health...
                if (health < healthSlow) {
                    healthSlow -= 4;
                    if (healthSlow < health) { healthSlow = health; }
                }
                
                if (health < healthFast) {
                    healthFast -= 2;
                    if (healthFast < health) { healthFast = health; }
                }
                
                if(player && scripted)
                {
                    // In scripted play the bar shows the summed health of all frenzied fighters.
                    MainCanvas.barValue = sumFrenzyHealth();
                }
            }
            
            //Keep the fighter in the bounds of the map...
            if (this.posX < 0 || this.posX + this.bounds[0] + this.bounds[2] > MK3Midlet.canvas.tileMap.pixelWidth) {
                this.posX = (this.posX < 0) ? 0 : MK3Midlet.canvas.tileMap.pixelWidth - this.bounds[0] - this.bounds[2];
            }

            if (this.posY < 0 || this.posY + this.bounds[1] + this.bounds[3] > MK3Midlet.canvas.tileMap.pixelHeight) {
                this.posY = (this.posY < 0) ? 0 : MK3Midlet.canvas.tileMap.pixelHeight - this.bounds[1] - this.bounds[3];
            }

            tick++;
        }
    }
    
    /**
     * Generates a visual effect at the specified position.
     * @param anim the kind of effect
     * @param x x position of the animation
     * @param y y position of the animation
     */
    public final void spawnEffect(int anim, int x, int y) {
        // The same effect sprite goes into both the overlay and menu layers.
        StageSprite e = new StageSprite(anim, x, y);

        GameScreen.overlayLayer.add(e);
        GameScreen.menuLayer.add(e);
    }
    
    /**
     * Raises the fighter's health.
     * @param amount the amount of health to be added
     */
    public final void heal(int amount) {
        // Unlike the per-tick easing, healing moves both shown bars to the new health at once.
        health += amount;
        
        if (health > maxHealth) {
            health = maxHealth;
        }
        
        healthSlow = health;
        healthFast = health;
    }
    
    /**
     * For example, level 2 to 3 raises the cap to 72 and then heals 24, which heal keeps within
     * the new cap.
     */
    public final void levelUp() {
        level++;

        maxHealth = level * 24;

        heal(24);
    }
    
    /**
     * Fires a projectile into a free shot slot.
     */
    public final void fireShot() {
        // nextFreeShotSlot picks the slot and the attack of type 3 receives that slot index. Each
        // shot raises shotCount and delays the next auto shot by 8 ticks.
        int shotIndex = this.nextFreeShotSlot();
        this.shots[shotIndex] = createAttack((byte) 3, shotIndex);
        
        this.nextShotTick = this.tick + 8; //set the next shooting tick
        this.shotCount++;
    }
    
    /**
     * Increases the fighter's health by a percentage of the maximum health.
     * @param percent the percentage of the maximum health to add
     */
    public final void healPercent(int percent) {
        // Multiplying before dividing keeps integer precision. For example, percent 25 with maximum
        // 72 heals 18.
        health += (percent * maxHealth) / 100;
        
        if (health > maxHealth) {
            health = maxHealth;
        }
        
        healthSlow = health;
        healthFast = health;
    }
    
    /**
     * With no shots out it returns slot 0. Otherwise it finds the first occupied slot, then walks
     * forward wrapping modulo 3 to the first empty one. For example, slots [A, null, B] give 1 and
     * [null, A, null] give 2. It expects shotCount to match the occupied slots and one slot to be
     * free, and onTick fires only below 3.
     */
    public final int nextFreeShotSlot()
    {
        if (this.shotCount == 0) { return 0; }
        int i = 0;
        while (this.shots[i] == null) { i++; }
        while (this.shots[i] != null) { i++; i %= 3; }
        return i;
    }
    
    /**
     * Runs for kind 0 each tick. A landed hit keeps the attack chain alive for 4 more ticks, and
     * once tick passes that, the next attack starts the chain from the first animation.
     */
    public final void updateComboTimer() {
        int i = 0;

        // contactData entries 0 through contactCount are scanned. An entry with element 3 equal to 1
        // and element 1 equal to 5 counts as a landed hit.
        while (i <= this.contactCount) {
            // i << 2 is i * 4, the start of the contact's 4-int record.
            if (this.contactData[(i << 2) + 3] == 1 && this.contactData[(i << 2) + 1] == 5)
            {
                break;
            }

            i++;
        }

        if (i <= this.contactCount) //if there was a valid hit...
        {
            this.comboResetTick = this.tick + 4; //set the next time to reset the combo
        }

        if (this.comboResetTick < this.tick) { this.comboIndex = 0; } //reset the attack count if the timer expired.
    }

    /**
     * Generates an attack of the given type.
     *
     * @param type the type of attack that should be generated.
     * @param shotIndex the shot slot used by type 3
     * @return the created attack instance.
     */
    public final EffectSprite createAttack(byte type, int shotIndex) {
        // Every created sprite joins the overlay layer. Player attacks also join the effect layer
        // and others the world layer. Type 0 handles its three sprites inside its own loop.
        int variantNumber = this.variant;
        EffectSprite attack = null;
        int damage;
        
        // Non-player fighters must also be ActionSprite, since their damage is read from
        // attackDamage.
        if (this.player) {
            damage = GameTables.effectDamage[type];
        } else {
            damage = ((ActionSprite) this).attackDamage;
        }
        
        switch(type) {
            // Type 0 creates three sprites. Sprites 0 and 2 share the offset (+13, +11) and sprite
            // 1 sits at (+5, -6). The low 16 bits of data hold the sprite's number and the bits
            // above hold the facing.
            case 0:
                // In type 0's loop each sprite is added to its layers, and the last one, with i
                // equal to 2, is returned. The shared code after the switch is skipped.
                for (int i = 0; i<3; i++) {
                    int x = posX;
                    int y = posY;
                    int data;
                    
                    if (i == 1)
                    {
                        x += 5;
                        y -= 6;
                    } else {
                        x += 13;
                        y += 11;
                    }
                    
                    // For example, facing 1 and sprite 2 give data 0x10002.
                    data = (facing << 16) | i;
                    
                    attack = new EffectSprite(this, 0, x, y, data, damage);
                    
                    attack.setFlag(3, 1);
                    attack.setFlag(12, 1);
                    attack.setSpeed((type==4) ? 60 : player ? 76 : 75);
                    GameScreen.overlayLayer.add(attack);
          
                    if (this.player) {
                        GameScreen.effectLayer.add(attack);
                    } else {
                        GameScreen.worldLayer.add(attack);
                    }
                }
                
                return attack;

            case 1:
            {
                // Type 1 sits 10 pixels left of posX when facing 0 and 40 pixels right otherwise.
                // The player always uses variant 0 here and variant 1 for type 2.
                int x = this.posX + ((this.facing == 0) ? -10 : 40);
                int y = this.posY + 5;
                
                if (this.player) {
                    variantNumber = 0;
                }
                int data = (facing << 16) | variantNumber;
                
                attack = new EffectSprite(this, 1, x, y, data, damage);
                
                mounted = true;
                break;
            }

            case 2:
            {
                int x = this.posX + ((this.facing == 0) ? 0 : 36);
                int y = this.posY + 20;
                
                if (this.player) {
                    variantNumber = 1;
                }
                int data = (facing << 16) | variantNumber;
                
                attack = new EffectSprite(this, 1, x, y, data, damage);

                mounted = true;
                break;
            }

            case 3:
                // The shot starts at (0, 0) and receives its slot index as data.
                attack = new EffectSprite(this, 2, 0, 0, shotIndex, damage);
                break;

            case 4:
                // Type 4 starts at this fighter's centre.
                attack = new EffectSprite(this, 3, centerX(), centerY(), 0, damage);
                break;

            default:
                break;
        }
        
        // type must be 0 to 4. Any other value leaves attack null, and this call throws.
        attack.setFlag(3, 1);
        // Speed is 60 for type 4, 76 for the player's other attacks and 75 for everyone else's.
        attack.setSpeed((type==4) ? 60 : player ? 76 : 75);

        GameScreen.overlayLayer.add(attack);
        
        if (this.player) {
            GameScreen.effectLayer.add(attack);
        } else {
            GameScreen.worldLayer.add(attack);
        }
        
        return attack;
    }
    
    /**
     * Sets the fighter's state, adjusting parameters appropriately.
     * @param state the state that the fighter should advance to
     * @param direction the facing in the low byte; the bits above it give the knockback direction
     * @param constraintFlags indicates whether moveX or moveY should be kept as they were (1 = moveX, 2 = moveY)
     */
    public final void setState(int state, int direction, int constraintFlags)
    {
        // The low byte of direction is the facing. Higher bits are read only by state 6.
        int facing = direction & 0x000000FF;
        
        // A repeat call with the same state and facing does nothing, except state 50, which always
        // re-enters so chained attacks restart their animation.
        if (this.state != state || this.facing != facing || state == 50) //if the state or facing changed...
        {
            //Store the current values for the constraint flags...
            int ox = this.moveX, oy = this.moveY;
            
            // Any state change breaks a pending key combo.
            this.comboStep = 0;
            this.comboWindowEnd = 0;

            switch (state) {
                case 0:
                    playAnim(GameTables.idleAnims[kind] + facing, true);
                    
                    // Returning to idle restores kind 2's one air mount.
                    if(kind == 2)
                    {
                        airMountUsed = false;
                    }
                    break;

                case 1:
                    playAnim(GameTables.walkAnims[kind] + facing, true);
                    break;

                case 2:
                    playAnim(GameTables.jumpAnims[kind] + facing, true);
                    break;

                case 3:
                    playAnim(GameTables.fallAnims[kind] + facing, true);
                    break;

                case 4:
                    // Opening the form menu sets a fade to end 15 canvas ticks from now.
                    MainCanvas.fadeEnd = MainCanvas.tickCount + 15;
                    playAnim(GameTables.formMenuAnims[kind] + facing, false);
                    break;

                case 5:
                    if (kind == 2 && mounted) {
                        playAnim(22 + facing, false);
                    } else {
                        playAnim(GameTables.hurtAnims[kind] + facing, false);
                    }
                    break;

                case 6:
                    if (kind == 5)
                    {
                        playAnim(6 + facing, false);
                    } else
                    {
                        if (this.health > 0) {
                            // Only a living fighter gets the 6-tick stun end. A dead one stays in
                            // knockback until the animation ends or it lands.
                            this.knockbackEndTick = this.tick + 6;
                        }
                        playAnim(GameTables.hurtAnims[kind] + facing, true);
                        // Bits 8 and up of direction select the knockback: 0 gives moveX -12,
                        // anything else +12. moveY -8 lifts the fighter while it is pushed.
                        this.moveX = (direction >> 8) == 0 ? -12 : 12; //knock back
                        this.moveY = -8;

                        if (this.kind == 2) {
                            mounted = false;
                        }
                    }
                    break;

                case 7:
                    playAnim(GameTables.deathAnims[kind] + facing, false);
                    break;

                case 50:
                    // From idle or a previous attack the chain plays animation 4 + 2 * comboIndex
                    // + facing, then advances modulo 5. For example, comboIndex 4 plays 12 +
                    // facing and wraps to 0. From jumping or falling it plays the air attack 18
                    // instead. From any other state only the state value changes.
                    switch (this.state) {
                        case 0:
                        case 50:
                            playAnim(4 + (comboIndex * 2) + facing, false);
                            this.comboIndex = (comboIndex + 1) % 5;
                            this.attackBuffered = false;
                            break;

                        case 2:
                        case 3:
                            playAnim(18 + facing, false);
                            break;
                    }
                    break;

                case 51:
                    playAnim(26 + facing, false);
                    break;

                case 52:
                    playAnim(32 + facing, false);
                    break;

                case 60:
                    playAnim(4 + facing, false);
                    break;

                case 70:
                    playAnim(12 + facing, true);
                    break;

                case 71:
                    playAnim(4 + facing, false);
                    break;

                case 72:
                    playAnim(8 + facing, false);
                    break;

                case 73:
                    // An unmounted kind 2 creates its attack of type 2 on entry, which sets
                    // mounted. The slot argument 1 plays no part in that type.
                    if (!this.mounted) {
                        createAttack((byte) 2, 1);
                    }

                    playAnim(14 + facing, true);
                    
                    this.airMountUsed = true;
                    break;

                case 74:
                    playAnim(10 + facing, false);
                    break;

                case 75:
                    playAnim(4 + facing, false);
                    break;

                case 80:
                    playAnim(2 + facing, false);
                    break;

                case 90:
                    playAnim(6 + facing, true);
                    break;

                case 100:
                    playAnim(8 + facing, true);
                    break;

                case 101:
                    playAnim(12 + facing, false);
                    break;

                case 102:
                    playAnim(10 + facing, false);
                    break;

                case 103:
                    playAnim(24 + facing, true);
                    break;

                case 104:
                    // MainCanvas.startShake(0) in onTick fires exactly one tick after landing from
                    // the dive.
                    this.shakeTick = this.tick + 1;
                    playAnim(22 + facing, false);
                    break;

                // For example, entering at tick 40 allows the next auto shot at 58 and ends
                // charging after tick 72.
                case 110:
                    this.charging = true;
                    this.nextShotTick = this.tick + 18;
                    this.chargeEndTick = this.tick + 32;
                    playAnim(4 + facing, false);
                    break;
            }

            // prevState must be saved before state is overwritten, since state 50 reads it.
            this.prevState = this.state;
            this.state = state;
            this.facing = facing;
            this.speedY = 0;
            this.speedX = 0;

            // Kind 5 can act in every state but 5 and 6. Other kinds can act only below state 50,
            // or in state 100, and not while jumping, falling, hurt, knocked back or dying.
            if (this.kind == 5)
            {
                if (this.state != 5 && this.state != 6)
                {
                    this.canAct = true;
                } else {
                    this.canAct = false;
                }
            } else
            {
                if (this.state != 2 && this.state != 3 && this.state != 5 && this.state != 6 && this.state != 51 && this.state != 7 && (this.state < 50 || this.state == 100)) {
                    this.canAct = true;
                } else {
                    this.canAct = false;
                }
            }

            // Bit 1 keeps the previous moveX and bit 2 the previous moveY. For example, 3 keeps
            // both, so momentum carries through the state change.
            if ((constraintFlags & 1) != 0) {
                this.moveX = ox;
            }

            if ((constraintFlags & 2) != 0) {
                this.moveY = oy;
            }
        }
    }

    public final void finishStage()
    {
        // The stage's bit in collectedMask is set first. Stage 0 then marks the level done, stages
        // 2, 4 and 5 switch the canvas to state 12 with arguments 1, 2 and 3, and other stages
        // only set the bit.
        MainCanvas.collectedMask |= 1 << MainCanvas.stage;
        
        switch(MainCanvas.stage)
        {
            case 0:
                MainCanvas.levelDone = true;
                progress = 0;
                break;
            case 2:
                MK3Midlet.canvas.setState((byte) 12, 1);
                break;
            case 4:
                MK3Midlet.canvas.setState((byte) 12, 2);
                break;
            case 5:
                MK3Midlet.canvas.setState((byte) 12, 3);
                break;
        }
    }
    
    /**
     * Releases every live shot, clears the shot timers and counters, and allocates empty slots
     * when reallocate is true. Without it, shots stays null. The first auto shot after this comes
     * 8 ticks later.
     */
    public final void resetProjectiles(boolean reallocate)
    {
        if(shots != null)
        {
            for(int i = 0; i<3; i++)
            {
                if(shots[i] != null)
                {
                    shots[i].release();
                }
            }
            shots = null;
        }
        
        nextShotTick = 0;
        charging = false;
        chargeEndTick = 0;
        shotCount = 0;
        
        if(reallocate)
        {
            shots = new EffectSprite[3];
            orbitPositions = new int[3];
        }
        
        shotCount = 0;
        nextShotTick = tick+8;
        charging = false;
    }
    
    //Pushes the fighter out of the zones marked 252.
    public final void applyPushZones()
    {
        // hitData holds 5 ints per entry, x, y, width, height and a tag, for entries 0 through
        // hitCount. Every zone whose tag's low byte is 252 moves posX out horizontally.
        int[] collider = new int[5];
        
        for (int i = 0; i <= this.hitCount; i++) {
            if ((this.hitData[(i * 5) + 4] & 255) == 252)
            {
                for (int j = 0; j<5; j++)
                {
                    collider[j] = this.hitData[(i * 5) + j];
                }
                this.posX += computePushback(collider);
            }
        }
    }
    
    //Shows the help screen of the first zone marked 253 that was not seen yet.
    public final boolean checkHelpZones() {
        boolean paused = false;
        
        // The low byte 253 marks a help zone and bits 8 to 15 give its index. Only the first
        // unseen help zone is shown and recorded in seenHelpMask. The method returns true when a
        // help screen opened.
        for (int i = 0; i <= this.hitCount; i++) {
            if ((this.hitData[i * 5 + 4] & 255) == 253)
            {
                int index = this.hitData[i * 5 + 4] >> 8 & 255; //get the 2nd byte

                if ((1 << index & MainCanvas.seenHelpMask) == 0)
                {
                    MainCanvas.seenHelpMask |= 1 << index;
                    MK3Midlet.canvas.setState((byte) 10, index);
                    paused = true;
                    
                    break;
                }
            }
        }
        
        return paused;
    }
    
    /**
     * Counts the ActionSprite instances in the world layer whose frenzied flag is set.
     */
    public final int countFrenzied() {
        int length = GameScreen.worldLayer.size();
        int frenzies = 0;
        Sprite s;

        for (int i = 0; i < length; i++) {
            s = (Sprite) GameScreen.worldLayer.get(i);
            
            if (s instanceof ActionSprite && ((ActionSprite) s).frenzied) {
                frenzies++;
            }
        }
        
        return frenzies;
    }
    
    /**
     * Adds up the health of frenzied ActionSprite instances in the world layer. onTick shows this
     * sum in the health bar during scripted play.
     */
    public static final int sumFrenzyHealth()
    {
        int length = GameScreen.worldLayer.size();
        Sprite s;
        int total = 0;

        for (int i = 0; i < length; i++) {
            s = (Sprite)GameScreen.worldLayer.get(i);
            if(s instanceof ActionSprite && ((ActionSprite)s).frenzied)
            {
                total += ((ActionSprite) s).health;
            }
        }
        
        return total;
    }
	
    /**
     * checkHits passes the contact as s1 and this fighter as s2. Its 0 or 1 becomes the knockback
     * sign bit.
     */
    public final int knockbackDirection(Sprite s1, Sprite s2)
    {
        // Returns 0 when s1.lastMoveX is lower. On equal lastMoveX it returns 0 when s1's centre is
        // to the right of s2's, else 1.
        if(s1.lastMoveX == s2.lastMoveX)
        {
            if(s1.centerX() > s2.centerX())
            {
                return 0;
            }
            return 1;
        }
        if(s1.lastMoveX < s2.lastMoveX)
        {
            return 0;
        }
        return 1;
    }
    
    public final void checkStageZones()
    {
        // The first zone tagged 250 or 251 wins. 250 sets the substage from bits 8 to 15 and
        // passes bits 16 to 23 doubled to canvas state 1, so 3 becomes 6. 251 advances the stage
        // and clears the substage.
        for(int i = 0; i<=hitCount; i++)
        {
            if((hitData[i*5+4]&0xFF) == 250)
            {
                MainCanvas.substage = (hitData[i*5+4]>>8)&0xFF;
                MK3Midlet.canvas.setState((byte) 1, ((hitData[i*5+4]>>16)&0xFF)<<1);
                return;
            }
            if((hitData[i*5+4]&0xFF) == 251)
            {
                MainCanvas.substage = 0;
                MK3Midlet.canvas.setState((byte) 8, ++MainCanvas.stage);
                return;
            }
        }
    }

    /**
     * Scores this tick's damaging contacts and picks the reaction: hurt, knockback, immunity, or
     * nothing. A fighter with no health is skipped.
     */
    public void checkHits()
    {
        int i;
        int hitY = 0;
        int hitX = 0;
        int dmg = 0;
        
        if(health <= 0)
        {
            return;
        }
        
        boolean noKnockbackBox = true;
        
        // Contacts count only while flag 17 is set, and not during knockback or kind 0's recovery.
        if(getFlag(17) == 1 && this.state != 6 && this.state != 51)
        {
            for(i = 0; i<=contactCount; i++)
            {
                // contactData holds 4 ints per contact, for entries 0 through contactCount inclusive.
                // Element 1 equal to 1 marks a damaging contact. Elements 0 and 2 are offsets into
                // the other sprite's bounds and into this fighter's own bounds (x, y, w, h, then a
                // tag at +4).
                if(contactData[(i<<2)+1] == 1)
                {
                    if(player)
                    {
                        // The player takes a boss's attackDamage. From an ActionSprite it takes
                        // attackDamage for kinds 0, 1, 5, 20 and 60, double for kind 4 in state
                        // 102, and nothing from other kinds. A kind 4 effect deals a flat 12.
                        if(contacts[i] instanceof Boss)
                        {
                            dmg += (((Boss)contacts[i]).attackDamage);
                        } else if(contacts[i] instanceof ActionSprite)
                        {
                            switch(((ActionSprite)contacts[i]).kind)
                            {
                                case 0:
                                case 1:
                                case 5:
                                case 20:
                                case 60:
                                    dmg += ((ActionSprite)contacts[i]).attackDamage;
                                    break;

                                case 4:
                                    if(((ActionSprite)contacts[i]).state == 102)
                                    {
                                        dmg += (((ActionSprite)contacts[i]).attackDamage*2);
                                    } else {
                                        dmg += ((ActionSprite)contacts[i]).attackDamage;
                                    }
                                    break;
                            }
                        } else if(contacts[i] instanceof EffectSprite)
                        {
                            switch(((EffectSprite)contacts[i]).kind)
                            {
                                case 4:
                                    dmg += 12;
                                    break;
                            
                                default:
                                    dmg += ((EffectSprite)contacts[i]).damage;
                                    break;
                            }
                        }
                    } else {
                        if (contacts[i] instanceof Fighter) {
                            switch (((Fighter) contacts[i]).kind) {
                                case 0:
                                    // Kind 0's blow uses the combo damage table while the player
                                    // is on the ground, and a flat 15 in the air. The check reads
                                    // MainCanvas.player's flag, not the contact's.
                                    if (MainCanvas.player.getFlag(16) == 0) {
                                        dmg += GameTables.comboDamage[((Fighter) contacts[i]).comboIndex];
                                    } else {
                                        dmg += 15;
                                    }
                                    break;
                                    
                                case 1:
                                    dmg += 5;
                                    break;
                                    
                                case 4:
                                    if(((Fighter)contacts[i]).state == 102)
                                    {
                                        dmg += 3;
                                    } else{
                                        dmg += 10;
                                    }
                                    break;

                                case 5:
                                    dmg += 5;
                                    break;

                                default:
                                    dmg += 5;
                                    break;
                            }
                        } else {
                            if (contacts[i] instanceof EffectSprite) {
                                dmg += GameTables.effectDamage[((EffectSprite) contacts[i]).kind];
                            }
                        }
                    }

                    // Any exception thrown here is swallowed, so hitX and hitY keep the values
                    // from the previous contact, or 0 if there was none.
                    try {
                        int hit = MainCanvas.packOverlapCenter(contacts[i].getX()+contacts[i].bounds[(contactData[i<<2])+0], contacts[i].getY()+contacts[i].bounds[(contactData[i<<2])+1], contacts[i].bounds[(contactData[i<<2])+2], contacts[i].bounds[(contactData[i<<2])+3], (posX + bounds[contactData[((i<<2))+2]+0]), posY + bounds[contactData[((i<<2))+2]+1], bounds[contactData[((i<<2))+2]+2], bounds[contactData[((i<<2))+2]+3]);
                        hitX = hit >> 16;
                        // The high 16 bits of hit go to hitX and the low 16 bits, sign-extended
                        // by the shift pair, go to hitY. For example, 0x0005FFFE gives hitX 5
                        // and hitY -2. Both are then passed to spawnEffect as its x and y.
                        hitY = hit << 16 >> 16;
                    } catch (Exception e) {
                    }
                    
                    // A box tagged 257 stops the scan with i left on this contact. Damage from
                    // contacts after it is not counted this tick.
                    if(contacts[i].bounds[(contactData[(i<<2)])+4] == 257) //a knockback hit box
                    {
                        noKnockbackBox = false;
                        break;
                    }
                }
            }
            
            // If no knockback box stopped the loop, i is now contactCount + 1. Resetting it to 0
            // keeps contacts[i] in range when the fighter dies without a knockback box and the
            // else branch below runs.
            if(i>contactCount)
            {
                i = 0;
            }
            
            // Damage from all counted contacts is taken at once and health stops at 0.
            health -= dmg;
            if(health < 0)
            {
                health = 0;
            }
            
            if(dmg != 0)
            {
                spawnEffect(GameScreen.randomRange(0, 4), hitX, hitY);
                if(!player)
                {
                    // The cast assumes a non-player fighter is an ActionSprite. An untriggered
                    // kind 4 or 6 becomes fast once it takes damage.
                    if(!((ActionSprite)this).triggered)
                    {
                        if(kind == 4 || kind == 6)
                        {
                            ((ActionSprite)this).fast = true;
                        }
                    }
                }
            }
            
            if(noKnockbackBox && health > 0)
            {
                // On stage 4 a frenzied non-player ignores plain hits, though it still loses
                // health.
                if(frenzied && !player && MainCanvas.stage == 4) {
                    return;
                }
                
                setState(5, facing, 0);
            } else
            {
                // The 0 or 1 from knockbackDirection becomes bits 8 and up of the direction, which
                // setState's state 6 uses to pick the knockback sign.
                int xdir = knockbackDirection(contacts[i], this);
                
                if(player && health <= 0)
                {
                    mounted = false;
                    setKind(0);
                }

                // A frenzied non-player that survives a knockback box gets 5 ticks of immunity
                // instead of being thrown back.
                if(frenzied && !player && health > 0)
                {
                    hitImmuneUntil = tick+4;
                } else {
                    setState(6, ((xdir<<8)|facing), 0);
                }
            }
        }
    }

    /**
     * zone holds x, y, width and height. Only the horizontal edges count, and the returned shift
     * moves the box out through the nearer zone edge. For example, a zone spanning 100 to 150 and
     * a box spanning 140 to 160 give 10, a push right.
     */
    public final int computePushback(int[] zone)
    {
        int left = zone[0];
        int right = left + zone[2];
        int myLeft = posX + bounds[0];
        int myRight = myLeft + bounds[2];

        //Push out through the nearer edge of the zone...
        if (GameScreen.abs(myRight - left) < GameScreen.abs(myLeft - right)) {
            return left - myRight;
        }
        return right - myLeft;
    }

    /**
     * A facing change goes through the fall state with constraint 3, keeping both speeds.
     */
    public final void changeFacing(int direction)
    {
        if (direction != facing) {
            setState(3, direction, 3);
        }
    }

    public final void setKind(int kind)
    {
        //Codes of 60 and above are special transformations...
        if (kind >= 60) {
            handleSpecialState(kind);
            return;
        }

        // oldX to oldH hold the previous box, or 0 when bounds is unset. For example, a box going
        // from (4, 2, 20, 30) to (6, 0, 24, 40) moves posX by -2 and posY by -8 and sets moveX to
        // 4, so the left edge at posX + 4 and the bottom at posY + 32 stay put.
        int oldX = 0;
        int oldY = 0;
        int oldW = 0;
        int oldH = 0;

        if (bounds != null) {
            oldX = bounds[0];
            oldY = bounds[1];
            oldW = bounds[2];
            oldH = bounds[3];
        }

        // Leaving kind 6 releases its shots before the new form's data replaces it.
        if (this.kind == 6) {
            resetProjectiles(true);
        }

        this.kind = kind;
        // The images, box and frames all come from the same actorDefs entry, and bounds is that
        // entry's array.
        setImages(MainCanvas.actorDefs[kind].objects);
        bounds = MainCanvas.actorDefs[kind].indices;
        setFrames(MainCanvas.actorDefs[kind].paths);
        setSize(bounds[2], bounds[3]);

        // Every form change gives the player a speed of 80.
        if (player) {
            setSpeed(80);
        }

        //Keep the left and bottom edges in place...
        posX += oldX - bounds[0];
        posY = posY + oldY + oldH - bounds[1] - bounds[3];
        moveX = bounds[2] - oldW;
        moveY = 0;

        // moveX briefly holds the growth in box width while the resized box is pushed out of solid
        // sprites and the map boundary.
        int count = GameScreen.hudLayer.size();
        for (int i = 0; i < count; i++) {
            GameScreen.collideSprites(this, (Sprite) GameScreen.hudLayer.get(i));
        }

        if (bounds != null) {
            GameScreen.resolveCollisions(this, MK3Midlet.canvas.tileMap.tileGrid);
        }

        // The temporary push is cleared, the guard drops and the fighter settles into idle,
        // walking or falling.
        moveY = 0;
        moveX = 0;
        guardUp = false;
        resetState();
    }

    public final void resetState()
    {
        // On the ground it goes idle, or walks toward a held direction. In the air it falls and
        // keeps both speeds.
        if (getFlag(16) == 0) {
            if (inputDir == -1) {
                setState(0, facing, 0);
                return;
            }
            setState(1, inputDir == 0 ? 0 : 1, 0);
            return;
        }
        setState(3, facing, 3);
    }
}
