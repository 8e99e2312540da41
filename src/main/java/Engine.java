import javax.microedition.lcdui.Graphics;

/**
 * Base of every car on the track: its place in the world (x1024 units, heading
 * in degrees with 0 pointing to -y), its segment, and the hooks that
 * {@link RaceView} calls each tick and each frame.
 */
public abstract class Engine
{
    /** The race being run; set by RaceView's constructor. */
    static RaceView view;

    /**
     * Takes its own copy of a non-null sprite; a null one stays null and paint then draws nothing.
     */
    public AnimatedSprite sprite;

    public int segment;
    public int posX;
    public int posY;
    public int heading;
    public int height;
    public int lateral;

    /** Car size, used for collisions. */
    public int carWidth;

    /** Distance from the camera, for sorting and scaling. */
    public int depth;
    public int screenX;
    public int screenY;

    /** Distance left on the current segment. */
    public int trackDist;

    /** Share of a push-apart this car takes; must be above 0. */
    public int weight = 1;

    public boolean active = true;

    public Engine(AnimatedSprite s)
    {
        sprite = s == null ? null : new AnimatedSprite(s);
    }

    public void reset()
    {
        active = true;
        lateral = 0;
        trackDist = 0;
        height = 0;
        depth = 1024;
    }

    /** Puts the car on point seg, lane units to the right of the road's centre line. */
    public void placeOnTrack(int seg, int lane)
    {
        int[][] points = view.segmentPoints;
        int[] point = points[seg];
        int[] prev = points[prevSegment(seg)];
        segment = seg;
        // Heading runs from the previous point to this one, so the car faces along the road.
        heading = FixedMath.angleBetween(prev[0], prev[1], point[0], point[1]);
        // The lane offset goes across the road; at heading 0 (facing -y) it falls wholly on x.
        posX = point[0] + (lane * FixedMath.cos(heading));
        posY = point[1] + (lane * FixedMath.sin(heading));
        // Lateral is kept in x1024 units: lane 3 gives 3072.
        lateral = lane << 10;
        height = view.segmentHeights[seg] << 10;
    }

    public final int nextSegment(int s)
    {
        // The last point only closes the loop and is never a segment: with segmentTotal 100,
        // segment 98 is followed by 0.
        return s + 1 >= view.segmentTotal - 1 ? 0 : s + 1;
    }

    public final int prevSegment(int s)
    {
        // Mirrors nextSegment: with segmentTotal 100, segment 0 is preceded by 98.
        return s - 1 < 0 ? view.segmentTotal - 2 : s - 1;
    }

    /** One tick of driving. */
    public abstract void updateState();

    /** Per-tick visual effects, after the car has been projected on screen. */
    public void updateEffects()
    {
    }

    /** Draws the car unscaled, bottom-centred at its screen position. */
    public void paint(Graphics g, int x, int y)
    {
        if (sprite != null)
            sprite.paint(g, screenX + x - (sprite.getFrameWidth() >> 1), screenY + y - sprite.getFrameHeight());
    }

    /** Draws the car scaled by zoom/1024. */
    public abstract void draw(Graphics g, int x, int y, int zoom);

    /** Called when this car and other were pushed apart. */
    public abstract void onBump(Engine other, int hitX, int hitY, int pushX, int pushY);
}
