/**
 * A roadside object of one track segment, built by {@link RaceView#loadTrack}:
 * scenery (kind 1), jump zone (9), lane objects (10, 11), hazard (12) or
 * animated object (16).
 */
public final class TrackObject
{
    /** The object's picture, or null when the track names none. */
    AnimatedSprite sprite;

    /** Object kind, from the track's slot table. */
    byte kind;

    /** Road side: 0 left edge, 1 right edge. */
    int side;

    /** [0] outward offset (kind 9: zone length), [1] vertical offset or frame-map column. */
    byte[] args = new byte[2];

    /** State, 0 at start; a hazard is drawn only while it is 0. */
    int state;

    /**
     * Args and state keep their zero start values until something sets them.
     */
    public TrackObject(AnimatedSprite sprite, byte kind, int side)
    {
        this.sprite = sprite;
        this.kind = kind;
        this.side = side;
    }
}
