/*
 * Plays a frame animation cut from a sprite sheet, or, when built from coordinates, a burst of
 * line particles that slow to a stop. loadFrames reads a byte layout giving the frame size, each
 * frame's sheet cell and transform, the sequences and an optional per-frame map. playSequence and
 * setFrame choose what update steps through, update advances one step per call, and paint draws
 * the current state. finished reports when a non-looping sequence has ended or when every particle
 * has stopped. The copy constructor shares the loaded arrays between instances.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animatable sprite class. Frames are cut from a sprite sheet and played in
 * sequences; in particle mode it draws a few moving line particles instead.
 */
public final class AnimatedSprite implements GameData
{
    private boolean visible;
    public byte[][] sequences;
    public Sprite[] frames;
    private byte[][] frameMap;
    /**
     * Position inside the current sequence, not a frame number; getFrameIndex turns it into one.
     */
    private int frameIndex;
    public int sequenceIndex;
    /**
     * Plays left for the current sequence: 0 loops forever, 1 stops on the last frame, and n plays
     * the sequence n times.
     */
    private int repeatCount;
    /**
     * A value of 1 switches update and paint to the particle arrays; only the coordinate
     * constructor sets it.
     */
    private int particleMode;
    private int speed;
    public boolean finished;
    public boolean flipped;
    public int offsetX;
    public int offsetY;
    /**
     * Twenty x,y slots; only the first particleCount are stepped and drawn, with velocities held
     * in particleVel.
     */
    private short[][] particlePos;
    private byte[][] particleVel;
    private int particleCount;

    
    public AnimatedSprite(String path)
    {
        this.speed = 1;
        this.visible = true;
        this.repeatCount = 1;
        this.particlePos = new short[20][2];
        this.particleVel = new byte[20][2];
        try
        {
            // Any loading failure makes loadFrames return null, which is turned into an exception
            // here so no instance is left without frames.
            this.frames = loadFrames(path, this);

            if (this.frames == null)
            {
                throw new Exception();
            }
        }
        catch (Throwable t)
        {
            // The throwable reaches the caller unchecked, with its type unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Shares the frames, sequences and frameMap arrays by reference, so editing one sprite's
     * sequence bytes changes the other's as well. Position, repeat count and particle state are
     * not copied and start at sequence 0, frame 0, playing once.
     */
    public AnimatedSprite(AnimatedSprite copy)
    {
        this.speed = 1;
        this.visible = true;
        this.repeatCount = 1;
        this.particlePos = new short[20][2];
        this.particleVel = new byte[20][2];
        this.speed = copy.speed;
        this.frames = copy.frames;
        this.sequences = copy.sequences;
        this.flipped = copy.flipped;
        this.offsetX = copy.offsetX;
        this.offsetY = copy.offsetY;
        this.visible = copy.visible;
        this.frameMap = copy.frameMap;
    }

    private static Sprite[] loadFrames(String path, AnimatedSprite config)
    {
            int i = 0;
            InputStream stream = null;

        try
        {
            // The path must be a decimal index into trackCodes and flagIds; a non-number throws
            // here, and the outer catch returns null.
            i = Integer.parseInt(path);

            try
            {
                stream = new ByteArrayInputStream(Sprite.loadBytes(trackCodes[i]));
            }

            catch (Exception e){}

            // Without layout bytes the whole image becomes one frame, played by a single one-entry
            // sequence.
            if (stream == null)
            {
                config.sequences = new byte[][] {new byte[] {0}};
                return new Sprite[] {new Sprite(Sprite.loadBytes(flagIds[i]))};
            }

            // Header: frame count, then frame width and height in pixels.
            int length = stream.read();
            int frameWidth = stream.read();
            int frameHeight = stream.read();
            Sprite[] frames = new Sprite[length];
            Sprite[] extractedFrames = null;

            try
            {
                Sprite image = new Sprite(Sprite.loadBytes(flagIds[i]));

                // A single frame always spans the whole image, whatever size the header gives.
                if (length == 1)
                {
                    if (frameWidth != image.width)
                    {
                        frameWidth = image.width;
                    }

                    if (frameHeight != image.height)
                    {
                        frameHeight = image.height;
                    }
                }

                // Cells are numbered row by row: a 64x32 image with 16x16 frames gives 4 columns
                // and 2 rows, and cell 5 is column 1 of row 1.
                int columns = image.width / frameWidth;
                int rows = image.height / frameHeight;
                extractedFrames = new Sprite[columns * rows];
                int pos = 0;

                for (int y = 0; y < rows; y++)
                {
                    for (int x = 0; x < columns; x++)
                    {
                        extractedFrames[pos++] = new Sprite(image, x * frameWidth, y * frameHeight, frameWidth, frameHeight);
                    }
                }
            }

            catch (Exception e) {}

            // Two bytes per frame, a sheet cell and a transform. If cutting failed,
            // extractedFrames is still null, so this loop throws and the method returns null.
            for (int i1 = 0; i1 < length; i1++)
            {
                int source = stream.read();
                int transform = stream.read();

                (frames[i1] = new Sprite()).flags = 0x80000000 | (1 << transform);
                // The flags set just above combine the top bit with one bit chosen by the
                // transform; transform 2 gives 0x80000004.
                frames[i1].transform = transform;
                frames[i1].image = extractedFrames[source].image;
                frames[i1].originX = extractedFrames[source].originX;
                frames[i1].originY = extractedFrames[source].originY;
                frames[i1].width = extractedFrames[source].width;
                frames[i1].height = extractedFrames[source].height;
            }

            if (config != null)
            {
                int sequenceCount;

                // read() returns -1 at end of stream, so a layout that stops after the frames gets
                // one sequence playing every frame in order.
                if ((sequenceCount = stream.read()) > 0)
                {
                    config.sequences = new byte[sequenceCount][];

                    for (int i1 = 0; i1 < sequenceCount; i1++)
                    {
                        int sequenceLength = stream.read();
                        config.sequences[i1] = new byte[sequenceLength];

                        for (int i2 = 0; i2 < sequenceLength; i2++)
                        {
                            config.sequences[i1][i2] = (byte)stream.read();
                        }
                    }
                }
                else
                {
                    config.sequences = new byte[1][frames.length];

                    for (byte k = 0; k < frames.length; k++)
                    {
                        config.sequences[0][k] = k;
                    }
                }

                int mapWidth;

                // Optional map: mapWidth bytes for each frame, so it has one row per frame.
                if ((mapWidth = stream.read()) > 0)
                {
                    config.frameMap = new byte[length][mapWidth];

                    for (int i1 = 0; i1 < length; i1++)
                    {
                        for (int i2 = 0; i2 < mapWidth; i2++)
                        {
                            config.frameMap[i1][i2] = (byte)stream.read();
                        }
                    }
                }
            }

            return frames;
        }


        catch (Exception e) {}

        return null;

    }

    public final int getFrameIndex()
    {
        return this.sequences[this.sequenceIndex][this.frameIndex];
    }

    public final byte[] getFrameMap(int sequenceIndex)
    {
        if (this.frameMap == null)
        {
            return null;
        }
        else
        {
            return this.frameMap[sequenceIndex];
        }
    }

    public final int getFrameWidth()
    {
        return this.frames[0].width;
    }

    public final int getFrameHeight()
    {
        return this.frames[0].height;
    }

    public final void setFrame(int index)
    {
        // An out-of-range position is ignored, but finished is still cleared.
        if (index < this.sequences[this.sequenceIndex].length)
        {
            this.frameIndex = index;
        }

        this.finished = false;
    }

    /**
     * For example, repetitions 2 plays the sequence twice and then holds its last frame, while 0
     * loops until another sequence is chosen.
     */
    public final void playSequence(int index, int repetitions)
    {
        this.frameIndex = 0;
        this.sequenceIndex = index;
        this.repeatCount = repetitions;
        this.finished = false;
    }

    public final void update()
    {
        // Each velocity component first moves one step toward zero, and the particle then moves by
        // what remains. Velocity (2,-1) becomes (1,0), moves one pixel, then stops. finished stays
        // true only if every particle has stopped.
        if (this.particleMode == 1)
        {
            this.finished = true;
            int i;

            for (i = 0; i < this.particleCount; i++)
            {
                if (this.particleVel[i][0] > 0)
                {
                    this.particleVel[i][0]--;
                }
                else if (this.particleVel[i][0] < 0)
                {
                    this.particleVel[i][0]++;
                }

                if (this.particleVel[i][1] > 0)
                {
                    this.particleVel[i][1]--;
                }
                else if (this.particleVel[i][1] < 0)
                {
                    this.particleVel[i][1]++;
                }

                if ((this.particleVel[i][0] == 0) && (this.particleVel[i][1] == 0))
                {
                    continue;
                }

                this.particlePos[i][0] = (short)(this.particlePos[i][0] + this.particleVel[i][0]);
                this.particlePos[i][1] = (short)(this.particlePos[i][1] + this.particleVel[i][1]);
                this.finished = false;
            }

            return;
        }

        this.frameIndex++;

        // Trace with repeatCount 2: the first overrun rewinds to 0 and leaves 1, and the second
        // overrun takes the last branch.
        if (this.frameIndex >= this.sequences[this.sequenceIndex].length)
        {
            if (this.repeatCount > 1)
            {
                this.frameIndex = 0;
                this.repeatCount -= 1;
            }
            else if (this.repeatCount == 0)
            {
                this.frameIndex = 0;
            }
            else
            {
                // A count of 1, or a negative count, holds the last frame and sets finished, so
                // further updates keep the frame in place.
                this.frameIndex = this.sequences[this.sequenceIndex].length - 1;
                this.finished = true;
            }
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        if (this.visible)
        {
            if (this.particleMode == 1)
            {
                // Each moving particle is drawn as a short trail from its position back along its
                // velocity, in two colours picked by the level; stopped particles are not drawn.
                for (int i = 0; i < this.particleCount; i++)
                {
                    if ((this.particleVel[i][0] == 0) && (this.particleVel[i][1] == 0))
                    {
                        continue;
                    }

                    Sprite.debugTag = "9-*-1";
                    g.setColor(sparkColors[RaceView.instance.levelIndex][0]);
                    
                    
                    g.drawLine(this.particlePos[i][0], this.particlePos[i][1], this.particlePos[i][0] - this.particleVel[i][0], this.particlePos[i][1] - this.particleVel[i][1]);
                    g.setColor(sparkColors[RaceView.instance.levelIndex][1]);
                    // The second line starts one pixel lower, which thickens the trail's head.
                    g.drawLine(this.particlePos[i][0], this.particlePos[i][1] + 1, this.particlePos[i][0] - this.particleVel[i][0], this.particlePos[i][1] - this.particleVel[i][1]);
                }
            }
            else
            {
                Sprite.debugTag = "9-*-2";
                // The current sequence entry selects the frame, which is drawn at the given point
                // shifted by offsetX and offsetY.
                this.frames[this.sequences[this.sequenceIndex][this.frameIndex]].draw(g, this.offsetX + x, this.offsetY + y);
            }
        }
    }

    /**
     * Builds a particle burst around (x, y) that uses no frames, so paint and update never touch
     * the sequence arrays.
     */
    public AnimatedSprite(int x, int y, int xImpulse, int yImpulse, int spreadSpeed)
    {
        this.speed = 1;
        this.visible = true;
        this.repeatCount = 1;
        this.particlePos = new short[20][2];
        this.particleVel = new byte[20][2];
        this.particleMode = 1;
        this.particleCount = 3;
      
            // Keeps the count within the twenty preallocated slots.
            if (this.particleCount > 20)
            {
                this.particleCount = 20;
            }

            for (int i = 0; i < this.particleCount; i++)
            {
                // xImpulse 0 gives x velocity -6 to -21, 1 gives 6 to 21, and 2 gives -18 to 18;
                // any other value leaves it 0.
                if (xImpulse == 0)
                {
                    this.particleVel[i][0] = (byte)(-6 - FixedMath.randomNonNegative(16));
                }
                else if (xImpulse == 1)
                {
                    this.particleVel[i][0] = (byte)(FixedMath.randomNonNegative(16) + 6);
                }
                else if (xImpulse == 2)
                {
                    this.particleVel[i][0] = (byte)FixedMath.randomSigned(19);
                }

                // The y velocity runs from 0 to -15.
                this.particleVel[i][1] = (byte)( -(FixedMath.randomNonNegative(16)));
                this.particlePos[i][0] = (short)(x + this.particleVel[i][0]);
                // Each particle starts one velocity step away, with the y position shifted by -13
                // to 11 and then by up to spreadSpeed-1 more upward. spreadSpeed must not be zero,
                // or the remainder throws ArithmeticException.
                this.particlePos[i][1] = (short)(y + this.particleVel[i][1] + (FixedMath.randomSigned(13) - 1 - FixedMath.randomNonNegative(spreadSpeed)));
            }
             
       
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Because of erasure the cast performs no check, so the original throwable is thrown as it
        // is; the RuntimeException return type only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
