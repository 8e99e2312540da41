import javax.microedition.lcdui.Graphics;

/**
 * Racer subclass that adds steering frames, skid marks, a vertical flicker
 * offset, wheel sparks and boost particle effects on top of {@link Racer}.
 */
public final class CarSprite extends Racer {

	// Vertical offsets played once per tick while flickerIndex is set
	private static byte[] flickerPattern = {2, -1};
        /**
         * A value of -1 means no flicker is playing; setting it to 0 plays flickerPattern from its
         * first entry.
         */
        private byte flickerIndex=-1;
	private int flickerOffset;
	// Particle system: 20 boost particles
	int[][] particles=new int[20][6];

	// Per-frame offsets: [0]/[1] left/right wheel insets,
	// [2..7] x/y pairs of the three skid-mark anchors ([6] == -1: no third mark)
	public byte[] wheelOffsets = new byte[21];
	// Steer angle thresholds, one per steering frame; the middle entry is straight ahead
	private byte[] steerLevels = {
		-25, -22, -20, -17, -15, -5, 0, 5, 15, 17, 20, 22, 25
	};

	//-----------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------

	/**
	 * Creates a CarSprite and sets the initial frame to the center steer level
	 * (level {@code steerLevels.length >> 1} = neutral, straight-ahead).
	 *
	 * @param sprite    the loaded {@link AnimatedSprite} resource
	 * @param stepIndex passed on to {@link Racer}
	 */
	public CarSprite(AnimatedSprite sprite, int stepIndex) {
		super(sprite, stepIndex);

		// Default to the center (neutral) steer level
		this.sprite.setFrame(steerLevels.length >> 1);
	}

	//-----------------------------------------------------------------------
	// Steering
	//-----------------------------------------------------------------------

	/**
	 * Maps the current steer angle to one of the discrete visual steer frames
	 * and syncs the wheel pixel offset array.
	 *
	 * For the player car the same frame index is also applied to
	 * {@code playerShadow} and {@code boostFlameEnd}, and the wheel offsets
	 * are read from the frame of the current sequence.
	 *
	 * For other racers, the raw {@code sprite.getFrameMap(frame)} values
	 * are used directly for wheel offsets.
	 */
	public final void updateControl() {
		super.updateControl();

		// Going straight = center steer level
		int frame=steerLevels.length>>1;
		// Left turn: scan from the leftmost frame toward center for the first threshold crossed
		if (targetSteerAngle<0) {
			// Only frames 0 to 5 are checked (13 >> 1 = 6). An angle of -18 first passes -17,
			// giving frame 3. Angles from -4 to -1 match no level and stay on the center frame 6.
			for (int i=0; i<steerLevels.length>>1; i++) 
				if (targetSteerAngle<=steerLevels[i]) {
					frame=i;
					break;
				}
		}


		// Right turn: scan from far-right frame down to center
		else if (targetSteerAngle>0) 
			for (int i=steerLevels.length-1;i>steerLevels.length>>1;i--) {
				// This mirrors the left scan over frames 12 down to 7. An angle of 18 first passes
				// 17, giving frame 9. Angles from 1 to 4 stay on the center frame.
				if (targetSteerAngle>=steerLevels[i]) {
					frame=i;
					break;
				}
			}
		

		// Apply the selected frame to the visual sprite
		sprite.setFrame(frame);

		if (this == RaceView.instance.player) {
			// Sync the shadow and the boost flame to the same steer level
			RaceView.instance.playerShadow.setFrame(frame);
			RaceView.instance.boostFlameEnd.sequenceIndex=frame;
			
			// Read wheel offsets from the frame of the current sequence
			wheelOffsets = sprite.getFrameMap(frame + sprite.sequenceIndex * steerLevels.length);			
			
		} else {
			// Other racers: read wheel offsets directly from this sprite's own map
			wheelOffsets = sprite.getFrameMap(frame);
		}
	}

	//-----------------------------------------------------------------------
	// Per-tick visual effects
	//-----------------------------------------------------------------------

	/**
	 * Advances flicker, wheel sparks and boost particles, called once per game tick.
	 *
	 * <p>Flicker: plays one step of {@code flickerPattern} per tick when active;
	 * resets {@code flickerIndex} to -1 when the pattern is exhausted.</p>
	 *
	 * <p>Particles (boost only): up to 20 slots.  Each inactive slot has
	 * a random chance to spawn a new particle.
	 * New particles are placed on a circle of random radius around a fixed
	 * screen point; the inner and outer radius spread the emission ring.</p>
	 */
	public final void updateEffects() {
		// The offset is cleared every tick, so each pattern value is applied for one tick only.
		flickerOffset = 0;


		// Play one step of the flicker sequence per tick
		if (flickerIndex>= 0) {
			flickerOffset = flickerPattern[flickerIndex];
			// With the two-entry pattern the car is drawn 2 px low, then 1 px high, and then the
			// flicker stops.
			if (++flickerIndex >= flickerPattern.length) flickerIndex =-1;
		}

		// --- Wheel scrape sparks: player only ---
		int w = sprite.getFrameWidth();
		int h = sprite.getFrameHeight();
		
		// Left and right wheel positions from the frame offsets
		int leftX = screenX - (w >> 1) + wheelOffsets[0];
		int rightX = screenX + (w >> 1) - wheelOffsets[1];

		// Trigger emitter if left wheel scraping
		if (this == RaceView.instance.player && (hitSides&1)!=0 ){
			AnimatedSprite sparks;
			(sparks=new AnimatedSprite(leftX, screenY - (h >> 2),3,0, h>>1)).flipped=true;
			RaceView.instance.addSprite(sparks);
			hitSides &=~1;
		}
			
		// Trigger emitter if right wheel scraping
		if (this == RaceView.instance.player && (hitSides&2)!=0 ){
			AnimatedSprite sparks;
			(sparks=new AnimatedSprite(rightX, screenY - (h >> 2),3,1, h>>1)).flipped=true;
			RaceView.instance.addSprite(sparks);
			hitSides &=~2;
		}

		// --- Boost particles ---
		if (!boosting) 
			return;
		for (int i = 0; i < 20; i++) {
			// Only fill empty slots, and only on a random chance
			if (particles[i][0] != 0 || FixedMath.randomNonNegative(2) != 0) {
				continue;
			}
			particles[i][0] = 1;

			// generate and position to inner launch point on ring
			int angle = i * 18 + FixedMath.randomSigned(10);
			int innerRadius = Sprite.randomInt(50, 100);
			// The launch point lies on a ring around the fixed screen point (120, 224). The >> 10
			// drops the fixed-point scale of the sine product.
			particles[i][1] = 120 + (innerRadius * Sprite.sin(angle + 90) >> 10);
			particles[i][2] = 224 + (innerRadius * Sprite.sin(angle) >> 10);
			
			// Generate outer ring endpoint (travel direction)
			int outerRadius = Sprite.randomInt(100, 200);
			// The endpoint is measured from the launch point, so the particle travels a further
			// 100 to 200 units outward along the same angle.
			particles[i][3] = particles[i][1] + (outerRadius * Sprite.sin(angle + 90) >> 10);
			particles[i][4] = particles[i][2] + (outerRadius * Sprite.sin(angle) >> 10);
			particles[i][5] = 1;
		}
	}

	//-----------------------------------------------------------------------
	// Lap timeout
	//-----------------------------------------------------------------------

	/**
	 * Per-tick logic for the player car: lap timeout + skid mark recording.
	 *
	 * <p>Lap timeout: while the computed speed exceeds 150 and no boost is
	 * active, {@code highSpeedSince} keeps its start value.  After 10 seconds
	 * at that speed, {@code addBoost()} is called.  The timer resets
	 * whenever speed drops to the threshold or below, or boost is active.</p>
	 *
	 * <p>Skid recording: while the car is skidding (not airborne), two
	 * entries are kept in {@code skidPoints}.  When both are full, entry 1
	 * is moved into entry 0, then the newest entry is recorded.</p>
	 *
	 * <p>Collision timers: each set bit of {@code hitSides} decrements
	 * {@code wallHitTimer}; when it hits 0, the matching bit is cleared.</p>
	 */
	public final void updateState() {
		super.updateState();
		if (this == RaceView.instance.player) {
			// The fraction bits of speed are dropped before scaling. An integer speed of 12 gives
			// 12 * 200 / 15 = 160, which is above 150. A speed of 11 gives 146, which is not.
			int curSpeedKmh = ((this.speed >> 10) * 200) / 15;
			long curr=System.currentTimeMillis();
			// Reset the timer while boosting; start it if not running
			if (boosting==true) highSpeedSince=0; 
			// A value of 0 means not timing. While boosting, the timer is zeroed and restarted at
			// the current time on every tick, so the 10 seconds count only from the end of the
			// boost.
			if (highSpeedSince==0) highSpeedSince=curr;
			

			// Above 150: check the 10-second timeout
			if (curSpeedKmh > 150) {
				// Fire lap timeout after 10 consecutive seconds above 150
				if (curr-highSpeedSince >= 10000) {
					// Resetting highSpeedSince to 0 makes the next tick start a fresh 10-second
					// window.
					RaceView.instance.addBoost();
					RaceView.instance.speedBonusTime=curr;
					highSpeedSince = 0;
				} 
			} else {
				// Below threshold: reset timer immediately
				highSpeedSince=0;
			}

			// --- Skid mark tire recording ---
			if (skidding && !airborne) {
				// Evict oldest entry when both entries are occupied
				if (skidPointCount >= 2) {
					// This body runs once, for i = 1. It shifts entry 1 into entry 0, so the count
					// drops to 1 and the new point goes into entry 1.
					for (int i = 1; i < 2; i++) {
						skidPoints[0][0] = skidPoints[1][0];
						skidPoints[0][1] = skidPoints[1][1];
						skidPoints[0][2] = skidPoints[1][2];
					}
					skidPointCount--;
				}
				skidPoints[skidPointCount][0] = posX;
				skidPoints[skidPointCount][1] = posY;
				skidPoints[skidPointCount][2] = heading;
				skidPointCount++;
			}

			// --- Collision timers ---
			// Decrement the timer for each set bit; clear that bit at 0
			if ((hitSides&1)!=0 && --wallHitTimer==0) 
				hitSides&=~1;
			// Both bits share one wallHitTimer. When both sides are hit, the timer drops by 2 per
			// tick.
			if ((hitSides&2)!=0 && --wallHitTimer==0) 
				hitSides&=~2;
		}
	}

	//-----------------------------------------------------------------------
	// Rendering
	//-----------------------------------------------------------------------

	/**
	 * Renders the car including skid tire marks and the flicker offset.
	 *
	 * <p>Skid mark rendering fires only for the player car while
	 * {@link #skidding} is set and {@link #airborne} is false.</p>
	 *
	 * <p>Each mark's X and Y are computed from {@code screenX/screenY},
	 * the current sprite width/height, and the offsets in
	 * {@code wheelOffsets}.  Three slip marks are drawn in dark gray:
	 * indices 2-3, indices 4-5, and indices 6-7 (only if
	 * {@code wheelOffsets[6] != -1}).</p>
	 *
	 * <p>The slip direction ({@code skidCounter}) is determined by steer sign:
	 * {@code targetSteerAngle >= maxSteerValue} drifts marks left (negative
	 * {@code skidCounter}), {@code targetSteerAngle <= -maxSteerValue} drifts them right.
	 * {@code skidCounter} is clamped and then moved by 1 each tick.</p>
	 *
	 * <p>The base class paint is called at the end with {@code flickerOffset}
	 * added to the y coordinate.</p>
	 */
	public final void paint(Graphics g, int x, int y) {
		if (this == RaceView.instance.player) {

			// Only draw skid marks while mid-slide and not airborne
			if (skidding && !airborne) {
				// Skip if steer angle is too shallow for visible slip
				if (targetSteerAngle < 15 && targetSteerAngle > -15) {
					// skip slip line rendering
				} else  {
				
				
				// Marks are reached only when the steer angle's magnitude is at least 15.
				int w = sprite.getFrameWidth();
				int h = sprite.getFrameHeight();
				int baseX = screenX - (w >> 1);
				// The y value of baseY is the sprite's top edge, with screenY taken as its bottom
				// edge.
				int baseY = screenY - h;

				// First mark: pixel offset added to the anchor
				int fl = baseY + wheelOffsets[3];
				int flx = baseX + wheelOffsets[2];

				// Second mark
				int fr = baseY + wheelOffsets[5];
				int frx = baseX + wheelOffsets[4];

				// Third mark (optional; -1 offset means absent)
				int rear = baseY + wheelOffsets[7];
				int rearx = baseX + wheelOffsets[6];

				// Dark gray tire stroke color
				g.setColor(0x232323);

				// Right-lean: all three lines drift left (negative skew offset)
				if (targetSteerAngle >= maxSteerValue) {
					// A counter left positive by the other direction restarts at 0. After the
					// decrement it ranges from -1 to -21 and settles at -21.
					if (skidCounter> 0) skidCounter= 0;
					else if (skidCounter< -20) skidCounter= -20;
										
					skidCounter --;
					
					// Each mark runs from a 6 px span at the mark's y down to an 8 px span at the
					// screen bottom. The lower span is shifted sideways by skidCounter.
					FixedMath.fillQuad(g, flx-3, flx+3, fl, flx-4+skidCounter,flx+4+skidCounter, ScreenMetrics.screenHeight);
					FixedMath.fillQuad(g, frx-3, frx+3, fr, frx-4+skidCounter,frx+4+skidCounter, ScreenMetrics.screenHeight);
					if (wheelOffsets[6] != -1) FixedMath.fillQuad(g, rearx-3, rearx+3, rear, rearx-4+skidCounter,rearx+4+skidCounter, ScreenMetrics.screenHeight);
					
				} else if (targetSteerAngle <= -maxSteerValue) {
					if (skidCounter< 0) skidCounter= 0;
					else if (skidCounter> 20) skidCounter= 20;
					
					// This mirrors the left drift: the counter ranges from 1 to 21 and settles at
					// 21.
					skidCounter ++;
					
					FixedMath.fillQuad(g, flx-3, flx+3, fl, flx-4+skidCounter,flx+4+skidCounter, ScreenMetrics.screenHeight);
					FixedMath.fillQuad(g, frx-3, frx+3, fr, frx-4+skidCounter,frx+4+skidCounter, ScreenMetrics.screenHeight);
					if (wheelOffsets[6] != -1) FixedMath.fillQuad(g, rearx-3, rearx+3, rear, rearx-4+skidCounter,rearx+4+skidCounter, ScreenMetrics.screenHeight);
				}
				} 
			}
			
		}

		// Apply flicker vertical offset and delegate to the base renderer
		super.paint(g, x, y+flickerOffset);
	}
}
