/*
 * Simulates one racing car, driven by the player or by the computer, on a track of segment points
 * held by the shared view. Each frame updateState clears per-frame flags and calls updateControl,
 * which turns held keys (or key bits built by the AI branch) into steering, drift, speed and a new
 * position. updateState then moves the car through segments and laps, blends heading and ground
 * height, pushes it back inside the track edges, and integrates vertical motion with airtime and
 * drift scoring. placeOnTrack must run before the first update so headings and slope angles exist,
 * and draw renders the current frame scaled by zoom.
 */
import javax.microedition.lcdui.Graphics;

public class Racer extends Engine
{
    /** Turn radii presets. */
    public int[] gearRatios;

    /** Speed loss divisor: drag is speed^2 / inertia. */
    public int inertia;

    /** Acceleration per frame at zero steering. */
    public int friction;

    /** Top speed (fixed-point). */
    public int power;

    /** Deceleration added per frame while braking. */
    private int brakeForce;

    /** Added to the speed-dependent steering rate. */
    private int baseSteerRate;

    /**
     * Forward speed in the x1024 scale. updateControl clamps it at 0, and it settles near power
     * when accelerating straight, because drag grows with its square.
     */
    public int speed;

    /** Vertical velocity, positive upwards. */
    private int verticalSpeed;

    /** Vertical velocity of the previous frame. */
    private int prevVerticalSpeed;

    /** Current steering offset from the heading, in degrees. */
    private int steerRate;

    /** Target steering angle in degrees. */
    public int targetSteerAngle;

    /** Steering input state, from -2 to 2. */
    private int steerInput;

    /** True while this car is drifting. */
    public boolean skidding;

    /** Change of targetSteerAngle per frame while drifting. */
    private int steerAccel;

    /**
     * Magnitude that steerAccel is set to when a drift starts or a direction key is held during
     * one. A drift can only end by angle once |steerAccel| has eased below it.
     */
    private int maxSteerAccel;

    /** Maximum magnitude of targetSteerAngle while drifting. */
    public int maxSteerValue;

    /** Time at which the current direction key hold started; Long.MAX_VALUE = none. */
    private long holdStartTime;

    /** Direction key being held: 0 = none, 64 = left, 32 = right. */
    private int holdState;

    /**
     * Reallocated as two rows of three ints by reset. skidPointCount is zeroed there and whenever
     * a drift ends.
     */
    protected int[][] skidPoints;
    protected int skidPointCount = 0;

    /** Slowdown applied this frame. */
    private int brakeLoss;

    /** Collision flags of this frame: 1 = light hit, 2 = hard hit. */
    public int collisionFlags;

    /** True while the car is in the air. */
    public boolean airborne;

    /** True once the car has hit a track object. */
    public boolean hitHazard;

    /**
     * Set to 20 when the car hits a track object, in the same step that zeroes speed.
     */
    public int stunTimer;

    /**
     * Set from a boost start until its expiry. While set, further boost presses are ignored, and
     * power, friction and inertia keep their boosted values.
     */
    public boolean boosting;
    /**
     * Frames of the active boost, counted by the expiry check in updateControl.
     */
    private int boostFrames;

    /** Remaining frames of the active power-up. */
    public int powerUpTimer;

    /**
     * Crossings of segment 0. It is 0 before the start line is first crossed, so lap 1 is the
     * first timed lap and lapTimes[lap - 1] receives a finished lap.
     */
    public int lap;
    /**
     * Race position. The elimination rule treats a rank equal to racers.length as last place.
     * reset sets it to 1.
     */
    public int rank;

    /** Lap times in frames. */
    public int[] lapTimes;

    /** Frames spent on the current lap. */
    public int lapTime;

    /**
     * Segment after segment. updateState recomputes it before the hazard test and after every
     * segment advance, and the warp power-up counts from it.
     */
    private int nextIndex;

    /** Track heading of the previous segment, wrapped towards trackHeading. */
    private int prevTrackHeading;

    /** Track heading of the current segment, in degrees. */
    private int trackHeading;

    /** Ground height under the car (x1024). */
    public int groundHeight;
    /**
     * groundHeight of the previous frame. If height equals it and verticalSpeed is zero, the car
     * counts as grounded and is pulled down to follow the road.
     */
    private int prevGroundHeight;

    /** Interpolated track width at the car's position (x1024). */
    private int trackWidth;

    private int prevSlopeAngle;
    /**
     * Angle from this segment's height to the next one, 90 when both heights match. On each
     * segment change it is compared with prevSlopeAngle to decide a launch.
     */
    private int slopeAngle;

    /**
     * Height before this frame's vertical step, used for the grounded test and for choosing the
     * climbing sprite sequence.
     */
    private int prevHeight;

    /** Steering angle indexed by steerInput step. */
    private static byte[] steerTable = { -15, -5, 0, 5, 15 };

    /** Sides hit this frame: 1 = left, 2 = right. */
    public int hitSides;

    /** Power-up type of the player car. */
    public byte mode = 2;

    public long highSpeedSince;

    /**
     * Chosen in setType. Type 0 gets the fast fixed tuning and is stopped when far ahead; type 1
     * follows difficulty and rubber banding; the parity of the type picks the dodge direction.
     */
    public int aiType;

    /** Frames before the sprite sequence may change again. */
    private int sequenceHold;

    public int skidCounter = 0;

    /** Frames since the steering input last changed. */
    private int framesSinceSteer;

    /**
     * Set to 10 on each wall contact made while moving and grounded.
     */
    protected int wallHitTimer = 0;

    /**
     * Set when the jump power-up fires and cleared on every landing.
     */
    public boolean warpPlaneTriggered;

    public Racer(AnimatedSprite animation, int index)
    {
        super(animation);
        weight = 1;
        gearRatios = new int[]{ 153, 97, 71, 56, 45, 35 };
        power = 13824;
        // These defaults equal setTuning(180, 15): friction = 15 * 13824 / 180 / 10 = 115 and
        // inertia = 13824² / 115 >> 10 = 1622. Drag speed² / 1622 >> 10 then reaches 115 near
        // speed 13820, which is about power.
        friction = 15 * power / 180 / 10;
        inertia = power * power / friction >> 10;
        brakeForce = 358;
        baseSteerRate = 13;
        maxSteerAccel = 5;
        maxSteerValue = 23;
        // Frame width w becomes (w << 15) / 256 = w * 128, so a 40-pixel frame gives 5120, or 5
        // units in the x1024 scale.
        if (animation != null)
            carWidth = (animation.getFrameWidth() << 5 << 10) / 128 / 2;
    }

    // -------------------------------------------------------------------------
    // Tuning
    // -------------------------------------------------------------------------

    /**
     * Sets top speed and acceleration for an AI racer based on its type and the
     * global difficulty.
     */
    public final void setType(int type)
    {
        this.aiType = type;
        // Any type other than 0, 1 and 2 keeps 180/15. Type 1 keeps it on menuChoice 4, gets both
        // values randomised on 3, and gets a fast random top speed with acceleration 50 otherwise.
        // Random offsets come from FixedMath.randomNonNegative.
        int topSpeed = 180;
        int acceleration = 15;
        if(type == 0)
        {
            topSpeed = 230 + FixedMath.randomNonNegative(20);
            acceleration = 50;
        }
        else if(type == 1)
        {
            if(Sprite.menuChoice == 4)
            {
                topSpeed = 180;
                acceleration = 15;
            }
            else if(Sprite.menuChoice == 3)
            {
                topSpeed = 180 + FixedMath.randomNonNegative(60);
                acceleration = 15 + FixedMath.randomNonNegative(15);
            }
            else
            {
                topSpeed = 200 + FixedMath.randomNonNegative(60);
                acceleration = 50;
            }
        }
        else if(type == 2)
        {
            topSpeed = 160 + FixedMath.randomNonNegative(60);
            acceleration = 15 + FixedMath.randomNonNegative(15);
        }
        setTuning(topSpeed, acceleration);
    }

    /**
     * Applies top speed and acceleration directly, recalculating power, friction, and inertia.
     */
    public final void setTuning(int topSpeed, int acceleration)
    {
        // power = topSpeed * 76.8, so 200 gives 15360. Friction and inertia are derived so drag
        // equals acceleration near speed = power. For (200, 15): friction = 15 * 15360 / 200 / 10
        // = 115 and inertia = 15360² / 115 >> 10 = 2003.
        power    = topSpeed * 15360 / 200;
        friction = acceleration * power / topSpeed / 10;
        inertia  = power * power / friction >> 10;
    }

    // -------------------------------------------------------------------------
    // Core gameplay
    // -------------------------------------------------------------------------

    public final void reset()
    {
        super.reset();
        // lapTimes is reallocated only when lapTotal > 0. The lap-time write in updateState is
        // guarded by lap <= lapTotal.
        if(view.lapTotal > 0)
            lapTimes = new int[view.lapTotal];

        collisionFlags = 0;
        lapTime  = 0;
        lap      = 0;
        rank     = 1;
        speed    = 0;
        verticalSpeed = 0;
        prevVerticalSpeed = verticalSpeed;
        steerRate = 0;
        targetSteerAngle = 0;
        steerInput = 0;
        brakeLoss = 0;
        hitSides = 0;
        airborne      = false;
        skidding    = false;
        steerAccel  = 0;
        // With Long.MAX_VALUE, currentTimeMillis() - holdStartTime is negative, so the 500 ms
        // drift test cannot pass until a real hold begins.
        holdStartTime       = Long.MAX_VALUE;
        holdState       = 0;
        skidPointCount      = 0;

        skidPoints  = new int[2][3];

        boosting     = false;
        highSpeedSince = 0L;
    }

    /** Positive when the player is ahead of the other car, in segments. */
    private static int compareProgress(Racer player, Racer ai)
    {
        if (player.lap == ai.lap)
            return player.segment - ai.segment;
        // Each lap of difference counts as segmentTotal - 1 segments. With segmentTotal 100, a
        // player on lap 2 segment 10 and an AI on lap 1 segment 90 give 10 + 99 - 90 = 19.
        int playerPos;
        int aiPos;
        if (ai.lap > player.lap) {
            playerPos = player.segment;
            aiPos     = ai.segment + (ai.lap - player.lap) * (view.segmentTotal - 1);
        } else {
            playerPos = player.segment + (player.lap - ai.lap) * (view.segmentTotal - 1);
            aiPos     = ai.segment;
        }
        return playerPos - aiPos;
    }

    public void updateControl()
    {
        // keys is a bit set: 0x40 left, 0x20 right, 0x80 brake, 0x100 boost, 0x1000010 fire. The
        // AI branch builds the same bits, so everything after it handles both kinds of car alike.
        int keys;
        if(this == view.player && !view.raceOver)
        {
            keys = Sprite.heldInput;
        }
        else
        {
            Racer ai = this;
            int aiKeys = 0;
            int playerAhead;

            // Player closing in from just behind with an attack: swerve, and brake every third frame.
            if (view.player.powerUpTimer > 0
                    && view.player.mode == 1
                    && (playerAhead = compareProgress(view.player, ai)) > -10
                    && playerAhead < 0)
            {
                // A playerAhead value between -9 and -1 means the player is one to nine segments
                // behind this car. The 0x80 bit makes the acceleration step brake instead.
                int dodgeKeys = ai.aiType % 2 == 0 ? 0x40 : 0x20;
                if (view.frameCounter % 3 == 0) dodgeKeys |= 0x80;
                keys = dodgeKeys;
            }
            else
            {
                // Lane centering: nudge toward center if leaning too far to one side.
                int roadWidth = view.segmentWidths[ai.segment] << 10;
                // The thresholds lie a quarter of the road width out, less two thirds of the car
                // width. Past the right one the AI gets the left bit 64; past the left one it gets
                // the right bit 32.
                if (ai.lateral > (roadWidth >> 2) - (ai.carWidth << 1) / 3) aiKeys = 64;
                else if (ai.lateral < (-roadWidth >> 2) + (ai.carWidth << 1) / 3) aiKeys = 32;

                int s1;
                // s1 and s2 are the next two segments. h0 and h1 are the headings of the two legs
                // that start at the current segment.
                int s2       = nextSegment(s1 = nextSegment(ai.segment));
                int curvAccum = 0;
                int h0 = FixedMath.angleBetween(
                        view.segmentPoints[ai.segment][0],
                        view.segmentPoints[ai.segment][1],
                        view.segmentPoints[s1][0],
                        view.segmentPoints[s1][1]);
                int h1 = FixedMath.angleBetween(
                        view.segmentPoints[s1][0],
                        view.segmentPoints[s1][1],
                        view.segmentPoints[s2][0],
                        view.segmentPoints[s2][1]);
                // Sum the heading changes of the next segments to detect upcoming turns.
                for (int ri = 0; ri < 10; ri++)
                {
                    int delta;
                    // Each delta is wrapped into (-180, 180), so a leg turning from 350 to 10 adds
                    // +20, not -340.
                    if      ((delta = h1 - h0) >= 180) delta -= 360;
                    else if (delta <= -180) delta = 360 + delta;
                    h0 = h1;
                    s1 = s2;
                    s2 = nextSegment(s2);
                    h1 = FixedMath.angleBetween(
                            view.segmentPoints[s1][0],
                            view.segmentPoints[s1][1],
                            view.segmentPoints[s2][0],
                            view.segmentPoints[s2][1]);

                    curvAccum += delta;
                }

                // A sum over 25 adds the right bit, and over 50 with room on the right it drops
                // the centering left bit; the negative side mirrors this. If centering and curve
                // bits still conflict, the next check clears both so the AI neither steers nor
                // brakes.
                if (curvAccum > 25)
                {
                    aiKeys |= 0x20;
                    if (curvAccum > 50 && ai.lateral < (roadWidth >> 1) - ai.carWidth) aiKeys &= ~0x40;
                }
                else if (curvAccum < -25)
                {
                    aiKeys |= 0x40;
                    if (curvAccum < -50 && ai.lateral > (-roadWidth >> 1) + ai.carWidth) aiKeys &= ~0x20;
                }

                if ((aiKeys & 0x40) != 0 && (aiKeys & 0x20) != 0) aiKeys = 0;

                // Positive while the player is ahead of this car.
                int playerDiff = compareProgress(view.player, ai);
                // Rubber banding on the highest difficulty
                if (ai.aiType == 1 && Sprite.menuChoice == 4)
                {
                    // On this difficulty tuning is reapplied every frame. An AI that is ahead is
                    // slowed to 170/9 on lap 1 and set to 240/15 on later laps. An AI trailing by
                    // more than 10 segments draws a new random top speed each frame.
                    if (playerDiff < 0) {
                        if (ai.lap == 1) {
                            ai.setTuning(170, 9);
                        } else {
                            ai.setTuning(240, 15);
                        }
                    }
                    else if (playerDiff > 10) ai.setTuning(220 + FixedMath.randomNonNegative(80), 20);
                }

                // After 1000 frames the lower difficulties retune type 1 by the gap. A player more
                // than 10 segments ahead speeds the AI up, an AI 6 to 20 segments ahead is set
                // mid-range, and one more than 20 ahead is slowed most. tierChoice 0 uses the
                // lower bases. A type 0 more than 40 ahead is stopped and set to 200/15.
                if(Sprite.raceView.frameCounter > 1000)
                {
                    if (ai.aiType == 1)
                    {
                        if(Sprite.menuChoice != 4)
                        {
                            if (playerDiff > 10) // player winning
                            {
                                ai.setTuning((Sprite.tierChoice == 0 ? 220 : 260)
                                                + FixedMath.randomNonNegative(80), 20);
                            }
                            else if (playerDiff < -5 && playerDiff >= -20)
                            {
                                ai.setTuning((Sprite.tierChoice == 0 ? 160 : 180)
                                                + FixedMath.randomNonNegative(40), 18);
                            }
                            else if (playerDiff < -20)
                            {
                                ai.setTuning((Sprite.tierChoice == 0 ? 120 : 140)
                                                + FixedMath.randomNonNegative(20), 15);
                            }
                        }
                    }
                    else if (ai.aiType == 0 && playerDiff < -40)
                    {
                        ai.speed = 0;
                        ai.setTuning(200, 15);
                    }
                }
                keys = aiKeys;
            }
        }

        // Counted once per call, so adjustSteer allows one steerInput step every third frame.
        framesSinceSteer++;

        if (this == view.player)
        {
            // Firing needs no drift, a raceState other than 1, a segment outside
            // checkStart..checkEnd, and the ground unless mode is 4. Modes 1 and 3 start
            // powerUpTimer at 15 and 9, mode 2 sets an upward verticalSpeed, and mode 4 starts
            // only in the air with an empty timer.
            if ((keys & 0x1000010) != 0 && !skidding) // fire power-up
            {
                if(view.raceState != 1
                        && (segment <= view.checkStart || segment >= view.checkEnd)
                        && (mode == 4 || !airborne))
                {
                    switch(mode)
                    {
                        case 1:
                            powerUpTimer = 15;
                            break;
                        case 2: // jump
                            verticalSpeed = (view.driverIndex == 0 ? 4 : 3) * FixedMath.cos(30);
                            warpPlaneTriggered = true;
                            break;
                        case 3:
                            powerUpTimer = 9;
                            break;
                        case 4:
                            if(airborne && powerUpTimer <= 0) powerUpTimer = 50;
                            break;
                        default:
                            break;
                    }
                }
            }
            else if(Sprite.isKeyPressed(1024))
            {
                // Key 1024 cycles 1→2→3→1 and key 512 cycles 3→2→1→3, so cycling never selects 4;
                // from mode 4 it moves to 1 or 3.
                view.player.mode = (byte) ((view.player.mode + 1) % 4);
                if(view.player.mode == 0)
                    view.player.mode = 1;
            }
            else if(Sprite.isKeyPressed(512))
            {
                view.player.mode = (byte) ((view.player.mode - 1) % 4);
                if(view.player.mode == 0)
                    view.player.mode = 3;
            }
        }

        if (!view.startPending && !airborne)
        {
            // Boost and steering need a started race and a grounded car, so in the air steerInput,
            // steerAccel and steerRate keep their last values. A boost spends one boostLevel. It
            // doubles power and friction and quadruples inertia only while power is below 27648,
            // and the flame plays unless drifting.
            if ((keys & 0x100) != 0 && !boosting)
            {
                if(view.boostLevel > 0)
                {
                    view.boostLevel--;
                    boosting = true;
                    boostFrames      = 0;
                    if(power < 27648)
                    {
                        power    <<= 1;
                        friction <<= 1;
                        inertia  <<= 2;
                    }
                    if(!skidding)
                        view.boostFlame.playSequence(0, 1);
                    else
                        view.boostFlame.finished = true;
                }
            }
            else if ((keys & 0x40) != 0) // key left
            {
                // Below speed 12288, left steps steerInput down without drifting. Faster than
                // that, the player starts a drift after holding left for over 500 ms. Computer
                // cars fail the player check and keep stepping steerInput. During a drift, left
                // only forces steerAccel to -maxSteerAccel or lower.
                if(skidding)
                {
                    if(steerAccel > -maxSteerAccel) steerAccel = -maxSteerAccel;
                }
                else if(speed < 12288)
                {
                    if(holdState != 0) { holdState = 0; holdStartTime = Long.MAX_VALUE; }
                    if(steerInput > -2) adjustSteer(-1);
                }
                else if (this == view.player
                        && System.currentTimeMillis() - holdStartTime > 500L)
                {
                    // Key held long enough at speed: start a drift
                    steerAccel = -maxSteerAccel;
                    if(!skidding)
                    {
                        skidding = true;
                        skidCounter = 0;
                        if(this == view.player) view.startTimer();
                    }
                    holdState  = 0;
                    holdStartTime = Long.MAX_VALUE;
                }
                else {
                    if(holdState != 64) { holdState = 64; holdStartTime = System.currentTimeMillis(); }
                    if(steerInput > -2) adjustSteer(-1);
                }
            }
            else if ((keys & 0x20) != 0) // key right
            {
                // Mirrors the left branch, with positive steps and holdState 32.
                if(skidding)
                {
                    if(steerAccel < maxSteerAccel) steerAccel = maxSteerAccel;
                }
                else if(speed < 12288)
                {
                    if(holdState != 0) { holdState = 0; holdStartTime = Long.MAX_VALUE; }
                    if(steerInput < 2) adjustSteer(1);
                }
                else if (this == view.player
                        && System.currentTimeMillis() - holdStartTime > 500L)
                {
                    steerAccel = maxSteerAccel;
                    if(!skidding)
                    {
                        skidding = true;
                        skidCounter = 0;
                        if(this == view.player) view.startTimer();
                    }
                    holdState  = 0;
                    holdStartTime = Long.MAX_VALUE;
                }
                else {
                    if(holdState != 32) { holdState = 32; holdStartTime = System.currentTimeMillis(); }
                    if(steerInput < 2) adjustSteer(1);
                }
            }
            else if(skidding) // no direction key
            {
                // With no direction key during a drift, steerAccel eases toward ±2 by 2 per frame
                // (5, 3, 2), so the drift angle keeps creeping until the clamp.
                if     (steerAccel >  2) { steerAccel -= 2; if(steerAccel < 2)  steerAccel =  2; }
                else if(steerAccel < -2) { steerAccel += 2; if(steerAccel > -2) steerAccel = -2; }
            }
            else // spring steerInput back to center
            {
                // Cancels any pending hold and springs steerInput back toward 0, one step per
                // three frames through adjustSteer.
                if (holdState != 0) { holdState = 0; holdStartTime = Long.MAX_VALUE; }
                if     (steerInput > 0) adjustSteer(-1);
                else if(steerInput < 0) adjustSteer( 1);
            }

            if(!skidding)
            {
                // Outside a drift steerRate shrinks as speed nears power. With power 15360 and
                // steerInput 2 it is (10 + 13) * 2 / 2 = 23 at rest and 13 at top speed.
                // steerInput 1 gives 11 at rest, since integer division truncates. steerTable is
                // indexed by steerInput + 2, giving 0..4.
                steerRate   = ((power - speed) * 10 / power + baseSteerRate)
                        * steerInput / 2;
                targetSteerAngle = steerTable[(steerTable.length >> 1) + steerInput];
            }
            else if(skidding && !airborne)
            {
                // A drift ends when both angles are within 15 degrees and steerAccel has eased
                // below maxSteerAccel, which needs the direction keys released, or when speed
                // drops under 12288. steerRate then snaps to targetSteerAngle.
                if ((Math.abs(targetSteerAngle) <= 15 && Math.abs(steerRate) <= 15
                        && Math.abs(steerAccel) < maxSteerAccel) || speed < 12288)
                {
                    // Drift ends; the player scores by drift duration
                    skidding = false;
                    skidPointCount      = 0;

                    if(this == view.player && view.driftStartTime != 0L)
                    {
                        long now  = System.currentTimeMillis();
                        view.driftTime = now - view.driftStartTime;
                        // driftTime is in milliseconds, so secs counts 100 ms units. 10..29 (1 s
                        // up to 3 s) scores 100, 30..49 scores 300, and 50 or more scores 800,
                        // each also adding boost. Shorter drifts score nothing but still clear the
                        // timer.
                        long secs = view.driftTime / 100L;
                        view.driftStartTime = 0L;
                        view.driftTime = 0L;
                        view.driftBonusTime = now;

                        if(secs >= 10L && secs < 30L)
                        {
                            view.bonusIndex = 0;
                            view.score += 100;
                            view.addBoost();
                        }
                        else if(secs >= 30L && secs < 50L)
                        {
                            view.bonusIndex = 1;
                            view.score += 300;
                            view.addBoost();
                        }
                        else if(secs >= 50L)
                        {
                            view.bonusIndex = 2;
                            view.score += 800;
                            view.addBoost();
                        }
                    }
                    steerRate = targetSteerAngle;
                }
                else
                {
                    targetSteerAngle += steerAccel;

                    if(targetSteerAngle > maxSteerValue)       targetSteerAngle = maxSteerValue;
                    else if(targetSteerAngle < -maxSteerValue) targetSteerAngle = -maxSteerValue;

                    // Base turn rate grows as the speed drops towards the drift threshold
                    int baseStep;
                    // baseStep falls linearly from 4 at speed 12288 to 0 at power and is raised to
                    // 1 at zero. With power 15360 and speed 13824 it is 4 - 4 * 1536 / 3072 = 2.
                    // The gap term adds 1 per 30 degrees, so a 30-degree gap makes the step 3.
                    if (speed > power) baseStep = 0;
                    else baseStep = 4 - 4 * (speed - 12288) / (power - 12288);
                    if (baseStep == 0) baseStep = 1;

                    int step = baseStep + 4 * Math.abs(targetSteerAngle - steerRate) / 120;

                    if (targetSteerAngle > steerRate) steerRate += step;
                    else if (targetSteerAngle < steerRate) steerRate -= step;
                }
            }
        }

        // Drag uses the speed before this frame's acceleration. At speed 13824 with inertia 1622
        // it is 191102976 / 1622 >> 10 = 115, equal to the default friction, so speed holds steady
        // there.
        int decel = speed * speed / inertia >> 10;

        // The car accelerates unless the race is pending, the brake bit is set, or the player is
        // in raceState 2. Acceleration is friction scaled by the cosine of the target steer angle.
        // brakeLoss is reset to 0 in updateState after this method, so it never builds up across
        // frames.
        if(!view.startPending && (keys & 0x80) == 0 && (this != view.player
                || view.raceState != 2))
        {
            speed += friction * FixedMath.cos(Math.abs(targetSteerAngle)) >> 10;
        }
        else
        {
            brakeLoss += brakeForce;
        }

        // Zone effect: pull or push depending on which steps are active
        if ((view.renderState & 1) == 1) {
            if ((view.stepActive[0] || view.stepActive[1]
                    || view.stepActive[2])) {
                // This term scales with progress from checkStart to checkMid. With checkStart 100,
                // checkMid 120 and segment 110 it is 64 * 10 / 20 = 32, added as slowdown for
                // steps 0-2 and subtracted for steps 3-5.
                brakeLoss += 64 * (segment - view.checkStart)
                        / (view.checkMid - view.checkStart);
            } else if ((view.stepActive[3] || view.stepActive[4]
                    || view.stepActive[5])) {
                brakeLoss -= 64 * (segment - view.checkStart)
                        / (view.checkMid - view.checkStart);
            }
        }

        speed += -decel - brakeLoss;
        if(speed < 0) speed = 0;

        if(speed > 0)
        {
            // The part of the turn not yet blended into heading is subtracted, and steerRate is
            // added as the offset from heading.
            int headingPlusDesiredSteer = heading - (trackHeading - prevTrackHeading) + steerRate;
            // During a drift the direction is wrapped to 0..359. When steerRate is beyond ±30 it
            // shifts by a further 25 degrees: -25 for steerRate > 30 in the 270..89 half and +25
            // in the 90..269 half, with the signs swapped when steerRate < -30.
            if (skidding) {
                if (headingPlusDesiredSteer < 0) {
                    headingPlusDesiredSteer += 360;
                } else if (headingPlusDesiredSteer >= 360) {
                    headingPlusDesiredSteer -= 360;
                }

                if(headingPlusDesiredSteer >= 0 && headingPlusDesiredSteer < 90
                        || headingPlusDesiredSteer >= 270 && headingPlusDesiredSteer < 360)
                {
                    if(steerRate > 30) headingPlusDesiredSteer -= 25;
                    else if(steerRate < -30) headingPlusDesiredSteer += 25;
                }
                else if(headingPlusDesiredSteer >= 90 && headingPlusDesiredSteer < 180
                        || headingPlusDesiredSteer >= 180 && headingPlusDesiredSteer < 270)
                {
                    if(steerRate > 30) headingPlusDesiredSteer += 25;
                    else if(steerRate < -30) headingPlusDesiredSteer -= 25;
                }
            }
            headingPlusDesiredSteer %= 360;
            posX += speed * FixedMath.sin(headingPlusDesiredSteer) >> 10;
            posY += -speed * FixedMath.cos(headingPlusDesiredSteer) >> 10;
        }

        // Boost expiry after 100 frames
        if(boosting && boostFrames++ > 100)
        {
            boosting      = false;
            boostFrames          = 0;
            power  >>= 1;
            friction  >>= 1;
            inertia  >>= 2;
        }

        // Warp power-up moves the player 20 segments ahead
        if (this == view.player && mode == 3 && powerUpTimer == 5)
        {
            // Fires on the frame powerUpTimer equals 5 and puts the car on the point 20 segments
            // past nextIndex, wrapped by segmentTotal. segment is not changed here; updateState's
            // loop advances it while trackDist is at most 0.
            int target = (nextIndex + 20) % view.segmentTotal;

            posX = view.segmentPoints[target][0];
            posY = view.segmentPoints[target][1];
        }
    }

    private void adjustSteer(int step)
    {
        // steerInput moves only when more than two frames have passed since its last step. Callers
        // check the -2..2 range before calling.
        if(framesSinceSteer > 2)
        {
            steerInput += step;
            framesSinceSteer = 0;
        }
    }

    public void updateState()
    {
        // Cleared first, so the edge checks later in this frame OR their hit levels into a fresh
        // value.
        collisionFlags = 0;
        prevVerticalSpeed = verticalSpeed;

        lapTime++;

        updateControl();
        nextIndex = nextSegment(segment);
        // Signed distance from the car to the next segment point along trackHeading. It drops to 0
        // or below once the car passes that point.
        trackDist = projectAlong(view.segmentPoints[nextIndex][0],
                view.segmentPoints[nextIndex][1], trackHeading);

        // Hit test against the track object at the next segment
        if((trackDist >> 10) < 15 && !hitHazard)
        {
            // Checked within 15 units of the next point, and only once until hitHazard is cleared.
            // trackLane is measured in whole units from the left edge. The object's lane lies
            // args[0] + radius beyond the left edge for side 0, or beyond the right edge
            // otherwise. A hit needs the lanes closer than half the car width plus radius.
            TrackObject hazard = view.crossings[nextIndex];
            int trackLane = (view.segmentWidths[nextIndex] >> 1) + (lateral >> 10);
            if(hazard != null)
            {
                int radius = hazard.sprite.getFrameWidth();
                int hazardLane;
                if(hazard.side == 0)
                    hazardLane = -hazard.args[0] - radius;
                else
                    hazardLane = view.segmentWidths[nextIndex] + hazard.args[0] + radius;

                if(Math.abs(trackLane - hazardLane) < (carWidth >> 10 >> 1) + radius)
                {
                    hitHazard  = true;
                    stunTimer = 20;
                    speed = 0;
                    hazard.state = 1;
                    view.crashCount++;
                    // time loses 50, floored at 0.
                    if(view.time - 50 >= 0) view.time -= 50;
                    else view.time = 0;
                }
            }
        }

        // A loop, so passing several points in one frame is handled; each pass projects onto the
        // new segment's heading.
        while(trackDist <= 0)
        {
            segment = nextIndex;
            if(segment == 0)
            {
                // Reaching segment 0 ends a lap. The first crossing from lap 0 records nothing,
                // and lap <= lapTotal keeps the write inside lapTimes.
                if(lap >= 1 && lap <= view.lapTotal) lapTimes[lap - 1] = lapTime;
                lapTime  = 0;
                lap++;

                // Elimination: on each new lap the last-placed racer drops out
                if(Sprite.menuChoice == 3 && this == view.player && lap != 1)
                {
                    // If the player isn't last, the racer whose rank equals racers.length is cut
                    // out of racers with two arraycopy calls. It is then removed from cars by
                    // shifting later entries left and decrementing carCount. A last-placed player
                    // ends the race instead.
                    if(rank != view.racers.length)
                    {
                        CarSprite worst = null;
                        int i = view.racers.length - 1;
                        while(i >= 0)
                        {
                            if(view.racers[i].rank != view.racers.length)
                            {
                                i--;
                                continue;
                            }

                            worst = view.racers[i];
                            CarSprite[] amend = new CarSprite[view.racers.length - 1];
                            System.arraycopy(view.racers, 0, amend, 0, i);
                            System.arraycopy(view.racers, i + 1,
                                    amend, i,
                                    view.racers.length - i - 1);
                            view.racers = amend;
                            break;
                        }
                        if(worst != null)
                        {
                            for(int k = 0; k < view.carCount; k++)
                            {
                                if(view.cars[k] == worst)
                                {
                                    for(int j = k; j < view.carCount - 1; j++)
                                        view.cars[j] = view.cars[j + 1];

                                    view.carCount--;
                                    break;
                                }
                            }
                        }
                    }
                    else
                        view.finishRace(true);
                }
            }

            nextIndex = nextSegment(segment);
            prevTrackHeading = trackHeading;
            trackHeading = FixedMath.angleBetween(view.segmentPoints[segment][0],
                    view.segmentPoints[segment][1],
                    view.segmentPoints[nextIndex][0],
                    view.segmentPoints[nextIndex][1]);
            // prevTrackHeading is shifted by ±360 so the turn lies within (-180, 180): previous
            // 350 and new 10 become -10 and 10, a 20-degree turn. heading restarts at the old
            // direction and is blended below.
            if (trackHeading - prevTrackHeading >= 180)
                prevTrackHeading += 360;
            else if (trackHeading - prevTrackHeading <= -180)
                prevTrackHeading -= 360;
            heading = prevTrackHeading;

            prevSlopeAngle = slopeAngle;
            short thisHeight = view.segmentHeights[segment];
            short nextHeight = view.segmentHeights[nextIndex];

            slopeAngle = thisHeight == nextHeight ? 90
                    : FixedMath.angleBetween(0, nextHeight, 64, thisHeight);

            // Launch off the crest when the slope gets steeper while on the ground
            if (height <= groundHeight && slopeAngle > prevSlopeAngle) {
                // Takes one eighth of speed scaled by the cosine of the previous slope angle.
                verticalSpeed = speed * FixedMath.cos(prevSlopeAngle) >> 10 >> 3;
            }
            trackDist = projectAlong(view.segmentPoints[nextIndex][0],
                    view.segmentPoints[nextIndex][1], trackHeading);
        }

        // Blend heading from the previous segment's direction into the current one
        int dx = view.segmentPoints[nextIndex][0] - posX;
        // dist is the car's offset from the next point measured across trackHeading, used to
        // lengthen or shorten the blend span for the turn.
        int dy = posY - view.segmentPoints[nextIndex][1];
        int dist = dx * FixedMath.cos(trackHeading) - dy * FixedMath.sin(trackHeading) >> 10;

        int turn = trackHeading - prevTrackHeading;
        int turnCos;
        if ((turnCos = FixedMath.cos(turn)) == 0) turnCos = 1;
        // Blend length of 65536 (64 units), corrected by dist * sin(turn) / cos(turn). A zero
        // cosine is replaced by 1 so the division never fails.
        int span = 65536 + dist * FixedMath.sin(turn) / turnCos;

        if(trackDist > span) trackDist = span;

        // heading moves linearly from prevTrackHeading when trackDist equals span to trackHeading
        // at the point. Farther away it is clamped to the old direction. A 20-degree turn at half
        // the span gives prevTrackHeading + 10.
        heading = prevTrackHeading + turn * (span - trackDist) / span;

        prevGroundHeight = groundHeight;
        int fromHeight = view.segmentHeights[segment] << 10;
        int toHeight = view.segmentHeights[nextIndex] << 10;
        // Ground height uses the same weight, reaching the next segment's height at the point.
        if (fromHeight != toHeight)
            groundHeight = (toHeight - fromHeight) * (span - trackDist) / span + fromHeight;
        else
            groundHeight = fromHeight;

        // Lateral position and track edges
        brakeLoss = 0;

        // segLength is the difference between the two points' projections onto heading. projDist
        // is the car's projected distance to the next point.
        int segLength = view.segmentPoints[nextIndex][0] * FixedMath.sin(heading)
                - view.segmentPoints[nextIndex][1] * FixedMath.cos(heading)
                - (view.segmentPoints[segment][0] * FixedMath.sin(heading)
                - view.segmentPoints[segment][1] * FixedMath.cos(heading));
        int projDist = projectAlong(view.segmentPoints[nextIndex][0],
                view.segmentPoints[nextIndex][1], heading);

        int nx = view.segmentPoints[nextIndex][0] - posX;
        int ny = posY - view.segmentPoints[nextIndex][1];
        int nextOffset = -(nx * FixedMath.cos(heading) - ny * FixedMath.sin(heading)) >> 10;

        int sx = view.segmentPoints[segment][0] - posX;
        int sy = posY - view.segmentPoints[segment][1];
        int startOffset = -(sx * FixedMath.cos(heading) - sy * FixedMath.sin(heading)) >> 10;

        // lateral blends the car's sideways offset from the segment start and from the next point,
        // weighted by (segLength - projDist) / segLength.
        lateral = startOffset + (nextOffset - startOffset) * (segLength - projDist) / segLength;

        trackWidth = view.segmentWidths[segment] << 10;
        int nextWidth = view.segmentWidths[nextIndex] << 10;
        int halfWidth;
        if (trackWidth == nextWidth) {
            halfWidth = trackWidth >> 1;
        } else {
            // The width blends toward nextWidth, equalling it when projDist is 0 at the next
            // point.
            trackWidth = (trackWidth - nextWidth) * projDist / segLength + nextWidth;
            halfWidth = trackWidth >> 1;
        }

        int leftEdge = -halfWidth;
        int carLeft = lateral - (carWidth >> 1);
        int carRight = lateral + (carWidth >> 1);

        // The push moves the car across its heading until its left side lies on the edge.
        // Penetration times speed / power of 1024 or more is a hard hit (2), e.g. 2048 at half
        // power; less is light (1). Side flags, wall timer and damage need a moving, grounded car.
        if (carLeft < leftEdge) {
            int push = -(lateral + (-leftEdge - (carWidth >> 1)));
            posX += push * FixedMath.cos(heading) >> 10;
            posY += push * FixedMath.sin(heading) >> 10;
            if ((leftEdge - carLeft) * speed / power >= 1024) {
                collisionFlags |= 2;
            } else {
                collisionFlags |= 1;
            }
            if (speed != 0 && !airborne) {
                hitSides |= 1;
                wallHitTimer = 10;
                view.applyDamage();
            }
        }

        // Mirror of the left-edge case, with hitSides 2.
        if (carRight > halfWidth) {
            int push = -(lateral - (halfWidth - (carWidth >> 1)));
            posX += push * FixedMath.cos(heading) >> 10;
            posY += push * FixedMath.sin(heading) >> 10;
            if ((carRight - halfWidth) * speed / power >= 1024) {
                collisionFlags |= 2;
            } else {
                collisionFlags |= 1;
            }
            if (speed != 0 && !airborne) {
                hitSides |= 2;
                wallHitTimer = 10;
                view.applyDamage();
            }
        }

        // Vertical movement
        prevHeight = height;
        // A grounded car with no vertical speed is pulled down by 8192 so it drops onto lower
        // ground; on level ground the clamp below restores it. Mode 4 glides with only 64 downward
        // per frame and counts its timer down here. Otherwise gravity -1024 * ((height >> 10) -
        // 10) / 90 gives -1024 at 100 units, zero at 10, and an upward push below 10.
        if (verticalSpeed == 0 && prevHeight == prevGroundHeight) {
            verticalSpeed -= 8192;
        } else if (this == view.player && mode == 4 && powerUpTimer > 0 && view.player.airborne) {
            view.player.powerUpTimer--;
            verticalSpeed -= 64;
        } else if (this == view.player && mode == 3 && powerUpTimer > 0) {
            verticalSpeed -= 16384;
        } else {
            verticalSpeed += -1024 * ((height >> 10) - 10) / 90;
        }
        height += verticalSpeed;

        // Landing clamps height but keeps an upward verticalSpeed, so a launch set this frame is
        // not cancelled.
        if (height <= groundHeight) {
            height = groundHeight;
            if (verticalSpeed <= 0) {
                verticalSpeed = 0;
            }
            if (this == view.player && airborne) {
                // Landing: the player scores by airtime
                if (view.player.mode == 4) {
                    view.player.powerUpTimer = 0;
                }
                view.resetTimer = 5;
                view.shakeY = 5;
                if (view.airStartTime != 0L) {
                    long now = System.currentTimeMillis();
                    view.airTime = now - view.airStartTime;
                    // Airtime scores in the same 100 ms bands as drifting, without setting
                    // bonusIndex.
                    long secs = view.airTime / 100L;
                    view.airStartTime = 0L;
                    view.airTime = 0L;
                    view.airBonusTime = now;
                    if (secs >= 10L && secs < 30L) {
                        view.score += 100;
                        view.addBoost();
                    } else if (secs >= 30L && secs < 50L) {
                        view.score += 300;
                        view.addBoost();
                    } else if (secs >= 50L) {
                        view.score += 800;
                        view.addBoost();
                    }
                }
                Sprite.vibrate(500);
            }
            airborne = false;
            warpPlaneTriggered = false;
        } else {
            airborne = true;
        }

        // Airtime starts at the apex, when verticalSpeed turns from zero or more to negative, not
        // at take-off. The zero check keeps a running timer.
        if (this == view.player && airborne && prevVerticalSpeed >= 0 && verticalSpeed < 0
                && view.airStartTime == 0L) {
            view.airStartTime = System.currentTimeMillis();
        }

        // Show the rising sequence while climbing fast
        if (this == view.player && sequenceHold-- <= 0) {
            int oldSequence = sprite.sequenceIndex;
            // Climbing more than 3072 (3 units) per frame selects sequence 1.
            if (height > prevHeight && height - prevHeight > 3072) {
                sprite.sequenceIndex = 1;
            } else {
                sprite.sequenceIndex = 0;
            }
            if (sprite.sequenceIndex != oldSequence) {
                // With the post-decrement test, a hold of 2 keeps the new sequence for at least
                // three frames.
                sequenceHold = 2;
            }
        }

        // Computer cars are kept on the ground when startSegment lies strictly between checkStart
        // and checkEnd.
        if (this != view.player && view.startSegment > view.checkStart && view.startSegment < view.checkEnd) {
            height = groundHeight;
        }
    }

    // Projects world position <px,py> onto the given heading; returns signed distance.
    private int projectAlong(int px, int py, int heading)
    {
        int dx = px - posX;
        int dy = posY - py;
        // Positive when the point lies ahead along heading, matching updateControl, where motion
        // adds sin to x and subtracts cos from y.
        return dx * FixedMath.sin(heading) + dy * FixedMath.cos(heading) >> 10;
    }

    public final void placeOnTrack(int startSegment, int lane)
    {
        super.placeOnTrack(startSegment, lane);
        // groundHeight starts at the placed height, so the car begins grounded.
        groundHeight = height;
        int prev = prevSegment(segment);
        int next = nextSegment(segment);
        this.trackHeading     = FixedMath.angleBetween(view.segmentPoints[segment][0], view.segmentPoints[segment][1],
                view.segmentPoints[next][0], view.segmentPoints[next][1]);
        // Takes the heading left by the base placement and wraps it within 180 of trackHeading, so
        // the first segment blends from it.
        this.prevTrackHeading = heading;
        if (this.trackHeading - this.prevTrackHeading >= 180)
            this.prevTrackHeading += 360;
        else if (this.trackHeading - this.prevTrackHeading <= -180)
            this.prevTrackHeading -= 360;
        heading = this.prevTrackHeading;
        short thisHeight = view.segmentHeights[startSegment];
        short nextHeight = view.segmentHeights[next];
        slopeAngle = (thisHeight == nextHeight) ? 90 : FixedMath.angleBetween(0, nextHeight, 64, thisHeight);
        short prevHeightValue = view.segmentHeights[prev];
        short startHeight = view.segmentHeights[startSegment];
        // prevSlopeAngle comes from the previous segment, giving the first crest test a reference.
        prevSlopeAngle = (prevHeightValue == startHeight) ? 90 : FixedMath.angleBetween(0, startHeight, 64, prevHeightValue);
    }

    public final void onBump(Engine other, int hitX, int hitY, int biasX, int biasY)
    {
        if(biasX == 0 && biasY == 0)
        {
            // A zero bias only marks a hard hit; the car is neither moved nor deflected.
            collisionFlags |= 2;
            return;
        }

        // Hard when |biasX| + |biasY| reaches 1024, one unit.
        if(Math.abs(biasX) + Math.abs(biasY) >= 1024)
        {
            collisionFlags |= 2;
        }
        else
        {
            collisionFlags |= 1;
        }

        this.posX += biasX;
        this.posY += biasY;
        // steerRate becomes the angle of velocity plus bias, minus heading, wrapped into (-180,
        // 180), so the car moves along the deflected direction.
        steerRate = FixedMath.angleBetween(0, 0,
                (speed * FixedMath.sin(heading + steerRate) >> 10) + biasX,
                (-speed * FixedMath.cos(heading + steerRate) >> 10) + biasY) - heading;

        if(steerRate >= 180) steerRate -= 360;
        else if(steerRate <= -180) steerRate += 360;

        if(this == view.player)
        {
            // For the player, hitSides gets 1 when its lateral exceeds the other car's, else 2.
            if(lateral > other.lateral)
            {
                hitSides |= 1;
                return;
            }
            hitSides |= 2;
        }
    }

    public final void draw(Graphics g, int offsetX, int offsetY, int zoom)
    {
        if(sprite == null)
            return;

        Sprite frame;
        // A nonzero transform marks a frame that must be drawn mirrored.
        boolean flipped = (frame = sprite.frames[sprite.getFrameIndex()]).transform != 0;

        int scaled = zoom;
        // Zoom is x1024, capped at 1536 (1.5x): a 40-pixel frame at zoom 2048 draws 60 pixels
        // wide.
        if(scaled > 1536)
            scaled = 1536;

        frame.image.getRGB(Sprite.sharedInts, 0, frame.width, frame.originX, frame.originY,
                frame.width, frame.height);

        // Mirror each row horizontally
        if(flipped)
        {
            // half + 1 swaps per row: width 5 swaps 0↔4 and 1↔3 and leaves the middle pixel; width
            // 4 swaps 0↔3 and 1↔2.
            int half = (frame.width >> 1) - 1;
            for(int row = 0; row < frame.height; row++)
            {
                int rowStart = row * frame.width;
                int j = rowStart + frame.width - 1;
                int end = rowStart + half;
                for(int i = rowStart; i <= end; i++, j--)
                {
                    int pixel = Sprite.sharedInts[i];
                    Sprite.sharedInts[i] = Sprite.sharedInts[j];
                    Sprite.sharedInts[j] = pixel;
                }
            }
        }

        // The scaled size is stored on the frame before scaling into Sprite.rgbBuffer, and
        // drawCentered then places it at the screen position plus offsets.
        frame.bufferWidth = frame.width * scaled >> 10;
        frame.drawHeight = frame.height * scaled >> 10;
        Sprite.scaleInto(Sprite.sharedInts, frame.width, frame.height, Sprite.rgbBuffer,
                frame.bufferWidth, frame.drawHeight, frame.bufferWidth, 0, 0);

        frame.drawCentered(g, screenX + offsetX, screenY + offsetY);
    }
}
